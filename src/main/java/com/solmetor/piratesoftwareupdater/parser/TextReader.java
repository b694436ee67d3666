/*
 * Keeps a properties settings file holding a "version" key and reads a plain-text software list.
 * The constructor loads the stored version into an in-memory map once. fetchCurrentVersion answers
 * from that map, but returns null whenever the settings file is absent. updateVersionInfo writes
 * the version to both the map and the file. fetchSoftwareList makes sure the list file and its
 * folder exist, then returns the text before " - " on each line.
 */
package com.solmetor.piratesoftwareupdater.parser;

import com.solmetor.piratesoftwareupdater.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class TextReader {
	BufferedReader br = null;
	FileOutputStream fo = null;
	HashMap<String, String> printerSettings = new HashMap<String, String>();

	public TextReader() {
		loadSettingsFile();
	}

	/**
	 * Load the settings file, if it exists, and read the version key
	 */
	public void loadSettingsFile() {
		File file = new File(Utilities.SETTINGS_FILE_LOCATION);
		Properties prop = new Properties();
		InputStream input = null;
		try {
			if (file.exists()) {
				input = new FileInputStream(Utilities.SETTINGS_FILE_LOCATION);
				prop.load(input);
				// getProperty returns null when the key is missing, so the map then holds null and
				// fetchCurrentVersion returns null.
				printerSettings.put("version", prop.getProperty("version"));

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Checks whether the debug folder exists
	 * 
	 * @return true if the debug folder exists, false otherwise
	 */
	public boolean checkPrinterMode() {
		File f = new File(Utilities.DEBUG_FOLDER);
		if (f.exists() && f.isDirectory()) {
			return true;
		}
		return false;
	}


	/**
	 * Fetch printer version from settings file.
	 * 
	 * @return the stored version, or null if the settings file does not exist
	 */
	public String fetchCurrentVersion() {
		if (!new File(Utilities.SETTINGS_FILE_LOCATION).exists()) {
			return null;
		}
		// The value comes from the map, so edits made to the file after construction are not seen
		// unless loadSettingsFile runs again.
		return printerSettings.get("version");
	}

	/**
	 * update version in settings file
	 * @param version
	 */
	public void updateVersionInfo(String version) {
		printerSettings.put("version", version);
		FileOutputStream out = null;
		Properties props = new Properties();
		try {
			// Opening the stream truncates the file, and the fresh Properties holds only
			// "version", so any other keys in the file are replaced.
			out = new FileOutputStream(Utilities.SETTINGS_FILE_LOCATION);
			props.setProperty("version", version);
			props.store(out, null);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Fetch software list from properties file
	 * @return - software list
	 */
	public List<String> fetchSoftwareList() {
		List<String> softwareList = new ArrayList<String>();
		try {
			File file = new File(Utilities.PROPERTIES_LOCATION);
			if (file.getParentFile().exists()) {
				if (!file.exists()) {
					file.createNewFile();
				}
			} else {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			System.out.println("Value " + Utilities.PROPERTIES_LOCATION);
			br = new BufferedReader(
					new FileReader(Utilities.PROPERTIES_LOCATION));
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// For example, "Foo - 1.2" adds "Foo". A line without the separator adds the whole
				// line, and an empty line adds an empty string.
				String[] arr = sCurrentLine.split(" - ");
				softwareList.add(arr[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return softwareList;
	}
}
