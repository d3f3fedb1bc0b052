package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.beldabex.travalarm.services.LocationService;

import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user and the phone would: launcher start, screens from the intents they send, fixes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	protected final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Marks the first start, with its home-setup question, as done. */
	protected void homeSetupDone() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(HomeScreen.KEY_FIRST_TIME_STARTUP_DONE, true).commit();
	}

	/** Starts HomeScreen from the launcher intent and the service it asks for, as the phone would. */
	protected HomeScreen startHome() {
		HomeScreen home = start(HomeScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null)
			Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
		idle();
		return home;
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
		screens.add(controller);
		idle();
		return controller.get();
	}

	/** Opens the screen that the given one started last, with its intent. */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Hands a finished picker's result back to the screen that asked for it. */
	protected void returnResult(Activity caller, Activity picker) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	protected void fix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	/** Taps (or with holdMillis of 600 and more, long-presses) the map where the given point is shown. */
	protected static void tapMap(double latitude, double longitude, long holdMillis) {
		MapView map = MapScreen.getMapView();
		later(1000);
		Point p = map.getProjection().toPixels(MapScreen.toGeoPoint(latitude, longitude), null);
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		later(holdMillis);
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		later(250);
	}

	/** Long-presses a list row and returns the items of the menu that opens. */
	protected static List<String> longPress(ListActivity screen, int row) {
		screen.getListView().getChildAt(row).performLongClick();
		idle();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < dialog().getListView().getCount(); i++)
			items.add(String.valueOf(dialog().getListView().getItemAtPosition(i)));
		return items;
	}

	protected static void choose(String item) {
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (item.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) shadowOf(menu).clickOnItem(i);
		idle();
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Lets the given time pass on the main looper. */
	protected static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, e.g. a geocoder answer from its thread. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected String string(int id) {
		return app.getString(id);
	}

	@After
	public void stopApp() {
		LocationService service = LocationService.getInstance();
		if (service != null) {
			service.stopTracking();
			service.onDestroy();
		}
		LocationService.setShowArrivalDialogOnFocusGained(false, false);
		for (int i = screens.size() - 1; i >= 0; i--)
			if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
		idle();
	}
}
