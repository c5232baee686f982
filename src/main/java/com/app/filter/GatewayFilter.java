package com.app.filter;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.jboss.netty.handler.codec.http.HttpMessage;

public class GatewayFilter implements Filter {

    @Override
    public Result filter(HttpMessage message,ProxyRequest request) {
        
        // Get access control list
        UrlFilterList accessList = request.getTimeRange();
        if (accessList != null && accessList.isUse()) {
            // We have active configuration. Extract the URI.
            URI uri = request.getUri();
            Result result = checkGateway(uri, accessList,request);
            if (result == Result.OK) {
                // If gateway was not blocked, try the the http: protocol
                if (request.isRetryAsHttp()) {
                    if ("https".equals(uri.getScheme())) {
                        try {
                            uri = new URI("http",uri.getHost(),uri.getPath(),uri.getFragment());
                        }
                        catch (URISyntaxException ex) {
                            throw new FormattedException("Could not create URI from " + uri,ex);
                        }
                    }
                    result = checkGateway(uri, accessList,request);
                }
            }
            return result;
        }
        return Result.OK;
    }
    
    private Result checkGateway(URI uri,UrlFilterList accessList,ProxyRequest request) {
        if (accessList.isAllowed(uri)) {
            // The URL has been explicitly allowed. Instruct the local proxy to bypass the gateway.
            return Result.BYPASS;
        }
        else if (accessList.isBlocked(uri)) {
            // The URL has been manually blocked.
            // TODO: Check that this gateway is not whitelisted.
            ErrorPages pages = request.getSettings();
            request.setBlockPage(new BlockPage(pages.getFilteredPage(), "error.page-blocked.title", "error.page-blocked.message"));
            return Result.BLOCKED;
        }
        else {
            // Nothing we know about this gateway explicitly - let it pass
            // through the next phase for URI analysis.
            return Result.OK;
        }
    }
}
