package com.beldabex.travalarm.destination;

/**
 * Holds instance variables: name, type, longitude, latitude. Also holds
 * methods for returning them.
 */
public class Destination {
	public static final String TYPE_STATION    = "station";
	public static final String TYPE_STOP       = "stop";
	public static final String TYPE_MAP_POINT  = "map point";
	public static final String TYPE_UNKNOWN    = "unknown type";
	/**
	 * Separates the four fields in toString(). A name containing ",," would add an extra field
	 * when the string is split.
	 */
	public static final String DESTINATION_DELIMITER = ",,";
	/**
	 * Number of fields toString() joins: name, type, latitude and longitude.
	 */
	public static final byte TO_STRING_SPLIT_LENGTH = 4;
	
	// Instance variables
	private String name;
	private String type;
	private double latitude;
	private double longitude;
	
	// Constructor(s)
	public Destination() {}
	/**
	 * Name stays null and both coordinates stay 0.0.
	 */
	public Destination(String type) { this.type = type; }
	public Destination(String name, String type, double lat, double lon) {
		this(name, type, new double[]{ lat, lon });
	}
	public Destination(String name, String type, double[] coordinates) {
		// An empty name is stored as null. For example, new MapPoint("", 1.5, 2.0).toString()
		// gives "null,,map point,,1.5,,2.0".
		if("".equals(name)) name = null;
		// Null coordinates become 0.0, 0.0. Only the first two elements are read; a shorter array
		// throws ArrayIndexOutOfBoundsException.
		if(coordinates == null) coordinates = new double[2];
		this.name = name;
		this.type = type;
		this.latitude = coordinates[0];
		this.longitude = coordinates[1];
	}
	
	/**
	 * Returns the object coordinates as a string formatted as follows:
	 * LATITUDE{,}[ ]LONGITUDE
	 * 
	 * e.g.  (23.43522, -56.34243) string representation will result in:
	 * @param trueFalse: false => "23.43522,-56.34243"
	 *                   true  => "23.43522, -56.34243"
	 */
	public String printCoordinates(boolean trueFalse) {
		return latitude + ((trueFalse) ? ", " : ",") + longitude;
	}

	/**
	 * @return Returns a string representation of the object, with each
	 * instance variable separated by the delimiter in the static variable
	 * DESTINATION_DELIMITER. Variable order: name, type, latitude, longitude  
	 */
	@Override
	public String toString() {
		return name + DESTINATION_DELIMITER +
					type + DESTINATION_DELIMITER +
					latitude + DESTINATION_DELIMITER +
					longitude;
	}
	
	public String getName() {
		return name;
	}

	public Destination setName(String name) {
		this.name = ("".equals(name)) ? null : name;
		return this;
	}

	public String getType() { return type; }

	public Destination setType(String type) {
		this.type = type;
		return this;
	}

	/**
	 * Returns a new array, so changing it does not move this destination.
	 */
	public double[] getCoordinates() { return new double[]{ latitude, longitude }; }

	public Destination setCoordinates(double[] coordinates) {
		// Needs at least two elements with latitude first. Unlike the constructor, null is not
		// replaced by zeros.
		this.latitude = coordinates[0];
		this.longitude = coordinates[1];
		return this;
	}

	public double getLatitude() { return latitude; }

	public Destination setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}

	public Destination setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}

	public double getLongitude() { return longitude; }
}
