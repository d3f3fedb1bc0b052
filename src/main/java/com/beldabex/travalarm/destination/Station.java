package com.beldabex.travalarm.destination;

/**
 * Instances of Station are stations/bus stops where the user can get on/off
 */
public class Station extends Destination {
	/**
	 * Same text as Destination.TYPE_STATION, so either constant matches a Station's type.
	 */
	public static final String TYPE = "station";
	
	public Station() { super(TYPE); }
	public Station(String name, double lat, double lon) {
		super(name, TYPE, lat, lon);
	}
	public Station(String name, double[] coordinates) {
		super(name, TYPE, coordinates);
	}
}
