/* Stand-in for Google's Maps add-on (Maps API v1), which no registry serves: a titled point with an optional own marker. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() { return point; }

	public String getTitle() { return title; }

	public String getSnippet() { return snippet; }

	public Drawable getMarker() { return marker; }

	public void setMarker(Drawable marker) { this.marker = marker; }
}
