package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.ResourceMapper;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.b.component.ComponentManager;

/**
 * Abstract {@link ProxyHandler} router returning {@code null} when no {@link ProxyHandler}
 * is found.
 */
public abstract class AbstractFilterRouter<T extends ProfileEntity> extends ResourceMapper<HttpMessage2, ProxyHandler, T> {
    /**
     * Being null, NO_HANDLER comparisons are null checks, and subclasses use it to mean that no
     * handler has been chosen yet.
     */
    public static final ProxyHandler NO_HANDLER = null;

    protected AbstractFilterRouter(Mapper<HttpMessage2, ProxyHandler> mapper,
                                   ComponentManager manager) {
        super(mapper, manager);
    }

    /**
     * @return {@code null} if no {@link ProxyHandler} can be found
     */
    @Override
    protected ProxyHandler fallback() {
        // Routers start from this value and replace it only when their own settings apply.
        return NO_HANDLER;
    }
}
