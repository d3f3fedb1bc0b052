package com.beldabex.travalarm;

import com.beldabex.travalarm.services.LocationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public abstract class FileManipulator {

	//File writing status constants
	public static final int FILE_NOT_FOUND = -1;
	public static final int IO = -2;
	public static final int FILE_RENAME_ERROR = -3;
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	/**
	 * SUCCESS (2) and ALREADY_FAVOURITE (3) stay distinct from FALSE/TRUE and from the negative
	 * error codes.
	 */
	public static final int SUCCESS = TRUE + 1;
	public static final int ALREADY_FAVOURITE = TRUE + 2;
	
	//Misc
	public static final String TAG = "FileManipulator";
	
	/**
	 * A method for reading the log file.
	 * @return A string containing the log
	 */
	public static String readLogFile() {
		StringBuilder sb = new StringBuilder(1024); //Initial capacity of 1 kb
		String log = "(Log file not found.)";
		try (BufferedReader reader = new BufferedReader(new FileReader(Statics.LOG_FILE_FULL_PATH))) {
			String line = reader.readLine();
			while (line != null) {
				// Every line gets "\n", including a last line that had none.
				sb.append(line).append("\n");
				line = reader.readLine();
			}
			log = sb.toString();
		} catch (FileNotFoundException e) {
			//This is caught when the file doesn't exist
			//Do nothing. The default log string 'log' is returned.
		} catch (IOException e) {
			// A missing file returns the "not found" text; any other read error returns this one.
			log = "(An unexpected error occured.)";
		}
		return log;
	}
	
	/**
	 * A method for writing to the log file, delegated to LocationService.
	 * @param content
	 * @return
	 */
	public static int writeToLogFile(String content) {
		LocationService.appendToLog(content);
		// Always reports SUCCESS; the append's outcome is not checked.
		return FileManipulator.SUCCESS;
	}
	
	/**
	 * A method for deleting the log file.
	 * @return True if the log file was deleted, false if not.
	 */
	public static boolean deleteLog() {
		// The service is told first, then the file is deleted. The result is false if no file
		// existed.
		LocationService.deleteLog();
		
		File log = new File(Statics.LOG_FILE_FULL_PATH);
		return log.delete();
	}

}
