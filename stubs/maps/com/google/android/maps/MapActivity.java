/* Stand-in for Google's Maps add-on (Maps API v1), which no registry serves: the Activity that hosts a MapView. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
