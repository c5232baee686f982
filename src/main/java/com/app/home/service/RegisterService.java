/*
 * Reports license and environment details to the server endpoint register.php through
 * RemoteService, first 30 seconds after start and then once a day. buildQuery collects the license
 * key, user, computer id, quota password, OS and Java properties, install language, version and
 * install date into one query string. RemoteService then encrypts that string and posts it.
 */
package com.app.home.service;

import com.b.component.ComponentManager;
import com.b.n.form.QueryStringBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import jni.com.garvivel.os.NativeUtils;

public class RegisterService extends RemoteService {

    private LicenseInfo info;

    @Override
    public void create(ComponentManager manager) {
        super.create(manager);

        // Set after super.create and read by buildQuery on each timer run; destroy clears it
        // before super.destroy.
        info = new LicenseInfo(manager);
    }

    @Override
    public void destroy() {
        info = null;
        super.destroy();
    }

    @Override
    protected long getInitialDelay() {
        return 30000L;
    }

    @Override
    protected long getPeriod() {
        // 86400000 ms is 24 hours.
        return 86400000L;
    }

    @Override
    protected String getEndpoint() {
        return "register.php";
    }

    @Override
    protected String buildQuery() {
        QueryStringBuilder builder = new QueryStringBuilder(false);

        try {
            builder.addParameter("license", info.getLicense());
            builder.addParameter("license_user", info.getUser());
            builder.addParameter("license_cid", info.getCid());
            builder.addParameter("password", info.getPassword());
            builder.addParameter("os_arch", NativeUtils.getArchitecture().getName());
            builder.addParameter("os_family", NativeUtils.getSystemFamily().getFamilyName());
            builder.addParameter("os_version", System.getProperty("os.version"));
            builder.addParameter("java_vendor", System.getProperty("java.vendor"));
            builder.addParameter("java_version", System.getProperty("java.version"));

            Locale locale = info.getLocale();
            // A missing locale still sends the parameter, with an empty value.
            builder.addParameter("software_lang", locale != null ? locale.getLanguage() : "");

            String value = info.getVersion().toString();
            // Versions longer than 16 characters are cut, so "1.2.3.4567-beta-build99" is sent as
            // "1.2.3.4567-beta-".
            if (value.length() > 16) {
                value = value.substring(0, 16);
            }

            builder.addParameter("software_version", value);

            long date = info.getInstallDate().getTime();
            if (date > 0) {
                // Milliseconds are turned into whole seconds, so 1500000000123 becomes 1500000000;
                // a non-positive time leaves the parameter out.
                builder.addParameter("software_install_date", String.valueOf(date / 1000));
            }
        } catch (UnsupportedEncodingException e) {
            // On an encoding error, the parameters added so far are still returned as the query.
            log.error("invalid statistics parameters", e);
        }

        return builder.toString();
    }
}
