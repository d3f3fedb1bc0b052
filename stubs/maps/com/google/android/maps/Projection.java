/* Stand-in for Google's Maps add-on (Maps API v1), which no registry serves: converts between map points and view pixels. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
