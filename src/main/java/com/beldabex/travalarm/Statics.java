package com.beldabex.travalarm;

/**
 * This class contains various static variables for use
 * in all the application's classes.
 *
 */

public abstract class Statics {
	
	/**
	 * <p>Debug</p>
	 * <p>Whether or not to do a bit of debugging (do console logging, and such)</p>
	 */
	public static final boolean DEBUG = false;
	
	
	//Application strings
	/** The formal name of the application. */
	public static final String APP_NAME = "travalarm";
	/** The package name of the application specified in its manifest. */
	public static final String PACKAGE_NAME = "com.beldabex." + APP_NAME;
	/** A name to print in logs and text files. */
	public static final String APP_NAME_PRINTABLE = "TravAlarm";
	
	
	//Access strings
	/** The application internal files directory */
	public static final String APPLICATION_FILES_DIRECTORY = "/data/data/" + PACKAGE_NAME + "/files/";
	public static final String FAVOURITES_FILE_NAME = "favourites.xml";
	/**
	 * FileManipulator reads and deletes LOG_FILE_FULL_PATH directly. These paths are valid only if
	 * PACKAGE_NAME matches the installed package.
	 */
	public static final String FAVOURITES_FILE_FULL_PATH = APPLICATION_FILES_DIRECTORY + FAVOURITES_FILE_NAME;
	public static final String LOG_FILE_NAME = "log.log";
	public static final String LOG_FILE_FULL_PATH = APPLICATION_FILES_DIRECTORY + LOG_FILE_NAME;
	
	//String for shared preferences files
	public static final String PREFS_TRACKING_INFO = Statics.PACKAGE_NAME + ".prev_tracking_info";
	/**
	 * These keys live inside the PREFS_TRACKING_INFO file. Renaming one leaves values stored under
	 * the old key unreadable.
	 */
	public static final String PREFS_TRACKING_INFO_DEST_TYPE_KEY = "dest_type";
	public static final String PREFS_TRACKING_INFO_DEST_NAME_KEY = "dest_name";
	public static final String PREFS_TRACKING_INFO_DEST_LAT_KEY = "dest_lat";
	public static final String PREFS_TRACKING_INFO_DEST_LONG_KEY = "dest_long";
	public static final String PREFS_TRACKING_INFO_ACC_KEY = "acc";
	public static final String PREFS_TRACKING_INFO_LAT_KEY = "lat";
	public static final String PREFS_TRACKING_INFO_LONG_KEY = "long";
	public static final String PREFS_TRACKING_INFO_TRACKING_KEY = "tracking";
	public static final String PREFS_TRACKING_INFO_ADDRESS_KEY = "address";
	
	//String for preferences
	public static final String FAV_PREFS = "favourite_prefs";
	public static final String HOME_PREFS = "home_destination_prefs";
	/**
	 * A stored key literal: changing it loses access to the home destination already saved under
	 * this key.
	 */
	public static final String KEY_HOME_PREFS = "home_destination284539609";
	
}
