/*
 * Callbacks that connections make into their owner for data, errors, completed writes, end of
 * stream, idle timeout and close, plus a factory for accepted channels.
 */
package com.b.n.d.b.handler;

import com.net.socket.selector.NioSelector;
import com.b.n.d.b.connection.Connection2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ConnectionHandler
{
    Connection2 accept(NioSelector selector, SocketChannel s) throws IOException;
    
    void onData(Connection2 con, ByteBuffer buf, int count);
    void onError(Connection2 con, IOException ex);
    void onWriteComplete(Connection2 con);
    void onEndOfStream(Connection2 con);
    void onTimeout(Connection2 con);
    
    void onClosed(Connection2 con);
}
