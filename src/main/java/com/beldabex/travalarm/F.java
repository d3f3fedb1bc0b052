package com.beldabex.travalarm;

/***
 * This class has various useful methods for usage across the application.
 *
 */
public abstract class F {

	/**
	 * Public constants
	 */
	public static final String UNITTYPE_DISTANCE = "distance";
	/**
	 * All haversine() results scale with this radius.
	 */
	public static final int EARTH_RADIUS = 6367; // Kilometres
	/**
	 * getIdealUpdateInterval() uses this as metres per second.
	 */
	public static final int ASSUMED_SPEED = 45;
	/**
	 * Sentinel for "already inside the critical distance". Real intervals are never negative, so
	 * -1 cannot clash with one.
	 */
	public static final int REACHED_CRITICAL_DISTANCE = -1;
	
	/**
	 * Private variables
	 */
	private static int maxDeltaTime;
	/**
	 * The first submit after a reset is discarded.
	 */
	private static boolean firstSubmit = true;
	


	/**
	 * Method(s) for calculating the distance from current location, to some destination location
	 * @param latitude1
	 * @param longitude1
	 * @param latitude2
	 * @param longitude2
	 * @return Distance from point1 to point2, as a haversine distance of a spherical Earth.
	 * Values returned are approximate kilometres.
	 */
	public static double haversine(double latitude1, double longitude1,
			double latitude2, double longitude2) {

		//Haversine formula
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLon = Math.toRadians(longitude2 - longitude1);
		// a lies between 0 and 1. Example: points one degree of latitude apart give d = 6367 *
		// π/180 ≈ 111.1 km.
		double a = Math.pow(Math.sin(dLat/2), 2) + Math.cos(Math.toRadians(latitude1))
		        * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon/2), 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return EARTH_RADIUS * c; //this value is in kilometres with EARTH_RADIUS = 6367
	}
	
	/**
	 * Computes the ideal period to wait from current position, to critical distance.
	 * Current position is given as non-critical distance, and a critical distance is assumed (!). The period to wait
	 * is based on the ASSUMED_SPEED. The criticalDistance is the distance, which if reached, should result in
	 * the boolean flag notifierRegistered being true. Thus the criticalDistance should be set just in bounds.
	 * @param currentDistance
	 * @return
	 */
	public static int getIdealUpdateInterval(double currentDistance, int criticalDistance) {
		currentDistance *= 1000; // Km to m
		// currentDistance is in km (now converted to m), criticalDistance is in m. Equal distances
		// fall through and return 0.
		if (currentDistance < criticalDistance) {
			// Escape if destinationNotifier is close to invoking
			return REACHED_CRITICAL_DISTANCE;
		}
		
		// Example: 10 km with a critical distance of 500 m gives (10000 - 500) / 45 * 1000 ≈
		// 211111 ms. The int cast only overflows past about 96,600 km, beyond any haversine()
		// result.
		return (int) Math.round((currentDistance - criticalDistance) / F.ASSUMED_SPEED * 1000); // ms
	}
	
	/**
	 * Rounds half up and pads with zeros to exactly `decimals` digits, e.g. toDecimals(3.1, 2)
	 * gives "3.10". With 0 decimals there is no decimal point.
	 */
	public static String toDecimals(double d, int decimals) {
		if (decimals == 0) {
			return String.valueOf(Math.round(d));
		}
		String s = String.valueOf( Math.round(d *  Math.pow(10, decimals)) / Math.pow(10, decimals) );
		while ( (s.length() - s.lastIndexOf("."))<=decimals )
			s += "0";
		return s;
	}
	
	/**
	 * Converts the given number to a string with a number of decimals, which is ideal wrt. its value
	 * @param d- the number to convert
	 * @param unitType
	 * @param unitFactor
	 * @return
	 */
	public static String toIdealNumberOfDecimals(double d, String unitType, double unitFactor) {
		String ideal = "";
		if (unitType.trim().toLowerCase().equals(UNITTYPE_DISTANCE)) {
			// Only the float -0.001f widened to double matches; the double literal -0.001 does
			// not.
			if (d == -0.001f) { // Unknown radius
				ideal = "? m";
			} else {
				// Below 1, d is scaled by 1/unitFactor and shown in metres, e.g. d = 0.25 with
				// unitFactor 0.001 gives "250 m". Unit types other than distance return "".
				if (d < 1) {
					ideal = String.valueOf(Math.round(1/unitFactor*d)) + " m";
				} else if (d < 10) {
					ideal = toDecimals(d,1) + " km";
				} else {
					ideal = toDecimals(d,0) + " km";
				}
				
			}
		}
		
		return ideal;
	}
	
	/**
	 * maxDeltaTime starts at 0, so negative values never raise it.
	 */
	public static void submitDeltaTime(int deltaTime) {
		if (!firstSubmit)
			maxDeltaTime = Math.max(maxDeltaTime, deltaTime);
		else
			firstSubmit = false; // The first deltaTime is skipped
	}
	
	public static void resetDeltaTime() {
		maxDeltaTime = 0;
		firstSubmit = true;
	}
	
	/**
	 * This also submits deltaTime, so the result includes it unless it is the first value after a
	 * reset.
	 */
	public static int getMaxDeltaTime(int deltaTime) {
		submitDeltaTime(deltaTime);
		return maxDeltaTime;
	}
	
	public static String upperCaseFirst(String s) {
		// s must be non-empty; substring(0,1) throws on "".
		String fl = s.substring(0,1).toUpperCase();
		return fl + s.substring(1);
	}
	
	public static String trim(String s) {
		// Strips repeatedly from both ends, e.g. ", a b,\n" becomes "a b". Input made only of
		// these characters becomes "".
		while (s.startsWith(" ") || s.startsWith(",") || s.startsWith("\n"))
			s = s.substring(1);
		while (s.endsWith(" ") || s.endsWith(",") || s.endsWith("\n"))
			s = s.substring(0, s.length()-1);
		return s;
	}
	
	
	/* ***************************************************
	 * String processing methods
	 * ************************************************* */
	
	
	/**
	 * @return A string with clean characters and format, suitable for using
	 * as an android resource string or a regular XML tag.
	 */
	public static String clean(String toBeCleaned) {
		//Create strings to be used
		String xmlFriendly;
		
		//Fix the name for xml use
		xmlFriendly = toBeCleaned;
		//If it starts with a number, place an underscore in front
		if (xmlFriendly.matches("[0-9].*"))
			xmlFriendly = "_" + xmlFriendly;
		//Handle danish and other special characters
		xmlFriendly = F.intl(xmlFriendly);
		//Clean up
		xmlFriendly = xmlFriendly.replaceAll("[\\.\\,\\-\\'\\´\\`\\+\\?\\(\\)/\\ &]", "_"); //replace invalid characters
		
		// Example: "3 Main St." becomes "_3_Main_St_".
		return xmlFriendly;
	}
	
	/**
	 * <p>- Converts special characters in the given string to friendly usage for internationalization.</p>
	 * 
	 * @param toBeReduced
	 * @return A String where danish and accented letters are converted to regular
	 * Latin letters, so that we don't have to worry about international characters.</br>
	 */
	public static String intl(String toBeReduced) {
		//If the string matches any of these characters, proceed
		//Left out: ÝýÞþÐðÇç
		if (toBeReduced.matches(".*[ÁÀÂÄ" + "ÉÈÊË" + "ÍÌÎÏ"
					+ "ÓÒÔÖ" + "ÚÙÛÜ" + "ÆØÅ"
					+ "áàâä" + "éèêë" + "íìîï"
					+ "óòôö" + "úùûü" + "æøå]+.*")) {
			//Convert them.
			toBeReduced = toBeReduced.replaceAll("[ÁÀÂÄ]", "A");
			toBeReduced = toBeReduced.replaceAll("[ÉÈÊË]", "E");
			toBeReduced = toBeReduced.replaceAll("[ÍÌÎÏ]", "I");
			toBeReduced = toBeReduced.replaceAll("[ÓÒÔÖ]", "O");
			toBeReduced = toBeReduced.replaceAll("[ÚÙÛÜ]", "U");
			toBeReduced = toBeReduced.replaceAll("Æ", "AE");
			toBeReduced = toBeReduced.replaceAll("Ø", "OE");
			toBeReduced = toBeReduced.replaceAll("Å", "AA");
			toBeReduced = toBeReduced.replaceAll("[áàâä]", "a");
			toBeReduced = toBeReduced.replaceAll("[éèêë]", "e");
			toBeReduced = toBeReduced.replaceAll("[íìîï]", "i");
			toBeReduced = toBeReduced.replaceAll("[óòôö]", "o");
			toBeReduced = toBeReduced.replaceAll("[úùûü]", "u");
			toBeReduced = toBeReduced.replaceAll("æ", "ae");
			toBeReduced = toBeReduced.replaceAll("ø", "oe");
			toBeReduced = toBeReduced.replaceAll("å", "aa");
		}
		return toBeReduced;
	}

}
