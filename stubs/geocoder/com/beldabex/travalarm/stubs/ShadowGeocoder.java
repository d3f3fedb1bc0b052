/*
 * Stand-in for the geocoding service behind android.location.Geocoder, which can't be reached here: a Robolectric
 * shadow, registered for every run in robolectric.properties, that answers from a small table of Danish addresses.
 */
package com.beldabex.travalarm.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
	/** How far (in metres) a point may lie from an address that it is named by. */
	private static final float NEAR = 3000;

	/** Address line, postal line, latitude, longitude. */
	private static final Object[][] TABLE = {
		{ "Rådhuspladsen 1", "1550 København V", 55.6759, 12.5700 },
		{ "Bernstorffsgade 16", "1577 København V", 55.6727, 12.5646 },
		{ "Vesterbrogade 3", "1630 København V", 55.6737, 12.5681 },
		{ "Kongens Nytorv 9", "1050 København K", 55.6796, 12.5857 },
		{ "Amalienborg Slotsplads 5", "1257 København K", 55.6840, 12.5932 },
		{ "Islands Brygge 13", "2300 København S", 55.6640, 12.5838 },
		{ "Sydhavns Plads 2", "2450 København SV", 55.6537, 12.5422 },
		{ "Lufthavnsboulevarden 6", "2770 Kastrup", 55.6301, 12.6496 },
		{ "Domkirkepladsen 3", "4000 Roskilde", 55.6426, 12.0804 },
		{ "Torvet 1", "4600 Køge", 55.4578, 12.1826 },
		{ "Flakhaven 2", "5000 Odense C", 55.3959, 10.3883 },
		{ "Rådhuspladsen 2", "8000 Aarhus C", 56.1529, 10.2030 },
	};

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Unlike Android's Geocoder, which throws IllegalArgumentException for a latitude outside
		// -90 to 90 or a longitude outside -180 to 180, this stub never checks their range.
		List<Address> found = new ArrayList<Address>();
		List<Float> distances = new ArrayList<Float>();
		float[] d = new float[1];
		for (Object[] row : TABLE) {
			Location.distanceBetween(latitude, longitude, (Double) row[2], (Double) row[3], d);
			if (d[0] > NEAR) continue;
			int i = 0;
			while (i < distances.size() && distances.get(i) < d[0]) i++;
			distances.add(i, d[0]);
			found.add(i, address(row));
		}
		return found.subList(0, Math.min(maxResults, found.size()));
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		// Here a null name throws NullPointerException, whereas Android's Geocoder throws
		// IllegalArgumentException.
		String query = locationName.toLowerCase(Locale.ROOT);
		if (query.trim().length() == 0)
			return found;
		for (Object[] row : TABLE)
			if (found.size() < maxResults && (row[0] + ", " + row[1]).toLowerCase(Locale.ROOT).contains(query))
				found.add(address(row));
		return found;
	}

	private static Address address(Object[] row) {
		Address address = new Address(new Locale("da", "DK"));
		address.setAddressLine(0, (String) row[0]);
		address.setAddressLine(1, (String) row[1]);
		address.setLatitude((Double) row[2]);
		address.setLongitude((Double) row[3]);
		return address;
	}
}
