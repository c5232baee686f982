/*
 * Connection contract: idle-timeout access, sending a buffer with a copy flag, resuming, and
 * Closeable closing.
 */
package com.b.n.d.b.connection;

import java.io.Closeable;
import java.nio.ByteBuffer;

public interface Connection2 extends Closeable
{
    int getIdleTimeout();
    void setIdleTimeout(int timeout);
    
    void send(ByteBuffer buf, boolean copy);
    void resume();
    
}
