/*
 * Compares the MD5 value that Md5Hash returns for a file with an expected string.
 */
package com.solmetor.piratesoftwareupdater.validate;

/**
 * <b>MD5HashVerifier</b>
 * <p>
 * This is a utility class for verifying the downloaded file's MD5Hash.
 * </p>.
 * <p>
 *
 */
public class MD5HashVerifier {
	
	Md5Hash checkMD5Value;
	String md5ValClient;

	/**
	 * This method helps in validating the MD5Hash of the file downloaded.
	 * The MD5Hash of the downloaded file is calculated and compared with md5InputValue
	 * @param filePathToVerify
	 * @param md5InputValue
	 * @return boolean
	 */
	public boolean checkMD5Hash(String filePathToVerify, String md5InputValue) {
			// The comparison is an exact String.equals, so case and formatting must match what
			// Md5Hash returns. Both values are kept in fields and overwritten on every call.
			checkMD5Value = new Md5Hash();
			md5ValClient = checkMD5Value.checkMD5Hash(filePathToVerify);
		return md5ValClient.equals(md5InputValue);
	}
}
