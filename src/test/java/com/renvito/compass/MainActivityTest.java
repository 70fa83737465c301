/*
 * Drives MainActivity in Robolectric with a shadowed orientation sensor and GPS provider, then
 * checks what the user would see. Helpers feed it headings, GPS fixes, menu choices and preference
 * toggles, and the tests read back text views, window flags and pixels of the drawn dial. The
 * controller and activity are shared fields, rebuilt by start before every test. Settings changes
 * go through a pause/stop then restart/start/resume round trip, because the activity picks them up
 * when it resumes.
 */
package com.renvito.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Runs the app in Robolectric: its manifest and resources come from the aapt-built resources.ap_. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The tests rely on the sensor and location services taken from this context being the same
     * shadowed ones MainActivity uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Registered in start; heading sends its events from this sensor.
     */
    private Sensor orientation;
    /**
     * Kept so tests can move MainActivity through pause, stop and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Gives the device an orientation sensor and GPS, then starts the app from its launcher intent. */
    @Before
    public void start() {
        // The sensor and GPS are set up before launch, so they already exist when MainActivity
        // starts.
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms the manifest's launcher entry is MainActivity, so the test starts the screen a
        // user gets.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume and makes the activity visible, so views are laid
        // out before the dial is drawn.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void heading(float degrees) {
        // The first value is the azimuth; pitch and roll stay zero.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {degrees, 0, 0}).build());
    }

    /** Sends a GPS fix and returns the declination there. */
    private float fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The expected declination below is computed for this same time.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // Idling the main looper delivers the location callback before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Computed independently at altitude 0 so the tests can compare the shown heading against
        // it.
        return new GeomagneticField((float) latitude, (float) longitude, 0f, location.getTime()).getDeclination();
    }

    /** Chooses the item in MainActivity's menu and checks that the manifest resolves the intent to that screen. */
    private Intent choose(int item, Class<? extends Activity> screen) {
        // Opening the menu first fills the shadow's options menu, so the item can be found.
        main.openOptionsMenu();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(item));
        // getNextStartedActivity consumes the intent, so each call sees only activities started
        // since the last one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    /** Opens the preferences from the menu, turns over the given settings there and comes back to MainActivity. */
    private PrefsActivity toggleInPreferences(String... keys) {
        // Leaves MainActivity as a real screen switch would; the resume later is what applies the
        // changed settings.
        controller.pause().stop();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, choose(R.id.preferences, PrefsActivity.class))
                .setup().get();
        for (String key : keys) {
            CheckBoxPreference setting = (CheckBoxPreference) prefs.findPreference(key);
            // setChecked stores the new value in the shared preferences; passing no keys toggles
            // nothing and just makes the round trip.
            setting.setChecked(!setting.isChecked());
        }
        controller.restart().start().resume();
        return prefs;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int windowFlags() {
        return main.getWindow().getAttributes().flags;
    }

    /** The dial drawn into a bitmap, to read what CompassView paints. */
    private Bitmap dial() {
        View view = main.findViewById(R.id.compassview);
        // Needs the view already laid out; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the dial is red 3/10 of its width from the centre, in that screen direction. */
    private static boolean redAt(Bitmap dial, double degrees) {
        // Angles run clockwise from straight up, and screen y grows downward, hence the minus. For
        // 0 the point is (w/2, h/2 - 0.3w); for 90 it is (w/2 + 0.3w, h/2).
        double r = 0.3 * dial.getWidth();
        int pixel = dial.getPixel((int) (dial.getWidth() / 2 + r * Math.sin(Math.toRadians(degrees))),
                (int) (dial.getHeight() / 2 - r * Math.cos(Math.toRadians(degrees))));
        // Strong red with little green passes; white, grey or dark pixels fail.
        return Color.red(pixel) > 0x90 && Color.green(pixel) < 0x60;
    }

    private static int rim(Bitmap dial) {
        // Samples near the left edge at mid-height, whose colour the tests compare between themes.
        return dial.getPixel(dial.getWidth() / 20, dial.getHeight() / 2);
    }

    @Test
    public void startShowsTextsAndDialOnDarkBackground() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.direction).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.location).getVisibility());
        assertEquals(context.getColor(R.color.Dark),
                ((ColorDrawable) main.findViewById(R.id.mainLayout).getBackground()).getColor());
        // Default colour scheme, with the screen allowed to sleep and not fullscreen, as the false
        // defaults of screen and screen_full require.
        assertEquals(0xFFE0E0E0, rim(dial()));
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void headingShowsAsDegreesAndPointAndTurnsTheDial() {
        // Before any sensor event the red end points straight up.
        assertTrue(redAt(dial(), 0));
        heading(100);
        assertEquals("100 E", text(R.id.direction));
        Bitmap dial = dial();
        assertFalse(redAt(dial, 0));
        // The dial turns against the heading: at 100 the red end moves 100 degrees
        // counterclockwise.
        assertTrue(redAt(dial, -100));
    }

    @Test
    public void firstFixShowsPositionEndsUpdatesAndTrueNorthAddsDeclination() {
        heading(100);
        assertEquals(context.getString(R.string.waiting_location), text(R.id.location));
        // Leaving before a fix ends the updates, and coming back asks for them again.
        controller.pause().stop();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        controller.restart().start().resume();

        float declination = fix(42.5, -71.25);
        heading(100);
        // A single fix is enough to end the location updates.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // The sign is carried into the minutes: -71.25 becomes -71° -15'.
        assertEquals("Lat: 42° 30' 0'' Long: -71° -15' 0''", text(R.id.location));
        assertTrue(declination < -10);
        // The asserted declination below -10 makes true north visibly differ; with -14.5, for
        // instance, 85.5 shows as 85 E.
        assertEquals((int) (100 + declination) + " E", text(R.id.direction));
        assertTrue(redAt(dial(), -(100 + declination)));
        // True north below zero wraps back to N.
        heading(5);
        // 5 plus a declination of -14.5 is -9.5; adding 360 gives 350.5, shown as 350 N.
        assertEquals((int) (5 + declination + 360) + " N", text(R.id.direction));
    }

    @Test
    public void compassPointSectorsAndTheirWrap() {
        // Pairs straddle the boundaries: NE starts between 21.5 and 22, N starts again between
        // 336.9 and 337, and degrees are truncated, so 359.9 shows 359.
        float[] headings = {21.5f, 22, 66.9f, 336.9f, 337, 359.9f};
        String[] shown = {"21 N", "22 NE", "66 NE", "336 NW", "337 N", "359 N"};
        for (int i = 0; i < headings.length; i++) {
            heading(headings[i]);
            assertEquals(shown[i], text(R.id.direction));
        }
        // True north from 360 up wraps back to N.
        float declination = fix(60.5, -150.25);
        heading(355);
        // The expected text assumes 355 plus this declination reaches 360; with 15, for instance,
        // 370 wraps to 10 N.
        assertEquals((int) (355 + declination - 360) + " N", text(R.id.direction));
    }

    @Test
    public void preferencesListTheSettingsAndChangesApplyOnResume() {
        // Toggling nothing just opens the settings screen so its defaults can be read.
        PrefsActivity prefs = toggleInPreferences();
        String[] keys = {"direction", "position", "theme", "mode_on_off", "screen", "screen_full"};
        boolean[] defaults = {true, true, true, true, false, false};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], defaults[i], ((CheckBoxPreference) prefs.findPreference(keys[i])).isChecked());
        }

        // Everything but mode_on_off is toggled, so true north stays on.
        toggleInPreferences("direction", "position", "theme", "screen", "screen_full");
        assertEquals(View.GONE, main.findViewById(R.id.direction).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.location).getVisibility());
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Fullscreen also requires the force-not-fullscreen flag to be cleared.
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        assertEquals(0xFF505860, rim(dial()));
    }

    @Test
    public void magneticNorthShowsHeadingWithoutDeclinationAndLocationUnknown() {
        // Turning mode_on_off off selects magnetic north.
        toggleInPreferences("mode_on_off");
        heading(100);
        assertEquals(context.getString(R.string.location_unknown), text(R.id.location));
        fix(60.5, -150.25);
        heading(100);
        // Even after a fix the declination is not added, so 100 stays 100 E.
        assertEquals("100 E", text(R.id.direction));
    }

    @Test
    public void infoShowsAboutCalibrationAndVersion() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, choose(R.id.info, InfoActivity.class)).setup().get();
        // Parallel arrays: each view's text must equal the string at the same index.
        int[] views = {R.id.about, R.id.info, R.id.calibration, R.id.calibrationInfo, R.id.softwareVersion, R.id.softwareVersionInfo};
        int[] strings = {R.string.about_name, R.string.info, R.string.calibration_name, R.string.calibration_info,
                R.string.software_ver, R.string.ver};
        for (int i = 0; i < views.length; i++) {
            assertEquals(context.getString(strings[i]), ((TextView) info.findViewById(views[i])).getText().toString());
        }
    }
}
