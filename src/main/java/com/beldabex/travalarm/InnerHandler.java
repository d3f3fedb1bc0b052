package com.beldabex.travalarm;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A static inner Handler class for all subclasses needing a parent Activity.
 * Made not to cause memory leaks through the use of a WeakReference pointing at the parent.
 */
public abstract class InnerHandler extends Handler {
	
	private WeakReference<Activity> mParent;
	
	protected InnerHandler(Activity parent) {
		super();
		// The parent is held only weakly, so get() may return null once the activity is collected.
		mParent = new WeakReference<Activity>(parent);
	}
	
	protected WeakReference<Activity> getParent() {
		return mParent;
	}

}
