/*
 * Draws the user's position on a MapView as a pin inside a circle sized to the fix accuracy, and
 * forwards position changes to LocationService. enableMyLocation registers the overlay for
 * location updates and sets lastKnownLocation, which draw, onLocationChanged and runOnFirstFix
 * read, so it must run before the map draws the overlay. Each changed fix replaces the single
 * item, redraws the map and is sent as MSG_LOCATION_CHANGED.
 */
package com.beldabex.travalarm.maptools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.activities.PreferencesScreen;
import com.beldabex.travalarm.services.LocationService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is an ItemizedOverlay which will feature the current position of
 * the user and a circle representing the accuracy of the position.
 */
public class MyLocationOverlay extends ItemizedOverlay<OverlayItem>
	implements LocationListener {
	public static final String TAG = "MyLocationOverlay";
	public static final boolean D = false;
	public static final int MSG_LOCATION_CHANGED = 901;
	public static final int FIRST_FIX_WAIT_DELAY = 50;
	public static final int FIRST_FIX_WAIT  = -11;
	private final List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private LocationManager locationManager;
	private GeoPoint lastKnownPoint;
	private Location lastKnownLocation;
	private Drawable centerDrawable;
	private MapView mapView;
	private Context context;
	private Resources res;
	private Runnable firstFixRunnable;
	/**
	 * Each overlay has its own handler, so its first-fix wait runs its own runnable.
	 */
	private InnerHandler mHandler;
	
	private Drawable drawable;
	private int height;
	private int width;
	private Point center;
	private Point left;
	private Paint accuracyPaint;
	
	public MyLocationOverlay(Drawable defaultMarker, MapView mapView, Context context,
		Resources res) {
		// boundCenter puts the marker's center on its GeoPoint; populate() runs on the still-empty
		// list, so the overlay starts with zero items.
		super(boundCenter(defaultMarker));
		populate();
		this.centerDrawable = defaultMarker;
		this.mapView = mapView;
		this.context = context;
		this.res = res;
		locationManager = (LocationManager)
			context.getSystemService(Context.LOCATION_SERVICE);
		mHandler = new InnerHandler(this);
	}
	
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	private OverlayItem createCenterOverlay(GeoPoint p) {
		OverlayItem o = new OverlayItem(p, "Location", null);
		o.setMarker(centerDrawable);
		return o;
	}
	
	private GeoPoint createGeoPoint(Location l) {
		// Degrees become the integer microdegrees GeoPoint uses, truncated toward zero: 12.5
		// becomes 12500000.
		int latitudeE6  = (int) (l.getLatitude() * 1E6);
		int longitudeE6 = (int) (l.getLongitude() * 1E6);
		return new GeoPoint(latitudeE6, longitudeE6);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	/**
	 * Super is not called, so ItemizedOverlay never draws the items' markers; the circle and pin
	 * are painted directly from the last fix.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		drawMyLocation(canvas, mapView, lastKnownLocation, lastKnownPoint, 0);
	}
	
	protected void drawMyLocation(Canvas canvas, MapView mapView,
		Location lastFix, GeoPoint currentPosition, long when) {
		
		drawable = centerDrawable;
		width = drawable.getIntrinsicWidth();
		height = drawable.getIntrinsicHeight();
		center = new Point();
		left = new Point();
		
		// Calculate the accuracy circle
		double lat  = lastFix.getLatitude();
		double lon  = lastFix.getLongitude();
		float  acc  = lastFix.getAccuracy();
		float[] results = new float[1];
		// results[0] is the metres in one degree of longitude at this latitude, so acc divided by
		// it is the radius in degrees: with 111000 m per degree and 111 m accuracy, leftPoint lies
		// 0.001 degree west of the fix.
		Location.distanceBetween(lat, lon, lat, lon + 1, results);
		float lengthOfParallelPerDegree = results[0];
		GeoPoint leftPoint = new GeoPoint((int) (1E6 * lat), (int) ((lon - acc/lengthOfParallelPerDegree) * 1E6));
		
		// Find on-screen radius of the circle (translate coordinates to pixels)
		Projection proj = mapView.getProjection();
		proj.toPixels(leftPoint, left);
		proj.toPixels(currentPosition, center);
		// The pixel gap between the fix and that western point is the circle radius at the current
		// zoom.
		int radius = center.x - left.x;
		
		// Define paint object for the circle
		accuracyPaint = new Paint();
		accuracyPaint.setAntiAlias(true);
		accuracyPaint.setStrokeWidth(1.0f);
		accuracyPaint.setColor(0xff6666ff);	// Blue line
		accuracyPaint.setStyle(Paint.Style.STROKE);
		
		// First draw the stroke
		canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
		// Then fill with transparent color
		accuracyPaint.setColor(0x206a9900);
		// In Android's ARGB ints the top byte is alpha, so 0x20 gives a faint fill drawn over the
		// outline's area.
		accuracyPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
		
		// Draw the center pin
		drawable.setBounds(
			center.x - width/2, center.y - height/2,
			center.x + width/2, center.y + height/2);
		// The bounds set above center the pin on the fix: a 20 by 30 drawable at (100, 200) covers
		// 90,185 to 110,215.
		drawable.draw(canvas);
	}
	
	public void enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for(String provider : providers) {
			// The network provider is used only when its preference is on; other enabled providers
			// register with zero minimum time and distance, so every update arrives.
			if(provider.equals(LocationManager.NETWORK_PROVIDER) &&
				!(PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(res.getString(R.string.pref_use_network_key), PreferencesScreen.DEFAULT_USE_NETWORK))) continue;
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		// With no earlier fix, a new GPS-provider Location with latitude and longitude 0 is used,
		// so the pin starts at 0,0.
		lastKnownLocation = LocationService.getLastKnownLocation(locationManager);
		if(lastKnownLocation == null) lastKnownLocation = new Location(LocationManager.GPS_PROVIDER);
		lastKnownPoint = createGeoPoint(lastKnownLocation);
	}
	
	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Whenever the location changes, accuracy will probably also change, so
	 * we must check for equality in both variables
	 */
	@Override
	public void onLocationChanged(Location loc) {
		// Fixes equal in latitude, longitude and accuracy are dropped, so the map is not
		// repopulated and no duplicate message is sent.
		if(lastKnownLocation.getLatitude() != loc.getLatitude() ||
			lastKnownLocation.getLongitude() != loc.getLongitude() ||
			lastKnownLocation.getAccuracy() != loc.getAccuracy()) {
			lastKnownLocation = loc;
			lastKnownPoint = createGeoPoint(loc);
			replaceOverlay(createCenterOverlay(lastKnownPoint));
			Handler h = LocationService.getHandler();
			// Without a LocationService handler the overlay still updates; only the forwarding is
			// skipped.
			if(h == null) return;
			h.sendMessage(Message.obtain(h,
				MSG_LOCATION_CHANGED, loc));
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		String msg = res.getString(R.string.dialog_provider_disabled);
		// For the network provider " din " becomes " dit " in the message; the title starts with
		// the provider name, "gps" shown as "GPS".
		if(provider.equals(LocationManager.NETWORK_PROVIDER))
			msg = msg.replaceAll(" din ", " dit ");
		new AlertDialog.Builder(context)
			.setTitle(provider.replace("gps", "GPS") +
				res.getString(R.string.dialog_provider_disabled_title))
			.setMessage(msg)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(R.string.button_ok, null)
			.show();
	}

	/**
	 * onProviderEnabled and onStatusChanged are ignored
	 */
	@Override
	public void onProviderEnabled(String provider) { }
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	/**
	 * Replaces all overlay items with the given one
	 * @param overlay: the new overlay item
	 */
	private void replaceOverlay(OverlayItem overlay) {
		// Clearing first keeps one item; populate() makes ItemizedOverlay reread size() and
		// createItem(), and invalidate() schedules a redraw.
		mOverlays.clear();
		mOverlays.add(overlay);
		populate();
		mapView.invalidate();
	}
	
	/**
	 * Runs the specified Runnable when a first location fix is obtained. If the
	 * fix was already obtained, the Runnable is run immediately.
	 * @param runnable: Runnable to be run on first fix
	 * @return True if the Runnable will run immediately on call to this method
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		// While no location is known, the runnable is stored and FIRST_FIX_WAIT is posted 50 ms
		// later; InnerHandler calls this method again, polling until a location exists. A second
		// call while waiting replaces the stored runnable.
		if(lastKnownLocation == null) {
			firstFixRunnable = runnable;
			mHandler.sendMessageDelayed(
					Message.obtain(mHandler, FIRST_FIX_WAIT), FIRST_FIX_WAIT_DELAY);
			return false;
		}
		runnable.run();
		return true;
	}
	
	/**
	 * The weak reference keeps a pending delayed message from holding the overlay; once it is
	 * collected, the message is ignored.
	 */
	public static class InnerHandler extends Handler {
		private WeakReference<MyLocationOverlay> mParent;
		
		InnerHandler(MyLocationOverlay parent) {
			mParent = new WeakReference<MyLocationOverlay>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MyLocationOverlay parent = mParent.get();
			if(parent == null) return;
			
			switch(msg.what) {
				case FIRST_FIX_WAIT:
					parent.runOnFirstFix(parent.firstFixRunnable);
					break;
			}
		}
	}
	
	/**
	 * ItemizedOverlay reads the item count here, paired with createItem on the same list.
	 */
	public int size() {
		return mOverlays.size();
	}
	
	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}
	
	public GeoPoint getLastKnownPoint() {
		return lastKnownPoint;
	}

	/**
	 * Writes to logcat and the log file; v writes to logcat only.
	 */
	private static void d(String s) {
		Log.d(TAG, s);
		FileManipulator.writeToLogFile(s);
	}
    @SuppressWarnings("unused")
	private static void v(String s) {
		Log.v(TAG, s);
    }
}
