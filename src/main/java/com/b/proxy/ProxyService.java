package com.b.proxy;

import com.b.component.Component2;
import com.b.component.ComponentManager;
import com.b.util.LruCache;
import com.platform.service.Refreshable;

/**
 * Proxy component backed by an LRU cache; the cache is cleared on stop.
 */
public class ProxyService extends LruCache<Integer> implements Component2, Refreshable {

    /**
     * 500 is passed to the LruCache constructor.
     */
    public ProxyService() {
        super(500);
    }

    @Override
    public void create(ComponentManager componentManager) {

    }

    @Override
    public void start() {
    }

    /**
     * Empties the cache on every stop; start does not refill it.
     */
    @Override
    public boolean stop() {
        clear();
        return true;
    }

    @Override
    public void destroy() {
    }

    /**
     * Drops the cached categories, as stop does.
     */
    @Override
    public void refresh() {
        clear();
    }

    public void record(String url, int categoryId) {
        put(url, categoryId);
    }

    public Integer lookupCategory(String url) {
        return get(url);
    }

}
