/*
 * Supplies default SelectorHandler callbacks. Registration does nothing, and cancelled keys,
 * invalid keys and fatal exceptions are only logged as warnings through the shared Foundation
 * logger, which subclasses reach as `logger`.
 */
package com.net.socket.selector;

import com.jalnedor.common.Foundation;

import java.nio.channels.SelectionKey;

import org.slf4j.Logger;

public abstract class BaseHandler implements SelectorHandler {

    protected static final Logger logger = Foundation.LOG;

    public void onRegistered(NioSelector selector, SelectionKey key) {
    }

    public void onCancelledKey(NioSelector selector, SelectionKey key) {
        logger.warn("*********** Cancelled Key ***********");
    }

    public void onInvalidKey(NioSelector selector, SelectionKey key) {
        logger.warn("*********** Invalid Key ***********");
    }

    /**
     * The exception goes to the logger so its stack trace is kept, and the key is left untouched.
     */
    public void onFatalException(NioSelector selector, SelectionKey key, Exception e) {
        logger.warn("*********** Fatal Exception ***********", e);
    }
}
