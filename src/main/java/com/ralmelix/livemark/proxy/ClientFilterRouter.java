package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.b.component.ComponentManager;

/**
 * A {@link Mapper} returning a {@link ProxyHandler} depending on the clients's global
 * filtering settings.
 */
public class ClientFilterRouter extends AbstractFilterRouter<FilterSettings> {
    /**
     * Taken from the manager once, at construction; createStore always returns this same instance.
     */
    private FilteringService filteringService;

    public ClientFilterRouter(Mapper<HttpMessage2, ProxyHandler> fallback,
                              ComponentManager manager) {
        super(fallback, manager);
        this.filteringService = manager.getComponent(FilteringService.class);
    }

    @Override
    protected FilteringService createStore() {
        return filteringService;
    }

    /**
     * Get the appropriate {@link ProxyHandler} for {@code msg}, depending on the client's filtering
     * settings
     *
     * @param msg a http msg.
     * @return a {@link ProxyHandler} or {@code null}.
     */
    @Override
    public ProxyHandler map(HttpMessage2 msg) {
        // Missing settings and disabled settings both give fallback(), which is NO_HANDLER (null).
        // Only enabled settings reach the parent mapper.
        ProxyHandler delegate = fallback();
        FilterSettings settings = lookup(msg);
        if (settings != null) {
            if (settings.isEnabled()) {
                delegate = super.map(msg);
            }
        }
        return delegate;
    }
}
