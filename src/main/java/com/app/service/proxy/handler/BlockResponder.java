/*
 * First custom handler in the pipeline. Its ContextFactory creates a ProxyRequest for each
 * incoming HttpRequest, which later handlers fetch with currentRequest, and it writes 403
 * responses for blocked requests. CONNECT requests get an empty 403 and a closed connection, while
 * other requests get the block page body, optionally filled with a localised message.
 */
package com.app.service.proxy.handler;

import com.ralmelix.livemark.proxy.ErrorPages;
import com.b.component.ComponentManager;
import com.proxy.HttpUtil;
import com.proxy.ProxyException;
import com.b.n.context.ContextFactory;
import com.b.n.context.ContextHandler;
import com.jalnedor.resources.ResourceManager;
import com.app.service.config.ServiceResources;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;
import com.b.util.StringUtils;

import java.io.ByteArrayOutputStream;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class BlockResponder extends ContextHandler<ProxyRequest> {
    protected static final ResourceManager templates = ServiceResources.CONFIG;

    public BlockResponder(final ComponentManager manager) {
        super(new ContextFactory<ProxyRequest>() {
            @Override
            public ProxyRequest createContext(HttpRequest request) throws ProxyException {
                return new ProxyRequest(request, manager);
            }
        });
    }

    /**
     * Asks for the connection to close only on CONNECT requests, matching what sendBlockResponse
     * enforces for them anyway.
     */
    public void sendBlock(Channel channel, ProxyRequest context, BlockPage blockPage) {
        sendBlockResponse(channel, context, blockPage, context.isConnect());
    }

    public void sendBlockResponse(Channel channel, ProxyRequest request, BlockPage blockPage,
                                  boolean close) {

        HttpRequest httpRequest = request.getRequest();
        HttpResponse httpResponse;

        if (request.isConnect()) {
            // a CONNECT tunnel gets a bare 403 and the connection is closed
            close = true;

            if (blockPage.message != null) {
            }

            httpResponse = HttpUtil.createResponse(
                    httpRequest.getProtocolVersion(),
                    HttpResponseStatus.FORBIDDEN, null);

        } else {

            ErrorPages.Page page = blockPage.responseType;
            byte[] bytes;

            // Pages with a suffix are rendered with the message text inserted as UTF-8 bytes, or
            // with null when there is no message key; pages without one are sent as their stored
            // content.
            if (page.hasSuffix()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                if (blockPage.message != null) {
                    // The message field holds a resource key, resolved here against
                    // ServiceResources.CONFIG before encoding.
                    String message = templates.getString(blockPage.message);
                    page.writeToQuietly(out, StringUtils.toUtf8Bytes(message));

                } else {
                    page.writeToQuietly(out, null);
                }

                bytes = out.toByteArray();

            } else {
                bytes = page.getContent();
            }

            httpResponse = HttpUtil.createResponse(
                    httpRequest.getProtocolVersion(),
                    HttpResponseStatus.FORBIDDEN, ChannelBuffers.wrappedBuffer(bytes));
        }

        // Close is forced to true for CONNECT; otherwise the caller's flag decides, which
        // RequestFilterHandler sets to true when it blocks a response.
        writeResponse(channel, httpRequest, httpResponse, close);
    }
}
