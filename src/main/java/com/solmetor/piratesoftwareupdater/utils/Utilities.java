/*
 * Holds the fixed locations the updater reads and writes: local folders for packages, temp
 * downloads and settings, plus the server endpoints. The fields are public, static and not final,
 * so any code can reassign them at runtime.
 */
package com.solmetor.piratesoftwareupdater.utils;

/**
 * <b>Utilities</b>
 * <p>
 * This utility class, just contains constants to be used throughout the software to avoid hardcoding.
 * </p>
 * <p>
 *
 */
public class Utilities {
	public static String PROPERTIES_LOCATION                        = "/home/deviceuser/.firmwareUpdater/firmwareupdater";
	/**
	 * Ends with the query parameter name. Callers append the printer id and then further
	 * parameters such as &retrieve=packagelist.
	 */
	public static String SERVER_URL                                 	 = "http://firmware-updates.example:8080/UpdateServer/FirmwareUpdater?printerName=";
	public static String SERVER_DOWNLOAD_URL 					= "http://firmware-updates.example:8080/fileupdater/";
	public static String FILE_UPDATE_SERVER                 	= "/home/deviceuser/bin/";
	public static String TEMP_FOLDER                			= "/home/deviceuser/.firmwareUpdater/temp/";
	public static String DOWNLOAD_URL									 	= "http://firmware-updates.example:8080/fileupdater/";
	public static String SIGNATURE_DOWNLOAD_URL					  	= "http://firmware-updates.example:8080/fileupdater/signature";
	public static String SETTINGS_FILE_LOCATION				= "/home/deviceuser/.firmwareUpdater/settings.properties";
	public static String DEBUG_FOLDER						= "/home/deviceuser/debug/";
	/**
	 * Read from the PUBLIC_KEY system property when this class first loads, falling back to the
	 * built-in hex string. The property must therefore be set before Utilities is initialized.
	 */
	public static String PUBLIC_KEY				                         = System.getProperty("PUBLIC_KEY", "026744a3c11e2fdee2b51df65028778bb16e23437ce60aab0bdbad346ff0431c78");
	
}
