/*
 * Gates proxy mapping on the session license fetched once from EditionService. The expired and
 * invalid responses are built once, as cached delegates over the error pages' content. An invalid
 * license blocks every host. An expired one blocks all but whitelisted hosts. Otherwise the
 * message goes to the wrapped mapper.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.FallbackMapper;
import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.exception.FormattedException;
import com.b.component.ComponentManager;
import com.garvivel.product.edition.EditionService;
import com.garvivel.product.edition.LicenseStatus;

public class LicenseHandler extends FallbackMapper<HttpMessage2, ProxyHandler> {

    private LicenseStatus license;
    public CachedDelegate expiredResponse;
    public CachedDelegate invalidResponse;

    public LicenseHandler(Mapper<HttpMessage2, ProxyHandler> delegate, ComponentManager manager) {
        super(delegate, manager);

        ErrorPages errors = manager.getComponent(ErrorPages.class);
        license = manager.getComponent(EditionService.class).getSession();
        expiredResponse = new CachedDelegate(manager, errors.getExpiredLicensePage().getContent());
        // The INVALID case is answered with the content of getExpiredInvalidPage.
        invalidResponse = new CachedDelegate(manager, errors.getExpiredInvalidPage().getContent());
    }

    private LicenseStatus getLicense() {
        return license;
    }

    /**
     * Returns a predefined response when the license is invalid or expired, else the fallback mapping.
     */
    @Override
    public ProxyHandler map(HttpMessage2 message) {

        // Null means the license gives no reason to block this message.
        ProxyHandler result = null;
        // The status is read on every call rather than cached from construction.
        switch (getLicense().getStatus()) {
            case OK:
                break;
            case INVALID:
                result = invalidResponse;
                break;
            case EXPIRED:
                // whitelisted hosts stay reachable
                if (!HostFilter.isWhitelistedHost(message.getHost()))
                    result = expiredResponse;
                break;
            default:
                // Any status other than OK, INVALID or EXPIRED throws instead of letting the
                // request through.
                throw new FormattedException("Unhandled license status=" + getLicense().getStatus());
        }

        // has no license reason to stop processing
        if (result == null)
            result = super.map(message);

        return result;
    }
}
