package com.beldabex.travalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldabex.travalarm.activities.ListScreen;
import com.beldabex.travalarm.destination.Destination;

/**
 * This class is for displaying various meaningful dialogs in
 * the application. It's a collection of static methods.
 * 
 */

public abstract class DialogF {
	
	/* ***************************************************
	 * Public constants
	 * ************************************************* */
	
	public static final int MSG_LISTVIEW_UPDATED = 91280;
	
	
	/* ***************************************************
	 * Public methods
	 * ************************************************* */
	
	/**
	 * Displays an OK dialog with a message and nothing more.
	 * @param message
	 * @param context
	 */
	public static void displaySimpleDialog(final String message, final Context context) {
		// The OK button has a null listener, so clicking it only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNeutralButton(R.string.button_ok, null);
		builder.setMessage(message);
		builder.show();
	}
	
	/**
	 * Displays an OK dialog with a message and a title.
	 * @param message
	 * @param context
	 */
	public static void displaySimpleDialog(final String title, final String message, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNeutralButton(R.string.button_ok, null);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.show();
	}
	
	/**
	 * Displays an OK dialog with a message, a title, and an icon.
	 * @param message
	 * @param context
	 */
	public static void displaySimpleDialog(final String title, final String message, int iconResID, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNeutralButton(R.string.button_ok, null);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(iconResID);
		builder.show();
	}

	/**
	 * Displays a dialog and various buttons for renaming the destination within the application.
	 * @param dest- the destination to be renamed.
	 * @param title- the dialog title.
	 * @param message- the dialog message.
	 * @param justAdded- whether to inform the user that the destination was added to the favourites.
	 * @param runnable- a runnable to be run when renaming is successful.
	 * @param prefs- the preferences holding the destinations, keyed by name.
	 * @param res
	 * @param context
	 */
	public static void displayRenameDialog(final Destination dest, final String title, final String message, final boolean justAdded, final Runnable runnable, final SharedPreferences prefs, final Resources res, final Context context) {
		
		final EditText input = new EditText(context);
		// The system configuration decides the height: screens that are not long get a single-line
		// field, long screens get two lines.
		if ((Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_NO) // If the screen is not a long screen
			input.setMaxLines(1);
		else
			input.setMaxLines(2);
		input.setText(dest.getName());

		//If the Positive button uses a listener, the dialog is not dismissed.
		//Instead, a view listener is given to the button after the dialog is shown.
		final DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Do nothing! Overridden after show().
				//The reason for using a listener is not closing the dialog if
				//the name is not valid.
			}
		};
		// getButton() returns the buttons only after show(), so the view listeners below can only
		// be attached once this chain has run.
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(R.string.button_ok, emptyListener)
			.setNeutralButton(R.string.button_clear, emptyListener)
			.setNegativeButton(R.string.button_reset, emptyListener)
			.show();
		
		// Setting a View.OnClickListener replaces the dialog's own click handling, so this button
		// no longer closes the dialog and only dismiss() does.
		final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		TextWatcher inputWatcher = new TextWatcher() {
			public void afterTextChanged(Editable string) {}
			public void beforeTextChanged(CharSequence string, int start, int count, int after) {}
			public void onTextChanged(CharSequence string, int start, int before, int count) {
				// An empty field disables OK, so an empty name never reaches the rename path. The
				// check runs only on edits, so the button starts enabled whatever the initial text
				// is.
				if (input.getText().length() == 0)
					button.setEnabled(false);
				else {
					if (!button.isEnabled())
						button.setEnabled(true);
				}
			}
		};
		input.addTextChangedListener(inputWatcher);

		
		//Override the positive button to do input validation when clicked
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newDestName = input.getText().toString();
				
				// Confirming an unchanged name skips the availability check and always succeeds.
				if (!newDestName.equals(dest.getName())) {
			        //Only check the name if it is actually new
					//check if preference value (used as key) does not alredy exist
					//... and check if the string is not a resource string
					if (prefs.contains(newDestName) || res.getIdentifier(F.clean(newDestName), "string", Statics.PACKAGE_NAME) != 0) {
						toast(res.getString(R.string.info_rename_name_not_available), context);
						return; //Do not continue
					}
				}
				
				//Everything OK. Add the name.
				if (!newDestName.equals(dest.getName())) { //If the name is actually new
					//Delete the old value, and replace it with the new.
					prefs.edit().remove(dest.getName()).commit();
					dest.setName(newDestName);
					prefs.edit().putString(dest.getName(), dest.toString()).commit();
				}
				if (justAdded)
					//Show a toast informing the user
					toast(dest.getName() + res.getString(R.string.info_added_to_favs), context);
				
				if (runnable != null) {
					runnable.run(); //Run the given lines of code
				}
				// The handler is null when ListScreen is not running; otherwise this message asks
				// it to refresh its list.
				if (ListScreen.getHandler() != null) //if the ListScreen is running
					ListScreen.getHandler().sendEmptyMessage(MSG_LISTVIEW_UPDATED); //Update its listview
				
				// This is required because the replaced listener no longer closes the dialog by
				// itself.
				alertDialog.dismiss();
			}
		});
		
		//Override the neutral button to clear the text view.
		Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing fires the text watcher, which disables OK.
				input.setText("");
			}
		});
		//Override the negative button to reset the text view to default text.
		btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dest.getName() changes only on a successful rename, which also dismisses the
				// dialog, so this restores the name the dialog opened with.
				input.setText(dest.getName());
			}
		});
		
		//Dim the background behind the dialog
		alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	
	/* ***************************************************
	 * Private methods
	 * ************************************************* */

	private static void toast(String toast, final Context context) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}
}
