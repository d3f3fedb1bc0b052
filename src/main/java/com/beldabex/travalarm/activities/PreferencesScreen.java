package com.beldabex.travalarm.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.Statics;
import com.beldabex.travalarm.services.LocationService;

/**
 * Presents the Preferences Screen.
 * The preferences are saved in the SharedPreferences of the application.
 * Can change the summaries of "critical_distance" and "alarm_sound" preferences according to current values.
 * Can clear the SharedPreferences used for saving favourites and reset the SharedPreferences of the application.
 */
public class PreferencesScreen extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static final String TAG = "PreferencesScreen";
	public static final boolean D = false; // Dev. mode
	
	public static final boolean DEFAULT_USE_NETWORK = true;
	public static final boolean DEFAULT_VIBRATE = true;
	public static final boolean DEFAULT_INSISTENT = true;
	public static final boolean DEFAULT_SHOW_APP_ON_TAP = false;
	/**
	 * Evaluated once, when the class is initialised, and kept as the URI's string form because the
	 * preference stores strings.
	 */
	public static final String DEFAULT_ALARM_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
	public static final int DEFAULT_CRITICAL_DISTANCE = 100;
	
	/**
	 * Sent as Message.what to LocationService's handler with no payload, so the receiver can tell
	 * the two changes apart only by these values.
	 */
	public static final int MSG_USE_NETWORK_CHANGED = 13289;
	public static final int MSG_CRITICAL_DISTANCE_CHANGED = 28782;
	private static final int SUMMARY_CRITICAL_DISTANCE = 1;
	private static final int SUMMARY_ALARM_SOUND = 2;
	
	private SharedPreferences prefs;
	private SharedPreferences favPrefs;
	private SharedPreferences homePrefs;
	private Preference useNetwork;
	private Preference criticalDistance;
	private Preference alarmSound;
	private Preference clearFavs;
	private Preference clearPrefs;
	private Resources res;
	
	private boolean hasFocus;
	private static PreferencesScreen instance;
	private static long visibleTime;
	
	
	
	/**
	 * Called when the activity is created.
	 * Uses a custom layout, which is applied.
	 * Adds preferences from the preferences.xml resource.
	 * Prepares the ActionBar.
	 * Finds references to views and other relevant objects.
	 * Sets the summary texts on the preferences according to the current values.
	 * Registers this activity to listen for changes to the SharedPreferences.
	 * Sets the OnPreferenceClickListener on the "clear favourites" and the "reset preferences" buttons.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_screen);
        addPreferencesFromResource(R.xml.preferences);
        
    	// Static so other classes can reach the live screen; onDestroy sets it back to null, so
    	// getInstance() returns null when no screen exists.
    	instance = this;
    	prepareActionBar();
    	
        // Find preference objects
		res = getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		favPrefs = getSharedPreferences(Statics.FAV_PREFS, MODE_PRIVATE);
		homePrefs = getSharedPreferences(Statics.HOME_PREFS, MODE_PRIVATE);
		PreferenceScreen prefScreen = getPreferenceScreen();
		useNetwork = prefScreen.findPreference(res.getString(R.string.pref_use_network_key));
		criticalDistance = prefScreen.findPreference(res.getString(R.string.pref_critical_distance_key));
		alarmSound = prefScreen.findPreference(res.getString(R.string.pref_alarm_sound_key));
		clearFavs = prefScreen.findPreference(res.getString(R.string.pref_clear_favourites_key));
		clearPrefs = prefScreen.findPreference(res.getString(R.string.pref_reset_preferences_key));
        
		// Set summaries of preferences that have values
		setSummary(SUMMARY_CRITICAL_DISTANCE);
		setSummary(SUMMARY_ALARM_SOUND);
		
		// Listen for changes to the SharedPreferences, and set OnPreferenceClickListener
		prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		clearFavs.setOnPreferenceClickListener(this);
		clearPrefs.setOnPreferenceClickListener(this);
		
		// Set default alarm sound setting if none is saved yet
		if (prefs.getString(alarmSound.getKey(), DEFAULT_ALARM_SOUND).equals(DEFAULT_ALARM_SOUND))
			prefs.edit().putString(alarmSound.getKey(), DEFAULT_ALARM_SOUND).commit();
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
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (useNetwork.getKey().equals(key)) {
			// The handler is null when the service isn't running. The new value is then only
			// stored and no message is sent.
			Handler h = LocationService.getHandler();
			if (h != null) {
				h.sendEmptyMessage(MSG_USE_NETWORK_CHANGED);
			}
		}
		else if (criticalDistance.getKey().equals(key)) {
			Handler h = LocationService.getHandler();
			if (h != null) {
				h.sendEmptyMessage(MSG_CRITICAL_DISTANCE_CHANGED);
			}
			// Refreshed here so the summary follows edits made while the screen is open.
			setSummary(SUMMARY_CRITICAL_DISTANCE);
		}
		else if (alarmSound.getKey().equals(key)) {
			setSummary(SUMMARY_ALARM_SOUND);
		}
	}
	
	
	
	/**
	 * Called on the "clear favourites" and the "reset preferences" buttons.
	 * Displays an alert dialog asking "Are you sure?".
	 * If "yes" is pressed, the favourites are cleared or the preferences are reset.
	 * Returns true if the click was on one of these buttons, otherwise false.
	 */
	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		if (pref.equals(clearFavs)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.pref_clear_favourites)
				.setMessage(res.getString(R.string.dialog_clear_favourites)+"\n\n"+res.getString(R.string.dialog_are_you_sure))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the favourites and the home destination stores are emptied. The
						// button is then disabled so the action can't be repeated on this screen.
						favPrefs.edit().clear().commit();
						homePrefs.edit().clear().commit();
						toast(res.getString(R.string.info_favs_cleared));
						clearFavs.setEnabled(false);
					}})
				.setNegativeButton(R.string.button_no, null)
				.show();
		}
		else if (pref.equals(clearPrefs)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.pref_reset_preferences)
				.setMessage(res.getString(R.string.dialog_clear_preferences)+"\n\n"+res.getString(R.string.dialog_are_you_sure))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// In one Editor, clear() is applied before the other edits regardless of
						// call order, so the first-startup flag survives the reset.
						prefs.edit().clear().putBoolean(HomeScreen.KEY_FIRST_TIME_STARTUP_DONE, true).commit();
						clearPrefs.setEnabled(false);
						toast(res.getString(R.string.info_prefs_cleared));
					}})
				.setNegativeButton(R.string.button_no, null)
				.show();
		}
		else return false;
		
		return true;
	}
	
	
	
	/**
	 * 
	 * @param summary {@value #SUMMARY_CRITICAL_DISTANCE} or {@value #SUMMARY_ALARM_SOUND}
	 */
    private void setSummary(int summary)
	{
		switch (summary) {
			case SUMMARY_CRITICAL_DISTANCE:
				// The distance is stored as text, so a value that isn't an integer throws
				// NumberFormatException here.
				int dist = Integer.parseInt(prefs.getString(criticalDistance.getKey(), String.valueOf(DEFAULT_CRITICAL_DISTANCE)));
				// Zero means alarm at the destination itself. The summary uses "at" instead of a
				// distance and adds a not-recommended note.
				if (dist == 0) {
					criticalDistance.setSummary(res.getString(R.string.pref_critical_distance_summary_part1) + res.getString(R.string.word_at) + res.getString(R.string.pref_critical_distance_summary_part2) + " ("+res.getString(R.string.word_not_recommended)+")");
					break;
				}
				String distStr = "";
				if (dist < 1000) distStr = dist+" m ";
				else distStr = (dist/1000)+" km ";
				criticalDistance.setSummary(res.getString(R.string.pref_critical_distance_summary_part1) + distStr + res.getString(R.string.word_before) + res.getString(R.string.pref_critical_distance_summary_part2));
				break;
			case SUMMARY_ALARM_SOUND:
				// Shows the stored URI string as it is, not a ringtone title.
				alarmSound.setSummary(prefs.getString(alarmSound.getKey(), DEFAULT_ALARM_SOUND));
				break;
		}
	}
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Every menu item is treated as Up/back; this screen adds no other items.
    	onBackPressed();
    	return true;
    }
    
    
    
    /**
     * Called when the directional pad or orientation of the device changes
     * Re-applies the layout, making sure that the best layout (res/layout or res/layout-land) is used
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Setting the layout again lets the orientation-specific layout resource be picked up
		// without recreating the activity.
		setContentView(R.layout.preferences_screen);
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		this.hasFocus = hasFocus;
		// The arrival dialog is started as soon as this screen gains focus while the service has
		// one pending.
		if (hasFocus && LocationService.getShowArrivalDialogOnFocusGained()) {
			Intent intent = new Intent(this, ArrivalDialogActivity.class);
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		instance = null;
		// Reset together with instance, so after destruction the static getters report no screen.
		visibleTime = 0;
		
		super.onDestroy();
	}
	
	
	
	public static PreferencesScreen getInstance() {
		return instance;
	}
	
	public boolean hasFocus() {
		return hasFocus;
	}
	
	public static long getVisibleTime() {
		return visibleTime;
	}
	
	
	
	/**
	 * Creates a Toast with Toast.LENGTH_SHORT and shows it.
	 * @param toast the text to show
	 */
	private void toast(String toast)
	{
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}
}
