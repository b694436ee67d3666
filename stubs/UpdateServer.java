/*
 * Stand-in for the update server (Utilities.SERVER_URL and DOWNLOAD_URL), which this machine lacks.
 * It serves the package files of one folder, computing the package list, its signature and the
 * downloads from those files at each request. It signs with the key in stubs/update-server.key.
 * Run: java -cp "target/lib/*" stubs/UpdateServer.java <package folder> [address] [port]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.digest.MD5;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	static final X9ECParameters CURVE = SECNamedCurves.getByName("secp256r1");

	/**
	 * The private key, read from stubs/update-server.key.
	 * @return BigInteger
	 * @throws IOException
	 */
	static BigInteger privateKey() throws IOException {
		return new BigInteger(Files.readString(Paths.get("stubs/update-server.key")).trim(), 16);
	}

	/**
	 * The public key that matches the private key, as a compressed point in hex.
	 * @return String
	 * @throws IOException
	 */
	public static String publicKey() throws IOException {
		return Hex.toHexString(CURVE.getG().multiply(privateKey()).getEncoded(true));
	}

	/**
	 * Starts serving the package files of the folder.
	 * @param folder
	 * @param address
	 * @param port
	 * @return the started server
	 * @throws IOException
	 */
	public static HttpServer start(File folder, String address, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/UpdateServer/FirmwareUpdater", exchange -> {
			String list = packageList(folder);
			String body = exchange.getRequestURI().getQuery().contains("retrieve=signature") ? sign(list) : list;
			send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/fileupdater/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/fileupdater/".length()));
			if (file.isFile() && file.getParentFile().equals(folder)) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/**
	 * One line a package file, "name - md5", each followed by a new line.
	 */
	static String packageList(File folder) throws IOException {
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		StringBuilder list = new StringBuilder();
		for (File file : files) {
			byte[] md5 = new MD5.Digest().digest(Files.readAllBytes(file.toPath()));
			list.append(file.getName()).append(" - ").append(Hex.toHexString(md5)).append("\n");
		}
		return list.toString();
	}

	/**
	 * ECDSA signature of the SHA-256 digest of the list's bytes: Base64 of r and s, 32 bytes each.
	 */
	static String sign(String list) throws IOException {
		ECDSASigner signer = new ECDSASigner();
		signer.init(true, new ECPrivateKeyParameters(privateKey(),
				new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH())));
		BigInteger[] rs = signer.generateSignature(new SHA256.Digest().digest(list.getBytes(StandardCharsets.UTF_8)));
		byte[] signature = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, signature, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, signature, 32, 32);
		return Base64.getEncoder().encodeToString(signature) + "\n";
	}

	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]).getAbsoluteFile(), args.length > 1 ? args[1] : "127.0.0.2",
				args.length > 2 ? Integer.parseInt(args[2]) : 8080);
		System.out.println("Update server started; public key " + publicKey());
	}
}
