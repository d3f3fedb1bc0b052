/*
 * Opens the help menu item on each of five screens and checks the title and message of the dialog
 * it shows.
 */
package com.beldabex.travalarm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import com.beldabex.travalarm.R;

public class HelpTest extends AppDriver {

	/**
	 * The title is given as a string resource and the message as literal text, because the
	 * tracking hint is assembled from several pieces.
	 */
	private void assertHelp(Activity screen, int title, String message) {
		shadowOf(screen).clickMenuItem(R.id.menu_help);
		assertEquals(string(title), String.valueOf(shadowOf(dialog()).getTitle()));
		assertEquals(message, message(dialog()));
	}

	@Test
	public void eachScreenShowsItsHint() {
		homeSetupDone();
		HomeScreen home = startHome();
		assertHelp(home, R.string.dialog_destinations_hint_title, string(R.string.dialog_destinations_hint));
		assertHelp(start(BrowseScreen.class, new Intent(app, BrowseScreen.class)), R.string.dialog_take_me_there_hint_title, string(R.string.dialog_take_me_there_hint));
		assertHelp(start(FavouritesScreen.class, new Intent(app, FavouritesScreen.class)), R.string.dialog_favourites_hint_title, string(R.string.dialog_favourites_hint));
		assertHelp(start(MapScreen.class, new Intent(app, MapScreen.class)), R.string.dialog_map_hint_title, string(R.string.dialog_map_hint));
		// The tracking hint is the only assembled message: the hint, then word_menu_the, then a
		// full stop.
		assertHelp(start(TrackingScreen.class, new Intent(app, TrackingScreen.class)), R.string.dialog_tracking_hint_title,
				string(R.string.dialog_tracking_hint) + string(R.string.word_menu_the) + ".");
	}
}
