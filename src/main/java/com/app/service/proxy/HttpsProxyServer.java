/*
 * Proxy server whose per-connection Netty pipeline decodes HTTP, creates the request context, runs
 * the gated filters, checks the URL against the category lists and finally forwards the request.
 * The two filter handlers are single instances shared across every connection. BlockResponder and
 * the redirect handler are created fresh for each pipeline.
 */
package com.app.service.proxy;

import com.b.component.ComponentManager;
import com.garvivel.product.ProductBase;
import com.proxy.server.ProxyServer;
import com.app.service.proxy.handler.BlockResponder;
import com.app.service.proxy.handler.GoogleSearchRedirectHandler;
import com.app.service.proxy.handler.RequestFilterHandler;
import com.app.service.proxy.handler.XolFilterHandler;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpServerCodec;

public class HttpsProxyServer extends ProxyServer {
    private final ComponentManager manager;
    private final RequestFilterHandler sessionHandler;
    /**
     * A single instance serves every pipeline, which the Sharable class allows because it keeps
     * only a cached service lookup.
     */
    private final XolFilterHandler requestHandler = new XolFilterHandler();

    protected HttpsProxyServer(String address, int port, ComponentManager manager) {
        super(address, port);
        this.manager = manager;
        // The product decides which of the gated filters are installed.
        sessionHandler = new RequestFilterHandler(manager.getComponent(ProductBase.class));
    }

    @Override
    protected ChannelPipelineFactory createPipelineFactory(final ClientSocketChannelFactory clientFactory) {
        return new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // Order matters: BlockResponder must come before the filters, because they look it
                // up on the channel to get the current ProxyRequest and to send block pages.
                return Channels.pipeline(
                        new HttpServerCodec(),
                        new BlockResponder(manager),
                        sessionHandler,
                        requestHandler,
                        new GoogleSearchRedirectHandler(clientFactory)
                );
            }
        };
    }
}
