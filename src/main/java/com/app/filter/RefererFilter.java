package com.app.filter;

import com.ralmelix.livemark.proxy.HostFilter;
import com.app.service.proxy.ProxyRequest;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.jboss.netty.handler.codec.http.HttpMessage;

public class RefererFilter implements Filter {

    protected boolean isTrustedUri(URI uri) {
        String host = uri.getHost();
        if (Hosts.isWhitelistedHost(host))
            return true;
        
        if (host.equals("vendor.example") || host.endsWith(".vendor.example")) {
            // Allow all vendor domains, except the gateway and the tests URI.
            return (!Hosts.isGatewayHost(uri) && !Hosts.isTestsUri(uri));
        }
        return false;
    }
    
    @Override
    public Result filter(HttpMessage message,ProxyRequest request) {
        // Get Referer header
        String referer = message.getHeader("referer");
        // Check whether the referer originates from a trusted URI.
        try {
            URL refererUrl = request.getUri().toURL();
            if (HostFilter.isAllowedUrl(refererUrl,referer,null))
                return Result.BYPASS;
        }
        catch(MalformedURLException ex) {}
        // Not trusted, let the item pass
        return Result.OK;
    }
}
