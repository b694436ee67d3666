/*
 * Talks to the update server for one printer id in two steps. checkNewUpdates downloads the
 * package list, returns it as a map and also writes it to /tmp/firmwareUpdate. validateUpdater
 * then fetches the signature and checks it against that file, so it must run after
 * checkNewUpdates. Both methods log exceptions instead of throwing them.
 */
package com.solmetor.piratesoftwareupdater.validate;

import com.solmetor.piratesoftwareupdater.utils.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * <b>Validateupdate</b>
 * </p>
 * <p>
 * This class validates the signature of the package list.
 * The signature is received from the server and verified against the locally stored package list.
 * </p>
 *
 */
public class Validateupdate {
	boolean result;
	URL signatureURL = null;
	URL downloadFiles = null;
	
	private static Logger logger = Logger.getLogger(Validateupdate.class); 
	/**
	 * This method retrieves the signature for a particular id from the server and verifies it.
	 * @param printerID
	 * @return boolean
	 */
	public boolean validateUpdater(String printerID)
	{
		VerifySignature verSignature = new VerifySignature();
		String verifySig = null;
		try{
			signatureURL = new URL( Utilities.SERVER_URL+printerID+"&retrieve=signature" );
			URLConnection signatureConn = signatureURL.openConnection();
			BufferedReader br1 = new BufferedReader(new InputStreamReader(signatureConn.getInputStream()));
			// Only the first line of the response is taken as the signature.
			verifySig  = br1.readLine();
			result= verSignature.checkFileSignature("/tmp/firmwareUpdate",verifySig);
			br1.close();
		}catch(Exception e){
			logger.error(e);
		}
		// result is a field. If an exception occurs before checkFileSignature returns, the value
		// from an earlier call is returned, which is initially false.
		return result;
	}
	
	/**
	 * This method, checks and returns if there is any update present in the server for the particular id.
	 * @param printerID
	 * @return map
	 */
	public Map<String,String> checkNewUpdates(String printerID){
			Map<String,String> serverInformation = new HashMap<String,String>();
			URLConnection conn = null;
			try {
				conn = new URL(Utilities.SERVER_URL+printerID+ "&retrieve=packagelist").openConnection();
				logger.info(new URL(Utilities.SERVER_URL+printerID+"&retrieve=packagelist"));
			} catch (MalformedURLException e) {
				logger.error("Unable to contact server");
			} catch (IOException e) {
				logger.error("Exception in contacting server "+e);
			}
				// If the URL could not be opened, conn is still null here. The resulting exception
				// is caught below and an empty map is returned. The file is truncated on every
				// call.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						BufferedWriter tempWriter = new BufferedWriter(new FileWriter("/tmp/firmwareUpdate",false))) {
					String inputLine = null;
					while((inputLine=br.readLine())!=null){
						Thread.sleep(100);
						// abc_x_1.2.tar.gz - v gives the key abc_x_1.2.tar.gz and the value v, and
						// a later duplicate key overwrites the earlier one. A line without the
						// separator throws and stops reading, returning the entries parsed so far.
						String[] arr = inputLine.split(" - ");
						serverInformation.put(arr[0], arr[1]);
						// Lines are rewritten with the platform line separator. The verified file
						// content is therefore each line followed by that separator.
						tempWriter.write(inputLine);
						tempWriter.newLine();
					}
					return serverInformation;
				}catch(Exception ex) {
					logger.error(ex);
				}
			return serverInformation;
	}
	
	
}
