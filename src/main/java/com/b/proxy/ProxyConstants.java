package com.b.proxy;

/**
 * Interface grouping attibute keys and defaults.
 */
public interface ProxyConstants {

    String loopbackHost = "127.0.0.1";

    /**
     * Alias of the loopback address; both constants resolve to the same string.
     */
    String localHost = loopbackHost;

    /** The port the proxy is listening on. */
    int proxyPort = 4343;

    /** The port the HTTPS proxy is listening on. */
    int httpsProxyPort = 4350;

    /** The prefix use to regroup proxy property keys. */
    String PROXY_PROPERTY_PREFIX = "com.garvivel.parental.home.proxy";

    /** The proxy filter property key. */
    String FILTER_PROPERTY = PROXY_PROPERTY_PREFIX + ".filter";

    /** The proxy configuration property key. */
    String CONFIGURATION_PROPERTY = PROXY_PROPERTY_PREFIX + ".configuration";

    /** The proxy user property key. */
    String USER_PROPERTY = PROXY_PROPERTY_PREFIX + ".user";

    /** The proxy password property key. */
    String PASSWORD_PROPERTY = PROXY_PROPERTY_PREFIX + ".password";

    /** The proxy timeout property. */
    String TIMEOUT_PROPERTY = PROXY_PROPERTY_PREFIX + ".timeout";

    /** The size of the proxy read buffer. */
    int bufferSize = 0x10;
}
