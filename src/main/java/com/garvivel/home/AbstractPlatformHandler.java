package com.garvivel.home;

import com.ralmelix.livemark.home.admin.net.FileTag;
import com.b.proxy.ProxyConfiguration;

import java.util.Collection;

public abstract class AbstractPlatformHandler implements
        HomeUtils.PlatformHandler {

    /**
     * Passes the proxy's host and alternate host to setProxy
     */
    @Override
    public boolean setProxySettings(ProxyConfiguration proxy, boolean reset) {
        int port = 0;
        String host = null;
        if (proxy != null && proxy.hasHostAndPort()) {
            host = proxy.getHost();
            port = proxy.getPort();
        }
        int altPort = 0;
        String altHost = null;
        if (proxy != null && proxy.hasAltHostAndPort()) {
            altHost = proxy.getAltHost();
            altPort = proxy.getAltPort();
        }
        return setProxy(host, port, altHost, altPort);
    }

    protected abstract boolean setProxy(String host, int port, String altHost, int altPort);

    /**
     * Indicates if application listing is supported.
     */
    @Override
    public boolean isApplicationListingSupported() {
        return false; // default for all others, can be overridden
    }

    /**
     * Application listing is not supported by default.
     */
    @Override
    public Collection<FileTag> getInstalledApplications() {
        return null;
    }
}
