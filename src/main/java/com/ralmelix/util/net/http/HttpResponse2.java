package com.ralmelix.util.net.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parsed header block of an HTTP request or response: the first line and the header fields.
 */
public class HttpResponse2 {

	private String methodName;
	private String path;
	private int statusCode = -1;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * Parses the header block found in {@code len} bytes of {@code buf} from {@code off}. Lines end
	 * with CRLF or LF; the first empty line ends the block.
	 */
	public HttpResponse2(byte[] buf, int off, int len) {
		String[] lines = new String(buf, off, len, StandardCharsets.UTF_8).split("\r?\n", -1);
		String[] first = lines[0].trim().split(" +", 3);
		if (first[0].startsWith("HTTP/")) {
			if (first.length > 1) {
				try {
					statusCode = Integer.parseInt(first[1]);
				} catch (NumberFormatException e) {
					// leaves -1
				}
			}
		} else if (first[0].length() > 0) {
			methodName = first[0];
			path = first.length > 1 ? first[1] : "";
		}
		for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
				// The first occurrence of a field wins.
				if (!headers.containsKey(name))
					headers.put(name, lines[i].substring(colon + 1).trim());
			}
		}
	}

	/**
	 * Returns the value of the named field, the name compared ignoring case, or null.
	 */
	public String getHeader(String name) {
		return headers.get(name.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Returns the request method, or null for a response.
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Returns the raw request target, or null for a response.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the response status code, or -1 for a request.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * A response has a body unless its status is 1xx, 204 or 304 or it announces a length of 0. A
	 * request has one when it announces a length above 0 or a transfer encoding.
	 */
	public boolean hasBody() {
		String length = getHeader("content-length");
		if ("0".equals(length))
			return false;
		if (methodName != null)
			return length != null || getHeader("transfer-encoding") != null;
		return statusCode >= 200 && statusCode != 204 && statusCode != 304;
	}

	/**
	 * Returns the type named by the Content-Type field, or null when the field is absent.
	 */
	public MimeType getContentType() {
		String type = getHeader("content-type");
		return type != null ? new MimeType(type) : null;
	}

	/**
	 * Returns the Authorization field, or null when the message has none.
	 */
	public HttpAuthorization getAuthorization() {
		String value = getHeader("authorization");
		return value != null ? new HttpAuthorization(value) : null;
	}
}
