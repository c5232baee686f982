/*
 * Tries to renew the license automatically. Every day, first 20 seconds after start, it checks
 * whether the current license expires within 10 days, and only then posts the license key and user
 * to getNewLicense.php through RemoteService. A reply with user: and license: lines is activated
 * through EditionService, and the resulting status is logged.
 */
package com.app.home.service;

import com.ralmelix.livemark.service.ClientInfo;
import com.b.component.ComponentManager;
import com.store.platform.ZonedClock;
import com.garvivel.product.edition.EditionService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class RenewService extends RemoteService {

    private LicenseInfo licenseInfo;

    @Override
    public void create(ComponentManager manager) {
        super.create(manager);

        licenseInfo = new LicenseInfo(manager);
    }

    @Override
    public void destroy() {
        licenseInfo = null;
        super.destroy();
    }

    @Override
    protected String getEndpoint() {
        return "getNewLicense.php";
    }

    /**
     * Overrides the method the timer calls, so the due check runs on every tick; returns null when
     * renewal is not due or the request gave no reply.
     */
    @Override
    public String sendRequest() {
        String text = null;
        EditionService editionService = getManager().getComponent(EditionService.class);
        if (isRenewDue(editionService)) {
            text = super.sendRequest();
            if (text != null) {
                processResponse(editionService, text);
            }
        }

        return text;
    }

    protected void processResponse(EditionService editionService, String text) {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        try {
            String user = null;
            String license = null;

            String line;
            // Other lines are ignored, and a later matching line overrides an earlier one, so
            // "user: demo" followed by "license: K1" gives user "demo" and license "K1".
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("user:")) {
                    user = line.substring("user:".length()).trim();
                } else if (line.startsWith("license:")) {
                    license = line.substring("license:".length()).trim();
                }
            }

            // Both values are needed; a reply lacking either leaves the license untouched.
            if (user != null && license != null) {
                ClientInfo info = editionService.activate(user, license);
                if (info.getStatus() == ClientInfo.LicenseStatus.OK) {
                    log.info("license auto updated.");
                } else {
                    log.warn("failed to auto update license. Status: {}", info.getStatus());
                }
            }
        } catch (IOException e) {
            log.error("failed to parse result", e);
        }
    }

    @Override
    protected String buildQuery() {
        StringBuilder builder = new StringBuilder();

        // Values are appended as they are, without URL encoding.
        builder.append("license=").append(licenseInfo.getLicense());
        builder.append("&license_user=").append(licenseInfo.getUser());

        return builder.toString();
    }

    @Override
    protected long getInitialDelay() {
        return 20000;
    }

    @Override
    protected long getPeriod() {
        return 86400000L;
    }

    protected boolean isRenewDue(EditionService licenseService) {
        long expiry = licenseService.getSession().getClientInfo().getExpiration().getTime();
        // An expiration time of 0 or less counts as no expiry, so no renewal is attempted.
        if (expiry > 0) {
            ZonedClock zonedClock = getManager().getComponent(ZonedClock.class);
            // Integer division truncates toward zero: 9.5 days left gives 9 and is due, 10.9 gives
            // 10 and is not, and a license that expired 3 days ago gives -3 and is due.
            long left = (expiry - zonedClock.getTimeMillis()) / 86400000L;
            if (left < 10) {
                log.info("license expires in {} days. Try to auto renew it.", left);
                return true;
            }
        }

        return false;
    }
}
