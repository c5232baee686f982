/*
 * Picks a handler from the client's schedule settings. With no settings it returns the null
 * fallback. When the schedule is off, or the store reports the current time as allowed, it defers
 * to the parent mapper; otherwise it returns one shared delegate serving the time-exceeded page.
 * The store and the error pages are fetched from the component manager at construction.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.b.component.ComponentManager;

/**
 * A {@link Mapper} returning a {@link ProxyHandler} depending on the clients's time restriction
 * settings.
 *
 */
public class PolicyRouter extends AbstractFilterRouter<ScheduleSettings> {
    public CachedDelegate blockedDelegate;
    private final TimeRestrictionManager timeRestrictionManager;
    private final ErrorPages errorPages;

    protected ErrorPages getErrorPages() {
        return errorPages;
    }

    @Override
    protected TimeRestrictionManager createStore() {
        return timeRestrictionManager;
    }

    public PolicyRouter(Mapper<HttpMessage2, ProxyHandler> mapper,
                        ComponentManager manager) {
        super(mapper, manager);
        this.timeRestrictionManager = manager.getComponent(TimeRestrictionManager.class);
        this.errorPages = manager.getComponent(ErrorPages.class);
        // Built once per router, after errorPages is assigned, because getErrorPages reads that
        // field; every blocked request then shares this instance and its page bytes.
        blockedDelegate = new CachedDelegate(getContext(),
                getErrorPages().getTimeExceededPage().getContent());
    }

    @Override
    public ProxyHandler map(HttpMessage2 msg) {
        ProxyHandler handler = fallback();
        ScheduleSettings settings = lookup(msg);
        if (settings != null) {
            // For example, settings with use off skip the clock check and map normally, while use
            // on with isAllowedNow false yields blockedDelegate.
            if (!settings.isUse() || createStore().isAllowedNow(settings)) {
                handler = super.map(msg);
            } else {
                handler = blockedDelegate;
            }
        }
        return handler;
    }
}
