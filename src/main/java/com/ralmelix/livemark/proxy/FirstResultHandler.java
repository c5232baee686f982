/*
 * Maps a message to a ProxyHandler. It first asks the ProxyHandler components collected at
 * construction, in the manager's order, and the first result that is not NOT_HANDLED wins.
 * Otherwise it falls back to the wrapped mapper. Components registered after construction are not
 * consulted.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.FallbackMapper;
import com.ralmelix.livemark.home.Mapper;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;

import java.util.ArrayList;
import java.util.Collection;

public class FirstResultHandler extends FallbackMapper<HttpMessage2, ProxyHandler> {

    private Collection<com.b.proxy.ProxyHandler> handlers = new ArrayList<com.b.proxy.ProxyHandler>();

    public FirstResultHandler(Mapper<HttpMessage2, ProxyHandler> by, ComponentManager components) {
        super(by, components);

        for (ComponentHandle<com.b.proxy.ProxyHandler> handle : components.getHandles(com.b.proxy.ProxyHandler.class)) {
            handlers.add(handle.getComponent());
        }
    }

    private ProxyHandler firstResult() {
        for (com.b.proxy.ProxyHandler handdler : handlers) {
            // getHandler receives no message, so this result does not depend on the request being
            // mapped.
            ProxyHandler result = handdler.getHandler();
            // Compares by identity with the NOT_HANDLED sentinel.
            if (result != com.b.proxy.ProxyHandler.NOT_HANDLED)
                return result;
        }
        return com.b.proxy.ProxyHandler.NOT_HANDLED;
    }

    /**
     * Returns the first handled result, else the fallback mapping.
     */
    @Override
    public ProxyHandler map(HttpMessage2 message) {

        ProxyHandler result = firstResult();
        // Reached when the list is empty or every component declined.
        if (result == com.b.proxy.ProxyHandler.NOT_HANDLED)
            result = super.map(message);

        return result;
    }
}
