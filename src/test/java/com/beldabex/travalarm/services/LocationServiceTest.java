/*
 * Checks LocationService's arrival alarm, its restart from saved tracking state, and the log file
 * written by FileManipulator. serviceTracking builds and starts the service and gives it a
 * station, and fix feeds in locations. Arrival comes with the first fix inside the critical
 * distance. With a focused screen the arrival dialog opens at once. Without one, the service sets
 * a pending flag that the next screen to open acts on, or that dismissing the notification clears.
 */
package com.beldabex.travalarm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.activities.AppDriver;
import com.beldabex.travalarm.activities.ArrivalDialogActivity;
import com.beldabex.travalarm.activities.HomeScreen;
import com.beldabex.travalarm.activities.TrackingScreen;
import com.beldabex.travalarm.destination.Station;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

/** The alarm, the restart and the log. */
public class LocationServiceTest extends AppDriver {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns the started service already tracking the named station, with no fix yet.
	 */
	private LocationService serviceTracking(String name, double latitude, double longitude) {
		LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
		service.setDestination(new Station(name, latitude, longitude), false);
		return service;
	}

	@Test
	public void arrivalStopsTrackingSoundsAndShowsTheDialogOnTheFocusedScreen() {
		homeSetupDone();
		app.getSharedPreferences("home_destination_prefs", 0).edit().putString("home_destination284539609", "Sydhavn st,,station,,55.6549,,12.5404").commit();
		HomeScreen home = startHome();
		home.findViewById(R.id.button_take_me_home).performClick();
		idle();
		TrackingScreen tracking = next(home, TrackingScreen.class);
		// 0.0051 degrees north of the station, about 570 m, is outside the default 100 m, so
		// tracking goes on.
		fix(55.6600, 12.5404, 10);
		assertEquals(2, LocationService.getTracking());
		// 0.0007 degrees north, about 80 m, is inside, so the service stops tracking and raises
		// the alarm.
		fix(55.6556, 12.5404, 10);

		assertEquals(0, LocationService.getTracking());
		Notification arrived = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(string(R.string.notification_arrived_title), shadowOf(arrived).getContentTitle());
		// With default settings, the alarm uses the default alarm sound, vibrates and repeats. It
		// has no content intent, because the dialog is shown on the focused TrackingScreen
		// instead.
		assertEquals(android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI, arrived.sound);
		assertTrue((arrived.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertTrue((arrived.flags & Notification.FLAG_INSISTENT) != 0);
		assertNull(arrived.contentIntent);
		assertFalse(LocationService.getShowArrivalDialogOnFocusGained());

		ArrivalDialogActivity arrival = next(tracking, ArrivalDialogActivity.class);
		assertEquals(string(R.string.dialog_arrived), message(dialog()));
		// The neutral button closes the arrival dialog and cancels the notification.
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(arrival.isFinishing());
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void arrivalWithoutFocusWaitsForTheNextScreenAndFollowsTheSettings() {
		// Each alarm setting is changed from its default, and the critical distance is raised to
		// 1000.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(string(R.string.pref_vibrate_key), false)
			.putBoolean(string(R.string.pref_insistent_key), false).putBoolean(string(R.string.pref_show_app_on_tap_key), true)
			.putString(string(R.string.pref_alarm_sound_key), "content://media/internal/audio/media/7")
			.putString(string(R.string.pref_critical_distance_key), "1000").commit();
		serviceTracking("Kolding st", 55.4902, 9.4836);
		// 0.0088 degrees north, about 980 m, is inside the 1000 m distance, so this first fix
		// arrives.
		fix(55.4990, 9.4836, 10);

		assertEquals(0, LocationService.getTracking());
		// No screen has focus, so nothing starts and the dialog is left pending.
		assertTrue(LocationService.getShowArrivalDialogOnFocusGained());
		assertNull(shadowOf(app).getNextStartedActivity());
		Notification arrived = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("content://media/internal/audio/media/7", arrived.sound.toString());
		assertEquals(0, arrived.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(0, arrived.flags & Notification.FLAG_INSISTENT);
		// Tapping the notification opens HomeScreen, which then starts the arrival dialog; showing
		// that dialog clears the flag.
		assertEquals(HomeScreen.class.getName(), shadowOf(arrived.contentIntent).getSavedIntent().getComponent().getClassName());

		HomeScreen home = startHome();
		Intent dialogIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(ArrivalDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
		start(ArrivalDialogActivity.class, dialogIntent);
		assertFalse(LocationService.getShowArrivalDialogOnFocusGained());
	}

	@Test
	public void dismissingTheNotificationDropsThePendingDialog() throws Exception {
		serviceTracking("Kolding st", 55.4902, 9.4836);
		fix(55.4903, 9.4836, 10);
		assertTrue(LocationService.getShowArrivalDialogOnFocusGained());

		Notification arrived = shadowOf(notifications()).getAllNotifications().get(0);
		// Runs the cleanup service with the notification's delete intent. It clears the pending
		// flag on its worker thread, hence the wait.
		Robolectric.buildIntentService(CleanupIntentService.class, shadowOf(arrived.deleteIntent).getSavedIntent()).create().startCommand(0, 1);
		waitFor(() -> !LocationService.getShowArrivalDialogOnFocusGained());

		assertFalse(LocationService.getShowArrivalDialogOnFocusGained());
	}

	private static Set<Thread> cleanupWorkers() {
		// IntentService names its worker thread after the service, which is how the workers are
		// picked out.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("IntentService[CleanupIntentService]")).collect(Collectors.toSet());
	}

	@Test
	public void repeatedStartsOfTheCleanupServiceShareOneWorker() {
		// Threads left from earlier tests are subtracted, so only workers started here are
		// counted.
		Set<Thread> before = cleanupWorkers();
		ServiceController<CleanupIntentService> cleanup = Robolectric.buildService(CleanupIntentService.class, new Intent()).create();
		cleanup.startCommand(0, 1).startCommand(0, 2);
		Set<Thread> started = cleanupWorkers();
		started.removeAll(before);
		cleanup.destroy();
		// Two start commands on one instance run on a single worker thread.
		assertEquals(1, started.size());
	}

	@Test
	public void aRestartedServiceResumesTheSavedTracking() {
		LocationService service = serviceTracking("Roskilde st", 55.6390, 12.0887);
		// The fix is saved along with the destination, so the restarted service resumes with both.
		fix(55.6522, 12.2926, 30);
		service.onDestroy();

		LocationService restarted = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();

		assertEquals(2, LocationService.getTracking());
		assertEquals("Roskilde st", restarted.getDestination().getName());
		assertEquals(12.0887, restarted.getDestination().getLongitude(), 0);
		assertEquals(55.6522, restarted.getCoordinates()[0], 0);
		assertEquals(30, restarted.getAccuracy());
		// The saved fix lies about 12.8 km east and 1.5 km north of the station, so the restored
		// distance is 12.87 km.
		assertEquals(12.87, restarted.getDistance(), 0.01);
		assertEquals(string(R.string.info_service_restarted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRestartBeforeTheFirstFixKeepsTheDistanceUnknown() {
		// Destroyed before any fix, so only the destination is saved.
		serviceTracking("Roskilde st", 55.6390, 12.0887).onDestroy();

		LocationService restarted = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();

		assertEquals("Roskilde st", restarted.getDestination().getName());
		// The distance keeps the unknown value -0.001, and the coordinates stay zero.
		assertEquals(-0.001f, restarted.getDistance(), 0);
		assertEquals(0, restarted.getCoordinates()[0], 0);
	}

	@Test
	public void logLinesReachTheLogFileAndDeleteLogRemovesIt() throws Exception {
		// Created but not started; log.log lives in its files directory.
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		File log = new File(service.getFilesDir(), "log.log");
		FileManipulator.writeToLogFile("first");
		FileManipulator.writeToLogFile("second");
		// Each line is appended with a newline, in call order.
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));

		FileManipulator.deleteLog();
		assertFalse(log.exists());
	}
}
