package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.UserScopedService;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.b.component.ComponentManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A {@link Mapper} returning a {@link ProxyHandler} depending on the client's personal black/white
 * list settings.
 * <p>
 * Once a client profile is found, if the profile is using a black/white list, the request
 * {@code URL} is matched against it, if the {@code URL} matches, then a {@link ListDelegate} is
 * returned, else, the request is mapped by the parent mapper
 */
public class UrlFilterRouter extends AbstractFilterRouter<UrlFilterList> {
    private final CustomListsManager customLists;

    public UrlFilterRouter(Mapper<HttpMessage2, ProxyHandler> fallback,
                           ComponentManager manager) {
        super(fallback, manager);
        this.customLists = manager.getComponent(CustomListsManager.class);
    }

    @Override
    protected UserScopedService<UrlFilterList> createStore() {
        return customLists;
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
        // Stays NO_HANDLER (null) until a personal list matches.
        ProxyHandler delegate = fallback();
        UrlFilterList filterList = lookup(msg);
        if (filterList != null) {
            if (filterList.isUse()) {
                try {
                    URI uri = msg.getUrl().toURI();
                    // A blocked match and an allowed match both go to a ListDelegate that wraps
                    // the parent's delegate.
                    if (filterList.isBlocked(uri) || filterList.isAllowed(uri)) {
                        delegate = new ListDelegate(getContext());
                    }
                } catch (URISyntaxException ignore) {
                    LOG.warn("failed to parse URL");
                }
            }
        }
        // No profile, an unused list or no match all continue with the parent mapper.
        if (delegate == NO_HANDLER) {
            delegate = super.map(msg);
        }
        return delegate;
    }
}
