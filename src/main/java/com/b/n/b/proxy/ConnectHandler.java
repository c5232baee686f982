/*
 * Tunnels a CONNECT request. Once the origin connects, it sends 200 OK to the client and strips
 * the client pipeline so raw bytes flow both ways through ClientHandler and OriginHandler. Closing
 * or failing the origin side also closes the client channel.
 */
package com.b.n.b.proxy;

import com.proxy.HttpUtil;
import com.b.n.pipeline.ChannelCloser;

import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class ConnectHandler extends ClientHandler {

    public ConnectHandler(Channel clientChannel, SocketAddress remoteAddress) {
        super(clientChannel, remoteAddress);
    }

    @Override
    protected void onConnected(Channel channel, Channel originChannel) {
        // Once we have connected report OK to the client.
        HttpResponse response = HttpUtil.createResponse(HttpResponseStatus.OK);
        // The response is written before the pipeline is trimmed, so it still passes through the
        // HTTP handlers ahead of this one on its way out.
        channel.write(response);
        
        // Remove the handlers ahead of this one, so that it becomes the first in the pipe.
        ChannelPipeline pipeline = channel.getPipeline();
        // After this loop, later client bytes reach this handler undecoded, and messageReceived
        // forwards them as-is to the origin.
        while (pipeline.getFirst() != this) {
            pipeline.removeFirst();
        }
        
        super.onConnected(channel, originChannel);
    }

    @Override
    protected void onOriginClosed() {
        super.onOriginClosed();
        // A tunnel has no further requests to serve, so the client side is closed together with
        // the origin side.
        ChannelCloser.closeChannel(getClientChannel());
    }

    @Override
    protected void onError(Throwable error) {
        super.onError(error);
        ChannelCloser.closeChannel(getClientChannel());
    }
}
