/*
 * Relays HTTP requests from a client channel to one origin and pairs the origin's responses with
 * the requests in arrival order. Each forwarded request's RequestContext, taken from the channel's
 * ContextHandler, joins pendingContexts, and each HttpResponse written back polls one entry. The
 * constructor queues the first request, which is sent only once onConnected has put an HTTP codec
 * on the origin pipeline. Errors before the origin link exists become 502 or 500 responses; later
 * ones close the client.
 */
package com.b.n.b.proxy;

import com.proxy.HttpUtil;
import com.b.n.context.ContextHandler;
import com.b.n.context.RequestContext;
import com.b.n.pipeline.ChannelCloser;
import com.b.n.pipeline.ChannelHandlers;

import java.net.SocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class ProxyHandler extends ClientHandler
{
	/**
	 * FIFO of contexts awaiting an origin response, filled by the constructor and messageReceived
	 * and drained by writeRequested and sendErrorResponse.
	 */
	final Queue<RequestContext> pendingContexts = new ConcurrentLinkedQueue<RequestContext>();
	
	protected ProxyHandler(Channel clientChannel, SocketAddress remoteAddress, RequestContext initialContext)
	{
		super(clientChannel, remoteAddress);
		pendingContexts.offer(initialContext);
	}
	
	protected HttpRequest toUpstreamRequest(RequestContext context)
	{
		HttpRequest request = context.getRequest();
		HttpRequest out = HttpUtil.copyRequest(request, request.getProtocolVersion(), 
				context.getRelativeUri(false), false);
		String connection = request.getHeader("proxy-connection");
		if(connection == null)
		{
			connection = request.getHeader("Connection");
		}
		if(connection != null)
		{
			out.setHeader("Connection", connection);
		}
		return out;
	}
	
	/**
	 * HTTP/1.0 has no chunked transfer coding, so chunking is turned off. The same object is
	 * returned; writeRequested treats a different object as a replacement.
	 */
	protected HttpResponse normalizeResponse(HttpResponse response, RequestContext context)
	{
		if(response.getProtocolVersion() == HttpVersion.HTTP_1_0 && response.isChunked())
		{
			response.setChunked(false);
		}
		return response;
	}
	
	private void forwardRequest(RequestContext context, Channel channel)
	{
		forwardMessage(toUpstreamRequest(context), channel);
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		
		if(e.getMessage() instanceof HttpRequest)
		{
			RequestContext context = ChannelHandlers.getHandler(e.getChannel(), ContextHandler.class).
				currentRequest(); 
			
			// Queued before forwarding so the entry exists when this request's response is written
			// back.
			pendingContexts.offer(context);
			forwardRequest(context, e.getChannel());
			
		} else {
			
			super.messageReceived(ctx, e);
			
		}
		
	}
	
	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception
	{
		Object msg = e.getMessage();
		if(msg instanceof HttpResponse)
		{
			// The oldest pending context belongs to this response, since responses return in
			// request order.
			RequestContext context = pendingContexts.poll();
			HttpResponse response = normalizeResponse((HttpResponse) msg, context);
						
			// A replacement response is fired as a received event and the original write goes no
			// further.
			if(response != msg)
			{
				Channels.fireMessageReceived(ctx, response);
				return;
			}
		}
		
		super.writeRequested(ctx, e);
	}
	
	@Override
	protected void onConnected(Channel clientChannel, Channel originChannel) {
		// At the head of the origin pipeline, so requests are encoded and responses decoded before
		// other handlers there see them.
		originChannel.getPipeline().addFirst("codec", new HttpClientCodec());
		
		super.onConnected(clientChannel, originChannel);
		
		// peek, not poll: the first context stays queued until its response is written.
		forwardRequest(pendingContexts.peek(), clientChannel);
		
	}
	
	@Override
	protected void onError(Throwable cause) {
		
		// No origin channel means connecting failed, so the client still awaits a response for the
		// head context.
		if(getOriginChannel() == null)
		{
			if(cause instanceof UnresolvedAddressException) {
				sendErrorResponse(getClientChannel(), HttpResponseStatus.BAD_GATEWAY);
			} else {
				//we don't know what happened, assume its the server's fault
				sendErrorResponse(getClientChannel(), HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}
		} else {
			//an error occurred after we have established origin correspondence,
			//just close the connection and make them retry.
			ChannelCloser.closeChannel(getClientChannel());
		}
		
		close(false);
	}

	private void sendErrorResponse(Channel channel, HttpResponseStatus status) {
		RequestContext context = pendingContexts.poll();
		if(context != null && context.getResponse() == null)
		{
			ChannelHandlers.getHandler(channel, ContextHandler.class).writeResponseFor(
					channel, context, HttpUtil.createResponse(status), true);
			
				
		} else {
			ChannelCloser.closeChannel(channel);
		}
	}
	
}
