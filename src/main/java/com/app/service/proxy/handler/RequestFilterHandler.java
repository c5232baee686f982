/*
 * Runs an ordered chain of filters over each incoming request and, for the telemetry-gated filter,
 * over outgoing responses as well. The chain stops at the first result that is not OK. BLOCKED
 * makes BlockResponder send the request's block page and drops the message. BYPASS marks the
 * request so later filters and handlers skip it. The chain is built once from product flags, and
 * one handler is shared by every pipeline.
 */
package com.app.service.proxy.handler;

import com.b.n.pipeline.ChannelHandlers;
import com.garvivel.product.ProductBase;
import com.app.service.proxy.ProxyRequest;
import com.app.filter.EnabledFilter;
import com.app.filter.ExtensionFilter;
import com.app.filter.Filter;
import com.app.filter.GatewayFilter;
import com.app.filter.LicenseFilter;
import com.app.filter.QuotaFilter;
import com.app.filter.RefererFilter;
import com.app.filter.TimeRangeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

@ChannelHandler.Sharable
public class RequestFilterHandler extends SimpleChannelHandler {
    private final List<Filter> requestFilters = new ArrayList<Filter>();
    private final List<Filter> responseFilters = new ArrayList<Filter>();

    /**
     * Order is fixed: referer, license and enabled checks first, then the optional extension
     * filter, the time range, the optional quota and the gateway filter last. A null product gets
     * only the unconditional filters.
     */
    public RequestFilterHandler(ProductBase product) {

        Collections.addAll(requestFilters,
                new RefererFilter(),
                new LicenseFilter(),
                new EnabledFilter());

        if (product != null && product.isTelemetryEnabled()) {
            // The same instance goes into both lists so it sees both a request and its response.
            ExtensionFilter extFilter = new ExtensionFilter();
            requestFilters.add(extFilter);
            responseFilters.add(extFilter);
        }

        requestFilters.add(new TimeRangeFilter());

        // The quota tracker the filter reads is registered under the same flag.
        if (product != null && product.isAdminEnabled()) {
            requestFilters.add(new QuotaFilter());
        }

        requestFilters.add(new GatewayFilter());

        if (product != null && product.isDebugBuild()) {
        }
    }

    /**
     * HIGHEST inserts at index 1, just after the first filter, so [Referer, License, ...] becomes
     * [Referer, new, License, ...]; this needs at least one filter already present. NORMAL appends
     * to the end.
     */
    private void insertFilter(List<Filter> collection, Filter filter, Priority priority) {
        if (priority == Priority.HIGHEST) {
            collection.add(1, filter);
        } else {
            collection.add(filter);
        }
    }

    protected void addRequestFilter(Filter filter, Priority priority) {
        insertFilter(requestFilters, filter, priority);
    }

    protected void addResponseFilter(Filter filter, Priority priority) {
        insertFilter(responseFilters, filter, priority);
    }

    enum Priority {
        NORMAL, HIGHEST
    }

    /**
     * Returns true when the message was answered with a block page and must go no further. A
     * bypassed request is not filtered at all, and blocking a response closes the connection after
     * the block page.
     */
    private boolean applyFilters(List<Filter> filters, HttpMessage message, ProxyRequest request,
                                 Channel channel) {

        BlockResponder handler = ChannelHandlers.getHandler(channel, BlockResponder.class);

        if (!request.isBypassed()) {

            Filter.Result result = Filter.Result.OK;

            // Stops at the first filter whose result is not OK, so later filters never see a
            // blocked or bypassed message.
            for (int i = 0, n = filters.size(); i < n && result == Filter.Result.OK; i++) {
                result = filters.get(i).filter(message, request);
            }

            switch (result) {

                case BLOCKED:

                    assert request.getBlockPage() != null : "Message is required when blocking a page";
                    handler.sendBlockResponse(channel, request, request.getBlockPage(), message instanceof HttpResponse);
                    request.notifyVisit(true);
                    return true;

                case BYPASS:
                    // After marking the request bypassed, control falls out of the switch and
                    // returns false, so the message still continues.
                    request.setBypassed(true);
            }
        }

        return false;
    }


    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object message = e.getMessage();
        if (message instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) message;
            BlockResponder handler = ChannelHandlers.getHandler(e.getChannel(), BlockResponder.class);

            // currentRequest is the context BlockResponder created for this request, which is why
            // BlockResponder must sit earlier in the pipeline.
            if (applyFilters(requestFilters, request, handler.currentRequest(), e.getChannel())) {
                return;
            }
        }
        ctx.sendUpstream(e);
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {

        Object message = e.getMessage();
        if (message instanceof HttpResponse) {

            BlockResponder handler = ChannelHandlers.getHandler(e.getChannel(), BlockResponder.class);

            // Only filters added to responseFilters run here, against the context BlockResponder
            // returns from currentResponse.
            if (applyFilters(responseFilters, (HttpResponse) message, handler.currentResponse(), e.getChannel())) {
                return;
            }
        }

        ctx.sendDownstream(e);
    }
}
