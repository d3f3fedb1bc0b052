/*
 * Plain JUnit checks of F's distance, interval, number and name helpers, and of how a Destination
 * is stored as text.
 */
package com.beldabex.travalarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.beldabex.travalarm.destination.Destination;
import com.beldabex.travalarm.destination.MapPoint;

/** The rules that distances, alarms and stored destinations rest on. */
public class FTest {

	@Test
	public void haversineGivesKilometresOnTheSphere() {
		// One degree of latitude is about 111.1 km, and the third pair recurs in BrowseScreenTest
		// as 6.93 km.
		assertEquals(111.1, F.haversine(55, 12, 56, 12), 0.05);
		assertEquals(0, F.haversine(55.6, 12.5, 55.6, 12.5), 0);
		assertEquals(6.93, F.haversine(55.6549, 12.5404, 55.7165, 12.5575), 0.01);
	}

	@Test
	public void updateIntervalCountsDownToTheCriticalDistance() {
		// 10 km with a 500 m critical distance leaves 9.5 km, which is expected as 211111 ms;
		// anything below 0.5 km, or the unknown distance -0.001f, counts as arrived.
		assertEquals(211111, F.getIdealUpdateInterval(10, 500));
		assertEquals(0, F.getIdealUpdateInterval(0.5, 500));
		assertEquals(F.REACHED_CRITICAL_DISTANCE, F.getIdealUpdateInterval(0.499, 500));
		assertEquals(F.REACHED_CRITICAL_DISTANCE, F.getIdealUpdateInterval(-0.001f, 0));
	}

	@Test
	public void decimalsAreRoundedAndPadded() {
		// Rounds half up and pads with zeros.
		assertEquals("3.10", F.toDecimals(3.1, 2));
		assertEquals("55.65490", F.toDecimals(55.6549, 5));
		assertEquals("4", F.toDecimals(3.5, 0));
	}

	@Test
	public void distancesGetTheirIdealUnit() {
		// The type is matched ignoring case and outer spaces, and any other type gives an empty
		// string.
		assertEquals("? m", F.toIdealNumberOfDecimals(-0.001f, "distance", 0.001));
		assertEquals("250 m", F.toIdealNumberOfDecimals(0.25, "distance", 0.001));
		assertEquals("6.9 km", F.toIdealNumberOfDecimals(6.91, "distance", 0.001));
		assertEquals("13 km", F.toIdealNumberOfDecimals(12.87, "Distance ", 0.001));
		assertEquals("", F.toIdealNumberOfDecimals(12.87, "time", 0.001));
	}

	@Test
	public void namesBecomeResourceNames() {
		// Each character that is not a letter or digit becomes one underscore, and a leading digit
		// gets one in front.
		assertEquals("Koebenhavns_Lufthavn__Kastrup_st", F.clean("Københavns Lufthavn, Kastrup st"));
		assertEquals("Islands_Brygge_st__Metro_", F.clean("Islands Brygge st (Metro)"));
		assertEquals("_3_Main_St_", F.clean("3 Main St."));
		assertEquals("a b", F.trim(", a b,\n"));
	}

	@Test
	public void destinationsAreStoredAsFourFields() {
		assertEquals("Køge st,,station,,55.4568,,12.1849", new Destination("Køge st", "station", 55.4568, 12.1849).toString());
		// An empty MapPoint name is stored as null.
		assertEquals("null,,map point,,1.5,,2.0", new MapPoint("", 1.5, 2.0).toString());
		assertEquals("x,,stop,,0.0,,0.0", new Destination("x", "stop", null).toString());
	}
}
