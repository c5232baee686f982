/*
 * Checks the URL of each request that is not bypassed against the user's category lists, and
 * blocks it with the filtered page when the rule calls for it. The white list is checked first,
 * and an allowed hit bypasses the rest. In WHITE_LIST mode any other URL is blocked; in other
 * modes the black-list categories are matched against the user's CategorySet. Blocked visits are
 * recorded, and passing ones are recorded only for requests that are not CONNECT.
 */
package com.app.service.proxy.handler;

import com.ralmelix.livemark.category.CategorySet;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.proxy.Loggers;
import com.b.n.pipeline.ChannelHandlers;
import com.app.service.config.ErrorMessages;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;

import java.net.URI;

import jni.com.garvivel.engine.XolFile;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.slf4j.Logger;

@ChannelHandler.Sharable
public class XolFilterHandler extends SimpleChannelUpstreamHandler {
    protected static final Logger LOG = Loggers.LOG;

    /**
     * Fetched from the ComponentManager on first use and then reused for later requests.
     */
    private UrlFilterService categoryConfig;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object message = e.getMessage();
        if (message instanceof HttpRequest) {

            BlockResponder responder = ChannelHandlers.getHandler(e, BlockResponder.class);
            ProxyRequest context = responder.currentRequest();

            if (!context.isBypassed()) {
                FilterSettings.FilterMode mode = context.getRuleType();
                boolean block = false;

                if (mode != FilterSettings.FilterMode.NONE) {
                    UrlFilterService categories = getCategoryConfig(context);
                    URI uri = context.getUri();

                    // check in white list
                    CategorySet urlCategory = checkUri(uri, categories.getWhiteList());

                    // An allowed white-list hit marks the request bypassed, so later handlers,
                    // including the Google redirect, leave it alone.
                    if (urlCategory != null && urlCategory.isAllowed()) {
                        context.setBypassed(true);

                    } else if (mode == FilterSettings.FilterMode.WHITE_LIST) {
                        // URI is not in white list
                        block = true;

                    } else {
                        urlCategory = checkUri(uri, categories.getBlackList());
                        if (urlCategory != null) {
                            // The user's categories decide. A black-list hit that matches no rule
                            // but is allowed still bypasses, and one that is neither just passes
                            // and is recorded.
                            if (context.getCategories().matchesRule(urlCategory)) {
                                block = true;
                            } else if (urlCategory.isAllowed()) {
                                context.setBypassed(true);
                            }
                        }
                    }

                    if (block) {
                        LOG.trace("Xol filter: block request to {}", context.getUri());

                        ErrorPages settings = context.getSettings();
                        BlockPage blockPage;
                        // Only a CONNECT blocked outside WHITE_LIST mode carries the page-blocked
                        // keys, though BlockResponder still answers any CONNECT with a bare 403.
                        if (context.isConnect() && mode != FilterSettings.FilterMode.WHITE_LIST) {
                            blockPage = new BlockPage(settings.getFilteredPage(),
                                    ErrorMessages.PAGE_BLOCKED_TITLE, ErrorMessages.PAGE_BLOCKED_MESSAGE);
                        } else {
                            blockPage = new BlockPage(settings.getFilteredPage());
                        }

                        responder.sendBlock(e.getChannel(), context, blockPage);
                        context.notifyVisit(true);
                        // Returning here keeps the blocked request from reaching the forwarding
                        // handler.
                        return;
                    }

                }

                // Passing CONNECT tunnels are not recorded here; plain requests are, including
                // ones just marked bypassed.
                if (!context.isConnect()) {
                    context.notifyVisit(false);
                }
            }

        }

        ctx.sendUpstream(e);
    }


    private CategorySet checkUri(URI uri, XolFile category) {
        // A missing list counts as no match: in WHITE_LIST mode that blocks every URL, while in
        // other modes a null black list blocks nothing.
        return category != null ? category.check(uri.toASCIIString()) : null;
    }

    private UrlFilterService getCategoryConfig(ProxyRequest context) {
        if (categoryConfig == null) {
            categoryConfig = context.getManager().getComponent(UrlFilterService.class);
        }
        return categoryConfig;
    }
}
