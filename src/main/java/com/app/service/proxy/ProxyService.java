/*
 * Component that starts the HTTPS proxy when the framework starts it and stops it on shutdown. The
 * proxy is created only when the configuration attribute provides an alternate host and port. It
 * runs on its own non-daemon thread, so it keeps the JVM alive until stop is called.
 */
package com.app.service.proxy;

import com.b.component.BaseComponent;
import com.b.proxy.ProxyConfiguration;

public class ProxyService extends BaseComponent {
    private HttpsProxyServer secondaryProxy;
    private HttpsProxyServer proxy;

    @Override
    public void start() {
        super.start();

        ProxyConfiguration config = (ProxyConfiguration) getManager().getAttribute("com.garvivel.parental.home.proxy.configuration");

        if (config.hasAltHostAndPort()) {

            proxy = new HttpsProxyServer(config.getAltHost(), config.getAltPort(), getManager());

            Thread thread = new Thread(proxy, "Https Proxy Thread");
            thread.setDaemon(false);
            thread.start();
        }
    }

    @Override
    public boolean stop() {

        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }

        if (secondaryProxy != null) {
            secondaryProxy.stop();
            secondaryProxy = null;
        }

        return super.stop();
    }
}
