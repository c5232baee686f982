/*
 * Per-request context that carries the HTTP request with the current user's account, and looks up
 * that user's filter, quota and time-range settings from ComponentManager components on demand.
 * Handlers share it through BlockResponder. Once a filter sets the bypassed flag, later handlers
 * skip their checks, and blockPage holds what a filter wants shown when it blocks. notifyVisit
 * records the visit through UpdatePreferences.
 */
package com.app.service.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.b.component.ComponentManager;
import com.proxy.ProxyException;
import com.b.n.context.RequestContext;
import com.garvivel.product.edition.UpdatePreferences;
import com.app.service.category.CategorySet;
import com.app.service.config.ServiceResources;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.slf4j.Logger;

public class ProxyRequest extends RequestContext {
    protected static final Logger LOG = ServiceResources.LOG;
    /**
     * Set by a filter returning BYPASS or by XolFilterHandler on an allowed list hit; while true,
     * both filter handlers skip all checks.
     */
    private boolean bypassed;

    private final UserAccount policy;
    private final ComponentManager manager;
    private BlockPage blockPage;
    private UpdatePreferences blockLog;
    private FilterSettings rule;

    public ProxyRequest(HttpRequest request, ComponentManager manager) throws ProxyException {
        super(request);
        this.manager = manager;

        blockLog = manager.getComponent(UpdatePreferences.class);

        UserRegistry admin = manager.getComponent(UserRegistry.class);
        // The account is fixed at construction; if currentUser returns null, every per-user lookup
        // below yields null or FilterMode.NONE.
        policy = admin.currentUser();
    }

    public boolean isBypassed() {
        return bypassed;
    }

    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    public UserAccount getAccount() {
        return policy;
    }

    public ComponentManager getManager() {
        return manager;
    }

    public ErrorPages getSettings() {
        return manager.getComponent(ErrorPages.class);
    }

    public URI getReferer() {
        URI uri = null;
        String value = getRequest().getHeader(HttpHeaders.Names.REFERER);
        if (value != null) {
            try {
                uri = new URI(value);

            } catch (URISyntaxException ex) {
                LOG.warn("failed to parse referer header", ex);
            }

            if (uri != null && !uri.isAbsolute()) {
                uri = getUri().resolve(uri);
            }
        }

        return uri;
    }


    /**
     * Caches only a non-null result; with no account, or when the service returns null, the lookup
     * repeats on the next call.
     */
    private FilterSettings findRule() {
        if (rule != null) {
            return rule;
        }

        if (rule == null && policy != null) {
            FilteringService engine = manager.getComponent(FilteringService.class);
            rule = engine.dataFor(policy);
        }

        return rule;
    }

    /**
     * True only when a rule exists, its unprotection duration is zero or less, and the request is
     * not a CONNECT unless the rule is secure.
     */
    public boolean isUnlimited() {
        FilterSettings r = findRule();
        return r != null && r.getUnprotectionDuration() <= 0
                && (!isConnect() || r.isSecure());
    }

    public BlockDownSettings getQuota() {
        if (policy != null) {
            DownloadBlockerManager quota = manager.getComponent(DownloadBlockerManager.class);
            return quota.dataFor(policy);
        }
        return null;
    }

    public UrlFilterList getTimeRange() {
        if (policy != null) {
            CustomListsManager trg = manager.getComponent(CustomListsManager.class);
            return trg.dataFor(policy);
        }

        return null;
    }

    public FilterSettings.FilterMode getRuleType() {

        FilterSettings r = findRule();
        if (r != null) {
            return r.getFilterMode();
        }

        // Without a rule the mode is NONE, which makes XolFilterHandler skip the list checks
        // entirely.
        return FilterSettings.FilterMode.NONE;
    }

    public CategorySet getCategories() {
        FilterSettings r = findRule();
        if (r != null) {
            return r.getCategories();
        }

        return null;
    }

    public BlockPage getBlockPage() {
        return blockPage;
    }

    public void setBlockPage(BlockPage blockPage) {
        this.blockPage = blockPage;
    }

    /**
     * A CONNECT target only carries the https scheme that parseUri gave it, so its host is also
     * checked as http.
     */
    public boolean isRetryAsHttp() {
        return isConnect();
    }

    public boolean isOpera() {
        String value = getRequest().getHeader("User-Agent");
        return value != null && value.startsWith("Opera/");
    }

    /**
     * Records the visit only when needsRedirect is true; a URI that cannot become a URL raises
     * FormattedException instead of being skipped.
     */
    public void notifyVisit(boolean blocked) {

        try {

            if (needsRedirect()) {

                URL url = getUri().toURL();
                blockLog.logVisit(url, blocked);
            }

        } catch (MalformedURLException ex) {
            throw new FormattedException("Cannot make URL from " + getUri());
        }
    }

    /**
     * False only when the referer host is exactly maps.google.com and the request host does not
     * end with google.com; any other request returns true.
     */
    public boolean needsRedirect() {
        URI referer = getReferer();

        if (referer != null) {
            if ("maps.google.com".equals(referer.getHost())) {
                return !getUri().getHost().endsWith("google.com");
            }
        }

        return true;
    }

}
