/*
 * Shows an "arrived" alert, themed dark on Honeycomb and later, and finishes the activity when
 * that alert is dismissed, cancelling the arrival notification through LocationService first. A
 * static handler lets other code close the showing instance by sending MSG_FINISH. The handler
 * holds the activity only through a weak reference, and the static field is null before onCreate
 * and after onDestroy, so callers of getHandler must check for null.
 */
package com.beldabex.travalarm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldabex.travalarm.R;
import com.beldabex.travalarm.services.LocationService;

import java.lang.ref.WeakReference;

public class ArrivalDialogActivity extends Activity {

	private static InnerHandler mHandler;
	public static final byte MSG_FINISH = -5;
	private AlertDialog arrivalDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new InnerHandler(this);
		LocationService.setShowArrivalDialogOnFocusGained(false, false);
		arrivalDialog = createAlertDialogBuilder().setMessage(
				R.string.dialog_arrived).setNeutralButton(R.string.button_ok,
				null).show();
		// The listener is attached after show(), and it fires on any kind of dismissal, including
		// the OK button with its null click listener or the back key, so the notification is
		// cleared each way.
		arrivalDialog
				.setOnDismissListener(new AlertDialog.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						LocationService
								.cancelArrivalNotification((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
						finish();
					}
				});
	}

	private static class InnerHandler extends Handler {
		private WeakReference<ArrivalDialogActivity> parent;

		private InnerHandler(ArrivalDialogActivity activity) {
			parent = new WeakReference<ArrivalDialogActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ArrivalDialogActivity arrivalDialogActivity = parent.get();
			// The weak reference may already be cleared; the message is then dropped.
			if (arrivalDialogActivity != null) {
				switch (msg.what) {
				case MSG_FINISH:
					arrivalDialogActivity.finish();
					break;
				default:
					break;
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private AlertDialog.Builder createAlertDialogBuilder() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		} else {
			return new AlertDialog.Builder(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving its activity.
		if (arrivalDialog != null)
			arrivalDialog.dismiss();
		// Clearing the static field stops callers from reaching a destroyed activity.
		mHandler = null;
		super.onDestroy();
	}

	public static Handler getHandler() {
		return mHandler;
	}
}
