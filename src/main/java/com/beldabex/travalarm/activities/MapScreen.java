/*
 * Shows a map on which the user picks a destination by tapping, long-pressing or typing an
 * address, and hands the choice back to the calling activity. Touches reach the Touchy overlay,
 * which posts delayed DOUBLE_TAP and LONG_PRESS messages to the static MyInnerHandler. When one of
 * these fires and the map has not moved, a temporary pin is placed and GeoCoder is asked for the
 * address, with a cancelable ProgressDialog shown meanwhile. The geocoder result comes back to the
 * same handler, which fills destPoint and opens a popup whose buttons select the place, favourite
 * it or store it as home. Static flags shared by the overlay, the handler and the dialogs block a
 * second pin while one is pending and drop the result of a cancelled lookup.
 */
package com.beldabex.travalarm.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.beldabex.travalarm.DialogF;
import com.beldabex.travalarm.F;
import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.InnerHandler;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.Statics;
import com.beldabex.travalarm.WindowFocusHandler;
import com.beldabex.travalarm.destination.Destination;
import com.beldabex.travalarm.destination.MapPoint;
import com.beldabex.travalarm.maptools.GeoCoder;
import com.beldabex.travalarm.maptools.MyLocationOverlay;
import com.beldabex.travalarm.maptools.PinpointOverlay;
import com.beldabex.travalarm.services.LocationService;

import java.util.List;

public class MapScreen extends MapActivity {

	public static final String TAG = "MapScreen";
	public static final boolean D = false;

	public static final int MSG_LOCATION_CHANGED = 23014;

	/**
	 * Handled by toggleMyLocation's retry path; the message object carries the Boolean to pass
	 * back in.
	 */
	private static final int MSG_NULL_WAIT = -91391;
	private static final int PINTYPE_TMP = 1;
	private static final int PINTYPE_DESTINATION = 2;
	
	/**
	 * Retry delay in milliseconds before toggleMyLocation runs again after finding no location
	 * overlay.
	 */
	private static final int NULL_WAIT_DELAY = 20;

	/**
	 * Message codes used by the Handler mHandler for tap detection.
	 * They must differ from all other message codes it handles.
	 */
	private static final byte DOUBLE_TAP = 22;
	private static final byte LONG_PRESS = 99;

	private static final byte TAP_KIND_SINGLE_TAP = 1;
	private static final byte TAP_KIND_LONG_PRESS = 2;

	/**
	 * Set when the user cancels the ProgressDialog, so that the next result
	 * of the respective geocoder lookup (findAddress & findMapPoint) is ignored.
	 */
	private static boolean flag_ignore_geocoder_address;
	private static boolean flag_ignore_geocoder_mappoint;

	/**
	 * Set on ACTION_UP and cleared on the next ACTION_DOWN.
	 */
	private static boolean flag_pinpointOnTapReady;

	/**
	 * flag_dont_place_pin prevents another pin from being placed by a map
	 * tap while a placed pin is still pending.
	 */
	private static boolean flag_dont_place_pin;

	/**
	 * flag_singleTap is set on ACTION_UP; a pending DOUBLE_TAP message is only
	 * handled as a single tap when it is set.
	 */
	private static boolean flag_singleTap;
	
	/**
	 * Static so that Touchy and getMapView reach the view without an activity reference; each
	 * onCreate replaces it.
	 */
	private static MapView mapView;
	/**
	 * Each onCreate replaces this, so getHandler returns the handler of the most recently created
	 * screen.
	 */
	private static MyInnerHandler mHandler;
	private static MapScreen instance;
	private SharedPreferences favPrefs;
	private SharedPreferences homePrefs;
	private Resources res;
	private Touchy touchy;
	private MapController controller;
	private MyLocationOverlay myLocOverlay;
	/**
	 * Temporary pin for a tapped or searched place; removed when its popup is dismissed or its
	 * lookup is cancelled.
	 */
	private PinpointOverlay pinpoint_tmp;
	/**
	 * Pin of the destination passed in the launching intent, shown only while LocationService is
	 * tracking.
	 */
	private PinpointOverlay pinpoint_dest;
	private List<Overlay> overlays;
	private ProgressDialog pd;
	
	private EditText addressInput;
	
	private ViewGroup mapContainer;

	/**
	 * Map position under the last ACTION_DOWN, or the position of the last search result;
	 * defineDestByGeoPoint and placePin read it.
	 */
	private GeoPoint point;

	/**
	 * The place the popups, addFavourite, setHomeDestination and selectDestination act on.
	 */
	private MapPoint destPoint;
	private MapPoint searchedMapPoint;
	
	/**
	 * Holds the last geocoded name; defineDestByGeoPoint builds destPoint with it before the new
	 * lookup replaces it.
	 */
	private String address = "";

	/** Distance to the destination from user's current position; negative if unknown. */
	private double dist;
	private boolean hasFocus;

	/**
	 * Picks the popup once the address result arrives: TAP_KIND_SINGLE_TAP shows displayDestPopup,
	 * TAP_KIND_LONG_PRESS shows displayChoicePopup.
	 */
	private byte tapKind;

	/************************************************************************/
	/************************ CONSTRUCTORS && INIT **************************/
	/************************************************************************/

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		prepareActionBar();
		
		instance = this;
		
		favPrefs = getSharedPreferences(Statics.FAV_PREFS, MODE_PRIVATE);
		homePrefs = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
		res = getResources();
		setupMapView();
		
		addressInput = (EditText) findViewById(R.id.input_address);

		addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Reacts only to the key-down event of an Enter press, so the matching key-up does
				// not start a second search.
				if (actionId == EditorInfo.IME_NULL && event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Blank or whitespace-only input starts no lookup and only moves focus away
					// from the field.
					if (addressInput.getText().toString().trim().length() > 0) {
						searchAddress(null);
					} else {
						focusAddressInput(false);
					}
					handled = true;
				}
				return handled;
			}
		});

		addressInput.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// Returning false lets the EditText still handle the touch itself.
				focusAddressInput(true);
				return false;
			}
		});
		
		mHandler = new MyInnerHandler(this);
	}

	@SuppressLint("NewApi")
	private void prepareActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar abar = getActionBar();
			if (abar != null) {
				abar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	private void setupMapView() {
		setContentView(R.layout.map_screen);
		touchy = new Touchy();
		mapView = new MapView(this, res.getString(R.string.map_API));
		overlays = mapView.getOverlays();
		controller = mapView.getController();
		myLocOverlay = new MyLocationOverlay(
				res.getDrawable(R.drawable.map_my_location), mapView, this,
				res);
		myLocOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				controller.animateTo(myLocOverlay.getLastKnownPoint());
				adjustZoomLevel();
			}
		});
		overlays.add(myLocOverlay);
		overlays.add(touchy);

		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		mapView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// Returning false leaves the touch to the map so panning and zooming keep working.
				focusAddressInput(false);
				return false;
			}
		});
		
		// A View may have only one parent, so any existing parent releases mapView before it is
		// added to the container.
		ViewGroup parent = (ViewGroup) mapView.getParent();
		if (parent != null) parent.removeView(mapView);
		
		if (mapContainer == null) {
			mapContainer = (ViewGroup) findViewById(R.id.mapContainer);
		}
		mapContainer.addView(mapView);
	}

	/************************************************************************/
	/******************************* ACTIONS ********************************/
	/************************************************************************/

	private void toggleMyLocation(boolean flag) {
		if (myLocOverlay == null) {
			if (mHandler != null) {
				// While the location overlay does not exist yet, the same request is retried every
				// NULL_WAIT_DELAY ms through MSG_NULL_WAIT until it does.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NULL_WAIT, flag), NULL_WAIT_DELAY);
			}
		} else {
			if (flag) myLocOverlay.enableMyLocation();
			else myLocOverlay.disableMyLocation();
		}
	}
	
	public void clearSearch(View view) {
		addressInput.setText("");
	}
	
	private void defineDestByMapPoint() {
		// A null result from GeoCoder.findMapPoint means the search found nothing.
		if (searchedMapPoint == null) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.error_address_not_found)
					.setNeutralButton(R.string.button_ok, null).show();
		} else {
			if (searchedMapPoint.getName() == null) {
				toastL(res.getString(R.string.error_unknown_address));
				return;
			}
			// Converts degrees to the integer microdegrees GeoPoint uses, e.g. latitude 48.1371
			// becomes 48137100.
			point = new GeoPoint((int) Math.round(searchedMapPoint.getLatitude()*1E6), (int) Math.round(searchedMapPoint.getLongitude()*1E6));
			destPoint = searchedMapPoint;
			address = destPoint.getName();
			dist = distanceTo(destPoint);
			controller.animateTo(point);
			adjustZoomLevel();
			toast(address);
			// Unlike the tap path, this leaves flag_dont_place_pin unchanged and opens no popup.
			placePin(point, PINTYPE_TMP);
		}
	}
	
	private void defineDestByGeoPoint() {
		// The answer arrives later as GeoCoder.MSG_ADDRESS on mHandler, which dismisses pd and
		// shows the popup chosen by tapKind.
		GeoCoder.findAddress(point, this, mHandler);
		pd = ProgressDialog.show(this, null,
				res.getString(R.string.statusScreen_finding_address), true, true);
		pd.setContentView(R.layout.progress_dialog);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override public void onCancel(DialogInterface dialog) {
				// Only the next MSG_ADDRESS is swallowed; the handler clears the flag when it
				// drops that result.
				flag_ignore_geocoder_address = true;
				flag_dont_place_pin = false;
				removeOverlay(pinpoint_tmp);
		    }
		});
		// The name is the previous address until MSG_ADDRESS calls setName; the distance is
		// computed now from the last known location.
		destPoint = new MapPoint(address, point.getLatitudeE6()*1E-6, point.getLongitudeE6()*1E-6);
		dist = distanceTo(destPoint);
	}

	public void searchAddress(View view) {
		// The result arrives as GeoCoder.MSG_MAPPOINT and is handled by defineDestByMapPoint.
		GeoCoder.findMapPoint(addressInput.getText().toString().trim(), this, mHandler);
		pd = ProgressDialog.show(this, null,
				res.getString(R.string.statusScreen_finding_address), true, true, 
				new DialogInterface.OnCancelListener() {
				    @Override public void onCancel(DialogInterface dialog) {
						flag_ignore_geocoder_mappoint = true;
						flag_dont_place_pin = false;
						removeOverlay(pinpoint_tmp);
				    }
		});
		pd.setContentView(R.layout.progress_dialog);
		focusAddressInput(false);
	}

	public void clearOverlays() {
		// Removes every pin, then puts back the touch overlay and the location overlay so taps and
		// the position marker keep working.
		overlays.clear();
		overlays.add(touchy);
		overlays.add(myLocOverlay);
		mapView.invalidate();
	}

	/************************************************************************/
	/************************ RETURN STATE METHODS **************************/
	/************************************************************************/

	private void addFavourite() {
		// Favourites are keyed by name, so saving a place with an existing name overwrites that
		// entry.
		favPrefs.edit().putString(destPoint.getName(), destPoint.toString()).commit();

		DialogF.displayRenameDialog(
				destPoint,
				res.getString(R.string.dialog_rename_title),
				nameOf(destPoint)+"\n\n"+res.getString(R.string.dialog_rename_just_added),
				true, 
				new Runnable() { public void run() {} }, 
				favPrefs, res, this);
	}
	
	private void setHomeDestination() {
		// clear() first, so the home preferences hold only this one destination.
		homePrefs.edit().clear().putString(Statics.KEY_HOME_PREFS, destPoint.toString()).commit();
		toast(res.getString(R.string.info_home_destination_saved));
	}

	private void selectDestination(boolean ignoreHomeSetup) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString(HomeScreen.KEY_DESTINATION_NAME, destPoint.getName());
		data.putString(HomeScreen.KEY_DESTINATION_TYPE, destPoint.getType());
		data.putDoubleArray(HomeScreen.KEY_DESTINATION_COORDINATES, new double[] {destPoint.getLatitude(), destPoint.getLongitude()});
		// displayDestPopup passes false and displayChoicePopup passes true.
		data.putBoolean("com.beldabex.travalarm.ignore_home_setup", ignoreHomeSetup);
		intent.putExtras(data);
		// The calling activity receives name, type and a {latitude, longitude} array in the result
		// extras.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/************************************************************************/
	/************************** AUXILIARY METHODS ***************************/
	/************************************************************************/
	
	
	private void displayDestPopup() {
		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectDestination(false);
			}
		};
		
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				removeOverlay(pinpoint_tmp);
				flag_dont_place_pin = false;
			}
		};
		
		String distStr;
		// distanceTo returns a negative value when no location is known.
		if (dist < 0) {
			distStr = "? m";
		} else {
			distStr = F.toIdealNumberOfDecimals(dist, F.UNITTYPE_DISTANCE, 0.001);
		}
		
		AlertDialog d = new AlertDialog
				.Builder(this)
				.setTitle(HomeScreen.isHomeSetup() ? 
						res.getString(R.string.dialog_choose_home_title) :
						res.getString(R.string.button_go_there)+"?")
				.setMessage(nameOf(destPoint)+" ("+distStr+")")
				.setPositiveButton(R.string.button_yes, posListener)
				.setNegativeButton(R.string.button_no, null)
				.create();
		d.setOnDismissListener(dismissListener);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		d.show();
	}

	private void displayChoicePopup() {
		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both slots lead to selection because "go there" may sit in either one, depending
				// on the swap below.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
					selectDestination(true);
					break;
				default:
				}
			}
		};
		
		DialogInterface.OnClickListener neuListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				addFavourite();
			}
		};
		
		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setHomeDestination();
			}
		};
		
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				removeOverlay(pinpoint_tmp);
				flag_dont_place_pin = false;
			}
		};
		
		String s = (dist < 0) ? "? m" : F.toIdealNumberOfDecimals(dist, F.UNITTYPE_DISTANCE, 0.001);
		
		// Button slots are swapped on API 14 and above
		int btnPos = DialogInterface.BUTTON_POSITIVE;
		int btnNeg = DialogInterface.BUTTON_NEGATIVE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btnPos = DialogInterface.BUTTON_NEGATIVE;
			btnNeg = DialogInterface.BUTTON_POSITIVE;
		}
		
		AlertDialog d = new AlertDialog
				.Builder(this)
				.setTitle(R.string.dialog_destination_generic_q)
				.setMessage(nameOf(destPoint)+" ("+s+")")
				.setNeutralButton(res.getString(R.string.button_favourite), neuListener)
				.create();
		// Buttons are set after create() so the slot chosen at run time can be passed.
		d.setButton(btnPos, res.getString(R.string.button_go_there), posListener);
		d.setButton(btnNeg, res.getString(R.string.button_home_dest), negListener);
		d.setOnDismissListener(dismissListener);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		d.show();
	}

	private void placePin(GeoPoint point, int pinType) {
		switch (pinType) {
		case PINTYPE_TMP:
			// A new overlay replaces the field's reference each time; removeOverlay(pinpoint_tmp)
			// later removes only this newest one.
			pinpoint_tmp = new PinpointOverlay(res.getDrawable(R.drawable.map_pin_tmp), this);
			pinpoint_tmp.addOverlayItem(new OverlayItem(point,
					res.getString(R.string.info_search_result),
					F.toDecimals(point.getLatitudeE6()*1E-6, 5)+", "+
					F.toDecimals(point.getLongitudeE6()*1E-6, 5)));
			overlays.add(pinpoint_tmp);
			break;
		case PINTYPE_DESTINATION:
			pinpoint_dest = new PinpointOverlay(res.getDrawable(R.drawable.map_pin_dest), this);
			pinpoint_dest.addOverlayItem(new OverlayItem(point,
					res.getString(R.string.info_your_destination),
					F.toDecimals(point.getLatitudeE6()*1E-6, 5)+", "+
					F.toDecimals(point.getLongitudeE6()*1E-6, 5)));
			overlays.add(pinpoint_dest);
			break;
		}
		// Redraws the map so the new pin shows at once.
		mapView.invalidate();
	}

	private void adjustZoomLevel() {
		// Only zooms in: level 12 becomes 15, while 17 stays 17.
		if (mapView.getZoomLevel() < 15) {
			controller.setZoom(15);
		}
	}

	private String nameOf(Destination dest) {
		String name = dest.getName();
		// Null names and the two GeoCoder marker strings fall back to latitude and longitude, each
		// to five decimals, joined by a comma.
		if (name == null || name.equals(GeoCoder.UNKNOWN_ADDRESS) || name.equals(GeoCoder.ADDRESS_NOT_FOUND)) {
			name = F.toDecimals(dest.getLatitude(), 5)+", "+F.toDecimals(dest.getLongitude(), 5);
		}
		return name;
	}

	/* Negative when no last known location is available */
	private double distanceTo(Destination point) {
		// -0.001f widens to about -0.001, which is below 0, so callers show "? m".
		Location currLocation = myLocOverlay.getLastKnownLocation();
		// F.haversine gives the great-circle distance from the last known fix to the destination.
		return (currLocation == null) ? 
				-0.001f :
				F.haversine(currLocation.getLatitude(),
					currLocation.getLongitude(), point.getLatitude(),
					point.getLongitude());
	}

	private void removeOverlay(Overlay o) {
		overlays.remove(o);
		mapView.invalidate();
	}

	private void focusAddressInput(boolean flag) {
		if (flag) {
			// true focuses the address field; false moves focus to the surrounding search layout,
			// passing the input method manager along.
			WindowFocusHandler.focus(addressInput);
		} else {
			WindowFocusHandler.focus(findViewById(R.id.layout_search_map_screen), (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		}
	}
	
	public static GeoPoint toGeoPoint(double lat, double lon) {
		// Rounds to the nearest microdegree, e.g. 11.5754004 becomes 11575400.
		return new GeoPoint(
			(int) Math.round(lat*1E6),
			(int) Math.round(lon*1E6));
	}
	
	public static double[] toLatLon(GeoPoint point) {
		double[] coordinates = new double[2];
		// Inverse of toGeoPoint, e.g. 48137100 becomes about 48.1371.
		coordinates[0] = point.getLatitudeE6()*1E-6;
		coordinates[1] = point.getLongitudeE6()*1E-6;
		return coordinates;
	}

	/************************************************************************/
	/************* v AUXILIARY GETTERS/SETTERS v ****************************/
	/************************************************************************/

	public static MapScreen getInstance() {
		// Null after onDestroy and before the first onCreate.
		return instance;
	}
	
	/**
	 * Mirrors the last value given to onWindowFocusChanged.
	 */
	public boolean hasFocus() {
		return hasFocus;
	}

	public static MyInnerHandler getHandler() {
		return mHandler;
	}

	public static long getVisibleTime() {
		return visibleTime;
	}

	public static MapView getMapView() {
		return mapView;
	}

	/************************************************************************/
	/**************************** INNER CLASSES *****************************/
	/************************************************************************/

	class Touchy extends Overlay {

		/**
		 * DOUBLE_TAP_DELAY is both the window for a second tap and the delay before a single tap
		 * is handled; DOUBLE_TO_SINGLE_TAP_DELAY blocks pins for that long after a double-tap
		 * zoom; all are in milliseconds.
		 */
		public static final int DOUBLE_TAP_DELAY = 200;
		public static final int DOUBLE_TO_SINGLE_TAP_DELAY = 750;
		public static final int LONG_PRESS_DELAY = 600;
		public static final int LONG_PRESS_VIBRATOR_TIME = 35;

		/**
		 * Map state at ACTION_DOWN, compared by hasMoved to tell a tap from a drag or zoom.
		 */
		private byte zoomLevelOnDown;

		private int latSpanOnDown;
		private int lngSpanOnDown;

		private long timeOnDown;
		/**
		 * Event time of the last double tap, compared against SystemClock.uptimeMillis in
		 * handleSingleTap, which uses the same clock as MotionEvent times.
		 */
		private long timeOnDoubleTap;

		private GeoPoint centerOnDown;

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView map) {
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				long time = e.getEventTime();
				int x = (int) e.getX();
				int y = (int) e.getY();
				
				// Stores the touched position in the activity's point field for a later single tap
				// or long press.
				point = MapScreen.mapView.getProjection().fromPixels(x, y);
				
				// A new press cancels the timers of the previous one, so only the latest press can
				// fire.
				mHandler.removeMessages(DOUBLE_TAP);
				mHandler.removeMessages(LONG_PRESS);

				flag_singleTap = false;
				if (flag_pinpointOnTapReady) flag_pinpointOnTapReady = false;

				centerOnDown = mapView.getMapCenter();
				zoomLevelOnDown = (byte) mapView.getZoomLevel();
				latSpanOnDown = mapView.getLatitudeSpan();
				lngSpanOnDown = mapView.getLongitudeSpan();
				
				focusAddressInput(false);

				// DOUBLE_TAP fires 200 ms after the press and LONG_PRESS 600 ms after it unless
				// cancelled first.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(DOUBLE_TAP), DOUBLE_TAP_DELAY);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(LONG_PRESS), LONG_PRESS_DELAY);

				// E.g. presses at 1000 and 1150 ms: 150 < 200, so the map zooms in at the finger;
				// timeOnDown stays 1000 because the method returns before updating it.
				if (time - timeOnDown < DOUBLE_TAP_DELAY) {
					timeOnDoubleTap = time;
					controller.zoomInFixing(x, y);
					// double tap consumed: don't pass to next overlay
					return true;
				}
				timeOnDown = e.getEventTime();
				break;
			case MotionEvent.ACTION_UP:
				// Lets the pending DOUBLE_TAP count as a single tap, and lifting the finger before
				// 600 ms cancels the long press.
				flag_singleTap = true;
				flag_pinpointOnTapReady = true;
				mHandler.removeMessages(LONG_PRESS);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger cancels both timers so pinches produce neither a tap nor a long
			// press.
			case MotionEvent.ACTION_POINTER_UP:
				mHandler.removeMessages(DOUBLE_TAP);
				mHandler.removeMessages(LONG_PRESS);
				break;
			}
			return false;
		}

		public void handleSingleTap() {
			tapKind = TAP_KIND_SINGLE_TAP;
			// E.g. double tap at 5000 ms and the next single tap handled at 5600: 600 < 750, so no
			// pin is placed.
			if (!flag_dont_place_pin && SystemClock.uptimeMillis() - timeOnDoubleTap >= DOUBLE_TO_SINGLE_TAP_DELAY) {
				defineDestByGeoPoint();
				placePin(point, PINTYPE_TMP);
				flag_dont_place_pin = true;
			}
		}

		public void handleLongPress() {
			// The long-press kind selects displayChoicePopup.
			tapKind = TAP_KIND_LONG_PRESS;
			// Unlike the single tap, the time since a double tap is not checked here.
			if (!flag_dont_place_pin) {
				defineDestByGeoPoint();
				placePin(point, PINTYPE_TMP);
				((Vibrator) getSystemService(VIBRATOR_SERVICE))
						.vibrate(LONG_PRESS_VIBRATOR_TIME);
				flag_dont_place_pin = true;
			}
		}

		private boolean hasMoved() {
			// Any change of center, zoom or span since ACTION_DOWN counts as movement.
			if (!centerOnDown.equals(mapView.getMapCenter())
					|| zoomLevelOnDown != mapView.getZoomLevel()
					|| latSpanOnDown != mapView.getLatitudeSpan()
					|| lngSpanOnDown != mapView.getLongitudeSpan()) {
				return true;
			}
			return false;
		}
	}

	public static class MyInnerHandler extends InnerHandler {

		protected MyInnerHandler(Activity parent) {
			super(parent);
		}

		public void handleMessage(Message msg) {
			// Messages are dropped when the parent activity is no longer available.
			MapScreen mapScreen = (MapScreen) getParent().get();
			if (mapScreen != null) {
				switch (msg.what) {
				case MSG_NULL_WAIT:
					mapScreen.toggleMyLocation((Boolean) msg.obj);
					break;
				case DOUBLE_TAP:
					// A single tap needs an unmoved map, a lifted finger and no tap on an existing
					// pin.
					if (!mapScreen.touchy.hasMoved() && flag_singleTap && !PinpointOverlay.getPinpointTapped()) {
							mapScreen.touchy.handleSingleTap();
					}
					break;
				case LONG_PRESS:
					if (!mapScreen.touchy.hasMoved()) {
						mapScreen.touchy.handleLongPress();
					}
					break;
				case GeoCoder.MSG_ADDRESS:
					// A result that arrives while the activity is finishing is dropped before any
					// dialog is touched.
					if (mapScreen.isFinishing())
						return;
					// One-shot: the cancelled lookup's result is dropped and later results are
					// handled again.
					if (flag_ignore_geocoder_address) {
						flag_ignore_geocoder_address = false;
						return;
					}
					if (mapScreen.pd != null)
						mapScreen.pd.dismiss();
					mapScreen.address = (String) msg.obj;
					// Renames the destPoint built by defineDestByGeoPoint when the lookup began.
					mapScreen.destPoint.setName(mapScreen.address);
					if (mapScreen.tapKind == TAP_KIND_SINGLE_TAP) {
						mapScreen.displayDestPopup();
					} else if (mapScreen.tapKind == TAP_KIND_LONG_PRESS) {
						mapScreen.displayChoicePopup();
					}
					return;
				case GeoCoder.MSG_MAPPOINT:
					if (mapScreen.isFinishing())
						return;
					if (flag_ignore_geocoder_mappoint) {
						flag_ignore_geocoder_mappoint = false;
						return;
					}
					if (mapScreen.pd != null)
						mapScreen.pd.dismiss();
					mapScreen.searchedMapPoint = (MapPoint) msg.obj;
					mapScreen.defineDestByMapPoint();
					return;
				// With tracking at 0 and arg1 equal to -121, the destination pin is removed.
				case 2072:
					if (LocationService.getTracking() == 0 && msg.arg1 == -121) {
						mapScreen.removeOverlay(mapScreen.pinpoint_dest);
					}
					break;
				}
			}
		}
	}

	/************************************************************************/
	/************************* AUXILIARY FEATURES ***************************/
	/************************************************************************/
	
	private void showHelp() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.dialog_map_hint_title)
		.setMessage(R.string.dialog_map_hint)
		.setNeutralButton(res.getString(R.string.button_ok), null)
		.show();
	}
	
	private void goPreferences() {
		Intent settingsActivity = new Intent(this, PreferencesScreen.class);
		startActivity(settingsActivity);
	}

	/************************************************************************/
	/******************* v OPTIONS MENU METHODS v ***************************/
	/************************************************************************/

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu_mapscreen, menu); 
		inflater.inflate(R.menu.options_menu_help, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home :
        	// The action bar's up button behaves like the back key.
        	onBackPressed();
        	break;
        case R.id.menu_help :
        	showHelp();
        	break;
        case R.id.menu_settings :
			goPreferences();
        	break;
        case R.id.menu_my_location :
        	controller.animateTo(myLocOverlay.getLastKnownPoint());
			adjustZoomLevel();
			break;
        case R.id.menu_clear_map :
            clearOverlays();
            break;
        }
		// The superclass handler runs for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/************************************************************************/
	/******************* v ACTIVITY LIFE-CYCLE CALLBACK METHODS v ***********/
	/************************************************************************/
	
	public void onWindowFocusChanged(boolean hasFocus) {
		this.hasFocus = hasFocus;
		// Opens the arrival dialog in a new task when focus returns and LocationService asks for
		// it.
		if (hasFocus && LocationService.getShowArrivalDialogOnFocusGained()) {
			startActivity(
				new Intent(this, ArrivalDialogActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	protected void onPause() {
		// Location updates stop while the screen is paused and restart in onResume.
		toggleMyLocation(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        toggleMyLocation(true);
        // Without tracking no destination pin is shown.
        if (LocationService.getTracking() == 0) {
        	removeOverlay(pinpoint_dest);
        } else {
			double[] destCoords = getIntent().getDoubleArrayExtra(
					HomeScreen.KEY_DESTINATION_COORDINATES);
			// An absent array or the coordinates (0, 0) place no pin.
			if (destCoords != null && (destCoords[0] != 0 || destCoords[1] != 0)) {
				// The pin of an earlier resume is replaced, not stacked.
				removeOverlay(pinpoint_dest);
				placePin(toGeoPoint(destCoords[0], destCoords[1]), PINTYPE_DESTINATION);
			}
        }
	}
	
	@Override
	protected void onDestroy() {
		// Drops every overlay and the static instance so getInstance returns null afterwards.
		overlays.clear();
		instance = null;
		visibleTime = 0;
		super.onDestroy();
	}

	/************************************************************************/
	/******************************* VARIA **********************************/
	/************************************************************************/

	protected boolean isRouteDisplayed() {
		return false;
	}

	private void toast(String toast) {
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}

	private void toastL(String toast) {
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
	}
	
	@SuppressWarnings("unused")
	private static void d(String string) {
		Log.d(TAG, string);
		FileManipulator.writeToLogFile(string);
	}
	
	@SuppressWarnings("unused")
	private static void w(String string) {
		Log.w(TAG, string);
		FileManipulator.writeToLogFile(string);
	}

	/**
	 * Returned by getVisibleTime and reset to 0 in onDestroy.
	 */
	private static long visibleTime;
	
}
