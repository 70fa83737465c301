/*
 * Draws a compass face in three stacked layers on every frame: a themed background, an arrow
 * rotated by the last azimut given to setAzimut, and a pin with a themed reflection on top. onDraw
 * reads the "theme" and "mode_on_off" preferences, draws the layers in that order, then calls
 * invalidate so the view keeps redrawing. Because of that loop, new azimut and location values
 * appear without the caller asking for a redraw. Each bitmap is decoded and scaled on first use
 * and then kept in its field.
 */
package com.renvito.compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

public class CompassView extends View {

	private Bitmap arrow;
	private Bitmap pin;
	private Bitmap reflection_black;
	private Bitmap reflection_white;
	private Bitmap back_black;
	private Bitmap back_white;
    private Paint paint;
    private boolean theme;
    private boolean mode;
    private Location currentLocation;

    /**
     * Field initialisers run after the View constructor has returned, so getContext() already
     * gives the context passed in.
     */
    SharedPreferences getPrefs = PreferenceManager
            .getDefaultSharedPreferences(getContext());
    
    /**
     * Rotation in degrees used for the arrow until setAzimut is first called.
     */
    float azimut = -1 * (float)Math.PI/6;
    
    /**
     * Set once at construction, so every declination lookup in drawCompassArrow uses this moment,
     * not the time of drawing.
     */
    Date date = new Date();

	public CompassView(Context context, AttributeSet attrs) { 
		super(context, attrs); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        paint = new Paint();
        
        canvas.drawColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        theme = getPrefs.getBoolean("theme", true);
        mode = getPrefs.getBoolean("mode_on_off", true);
	
		drawCompassColor(canvas);
		drawCompassArrow(canvas);
		drawCompassReflection(canvas);
		
		// Requests the next frame from inside onDraw, so drawing repeats for as long as the view
		// is shown; this loop is what applies new azimut values.
		invalidate();
	}
	
	private void drawCompassColor(Canvas canvas) {
		
		int w = getWidth();
		int h = getHeight();
		
		int cx = w / 2;
		int cy = h / 2;
		
		Matrix m;	
		m = new Matrix();
		
		// The compass is a square as wide as the view; the height is only used to centre it.
		int compass_dim = w * 1;
		
		Boolean theme = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("theme", true);

		// Puts the square's centre on the view centre: w=480 and h=800 give a top-left offset of
		// (0, 160).
		m.postTranslate(cx - compass_dim/2, cy - compass_dim/2);
		
			if ( theme ){
				// Scaled to the width at the first draw; later size changes keep that size because
				// the field is no longer null.
				if(back_white == null){
					back_white = BitmapFactory.decodeResource(getResources(), R.drawable.back_white);
					back_white = Bitmap.createScaledBitmap(back_white, compass_dim, compass_dim, true);
					}
				canvas.drawBitmap(back_white, m, paint);
			} else if ( !theme ){
				if(back_black  == null){
					back_black  = BitmapFactory.decodeResource(getResources(), R.drawable.back_black);
					back_black  = Bitmap.createScaledBitmap(back_black , compass_dim, compass_dim, true);
					}
				canvas.drawBitmap(back_black , m, paint);
			}
	}
		
	private void drawCompassArrow(Canvas canvas) {

		int w = getWidth();
		int h = getHeight();
		
		int cx = w / 2;
		int cy = h / 2;
		
		float declination = 0.00f;
		
		Matrix m;
		
		m = new Matrix();
		if(currentLocation != null){
			GeomagneticField gmf = new GeomagneticField((float)currentLocation.getLatitude(),(float)currentLocation.getLongitude(),(float)currentLocation.getAltitude(), date.getTime());
			declination = gmf.getDeclination();
		}
		
		int compass_dim = w * 1;
		if ( mode == false ){
			// The arrow bitmap is w/10 wide and w tall, so (w/20, w/2) is its own centre and it
			// turns in place; w=480 gives the pivot (24, 240).
			m.postRotate(azimut, compass_dim/20, compass_dim/2);
		} else if ( mode == true ){
			// With "mode_on_off" true the declination for the last location is subtracted, as azimut
			// is the negated heading. With no location the declination stays 0.
			m.postRotate(azimut-declination, compass_dim/20, compass_dim/2);
		}
		// Applied after the rotation, this moves the arrow's centre onto (cx, cy).
		m.postTranslate(cx - compass_dim/20, cy - compass_dim/2);
		if(arrow == null){
			arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			arrow = Bitmap.createScaledBitmap(arrow, compass_dim/10, compass_dim, true);
			}
		canvas.drawBitmap(arrow, m, paint);
	}
	
private void drawCompassReflection(Canvas canvas) {
		
		int w = getWidth();
		int h = getHeight();
		
		int cx = w / 2;
		int cy = h / 2;
		
		int compass_dim = w * 1;
		
		Matrix m;	
		m = new Matrix();
		
		m.postTranslate(cx - compass_dim/2, cy - compass_dim/2);
		// The pin is drawn for both themes, below the reflection layer so that the reflection
		// covers it.
		if(pin == null){
			pin = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
			pin = Bitmap.createScaledBitmap(pin, compass_dim, compass_dim, true);
			}
		canvas.drawBitmap(pin, m, paint);
		
		theme = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("theme", true);

		if ( theme ){
			if(reflection_white == null){
				reflection_white = BitmapFactory.decodeResource(getResources(), R.drawable.reflection_white);
				reflection_white = Bitmap.createScaledBitmap(reflection_white, compass_dim, compass_dim, true);
				}
			canvas.drawBitmap(reflection_white, m, paint);
		} else if ( !theme ){
			if(reflection_black == null){
				reflection_black = BitmapFactory.decodeResource(getResources(), R.drawable.reflection_black);
				reflection_black = Bitmap.createScaledBitmap(reflection_black, compass_dim, compass_dim, true);
				}
			canvas.drawBitmap(reflection_black, m, paint);
		}
	}

	/**
	 * The value is in degrees and is used by the next frame.
	 */
	public void setAzimut(float azimut){
		this.azimut = azimut;
	}
	
	/**
	 * Null keeps the declination at 0 in drawCompassArrow.
	 */
	public void setCurrentLocation(Location currentLocation){
		this.currentLocation = currentLocation;
	}
}
