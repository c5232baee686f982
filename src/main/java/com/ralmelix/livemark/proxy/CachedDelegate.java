/*
 * Answers with a fixed body given at construction, after the default header. handleRequest decides
 * the outcome: a test URL, or a host outside the configured whitelist, marks the message blocked,
 * while any other URL clears allowed, so later handleHeaders calls return false.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.UrlComposer;
import com.b.component.ComponentManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends a pre-set response.
 *
 */
public class CachedDelegate extends AbstractProxyDelegate {

	private byte[] responseBody;

	/**
	 * Starts true, and only handleRequest changes it, always to false, so it stays false for this
	 * instance once a whitelisted request has passed.
	 */
	private boolean allowed = true;

	public CachedDelegate(ComponentManager context, byte[] customResponseBody) {
		super(context);
		responseBody = customResponseBody;
	}

	@Override
	public byte[] getResponseBody() {
		return responseBody;
	}

	@Override
	public byte[] getHeaders() {
		return ErrorPages.defaultResponse;
	}

	@Override
	public boolean handleHeaders(byte[] buffer) {
		return allowed;
	}

	@Override
	public void handleRequest(HttpMessage2 message) {
		final String uri = message.getUrlText();
		try {
			final URL requestUrl = UrlComposer.toUrl(uri);
			// Test URLs are not exempted even when their host is whitelisted
			if (HostFilter.isTestUrl(requestUrl) || !HostFilter.isWhitelistedHost(requestUrl.getHost())) {
				message.setBlocked(true);
			} else {
				allowed = false;
			}
		}
		catch (MalformedURLException e) {
			// A URI that cannot be parsed ends handling with an exception that names the URI.
			throw new FormattedException("Error when parsing URI \"" + uri + "\"", e);
		}
	}

	@Override
	public boolean handleBody(byte[] buffer) {
		return true;
	}

}
