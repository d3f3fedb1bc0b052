/*
 * Shows the saved favourites, sorted, with each label being the part of the stored string before
 * Destination.DESTINATION_DELIMITER. allFavs holds the full stored strings. The add, remove and
 * rename overrides keep allFavs in step with the base class, and refreshListView rebuilds it from
 * the favourite preferences.
 */
package com.beldabex.travalarm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.destination.Destination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class FavouritesScreen extends ListScreen {

	private String[] allFavNames;
	private ArrayList<String> allFavs = new ArrayList<String>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		focusFilterInput(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		setContext(this);
		return super.onContextItemSelected(item);
	}

	@Override
	protected void addFavourite() {
		super.addFavourite();
		// Adding does not refresh the list; the next refreshListView rebuilds from preferences
		// anyway.
		allFavs.add(getDestination().toString());
	}

	@Override
	protected void removeFavourite() {
		super.removeFavourite();
		allFavs.remove(getDestination().toString());
		refreshListView();
	}

	@Override
	protected void renameFavourite(final Runnable runnable,
			final boolean justAdded) {
		// The old string is captured before renaming, because getDestination returns the new value
		// once the rename has run.
		final String oldFav = getDestination().toString();
		super.renameFavourite(new Runnable() {
			@Override
			public void run() {
				allFavs.remove(oldFav);
				allFavs.add(getDestination().toString());
				refreshListView();
			}
		}, justAdded);
	}

	@Override
	protected void refreshListView() {
		buildArray();
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, allFavNames));
	}

	private void buildArray() {
		buildAllFavs();
		// Sorting uses the full stored string, so favourites are ordered by their leading name
		// part.
		Collections.sort(allFavs);
		int favsCount = allFavs.size();
		allFavNames = new String[favsCount];
		for (int i = 0; i < favsCount; i++) {
			// String.split treats the delimiter as a regular expression, and index 0 is the name
			// part.
			allFavNames[i] = allFavs.get(i).split(Destination.DESTINATION_DELIMITER)[0];
		}
	}

	private void buildAllFavs() {
		// Clearing first makes each rebuild reflect only the current preferences, with no
		// duplicates.
		allFavs.clear();
		Map<String, ?> favMap = getFavPrefs().getAll();
		for (String key : favMap.keySet()) {
			// Every stored value is assumed to be a String.
			allFavs.add(getFavPrefs().getString(key, null));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unlike BrowseScreen, the help item is still passed to the base class after the help is
		// shown.
		if (item.getItemId() == R.id.menu_help) {
			showHelp(R.string.dialog_favourites_hint_title,
					R.string.dialog_favourites_hint);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}
