package com.app.filter;

import com.app.service.proxy.ProxyRequest;

import org.jboss.netty.handler.codec.http.HttpMessage;

public class EnabledFilter implements Filter {

    @Override
    public Result filter(HttpMessage message, ProxyRequest request) {
        if (request.isUnlimited()) {
            // Since unlimited access is enabled, pass the message to
            // the next filtering stage.
            return Result.OK;
        }
        else {
            // We do not care about this request, let the local proxy handle it.
            return Result.BYPASS;
        }
    }

}
