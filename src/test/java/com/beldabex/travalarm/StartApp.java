/*
 * Boots the launcher's activity and the location service under Robolectric, then prints the screen
 * title, each visible button and any showing dialog with its buttons, asserting nothing.
 */
package com.beldabex.travalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.beldabex.travalarm.services.LocationService;

/** Starts the app as the phone would and prints what its first screen shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(home, launch).setup().get();
		// Robolectric only records startService, so the service that the screen asked for is built
		// from that intent and then created and started by hand.
		Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Runs the messages that the service and the screen posted to each other before anything
		// is printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle());
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		printButtons(root);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog: " + shadowOf(dialog).getTitle());
			System.out.println("   " + shadowOf(dialog).getMessage());
			// Buttons the dialog never set stay hidden and are skipped.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
				if (dialog.getButton(which).getVisibility() == View.VISIBLE)
					System.out.println("   [" + dialog.getButton(which).getText() + "]");
		}
	}

	/**
	 * Walks the view tree depth first; visibility is checked on the button alone, so a visible
	 * button inside a hidden layout still prints.
	 */
	private static void printButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && child.getVisibility() == View.VISIBLE)
				System.out.println("[" + ((Button) child).getText() + "]");
			else if (child instanceof ViewGroup)
				printButtons((ViewGroup) child);
		}
	}
}
