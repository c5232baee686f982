/*
 * Builds an absolute URL for a proxied request from its path, method and Host header. compose
 * picks https for CONNECT and http for other methods. It uses the path as it stands when it
 * already contains that scheme prefix, and otherwise puts the scheme, and the Host header when
 * needed, in front. A MalformedURLException that escapes the retries is rethrown as
 * FormattedException.
 */
package com.ralmelix.livemark.home;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.net.http.HttpResponse2;
import com.garvivel.core.CoreResources;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

public class UrlComposer {
    protected static final Logger LOG = CoreResources.logger;

    private UrlComposer() {
    }

    public static URL compose(HttpResponse2 req) {
        try {
            String pathStr = req.getPath();
            URL url;
            String prefix = ("CONNECT".equals(req.getMethodName()) ? "https"
                    : "http")
                    + "://";
            if (pathStr.contains(prefix)) {
                try {
                    url = toUrl(pathStr);
                } catch (MalformedURLException e) {
                    // Retries with the query string cut off. Failing that, it cuts at the first
                    // slash found from index 8, which lies past the scheme's two slashes, keeping
                    // only the scheme and authority. If there is no such slash, the result is
                    // null.
                    int q = pathStr.indexOf('?');
                    if (q > 0) {
                        url = toUrl(pathStr.substring(0, q));
                    } else {
                        q = pathStr.indexOf('/', 8);
                        if (q > 0)
                            url = toUrl(pathStr.substring(0, q));
                        else
                            url = null;
                    }
                }
            } else {
                String hostHeader = req.getHeader("host");
                if (hostHeader == null || pathStr.contains(hostHeader)) {
                    url = toUrl(prefix + pathStr);
                } else {
                    url = toUrl(prefix + hostHeader + pathStr);
                }
            }
            return url;
        } catch (MalformedURLException e) {
            throw new FormattedException("Error while composing URI", e);
        }
    }

    public static URL toUrl(String uri) throws MalformedURLException {
        URL context = new URL("http://");
        return new URL(context, uri);
    }
}
