package com.ralmelix.util.net.http;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections that go straight to the server, so that fetches made inside the filter do not
 * come back through the filtering proxy.
 */
public class ConnectionFactory {

	private ConnectionFactory() {
	}

	public static URLConnection openConnection(URL url) throws IOException {
		return url.openConnection(Proxy.NO_PROXY);
	}
}
