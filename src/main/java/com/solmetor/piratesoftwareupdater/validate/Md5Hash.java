/*
 * Reads a whole file into memory and returns the MD5 digest of its bytes as hex text, logging the
 * error and returning null when the file cannot be read.
 */
package com.solmetor.piratesoftwareupdater.validate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * <b>Md5Hash</b>
 * <p>
 * This is a utility class for calculating the MD5Hash of a file.
 * </p>
 *
 */
public class Md5Hash {

	private static Logger logger = Logger.getLogger(Md5Hash.class);

	/**
	 * Calculates the MD5Hash of the file's bytes, as lower case hex.
	 * @param filePath
	 * @return String, null if the file cannot be read
	 */
	public String checkMD5Hash(String filePath) {
		try {
			// MD5 gives 16 bytes, which Hex writes as 32 lower-case characters, the form the tests
			// match with [0-9a-f]{32}.
			return Hex.toHexString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filePath))));
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.error("Unable to calculate MD5Hash of " + filePath + " " + e);
			return null;
		}
	}
}
