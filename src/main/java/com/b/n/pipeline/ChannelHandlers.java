/*
 * Static lookups of a pipeline handler by class. The event and channel forms reach the channel's
 * pipeline and delegate to the pipeline form.
 */
package com.b.n.pipeline;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;

public class ChannelHandlers
{
    private ChannelHandlers()
    {
    }
    
    // ----------------------------------------------------------------------
    public static <T extends ChannelHandler> T getHandler(MessageEvent e, Class<T> handlerType)
    {
        return getHandler(e.getChannel().getPipeline(), handlerType);
    }
    
    public static <T extends ChannelHandler> T getHandler(Channel ch, Class<T> handlerType)
    {
        return getHandler(ch.getPipeline(), handlerType);
    }
    
    @SuppressWarnings("unchecked")
    public static <T extends ChannelHandler> T getHandler(ChannelPipeline pipeline, Class<T> handlerType)
    {
        // pipeline.get returns null when no handler of that class is in the pipeline, so every
        // overload can return null.
        return (T) pipeline.get(handlerType);
    }
}
