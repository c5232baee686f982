package com.net.socket.selector;

import java.nio.channels.SelectionKey;

/**
 * This interface allow the {@link NioSelector} to notify when
 * a new non-blocking connection is ready to finish connection.
 *
 */
public interface ConnectHandler extends SelectorHandler {

    /**
     * A new connection is ready to finish connection. This could be a localhost
     * connection or a connection to a remote server from a
     * {@link java.nio.channels.SocketChannel#connect(java.net.SocketAddress)} call.
     *
     * @param selector   the selector that reported this action.
     * @param key        the key that reported this action.
     */
    void onConnectable(NioSelector selector, SelectionKey key);
}
