/*
 * Destination created with type "stop"; each constructor passes TYPE to Destination, which stores
 * name and coordinates.
 */
package com.beldabex.travalarm.destination;

public class Stop extends Destination {
	public static final String TYPE = "stop";
	
	public Stop() { super(TYPE); }
	public Stop(String name, double lat, double lon) {
		super(name, TYPE, lat, lon);
	}
	public Stop(String name, double[] coordinates) {
		super(name, TYPE, coordinates);
	}
}
