/*
 * Before each test, stores Sydhavn st as home, and track() reaches TrackingScreen through the
 * take-me-home button. The tests check the readings shown on each fix, the pause, resume and stop
 * menu items, and the warnings when location providers are switched off. Tracking state reads 2
 * while tracking, 1 while paused and 0 once stopped.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

public class TrackingScreenTest extends AppDriver {
	private HomeScreen home;

	@Before
	public void takeMeToSydhavn() {
		homeSetupDone();
		app.getSharedPreferences("home_destination_prefs", 0).edit().putString("home_destination284539609", "Sydhavn st,,station,,55.6549,,12.5404").commit();
		home = startHome();
	}

	private TrackingScreen track() {
		home.findViewById(R.id.button_take_me_home).performClick();
		idle();
		return next(home, TrackingScreen.class);
	}

	private static String text(TrackingScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh menu and runs both menu callbacks, so the items reflect the screen's current
	 * state.
	 */
	private static Menu menu(TrackingScreen screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void showsDestinationDistanceAccuracyAndAddressOnEachFix() throws Exception {
		TrackingScreen screen = track();
		assertEquals("Sydhavn st", text(screen, R.id.TextView_destination));
		// Before any fix the distance is unknown.
		assertEquals("? m", text(screen, R.id.TextView_distance));

		fix(55.7165, 12.5575, 25);
		// The fix is about 6.9 km north and 1.1 km east of the station, shown as 6.9 km with one
		// decimal. The fix's accuracy is shown in metres.
		assertEquals("6.9 km", text(screen, R.id.TextView_distance));
		assertEquals("25 m", text(screen, R.id.TextView_accuracy));
		fix(55.6759, 12.5700, 12);
		// About 2.3 km north and 1.9 km east gives 3.0 km.
		assertEquals("3.0 km", text(screen, R.id.TextView_distance));
		assertEquals("12 m", text(screen, R.id.TextView_accuracy));
		// The address comes from the geocoder after the fix, so the test waits for it.
		waitFor(() -> text(screen, R.id.TextView_location).startsWith("Rådhuspladsen"));
		assertEquals("Rådhuspladsen 1, 1550 København V", text(screen, R.id.TextView_location));
	}

	@Test
	public void menuPausesAndResumesAndStopAsksFirst() {
		TrackingScreen screen = track();
		assertNotNull(menu(screen).findItem(R.id.menu_pause));
		shadowOf(screen).clickMenuItem(R.id.menu_pause);
		assertEquals(1, LocationService.getTracking());
		// While paused, the menu offers resume instead of pause.
		assertNull(menu(screen).findItem(R.id.menu_pause));
		assertNotNull(menu(screen).findItem(R.id.menu_resume));

		shadowOf(screen).clickMenuItem(R.id.menu_resume);
		assertEquals(2, LocationService.getTracking());
		shadowOf(screen).clickMenuItem(R.id.menu_stop_tracking);
		// Declining the stop question leaves tracking running and the screen open.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, LocationService.getTracking());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void stopFromTheMenuEndsTracking() {
		TrackingScreen screen = track();
		fix(55.7165, 12.5575, 25);
		shadowOf(screen).clickMenuItem(R.id.menu_stop_tracking);
		assertEquals(string(R.string.dialog_are_you_sure), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		// Stopping finishes the screen, leaves no notification and empties the prev_tracking_info
		// preferences file.
		assertEquals(0, LocationService.getTracking());
		assertTrue(screen.isFinishing());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(0, app.getSharedPreferences("com.beldabex.travalarm.prev_tracking_info", 0).getAll().size());
	}

	@Test
	public void aDisabledProviderIsWarnedOf() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		TrackingScreen screen = track();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		// With GPS off but network on, the title names GPS; once both are off, it switches to the
		// no-providers title.
		assertEquals(string(R.string.provider_gps) + string(R.string.dialog_provider_disabled_title), String.valueOf(shadowOf(dialog()).getTitle()));

		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		idle();
		assertEquals(string(R.string.dialog_no_providers_title), String.valueOf(shadowOf(dialog()).getTitle()));
		screen.finish();
	}

	@Test
	public void trackingWithoutProvidersOpensTheWarning() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		home.findViewById(R.id.button_take_me_home).performClick();
		idle();
		// With no provider available, the warning intent is started from the application context
		// and names null_provider. Starting TrackingScreen with it shows the no-providers dialog.
		Intent warning = shadowOf(app).getNextStartedActivity();
		assertEquals("null_provider", warning.getStringExtra("provider"));

		start(TrackingScreen.class, warning);
		assertEquals(string(R.string.dialog_no_providers_title), String.valueOf(shadowOf(dialog()).getTitle()));
	}

	@Test
	public void aDisabledProviderNamedInANewIntentIsWarnedOf() {
		TrackingScreen screen = track();
		// A new intent naming a provider shows that provider's disabled warning on the running
		// screen.
		screen.onNewIntent(new Intent(app, TrackingScreen.class).putExtra("provider", LocationManager.GPS_PROVIDER));
		idle();
		assertEquals(string(R.string.provider_gps) + string(R.string.dialog_provider_disabled_title), String.valueOf(shadowOf(dialog()).getTitle()));
	}
}
