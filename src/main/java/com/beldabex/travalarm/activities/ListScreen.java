/*
 * Serves as the shared base for screens that list destination names with a live text filter and
 * send the chosen destination back to the caller. A tap on an item resolves its type and
 * coordinates through getValues and returns them with setResult and finish. A long press runs the
 * same lookup, storing the destination and its distance in fields that the context actions then
 * read: the details popup, favourite add, rename and remove, and home set and unset. The
 * favourites and the home entry live in two SharedPreferences files. A static instance and handler
 * let other code reach the live screen, and the handler can update the user's position or ask the
 * subclass to rebuild its list.
 */
package com.beldabex.travalarm.activities;

import java.util.List;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldabex.travalarm.DialogF;
import com.beldabex.travalarm.F;
import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.InnerHandler;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.Statics;
import com.beldabex.travalarm.WindowFocusHandler;
import com.beldabex.travalarm.destination.Destination;
import com.beldabex.travalarm.services.LocationService;

public abstract class ListScreen extends ListActivity {
	private static String TAG = "ListScreen";
	private static boolean D = false;

	private Resources res;
	private SharedPreferences favPrefs, homePrefs;

	/**
	 * Set by every getValues call: true when the name matched a string resource, false when it
	 * came from preferences or was not found. displayDetailsPopup reads it to decide whether to
	 * add the logo row.
	 */
	private boolean flag_dest_from_resources;

	private ListView listView;

	private Context context;

	/**
	 * dest and distance describe the item last long-pressed. onCreateContextMenu fills them, and
	 * each context action, the popup and getDestDetailsString read them.
	 */
	private Destination dest;
	/**
	 * User position as [latitude, longitude]. It stays null until it comes from the launching
	 * intent, a last known location or a handler message, and once set, getValues reuses it for
	 * every distance.
	 */
	private double[] coordinates;
	private double distance;

	private boolean flag_filterInputFocused;
	private boolean hasFocus;

	private EditText filterInput;
	public static final int TEXT_CHANGED_LISTENER_DELAY = 50;
	private TextWatcher filterWatcher;
	private ArrayAdapter<String> adapter;

	/**
	 * Hook for subclasses to fill the list. onCreate calls it before prepareListView, and the
	 * handler calls it on MSG_LISTVIEW_UPDATED. The filter watcher needs the adapter passed in
	 * through setListAdapter(ArrayAdapter) before the user types.
	 */
	protected void refreshListView() {}

	/**
	 * instance and mHandler are set in onCreate and nulled in onDestroy, so getInstance and
	 * getHandler return null while no screen exists.
	 */
	private static ListScreen instance;

	private static MyInnerHandler mHandler;
	private static long visibleTime;

	public void onCreate(Bundle icicle) {
		setContentView(R.layout.list_screen);
		super.onCreate(icicle);
		instance = this;

		prepareActionBar();

		res = getResources();

		favPrefs = getSharedPreferences(Statics.FAV_PREFS, MODE_PRIVATE);
		homePrefs = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);

		refreshListView();

		prepareListView();

		// The handler's parent comes from getActivity, which returns null in this class.
		mHandler = new MyInnerHandler(getActivity());
	}

	@SuppressLint("NewApi")
	private void prepareActionBar() {
		// getActionBar exists only from API 11, so older devices skip the Up arrow setup.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar abar = getActionBar();
			if(abar != null) {
				abar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	// ContextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_listscreen_details, menu);

		// The cast holds because the context menu is registered only for the list view in
		// prepareListView.
		String destName = (String) getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(destName);
		
		// destDetails holds [type label, latitude, longitude, distance in metres or "? m"].
		String[] destDetails = getValues(destName);
		dest = new Destination(destName, destDetails[0], Double.parseDouble(destDetails[1]), Double.parseDouble(destDetails[2]));
		// When the distance is "? m", parsing throws and distance becomes the -0.001f sentinel.
		// Being a float literal, the stored double is only approximately -0.001.
		try {
			distance = Double.parseDouble(destDetails[3]);
		} catch (NumberFormatException e) {
			// Unknown distance
			distance = -0.001f;
		}
		
		// The menu is built in this order: details, then rename for favourites or favourite for
		// others, then set or unset home, and unfavourite last, for favourites only.
		boolean isFav = isFavourite(dest);
		if(isFav) {
			inflater.inflate(R.menu.context_menu_listscreen_rename, menu);
		} else {
			inflater.inflate(R.menu.context_menu_listscreen_favourite, menu);
		}
		
		if(isHomeDestination(dest)) {
			inflater.inflate(R.menu.context_menu_listscreen_unset_home, menu);
		} else {
			inflater.inflate(R.menu.context_menu_listscreen_set_home, menu);
		}
		
		if(isFav) {
			inflater.inflate(R.menu.context_menu_listscreen_unfavourite, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each action works on the dest field that onCreateContextMenu set for the pressed item.
		switch (item.getItemId()) {
		case R.id.contextMenu_destination_details:
			displayDetailsPopup(false);
			return true;
		case R.id.contextMenu_destination_favourite:
			addFavourite();
			return true;
		case R.id.contextMenu_destination_rename:
			// A null runnable means nothing runs after the rename, and false selects the "not just
			// added" prompt text.
			renameFavourite(null, false);
			return true;
		case R.id.contextMenu_destination_unfavourite:
			removeFavourite();
			return true;
		case R.id.contextMenu_destination_set_home:
			setHomeDestination();
			return true;
		case R.id.contextMenu_destination_unset_home:
			unsetHomeDestination();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void prepareListView() {
		listView = getListView();
		registerForContextMenu(listView);

		// Prepare filter input
		filterInput = (EditText) findViewById(R.id.input_filter);
		filterWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters the adapter on every keystroke, so the adapter must already be set
				// through setListAdapter.
				adapter.getFilter().filter(s);
			}
		};
		filterInput.addTextChangedListener(filterWatcher);
		filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch (actionId) {
				// Only an action id of IME_ACTION_UNSPECIFIED moves focus away from the filter;
				// other ids return false and keep their default handling.
				case EditorInfo.IME_ACTION_UNSPECIFIED:
					focusFilterInput(false);
					handled = true;
					break;
				}
				return handled;
			}
		});
		findViewById(R.id.button_clearFilter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Emptying the text fires onTextChanged with an empty string, which brings back
				// the unfiltered list.
				filterInput.setText("");
			}
		});
		filterInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The flag stops repeated touches from refocusing the input. Returning false lets
				// the touch still place the cursor.
				if(!flag_filterInputFocused) {
					focusFilterInput(true);
				}
				return false;
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list drops the filter focus and hides the keyboard. Returning false
				// lets scrolling and clicks go on normally.
				if(flag_filterInputFocused) {
					focusFilterInput(false);
				}
				return false;
			}
		});

		// Prepare clickListener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String destName = (String) parent.getItemAtPosition(position);
				String[] details = getValues(destName);
				// Uses a local Destination rather than the field, so a tap does not change what
				// the context menu last stored.
				Destination dest = new Destination(destName, details[0], Double.parseDouble(details[1]), Double.parseDouble(details[2]));
				selectDestination(dest, false);
			}
		});
	}

	/**
	 * Returns [type label, latitude, longitude, distance]. It looks in string resources first,
	 * then in the favourite and home preferences. As a side effect it sets
	 * flag_dest_from_resources and may cache coordinates.
	 */
	protected String[] getValues(String destName) {
		if(coordinates == null) {
			// Get coordinates from Intent
			coordinates = getIntent().getDoubleArrayExtra(HomeScreen.KEY_COORDINATES);
		}		
		// getIdentifier returns 0 when no string resource has the cleaned name, and that sends the
		// lookup to the preferences.
		int id = res.getIdentifier(F.clean(destName), "string", getPackageName());
		String[] details;
		if(id != 0) { // found the place in resources
			flag_dest_from_resources = true;
			// A resource string holds a type code, latitude and longitude joined by the delimiter.
			// Known type codes are replaced with localised labels, and unknown codes stay as they
			// are.
			String[] values = res.getString(id).split(Destination.DESTINATION_DELIMITER);
			if(values[0].equals(Destination.TYPE_STATION)) {
				values[0] = res.getString(R.string.destination_type_station);
			} else if(values[0].equals(Destination.TYPE_STOP)) {
				values[0] = res.getString(R.string.destination_type_stop);
			} else if(values[0].equals(Destination.TYPE_MAP_POINT)) {
				values[0] = res.getString(R.string.destination_type_map_point);
			} else if(values[0].equals(Destination.TYPE_UNKNOWN)) {
				values[0] = res.getString(R.string.destination_type_unknown);
			}
			if(coordinates == null) {
				if(D) {w("No location! At getValues(..). Using last known location to calculate distance ...");}
				Location lastLoc = null;
				// Because age is Long.MAX_VALUE, every real timestamp passes the check, so the
				// first provider with a non-null last location wins. getProviders(false) includes
				// disabled providers too.
				long age = Long.MAX_VALUE;
				LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				List<String> matchingProviders = locManager.getProviders(false);
				for (String provider : matchingProviders) {
					lastLoc = locManager.getLastKnownLocation(provider);
					if (lastLoc == null) {continue;} // go to next provider
					else {
						long time = lastLoc.getTime();
						if (time < age) {break;}
					}
				}
				if(lastLoc == null) {
					if(D) {w("No last known location! At getValues(..). Distance could not be calculated.");}
					// "? m" is the marker that onCreateContextMenu fails to parse and turns into
					// the -0.001 sentinel.
					details = new String[]{values[0], values[1], values[2], "? m"};
				} else {
					// Found one!
					coordinates = new double[2];
					coordinates[0] = lastLoc.getLatitude();
					coordinates[1] = lastLoc.getLongitude();
					double dist = F.haversine(coordinates[0], coordinates[1], Double.parseDouble(values[1]), Double.parseDouble(values[2]));
					details = new String[]{values[0], values[1], values[2], String.valueOf(dist)};
				}
			} else {
				double dist = F.haversine(coordinates[0], coordinates[1], Double.parseDouble(values[1]), Double.parseDouble(values[2]));
				details = new String[]{values[0], values[1], values[2], String.valueOf(dist)};
			}
		} else {
			flag_dest_from_resources = false;
			// Favourites are checked before the home preferences, so a name stored in both uses
			// the favourite value.
			String tmp = favPrefs.getString(destName, null);
			if(tmp == null) {
				tmp = homePrefs.getString(destName, null);
			}
			if(tmp != null) {
				String[] tmpVals = tmp.split(Destination.DESTINATION_DELIMITER);
				// The fields are read from the end, so any leading fields are skipped. For
				// example, a value split into four parts uses indices 1, 2 and 3 as type, latitude
				// and longitude. At least three parts are required.
				int l = tmpVals.length;
				details = new String[4];
				details[0] = tmpVals[l-3];
				details[1] = tmpVals[l-2];
				details[2] = tmpVals[l-1];
				if(details[0].equals(Destination.TYPE_STATION)) {
					details[0] = res.getString(R.string.destination_type_station);
				} else if(details[0].equals(Destination.TYPE_STOP)) {
					details[0] = res.getString(R.string.destination_type_stop);
				} else if(details[0].equals(Destination.TYPE_MAP_POINT)) {
					details[0] = res.getString(R.string.destination_type_map_point);
				} else if(details[0].equals(Destination.TYPE_UNKNOWN)) {
					details[0] = res.getString(R.string.destination_type_unknown);
				}
				if(coordinates != null) {
					details[3] = String.valueOf(F.haversine(coordinates[0], coordinates[1], Double.parseDouble(details[1]), Double.parseDouble(details[2])));
				} else {
					if(D) {w("No location! At getValues(..). Using last known location to calculate distance ...");}
					// Unlike the resource branch, this fallback asks only the network provider.
					Location lastLoc = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(lastLoc != null) {
						coordinates = new double[2];
						coordinates[0] = lastLoc.getLatitude();
						coordinates[1] = lastLoc.getLongitude();
						details[3] = String.valueOf(F.haversine(coordinates[0], coordinates[1], Double.parseDouble(details[1]), Double.parseDouble(details[2])));
					} else {
						if(D) {w("No last known location! At getValues(..). Distance could not be calculated.");}
						details[3] = "? m";
					}
				}
			} else {
				if(D) {
					w("No destination found (" + destName + ")! At getValues(..)");
					w("No results came from the search: " + F.clean(destName));
					w("Coordinates and distance could not be calculated.");
				}
				// The fallback for a name found nowhere: unknown type, coordinates 0,0 and an
				// unknown distance.
				details = new String[]{res.getString(R.string.destination_type_unknown), "0", "0", "? m"};
			}
		}
		return details;
	}

	/**
	 * Hands the destination back to the caller as RESULT_OK extras and closes the screen.
	 */
	protected void selectDestination(Destination dest, boolean ignoreHomeSetup) {
		if(D) {d("selectDestination(" + dest.getName() + ", " + dest.printCoordinates(false) + ")");}
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString(HomeScreen.KEY_DESTINATION_NAME, dest.getName());
		data.putString(HomeScreen.KEY_DESTINATION_TYPE, dest.getType());
		data.putDoubleArray(HomeScreen.KEY_DESTINATION_COORDINATES, dest.getCoordinates());
		// True only when the details popup's go button calls this, and false for a plain list tap.
		data.putBoolean("com.beldabex.travalarm.ignore_home_setup", ignoreHomeSetup);
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Uses the context from setContext, along with dest and distance from the last context menu.
	 */
	protected void displayDetailsPopup(boolean refRejseplanen) {

		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectDestination(dest, true);
			}
		};

		AlertDialog detailsDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_details_title)
				.setMessage(getDestDetailsString(true))
				.setPositiveButton(res.getString(R.string.button_go_there), posListener)
				.setNegativeButton(res.getString(R.string.button_close), null)
				.create();

		detailsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Adds the clickable logo row, which opens an attribution dialog, only for destinations
		// found in resources.
		if(flag_dest_from_resources) {
			final LayoutInflater inflater = getLayoutInflater();
			LinearLayout rejseplanen = (LinearLayout) inflater
					.inflate(R.layout.layout_rejseplanen_logo_and_text, null)
					.findViewById(R.id.layout_rejseplanen_logo_and_text);
			rejseplanen.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(ListScreen.this)
					.setView(inflater.inflate(R.layout.dialog_provided_by_rejseplanen, null))
					.setNeutralButton(R.string.button_close, null)
					.show();
				}
			});
			LinearLayout rejseplanenLayout = new LinearLayout(this);
			rejseplanenLayout.setGravity(Gravity.RIGHT);
			rejseplanenLayout.addView(rejseplanen);
			// Sets the padding around the row: left 0, top 0, right 8, bottom 4.
			detailsDialog.setView(rejseplanenLayout, 0, 0, 8, 4);
		}
		detailsDialog.show();
	}

	private String getDestDetailsString(boolean includeName) {
		String distStr = F.toIdealNumberOfDecimals(distance, F.UNITTYPE_DISTANCE, 0.001);
		String latStr = F.toDecimals(dest.getLatitude(), 5);
		String lngStr = F.toDecimals(dest.getLongitude(), 5);
		// Produces, for example, "Name (Station)" followed by the distance, latitude and longitude
		// lines, with the coordinates given to 5 decimals.
		String details = "(" + dest.getType() + ")" + "\n" +
				res.getString(R.string.statusScreen_distance) + distStr + "\n" +
				res.getString(R.string.statusScreen_latitude) + latStr + "\n" +
				res.getString(R.string.statusScreen_longitude) + lngStr;
		if(includeName) {
			details = dest.getName() + " " + details;
		}
		return details;
	}

	protected void addFavourite() {
		if(D) {d("addFavourite(" + dest.getName() + ")");}
		// The key is the name and the value is the serialised destination, so adding a name again
		// overwrites it.
		favPrefs.edit()
		.putString(dest.getName(), dest.toString())
		.commit();
		toast(dest.getName() + res.getString(R.string.info_added_to_favs));
	}

	protected void removeFavourite() {
		if(D) {d("removeFavourite(" + dest.getName() + ")");}
		favPrefs.edit()
		.remove(dest.getName())
		.commit();
	}

	protected void renameFavourite(Runnable runnable, boolean justAdded) {
		if(D) {d("renameFavourite(" + dest.getName() + ")");}
		String s;
		if(justAdded) {
			s = res.getString(R.string.dialog_rename_just_added);
		} else {
			s = res.getString(R.string.dialog_rename_not_just_added);
		}
		// DialogF shows the dialog and edits favPrefs itself, and runnable is passed along to it.
		DialogF.displayRenameDialog(dest, res.getString(R.string.dialog_rename_title), s, justAdded, runnable, favPrefs, res, this);
	}

	protected boolean isFavourite(Destination dest) {
		if (favPrefs.contains(dest.getName())) {
			return true;
		} else {
			return false;
		}
	}

	private void setHomeDestination() {
		// Clearing first leaves at most one home entry.
		homePrefs.edit()
		.clear()
		.putString(Statics.KEY_HOME_PREFS, dest.toString())
		.commit();
		toast(res.getString(R.string.info_home_destination_saved));
	}

	private void unsetHomeDestination() {
		// Removes every entry in the home preferences, not only the current destination.
		homePrefs.edit()
		.clear()
		.commit();
		toast(dest.getName() + res.getString(R.string.info_no_longer_home_fragment));
	}

	private boolean isHomeDestination(Destination dest) {
		// Compares the whole serialised form, so a destination with the same name but other
		// coordinates does not count as home. With no home stored, the lookup gives null and the
		// result is false.
		return dest.toString().equals(homePrefs.getString(Statics.KEY_HOME_PREFS, null));
	}

	protected void showHelp(int titleId, int messageId) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(titleId)
		.setMessage(messageId)
		.setNeutralButton(res.getString(R.string.button_ok), null)
		.show();
	}

	protected void focusFilterInput(boolean focus) {
		if(focus) {
			flag_filterInputFocused = true;
			WindowFocusHandler.focus(filterInput);
		} else {
			flag_filterInputFocused = false;
			WindowFocusHandler.focus(listView, ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)));
			// Pan mode and the always-hidden state keep the keyboard closed once focus returns to
			// the list.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * The adapter is kept here so the filter watcher can reach its Filter.
	 */
	public void setListAdapter(ArrayAdapter<String> adapter) {
		this.adapter = adapter;
		super.setListAdapter(adapter);
	}

	protected Context getContext() {
		return context;
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	protected Destination getDestination() {
		return dest;
	}

	protected void setDestination(Destination dest) {
		this.dest = dest;
	}

	protected double getDistance() {
		return distance;
	}

	protected SharedPreferences getFavPrefs() {
		return favPrefs;
	}

	protected SharedPreferences getHomePrefs() {
		return homePrefs;
	}

	protected Resources getRes() {
		return res;
	}

	protected Activity getActivity() {
		return null;
	}



	public static ListScreen getInstance() {
		return instance;
	}

	public boolean hasFocus() {
		return hasFocus;
	}

	public static MyInnerHandler getHandler() {
		return mHandler;
	}

	public static class MyInnerHandler extends InnerHandler {
		protected MyInnerHandler(Activity parent) {
			super(parent);
		}
		/**
		 * Does nothing when the parent lookup yields no screen.
		 */
		public void handleMessage(Message msg) {
			ListScreen listScreen = (ListScreen) getParent().get();

			if(listScreen != null) {
				switch(msg.what) {
				case 2072: // location changed
					if(D) {ListScreen.d("handler->handleMessage: case MSG_LOCATION_CHANGED");}
					// msg.obj must be a double[] of latitude and longitude, and later getValues
					// calls measure distances from it.
					listScreen.coordinates = (double[]) msg.obj;
					break;
				case DialogF.MSG_LISTVIEW_UPDATED:
					// Rebuilds the list after another component reports a change, such as a rename
					// done in DialogF.
					listScreen.refreshListView();
					break;
				}
			}
		}
	}

	public static long getVisibleTime() {
		return visibleTime;
	}

	/******************
	 * Options menu
	 */
	
	// Preferences
	private void goPreferences() {
		startActivity(new Intent(this, PreferencesScreen.class));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu_listscreen, menu);
		inflater.inflate(R.menu.options_menu_help, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_settings:
			goPreferences();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Records the focus state for hasFocus() before acting on it.
		this.hasFocus = hasFocus;
		
		if(hasFocus) {
			if(LocationService.getShowArrivalDialogOnFocusGained()) {
				// Shows the arrival dialog when LocationService has one pending.
				// FLAG_ACTIVITY_NEW_TASK starts it in a new task.
				startActivity(new Intent(this, ArrivalDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		// Clears the static references so getInstance and getHandler stop returning this finished
		// screen.
		instance = null;
		mHandler = null;
		visibleTime = 0;
		// The guard covers a destroy that comes before prepareListView has built the watcher.
		if(filterInput != null && filterWatcher != null) {
			filterInput.removeTextChangedListener(filterWatcher);
		}
		super.onDestroy();
	}

	protected void toast(String toast) {
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes to logcat and to the app log file. Callers guard calls with D, which is false here.
	 */
	protected static void d(String message) {
		Log.d(TAG, message);
		FileManipulator.writeToLogFile(message);
	}

	private static void w(String message) {
		Log.w(TAG, message);
		FileManipulator.writeToLogFile(message);
	}
}
