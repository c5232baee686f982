/*
 * Decides whether a request skips filtering. If the request URL, or its referer, is a product URL,
 * the fallback handles it; anything else goes to super.map. A product URL has a host in a fixed
 * set of domains or in the configured whitelist, but test URLs and search or xag hosts of the
 * fixed domains are excluded. CachedDelegate also uses the static test-URL and whitelist checks to
 * decide blocking.
 */
package com.ralmelix.livemark.proxy;

import app.annotation.Nullable;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.net.http.HttpAuthorization;
import com.ralmelix.livemark.home.FallbackMapper;
import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.UrlComposer;
import com.b.component.ComponentManager;
import com.jalnedor.resources.ResourceManager;
import com.garvivel.core.CoreResources;
import com.b.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Determines if a host should be filtered or not.
 */
public class HostFilter extends FallbackMapper {

	protected static final ResourceManager productConfig = CoreResources.resources;

	/**
	 * Filled on first use from the comma-separated product.hosts.whitelist value. It becomes an
	 * empty array when the key is absent, so the configuration is read only the first time.
	 */
	private static String[] whitelistHosts;

	public HostFilter(Mapper parent, ComponentManager context) {
		super(parent, context);
	}

	private static String[] getWhitelistHosts() {
		if(whitelistHosts == null) {
			String whitelistHostConfig = productConfig.getString("product.hosts.whitelist");
			if (null != whitelistHostConfig) {
				whitelistHosts = whitelistHostConfig.split(",");
			}
			else {
				whitelistHosts = new String[0];
			}
		}
		return whitelistHosts;
	}

	/**
	 * Returns true if the host is one of the configured whitelisted hosts or lies within one of their domains.
	 *
	 * @param host the host name.
	 * @return true if the host is authorized.
	 */
	protected static boolean isWhitelistedHost(@Nullable String host) {
		if (host != null) {
			for (String keyword : getWhitelistHosts()) {
				if (isHostInDomain(host, keyword)) return true;
			}
		}
		return false;
	}

	private static boolean isHostInDomain(String host, String domain) {
		if (domain.startsWith(".")) {
			return host.endsWith(domain);
		}
		return host.equals(domain) || host.endsWith("." + domain);
	}

	protected static boolean isTestUrl(URL url) {
		return url.getHost().endsWith("filter-service.example") && url.getPath().startsWith("/tests");
	}

	private boolean isAllowedRequest(HttpMessage2 request) throws MalformedURLException {
		// Get referer host and check if is allowed
		URL url = request.getUrl();
		String referer = request.getHeader("referer");
		HttpAuthorization authorization = request.getResponse().getAuthorization();
		return isAllowedUrl(url, referer, authorization);
	}

	public static boolean isAllowedUrl(URL url, String referer, HttpAuthorization authorization) throws MalformedURLException{
		// The referer is parsed only when it is non-empty; a malformed referer raises
		// MalformedURLException.
		return isProductUrl(url) || (!StringUtils.isNullOrEmpty(referer) && isProductUrl(UrlComposer.toUrl(referer)));
	}

	private static boolean isProductUrl(URL url) {
		final String host = url.getHost();
		boolean isProductHost = isHostInDomain(host, "filter-service.example") || isHostInDomain(host, "product-site.example") || isHostInDomain(host, "vendor-corp.example") || isHostInDomain(host, "paiement.cic-banques.fr");
		final boolean isAllowedHost = isProductHost || isWhitelistedHost(host);
		final boolean isTestHost = isTestUrl(url);
		final boolean isSearchHost = host.startsWith("search") || host.startsWith("recherche-");
		final boolean isXagHost = host.startsWith("xag.");
		// Test URLs and the search hosts of the product stay filtered
		return isAllowedHost && !isTestHost && (!isProductHost || !(isSearchHost || isXagHost));
	}

	public ProxyHandler delegateFor(HttpMessage2 request) {
		try {
			// A MalformedURLException from the request URL or the referer is rethrown as a
			// FormattedException that names the request.
			return isAllowedRequest(request) ? ((ProxyHandler) fallback()) : ((ProxyHandler) super.map(request));
		} catch (MalformedURLException e) {
			throw new FormattedException("Incorrect URL in " + request);
		}
	}

	@Override
	public Object map(Object request) {
		return delegateFor((HttpMessage2) request);
	}

}
