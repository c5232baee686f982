/*
 * Tracks each HTTP request on a channel through two FIFO queues of contexts built by a
 * ContextFactory: requestQueue holds requests whose body is still arriving, responseQueue holds
 * requests still owed a response, so pipelined responses go out in request order. Upper handlers
 * send responses or callbacks as WriteAction messages that run here; a response is written at once
 * if its context heads responseQueue, else stored. Finishing a response releases the next
 * context's listeners and stored response, or closes the channel without keep-alive.
 */
package com.b.n.context;

import com.proxy.HttpUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class ContextHandler < Ctxt extends RequestContext > extends
		SimpleChannelHandler
{

	private final ContextFactory < Ctxt > contextFactory;

	private Queue < Ctxt > requestQueue;
	private Queue < Ctxt > responseQueue;

	public ContextHandler(ContextFactory < Ctxt > contextFactory)
	{
		this.requestQueue = new ConcurrentLinkedQueue < Ctxt >();
		this.responseQueue = new ConcurrentLinkedQueue < Ctxt >();
		this.contextFactory = contextFactory;
	}

	private void pollRequest(MessageEvent e)
	{
		this.requestQueue.poll();
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception
	{
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest)
		{
			HttpRequest request = (HttpRequest) msg;

			Ctxt context = contextFactory.createContext(request);

			// One context in both queues; it leaves requestQueue when its body ends and
			// responseQueue when its response ends.
			requestQueue.add(context);
			responseQueue.add(context);

			// Sent upstream before any poll, so handlers calling currentRequest() see this context
			// even for a bodiless request.
			ctx.sendUpstream(e);

			if (!HttpUtil.hasBody(request))
			{
				pollRequest(e); // no chunks will follow
			}
		}
		else if (msg instanceof HttpChunk)
		{

			// A marked request already has a response from writeResponseFor, so the rest of its
			// body is dropped.
			if (!currentRequest().isMarked())
			{
				ctx.sendUpstream(e);
			}

			if (((HttpChunk) msg).isLast())
			{
				pollRequest(e);
			}
		}
		else
		{
			super.messageReceived(ctx, e);
		}
	}

	/**
	 * With keep-alive, the next context's listeners run and any response it stored while waiting
	 * is written, re-entering writeRequested. An empty queue or no keep-alive closes the channel.
	 */
	private void completeResponse(MessageEvent e)
	{
		Ctxt context = responseQueue.poll();
		if (context != null && context.isKeepAlive())
		{
			Ctxt nextContext = responseQueue.peek();
			if (nextContext != null) // someone waiting for a response
			{
				nextContext.completeListeners();

				if (nextContext.getResponse() != null)
				{
					// they have responded and wait for their turn
					e.getChannel().write(nextContext.getResponse());
				}
			} // else no one expecting responses on this channel

		}
		else
		{
			closeChannel(e.getChannel());
		}
	}

	private void closeChannel(Channel channel)
	{
		if (channel.isConnected())
		{
			// Close the connection as soon as the response has been sent.
			channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(
					ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * WriteAction messages run here and go no further down, so their checks happen in write order
	 * with responses and chunks.
	 */
	@Override
	public void writeRequested(ChannelHandlerContext ctx, final MessageEvent e)
			throws Exception
	{

		Object msg = e.getMessage();
		if (msg instanceof HttpResponse)
		{
			HttpResponse response = (HttpResponse) msg;

			// Also sets the Connection and Date headers; the same object may already be stored by
			// writeResponseFor.
			currentResponse().setResponse(response);
			ctx.sendDownstream(e);

			if (!HttpUtil.hasBody(response))
			{
				completeResponse(e);
			}
		}
		else if (msg instanceof HttpChunk)
		{

			ctx.sendDownstream(e);

			if (((HttpChunk) msg).isLast())
			{
				completeResponse(e);
			}
		}
		else if (msg instanceof WriteAction)
		{
			((WriteAction) msg).perform(e);
		}
		else
		{
			super.writeRequested(ctx, e);
		}
	}

	public void writeResponse(final Channel channel, HttpRequest request,
			final HttpResponse response, final boolean closeAfter)
	{
		final RequestContext requestContext = findResponseContext(request);
		assert requestContext != null : "Could not get a context from "
				+ request;

		writeResponseFor(channel, requestContext, response, closeAfter);
	}

	public void writeResponseFor(final Channel channel,
			final RequestContext requestContext, final HttpResponse response,
			final boolean closeAfter)
	{
		// Marked at once so further chunks are dropped. With A then B pending, a response for B is
		// stored and written when A's response completes.
		requestContext.setMarked(true);

		channel.write(new WriteAction()
		{
			@Override
			public void perform(MessageEvent e)
			{
				if (closeAfter)
				{
					requestContext.setKeepAlive(false);
				}

				if (currentResponse() == requestContext)
				{
					e.getChannel().write(response);
				}
				else
				{
					requestContext.setResponse(response);
				}
			}
		});
	}

	/**
	 * Runs listener once the request's context heads responseQueue: now, or after the response
	 * before it completes. The lookup uses requestQueue, so only requests whose body is still
	 * arriving are found.
	 */
	public void writeCallback(Channel channel, HttpRequest request,
			final RequestContext.CompletionListener listener)
	{
		final RequestContext requestContext = findRequestContext(request);

		channel.write(new WriteAction()
		{
			@Override
			public void perform(MessageEvent e)
			{
				if (currentResponse() == requestContext)
				{
					listener.onComplete();
				}
				else
				{
					requestContext.addListener(listener);
				}
			}
		});
	}

	public Ctxt currentRequest()
	{
		return requestQueue.peek();
	}

	public Ctxt currentResponse()
	{
		return responseQueue.peek();
	}

	/**
	 * Identity match by linear scan; null if absent.
	 */
	public Ctxt findRequestContext(HttpRequest request)
	{
		for (RequestContext ctxt : requestQueue)
		{
			if (ctxt.getRequest() == request)
			{
				return (Ctxt) ctxt;
			}
		}
		return null;
	}

	public Ctxt findResponseContext(HttpRequest request)
	{
		for (RequestContext ctxt : responseQueue)
		{
			if (ctxt.getRequest() == request)
			{
				return (Ctxt) ctxt;
			}
		}
		return null;
	}

	private static interface WriteAction
	{
		void perform(MessageEvent e);
	}

}
