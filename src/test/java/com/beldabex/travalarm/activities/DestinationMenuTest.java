/*
 * Drives the long-press row menu of the destination list and the favourites list, and the rename
 * dialog. Each action is checked against the favourite and home preference files, the toasts, the
 * result intent and the dialog state. longPress returns the labels of the menu it opens, and
 * choose picks one of them by label, so each action is a longPress followed by a choose.
 * Favourites are stored under their name as name,,type,,latitude,,longitude.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.beldabex.travalarm.R;

import java.util.Arrays;

/** The row menu of BrowseScreen and FavouritesScreen, and the rename dialog (DialogF). */
public class DestinationMenuTest extends AppDriver {

	private SharedPreferences favs() {
		return app.getSharedPreferences("favourite_prefs", 0);
	}

	private BrowseScreen browse() {
		// The coordinates extra is the origin the details dialog measures from. Rows 0 and 4 of
		// the list opened this way are Ishøj st and Sydhavn st.
		return start(BrowseScreen.class, new Intent(app, BrowseScreen.class).putExtra(HomeScreen.KEY_COORDINATES, new double[] { 55.6796, 12.5857 }));
	}

	@Test
	public void detailsShowTypeDistanceCoordinatesAndTheProvider() {
		BrowseScreen browse = browse();
		longPress(browse, 4);
		choose(string(R.string.menu_details));

		AlertDialog details = dialog();
		// From the intent's origin, Sydhavn st lies about 2.7 km south and 2.8 km west, and is
		// shown as 3.9 km. Latitude and longitude are padded to five decimals.
		assertEquals("Sydhavn st (" + string(R.string.destination_type_station) + ")\n" + string(R.string.statusScreen_distance) + "3.9 km\n"
				+ string(R.string.statusScreen_latitude) + "55.65490\n" + string(R.string.statusScreen_longitude) + "12.54040", message(details));
		View logo = details.findViewById(R.id.layout_rejseplanen_logo_and_text);
		// Clicking the provider logo opens a second dialog over the details. Its neutral button
		// closes it, so the details dialog can still be confirmed afterwards.
		logo.performClick();
		idle();
		assertTrue(dialog() != details);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);

		// Confirming the details picks the destination: the screen's result carries its name and
		// the ignore_home_setup flag set to true.
		click(details, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sydhavn st", shadowOf(browse).getResultIntent().getStringExtra(HomeScreen.KEY_DESTINATION_NAME));
		assertTrue(shadowOf(browse).getResultIntent().getBooleanExtra("com.beldabex.travalarm.ignore_home_setup", false));
	}

	@Test
	public void itemsFollowFavouriteAndHomeState() {
		BrowseScreen browse = browse();
		// A row that is neither a favourite nor home offers only these three items.
		assertEquals(Arrays.asList(string(R.string.menu_details), string(R.string.menu_add_to_favourites), string(R.string.menu_set_as_home)), longPress(browse, 0));
		choose(string(R.string.menu_add_to_favourites));
		assertEquals("Ishøj st,,station,,55.6133,,12.3569", favs().getString("Ishøj st", null));
		assertEquals("Ishøj st" + string(R.string.info_added_to_favs), ShadowToast.getTextOfLatestToast());

		longPress(browse, 0);
		// Setting as home writes the same serialised form into the home file. The row was added to
		// favourites above and is now home as well, so the menu swaps to rename, unset-as-home and
		// remove.
		choose(string(R.string.menu_set_as_home));
		assertEquals("Ishøj st,,station,,55.6133,,12.3569", app.getSharedPreferences("home_destination_prefs", 0).getString("home_destination284539609", null));
		assertEquals(Arrays.asList(string(R.string.menu_details), string(R.string.menu_rename), string(R.string.menu_unset_as_home), string(R.string.menu_remove_from_favourites)), longPress(browse, 0));
		choose(string(R.string.menu_unset_as_home));
		// Unsetting home leaves the home file with no entries at all.
		assertEquals(0, app.getSharedPreferences("home_destination_prefs", 0).getAll().size());

		longPress(browse, 0);
		choose(string(R.string.menu_remove_from_favourites));
		assertFalse(favs().contains("Ishøj st"));
		assertEquals("Ishøj st" + string(R.string.info_removed_from_favs), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the rename dialog for row 0 of the favourites list, which is sorted by name.
	 */
	private AlertDialog renameDialog(FavouritesScreen screen) {
		longPress(screen, 0);
		choose(string(R.string.menu_rename));
		return dialog();
	}

	@Test
	public void renameReplacesTheFavouriteUnderItsNewName() {
		// The stored type is the literal map point; after the rename, the type is written from the
		// destination_type_map_point string instead.
		favs().edit().putString("Mormor", "Mormor,,map point,,55.0,,12.0").commit();
		FavouritesScreen screen = start(FavouritesScreen.class, new Intent(app, FavouritesScreen.class));
		AlertDialog rename = renameDialog(screen);
		((EditText) shadowOf(rename).getView()).setText("Farmor");
		click(rename, AlertDialog.BUTTON_POSITIVE);

		// A valid name closes the dialog, drops the old key, stores the entry under the new key
		// and refreshes the list.
		assertFalse(rename.isShowing());
		assertFalse(favs().contains("Mormor"));
		assertEquals("Farmor,," + string(R.string.destination_type_map_point) + ",,55.0,,12.0", favs().getString("Farmor", null));
		assertEquals("Farmor", screen.getListView().getItemAtPosition(0));
	}

	@Test
	public void renameRefusesEmptyTakenAndResourceNames() {
		// Sorted by name, Farmor is row 0, so the dialog edits Farmor.
		favs().edit().putString("Mormor", "Mormor,,map point,,55.0,,12.0").putString("Farmor", "Farmor,,map point,,56.0,,10.0").commit();
		AlertDialog rename = renameDialog(start(FavouritesScreen.class, new Intent(app, FavouritesScreen.class)));
		EditText input = (EditText) shadowOf(rename).getView();

		// The neutral button empties the field, and an empty name disables the positive button.
		// The negative button then restores the original name and re-enables it, and the dialog
		// stays open through both.
		rename.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("Farmor", input.getText().toString());
		assertTrue(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		// Mormor is another favourite and Køge st is a built-in station name. Each is refused with
		// a toast while the dialog stays open.
		for (String name : new String[] { "Mormor", "Køge st" }) {
			ShadowToast.reset();
			input.setText(name);
			click(rename, AlertDialog.BUTTON_POSITIVE);
			assertTrue(rename.isShowing());
			assertEquals(string(R.string.info_rename_name_not_available), ShadowToast.getTextOfLatestToast());
		}
		// Nothing was written: there are still two entries and Mormor is unchanged.
		assertEquals(2, favs().getAll().size());
		assertEquals("Mormor,,map point,,55.0,,12.0", favs().getString("Mormor", null));
	}
}
