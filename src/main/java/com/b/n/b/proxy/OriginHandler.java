package com.b.n.b.proxy;

import com.proxy.Loggers;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

/**
 * Handles an incoming response from the origin and passes it on to the
 * client channel, reporting connection events to its owner.
 */
class OriginHandler extends SimpleChannelUpstreamHandler {
    protected static final Logger LOG = Loggers.LOG;

    /** Use fixed client channel to allow response to be picked up. */
    private final Channel clientChannel;
    private final ClientHandler owner;

    OriginHandler(Channel clientChannel, ClientHandler owner) {
        this.clientChannel = clientChannel;
        this.owner = owner;
    }

    Channel getClientChannel() {
        return clientChannel;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // The owner adjusts read interest before later handlers see the connect event.
        owner.onConnected(clientChannel, e.getChannel());
        super.channelConnected(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // Locks the owner, the same lock ClientHandler takes, so flag checks and readability
        // changes on both channels don't interleave.
        synchronized (owner) {
            clientChannel.write(e.getMessage());
            // When the client cannot keep up, reading from the origin stops until
            // channelInterestChanged reopens it.
            if (!clientChannel.isWritable()) {
                e.getChannel().setReadable(false);
            }
        }
    }

    @Override
    public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
        synchronized (owner) {
            // only open up if these is not flagged by send channel
            if (owner.isOriginWritable() && e.getChannel().isWritable()) {
                // Resumes reading from the client once the origin channel can take writes again.
                clientChannel.setReadable(true);
            }
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        LOG.debug("*** Proxy->Origin channel closed: {}", e.getChannel());
        owner.onOriginClosed();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LOG.error("*** Proxy->Origin channel exception", e.getCause());
        owner.onError(e.getCause());
    }
}
