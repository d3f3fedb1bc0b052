/*
 * Lists every S-train name followed by every destination name, both taken from string-array
 * resources. The filter input gets focus on creation, and the base ListScreen handles the list and
 * context actions. This class adds its own help entry and a toast after a favourite is removed.
 */
package com.beldabex.travalarm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.beldabex.travalarm.R;

public class BrowseScreen extends ListScreen {

	private String[] allDestNames;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		focusFilterInput(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		setContext(this);
		return super.onContextItemSelected(item);

	}

	@Override
	protected void refreshListView() {
		buildArray();
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, allDestNames));
	}

	/**
	 * The two arrays are concatenated with the trains first; with 3 trains and 5 stops the result
	 * has length 8 and the stops sit at indices 3 to 7.
	 */
	private void buildArray() {
		String[] sTrains = getRes().getStringArray(R.array.S_trainNames);
		String[] stops = getRes()
				.getStringArray(R.array.allDestinationNames);
		allDestNames = new String[sTrains.length + stops.length];
		int i;

		for (i = 0; i < sTrains.length; i++) {
			allDestNames[i] = sTrains[i];
		}
		for (i = 0; i < stops.length; i++) {
			allDestNames[sTrains.length + i] = stops[i];
		}
	}

	@Override
	protected void removeFavourite() {
		super.removeFavourite();
		// The suffix resource is joined directly to the name, so it must provide its own leading
		// space.
		toast(getDestination().getName()
				+ getRes().getString(R.string.info_removed_from_favs));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// Help is consumed here, and every other menu id falls through to the base class.
		switch (item.getItemId()) {
		case R.id.menu_help:
			showHelp(R.string.dialog_take_me_there_hint_title,
					R.string.dialog_take_me_there_hint);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}
