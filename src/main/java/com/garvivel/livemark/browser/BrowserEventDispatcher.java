/*
 * Keeps one dispatcher per component manager and forwards each found directory to that
 * dispatcher's handlers. Repeated calls to forManager with an equal manager return the same
 * instance, so handlers added in one place receive events dispatched from another.
 */
package com.garvivel.livemark.browser;

import com.base.platform.browser.BrowserEventListener;
import com.b.component.ComponentManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each browser event on to its handlers, one dispatcher per component manager.
 */
public class BrowserEventDispatcher implements BrowserEventListener {

    /**
     * Weak keys let an entry drop once its manager is otherwise unreachable; WeakHashMap is
     * unsynchronized, hence the synchronized lookup.
     */
    private static final Map<ComponentManager, BrowserEventDispatcher> dispatchers = new WeakHashMap<ComponentManager, BrowserEventDispatcher>();

    /**
     * A copy-on-write list lets handlers be added while an event is being delivered.
     */
    private final List<BrowserEventListener> handlers = new CopyOnWriteArrayList<BrowserEventListener>();

    public static synchronized BrowserEventDispatcher forManager(ComponentManager manager) {
        BrowserEventDispatcher dispatcher = dispatchers.get(manager);
        if (dispatcher == null) {
            dispatcher = new BrowserEventDispatcher();
            dispatchers.put(manager, dispatcher);
        }
        return dispatcher;
    }

    public void addHandler(BrowserEventListener handler) {
        // A handler already present, by equals, is not added again, so it gets each event once.
        if (!handlers.contains(handler))
            handlers.add(handler);
    }

    @Override
    public void onDirectoryFound(File directory) {
        // Handlers run in the order they were added; an exception from one stops delivery to the
        // rest.
        for (BrowserEventListener handler : handlers)
            handler.onDirectoryFound(directory);
    }
}
