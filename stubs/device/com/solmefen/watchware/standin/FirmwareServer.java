/*
 * Stand-in for the firmware server, which can't be had here: serves the files of the folder it is
 * given over HTTPS, with their lengths; a file it lacks is a 404.
 */
package com.solmefen.watchware.standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

public class FirmwareServer {
	public static HttpsServer start(final File folder, int port) throws IOException, GeneralSecurityException {
		HttpsServer server = WeatherServer.https(port);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
