package com.beldabex.travalarm.maptools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.beldabex.travalarm.F;
import com.beldabex.travalarm.FileManipulator;
import com.beldabex.travalarm.destination.MapPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This class translates addresses into geo points and vice versa.
 */
public abstract class GeoCoder {
	public static final String TAG = "GeoCoder";
	public static final boolean D = false;
	public static final int MSG_ADDRESS  = 2309581;
	public static final int MSG_MAPPOINT = 2309582;
	public static final String UNKNOWN_ADDRESS = "Unknown address";
	public static final String ADDRESS_NOT_FOUND = "Address not found";
	
	/**
	 * Finds the address of the point specified.
	 * @param point: GeoPoint containing latitude and longitude of the point
	 * @param context
	 * @param h: Handler to be used for messages containing results
	 */
	public static void findAddress(final GeoPoint point, final Context context,
		final Handler h) {
		// Geocoder lookups can block on the network, so this runs off the caller's thread. Each
		// path below sends one MSG_ADDRESS message to h.
		new Thread() {
			public void run() {
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				String address = "";
				try {
					// GeoPoint holds microdegrees; dividing by 1e6 gives degrees, e.g. 55676098
					// becomes 55.676098. Up to five results are asked for, but only the first is
					// read.
					List<Address> result = gc.getFromLocation(
						point.getLatitudeE6() / 1e6,
						point.getLongitudeE6() / 1e6,
						5
					);
					if(result.size() == 0) {
						h.sendMessage(h.obtainMessage(MSG_ADDRESS, UNKNOWN_ADDRESS));
						return;
					}
					// Address lines of the first result are joined with ", " before F.trim.
					for(int i = 0; i <= result.get(0).getMaxAddressLineIndex(); i++)
						address += result.get(0).getAddressLine(i) + ", ";
					address = F.trim(address);
				} catch(IOException e) {
					h.sendMessage(h.obtainMessage(MSG_ADDRESS, ADDRESS_NOT_FOUND));
					return;
				}
				h.sendMessage(h.obtainMessage(MSG_ADDRESS, address));
			}
		}.start();
	}
	
	/**
	 * Finds the GeoPoint of the address specified, if any exists.
	 * @param addressQuery: String describing the address
	 * @param context
	 * @param h: Handler to be used for messages containing the results
	 */
	public static void findMapPoint(final String addressQuery, final Context context,
		final Handler h) {
		new Thread() {
			public void run() {
				// No match sends this MapPoint with a null name at 0.0, 0.0. An IOException sends
				// a null object instead, so receivers can tell the two cases apart.
				final MapPoint mp = new MapPoint();
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				String address = "";
				try {
					List<Address> matches = gc.getFromLocationName(addressQuery, 1);
					
					if(matches.size() == 0) {
						h.sendMessage(h.obtainMessage(MSG_MAPPOINT, mp));
						return;
					}
					// Use the best match (the first in the list)
					Address firstMatch = matches.get(0);
					mp.setLatitude(firstMatch.getLatitude())
					  .setLongitude(firstMatch.getLongitude());
					// Address lines are joined with newlines and become the point's name.
					for(int i = 0; i <= firstMatch.getMaxAddressLineIndex(); i++)
						address += firstMatch.getAddressLine(i) + "\n";
					address = F.trim(address);
					mp.setName(address);
				} catch(IOException e) {
					h.sendMessage(h.obtainMessage(MSG_MAPPOINT, null));
					return;
				}
				h.sendMessage(h.obtainMessage(MSG_MAPPOINT, mp));
			}
		}.start();
	}

	private static void w(String s) {
		Log.w(TAG, s);
		FileManipulator.writeToLogFile(s);
	}
}
