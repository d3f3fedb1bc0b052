/*
 * Drives BrowseScreen through AppDriver. It covers picking a place to start tracking and filtering
 * the list. It also checks what getValues returns as type, latitude, longitude and distance text
 * for resource, favourite and unknown names, measured from intent coordinates, from service fixes
 * or from the last known fix.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

public class BrowseScreenTest extends AppDriver {

	/**
	 * Without coordinates the screen has no position to measure from until a fix is known.
	 */
	private BrowseScreen browse(double[] coordinates) {
		Intent intent = new Intent(app, BrowseScreen.class);
		if (coordinates != null) intent.putExtra(HomeScreen.KEY_COORDINATES, coordinates);
		return start(BrowseScreen.class, intent);
	}

	@Test
	public void listsFiltersAndStartsTrackingTheTappedPlace() throws Exception {
		// Skips the first-start question so that the home button leads straight to the list.
		homeSetupDone();
		HomeScreen home = startHome();
		home.findViewById(R.id.button_take_me_there).performClick();
		BrowseScreen browse = next(home, BrowseScreen.class);
		ListView list = browse.getListView();
		String[] sTrains = app.getResources().getStringArray(R.array.S_trainNames);
		String[] all = app.getResources().getStringArray(R.array.allDestinationNames);
		// S-train names come first, then all destinations.
		assertEquals(sTrains.length + all.length, list.getCount());
		assertEquals(sTrains[0], list.getItemAtPosition(0));
		assertEquals(all[0], list.getItemAtPosition(sTrains.length));

		((EditText) browse.findViewById(R.id.input_filter)).setText("kø");
		// The filter ignores case, and the list refills only after the looper runs, hence the
		// wait.
		waitFor(() -> list.getCount() == 3);
		assertEquals("Køge st", list.getItemAtPosition(0));
		assertEquals("Københavns Lufthavn, Kastrup st", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 0);
		// Hands the picked row back to HomeScreen, after which the service tracks it.
		returnResult(home, browse);

		assertEquals(2, LocationService.getTracking());
		assertEquals("Københavns Lufthavn, Kastrup st", LocationService.getInstance().getDestination().getName());
		assertEquals(12.6496, LocationService.getInstance().getDestination().getLongitude(), 0);
		next(home, TrackingScreen.class);
	}

	@Test
	public void clearButtonClearsTheFilter() throws Exception {
		BrowseScreen browse = browse(null);
		EditText filter = (EditText) browse.findViewById(R.id.input_filter);
		filter.setText("Sydhavns");
		waitFor(() -> browse.getListView().getCount() == 1);
		browse.findViewById(R.id.button_clearFilter).performClick();
		// Clearing also refills the list only later, this time to 20 rows.
		waitFor(() -> browse.getListView().getCount() == 20);

		assertEquals("", filter.getText().toString());
		assertEquals(20, browse.getListView().getCount());
	}

	@Test
	public void valuesOfResourcePlacesMeasureFromTheGivenCoordinates() {
		String[] v = browse(new double[] { 55.6549, 12.5404 }).getValues("Ryparken st");

		assertEquals(string(R.string.destination_type_station), v[0]);
		assertEquals("55.7165", v[1]);
		assertEquals("12.5575", v[2]);
		// This is the same pair as FTest's haversine case, about 6.93 km.
		assertEquals(6.9, Double.parseDouble(v[3]), 0.1);
	}

	@Test
	public void valuesMeasureFromEachFixTheServiceReceives() {
		// A running service is needed for the fix to reach the screen, and the result is measured
		// from that fix, not from the intent's 0, 0.
		org.robolectric.Robolectric.buildService(LocationService.class).create();
		BrowseScreen browse = browse(new double[] { 0, 0 });
		fix(55.6549, 12.5404, 10);

		assertEquals(6.93, Double.parseDouble(browse.getValues("Ryparken st")[3]), 0.01);
	}

	@Test
	public void valuesOfResourcePlacesFallBackToTheLastKnownFix() {
		BrowseScreen browse = browse(null);
		// With no coordinates and no last known fix, the distance stays ? m.
		assertEquals("? m", browse.getValues("Møns Klint")[3]);

		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(54.9646);
		last.setLongitude(12.4463);
		// getValues reads the last known fix on each call, so setting it afterwards is enough.
		org.robolectric.Shadows.shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		String[] v = browse.getValues("Møns Klint");

		assertEquals(string(R.string.destination_type_stop), v[0]);
		assertEquals(6.4, Double.parseDouble(v[3]), 0.1);
	}

	@Test
	public void valuesOfStoredAndUnknownPlaces() {
		// A favourite is stored in the four-field text form; measured from its own coordinates,
		// its distance is 0.0.
		app.getSharedPreferences("favourite_prefs", 0).edit().putString("Mormor", "Mormor,,map point,,55.0,,12.0").commit();
		BrowseScreen browse = browse(new double[] { 55.0, 12.0 });

		assertArrayEquals(new String[] { string(R.string.destination_type_map_point), "55.0", "12.0", "0.0" }, browse.getValues("Mormor"));
		// An unknown name gives the unknown type, 0 coordinates and ? m.
		assertArrayEquals(new String[] { string(R.string.destination_type_unknown), "0", "0", "? m" }, browse.getValues("Atlantis"));
	}
}
