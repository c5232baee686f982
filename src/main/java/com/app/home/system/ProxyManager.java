package com.app.home.system;

import com.b.component.Component2;
import com.b.component.ManagedComponent;
import com.b.proxy.ProxyConfiguration;
import com.b.proxy.ProxyConstants;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.edition.EditionService;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;

/**
 * The component that sends "com.garvivel.proxy-setting.did-change", which HelperServer relays to
 * the desktop helpers. It points the computer's web proxy at the service (the published
 * {@link ProxyConfiguration}) while protection is on, and resets it when protection is switched
 * off and when the service stops.
 */
public class ProxyManager extends ManagedComponent {

    private final NotificationCenter.Observer statusListener = new NotificationCenter.Observer() {
        @Override
        public void onNotification(Notification notification) {
            setProxySettings((Boolean) notification.getUserInfo().get("status"));
        }
    };

    @Override
    public void start() {
        super.start();
        NotificationCenter.getInstance().addObserver(statusListener, "CPGarvivelStatusDidChange",
                requireComponent(EditionService.class));
    }

    /**
     * The protection status is known once the edition service, registered after this component,
     * has started.
     */
    @Override
    public void onStateChanged(Component2 component, ComponentState state) {
        super.onStateChanged(component, state);
        if (state == ComponentState.STARTED && component instanceof EditionService)
            setProxySettings(((EditionService) component).isRunning());
    }

    @Override
    public boolean stop() {
        setProxySettings(false);
        return super.stop();
    }

    @Override
    public void destroy() {
        NotificationCenter.getInstance().removeObserver(statusListener);
        super.destroy();
    }

    /**
     * Sets the proxy settings from the published configuration, or clears them (no configuration).
     */
    protected void setProxySettings(boolean protect) {
        ProxyConfiguration configuration = protect
                ? (ProxyConfiguration) getManager().getAttribute(ProxyConstants.CONFIGURATION_PROPERTY) : null;
        // true: the macOS handler applies the given settings; a null configuration clears them
        boolean done = HomeUtils.setProxySettings(configuration, true);
        log.debug("Proxy settings {}: {}", configuration, done);
        NotificationCenter.getInstance().postNotification("com.garvivel.proxy-setting.did-change", this);
    }
}
