/*
 * Runs queued intents one at a time on a background worker thread and reads one int action extra
 * from each; the only recognised action tells LocationService to stop showing the arrival dialog
 * when focus returns.
 */
package com.beldabex.travalarm.services;

import android.app.IntentService;
import android.content.Intent;

public class CleanupIntentService extends IntentService {

    private static final String TAG = "CleanupIntentService";

    public static final String INTENT_EXTRA_ACTION = "intent_action";

    public static final int INTENT_ACTION_DONT_SHOW_ARRIVAL_DIALOG_ON_FOCUS_GAINED = 99;

    public CleanupIntentService() {
        // IntentService uses this name for its worker thread.
        this("CleanupIntentService");
    }

    private CleanupIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as 0, which matches no case, so the intent is ignored.
        switch (intent.getIntExtra(INTENT_EXTRA_ACTION, 0)) {
            case INTENT_ACTION_DONT_SHOW_ARRIVAL_DIALOG_ON_FOCUS_GAINED:
                // The first argument, false, turns the arrival dialog off.
                LocationService.setShowArrivalDialogOnFocusGained(false, true);
                break;
            default:
                break;
        }
    }
}
