/*
 * Closes a connected Netty channel by writing an empty buffer and closing when that write
 * completes, so earlier queued writes go out first. It ignores a null or disconnected channel.
 */
package com.b.n.pipeline;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;

public class ChannelCloser
{
    private ChannelCloser()
    {
    }
    
    // ----------------------------------------------------------------------
    public static void closeChannel(Channel ch)
    {
        if (ch != null && ch.isConnected())
        {
            ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
