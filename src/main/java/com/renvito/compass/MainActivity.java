/*
 * Shows a compass screen driven by the orientation sensor and one location fix. Each sensor event
 * sets azimut to the negated heading and re-reads the "direction", "position" and "mode_on_off"
 * preferences. It then updates the heading and coordinate text views and passes azimut to
 * CompassView. Updates from the GPS and network providers go to setCurrentLocation, which keeps
 * the first non-null fix, stops further updates and hands the fix to the view. onCreate and
 * onResume reapply the display preferences (text visibility, keep-screen-on, fullscreen,
 * background), so changes made in the settings screen take effect on return.
 */
package com.renvito.compass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class MainActivity extends Activity {
	
	private SensorManager cSensorManager;
	private Sensor cSensor;
	private float[] cValues;
	private CompassView compassView;
	protected float azimut;

	private Location currentLocation;
    private LocationManager locationService = null;
    private LocationListener locationListener;
    
    private boolean direct;
    private boolean position;
    private boolean mode;
    
    Date date = new Date();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Must come before setContentView, because Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
        cSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // For TYPE_ORIENTATION, values[0] is the heading in degrees from 0 to 360, which
        // onSensorChanged relies on.
        cSensor = cSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Every callback except onLocationChanged is empty; fixes go to setCurrentLocation.
		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
			public void onLocationChanged(Location location) {      
				setCurrentLocation(location);
			}
		};
		
		if(locationService.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
	      // Asks for updates at most every 5000 ms or 25 m; a provider that is off here is not
	      // asked again until onResume finds no fix yet.
	      locationService.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 25, locationListener );
		}
		
		if(locationService.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
	      locationService.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 25, locationListener );
		}
		
		// The view lookups and the helper calls below need this layout, so they must follow it.
		setContentView(R.layout.main);
		
		compassView = findViewById(R.id.compassview);
		background();
		refreshSpaceDirection();
		refreshSpaceLocation();
		screen();
		screen_full();
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		// Registered here and removed in onStop; SENSOR_DELAY_GAME gives a faster rate than the
		// default delay.
		cSensorManager.registerListener(cListener, cSensor, SensorManager.SENSOR_DELAY_GAME);

		// Preferences may have changed in the settings screen, so the display settings are
		// reapplied on every resume.
		background();
    	refreshSpaceDirection();
    	refreshSpaceLocation();
    	screen();
    	screen_full();
    	// Once a fix is held, setCurrentLocation has already removed the listener and no new
    	// requests are made, so that location stays in use.
    	if ( currentLocation == null ){
    		if(locationService.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
    		      locationService.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 25, locationListener );
    			}
    			
    			if(locationService.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
    		      locationService.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 25, locationListener );
    			}
    	}
	}
	
	@Override
	protected void onStop() {
		cSensorManager.unregisterListener(cListener);
		locationService.removeUpdates(locationListener);
		super.onStop();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
       	MenuInflater inflater = getMenuInflater();
       	inflater.inflate(R.menu.main_menu, menu);
       	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
       	// Both entries start an activity by its intent action string; the method returns false in
       	// every case.
       	switch (item.getItemId()) {
       	case R.id.preferences:
       		Intent settingsActivity = new Intent("com.renvito.compass.PREFS");
       		startActivity(settingsActivity);
       		break;
       	case R.id.info:
       		Intent infoActivity = new Intent("com.renvito.compass.INFO");
       		startActivity(infoActivity);
       		break;
       	}
       	return false;
    }
    
    private final SensorEventListener cListener = new SensorEventListener() {
        
    	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    	
		public void onSensorChanged(SensorEvent event) {
			cValues = event.values;
	        // Negated to give the rotation CompassView draws with; refreshDirection takes Math.abs
	        // to get the heading back.
	        azimut = -cValues[0];
	        
	        // Read on every sensor event, so a changed preference takes effect with the next
	        // reading.
	        final SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        direct  = getPrefs.getBoolean("direction", true);
	        position = getPrefs.getBoolean("position", true);
	        mode = getPrefs.getBoolean("mode_on_off", true);
	        
	        if (compassView != null) {
	           	// With a fix, the heading can be corrected by declination; without one, only the
	           	// raw heading is shown.
	           	if ( currentLocation != null) {
	        		if ( direct == false){
	        		} else if ( direct == true ) {
	        			refreshDirection(mode);
	        		}
	        	} else if ( currentLocation == null) {
	        		if ( direct == false){
		        		} else if ( direct == true ) {
		        			refreshDirectionLocationUnknown();
		        		}
	        	}
	        	if ( currentLocation != null) {
	        		if ( position == false){
	        		} else if ( position == true ) {
	        			refreshLocation();
	        		}
	        	} else if ( currentLocation == null) {
	        		if ( position == false){
		        		} else if ( position == true ) {
		        			// mode picks the message: true shows the waiting text, false the
		        			// location-unknown text.
		        			refreshLocationUnknown(mode);
		        		}
	        	}
	       		// Runs on every event, whether or not either text is shown.
	       		compassView.setAzimut(azimut);
	        }
		}
    };
    
    // Set current location
    private void setCurrentLocation(Location location) {
       	// The network branch is reached only when GPS is disabled; if neither provider is enabled,
       	// the fix is dropped.
       	if (compassView != null) {
   			if(locationService.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
   				if ( location != null) {
   					currentLocation = location;
   					// Stops all updates after the first fix, so later readings are never stored.
   					locationService.removeUpdates(locationListener);
   					refreshCompass();
   				}
			} else if(locationService.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
				if ( location != null) {
   					currentLocation = location;
   					locationService.removeUpdates(locationListener);
   					refreshCompass();
				}
   			}
			
   		}
    }
    
    private void refreshCompass() {
    	if (compassView != null) {
    		compassView.setCurrentLocation(currentLocation);
    	}
    }
    
    private void refreshDirection(boolean b) {
        float direction = 0;
    	String txtDirection = "";	
    	TextView textViewDirection = findViewById(R.id.direction);
    	
    	// Needs a non-null currentLocation, which onSensorChanged ensures before calling; the time
    	// used is the activity's creation time.
    	GeomagneticField gmf = new GeomagneticField((float)currentLocation.getLatitude(),(float)currentLocation.getLongitude(),(float)currentLocation.getAltitude(), date.getTime());
		float declination = gmf.getDeclination();
    	
    	if ( b == true ) {
    		// Adding the declination can go below zero or to 360 and above, and 360 wraps it back. A
    		// heading of 5 with a declination of -10 gives -5, shown as 355 N.
    		if (Math.abs(azimut) + declination  < 0 ){
    			direction = Math.abs(azimut) + declination + 360;
    		} else if (Math.abs(azimut) + declination >= 360 ){
    			direction = Math.abs(azimut) + declination - 360;
    		} else {
    			direction = Math.abs(azimut) + declination;
    		}
    		// Eight sectors of about 45 degrees with bounds at 22, 67 ... 337, so north covers
    		// both ends; the final else is reached only for NaN.
    		if ( direction   < 22 ) { txtDirection = " N"; }
        	else if ( direction >= 22 && direction < 67 ) { txtDirection = " NE"; }
        	else if ( direction >= 67 && direction < 112 ) { txtDirection = " E"; }
        	else if ( direction >= 112 && direction < 157 ) { txtDirection = " SE"; }
        	else if ( direction >= 157 && direction < 202 ) { txtDirection = " S"; }
        	else if ( direction >= 202 && direction < 247 ) { txtDirection = " SW"; }
        	else if ( direction >= 247 && direction < 292 ) { txtDirection = " W"; }
        	else if ( direction >= 292 && direction < 337 ) { txtDirection = " NW"; }
        	else if ( direction >= 337 ) { txtDirection = " N"; }
        	else { txtDirection = ""; }
    	} else if ( b == false ) {
    		// With b false, the uncorrected heading is shown.
    		direction = Math.abs(azimut);
    		if ( direction   < 22 ) { txtDirection = " N"; }
        	else if ( direction >= 22 && direction < 67 ) { txtDirection = " NE"; }
        	else if ( direction >= 67 && direction < 112 ) { txtDirection = " E"; }
        	else if ( direction >= 112 && direction < 157 ) { txtDirection = " SE"; }
        	else if ( direction >= 157 && direction < 202 ) { txtDirection = " S"; }
        	else if ( direction >= 202 && direction < 247 ) { txtDirection = " SW"; }
        	else if ( direction >= 247 && direction < 292 ) { txtDirection = " W"; }
        	else if ( direction >= 292 && direction < 337 ) { txtDirection = " NW"; }
        	else if ( direction >= 337 ) { txtDirection = " N"; }
        	else { txtDirection = ""; }
    	}
    	// The cast truncates, so 354.8 is shown as "354".
    	String s_azimut = Integer.toString((int) direction);
		if (textViewDirection.getVisibility() == View.GONE) textViewDirection.setVisibility(View.VISIBLE);
		textViewDirection.setText(s_azimut + txtDirection);
    }
    
    private void refreshDirectionLocationUnknown() {
        float direction = 0;
    	String txtDirection = "";	
    	TextView textViewDirection = findViewById(R.id.direction);
    	// Uses the same sectors as refreshDirection, without any declination.
    	direction = Math.abs(azimut);
    	if ( direction   < 22 ) { txtDirection = " N"; }
    	else if ( direction >= 22 && direction < 67 ) { txtDirection = " NE"; }
    	else if ( direction >= 67 && direction < 112 ) { txtDirection = " E"; }
    	else if ( direction >= 112 && direction < 157 ) { txtDirection = " SE"; }
    	else if ( direction >= 157 && direction < 202 ) { txtDirection = " S"; }
    	else if ( direction >= 202 && direction < 247 ) { txtDirection = " SW"; }
    	else if ( direction >= 247 && direction < 292 ) { txtDirection = " W"; }
    	else if ( direction >= 292 && direction < 337 ) { txtDirection = " NW"; }
    	else if ( direction >= 337 ) { txtDirection = " N"; }
    	else { txtDirection = ""; }
    	String s_azimut = Integer.toString((int) direction);
		if (textViewDirection.getVisibility() == View.GONE) textViewDirection.setVisibility(View.VISIBLE);
		textViewDirection.setText(s_azimut + txtDirection);
    }
    
    private void refreshLocation() {
    	TextView textViewLocation = findViewById(R.id.location);
    	
    	int lon_g , lat_g;
		int lon_p , lat_p;
		int lon_s , lat_s;
		
		// The int cast drops the fraction toward zero, so all three parts of a negative coordinate
		// carry the sign: -10.75 gives -10° -45' 0''.
		lon_g = (int) currentLocation.getLongitude();
		lat_g = (int) currentLocation.getLatitude();
		
		// Degrees, minutes and seconds: 60 minutes per degree, 60 seconds per minute
		lon_p = (int) ( ( currentLocation.getLongitude() - lon_g ) * 60 );
		lat_p = (int) ( ( currentLocation.getLatitude() - lat_g ) * 60 );
		
		// Seconds are the leftover fractional minutes times 60: for 10.75, 0.75*60 gives 45',
		// leaving 0''.
		lon_s = (int) (( ( ( currentLocation.getLongitude() - lon_g ) * 60 ) - lon_p ) * 60 );
		lat_s = (int) (( ( ( currentLocation.getLatitude() - lat_g) * 60 ) - lat_p ) * 60 );
		
		String p = "Lat: " + lat_g + "° " + lat_p + "' " + lat_s + "'' Long: " + lon_g + "° " + lon_p + "' " + lon_s + "''";
		if (textViewLocation.getVisibility() == View.GONE) textViewLocation.setVisibility(View.VISIBLE);
		textViewLocation.setText(p);
    }
    
    private void refreshLocationUnknown(boolean b) {
    	if (b == true) {
	    	TextView textViewLocation = findViewById(R.id.location);
	    	if (textViewLocation.getVisibility() == View.GONE) textViewLocation.setVisibility(View.VISIBLE);
			textViewLocation.setText(R.string.waiting_location);
    	} else if (b == false) {
    		TextView textViewLocation = findViewById(R.id.location);
	    	if (textViewLocation.getVisibility() == View.GONE) textViewLocation.setVisibility(View.VISIBLE);
			textViewLocation.setText(R.string.location_unknown);
    	}
    }
    
    private void refreshSpaceLocation (){
    	final SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	Boolean position = getPrefs.getBoolean("position", true);
    	
    	TextView textViewLocation = findViewById(R.id.location);
    	// The text colour is fixed, whatever the theme preference.
    	textViewLocation.setTextColor(Color.parseColor("#EEEEEE"));
		// GONE frees the space in the layout; the refresh methods set VISIBLE again when they find
		// the view GONE.
		if ( position == false) {
			textViewLocation.setVisibility(View.GONE);
		} else if ( position == true ) {
			textViewLocation.setVisibility(View.VISIBLE);
		}
    }
    
    private void refreshSpaceDirection (){
    	final SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	Boolean direct = getPrefs.getBoolean("direction", true);
    	
    	TextView textViewDirection = findViewById(R.id.direction);
    	textViewDirection.setTextColor(Color.parseColor("#EEEEEE"));
		if ( direct == false) {
			textViewDirection.setVisibility(View.GONE);
		} else if ( direct == true ) {
			textViewDirection.setVisibility(View.VISIBLE);
		}
    }
    
    private void screen() {
    	// Defaults to false, so the screen may turn off unless the user enables this.
    	boolean screen = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("screen", false);
    	
		if ( screen == true ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if ( screen == false ) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }
    
    private void screen_full() {
    	boolean screen = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("screen_full", false);
    	
		// Each branch sets one of the two opposite flags and clears the other, so the window never
		// carries both.
		if ( screen == true ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else if ( screen == false ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
    }
    
    private void background() {
    	LinearLayout mainLayout = findViewById(R.id.mainLayout);
		// Always the Dark colour, whatever the "theme" preference says.
		mainLayout.setBackgroundResource(R.color.Dark);
    }
}
