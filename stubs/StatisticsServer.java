/*
 * Stand-in for the theme's statistics server, for this machine only: it prints each record that
 * StatisticUtils.sendData posts and answers OK, so the app clears the record's "unsend" flag.
 * Start it with `java stubs/StatisticsServer.java [port]`; port 8765 is where the app's
 * statistics_url setting (src/main/res/values/strings.xml) points.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatisticsServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/statistics", exchange -> {
			String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				System.out.println("record: " + URLDecoder.decode(record, StandardCharsets.UTF_8).replace('&', ' '));
				status = 200;
			}
			byte[] answer = (status == 200 ? "OK" : "POST a record").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("statistics stand-in on http://localhost:" + port + "/statistics");
	}
}
