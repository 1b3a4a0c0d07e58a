/*
 * Stand-in for the YQL weather service, which no longer exists: over HTTPS it answers the two
 * queries that the weather task sends, a place's woeid from its "lat,lon" and the current condition
 * of a woeid, from a small table of places. An unknown place or woeid gives no result.
 */
package com.solmefen.watchware.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherServer {
	/** name, latitude, longitude, woeid, temperature (C), condition */
	private static final Object[][] PLACES = {
			{ "Taipei", 25.03, 121.56, "2306179", 24, "Cloudy" },
			{ "London", 51.51, -0.13, "44418", 9, "Light Rain" },
			{ "Sydney", -33.87, 151.21, "1105779", 22, "Sunny" } };
	private static final Pattern PLACE = Pattern.compile("geo\\.placefinder where text=\"(-?[\\d.]+),(-?[\\d.]+)\"");
	private static final Pattern WEATHER = Pattern.compile("weather\\.forecast where woeid=(\\d+)");

	/** An HTTPS server on the loopback port, with the key in the trust store that the runs are given. */
	static HttpsServer https(int port) throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	public static HttpsServer start(int port) throws IOException, GeneralSecurityException {
		HttpsServer server = https(port);
		server.createContext("/v1/public/yql", exchange -> {
			String query = "";
			for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
				if (param.startsWith("q=")) {
					query = URLDecoder.decode(param.substring(2), "UTF-8");
				}
			}
			byte[] body = answer(query).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String answer(String query) {
		Matcher place = PLACE.matcher(query);
		Matcher weather = WEATHER.matcher(query);
		for (Object[] row : PLACES) {
			if (place.find(0) && Math.abs(Double.parseDouble(place.group(1)) - (Double) row[1]) < 0.5
					&& Math.abs(Double.parseDouble(place.group(2)) - (Double) row[2]) < 0.5) {
				return "{\"query\":{\"count\":1,\"results\":{\"Result\":{\"city\":\"" + row[0] + "\",\"woeid\":\"" + row[3] + "\"}}}}";
			}
			if (weather.find(0) && weather.group(1).equals(row[3])) {
				return "{\"query\":{\"count\":1,\"results\":{\"channel\":{\"item\":{\"condition\":{\"temp\":\"" + row[4]
						+ "\",\"text\":\"" + row[5] + "\"}}}}}}";
			}
		}
		return "{\"query\":{\"count\":0,\"results\":null}}";
	}
}
