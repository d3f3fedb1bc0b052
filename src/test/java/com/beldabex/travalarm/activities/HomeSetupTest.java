/*
 * Walks the home setup dialogs that HomeScreen shows on a first start and checks what each route
 * stores under the home key. setup2 confirms the first dialog to reach the second, whose three
 * buttons lead to the station search, the map or the current fix. Each test then follows one route
 * and reads the stored home back through home(). The last two tests back out of the search first,
 * to check the dialogs that follow a cancelled pick.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;

import com.beldabex.travalarm.R;

/** API 14 and later put Search on the negative button and Current location on the positive one. */
public class HomeSetupTest extends AppDriver {

	private String home() {
		// Returns null while no home is stored.
		return app.getSharedPreferences("home_destination_prefs", 0).getString("home_destination284539609", null);
	}

	private HomeScreen setup2() {
		HomeScreen home = startHome();
		// The positive button of the first setup dialog leads to the second one.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.dialog_home_setup2), message(dialog()));
		return home;
	}

	@Test
	public void searchStoresThePickedStationAsHome() {
		HomeScreen home = setup2();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		BrowseScreen browse = next(home, BrowseScreen.class);
		// Row 4 is Sydhavn st; picking it in the search stores it as home with type station.
		browse.getListView().performItemClick(null, 4, 0);
		returnResult(home, browse);

		assertEquals("Sydhavn st,,station,,55.6549,,12.5404", home());
	}

	@Test
	public void mapStoresTheTappedPointAsHome() throws Exception {
		HomeScreen home = setup2();
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		MapScreen map = next(home, MapScreen.class);
		// The name for a tapped point comes from the geocoder asynchronously, so the test waits
		// until the choose-home dialog is showing.
		tapMap(55.6796, 12.5857, 50);
		waitFor(() -> string(R.string.dialog_choose_home_title).equals(String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getTitle())));
		assertTrue(message(dialog()).startsWith("Kongens Nytorv 9, 1050 København K"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		returnResult(home, map);

		// Only the start of the latitude is checked, because the tapped point goes through the
		// map's projection and need not come back exact.
		assertTrue(home(), home().startsWith("Kongens Nytorv 9, 1050 København K,,map point,,55.679"));
	}

	@Test
	public void currentLocationStoresTheFixNamedByTheGeocoder() throws Exception {
		HomeScreen home = setup2();
		// A fix is fed in before current location is chosen. The stored name comes from the
		// geocoder later, hence the wait.
		fix(55.6760, 12.5701, 10);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> home().startsWith("Rådhuspladsen"));
		assertEquals("Rådhuspladsen 1, 1550 København V,,map point,,55.676,,12.5701", home());
	}

	/** Opens the search from setup2 and backs out of it. */
	private HomeScreen backOutOfTheSearch() {
		HomeScreen home = setup2();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		BrowseScreen browse = next(home, BrowseScreen.class);
		// Backing out leaves the search with RESULT_CANCELED, and HomeScreen answers by showing
		// the second setup dialog again.
		browse.onBackPressed();
		returnResult(home, browse);
		assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(browse).getResultCode());
		return home;
	}

	@Test
	public void backingOutOfThePickerReturnsToTheChoice() {
		backOutOfTheSearch();
		assertEquals(string(R.string.dialog_home_setup2), message(dialog()));
		assertEquals(null, home());
		// Cancelling the second dialog leaves home setup unfinished and stores nothing.
		dialog().cancel();
		idle();
		assertEquals(false, HomeScreen.isHomeSetup());
	}

	@Test
	public void cancelWhenNoFixIsKnownEndsHomeSetup() {
		HomeScreen home = backOutOfTheSearch();
		// With no fix known, choosing current location leads to a third dialog, and confirming it
		// ends setup without a home.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.dialog_home_setup3), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		assertEquals(false, HomeScreen.isHomeSetup());
		// Without a home, picking a station through take-me-there still tracks it but does not
		// store it as home.
		home.findViewById(R.id.button_take_me_there).performClick();
		BrowseScreen browse = next(home, BrowseScreen.class);
		browse.getListView().performItemClick(null, 4, 0);
		returnResult(home, browse);
		assertEquals(null, home());
		assertEquals(2, com.beldabex.travalarm.services.LocationService.getTracking());
	}
}
