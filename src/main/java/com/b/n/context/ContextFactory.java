package com.b.n.context;

import com.proxy.ProxyException;

import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Interface for creating a RequestContext from an HttpRequest.
 *
 * @param <Ctxt> the context to create
 *
 */
public interface ContextFactory<Ctxt extends RequestContext> {

	/**
	 * May throw ProxyException, for example when the request URI cannot be parsed.
	 */
	Ctxt createContext(HttpRequest request) throws ProxyException;
}
