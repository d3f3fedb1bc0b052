/*
 * Exercises MapScreen's tap, long-press, address search and my-location actions, and the pin for
 * the tracked destination. Taps go through tapMap, and the geocoder lookups they trigger finish
 * later. Tests therefore wait on a dialog title, a toast or the overlay count before asserting.
 * The map starts with two overlays, and a pin for a search hit or the tracked destination makes
 * three.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.destination.Station;
import com.beldabex.travalarm.services.LocationService;

/** API 14 and later put "go there" on the negative button of the long-press choice and "home" on the positive one. */
public class MapScreenTest extends AppDriver {

	/**
	 * Set by mapFromHome, so tests can pass MapScreen's result back to HomeScreen.
	 */
	private HomeScreen home;

	private MapScreen map() {
		return start(MapScreen.class, new Intent(app, MapScreen.class));
	}

	/** Opens MapScreen with HomeScreen's "Kort" button; home gets the picked destination. */
	private MapScreen mapFromHome() {
		homeSetupDone();
		home = startHome();
		home.findViewById(R.id.button_map).performClick();
		return next(home, MapScreen.class);
	}

	/** Long-presses Køge's town square and waits for the choice what to do with it. */
	private void longPressKoege() throws Exception {
		// Each round of the long-press test presses this same point, so each call shows a fresh
		// choice dialog.
		tapMap(55.4578, 12.1826, 700);
		waitFor(() -> title().equals(string(R.string.dialog_destination_generic_q)));
	}

	private String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	@Test
	public void tapAsksGoThereWithAddressAndDistanceAndTrackingStarts() throws Exception {
		MapScreen map = mapFromHome();
		fix(55.6759, 12.5700, 10);

		tapMap(55.6796, 12.5857, 50);
		// The title is the go-there button label with a question mark. From the fix, the point is
		// about 0.4 km north and 1.0 km east, so the message adds 1.1 km.
		waitFor(() -> title().equals(string(R.string.button_go_there) + "?"));
		assertEquals("Kongens Nytorv 9, 1050 København K (1.1 km)", message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		returnResult(home, map);

		assertEquals(2, LocationService.getTracking());
		assertEquals("Kongens Nytorv 9, 1050 København K", LocationService.getInstance().getDestination().getName());
		assertEquals(55.6796, LocationService.getInstance().getDestination().getLatitude(), 0.0001);
	}

	@Test
	public void longPressOffersHomeFavouriteAndGoThere() throws Exception {
		MapScreen map = mapFromHome();
		longPressKoege();
		// Long-press choices: positive stores the point as home, neutral adds it to favourites and
		// opens the rename dialog, negative goes there and finishes the map.
		assertTrue(message(dialog()).startsWith("Torvet 1, 4600 Køge ("));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("home_destination_prefs", 0).getString("home_destination284539609", "").startsWith("Torvet 1, 4600 Køge,,map point,,55.457"));

		longPressKoege();
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(string(R.string.dialog_rename_title), title());
		// The favourite is already stored under its geocoded name while the rename dialog is still
		// open.
		assertTrue(app.getSharedPreferences("favourite_prefs", 0).contains("Torvet 1, 4600 Køge"));
		dialog().dismiss();

		longPressKoege();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Going there finishes MapScreen, and HomeScreen then starts tracking the pressed point
		// and opens TrackingScreen.
		assertTrue(map.isFinishing());
		returnResult(home, map);
		assertEquals(2, LocationService.getTracking());
		assertEquals(55.4578, LocationService.getInstance().getDestination().getLatitude(), 0.0001);
		next(home, TrackingScreen.class);
	}

	@Test
	public void addressSearchPinsAndNamesTheFoundPlace() throws Exception {
		MapScreen map = map();
		later(1000);
		((EditText) map.findViewById(R.id.input_address)).setText("domkirke");
		map.searchAddress(null);
		// A hit adds a pin as a third overlay, toasts the found address on two lines and centres
		// the map on the place.
		waitFor(() -> MapScreen.getMapView().getOverlays().size() == 3);

		assertEquals("Domkirkepladsen 3\n4000 Roskilde", ShadowToast.getTextOfLatestToast());
		assertEquals(MapScreen.toGeoPoint(55.6426, 12.0804), MapScreen.getMapView().getMapCenter());

		shadowOf(map).clickMenuItem(R.id.menu_clear_map);
		// Clearing the map removes the pin and leaves the two base overlays.
		assertEquals(2, MapScreen.getMapView().getOverlays().size());
	}

	@Test
	public void addressSearchTellsWhenNothingIsFound() throws Exception {
		MapScreen map = map();
		((EditText) map.findViewById(R.id.input_address)).setText("Atlantis");
		map.searchAddress(null);
		// An unknown address only shows a toast; no pin is added.
		waitFor(() -> string(R.string.error_unknown_address).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(string(R.string.error_unknown_address), ShadowToast.getTextOfLatestToast());
		assertEquals(2, MapScreen.getMapView().getOverlays().size());
	}

	@Test
	public void myLocationCentersTheMapOnTheFix() {
		MapScreen map = map();
		later(1000);
		fix(55.6522, 12.2926, 10);
		shadowOf(map).clickMenuItem(R.id.menu_my_location);

		// Latitudes are compared in microdegrees with a tolerance of one, and my-location zooms to
		// level 15.
		assertEquals(MapScreen.toGeoPoint(55.6522, 12.2926).getLatitudeE6(), MapScreen.getMapView().getMapCenter().getLatitudeE6(), 1);
		assertEquals(15, MapScreen.getMapView().getZoomLevel());
	}

	@Test
	public void theDestinationPinGoesWhenTrackingStops() {
		homeSetupDone();
		home = startHome();
		LocationService.getInstance().setDestination(new Station("Køge st", 55.4574, 12.1873), false);
		home.findViewById(R.id.button_map).performClick();
		// The map is built from the intent HomeScreen started. It is paused and resumed twice to
		// show that repeated resumes still leave only one destination pin.
		ActivityController<MapScreen> map = Robolectric.buildActivity(MapScreen.class, shadowOf(home).getNextStartedActivity()).setup();
		map.pause().resume().pause().resume();
		idle();
		assertEquals(3, MapScreen.getMapView().getOverlays().size());

		// Stopping tracking removes the pin from the running screen.
		LocationService.getInstance().stopTracking();
		idle();
		assertEquals(2, MapScreen.getMapView().getOverlays().size());
		// Built by hand, the activity is also torn down by hand.
		map.pause().stop().destroy();
	}
}
