package com.beldabex.travalarm.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beldabex.travalarm.F;
import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.InnerHandler;
import com.beldabex.travalarm.R;
import com.beldabex.travalarm.destination.Destination;
import com.beldabex.travalarm.services.LocationService;

/**
 * Represents the Tracking Screen.
 * Displays dynamic content from the Location Service: current address, distance to destination, location accuracy, and the destination.
 * Responds to messages sent from the Location Service: address retrieved (update address to new value) and GUI update (update dynamic views).
 * Features a menu with the options Stop Tracking, Settings, Pause/Resume Tracking, and Help.
 * If the starting intent carries a "provider" extra, a warning about the disabled provider is shown as an AlertDialog.
 * <br><br>
 * Uses the saved instance of the running LocationService. If no LocationService is running, HomeScreen.oops(..) is called.
 */
public class TrackingScreen extends Activity {

	/**
	 * With dev mode on, every d/e/w call also appends to the log file through FileManipulator.
	 */
	public static final boolean D = true; // Dev. mode
	
	public static final String TAG = "TrackingScreen";
	
	private static final int REQUEST_CODE_PROVIDER_WARNING = 3;
	
	/**
	 * Static so LocationService can reach the current screen through getHandler(). It is replaced
	 * on each onCreate, so the newest screen receives the messages.
	 */
	private static MyInnerHandler mHandler;
	private static TrackingScreen instance;
	
	private double[] coordinates = new double[2];
	private int accuracy;
	private String address;
	
	private Destination destination;
	private double distance;
	
	private boolean hasFocus;

	private static long visibleTime;
	
	
	
	/**
	 * Called when the activity is created.
	 * Prepares the ActionBar.
	 * Gets a reference to the LocationService and other variables from it, and updates the views.
	 * If the LocationService is not running, calls HomeScreen.oops(..).
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.tracking_screen);
    	
    	prepareActionBar();
    	
    	instance = this;
    	mHandler = new MyInnerHandler(this);
        
        LocationService service = LocationService.getInstance();
		// Without a service there is no state to show. Returning here leaves the fields at their
		// defaults and skips the dialog check.
		if (service == null){
			if (D) e("onCreate(..):: service == null!", null);
			HomeScreen.oops(this);
			return;
		}
		
		// Runs before the service values are read, so the provider warning appears even on the
		// first display.
		checkIntent();
		
		coordinates = service.getCoordinates();
		accuracy = service.getAccuracy();
		destination = service.getDestination();
		distance = service.getDistance();
				
		updateDynamicViews();
    }
	
	
	
	@SuppressLint("NewApi")
	private void prepareActionBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar abar = getActionBar();
			if (abar != null) {
				abar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}
	
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		checkIntent();
		
		super.onNewIntent(intent);
	}
	
	
	
	private void checkIntent()
	{
		// Check if a provider was given, and create a warning dialog if one was given
		String provider = getIntent().getStringExtra("provider");
		if (provider != null) showProviderWarningDialog(provider);
	}
	
	
	
	/**
	 * Creates an AlertDialog.Builder and shows it. Automatically selects the appropriate
	 * title and message according to the passed provider. Its icon is android.R.drawable.ic_dialog_alert,
	 * its positive button is labelled R.string.button_go_to_settings, and its negative button is
	 * labelled R.string.button_cancel.
	 * When the positive button is clicked, the method opens the location settings screen.
	 * @param provider "null_provider", "network", "gps" or "passive"
	 */
	public void showProviderWarningDialog(String provider)
	{
		Resources res = getResources();
		
		String title;
		int message;
		
		if (provider.equals("null_provider")) {
			title = res.getString(R.string.dialog_no_providers_title);
			message = R.string.dialog_no_providers_enabled;
		} else {
			// Each known provider name in the text is replaced by its localised name before the
			// title suffix is added. For example, "gps" becomes the provider_gps string followed
			// by dialog_provider_disabled_title.
			title = provider
					.replace("gps", res.getString(R.string.provider_gps))
					.replace("network", res.getString(R.string.provider_network))
					.replace("passive", res.getString(R.string.provider_passive))
					+ res.getString(R.string.dialog_provider_disabled_title);
			message = R.string.dialog_provider_disabled;
		}
		
		// A null positive listener is used so the default button handling can be replaced below.
		// getButton() returns the button only after show().
		AlertDialog alert = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.button_go_to_settings, null)
				.setNegativeButton(R.string.button_cancel, null)
				.show();
		
		// Replace the positive button's click handling so the dialog stays open while the settings are shown
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_PROVIDER_WARNING);
				}
		});
	}
	
	
	
	/**
	 * Updates the views with R.id TextView_location, TextView_distance, TextView_accuracy and TextView_destination.
	 * If no address is known yet, it is requested from the LocationService, and the address TextView shows the text
	 * identified with R.string.statusScreen_finding_address. If the distance is unknown, it is set to "? m".
	 * If LocationService.getInstance() returns null, calls HomeScreen.oops(..).
	 */
	private void updateDynamicViews()
    {
    	if (D) d("updateDynamicViews()");
    	
        LocationService service = LocationService.getInstance();
		if (service == null){
			if (D) e("updateDynamicViews():: service == null!", null);
			HomeScreen.oops(this);
			return;
		}
		
		// Update the address TextView
		address = service.getAddress();
    	// A stored "no result" text is treated like a missing address, so a new lookup is
    	// requested.
    	if (address == null || address.equals(getResources().getString(R.string.statusScreen_finding_address_no_result))) {
			service.retrieveAddress();
			updateAddress(true);
    	} else {
    		updateAddress(false);
    	}
		
		// Update the distance TextView
		distance = service.getDistance();
		// This value marks an unknown distance. It must stay equal to the default passed to
		// getDouble in the handler, because the check is an exact comparison.
		if (distance != -0.001f) {
			((TextView) findViewById(R.id.TextView_distance)).setText(F.toIdealNumberOfDecimals(distance, F.UNITTYPE_DISTANCE, 0.001));
		} else {
			((TextView) findViewById(R.id.TextView_distance)).setText("? m");
		}
		
		// Update the accuracy TextView
		if (coordinates != null && !(coordinates[0] == 0.0 && coordinates[1] == 0.0)) {
			// Zero is also the default when the update bundle has no accuracy, so it shows as
			// unknown.
			if (accuracy > 0) {
				((TextView) findViewById(R.id.TextView_accuracy)).setText(accuracy+" m");
			} else {
				((TextView) findViewById(R.id.TextView_accuracy)).setText("? m");
			}
		}

		// Update the destination TextView
		if (destination != null) {
			((TextView) findViewById(R.id.TextView_destination)).setText(destination.getName());
		}
	}
	
	
	
	/**
	 * Updates the address TextView with the current address, or with "Finding address..".
	 * @param findingAddress whether or not the LocationService is currently looking up the address
	 */
	private void updateAddress(boolean findingAddress)
	{
		if (findingAddress) ((TextView) findViewById(R.id.TextView_location)).setText(R.string.statusScreen_finding_address);
		else ((TextView) findViewById(R.id.TextView_location)).setText(address);
	}
	
	
	
	/**
	 * Called when the user clicks the Pause Tracking option in the menu.
	 * Tells the LocationService to pause tracking.
	 * <p>
	 * This method has no effect on the LocationService if the latter
	 * is null.
	 * The options menu is invalidated on API 11 and above.
	 */
	@SuppressLint("NewApi")
	private void pauseTracking()
	{
		if (D) d("pauseTracking()");
		
		LocationService service = LocationService.getInstance();
		if (service != null) {
			service.pauseTracking();
		}
		
		// From API 11 the menu can stay on screen in the action bar, so it is invalidated to swap
		// Pause for Resume. Older versions call onPrepareOptionsMenu each time the menu opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
	
	
	
	/**
	 * Called when the user clicks the Resume Tracking option in the menu.
	 * Tells the LocationService to resume tracking.
	 * <p>
	 * This method has no effect on the LocationService if the latter
	 * is null.
	 * The options menu is invalidated on API 11 and above.
	 */
	@SuppressLint("NewApi")
	private void resumeTracking()
	{
		if (D) d("resumeTracking()");
		
		LocationService service = LocationService.getInstance();
		if (service != null) {
			service.resumeTracking();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
	
	
	
	/**
	 * Called when the user clicks the Help option in the menu.
	 * Shows an AlertDialog using the icon android.R.drawable.ic_dialog_info.
	 * The title is set to R.string.dialog_tracking_hint_title, and the message is
	 * set to R.string.dialog_tracking_hint concatenated with the word 'menu' translated, and a dot (i.e. ".").
	 * The neutral button is labelled R.string.button_ok.
	 */
	private void showHelp()
    {
    	new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setTitle(R.string.dialog_tracking_hint_title)
    		.setMessage(getResources().getString(R.string.dialog_tracking_hint)+getResources().getString(R.string.word_menu_the)+".")
    		.setNeutralButton(R.string.button_ok, null)
    		.show();
    }
	
	
	
	/**
	 * Calls the LocationService to stop tracking.
	 */
	public static void stopTracking()
	{
		LocationService service = LocationService.getInstance();
    	if (service != null) {
    		service.stopTracking();
    	} else {
    		if (D) w("stopTracking():: Can't stop tracking - service is null.");
    	}
	}
	
	
	
	/**
	 * Stops tracking, and finishes this activity.
	 */
	private void stopAndFinish()
	{
		if (D) d("stopAndFinish()");
		LocationService service = LocationService.getInstance();
    	if (service != null) {
    		service.stopTracking();
    	} else {
    		if (D) w("stopTracking():: Can't stop tracking - service is null.");
    	}
    	// Finishes even when no service was found, so the user always leaves the screen.
    	finish();
	}
    
    
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode) {
    		// Returning from the location settings needs no action; the provider dialog is still
    		// open.
    		case REQUEST_CODE_PROVIDER_WARNING:
    			// Nothing to do
    			break;
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    			break;
    	}
    }
	
	
	
	/**
	 * Called when the options menu is created.
	 * Inflates the options_menu_home_tracking_screen, options_menu_exit and options_menu_help resources.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu_home_tracking_screen, menu);
		inflater.inflate(R.menu.options_menu_exit, menu);
		inflater.inflate(R.menu.options_menu_help, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	/**
	 * Called right before the onscreen menu is shown to the user.
	 * <p>
	 * It removes both the Pause Tracking and Resume Tracking menu items
	 * from the already inflated options menu. It then inflates only one option:
	 * options_menu_pause_tracking while tracking is active, otherwise
	 * options_menu_resume_tracking.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Both items are removed first, so repeated prepares never leave both items or duplicates
		// in the menu.
		menu.removeItem(R.id.menu_resume);
		menu.removeItem(R.id.menu_pause);

		// 2: tracking is active
		if (LocationService.getTracking() == 2) {
			getMenuInflater().inflate(R.menu.options_menu_pause_tracking, menu);
		} else {
			getMenuInflater().inflate(R.menu.options_menu_resume_tracking, menu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
	/**
	 * Called when the user presses an option in the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	switch (item.getItemId()) {
			case android.R.id.home:
	    		onBackPressed();
				break;
	    	case R.id.menu_stop_tracking:
	    		new AlertDialog.Builder(this)
	    			.setTitle(getResources().getString(R.string.menu_stop_tracking))
	    			.setMessage(R.string.dialog_are_you_sure)
	    			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs only after the user confirms in the dialog.
							stopAndFinish();
						}
					})
					.setNegativeButton(R.string.button_no, null).show();
	    		break;
	    	case R.id.menu_help:
	    		showHelp();
	    		break;
	    	case R.id.menu_settings:
	    		Intent intent = new Intent(this, PreferencesScreen.class);
				startActivity(intent);
	    		break;
	    	case R.id.menu_pause:
	    		pauseTracking();
	    		break;
	    	case R.id.menu_resume:
	    		resumeTracking();
	    		break;
    	}
    	
        // The superclass is still called after handling, and its result is what this method
        // returns.
        return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Called when the directional pad or orientation of the device changes
	 * Re-applies the layout, making sure that the best layout (res/layout or res/layout-land) is used
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The new layout starts with empty views, so they are refilled from the cached fields and
		// the service.
		setContentView(R.layout.tracking_screen);
		
		updateDynamicViews();
		
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		this.hasFocus = hasFocus;
		if (hasFocus) {
			// A pending arrival dialog takes priority over closing the finished tracking screen.
			if (LocationService.getShowArrivalDialogOnFocusGained()) {
				Intent intent = new Intent(this, ArrivalDialogActivity.class);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (LocationService.getTracking() == 0) {
				// Tracking is no longer active
				Log.v(TAG, "onWindowFocusChanged(true):: delayed?");
				// A tracking state of 0 means tracking has ended, so this screen closes as soon as
				// it regains focus.
				finish();
			}
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		instance = null;
		visibleTime = 0;
		
		super.onDestroy();
	}
	
	
	
	@Override
	@SuppressLint("NewApi")
	protected void onResume()
	{
		super.onResume();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Tracking may have been paused or resumed elsewhere while this screen was hidden.
			invalidateOptionsMenu();
		}
	}
	
	
	
	public static TrackingScreen getInstance() {
		return instance;
	}
	
	public boolean hasFocus() {
		return hasFocus;
	}
	
	public static MyInnerHandler getHandler() {
		return mHandler;
	}
	
	public static long getVisibleTime() {
		return visibleTime;
	}
	
	
	
	/**
	 * Responds to messages sent from the Location Service:
	 * address retrieved (2093) and GUI update (2072).
	 */
	public static class MyInnerHandler extends InnerHandler {
		
		protected MyInnerHandler(Activity parent) {
			super(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The parent reference can be cleared once the activity is gone; such messages are
			// then dropped.
			TrackingScreen trackingScreen = (TrackingScreen) this.getParent().get();
			if (trackingScreen != null) {
				switch (msg.what) {
					// 2093 carries the new address as a String in msg.obj.
					case 2093:
						trackingScreen.address = (String)msg.obj;
						trackingScreen.updateAddress(false);
						break;
					case 2072:
						// An update is skipped only when both hold: tracking is 0 and arg1 is
						// -121.
						if (LocationService.getTracking() == 0 && msg.arg1 == -121) {
							// Tracking has stopped; ignore this update
							break;
						} else {
							Bundle data = (Bundle)msg.obj;
							// This is null when the bundle lacks the key; updateDynamicViews
							// handles a null array.
							trackingScreen.coordinates = data.getDoubleArray(HomeScreen.KEY_COORDINATES);
							trackingScreen.accuracy = data.getInt(HomeScreen.KEY_ACCURACY, 0);
							trackingScreen.destination = new Destination(data.getString(HomeScreen.KEY_DESTINATION_NAME), data.getString(HomeScreen.KEY_DESTINATION_TYPE), data.getDoubleArray(HomeScreen.KEY_DESTINATION_COORDINATES));
							// updateDynamicViews reads the distance from the service again, so
							// this value is replaced there.
							trackingScreen.distance = data.getDouble(HomeScreen.KEY_DISTANCE, -0.001f);
							
							LocationService service = LocationService.getInstance();
							if (service != null) service.retrieveAddress();
							// updateDynamicViews below reads the service's address again and may
							// overwrite this "finding" text.
							trackingScreen.updateAddress(true);
							
							trackingScreen.updateDynamicViews();
						}
						break;
				}
			}
		}
	}
	
	
	
	/**
	 * Wrapper method for Log.d(TAG, string). Automatically writes the string to the log file
	 * with a call to FileManipulator
	 * @param string
	 */
	private static void d(String string)
	{
		Log.d(TAG, string);
		// Every debug line is also written to the log file, not only to logcat.
		FileManipulator.writeToLogFile(string);
	}
	
	
	
	/**
	 * Wrapper method for Log.e(TAG, string, throwable). Automatically writes the string to the log file
	 * with a call to FileManipulator
	 * @param string
	 */
	private static void e(String string, Throwable throwable)
	{
		Log.e(TAG, string, throwable);
		FileManipulator.writeToLogFile(string);
	}
	
	
	
	/**
	 * Wrapper method for Log.w(TAG, string). Automatically writes the string to the log file
	 * with a call to FileManipulator
	 * @param string
	 */
	private static void w(String string)
	{
		Log.w(TAG, string);
		FileManipulator.writeToLogFile(string);
	}

}
