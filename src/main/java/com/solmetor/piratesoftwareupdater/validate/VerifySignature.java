/*
 * Checks an ECDSA signature over the SHA-256 digest of a file, using the secp256r1 curve and the
 * public key held in Utilities. checkFileSignature decodes the hex key and the Base64 signature,
 * splits the signature into r and s, reads the file through getFileArray and verifies the digest.
 */
package com.solmetor.piratesoftwareupdater.validate;

import com.solmetor.piratesoftwareupdater.utils.TOBase64;
import com.solmetor.piratesoftwareupdater.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * <b>VerifySignature</b>
 * <p>
 * This is a utility to verify the signature of the file which is downloaded.
 * </p>
 * <p>
 *
 */
public class VerifySignature {
	private static Logger logger = Logger.getLogger(VerifySignature.class);
	public VerifySignature()
	{
		// Every new instance asks to register the Bouncy Castle provider. Security.addProvider
		// does nothing and returns -1 when the provider is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Verifies a Base64 encoded ECDSA (secp256r1) signature, r and s of 32 bytes each,
	 * over the SHA-256 digest of the contents of the given file.
	 * @param filePathToVerify
	 * @param signature
	 * @return true if the signature is valid
	 */
	public boolean checkFileSignature( String filePathToVerify, String signature) {
		X9ECParameters params = SECNamedCurves.getByName( "secp256r1" );
		// These steps run outside the try. A malformed key or a null signature therefore throws to
		// the caller rather than returning false.
		ECPoint pubKey = params.getCurve().decodePoint(Hex.decode(Utilities.PUBLIC_KEY));
		TOBase64 base64 = new TOBase64();
		System.out.println("signature is "+signature);
		byte[] decodedVal = base64.decodeFromBase64(signature.getBytes());
		ECDomainParameters ecParams = new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH());
		try {     
			// The first 32 bytes are r and the next 32 are s, each read as an unsigned big-endian
			// number. Bytes after the 64th are ignored.
			byte[] rBytes=Arrays.copyOfRange(decodedVal, 0, 32);  
			byte[] sBytes=Arrays.copyOfRange(decodedVal, 32, 64); 
			BigInteger rValue =new BigInteger(1,rBytes);
			BigInteger sValue=new BigInteger(1,sBytes);

			logger.info("Verifing Signature");
			ECDSASigner signs = new ECDSASigner();
			signs.init( false, new ECPublicKeyParameters( pubKey, ecParams ) );
			if(!signs.verifySignature(MessageDigest.getInstance("SHA-256").digest(getFileArray(filePathToVerify)),rValue,sValue)){
				return false;
			}else {
				return true;
			}
		}catch(Exception ex) {
			// Any exception during verification, including a failure to create the digest, falls
			// through to return false.
			ex.toString();
		}
		return false;
	}
	public byte[] getFileArray(String filePathToVerify) {
		FileInputStream fileInputStream = null;
		File file = new File(filePathToVerify);
		// The array size is fixed from file.length() before the file is opened. A missing file
		// gives length 0, the exception is printed, and the digest is taken over an empty array.
		byte[] bFile = new byte[(int) file.length()];
		try {
			//convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bFile);
			fileInputStream.close();
		}catch(Exception e ){
			e.printStackTrace();
		}
		return bFile;
	}
}
