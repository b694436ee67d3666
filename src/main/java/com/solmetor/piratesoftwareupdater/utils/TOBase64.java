/*
 * Turns Base64 text bytes back into raw bytes with the JDK's basic decoder.
 */
package com.solmetor.piratesoftwareupdater.utils;

import java.util.Base64;

/**
 * <b>TOBase64</b>
 * <p>
 * This is a utility class for decoding Base64 values, such as the signature.
 * </p>
 *
 */
public class TOBase64 {

	/**
	 * Decodes the passed Base64 bytes.
	 * @param encoded
	 * @return byte[]
	 */
	public byte[] decodeFromBase64(byte[] encoded) {
		// Line breaks or other bytes outside the alphabet throw IllegalArgumentException.
		return Base64.getDecoder().decode(encoded);
	}
}
