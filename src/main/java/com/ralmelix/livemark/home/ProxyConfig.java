/*
 * Configuration subclass that registers defaults for proxy, admin and dictionary keys and reads
 * values through the inherited getString and getInt lookups. load and resolveFile find the
 * settings file, first as a path on disk and then as a classpath resource. toConnectionConfig
 * builds a ProxyConfiguration from four private getters. When proxyEnabled is false, those getters
 * ignore the stored settings and return the ProxyConstants loopback host and ports. Both
 * constructors call applyDefaults, so the defaults are in place however the object was built.
 */
package com.ralmelix.livemark.home;

import com.ralmelix.util.MiscUtils;
import com.ralmelix.util.config.Configuration;
import com.b.proxy.ProxyConfiguration;
import com.b.proxy.ProxyConstants;
import com.b.util.IoUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ProxyConfig extends Configuration {
    public static final String CLASS_NAME = Configuration.class.getName();
    /**
     * Starts as MiscUtils.isUserMode() for each instance. setProxyEnabled can change it, and it is
     * read again on every toConnectionConfig call.
     */
    private boolean proxyEnabled = MiscUtils.isUserMode();

    private static final String PROXY_HOST_KEY = "garvivel.proxy.host";
    private static final String PROXY_PORT_KEY = "garvivel.proxy.port";
    private static final String HTTPS_PROXY_HOST_KEY = "garvivel.proxy.https.host";
    private static final String HTTPS_PROXY_PORT_KEY = "garvivel.proxy.https.port";
    public static final String ADMIN_PORT_KEY = "garvivel.admin.port";
    public static final String ADMIN_HOST_KEY = "garvivel.admin.host";
    private static final String DICTIONARIES_ROOT_KEY = "livemark.dictionaries.root";

    public static ProxyConfig load(String conf) {
        File confFile = resolveFile(conf);
        return confFile != null ? new ProxyConfig(confFile) : null;
    }

    /**
     * Only a relative name that does not exist on disk is looked up on the classpath. An absolute
     * path or an existing file is returned as given, and so is a relative name that is also
     * missing as a resource.
     */
    public static File resolveFile(String arg) {
        File confFile = new File(arg);
        if (!confFile.isAbsolute() && !confFile.exists()) {
            URL conf = ProxyConfig.class.getClassLoader().getResource(arg);
            if (conf != null)
                confFile = IoUtils.toFile(conf);
        }
        return confFile;
    }

    // =============================================
    // CONSTRUCTION
    // =============================================

    public ProxyConfig() {
        applyDefaults();
    }

    public ProxyConfig(File rootDir) {
        super(rootDir);

        applyDefaults();
    }

    /**
     * With proxying disabled, the stored host is ignored and the loopback host is used. A
     * configured value therefore matters only when proxying is enabled.
     */
    private String proxyHost() {
        if (proxyEnabled)
            return getString(PROXY_HOST_KEY);
        else
            return ProxyConstants.loopbackHost;
    }

    private int proxyPort() {
        if (proxyEnabled)
            return getInt(PROXY_PORT_KEY);
        else
            return ProxyConstants.proxyPort;
    }

    private String httpsProxyHost() {
        if (proxyEnabled)
            return getString(HTTPS_PROXY_HOST_KEY);
        else
            return ProxyConstants.loopbackHost;
    }

    private int httpsProxyPort() {
        if (proxyEnabled)
            return getInt(HTTPS_PROXY_PORT_KEY);
        else
            return ProxyConstants.httpsProxyPort;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getAdminHost() {
        return getString(ADMIN_HOST_KEY);
    }

    public int getAdminPort() {
        return getInt(ADMIN_PORT_KEY);
    }

    public String getDictionariesRoot() {
        return getString(DICTIONARIES_ROOT_KEY);
    }

    /**
     * Runs in both constructors after the superclass constructor, handing these values to
     * registerDefaults. The dictionaries root defaults to the relative name data, and the admin
     * host defaults to the loopback host.
     */
    private void applyDefaults() {
        Map<String, Object> defs = new HashMap<String, Object>();
        defs.put(PROXY_HOST_KEY, ProxyConstants.loopbackHost);
        defs.put(PROXY_PORT_KEY, ProxyConstants.proxyPort);
        defs.put(HTTPS_PROXY_HOST_KEY, ProxyConstants.loopbackHost);
        defs.put(HTTPS_PROXY_PORT_KEY, ProxyConstants.httpsProxyPort);
        defs.put(ADMIN_PORT_KEY, 25680);
        defs.put(ADMIN_HOST_KEY, ProxyConstants.loopbackHost);
        defs.put(DICTIONARIES_ROOT_KEY, "data");

        registerDefaults(defs);
    }

    /**
     * Each call reads proxyEnabled and the stored values afresh, so a later setProxyEnabled
     * affects only configs built after it.
     */
    public ProxyConfiguration toConnectionConfig() {
        return new ProxyConfiguration(proxyHost(), proxyPort(),
                httpsProxyHost(), httpsProxyPort());
    }
}
