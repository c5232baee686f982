package com.ralmelix.livemark.home.filter;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.parse.Resource;
import com.garvivel.engine.Engine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * Filtering request to handle search engine image search URLs.
 *
 */
public class SearchEngineRewriter {
	/** Logger for this class. */
	protected static final Logger log = Engine.LOG;

	/** The URL is not a image search URL. */
	public static final int NONE = 0;

	/** The search engine is MSN. */
	public static final int MSN = 1;

	/** The search engine is LYCOS. */
	public static final int LYCOS = 2;

	/** The search engine is Yahoo Image Search. */
	public static final int YAHOO = 3;

	/** The search engine is Google Image Search. */
	public static final int GOOGLE = 4;

	/** The search engine is AltaVista. */
	public static final int ALTAVISTA = 5;

	/** The search engine is EXALEAD. */
	public static final int EXALEAD = 6;

	/** Cookie sent with HTTP requests. */
	private String cookie = null;

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Gets the filtered content for the given URL. If this URL does reference a
	 * image search query then the associated image is retrieved, otherwise null is
	 * returned.
	 *
	 * @param url
	 *            the URL of the request to transform.
	 *
	 * @return the filtered content or a null result if the filter matches no
	 *         content for this request.
	 */
	public Resource fetchSearchImage(URL url) throws IOException {
		Resource filtered = null;
		// detectEngine returns NONE for null or unmatched URLs. rewriteUrl throws on NONE, so it
		// is only reached for a known engine.
		int engine = detectEngine(url);
		if (engine != NONE) {
			URL imageUrl = rewriteUrl(url, engine);
			if (imageUrl != null) {
				filtered = fetchUrl(imageUrl);
			}
		}
		return filtered;
	}

	/**
	 * Fetches the requested URL.
	 *
	 * @throws IOException
	 */
	public Resource fetchUrl(URL url) throws IOException {
		// A new fetcher per call, carrying this rewriter's cookie. It returns null for protocols
		// other than file, http and https.
		UrlFetcher fetch = new UrlFetcher(url);
		fetch.setCookie(getCookie());
		return fetch.fetch();
	}

	/**
	 * Detects the image search engine corresponding to the given URL.
	 *
	 * @param url
	 *            the target URL.
	 *
	 * @return an engine identifier (either {@link SearchEngineRewriter#NONE},
	 *         {@link SearchEngineRewriter#MSN},
	 *         {@link SearchEngineRewriter#GOOGLE},
	 *         {@link SearchEngineRewriter#YAHOO},
	 *         {@link SearchEngineRewriter#LYCOS}) indicating if the URL is
	 *         targeting an image search engine and which one.
	 */
	public static int detectEngine(URL url) {
		// Hosts are tested by substring and the first matching branch wins. A host containing
		// "google." is never tested against the later engines, even when its path does not match.
		int engine = NONE;

		if (url != null) {
			String host = url.getHost();
			if (host != null) {
				if (host.contains("google.")) {
					String path = url.getPath();
					if (path != null && path.endsWith("/images")) {
						engine = GOOGLE;
					} else {
						String query = url.getQuery();
						// Video searches (tbm=vid) are treated as Google image searches too.
						if (query != null && (query.contains("tbm=isch") || (query.contains("tbm=vid")))) {
							engine = GOOGLE;
						}
					}
				} else if (host.contains("exalead.")) {
					String query = url.getQuery();
					if (query != null && query.contains("action=imageSearch")) {
						engine = EXALEAD;
					}
				} else if (host.contains("search.msn.")) {
					String path = url.getPath();
					if (path != null && path.startsWith("/images/")) {
						engine = MSN;
					}
				} else if (host.contains(".altavista.com")) {
					String path = url.getPath();
					if (path != null && path.startsWith("/image/")) {
						engine = ALTAVISTA;
					}
				} else if (host.contains(".search.yahoo.")) {
					String path = url.getPath();
					// No leading slash is required, so any path ending in "images" matches, e.g.
					// /search/images.
					if (path != null && path.endsWith("images")) {
						engine = YAHOO;
					}
				} else if (host.contains(".lycos.")) {
					String query = url.getQuery();
					if (query != null && (query.contains("cat=image") || query.contains("cat=simage"))) {
						engine = LYCOS;
					}
				}
			}
		}

		return engine;
	}

	/**
	 * Rewrites the image search query to generate the URL pointing to the images
	 * list using the specified search engine.
	 *
	 * @param source
	 *            the target URL for which the rewriting is requested.
	 * @param engine
	 *            a search engine identifier (can be one of
	 *            {@link SearchEngineRewriter#MSN},
	 *            {@link SearchEngineRewriter#GOOGLE},
	 *            {@link SearchEngineRewriter#YAHOO},
	 *            {@link SearchEngineRewriter#LYCOS}).
	 */
	public static URL rewriteUrl(URL source, int engine) {
		if (source == null) {
			throw new IllegalArgumentException("image URI must not be null");
		}

		URL rewritten = null;
		// Every known engine either returns a URL or throws FormattedException, which is unchecked
		// since the rewrite methods declare nothing. NONE and unknown values throw
		// IllegalArgumentException.
		switch (engine) {
		case MSN:
			rewritten = rewriteMsn(source);
			break;
		case YAHOO:
			rewritten = rewriteYahoo(source);
			break;
		case LYCOS:
			rewritten = rewriteLycos(source);
			break;
		case GOOGLE:
			rewritten = rewriteGoogle(source);
			break;
		case EXALEAD:
			rewritten = rewriteExalead(source);
			break;
		case ALTAVISTA:
			rewritten = rewriteAltaVista(source);
			break;
		default:
			throw new IllegalArgumentException("Invalid search engine");
		}
		return rewritten;
	}

	/**
	 * Splits on '&' and then on the first '=': "q=a=b&x" gives {q="a=b"}, and x is dropped because
	 * it has no '='. A repeated key keeps its last value. Values stay percent-encoded as they
	 * appear in the source URL.
	 */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> properties = new HashMap<String, String>();
		if (query == null) {
			return properties;
		}
		StringTokenizer strk = new StringTokenizer(query, "&");
		while (strk.hasMoreTokens()) {
			String token = strk.nextToken();
			try {
				int index = token.indexOf('=');
				if (index != -1) {
					properties.put(token.substring(0, index), token.substring(index + 1));
				}
			} catch (IndexOutOfBoundsException e) {
				log.warn("Invalid query string {}", token);
			}
		}
		return properties;
	}

	/**
	 * Parameter order follows HashMap iteration and is therefore unspecified. Values are appended
	 * as they appear in the source URL.
	 */
	private static String buildQuery(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (String param : params.keySet()) {
			String value = params.get(param);
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(param);
			query.append('=');
			query.append(value);
		}
		return query.toString();
	}

	/**
	 * Adds the query as it is: the URI constructor would quote each '%' of its escapes again.
	 */
	private static URL withQuery(URI uri, String query) throws MalformedURLException {
		return new URL(query != null ? uri + "?" + query : uri.toString());
	}

	/**
	 * Rewrite the URI of an image search query to get the image search results of a
	 * MSN image search.
	 *
	 * @param source
	 *            the URI that contains an image search query.
	 *
	 * @return an URI corresponding to the image search result list of a MSN image
	 *         search.
	 */
	private static URL rewriteMsn(URL source) {
		// Search for parameters
		Map<String, String> property = parseQuery(source.getQuery());

		// Fill property map with required values
		HashMap<String, String> params = new HashMap<String, String>();
		String q = null;

		// Only q survives; every other MSN parameter is dropped.
		if ((q = (String) property.get("q")) != null) {
			params.put("q", q);
		}

		String query = buildQuery(params);

		// Build the URI.
		try {
			// The source host is kept. The scheme is always http, even for an https source, and
			// port 80 is written into the URL.
			return withQuery(new URI("http", null, source.getHost(), 80, "/results.aspx", null, null), query);
		} catch (Exception e) {
			throw new FormattedException("Unable to create URI", e);
		}

	}

	/**
	 * Rewrite the URI of an image search query to get the image search results of a
	 * Lycos image search.
	 *
	 * @param source
	 *            the URI that contains an image search query.
	 *
	 * @return an URI corresponding to the image search result list of a Lycos image
	 *         search.
	 */
	private static URL rewriteLycos(URL source) {
		// Search for parameters
		Map<String, String> property = parseQuery(source.getQuery());

		// Fill property map with required values
		HashMap<String, String> params = new HashMap<String, String>();
		String q = null;

		// Only the Lycos parameters listed here are copied; all others are dropped.
		if ((q = (String) property.get("query")) != null) {
			params.put("query", q);
		}

		String s = null;

		if ((s = (String) property.get("loc")) != null) {
			params.put("loc", s);
		}

		if ((s = (String) property.get("adf")) != null) {
			params.put("adf", s);
		}

		if ((s = (String) property.get("family")) != null) {
			params.put("family", s);
		}

		// tab and cat are not copied. Their presence forces tab=web and cat=loc, turning the image
		// search into a web search.
		if ((s = (String) property.get("tab")) != null) {
			params.put("tab", "web");
		}

		if ((s = (String) property.get("cat")) != null) {
			params.put("cat", "loc");
		}

		if ((s = (String) property.get("o_domain")) != null) {
			params.put("o_domain", s);
		}

		if ((s = (String) property.get("matchmode")) != null) {
			params.put("matchmode", s);
		}

		if ((s = (String) property.get("SITE")) != null) {
			params.put("SITE", s);
		}

		String query = buildQuery(params);
		// Build the URI.
		try {
			return withQuery(new URI("http", null, source.getHost(), 80, source.getPath(), null, null), query);
		} catch (Exception e) {
			throw new FormattedException("Unable to create URI", e);
		}

	}

	/**
	 * Rewrite the URI of an image search query to get the image search results of a
	 * Yahoo image search.
	 *
	 * @param source
	 *            the URI that contains an image search query.
	 *
	 * @return an URI corresponding to the image search result list of a Yahoo image
	 *         search.
	 */
	private static URL rewriteYahoo(URL source) {
		// Auto detect server
		String server = "search.yahoo.com";

		String currentServer = source.getHost();
		if (currentServer != null) {
			if (!currentServer.startsWith("images")) {
				int index = currentServer.indexOf('.');
				if (index > 0) {
					server = currentServer.substring(0, index) + "." + server;
				}
			}
		}
		// Search for parameters
		Map<String, String> property = parseQuery(source.getQuery());

		// Fill property map with required values
		HashMap<String, String> params = new HashMap<String, String>();
		String s = null;

		// p wins: va, ve, vp and vo are copied only when p is absent.
		if ((s = (String) property.get("p")) != null) {
			params.put("p", s);
		} else {
			if ((s = (String) property.get("va")) != null)
				params.put("va", s);
			if ((s = (String) property.get("ve")) != null)
				params.put("ve", s);
			if ((s = (String) property.get("vp")) != null)
				params.put("vp", s);
			if ((s = (String) property.get("vo")) != null)
				params.put("vo", s);
		}

		// Fill property map with required values

		if ((s = (String) property.get("ei")) != null)
			params.put("ei", s);

		if ((s = (String) property.get("fr")) != null)
			params.put("fr", s);

		if ((s = (String) property.get("vst")) != null)
			params.put("vst", s);

		if ((s = (String) property.get("vm")) != null)
			params.put("vm", s);

		String query = buildQuery(params);

		// Build the URI.
		try {
			// Keeps the source host and replaces the path with /search.
			return withQuery(new URI("http", null, source.getHost(), 80, "/search", null, null), query);
		} catch (Exception e) {
			throw new FormattedException("Unable to create URI", e);
		}
	}

	/**
	 * Rewrite the URI of an image search query to get the image search results of a
	 * Google image search.
	 *
	 * @param source
	 *            the URI that contains an image search query.
	 *
	 * @return an URI corresponding to the image search result list of a Google
	 *         image search.
	 */
	private static URL rewriteGoogle(URL source) {
		// Auto detect server
		String server = "www.google.com";

		String currentServer = source.getHost();
		if (currentServer != null) {
			int index = currentServer.lastIndexOf('.');
			if (index > 0 && index + 1 < currentServer.length()) {
				server = "www.google." + currentServer.substring(index + 1);
			}
		}

		// Search for parameters
		Map<String, String> property = parseQuery(source.getQuery());

		// Fill property map with required values
		HashMap<String, String> params = new HashMap<String, String>();
		String s = null;

		// q wins: the as_* fields are copied only when q is absent.
		if ((s = (String) property.get("q")) != null) {
			params.put("q", s);
		} else {
			if ((s = (String) property.get("as_q")) != null)
				params.put("as_q", s);
			if ((s = (String) property.get("as_eq")) != null)
				params.put("as_eq", s);
			if ((s = (String) property.get("as_epq")) != null)
				params.put("as_epq", s);
			if ((s = (String) property.get("as_oq")) != null)
				params.put("as_oq", s);
		}

		// Fill property map with required values

		if ((s = (String) property.get("hl")) != null)
			params.put("hl", s);

		if ((s = (String) property.get("lr")) != null)
			params.put("lr", s);

		if ((s = (String) property.get("as_sitesearch")) != null)
			params.put("as_sitesearch", s);

		if ((s = (String) property.get("safe")) != null)
			params.put("safe", s);

		String query = buildQuery(params);

		// Build the URI.
		try {
			// Uses the derived google host, not the source host.
			return withQuery(new URI("http", null, server, 80, "/search", null, null), query);
		} catch (Exception e) {
			throw new FormattedException("Unable to create URI", e);
		}
	}

	/**
	 * Rewrite the given URL to get the image search results of a Exalead search.
	 *
	 * @param source
	 *            the URL that contains an image search query.
	 *
	 * @return an URL corresponding to the image search result list of a EXALEAD
	 *         search.
	 */
	private static URL rewriteExalead(URL source) {
		String server = "www.exalead.fr";

		// Get parameters
		Map<String, String> property = parseQuery(source.getQuery());

		// Fill property map with required values
		HashMap<String, String> params = new HashMap<String, String>();
		String s = null;

		// action is forced to search, replacing the action=imageSearch that identified the
		// request.
		params.put("action", "search");

		if ((s = (String) property.get("q")) != null)
			params.put("q", s);

		String query = buildQuery(params);

		// Build the URI.
		try {
			return withQuery(new URI("http", null, server, -1, "/search", null, null), query);
		} catch (Exception e) {
			throw new FormattedException("Unable to create URI", e);
		}
	}

	/**
	 * Rewrite the given URL to get the image search results of a AltaVista search.
	 *
	 * @param source
	 *            the URL that contains an image search query.
	 *
	 * @return an URL corresponding to the image search result list of a AltaVista
	 *         search.
	 */
	private static URL rewriteAltaVista(URL source) {

		// Build the URI.
		try {
			// The whole query is passed through unchanged. Only the host is kept, and the path is
			// replaced.
			return withQuery(new URI("http", null, source.getHost(), 80, "/web/results", null, null), source.getQuery());
		} catch (Exception e) {
			throw new FormattedException("Unable to create URI", e);
		}
	}
}
