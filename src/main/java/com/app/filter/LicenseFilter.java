/*
 * Gates every proxied message on the license session read from the EditionService component.
 * Status OK passes; EXPIRED and INVALID each set their own error page and message keys on the
 * request and return BLOCKED. Any other status falls out of the switch and raises
 * FormattedException.
 */
package com.app.filter;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.garvivel.product.edition.EditionService;
import com.garvivel.product.edition.LicenseStatus;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;

import org.jboss.netty.handler.codec.http.HttpMessage;

public class LicenseFilter implements Filter {

    @Override
    public Result filter(HttpMessage message,ProxyRequest request) {
        // Get the current license status
        EditionService es = request.getManager().getComponent(EditionService.class);
        LicenseStatus status = es.getSession();
        
        // Check whether we can proxy the page
        ErrorPages settings = request.getSettings();
        switch(status.getStatus()) {
            case OK:
                return Result.OK;
            case EXPIRED:
                request.setBlockPage(new BlockPage(settings.getExpiredLicensePage(), "error.license.expired.title", "error.license.expired.message"));
                return Result.BLOCKED;
            case INVALID:
                request.setBlockPage(new BlockPage(settings.getExpiredInvalidPage(), "error.license.invalid.title","error.license.invalid.messsage"));
                return Result.BLOCKED;
        }
        // Reached only for a status without a case above.
        throw new FormattedException("Unhandled license status=" + status.getStatus());
    }
}
