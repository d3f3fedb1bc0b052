package com.beldabex.travalarm.destination;

/**
 * Instances of MapPoint are special points selected on the map
 */
public class MapPoint extends Destination {
	/**
	 * Same text as Destination.TYPE_MAP_POINT, so either constant matches a MapPoint's type.
	 */
	public static final String TYPE = "map point";
	
	public MapPoint() { super(TYPE); }
	public MapPoint(String name, double lat, double lon) {
		super(name, TYPE, lat, lon);
	}
	public MapPoint(String name, double[] coordinates) {
		super(name, TYPE, coordinates);
	}
}
