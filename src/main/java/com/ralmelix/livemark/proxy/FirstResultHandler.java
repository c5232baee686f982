package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.FallbackMapper;
import com.ralmelix.livemark.home.Mapper;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.base.proxy.ProxyResolver;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Asks each registered ProxyResolver in turn and uses the first real answer, else the wrapped
 * mapper.
 */
public class FirstResultHandler extends FallbackMapper<HttpMessage2, ProxyHandler> {

    private Collection<ProxyResolver> handlers = new ArrayList<ProxyResolver>();

    public FirstResultHandler(Mapper<HttpMessage2, ProxyHandler> by, ComponentManager components) {
        super(by, components);

        // Resolvers are captured once at construction, in the order the manager returns their
        // handles.
        for (ComponentHandle<ProxyResolver> handle : components.getHandles(ProxyResolver.class)) {
            handlers.add(handle.getComponent());
        }
    }

    private ProxyHandler firstResult() {
        for (ProxyResolver handdler : handlers) {
            ProxyHandler result = handdler.resolve();
            // NOT_HANDLED is compared by reference, so a resolver must return that exact constant
            // to pass.
            if (result != ProxyResolver.NOT_HANDLED)
                return result;
        }
        return ProxyResolver.NOT_HANDLED;
    }

    /**
     * Returns the first handled result, else the fallback mapping.
     */
    @Override
    public ProxyHandler map(HttpMessage2 message) {

        ProxyHandler result = firstResult();
        if (result == ProxyResolver.NOT_HANDLED)
            result = super.map(message);

        return result;
    }
}
