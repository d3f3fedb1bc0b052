/*
 * The activity is the app's start screen. On creation it copies preference values from old keys to
 * renamed keys once, may offer first-time home setup, and then either starts LocationService or,
 * if the running service already tracks a destination, jumps straight to TrackingScreen. The
 * browse, favourites and map buttons all start a picker with one request code. onActivityResult
 * then either saves the chosen place as home, when the static home-setup flag is set, or hands it
 * to the service and opens tracking. Static fields expose the live instance, the cached service
 * and a handler; the handler refreshes the view and renames a saved home once a geocoded address
 * arrives.
 */
package com.beldabex.travalarm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.InnerHandler;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.Statics;
import com.beldabex.travalarm.destination.Destination;
import com.beldabex.travalarm.maptools.GeoCoder;
import com.beldabex.travalarm.services.LocationService;

public class HomeScreen extends Activity {
  public final static String TAG = "HomeScreen";
  public final static boolean D = false;
  /**
   * Static, so it is shared by every instance and survives re-creating the activity. Set to true
   * only by the search and map choices of the home-setup dialogs. Cleared after saving a home, on
   * cancel, or when a normal destination is picked.
   */
  private static boolean flag_isHomeSetup;
  /**
   * Only the presence of this key is checked, never its value; its presence means the migration
   * below already ran.
   */
  private static final String KEY_PREFS_IMPORT_DONE = "flag_prefs_import_done";
  /**
   * Present in the default preferences once the first-time prompt is no longer needed: either a
   * home already exists or runHomeSetup1 has been shown.
   */
  public static final String KEY_FIRST_TIME_STARTUP_DONE = "flag_first_time_startup_done";
  /**
   * Intent extra keys shared with the picker screens. KEY_COORDINATES sends the current position
   * out; the three destination keys bring a picked place back into onActivityResult.
   */
  public final static String KEY_COORDINATES = "com.beldabex.travalarm.coordinates";
  public final static String KEY_DISTANCE = "com.beldabex.travalarm.distance";
  public final static String KEY_DESTINATION_NAME = "com.beldabex.travalarm.destination_name";
  public final static String KEY_DESTINATION_COORDINATES = "com.beldabex.travalarm.destination_coordinates";
  public final static String KEY_DESTINATION_TYPE = "com.beldabex.travalarm.destination_type";
  public final static String KEY_ACCURACY = "com.beldabex.travalarm.accuracy";

  /**
   * Only INTENT_SELECT_DESTINATION is matched in onActivityResult; results for
   * INTENT_GO_TRACKING_SCREEN fall through the switch untouched.
   */
  private static final byte INTENT_SELECT_DESTINATION = 1;
  private static final byte INTENT_GO_TRACKING_SCREEN = 2;
  /**
   * Public so other classes can post it to getHandler(); the handler answers by refreshing button
   * and menu visibility.
   */
  public static final byte MSG_DESTINATION_CHANGED = 101;
  private boolean hasFocus;

  /**
   * Set in onCreate and goTrackingScreen and cleared in onDestroy, so getInstance() yields null
   * while no screen is alive.
   */
  private static HomeScreen instance;
  /**
   * Cached singleton, which can still be null right after startService. Every user calls
   * LocationService.getInstance() again before touching it.
   */
  private static LocationService service;
  private static MyInnerHandler mHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home_screen);

    HomeScreen.instance = this;

    // migrate old preferences to the new ones (renamed keys)
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Each new key gets the value stored under its old key, or the PreferencesScreen default if
    // none. The marker is written afterwards, so a later start cannot overwrite newer settings
    // with old values again.
    if(!prefs.contains(KEY_PREFS_IMPORT_DONE)) {
      Resources res = this.getResources();
      prefs.edit()
        .putString(res.getString(R.string.pref_alarm_sound_key),
            prefs.getString(res.getString(R.string.pref_alarm_sound),
                PreferencesScreen.DEFAULT_ALARM_SOUND))
        .putString(res.getString(R.string.pref_critical_distance_key),
            prefs.getString(res.getString(R.string.pref_critical_distance),
                String.valueOf(PreferencesScreen.DEFAULT_CRITICAL_DISTANCE)))
        .putBoolean(res.getString(R.string.pref_insistent_key),
            prefs.getBoolean(res.getString(R.string.pref_insistent), PreferencesScreen.DEFAULT_INSISTENT))
        .putBoolean(res.getString(R.string.pref_show_app_on_tap_key),
            prefs.getBoolean(res.getString(R.string.pref_show_app_on_tap), PreferencesScreen.DEFAULT_SHOW_APP_ON_TAP))
        .putBoolean(res.getString(R.string.pref_use_network_key),
            prefs.getBoolean(res.getString(R.string.pref_use_network), PreferencesScreen.DEFAULT_USE_NETWORK))
        .putBoolean(res.getString(R.string.pref_vibrate_key),
            prefs.getBoolean(res.getString(R.string.pref_vibrate), PreferencesScreen.DEFAULT_VIBRATE))
        .commit();
      prefs.edit().putBoolean(KEY_PREFS_IMPORT_DONE, true).commit();
    }

    // The first-time prompt appears only when neither the marker nor a saved home exists.
    if(!prefs.contains(KEY_FIRST_TIME_STARTUP_DONE)) {
      SharedPreferences prefsHome = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
      if(prefsHome.contains(Statics.KEY_HOME_PREFS)) {
        // a home destination already exists, so the first-time setup is not needed
        prefs.edit().putBoolean(KEY_FIRST_TIME_STARTUP_DONE, true).commit();
      } else {
        runHomeSetup1();
      }
    }

    HomeScreen.service = LocationService.getInstance();
    // A null instance means the service is not running yet. Otherwise a set destination with
    // nonzero tracking sends the user straight to the tracking screen.
    if(HomeScreen.service == null) {
      launchService();
    } else { // the service was already started (as a background service)
      Destination dest = HomeScreen.service.getDestination();
      if((dest != null) && (LocationService.getTracking() != 0)) {
        goTrackingScreen();
      }
    }

    // Created last and replaced on every onCreate, so getHandler() returns null until the first
    // onCreate reaches this line.
    HomeScreen.mHandler = new MyInnerHandler(this);
  }

  @SuppressLint("NewApi")
  private void setViewVisibility() {
    // Zero means no tracking is ongoing; every other value counts as tracking for the button, the
    // menu and onDestroy.
    byte tracking = LocationService.getTracking();
  
    // Tracking screen button shows only if tracking is ongoing
    if(tracking == 0)
      findViewById(R.id.button_to_tracking_screen).setVisibility(View.GONE);
    else
      findViewById(R.id.button_to_tracking_screen).setVisibility(View.VISIBLE);
  
    // Stop tracking option shows in the menu only if tracking is ongoing
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      super.invalidateOptionsMenu();
    
    // The listener is attached here rather than once in onCreate because onConfigurationChanged
    // inflates a fresh layout whose button would otherwise lack it.
    findViewById(R.id.button_take_me_home).setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        unsetHome();
        return true;
      }
    });
  }
  
  private void setDestination(final Destination dest) {
    // A null destination only shows the generic error dialog. Otherwise the tracking screen opens
    // even when the service instance is still unavailable.
    if(dest == null) {
      HomeScreen.oops(this);
    } else {
      if(HomeScreen.service == null)
        HomeScreen.service = LocationService.getInstance();
      if(HomeScreen.service != null)
        HomeScreen.service.setDestination(dest, false);
      goTrackingScreen();
    }
  }
  
  private void setHomeDestination(Destination dest) {
    final SharedPreferences prefs = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
    // clear() wipes the whole HOME_PREFS file, so the toString() form under KEY_HOME_PREFS is its
    // only entry, in the format readHomeDestination splits.
    prefs.edit().clear().putString(Statics.KEY_HOME_PREFS, dest.toString()).commit();
    // Clearing the flag sends later picks to tracking again instead of overwriting the home.
    HomeScreen.flag_isHomeSetup = false;

    toast(getResources().getString(R.string.info_home_destination_saved));
  }

  // @return null if no Home Destination can be found
  private Destination readHomeDestination() {
    Destination dest = null;
    final SharedPreferences prefs = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
    // Only a split into exactly TO_STRING_SPLIT_LENGTH parts becomes a Destination. Index 0 is the
    // name, the part the handler replaces with an address, and parts 2 and 3 are parsed as
    // doubles. Double.parseDouble throws NumberFormatException on a non-numeric part.
    String[] destArr = prefs.getString(Statics.KEY_HOME_PREFS, "").split(Destination.DESTINATION_DELIMITER);
    if(destArr.length == Destination.TO_STRING_SPLIT_LENGTH)
      dest = new Destination(destArr[0], destArr[1], Double.parseDouble(destArr[2]), Double.parseDouble(destArr[3]));
    return dest;
  }

  // called by the assigned buttons
  public void onClick(View view) {
    switch(view.getId()) {
      case R.id.button_to_tracking_screen:
        goTrackingScreen();
        break;

      case R.id.button_take_me_home:
        takeMeHome();
        break;

      case R.id.button_take_me_there:
        goBrowse();
        break;

      case R.id.button_favourites:
        goFavourites();
        break;
      
      case R.id.button_map:
        goMap();
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    // Two menu resources are merged into one options menu.
    mi.inflate(R.menu.options_menu_home_tracking_screen, menu);
    mi.inflate(R.menu.options_menu_help, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The stop item is removed on every preparation and the exit menu is inflated again only while
    // tracking. This keeps the menu in step with the tracking state each time it is shown.
    menu.removeItem(R.id.menu_stop_tracking);
    if(LocationService.getTracking() != 0)
      getMenuInflater().inflate(R.menu.options_menu_exit, menu);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.menu_stop_tracking: {
        // Stopping needs confirmation; "No" just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.menu_stop_tracking))
        .setMessage(R.string.dialog_are_you_sure)
        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            stopTracking();
          }
        })
        .setNegativeButton(R.string.button_no, null)
        .show();

        break;
      }

      case R.id.menu_help:
        showHelp();
        break;

      case R.id.menu_settings:
        startActivity(new Intent(this, PreferencesScreen.class));
        break;
    }
    // Always defers to super and returns its result, even for items handled above.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case INTENT_SELECT_DESTINATION:
        if(resultCode == RESULT_OK) {
          // A picker can put the ignore_home_setup extra in its result to opt out of home setup;
          // its result then takes the normal destination route. Example: the user taps Search in
          // setup, so the flag becomes true. BrowseScreen then returns RESULT_OK, and
          // setHomeDestination saves the place and shows a toast without starting tracking.
          if((HomeScreen.flag_isHomeSetup && !data.getBooleanExtra("com.beldabex.travalarm.ignore_home_setup", false))) {
            setHomeDestination(new Destination(
                data.getStringExtra(HomeScreen.KEY_DESTINATION_NAME),
                data.getStringExtra(HomeScreen.KEY_DESTINATION_TYPE),
                data.getDoubleArrayExtra(HomeScreen.KEY_DESTINATION_COORDINATES)));
          } else {
            HomeScreen.flag_isHomeSetup = false;
            setDestination(new Destination(
                data.getStringExtra(HomeScreen.KEY_DESTINATION_NAME),
                data.getStringExtra(HomeScreen.KEY_DESTINATION_TYPE),
                data.getDoubleArrayExtra(HomeScreen.KEY_DESTINATION_COORDINATES)));
          }
        } else if(HomeScreen.flag_isHomeSetup) {
          runHomeSetup2();
        }

        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Re-inflating the layout resets the tracking button's visibility and drops the long-click
    // listener, so setViewVisibility reapplies both.
    setContentView(R.layout.home_screen);
    setViewVisibility();

    // call the super method at the end
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    this.hasFocus = hasFocus;

    // show the ArrivalDialog (if applicable)
    if(hasFocus && LocationService.getShowArrivalDialogOnFocusGained())
      startActivity(new Intent(this, ArrivalDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    super.onWindowFocusChanged(hasFocus);
  }
  
  @Override
  protected void onResume() {
    // Tracking may have changed while another screen was in front, for example when it was stopped
    // from the tracking screen.
    setViewVisibility();
    super.onResume();
  }
  
  @Override
  protected void onDestroy() {
    // The service is stopped only when nothing is tracked. While tracking it keeps running, and
    // the next onCreate finds it and reopens the tracking screen.
    if(LocationService.getTracking() == 0) {
      LocationService service = LocationService.getInstance();
      if(service != null)
        service.stopSelf();
    }

    HomeScreen.instance = null;
    super.onDestroy();
  }

  private void unsetHome() {
    final Destination dest = readHomeDestination();
    // Does nothing when no home is saved. Confirming clears all of HOME_PREFS, so "take me home"
    // starts the setup again.
    if(dest != null) {
      final Resources res = getResources();
      new AlertDialog.Builder(this)
      .setTitle(R.string.dialog_unset_home_title)
      .setMessage(res.getString(R.string.dialog_unset_home_part1) + dest.getName() + res.getString(R.string.dialog_unset_home_part2))
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          final SharedPreferences prefs = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
          prefs.edit().clear().commit();
          toast(dest.getName() + res.getString(R.string.info_no_longer_home_fragment));
        }
      })
      .setNegativeButton(R.string.button_no, null) // cancel
      .show();
    }
  }
  
  private void takeMeHome() {
    Destination dest = readHomeDestination();
    // With no readable home saved, the button starts the home-setup dialogs instead.
    if(dest != null) {
      setDestination(dest);
    } else {
      runHomeSetup1();
    }
  }

  private void goFavourites() {
    Intent intent = new Intent(this, FavouritesScreen.class);
    // The current position is added only when the service exists; otherwise the picker starts
    // without the extra.
    if(HomeScreen.service == null)
      HomeScreen.service = LocationService.getInstance();
    if(HomeScreen.service != null)
      intent.putExtra(HomeScreen.KEY_COORDINATES, HomeScreen.service.getCoordinates());
    startActivityForResult(intent, INTENT_SELECT_DESTINATION);
  }
  
  private void goMap() {
    Intent intent = new Intent(this, MapScreen.class);
    if(HomeScreen.service == null)
      HomeScreen.service = LocationService.getInstance();
    // The map gets the current destination's coordinates rather than the current position, and
    // only when a destination is set.
    if(HomeScreen.service != null) {
      Destination dest = HomeScreen.service.getDestination();
      if(dest != null)
        intent.putExtra(HomeScreen.KEY_DESTINATION_COORDINATES, dest.getCoordinates());
    }
    startActivityForResult(intent, INTENT_SELECT_DESTINATION);
  }

  private void goBrowse() {
    Intent intent = new Intent(this, BrowseScreen.class);
    if(HomeScreen.service == null)
      HomeScreen.service = LocationService.getInstance();
    if(HomeScreen.service != null)
      intent.putExtra(HomeScreen.KEY_COORDINATES, HomeScreen.service.getCoordinates());
    startActivityForResult(intent, INTENT_SELECT_DESTINATION);
  }

  private void goTrackingScreen() {
    // Keeps getInstance() pointing at this activity while the tracking screen runs.
    if(HomeScreen.instance == null)
      HomeScreen.instance = this;
    startActivityForResult(new Intent(this, TrackingScreen.class), INTENT_GO_TRACKING_SCREEN);
  }

  /**
   * Static, so other screens can show the same error dialog with their own Context.
   */
  public static void oops(Context context) {
    new AlertDialog.Builder(context)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(R.string.dialog_oops_title)
    .setMessage(R.string.dialog_oops)
    .setNeutralButton(R.string.button_ok, null)
    .show();
  }

  private void launchService() {
    Intent intent = new Intent(this, LocationService.class);
    // The service instance appears only after the service has started, which is why callers
    // re-check getInstance() later.
    startService(intent);
  }

  private void stopTracking() {
    TrackingScreen.stopTracking();
    // Refreshing afterwards hides the tracking button and updates the menu.
    setViewVisibility();
  }
  
  private void runHomeSetup1() {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The marker is written before the dialog shows, so "No, later", or simply dismissing it,
    // never prompts again on the next start.
    prefs.edit().putBoolean(KEY_FIRST_TIME_STARTUP_DONE, true).commit();
    
    new AlertDialog.Builder(this)
    .setTitle(R.string.dialog_home_setup1_title)
    .setMessage(R.string.dialog_home_setup1)
    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        runHomeSetup2();
      }
    })
    .setNegativeButton(R.string.button_no_later, null)
    .show();
  }
  
  private void runHomeSetup2() {
    final Resources res = getResources();
    final DialogInterface.OnClickListener searchListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The flag is set before the picker starts so onActivityResult stores the chosen place as
        // home.
        HomeScreen.flag_isHomeSetup = true;
        goBrowse();
      }
    };
    final DialogInterface.OnClickListener mapListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        HomeScreen.flag_isHomeSetup = true;
        goMap();
      }
    };
    DialogInterface.OnClickListener currentLocListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if(HomeScreen.service == null)
          HomeScreen.service = LocationService.getInstance();
        // Coordinates of exactly (0.0, 0.0) count as no position fix. A real fix is saved at once
        // as "Home", then GeoCoder is asked for an address. Its MSG_ADDRESS reply reaches
        // mHandler, which renames the stored home.
        if( (HomeScreen.service != null) && 
            ((HomeScreen.service.getCoordinates()[0] != 0.0) || (HomeScreen.service.getCoordinates()[1] != 0.0)) ) {
          double[] coordinates = HomeScreen.service.getCoordinates();
          setHomeDestination(new Destination(res.getString(R.string.word_home_camel), Destination.TYPE_MAP_POINT, coordinates));
          GeoCoder.findAddress(MapScreen.toGeoPoint(coordinates[0], coordinates[1]), HomeScreen.this, mHandler);
        } else {
          // button positions are swapped from API 14 on
          int btnPos = DialogInterface.BUTTON_POSITIVE;
          int btnNeg = DialogInterface.BUTTON_NEGATIVE;
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btnPos = DialogInterface.BUTTON_NEGATIVE;
            btnNeg = DialogInterface.BUTTON_POSITIVE;
          }

          AlertDialog d = new AlertDialog.Builder(HomeScreen.this)
          .setMessage(R.string.dialog_home_setup3)
          .setNeutralButton(R.string.button_map, mapListener)
          .create();
          // Buttons are set after create() so their slots can be chosen at runtime; the swapped
          // constants keep Search and Cancel on fixed sides across versions.
          d.setButton(btnPos, res.getString(R.string.button_search), searchListener);
          d.setButton(btnNeg, res.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // closing with Cancel ends home-setup mode, as backing out does
              HomeScreen.flag_isHomeSetup = false;
            }
          });
          // Back or an outside tap cancels the dialog and ends home-setup mode as well.
          d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              HomeScreen.flag_isHomeSetup = false;
            }
          });
          d.show();
        }
      }
    };

    // button positions are swapped from API 14 on
    int btnPos = DialogInterface.BUTTON_POSITIVE;
    int btnNeg = DialogInterface.BUTTON_NEGATIVE;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      btnPos = DialogInterface.BUTTON_NEGATIVE;
      btnNeg = DialogInterface.BUTTON_POSITIVE;
    }
    
    AlertDialog d = new AlertDialog.Builder(this)
    .setMessage(R.string.dialog_home_setup2)
    .setNeutralButton(R.string.button_map, mapListener)
    .create();
    d.setButton(btnPos, res.getString(R.string.button_search), searchListener);
    // The current-location choice does not set the flag, because it saves the home directly
    // instead of going through a picker.
    d.setButton(btnNeg, res.getString(R.string.button_current_location), currentLocListener);
    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        HomeScreen.flag_isHomeSetup = false;
      }
    });
    d.show();
  }

  private void showHelp() {
    new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setTitle(R.string.dialog_destinations_hint_title)
    .setMessage(R.string.dialog_destinations_hint)
    .setNeutralButton(R.string.button_ok, null)
    .show();
  }
  
  /**
   * Lets other classes see whether the next picked place will be saved as home.
   */
  public static boolean isHomeSetup() {
    return HomeScreen.flag_isHomeSetup;
  }

  /**
   * @return null if not reachable
   */
  public static MyInnerHandler getHandler() {
    return HomeScreen.mHandler;
  }
  
  public static HomeScreen getInstance() {
    return HomeScreen.instance;
  }
  
  public boolean hasFocus() {
    return this.hasFocus;
  }

  private void toast(String s) {
    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
  }

  /**
   * d and e also append the message to the log file through FileManipulator; e writes only the
   * message there, not the throwable, and v logs only to logcat.
   */
  private static void d(String msg) {
    Log.d(TAG, msg);
    FileManipulator.writeToLogFile(msg);
  }

  private static void e(String msg, Throwable tr) {
    Log.e(TAG, msg, tr);
    FileManipulator.writeToLogFile(msg);
  }
  
  private static void v(String msg) {
    Log.v(TAG, msg);
  }

  /**
   * Static nested class, so it keeps no implicit reference to the activity; it reaches the
   * activity only through getParent().
   */
  private static class MyInnerHandler extends InnerHandler {
    protected MyInnerHandler(Activity parent) {
      super(parent);
    }

    @Override
    public void handleMessage(Message msg) {
      // If the reference yields null, the activity is gone and the message is dropped.
      HomeScreen homeScreen = (HomeScreen) getParent().get();
      if(homeScreen != null) {
        switch(msg.what) {
          case HomeScreen.MSG_DESTINATION_CHANGED:
            homeScreen.setViewVisibility();
            break;

          // address found for the home destination
          case GeoCoder.MSG_ADDRESS: {
            // Results equal to ADDRESS_NOT_FOUND or UNKNOWN_ADDRESS leave the stored home
            // unchanged. Otherwise only index 0, the name, is replaced and type and coordinates
            // are kept. For example, a home saved as "Home" is renamed to the found address. If
            // the stored value no longer splits into the expected parts, nothing is written.
            if(!msg.obj.equals(GeoCoder.ADDRESS_NOT_FOUND) && !msg.obj.equals(GeoCoder.UNKNOWN_ADDRESS))  {
              SharedPreferences prefs = homeScreen.getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
              String[] destArr = prefs.getString(Statics.KEY_HOME_PREFS, "").split(Destination.DESTINATION_DELIMITER);
              if(destArr.length == Destination.TO_STRING_SPLIT_LENGTH) {
                destArr[0] = (String) msg.obj;
                prefs.edit()
                .clear()
                .putString(Statics.KEY_HOME_PREFS, 
                    new Destination(destArr[0], destArr[1], Double.parseDouble(destArr[2]), Double.parseDouble(destArr[3])).toString())
                .commit();
              }
            }
            break;
          }

          // tracking stopped
          case 2072:
            // Visibility is refreshed only when tracking has already dropped to zero and arg1
            // equals -121; any other combination is ignored.
            if(LocationService.getTracking() == 0) {
              if(msg.arg1 == -121)
                homeScreen.setViewVisibility();
            }
            break;
        }
      }
    }
  }
}
