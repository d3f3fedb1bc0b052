package com.beldabex.travalarm.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.beldabex.travalarm.F;
import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.Statics;
import com.beldabex.travalarm.activities.ArrivalDialogActivity;
import com.beldabex.travalarm.activities.HomeScreen;
import com.beldabex.travalarm.activities.ListScreen;
import com.beldabex.travalarm.activities.MapScreen;
import com.beldabex.travalarm.activities.PreferencesScreen;
import com.beldabex.travalarm.activities.TrackingScreen;
import com.beldabex.travalarm.destination.Destination;
import com.beldabex.travalarm.maptools.GeoCoder;
import com.beldabex.travalarm.maptools.MyLocationOverlay;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Follows the phone's location, measures the distance to the destination and sounds the alarm
 * within the critical distance. The screens reach it through its static instance and handler.
 */
public class LocationService extends Service implements LocationListener {

	public static final String TAG = "LocationService";
	public static final boolean D = false;

	private static final int NOTIFICATION_TRACKING = 1;
	private static final int NOTIFICATION_ARRIVED = 2;

	private static LocationService instance;
	private static MyInnerHandler mHandler;
	/** 0: not tracking, 1: paused, 2: tracking */
	private static byte tracking;
	private static boolean showArrivalDialogOnFocusGained;

	private LocationManager locationManager;
	private NotificationManager notificationManager;
	private SharedPreferences prefs;
	private Destination destination;
	/** The last fix; null before the first one. */
	private Location location;
	private double distance = -0.001f;
	private int criticalDistance;
	private String address;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mHandler = new MyInnerHandler(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		readCriticalDistance();
		listen(0);
	}

	/**
	 * Started again by the system while the saved tracking info says tracking, the service resumes
	 * tracking that destination.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences info = getSharedPreferences(Statics.PREFS_TRACKING_INFO, MODE_PRIVATE);
		int savedTracking = info.getInt(Statics.PREFS_TRACKING_INFO_TRACKING_KEY, 0);
		if (destination == null && savedTracking != 0) {
			if (info.contains(Statics.PREFS_TRACKING_INFO_LAT_KEY)) {
				location = new Location(Statics.PREFS_TRACKING_INFO);
				location.setLatitude(Double.parseDouble(info.getString(Statics.PREFS_TRACKING_INFO_LAT_KEY, "0")));
				location.setLongitude(Double.parseDouble(info.getString(Statics.PREFS_TRACKING_INFO_LONG_KEY, "0")));
				location.setAccuracy(info.getInt(Statics.PREFS_TRACKING_INFO_ACC_KEY, 0));
			}
			address = info.getString(Statics.PREFS_TRACKING_INFO_ADDRESS_KEY, null);
			setDestination(new Destination(info.getString(Statics.PREFS_TRACKING_INFO_DEST_NAME_KEY, null),
					info.getString(Statics.PREFS_TRACKING_INFO_DEST_TYPE_KEY, null),
					Double.parseDouble(info.getString(Statics.PREFS_TRACKING_INFO_DEST_LAT_KEY, "0")),
					Double.parseDouble(info.getString(Statics.PREFS_TRACKING_INFO_DEST_LONG_KEY, "0"))), true);
			if (savedTracking == 1) pauseTracking();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		instance = null;
		mHandler = null;
		super.onDestroy();
	}

	/**
	 * Starts tracking the given destination.
	 * @param restarted whether the service resumes tracking after a restart by the system
	 */
	public void setDestination(Destination dest, boolean restarted) {
		if (D) d("setDestination(" + dest + ")");
		destination = dest;
		distance = -0.001f;
		tracking = 2;
		toast(getString(restarted ? R.string.info_service_restarted : R.string.info_tracking_started));
		showTrackingNotification(R.string.notification_status_tracking);
		Handler h = HomeScreen.getHandler();
		if (h != null) h.sendEmptyMessage(HomeScreen.MSG_DESTINATION_CHANGED);
		if (listen(0) == 0) warnProvider("null_provider");
		update();
	}

	public void pauseTracking() {
		tracking = 1;
		showTrackingNotification(R.string.notification_status_paused);
		saveTrackingInfo();
	}

	public void resumeTracking() {
		if (destination == null) return;
		tracking = 2;
		showTrackingNotification(R.string.notification_status_tracking);
		update();
	}

	public void stopTracking() {
		if (D) d("stopTracking()");
		tracking = 0;
		destination = null;
		distance = -0.001f;
		notificationManager.cancel(NOTIFICATION_TRACKING);
		getSharedPreferences(Statics.PREFS_TRACKING_INFO, MODE_PRIVATE).edit().clear().commit();
		listen(0);
		for (Handler h : new Handler[] { HomeScreen.getHandler(), TrackingScreen.getHandler(), MapScreen.getHandler() })
			if (h != null) h.sendMessage(h.obtainMessage(2072, -121, 0));
	}

	/** Looks up the address of the current fix; the answer comes to this service's handler. */
	public void retrieveAddress() {
		if (location != null)
			GeoCoder.findAddress(MapScreen.toGeoPoint(location.getLatitude(), location.getLongitude()), this, mHandler);
	}

	@Override
	public void onLocationChanged(Location loc) {
		location = loc;
		Handler h = ListScreen.getHandler();
		if (h != null) h.sendMessage(h.obtainMessage(2072, getCoordinates()));
		if (tracking != 2) return;

		distance = F.haversine(loc.getLatitude(), loc.getLongitude(), destination.getLatitude(), destination.getLongitude());
		int interval = F.getIdealUpdateInterval(distance, criticalDistance);
		if (interval == F.REACHED_CRITICAL_DISTANCE) {
			arrive();
			return;
		}
		// No update is needed before the critical distance can be reached at the assumed speed.
		listen(interval);
		saveTrackingInfo();

		h = TrackingScreen.getHandler();
		if (h != null) {
			Bundle data = new Bundle();
			data.putDoubleArray(HomeScreen.KEY_COORDINATES, getCoordinates());
			data.putInt(HomeScreen.KEY_ACCURACY, getAccuracy());
			data.putString(HomeScreen.KEY_DESTINATION_NAME, destination.getName());
			data.putString(HomeScreen.KEY_DESTINATION_TYPE, destination.getType());
			data.putDoubleArray(HomeScreen.KEY_DESTINATION_COORDINATES, destination.getCoordinates());
			data.putDouble(HomeScreen.KEY_DISTANCE, distance);
			h.sendMessage(h.obtainMessage(2072, data));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (D) w("onProviderDisabled(" + provider + ")");
		int left = listen(0);
		if (tracking != 0) warnProvider(left == 0 ? "null_provider" : provider);
	}

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	/**
	 * Listens to the enabled providers but the passive one, and to the network one only while the
	 * setting allows it.
	 * @param minTime the time in ms that may pass between fixes
	 * @return the number of providers listened to
	 */
	private int listen(int minTime) {
		locationManager.removeUpdates(this);
		boolean useNetwork = prefs.getBoolean(getString(R.string.pref_use_network_key), PreferencesScreen.DEFAULT_USE_NETWORK);
		int listened = 0;
		for (String provider : locationManager.getProviders(true)) {
			if (provider.equals(LocationManager.PASSIVE_PROVIDER) || (provider.equals(LocationManager.NETWORK_PROVIDER) && !useNetwork))
				continue;
			locationManager.requestLocationUpdates(provider, minTime, 0, this);
			listened++;
		}
		return listened;
	}

	/** Checks the last fix against the destination again, if there is one. */
	private void update() {
		if (location != null) onLocationChanged(location);
		else saveTrackingInfo();
	}

	private void readCriticalDistance() {
		criticalDistance = Integer.parseInt(prefs.getString(getString(R.string.pref_critical_distance_key),
				String.valueOf(PreferencesScreen.DEFAULT_CRITICAL_DISTANCE)));
	}

	/** Saves the tracking state, and the last fix if there is one, for a restart by the system. */
	private void saveTrackingInfo() {
		SharedPreferences.Editor info = getSharedPreferences(Statics.PREFS_TRACKING_INFO, MODE_PRIVATE).edit()
			.putString(Statics.PREFS_TRACKING_INFO_DEST_TYPE_KEY, destination.getType())
			.putString(Statics.PREFS_TRACKING_INFO_DEST_NAME_KEY, destination.getName())
			.putString(Statics.PREFS_TRACKING_INFO_DEST_LAT_KEY, String.valueOf(destination.getLatitude()))
			.putString(Statics.PREFS_TRACKING_INFO_DEST_LONG_KEY, String.valueOf(destination.getLongitude()))
			.putInt(Statics.PREFS_TRACKING_INFO_TRACKING_KEY, tracking)
			.putString(Statics.PREFS_TRACKING_INFO_ADDRESS_KEY, address);
		if (location != null)
			info.putInt(Statics.PREFS_TRACKING_INFO_ACC_KEY, getAccuracy())
				.putString(Statics.PREFS_TRACKING_INFO_LAT_KEY, String.valueOf(location.getLatitude()))
				.putString(Statics.PREFS_TRACKING_INFO_LONG_KEY, String.valueOf(location.getLongitude()));
		info.commit();
	}

	/**
	 * Tells of a disabled provider on the open TrackingScreen, or opens one that does.
	 * @param provider the provider's name, or "null_provider" when none is enabled
	 */
	private void warnProvider(String provider) {
		TrackingScreen screen = TrackingScreen.getInstance();
		if (screen != null) screen.showProviderWarningDialog(provider);
		else startActivity(new Intent(this, TrackingScreen.class).putExtra("provider", provider).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void showTrackingNotification(int textId) {
		Notification notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(destination.getName())
			.setContentText(getString(textId))
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, TrackingScreen.class), 0))
			.build();
		notificationManager.notify(NOTIFICATION_TRACKING, notification);
	}

	/**
	 * Stops tracking, sounds the arrival notification, and opens the arrival dialog now if a screen
	 * of the app has focus, else when one next gains it.
	 */
	private void arrive() {
		stopTracking();
		Intent cleanup = new Intent(this, CleanupIntentService.class)
			.putExtra(CleanupIntentService.INTENT_EXTRA_ACTION, CleanupIntentService.INTENT_ACTION_DONT_SHOW_ARRIVAL_DIALOG_ON_FOCUS_GAINED);
		Notification.Builder builder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getString(R.string.notification_arrived_title))
			.setContentText(getString(R.string.notification_arrived))
			.setSound(Uri.parse(prefs.getString(getString(R.string.pref_alarm_sound_key), PreferencesScreen.DEFAULT_ALARM_SOUND)), AudioManager.STREAM_ALARM)
			.setAutoCancel(true)
			.setDeleteIntent(PendingIntent.getService(this, 0, cleanup, 0));
		if (prefs.getBoolean(getString(R.string.pref_vibrate_key), PreferencesScreen.DEFAULT_VIBRATE))
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		if (prefs.getBoolean(getString(R.string.pref_show_app_on_tap_key), PreferencesScreen.DEFAULT_SHOW_APP_ON_TAP))
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, HomeScreen.class), 0));
		Notification notification = builder.build();
		if (prefs.getBoolean(getString(R.string.pref_insistent_key), PreferencesScreen.DEFAULT_INSISTENT))
			notification.flags |= Notification.FLAG_INSISTENT;
		notificationManager.notify(NOTIFICATION_ARRIVED, notification);

		if ((HomeScreen.getInstance() != null && HomeScreen.getInstance().hasFocus())
				|| (ListScreen.getInstance() != null && ListScreen.getInstance().hasFocus())
				|| (MapScreen.getInstance() != null && MapScreen.getInstance().hasFocus())
				|| (TrackingScreen.getInstance() != null && TrackingScreen.getInstance().hasFocus())
				|| (PreferencesScreen.getInstance() != null && PreferencesScreen.getInstance().hasFocus()))
			startActivity(new Intent(this, ArrivalDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		else
			showArrivalDialogOnFocusGained = true;
	}

	private void toast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	/* ***************************************************
	 * Static access
	 * ************************************************* */

	/** @return null if the service is not running */
	public static LocationService getInstance() {
		return instance;
	}

	/** @return null if the service is not running */
	public static Handler getHandler() {
		return mHandler;
	}

	public static byte getTracking() {
		return tracking;
	}

	public static boolean getShowArrivalDialogOnFocusGained() {
		return showArrivalDialogOnFocusGained;
	}

	/**
	 * @param closeDialog whether an open arrival dialog is closed as well
	 */
	public static void setShowArrivalDialogOnFocusGained(boolean show, boolean closeDialog) {
		showArrivalDialogOnFocusGained = show;
		Handler h = ArrivalDialogActivity.getHandler();
		if (closeDialog && h != null) h.sendEmptyMessage(ArrivalDialogActivity.MSG_FINISH);
	}

	public static void cancelArrivalNotification(NotificationManager notificationManager) {
		notificationManager.cancel(NOTIFICATION_ARRIVED);
	}

	/** @return the newest last known fix of all providers, or null if none has one */
	public static Location getLastKnownLocation(LocationManager locationManager) {
		Location newest = null;
		for (String provider : locationManager.getProviders(false)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
		}
		return newest;
	}

	/** Appends a line to the log file in the app's files folder, while the service runs. */
	public static synchronized void appendToLog(String content) {
		if (instance == null) return;
		try {
			FileWriter writer = new FileWriter(new File(instance.getFilesDir(), Statics.LOG_FILE_NAME), true);
			writer.write(content + "\n");
			writer.close();
		} catch (IOException ex) {
			e("appendToLog(..)", ex);
		}
	}

	public static synchronized void deleteLog() {
		if (instance != null) new File(instance.getFilesDir(), Statics.LOG_FILE_NAME).delete();
	}

	/* ***************************************************
	 * Instance getters
	 * ************************************************* */

	public Destination getDestination() {
		return destination;
	}

	/** @return {latitude, longitude}, or {0, 0} before the first fix */
	public double[] getCoordinates() {
		return (location == null) ? new double[2] : new double[] { location.getLatitude(), location.getLongitude() };
	}

	/** @return the accuracy of the last fix in metres, 0 if unknown */
	public int getAccuracy() {
		return (location == null) ? 0 : Math.round(location.getAccuracy());
	}

	/** @return the distance to the destination in km, or (double) -0.001f while unknown */
	public double getDistance() {
		return distance;
	}

	public String getAddress() {
		return address;
	}

	private static class MyInnerHandler extends Handler {
		private WeakReference<LocationService> mParent;

		MyInnerHandler(LocationService parent) {
			mParent = new WeakReference<LocationService>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			LocationService service = mParent.get();
			if (service == null) return;
			switch (msg.what) {
			case MyLocationOverlay.MSG_LOCATION_CHANGED:
				service.onLocationChanged((Location) msg.obj);
				break;
			case PreferencesScreen.MSG_USE_NETWORK_CHANGED:
				service.listen(0);
				break;
			case PreferencesScreen.MSG_CRITICAL_DISTANCE_CHANGED:
				service.readCriticalDistance();
				if (service.location != null) service.onLocationChanged(service.location);
				break;
			case GeoCoder.MSG_ADDRESS:
				// A failed lookup is kept as the "no result" text, so the next update asks again.
				if (GeoCoder.UNKNOWN_ADDRESS.equals(msg.obj) || GeoCoder.ADDRESS_NOT_FOUND.equals(msg.obj))
					service.address = service.getString(R.string.statusScreen_finding_address_no_result);
				else
					service.address = (String) msg.obj;
				Handler h = TrackingScreen.getHandler();
				if (h != null) h.sendMessage(h.obtainMessage(2093, service.address));
				break;
			}
		}
	}

	private static void d(String msg) {
		Log.d(TAG, msg);
		FileManipulator.writeToLogFile(msg);
	}

	private static void w(String msg) {
		Log.w(TAG, msg);
		FileManipulator.writeToLogFile(msg);
	}

	/** Logs to logcat only: the log file is what failed. */
	private static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
