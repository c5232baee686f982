package com.app.service.proxy.handler;

import com.b.n.context.RequestContext;
import com.b.n.b.proxy.ProxyRequestHandler;
import com.app.service.proxy.ProxyRequest;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;

import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

public class GoogleSearchRedirectHandler extends ProxyRequestHandler {
    public GoogleSearchRedirectHandler(ClientSocketChannelFactory clientFactory) {
        super(clientFactory);
    }

    @Override
    protected SocketAddress resolveAddress(RequestContext context) {
        if (context.isConnect()) {
            // This cast holds because BlockResponder creates every context as a ProxyRequest.
            ProxyRequest req = (ProxyRequest) context;

            if (!req.isBypassed()) {
                URI uri = req.getUri();
                String host = uri.getHost();
                if (host != null && host.startsWith("www.google.")) {
                    return new InetSocketAddress("nosslsearch.google.com", getPort(uri));
                }
            }
        }
        return super.resolveAddress(context);
    }
}
