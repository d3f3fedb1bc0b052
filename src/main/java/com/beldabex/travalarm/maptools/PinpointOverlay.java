/*
 * Shows one marker where the user picked a map point; each added item replaces the last, and
 * populate() lets ItemizedOverlay reread the list through size() and createItem().
 */
package com.beldabex.travalarm.maptools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.beldabex.travalarm.FileManipulator;

import java.util.ArrayList;

/**
 * This is the overlay to be used when the user selects a position on the
 * MapView. It holds at most one pinpoint.
 */
public class PinpointOverlay extends ItemizedOverlay<OverlayItem> {
	public static final String TAG = "PinpointOverlay";
	public static final boolean D = false;
	private static boolean flag_pinpointTapped;
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	
	public PinpointOverlay(Drawable defaultMarker) {
		// boundCenterBottom anchors the marker's bottom center on the point, so a pin's tip sits
		// on it.
		super(boundCenterBottom(defaultMarker));
	}
	
	public PinpointOverlay(Drawable defaultMarker, Context context) {
		// The context argument is not kept.
		this(defaultMarker);
	}
	
	public void addOverlayItem(OverlayItem overlay) {
		// Clearing first keeps the list at one item or none.
		items.clear();
		items.add(overlay);
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}
	
	public int size() {
		return items.size();
	}
	
	public static boolean getPinpointTapped() { return flag_pinpointTapped; }
	
	private static void d(String s) {
		Log.d(TAG, s);
		FileManipulator.writeToLogFile(s);
	}
}
