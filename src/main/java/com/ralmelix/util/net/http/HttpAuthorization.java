package com.ralmelix.util.net.http;

/**
 * The Authorization field of a request: its scheme and credentials as sent.
 */
public class HttpAuthorization {

	private final String value;

	public HttpAuthorization(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
