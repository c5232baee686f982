package com.app.home.service;

import com.ralmelix.livemark.home.admin.TimeQuotaService;
import com.b.component.ComponentManager;
import com.b.util.Version;
import com.b.sysid.ComputerId;
import com.garvivel.product.ProductBase;
import com.garvivel.product.edition.EditionService;

import java.util.Date;
import java.util.Locale;

/**
 * Utility class to extract information from the license.
 */
public class LicenseInfo {

    private ComponentManager container;

    public LicenseInfo(@app.annotation.NonNull ComponentManager container) {
        this.container = container;
    }

    private EditionService getLicenseService() {
        return container.getComponent(EditionService.class);
    }

    /**
     * Returns the user attached to this license.
     *
     * @return User of the license.
     */
    public String getUser() {
        return getLicenseService().getSession().getClientInfo().getClient();
    }

    /**
     * Returns the unique computer ID.
     *
     * @return The unique computer ID.
     */
    public String getCid() {
        return ComputerId.getId();
    }

    /**
     * Returns the license locale.
     *
     * @return The license locale.
     */
    public Locale getLocale() {
        return getLicenseService().getCurrentLicense().getInstallLocale();
    }

    /**
     * Returns the license key.
     *
     * @return license key.
     */
    public String getLicense() {
        return getLicenseService().getSession().getClientInfo().getSerial();
    }

    /**
     * Returns the current version.
     *
     * @return Current version.
     */
    public Version getVersion() {
        return container.getComponent(ProductBase.class).getEdition();
    }

    public String getProductName() {
       return container.getComponent(ProductBase.class).getProductId();
    }

    public String getPassword() {
        TimeQuotaService quotas = container.getComponent(TimeQuotaService.class);
        return quotas.findMatching(quotas.createNew()).getPassword();
    }

    public Date getInstallDate() {
        return getLicenseService().getExpiryDate();
    }
}
