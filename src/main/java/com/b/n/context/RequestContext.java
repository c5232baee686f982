/*
 * Per-request state shared by the context and proxy handlers: the request, its URI resolved at
 * construction, the response once set, listeners waiting for their response turn, a marked flag
 * and an optional explicit keep-alive choice. setResponse stamps Connection or Proxy-Connection
 * and Date headers from that choice.
 */
package com.b.n.context;

import com.proxy.HttpUtil;
import com.proxy.ProxyException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class RequestContext {

	private URI uri;
	private boolean marked;
	private HttpResponse response;
	private final HttpRequest request;
	private final List<CompletionListener> listeners; 
	/**
	 * Boxed so null means no explicit choice; isKeepAlive then derives it and no Connection header
	 * is written.
	 */
	private Boolean keepAlive;
	
	public RequestContext(HttpRequest request)
		throws ProxyException
	{
		this.listeners = new ArrayList<CompletionListener>();
		this.request = request;
		
		try
		{
			this.uri = parseUri(request);
		} catch(URISyntaxException e)
		{
			throw new ProxyException("Invalid message URI", e);
		}
	}
	
	public URI getUri() {
		return uri;
	}
	
	public String getRelativeUri(boolean includeHost)
	{
		String path = uri.toString();
		if(!includeHost && uri.isAbsolute())
		{
			String scheme = uri.getScheme();
			int start = scheme != null ? scheme.length() + 3: 0;
			int idx = path.indexOf('/', start);
			if(idx > 0)
			{
				path = path.substring(idx);
			}
		}
		
		return path;
		
	}
	
	public HttpRequest getRequest() {
		return request;
	}
	
	public HttpVersion getVersion()
	{
		return request != null ? request.getProtocolVersion() : null;
	}
	
	public HttpResponse getResponse() {
		return response;
	}
	
	public HttpVersion getResponseVersion()
	{
		return response != null ? response.getProtocolVersion() : null;
	}
	
	public void setResponse(HttpResponse response) {
		// Setting the same object again is allowed, as ContextHandler stores a response and sets
		// it again when written.
		if(this.response != null && this.response != response)
		{
			throw new IllegalArgumentException("Response already set");
		}
		
		this.response = response;
		
		updateConnectionHeader();
	}

	private void updateConnectionHeader() {
		if(keepAlive != null)
		{
			String name;
			if(request.containsHeader("Proxy-Connection"))
			{
				name = "Proxy-Connection";
			} else {
				name = "Connection";
			}
			
			// An explicit keep-alive choice is written into the response's Proxy-Connection header
			// if the request has one, else into Connection.
			response.setHeader(name, keepAlive ? "keep-alive" : "close");
		}
		HttpUtil.addDateHeader(response);
	}
	
	private static URI parseUri(HttpRequest request) throws URISyntaxException
	{
		URI uri = null;
		
		if(request.getMethod().equals(HttpMethod.CONNECT))
		{
			uri = new URI("https://" + request.getUri());
		} else {
			try
			{
				uri = new URI(request.getUri());
			} catch(URISyntaxException ignored) {
			}
			
			if(uri == null || !uri.isAbsolute())
			{
				String host = request.getHeader(HttpHeaders.Names.HOST);
				if(host != null)
				{
					URI uridecl = new URI("http://" + host);
					if(uri != null)
					{
						uri = uridecl.resolve(uri);
					} else {
						uri = uridecl;
					}
				}
			}
			
		}
		return uri;
	}
	
	public void completeListeners()
	{
		for(CompletionListener listener : listeners)
		{
			listener.onComplete();
		}
		// Cleared so each listener runs once.
		listeners.clear();
	}
	
	public void addListener(CompletionListener listener)
	{
		listeners.add(listener);
	}
	
	public static interface CompletionListener {
		void onComplete();
	}
	
	public boolean isKeepAlive() {
		if(keepAlive != null) { //keepAlive was explicitly set
			return keepAlive;
		}
		if(isConnect()) {
			return true;
		}
		// Checked here because HttpHeaders.isKeepAlive reads only Connection and the version.
		if("close".equalsIgnoreCase(getRequest().getHeader("Proxy-Connection"))) {
			return false;
		}
		return HttpHeaders.isKeepAlive(getRequest());
	}
	
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	public boolean isConnect()
	{
		return request != null && request.getMethod().equals(HttpMethod.CONNECT);
	}
	
	/**
	 * Chunks belonging to a marked request are not passed on upstream
	 * by ContextHandler.
	 */
	public boolean isMarked() {
		return marked;
	}
	
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
}
