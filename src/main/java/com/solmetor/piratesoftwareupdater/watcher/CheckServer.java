/*
 * Runs as a background thread that, every ten minutes while the printer reports idle, asks the
 * update server for its package list, downloads the packages not yet recorded locally, verifies
 * their MD5 hashes, then extracts and remaps them. After that it rewrites the record of installed
 * packages and runs the packages. Printer state comes from a local HTTP driver through callDriver
 * and is interpreted by checkPrinterStatus. Each stage runs only if the one before it succeeded.
 * The record is replaced only after hash check, extraction and remap all pass, and execution waits
 * for the printer to be idle again.
 */
package com.solmetor.piratesoftwareupdater.watcher;

import com.solmetor.piratesoftwareupdater.parser.FileExtractor;
import com.solmetor.piratesoftwareupdater.parser.ShellExecuter;
import com.solmetor.piratesoftwareupdater.parser.TextReader;
import com.solmetor.piratesoftwareupdater.server.Downloader;
import com.solmetor.piratesoftwareupdater.utils.Utilities;
import com.solmetor.piratesoftwareupdater.validate.MD5HashVerifier;
import com.solmetor.piratesoftwareupdater.validate.Validateupdate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class CheckServer extends Thread {

	/**
	 * Passed to Validateupdate both to fetch the package list and to validate the update.
	 */
	private String printerID;

	private static Logger logger = Logger.getLogger(CheckServer.class);

	public CheckServer(String printerID) {
		this.printerID = printerID;
	}

	@Override
	public void run() {

		Map<String, String> serverInformation = null;
		TextReader reader = new TextReader();

		// These flags live outside the loop, but each is reassigned before it is read in every
		// pass, so values carried over never steer a decision.
		Boolean md5HashVerified = false;
		Boolean extractFiles = false;
		Boolean remapFolders = false;

		while (true) {
			try {
				// The sleep comes first, so the first poll happens ten minutes after start; an
				// interrupt here goes to the InterruptedException handler and the loop keeps
				// running.
				TimeUnit.MINUTES.sleep(10);

				Validateupdate validate = new Validateupdate();
				serverInformation = new HashMap<String, String>();
				Downloader serverDownloader = new Downloader();
				List<String> downloadedFiles = new ArrayList<String>();
				FileExtractor fileExtractor = new FileExtractor();
				if (checkPrinterStatus()) {
					// Maps package name to expected MD5 hash; checkStatus looks up each downloaded
					// name here.
					serverInformation = validate.checkNewUpdates(printerID);

					Boolean validatedResult = validate
							.validateUpdater(printerID);

					logger.info("Validation status " + validatedResult);

					if (validatedResult) {
						List<String> fileList = reader.fetchSoftwareList();

						List<String> serverList = new ArrayList<String>(
								serverInformation.keySet());

						File firmwareupdaterFile = new File(
								Utilities.PROPERTIES_LOCATION);

						if (!firmwareupdaterFile.exists()) {
							firmwareupdaterFile.createNewFile();
						}
						for (String item : serverList) {
							// check if the file is present in filelist if it is
							// not present then download that file with the
							// validation process

							Thread.sleep(100);

							// Only packages missing from the local record are fetched: with server
							// A, B, C and local A, B and C are downloaded, and only the successful
							// ones are kept.
							if (!fileList.contains(item)) {

								logger.info("New item downloaded from server "
										+ item);
								Boolean downloadedResult = serverDownloader
										.downloadFromUrl(item);

								logger.info("Downloaded result is "
										+ downloadedResult);

								if (downloadedResult) {
									downloadedFiles.add(item);
								}

							}
						}

						// An empty list means nothing new, so no rewrite or execution happens this
						// pass.
						if (downloadedFiles.size() != 0) {

							System.out.println("Check downloaded files");
							// check whether the md5 hash of the downloaded
							// files is matched
							md5HashVerified = checkStatus(downloadedFiles,
									serverInformation);

							if (md5HashVerified) {
								logger.info("Extracting files");
								extractFiles = fileExtractor
										.extractFile(downloadedFiles);

								if (extractFiles) {
									fileExtractor = new FileExtractor();
									remapFolders = fileExtractor
											.remapCurrentFolders(
													downloadedFiles);
									if (remapFolders) {

										// The record is built in the temp folder and then moved
										// over PROPERTIES_LOCATION, so the old record is replaced
										// in one step; a failed move is only logged.
										BufferedWriter writer = new BufferedWriter(
												new FileWriter(
														Utilities.TEMP_FOLDER
																+ "firmwareupdater",
														false));
										for (Map.Entry<String, String> entry : serverInformation
												.entrySet()) {
											// a package whose download failed is left out, to be fetched again
											if (fileList.contains(entry.getKey()) || downloadedFiles.contains(entry.getKey())) {
												// Each line has the form "name - hash".
												writer.write(entry.getKey()
														+ " - "
														+ entry.getValue());
												writer.newLine();
											}
										}
										writer.close();
										try {
											// waitFor blocks until the move finishes, so execution
											// starts only after the record is updated.
											Runtime.getRuntime()
													.exec("sudo mv "
															+ Utilities.TEMP_FOLDER
															+ "firmwareupdater "
															+ Utilities.PROPERTIES_LOCATION).waitFor();
										} catch (Exception ex) {
											logger.error("Error in moving properties file");
										}

										logger.info("Executing files");

										// Polls the driver once a second until the printer is idle
										// again before anything runs.
										while (!checkPrinterStatus()) {
											Thread.sleep(1000);
										}

										ShellExecuter shellExecuter = new ShellExecuter();
										// Gets the full server list and the local list read before
										// this pass.
										shellExecuter.executeFiles(serverList,
												fileList);


										remapFolders = false;
										extractFiles = false;
									}

								}
							}

						}
					}
				}
			} catch (InterruptedException e) {
				logger.error("Server not available");
			} catch (IOException e) {
				logger.error(e);
			}
		}

	}

	/**
	 * Checks each downloaded file in TEMP_FOLDER against its server hash, pausing 500 ms between
	 * files. Returns true only if every hash matches, and true for an empty list. On the first
	 * mismatch or exception it deletes every downloaded file, including those that passed, so a
	 * batch is never half installed.
	 */
	public boolean checkStatus(List<String> downloadedFiles,
			Map<String, String> serverInformation) {
		Iterator<String> filenameIterator = downloadedFiles.iterator();
		boolean result = false;
		MD5HashVerifier hashVerifier = new MD5HashVerifier();
		while (filenameIterator.hasNext()) {
			try {
				Thread.sleep(500);
				String name = filenameIterator.next();
				// A name absent from the map passes null as the expected hash.
				result = hashVerifier.checkMD5Hash(Utilities.TEMP_FOLDER
						+ name, serverInformation.get(name));
				if (!result) {
					for (String downloadedFile : downloadedFiles) {
						logger.info("Deleting file " + downloadedFile);
						Thread.sleep(500);
						File file = new File(Utilities.TEMP_FOLDER
								+ downloadedFile);
						file.delete();
					}
					return false;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				for (String downloadedFile : downloadedFiles) {
					logger.info("Deleting file " + downloadedFile);
					File file = new File(Utilities.TEMP_FOLDER
							+ downloadedFile);
					file.delete();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when the reply's printerStatus field equals "idle". An empty reply,
	 * unparsable text or a missing field (through the caught exception) all give false.
	 */
	public boolean checkPrinterStatus() {
		try {
			JSONParser jsonParser = new JSONParser();
			String statusString = callDriver("status");
			JSONObject status = null;
			String printerStatus = "";
			if (!statusString.equals("")) {
				// Single quotes become double quotes so a reply like {'printerStatus':'idle'}
				// parses as JSON.
				status = (JSONObject) jsonParser.parse(statusString
						.replaceAll("'", "\""));
				printerStatus = (String) status.get("printerStatus");

			}
			if (!printerStatus.equals("idle")) {
				return false;
			}
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends a GET to the local driver with the command appended and joins the lines without
	 * separators. URL and IO errors are swallowed, returning what was read so far, which is empty
	 * if nothing was read.
	 */
	static String callDriver(String command) throws IOException {
		URL printerDriver = null;
		URLConnection yc = null;
		BufferedReader in = null;
		String result = "";
		try {
			printerDriver = new URL(
					"http://localhost:8080/Bucaneer/PrinterFunctions/" + command);
			yc = printerDriver.openConnection();
			in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null)
				result += inputLine;
			in.close();
			// Removes backslashes, unescaping quotes the driver may have escaped.
			result = result.replace("\\", "");
		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}

		return result;

	}
}
