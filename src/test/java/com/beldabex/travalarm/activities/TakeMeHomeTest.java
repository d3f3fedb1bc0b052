/*
 * Checks the take-me-home button on HomeScreen. With a stored home, a click tracks it and opens
 * TrackingScreen; without one, it runs the home setup instead. A long click offers to unset the
 * stored home. Home is stored as name,,type,,latitude,,longitude under a fixed key.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

public class TakeMeHomeTest extends AppDriver {

	@Before
	public void notFirstStart() {
		// Runs before each test, so any setup dialog a test sees comes from pressing the button.
		homeSetupDone();
	}

	private SharedPreferences homePrefs() {
		return app.getSharedPreferences("home_destination_prefs", 0);
	}

	@Test
	public void storedHomeBecomesTheDestinationAndTrackingScreenOpens() {
		homePrefs().edit().putString("home_destination284539609", "Køge st,,station,,55.4568,,12.1849").commit();
		HomeScreen home = startHome();

		home.findViewById(R.id.button_take_me_home).performClick();
		idle();

		assertEquals(2, LocationService.getTracking());
		assertEquals("Køge st", LocationService.getInstance().getDestination().getName());
		assertEquals(55.4568, LocationService.getInstance().getDestination().getLatitude(), 0);
		// The return-to-tracking button becomes visible once tracking has started.
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_to_tracking_screen).getVisibility());
		next(home, TrackingScreen.class);
	}

	@Test
	public void withoutHomeTheSetupRuns() {
		HomeScreen home = startHome();
		home.findViewById(R.id.button_take_me_home).performClick();
		idle();

		assertEquals(0, LocationService.getTracking());
		assertEquals(string(R.string.dialog_home_setup1), message(dialog()));
		// While the setup runs, no tracking starts and no activity is launched.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void longPressOffersToUnsetHome() {
		homePrefs().edit().putString("home_destination284539609", "Køge st,,station,,55.4568,,12.1849").commit();
		HomeScreen home = startHome();

		// The long click must report itself as handled.
		assertTrue(home.findViewById(R.id.button_take_me_home).performLongClick());
		idle();
		// The message places the stored home's name between two string parts.
		assertEquals(string(R.string.dialog_unset_home_part1) + "Køge st" + string(R.string.dialog_unset_home_part2), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		// Confirming removes the home entry, leaving the home file empty.
		assertEquals(0, homePrefs().getAll().size());
	}
}
