/*
 * Stand-in for the printer driver (CheckServer.callDriver), which this machine lacks.
 * It answers the status request with a JSON object whose printerStatus is the word given.
 * Run: java -cp "target/lib/*" stubs/PrinterDriver.java [status word, idle when none]
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class PrinterDriver {

	/**
	 * Starts answering the status request on localhost (127.0.0.1), port 8080, with the given status word.
	 * @param status
	 * @return the started server
	 * @throws IOException
	 */
	public static HttpServer start(String status) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/Bucaneer/PrinterFunctions/status", exchange -> {
			byte[] body = new JSONObject(Map.of("printerStatus", status)).toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "idle");
		System.out.println("Printer driver started");
	}
}
