package com.ralmelix.livemark.home.filter;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.net.http.ConnectionFactory;
import com.ralmelix.util.net.http.MimeType;
import com.ralmelix.livemark.parse.Resource;
import com.garvivel.engine.Engine;
import com.b.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

/** Helper class for fetching URLs. */
public class UrlFetcher {
	/** Logger for this class. */
	protected static final Logger log = Engine.LOG;

	/** The URL to fetch. */
	private URL url = null;

	/** Connection timeout for HTTP connections. */
	private int connectTimeout = 60000;

	/** Read timeout for HTTP operations. */
	private int readTimeout = 10000;

	/** Cookie sent with HTTP requests. */
	private String cookie = null;

	/*************************************************************************
	 * >>> CONSTRUCTORS ********************************************************
	 * *********************
	 */

	/**
	 * Creates an UrlFetcher.
	 */
	public UrlFetcher(URL url) {
		this.url = url;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/*************************************************************************
	 * >>> RESOURCE HANDLING ***************************************************
	 * *********************
	 */

	/** Fetches the resource pointed by the referenced URL. */
	public Resource fetch() throws IOException {
		// Stays null for any protocol other than file, http or https, so callers get null rather
		// than an exception for, say, ftp.
		Resource resource = null;

		String protocol = url.getProtocol();
		if ("file".equals(protocol)) {
			resource = fetchFile();
		} else if ("http".equals(protocol)) {
			resource = fetchHttp(false);
		} else if ("https".equals(protocol)) {
			resource = fetchHttp(true);
		}

		return resource;
	}

	/** Fetches an URL resource from the file system. */
	private Resource fetchFile() throws IOException {
		InputStream in = null;
		File file;
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new FormattedException("Could not convert " + url + " into URI", e);
		}

		// Try to deal with the file as being either GZipped, ZIPed or flat
		FileInputStream fileIn = new FileInputStream(file);
		try {
			in = new GZIPInputStream(fileIn);
		} catch (IOException e) {
			fileIn.close();
			in = new ZipInputStream(new FileInputStream(file));
			// A file that is neither GZIP nor ZIP yields no entry here, so it is reopened as plain
			// bytes. For a ZIP, only the first entry's bytes are read below.
			if (((ZipInputStream) in).getNextEntry() == null) {
				in.close();
				in = new FileInputStream(file);
			}
		}

		try {
			byte[] contents = IoUtils.readBytes(in, true);
			// File content is always labelled text/html, whatever the file holds.
			return new Resource(new MimeType("text/html"), contents);
		} finally {
			in.close();
		}
	}

	/**
	 * Fetches an URL resource from a HTTP server.
	 *
	 * @param https
	 *            indicates if the URL uses HTTPS.
	 */
	private Resource fetchHttp(boolean https) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) ConnectionFactory.openConnection(url);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestProperty("User-Agent",
				"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7.10) Gecko/20050716 Firefox/4.0");
		if (getCookie() != null)
			connection.setRequestProperty("Cookie", getCookie());
		connection.connect();

		int responseCode = connection.getResponseCode();
		// Groups codes by hundreds: 404 / 100 = 4. getResponseCode returns -1 for a reply that is
		// not valid HTTP, and -1 / 100 = 0 falls to the default branch. 4xx and 5xx only log, and
		// their body is still read below.
		switch (responseCode / 100) {
		case 4:
			log.warn("HTTP 40x Error");
			break;
		case 5:
			log.warn("HTTP 50x Error");
			break;
		case 3:
			// The url field is overwritten, so each redirect is followed from the new target and
			// the same cookie is sent again.
			String location = connection.getHeaderField("location");
			try {
				url = new URL(url, location);
			} catch (MalformedURLException e) {
				throw new IOException("Invalid URL: " + location + " because of " + e);
			}
			// Released before recursing, since the redirected fetch opens its own connection.
			connection.disconnect();
			log.debug("Connection has disconnected: {}", connection);
			if ("https".equals(url.getProtocol())) {
				return fetchHttp(true);
			} else {
				return fetchHttp(false);
			}
		case 2:
		case 1:
			break;
		default:
			log.warn("HTTP Error");
			break;
		}

		byte[] data = null;
		try {
			InputStream in = null;

			// For 4xx and 5xx responses HttpURLConnection throws here, leaving data null so that
			// the error stream is read instead.
			try {
				in = connection.getInputStream();
				try {
					data = IoUtils.readBytes(in, true);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				log.error("Error while reading HTTP stream", e);
			}

			if (data == null && (in = connection.getErrorStream()) != null) {
				try {
					data = IoUtils.readBytes(in, true);
				} finally {
					in.close();
				}
			}
		} finally {
			// Runs whether or not reading succeeded, so the connection is released on every path.
			connection.disconnect();
		}

		if (data == null) {
			return null;
		} else {
			MimeType type = new MimeType(connection.getContentType());
			return new Resource(type, data);
		}
	}

	/*************************************************************************
	 * >>> TIME OUTS ** >>> ********************************************************
	 * *********************
	 */

	/**
	 * Indicates the read timeout for HTTP connections.
	 *
	 * @return the read timeout in milliseconds.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Specifies the read timeout for HTTP connections.
	 *
	 * @param timeout
	 *            the read timeout in milliseconds.
	 */
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	/**
	 * Indicates the connect timeout for HTTP connections.
	 *
	 * @return the connect timeout in milliseconds.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Specifies the connect timeout for HTTP connections.
	 *
	 * @param timeout
	 *            the connect timeout in milliseconds.
	 */
	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

}
