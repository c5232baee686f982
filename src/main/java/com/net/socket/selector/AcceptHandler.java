package com.net.socket.selector;

import java.nio.channels.SelectionKey;

/**
 * Interface for incoming connection handler.
 *
 */
public interface AcceptHandler extends SelectorHandler {

    /**
     * A server channel is ready to accept new connection.
     *
     * @param selector the selector that called this method
     * @param key the key that reported this action.
     */
    void onAcceptable(NioSelector selector, SelectionKey key);
}
