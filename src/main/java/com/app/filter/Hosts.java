/*
 * Static helpers that answer host questions from configuration: whether a URI is on a gateway
 * host, whether it falls under the tests URI, and whether a host name is covered by the whitelist.
 * Each list is read from the resource manager on first use and kept in a static field. Later calls
 * reuse the cached value and do not read the configuration again.
 */
package com.app.filter;

import com.ralmelix.exception.FormattedException;
import com.app.service.config.ServiceResources;
import com.jalnedor.resources.ResourceManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

class Hosts {

    protected static final ResourceManager resources = ServiceResources.CONFIG;
    
    private static URI testsUri;
    private static URI[] gatewayUris;
    private static String[] whitelist;

    // static class
    private Hosts() {
    }
    
    private static URI getTestsUri() {
        if (testsUri == null) {
            try {
                testsUri = new URI(resources.getString("product.url.tests"));
            }
            catch(URISyntaxException ex) { throw new FormattedException("Invalid Tests URI");}
        }
        return testsUri;
    }

    private static URI[] getGatewayUris() {
        // Scan the configuration file for all possible gateway patterns
        if (gatewayUris == null) {
            Set<String> set = new HashSet<>();
            // The gateway URL for every language goes into a set, so a URL shared by several
            // languages gives one entry; languages with no value are skipped.
            for(ResourceManager.Language l: ResourceManager.Language.values()) {
                String uri = resources.getStringFor("product.url.gateway", l);
                if (uri != null)
                    set.add(uri);
            }
            URI[] uris = new URI[set.size()];
            int i = 0;
            for(String uri: set) {
                uris[i++] = URI.create(uri);
            }
            gatewayUris = uris;
        }
        return gatewayUris;
    }
    
    private static String[] getWhitelist() {
        if (whitelist == null) {
            String domains = resources.getString("product.hosts.whitelist");
            if (domains != null) {
                whitelist = domains.split(",");
            }
            else {
                whitelist = new String[0];
            }
        }
        return whitelist;
    }
    
    protected static boolean isWhitelistedHost(String host) {
        String[] wl = getWhitelist();
        for(String domain: wl) {
            // A domain matches itself exactly or as a dot-separated suffix. Entry "example.org"
            // matches "example.org" and "a.example.org" but not "badexample.org", while
            // ".example.org" matches only subdomains; the comparison is case-sensitive.
            if (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain))
                return true;
        }
        return false;
    }
        
    protected static boolean isTestsUri(URI uri) {
        URI testsUri = getTestsUri();
        if (testsUri.getHost().equalsIgnoreCase(uri.getHost()) && uri.getPath().startsWith(testsUri.getPath()))
            return true;
        return false;
    }
    
    protected static boolean isGatewayHost(URI uri) {
        // check whether the URI is any of the gateway hosts.
        for(URI gatewayUri: getGatewayUris()) {
            // Only the host is compared, so any scheme or path on a gateway host counts.
            if (gatewayUri.getHost().equalsIgnoreCase(uri.getHost()))
                return true;
        }
        return false;
    }
}
