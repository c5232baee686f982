/*
 * Routes each HTTP request on a client channel to an origin server. The target address is resolved
 * from the request URI and compared with the current ClientHandler's address. A different address
 * pauses client reads, waits for the previous exchange, then swaps in a new handler that connects
 * through one shared ClientBootstrap. A request to the same address is passed upstream to the
 * existing handler. channelOpen must run before any connect, because the bootstrap's pipeline
 * factory builds from currentHandler.
 */
package com.b.n.b.proxy;

import com.proxy.HttpUtil;
import com.proxy.Loggers;
import com.b.n.context.ContextHandler;
import com.b.n.context.RequestContext;
import com.b.n.pipeline.ChannelCloser;
import com.b.n.pipeline.ChannelHandlers;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;

/**
 * An upstream message listener listening to requests and handling them.
 */
public class ProxyRequestHandler extends SimpleChannelUpstreamHandler {
    private static Logger LOG = Loggers.LOG;

    private final ClientBootstrap bootstrap;

    /**
     * Null before the first request and after a failed connect. While set, it sits last in the
     * client pipeline and receives the requests and body parts this handler passes upstream.
     */
    private ClientHandler currentHandler;

    public ProxyRequestHandler(ClientSocketChannelFactory clientSocketChannelFactory) {
        this.bootstrap = new ClientBootstrap(clientSocketChannelFactory);
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // The factory reads currentHandler when the bootstrap connects, so connect() assigns the
        // new handler before calling currentHandler.connect(bootstrap).
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                assert currentHandler != null;
                return currentHandler.createPipeline();
            }
        });
        super.channelOpen(ctx, e);
    }

    /**
     * Connect to the given address (which may be the same), closing the
     * current handler first.
     * 
     * @param channel
     * @param request
     * @param address
     */
    protected void connect(Channel channel, RequestContext request, SocketAddress address) {
        // The old handler is closed and removed first; addLast uses the class name as the handler
        // name, and Netty rejects a duplicate name in one pipeline.
        if (currentHandler != null) {
            currentHandler.close(false);
            channel.getPipeline().remove(currentHandler);
        }
        currentHandler = createHandler(channel, address, request);
        channel.getPipeline().addLast(currentHandler.getClass().getName(), currentHandler);
        // On failure, the handler is removed and cleared so the next request starts a fresh
        // connect, and the client gets a 500 through ContextHandler.
        try {
            currentHandler.connect(bootstrap);
        } catch (Exception e) {
            LOG.error("Error while opening connection", e);
            channel.getPipeline().remove(currentHandler);
            currentHandler = null;

            HttpResponse response = HttpUtil.createResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            ChannelHandlers.getHandler(channel, ContextHandler.class).writeResponse(channel, request.getRequest(), response, true);
        }
    }

    /**
     * @param request
     * @return the remote address to connect to.
     */
    protected SocketAddress resolveAddress(RequestContext request) {
        URI uri = request.getUri();
        // With no port and an unknown scheme, getPort returns -1, and the InetSocketAddress
        // constructor throws IllegalArgumentException for that port.
        return new InetSocketAddress(uri.getHost(), getPort(uri));
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object message = e.getMessage();
        if (message instanceof HttpRequest) {
            ContextHandler handler = ChannelHandlers.getHandler(e, ContextHandler.class);
            RequestContext request = handler.currentRequest();
            SocketAddress address = resolveAddress(request);
            SocketAddress currAddress = currentHandler != null ? currentHandler.getRemoteAddress() : null;
            // A first request (currAddress null) connects at once. A request for a different host
            // or port replaces the current handler.
            if (currAddress == null || !currAddress.equals(address)) {
                // New address, different from the last... we have to pause.
                Channel channel = e.getChannel();
                if (currentHandler != null) {
                    // With the flag cleared, OriginHandler.channelInterestChanged no longer
                    // reopens client reads while the switch is pending.
                    currentHandler.setOriginWritable(false);
                }
                // Client reads stay off until the new handler's onConnected sets readability from
                // the two channels' writability.
                channel.setReadable(false);
                if (currentHandler == null) {
                    connect(channel, request, address);
                } else {
                    // The connect is deferred to the listener's onComplete, so the old handler is
                    // closed only when ContextHandler reports completion for this request.
                    handler.writeCallback(channel, request.getRequest(), new RequestContext.CompletionListener() {
                        @Override
                        public void onComplete() {
                            ProxyRequestHandler.this.connect(channel, request, address);
                        }
                    });
                }
            } else {
                // We have the same address, we can send this message through...
                boolean hasBody = HttpUtil.hasBody((HttpMessage) message);
                // With a body to come, client reads follow origin writability. Without one, the
                // flag is cleared and reads are reopened so the next request can arrive.
                currentHandler.setOriginWritable(hasBody);
                if (!hasBody) {
                    // Add more reading from client to pick up another message.
                    e.getChannel().setReadable(true);
                }
                ctx.sendUpstream(e);
            }
        } else {
            // Anything other than a request start, such as body chunks, goes straight to the
            // current handler.
            ctx.sendUpstream(e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // When a ClientHandler sits after this one, it receives the exception. Otherwise this
        // handler logs it and closes the client channel.
        if (this == e.getChannel().getPipeline().getLast()) {
            LOG.error("exceptionCaught", e.getCause());
            ChannelCloser.closeChannel(e.getChannel());
        } else {
            ctx.sendUpstream(e);
        }
    }

    /**
     * @param channel
     * @param remoteAddress
     * @param context
     * @return the client handler to use for the proxying.
     */
    protected ClientHandler createHandler(Channel channel, SocketAddress remoteAddress, RequestContext context) {
        ClientHandler proxy = null;
        // A CONNECT request becomes a raw tunnel; any other request is proxied as HTTP with its
        // RequestContext.
        if (context.isConnect()) {
            proxy = new ConnectHandler(channel, remoteAddress);
        } else {
            proxy = new ProxyHandler(channel, remoteAddress, context);
        }
        return proxy;
    }

    /**
     * Returns the port to be used to connect to the remote host specified in
     * the uri.
     * 
     * @param uri
     *            The (remote) address in URI format
     * 
     * @return The port to connect to or -1 if not present.
     */
    protected int getPort(URI uri) {
        int port = uri.getPort();
        if (port < 0) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                if ("http".equalsIgnoreCase(scheme)) {
                    port = 80;
                } else if ("https".equalsIgnoreCase(scheme)) {
                    port = 443;
                }
            }
        }
        return port;
    }
}
