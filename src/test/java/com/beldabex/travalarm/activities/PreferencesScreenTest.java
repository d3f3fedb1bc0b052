/*
 * Opens the settings screen from HomeScreen's menu and checks three things. The critical-distance
 * summary follows its value, and the critical distance and network settings reach the running
 * LocationService. Clearing favourites and resetting preferences ask for confirmation first.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

public class PreferencesScreenTest extends AppDriver {
	/**
	 * This is the provider that the use-network checkbox registers the service with, or removes it
	 * from.
	 */
	private static final String NETWORK = android.location.LocationManager.NETWORK_PROVIDER;

	private PreferencesScreen settings() {
		homeSetupDone();
		HomeScreen home = startHome();
		shadowOf(home).clickMenuItem(R.id.menu_settings);
		return next(home, PreferencesScreen.class);
	}

	private Preference pref(PreferencesScreen screen, int key) {
		return screen.findPreference(string(key));
	}

	/**
	 * Calls the preference's click listener directly, then runs the main looper so that any dialog
	 * it opens is showing before the test reads it.
	 */
	private void click(PreferencesScreen screen, int key) {
		Preference pref = pref(screen, key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		idle();
	}

	@Test
	public void criticalDistanceSummaryFollowsTheValueAndReachesTheService() {
		PreferencesScreen screen = settings();
		ListPreference distance = (ListPreference) pref(screen, R.string.pref_critical_distance_key);
		String part1 = string(R.string.pref_critical_distance_summary_part1), part2 = string(R.string.pref_critical_distance_summary_part2);
		// The default of 100 reads as 100 m, 2000 reads as 2 km, and 0 switches to the at wording
		// with a not-recommended note.
		assertEquals(part1 + "100 m " + string(R.string.word_before) + part2, distance.getSummary());

		distance.setValue("2000");
		assertEquals(part1 + "2 km " + string(R.string.word_before) + part2, distance.getSummary());
		distance.setValue("0");
		assertEquals(part1 + string(R.string.word_at) + part2 + " (" + string(R.string.word_not_recommended) + ")", distance.getSummary());

		// The fix is 0.008 degrees north of the station, about 890 m away. Under the 100 m default
		// tracking goes on; raising the distance to 1000 puts the fix inside it, so tracking drops
		// to 0.
		LocationService.getInstance().setDestination(new com.beldabex.travalarm.destination.Station("Roskilde st", 55.6390, 12.0887), false);
		fix(55.6470, 12.0887, 10);
		assertEquals(2, LocationService.getTracking());
		distance.setValue("1000");
		idle();
		assertEquals(0, LocationService.getTracking());
	}

	@Test
	public void useNetworkReachesTheService() {
		PreferencesScreen screen = settings();
		shadowOf(locationManager()).setProviderEnabled(NETWORK, true);
		android.preference.CheckBoxPreference network = (android.preference.CheckBoxPreference) pref(screen, R.string.pref_use_network_key);
		// With the provider enabled, unchecking removes the service from the network listeners and
		// checking adds it back.
		network.setChecked(false);
		idle();
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners(NETWORK).contains(LocationService.getInstance()));
		network.setChecked(true);
		idle();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(NETWORK).contains(LocationService.getInstance()));
	}

	@Test
	public void clearFavouritesAndResetAskFirst() {
		app.getSharedPreferences("favourite_prefs", 0).edit().putString("Mormor", "Mormor,,map point,,55.0,,12.0").commit();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString(string(R.string.pref_critical_distance_key), "500").commit();
		PreferencesScreen screen = settings();

		click(screen, R.string.pref_clear_favourites_key);
		// Negative keeps the favourites; positive empties the file.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.getSharedPreferences("favourite_prefs", 0).contains("Mormor"));
		click(screen, R.string.pref_clear_favourites_key);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app.getSharedPreferences("favourite_prefs", 0).getAll().size());

		click(screen, R.string.pref_reset_preferences_key);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Reset removes the critical distance but leaves the first-startup flag true.
		assertFalse(prefs.contains(string(R.string.pref_critical_distance_key)));
		assertTrue(prefs.getBoolean(HomeScreen.KEY_FIRST_TIME_STARTUP_DONE, false));
	}
}
