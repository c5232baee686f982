package com.b.n.b.proxy;

import com.proxy.Loggers;
import com.b.n.pipeline.ChannelCloser;

import java.net.SocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;

/**
 * Relays messages between one client channel and one origin connection, pausing reads on one side
 * while the other side's write buffer is full. Flag and readability changes synchronize on this
 * instance.
 */
public abstract class ClientHandler extends SimpleChannelHandler {

    protected static final Logger LOG = Loggers.LOG;

    private final SocketAddress remoteAddress;

    /** client bootstrap connect attempt is made in background. */
    private ChannelFuture connectFuture;

    /**
     * The client channel associated with the connection with the client-browser
     * (<- source).
     */
    private final Channel clientChannel;

    /**
     * The handler between the proxy and origin (-> destination). we maintain a
     * reference to be able to clean it up, once the client-to-proxy connection
     * is closed.
     */
    private OriginHandler originHandler;

    /** The writable flag of to-origin channel. */
    private boolean originWritable = true;
    /** The writable flag of to-client channel. */
    private boolean clientWritable = true;

    protected ClientHandler(Channel clientChannel, SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        this.clientChannel = clientChannel;
        this.originHandler = new OriginHandler(this.clientChannel, this);
    }

    protected Channel getClientChannel() {
        return clientChannel;
    }

    protected synchronized Channel getOriginChannel() {
        // Null until the connect attempt has succeeded, and again after close.
        return (connectFuture != null && connectFuture.isSuccess()) ? connectFuture.getChannel() : null;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * @return the originWritable
     */
    boolean isOriginWritable() {
        return originWritable;
    }

    /**
     * @param originWritable
     *            the originWritable to set
     */
    void setOriginWritable(boolean originWritable) {
        synchronized (this) {
            this.originWritable = originWritable;
            if (originWritable) {
                // Requires connect() to have been called. Clearing the flag pauses nothing here;
                // setting it resumes client reads only if the origin channel is writable.
                clientChannel.setReadable(connectFuture.getChannel().isWritable());
            }
        }
    }

    /**
     * @return the clientWritable
     */
    boolean isClientWritable() {
        return clientWritable;
    }

    /**
     * @param clientWritable
     *            the clientWritable to set
     */
    void setClientWritable(boolean clientWritable) {
        synchronized (this) {
            this.clientWritable = clientWritable;
            Channel originChannel = getOriginChannel();
            // Before the origin connects, only the flag is recorded; onConnected applies it.
            if (originChannel == null) {
                // not connected yet.
            } else if (clientWritable) {
                originChannel.setReadable(clientChannel.isWritable());
            } else {
                originChannel.setReadable(false);
            }
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // A closed client connection forces the origin connection closed too.
        close(true);
        super.channelClosed(ctx, e);
    }

    protected final void forwardMessage(Object message, Channel fromChannel) {
        synchronized (this) {
            // return the post back channel and write
            Channel originChannel = connectFuture.getChannel();
            originChannel.write(message);
            // A full origin write buffer pauses reads from the sending channel until
            // channelInterestChanged reopens them.
            if (isOriginWritable() && !originChannel.isWritable()) {
                // flag to the client channel that we're not ready to accept new
                // content yet
                fromChannel.setReadable(false);
            }
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        forwardMessage(e.getMessage(), e.getChannel());
    }

    @Override
    public void channelInterestChanged(ChannelHandlerContext ctx, final ChannelStateEvent e) {
        synchronized (this) {
            // Resumes reading from the origin once the client channel drains, unless the
            // client-writable flag holds it paused.
            if (isClientWritable() && e.getChannel().isWritable()) {
                // only open up if these is not flagged by receive channel
                connectFuture.getChannel().setReadable(true);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LOG.error("*** Client->Proxy channel exception", e.getCause());
        close(false);
        ChannelCloser.closeChannel(e.getChannel());
    }

    protected void onConnected(Channel channel, Channel originChannel) {
        synchronized (this) {
            if (isOriginWritable()) {
                // Client reads start only if the origin can take writes right away.
                channel.setReadable(originChannel.isWritable());
            }
            if (isClientWritable()) {
                originChannel.setReadable(channel.isWritable());
            } else {
                originChannel.setReadable(false);
            }
        }
    }

    protected void onOriginClosed() {
        close(false);
    }

    protected void onError(Throwable error) {
        close(false);
    }

    void connect(ClientBootstrap clientBootstrap) {
        // Returns at once; the outcome arrives later through OriginHandler.channelConnected or
        // exceptionCaught. The lock holds a fast onConnected back until connectFuture is set.
        synchronized (this) {
            connectFuture = clientBootstrap.connect(remoteAddress);
        }
    }

    ChannelPipeline createPipeline() {
        assert originHandler != null;
        return buildPipeline(originHandler);
    }

    /**
     * Subclasses may add handlers, but originHandler must stay in the pipeline for relaying and
     * event reporting.
     */
    protected ChannelPipeline buildPipeline(OriginHandler originHandler) {
        return Channels.pipeline(originHandler);
    }

    synchronized void close(boolean force) {
        // cancel() fails once the attempt has completed, so only then is there a channel to close.
        // force closes through ChannelCloser even when the channel is not connected.
        if (connectFuture != null && !connectFuture.cancel()) {
            // could not be cancelled, the connect attempt is already done
            Channel channel = connectFuture.getChannel();
            if (channel != null) {
                if (force) {
                    ChannelCloser.closeChannel(channel);
                } else if (channel.isConnected()) {
                    channel.close();
                }
            }
        }

        // With both references dropped, this handler cannot be reused; ProxyRequestHandler creates
        // a new one for each connection.
        originHandler = null;
        connectFuture = null;
    }
}
