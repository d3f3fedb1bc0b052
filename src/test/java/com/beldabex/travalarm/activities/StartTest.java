/*
 * Compares HomeScreen's first start with later ones. A first start moves values from the old
 * preference keys to the new ones, writes defaults, starts the service and shows the first home
 * setup dialog. A later start does none of the migration and shows no dialog.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

public class StartTest extends AppDriver {

	@Test
	public void firstStartMigratesOldKeysStartsTheServiceAndAsksForHome() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Values under the old-style keys, present before the first start.
		prefs.edit().putString(string(R.string.pref_critical_distance), "500").putBoolean(string(R.string.pref_vibrate), false).commit();

		HomeScreen home = startHome();

		assertEquals("500", prefs.getString(string(R.string.pref_critical_distance_key), null));
		assertFalse(prefs.getBoolean(string(R.string.pref_vibrate_key), true));
		// Insistent was never set, so true here shows a default being written.
		assertTrue(prefs.getBoolean(string(R.string.pref_insistent_key), false));
		assertNotNull(LocationService.getInstance());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_take_me_home).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.button_to_tracking_screen).getVisibility());
		assertEquals(string(R.string.dialog_home_setup1), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void laterStartsNeitherMigrateAgainNorAsk() {
		startHome();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		stopApp();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString(string(R.string.pref_critical_distance), "500").commit();
		// Clears the record of shown dialogs, so dialog() returns null unless the second start
		// shows one.
		org.robolectric.shadows.ShadowAlertDialog.reset();

		startHome();

		// The old key's 500 is not migrated again; the new key keeps 100.
		assertEquals("100", prefs.getString(string(R.string.pref_critical_distance_key), null));
		assertNull(dialog());
	}
}
