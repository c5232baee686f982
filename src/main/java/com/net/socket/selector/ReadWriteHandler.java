package com.net.socket.selector;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;

/**
 * This Interface allow the {@link NioSelector} to notify when
 * a channel is ready Read or Write operation.
 *
 * 
 */
public interface ReadWriteHandler extends SelectorHandler {

    /**
     * A readable channel could have some data.
     *
     * @param selector  the Selector that called this method
     * @param key       the key that reported this action.
     * @param channel   The key's channel but downcasted.
     */
    void onReadable(NioSelector selector, SelectionKey key, ReadableByteChannel channel);

    /**
     * Called by the selector when a channel is ready for writing.
     * The handler can then make sure that there is no more bytes to write or add
     * {@link SelectionKey#OP_WRITE} interest when it's done to add the bytes
     * in a buffer.
     *
     * Also, this method should ignore calls if it is enable to process them.
     *
     * @param selector  the selector that called this method
     * @param key       the key that reported this action. should be writeable.
     * @param channel   The key's WriteableChannel
     */
    void onWritable(NioSelector selector, SelectionKey key, WritableByteChannel channel);
}
