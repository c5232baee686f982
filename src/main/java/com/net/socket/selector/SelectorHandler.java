package com.net.socket.selector;

import java.nio.channels.SelectionKey;

/**
 *
 * Core interface for socket handling. Key's attachment should be an instance that
 * implements this interface and the handler interface matching its operations.
 *
 *
 */
public interface SelectorHandler {

    /**
     * Give the handler a chance to do initial setup.
     * This will be called directly after channel registration and can
     * safely set interests on key.
     *
     * @param selector  the selector that called this method
     * @param key       the key that reported this action.
     */
    void onRegistered(NioSelector selector, SelectionKey key);

    /**
     * Callback for invalid key. (Should be ignored in very most situation)
     *
     * @see SelectionKey#isValid()
     *
     * @param key the invalid key.
     */
    void onInvalidKey(NioSelector selector, SelectionKey key);

    /**
     * Called when a selection key is cancelled because the channel has been closed.
     * See {@link SelectionKey#cancel()}. There is no assurance that the channel
     * is fully close nor is guarantee that key will not be present in
     * {@link java.nio.channels.Selector#keys()}.
     *
     * @param selector the selector that called.
     * @param key      the canceled key.
     */
    void onCancelledKey(NioSelector selector, SelectionKey key);

    /**
     * A fatal exception occurred after processing a request.
     * Use this method to invoke release resource associated with this client.
     *
     * @param key the bad key.
     */
    void onFatalException(NioSelector selector, SelectionKey key, Exception failure);
}
