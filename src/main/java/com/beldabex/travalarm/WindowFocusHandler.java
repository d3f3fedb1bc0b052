package com.beldabex.travalarm;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class WindowFocusHandler extends Activity {
	
	private static final String TAG = "WindowFocusHandler";
	/**
	 * This follows Statics.DEBUG, not BuildConfig.DEBUG.
	 */
	private static final boolean D = Statics.DEBUG;
	
	
	
	/**
	 * Throws focus to the given View, if it is not null.
	 * @param view
	 */
	public static void focus(View view) {
		if (view != null)
			view.requestFocus();
		else
			w("focus(null)!");
	}
	
	/**
	 * Throws focus to the given View, if it is not null.
	 * Also uses the given InputMethodManager to close the virtual keyboard, if open.
	 * @param view
	 * @param inputMethodManager- may be obtained through the easy static call 
	 * ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
	 */
	public static void focus(View view, InputMethodManager inputMethodManager) {
		if (view != null) {
			view.requestFocus();
			// Flag 0 hides the keyboard unconditionally. A null view is ignored silently here, but
			// inputMethodManager must be non-null otherwise.
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	
	/* ***************************************************
	 * Private methods
	 * ************************************************* */
	
	private static void w(String warning) {
		// Logs the warning and appends it to the log file.
		Log.w(TAG, warning);
		// Warnings go both to logcat and, through LocationService, to the log file.
		FileManipulator.writeToLogFile(warning);
	}
}
