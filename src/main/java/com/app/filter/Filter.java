package com.app.filter;

import com.app.service.proxy.ProxyRequest;

import org.jboss.netty.handler.codec.http.HttpMessage;

/**
 * A proxy request {@link Filter}.
 * 
 */
public interface Filter {

    enum Result { OK, BYPASS, BLOCKED }
    
    /**
     * Filter a message that was sent from a client. The message can be either
     * a HTTP request or response.
     * 
     * @param message The message to filter
     * @param request The proxy request the message belongs to
     * @return the filtering result.
     */
    public Result filter(HttpMessage message,ProxyRequest request);
}
