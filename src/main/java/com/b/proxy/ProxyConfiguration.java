/*
 * Holds an immutable proxy host and port and an optional alternate host and port; each pair counts
 * as set only when both parts are valid.
 */
package com.b.proxy;

import com.b.util.StringUtils;

public class ProxyConfiguration {

    private final String host;

    private final int port;

    private final String altHost;

    private final int altPort;

    public ProxyConfiguration() {
        // Both pairs are unset here, so both has checks return false.
        this(null, 0, null, 0);
    }

    public ProxyConfiguration(String host, int port) {
        this(host, port, null, 0);
    }

    public ProxyConfiguration(String host, int port, String altHost, int altPort) {
        super();
        this.host = host;
        this.port = port;
        this.altHost = altHost;
        this.altPort = altPort;
    }

    public boolean hasHostAndPort() {
        // Requires a non-null, non-empty host and a positive port; for example, a host with port 0
        // still returns false.
        return !StringUtils.isNullOrEmpty(host) && port > 0;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean hasAltHostAndPort() {
        return !StringUtils.isNullOrEmpty(altHost) && altPort > 0;
    }

    public String getAltHost() {
        return altHost;
    }

    public int getAltPort() {
        return altPort;
    }

    @Override
    public String toString() {
        return "ProxyConfiguration { \"" + host + "\", " + port + ", \"" + altHost + "\", " + altPort + " }";
    }
}
