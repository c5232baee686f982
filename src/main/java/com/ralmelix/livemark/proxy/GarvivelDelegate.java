/*
 * Decides from the URL alone whether a request is blocked. A missing URL or a test URL is blocked;
 * otherwise the filter store's white list decides, and hosts accepted by HostFilter skip the list.
 * handleRequest marks each non-null URL with the verdict and flags blocked requests. handleHeaders
 * returns false, so the response body is not parsed, and the replacement body is the configured
 * child portal page.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.category.CategorySet;
import com.b.component.ComponentManager;

import java.net.URL;

import jni.com.garvivel.engine.XolFile;

public class GarvivelDelegate extends AbstractProxyDelegate {

    public GarvivelDelegate(ComponentManager manager) {
        super(manager);
    }

    @Override
    public byte[] getResponseBody() {
        return getConfig().getChildPortalPage().getContent();
    }

    @Override
    public byte[] getEmptyBody() {
        return ErrorPages.EMPTY_PAGE;
    }

    /**
     * Hosts accepted by HostFilter get CategorySet.EMPTY without consulting the list; otherwise
     * the list's check result is returned unchanged and may be null.
     */
    public CategorySet checkUrl(XolFile list, URL url) {
        CategorySet sets = null;
        if (HostFilter.isWhitelistedHost(url.getHost())) {
            sets = CategorySet.EMPTY;
        } else {
            sets = list.check(url.toExternalForm());
        }
        return sets;
    }

    @Override
    public void handleRequest(HttpMessage2 req) {
        URL url = req.getUrl();
        boolean blocked = false;
        if (url == null) {
            blocked = true;
        } else {
            if (HostFilter.isTestUrl(url)) {
                blocked = true;
            } else {
                CategorySet sets = checkUrl(getFilterStore().getWhiteList(), url);
                // A null result from checkUrl counts as blocked, so only a non-null set that
                // reports allowed lets the request through.
                blocked = sets == null || !sets.isAllowed();
            }
            markUrl(url, blocked);
        }
        if (blocked) {
            req.setBlocked(true);
        }
    }

    /**
     * @see com.ralmelix.livemark.proxy.ProxyHandler#handleHeaders(byte[])
     */
    @Override
    public boolean handleHeaders(byte[] headers) {
        // Returning false tells the caller not to parse the body, so handleBody is not reached for
        // this delegate.
        return false;
    }

    /**
     * @see com.ralmelix.livemark.proxy.ProxyHandler#handleBody(byte[])
     */
    @Override
    public boolean handleBody(byte[] body) {
        throw new FormattedException("com.ralmelix.livemark.proxy.GarvivelDelegate.handleBody() should never be called");
    }


    @Override
    public String toString() {
        return "Garvivel" + super.toString();
    }
}
