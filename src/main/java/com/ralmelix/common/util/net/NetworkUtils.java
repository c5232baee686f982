package com.ralmelix.common.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL connections with timeouts.
 */
public class NetworkUtils {

	/**
	 * Opens (without connecting) a connection to the URL with the given connect and read timeouts.
	 */
	public static URLConnection openConnection(URL url, long connectTimeoutMs, long readTimeoutMs) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout((int) connectTimeoutMs);
		connection.setReadTimeout((int) readTimeoutMs);
		return connection;
	}

	/**
	 * Releases an HTTP connection.
	 */
	public static void close(URLConnection connection) {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}
}
