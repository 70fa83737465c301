package com.renvito.compass;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int Dark=0x7f050001;
        public static final int Light=0x7f050000;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int back_black=0x7f020001;
        public static final int back_white=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int pin=0x7f020004;
        public static final int reflection_black=0x7f020005;
        public static final int reflection_white=0x7f020006;
    }
    public static final class id {
        public static final int about=0x7f080000;
        public static final int adView=0x7f08000a;
        public static final int calibration=0x7f080002;
        public static final int calibrationInfo=0x7f080003;
        public static final int compassview=0x7f080008;
        public static final int direction=0x7f080007;
        public static final int info=0x7f080001;
        public static final int location=0x7f080009;
        public static final int mainLayout=0x7f080006;
        public static final int preferences=0x7f08000b;
        public static final int softwareVersion=0x7f080004;
        public static final int softwareVersionInfo=0x7f080005;
    }
    public static final class layout {
        public static final int info=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
    }
    public static final class string {
        public static final int about_name=0x7f060003;
        public static final int app_name=0x7f060000;
        public static final int calibration_info=0x7f060007;
        public static final int calibration_name=0x7f060004;
        public static final int dark_theme=0x7f060012;
        public static final int direction=0x7f06000e;
        public static final int display_direction=0x7f06000d;
        public static final int display_position=0x7f060010;
        public static final int display_settings=0x7f06000b;
        public static final int fullscreen_on=0x7f06001c;
        public static final int hide_direction=0x7f06000c;
        public static final int hide_position=0x7f06000f;
        public static final int info=0x7f060006;
        public static final int info_name=0x7f060002;
        public static final int keep_screen_on=0x7f06001b;
        public static final int light_theme=0x7f060013;
        public static final int location_unknown=0x7f06000a;
        public static final int magnetic_north=0x7f060016;
        public static final int no=0x7f060019;
        public static final int point=0x7f060018;
        public static final int position=0x7f060011;
        public static final int preferences_name=0x7f060005;
        public static final int software_ver=0x7f060001;
        public static final int system_settings=0x7f060015;
        public static final int theme=0x7f060014;
        public static final int true_north=0x7f060017;
        public static final int ver=0x7f060008;
        public static final int waiting_location=0x7f060009;
        public static final int yes=0x7f06001a;
    }
    public static final class xml {
        public static final int prefs=0x7f040000;
    }
}
