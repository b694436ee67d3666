/*
 * Fetches package archives over HTTP into the temp folder under the same name they have on the
 * server. Also offers a helper that lists a map's keys.
 */
package com.solmetor.piratesoftwareupdater.server;

import com.solmetor.piratesoftwareupdater.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * <b>Downloader</b>
 * <p>
 * This is a utility for downloading the tar file to the local drive.
 * </p>
 * <p>
 *
 */
public class Downloader {
	
	/**
	 * This method downloads a file from the particular filename
	 * @param filename
	 * @return boolean
	 */
	public boolean downloadFromUrl( String filename ) {
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		Boolean result = false;
		try {
			in = new BufferedInputStream(new URL( Utilities.DOWNLOAD_URL+filename).openStream());
			String[] filenameSet = filename.split("_");
			System.out.println("The downloaded software is "+filenameSet[0]);
			File file = new File(Utilities.TEMP_FOLDER);
			if(!file.exists()){
				file.mkdir();
			}

			File downloadedFile = new File(Utilities.TEMP_FOLDER+filename);
			fout = new FileOutputStream(Utilities.TEMP_FOLDER+filename);

			// Copies in 1024-byte chunks until read returns -1 at the end of the stream. A failure
			// partway through leaves a partial file in the temp folder, and the method returns
			// false.
			final byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data)) > 0 ) {
				fout.write(data, 0, count);
			}
			// FileOutputStream has already created the file, so this is true whenever the copy
			// loop finished without an exception.
			if(downloadedFile.exists()) {
				result= true;
			}else {
				result = false;
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fout!=null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Retrive the list of keys of the map object, which this method takes as argument.
	 * @param keyList
	 * @return ArrayList<String>
	 *
	 */
	public ArrayList<String> getHashmapKeys(  Map<String,String> keyList) {
		// Keys come back in the map's iteration order. An empty map gives an empty list. A null
		// map throws inside the try, and that case also yields an empty list.
		ArrayList<String> listOfKeys = new  ArrayList<String>();
		try {
			if(!keyList.isEmpty()) {
				for (Map.Entry<String, String> entry : keyList.entrySet()) {
					listOfKeys.add(entry.getKey());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listOfKeys;
	}

}
