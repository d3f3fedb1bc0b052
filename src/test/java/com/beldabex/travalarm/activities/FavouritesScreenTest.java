/*
 * Opens the favourites list from HomeScreen and checks that three stored favourites appear sorted
 * by name. It then removes one through the row menu and taps another, which starts tracking it.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

public class FavouritesScreenTest extends AppDriver {

	@Test
	public void listsFavouritesSortedAndATapStartsTracking() {
		homeSetupDone();
		app.getSharedPreferences("favourite_prefs", 0).edit()
			.putString("Mormor", "Mormor,,map point,,55.0,,12.0")
			.putString("Arbejde", "Arbejde,,stop,,55.6537,,12.5422")
			.putString("Kolding st", "Kolding st,,station,,55.4902,,9.4836").commit();
		HomeScreen home = startHome();
		home.findViewById(R.id.button_favourites).performClick();
		FavouritesScreen favourites = next(home, FavouritesScreen.class);
		ListView list = favourites.getListView();

		// Written in no particular order, the entries come back alphabetical: Arbejde, Kolding st,
		// Mormor.
		assertEquals(3, list.getCount());
		assertEquals("Arbejde", list.getItemAtPosition(0));
		assertEquals("Kolding st", list.getItemAtPosition(1));
		assertEquals("Mormor", list.getItemAtPosition(2));

		// Row 2 is Mormor; removing it updates the list at once.
		longPress(favourites, 2);
		choose(string(R.string.menu_remove_from_favourites));
		assertEquals(2, list.getCount());

		// Tapping row 0 returns Arbejde to HomeScreen, which starts tracking it (state 2) with its
		// stored coordinates and opens TrackingScreen.
		list.performItemClick(null, 0, 0);
		returnResult(home, favourites);
		assertEquals(2, LocationService.getTracking());
		assertEquals("Arbejde", LocationService.getInstance().getDestination().getName());
		assertEquals(55.6537, LocationService.getInstance().getDestination().getLatitude(), 0);
		next(home, TrackingScreen.class);
	}
}
