/*
 * Component that tells the host framework which implementation class to use for each service role.
 * Every getter returns a fixed class. Each one returns its base type itself except the clock
 * getter, which returns ServerClock. configure does nothing, and getProxyHandlers supplies an
 * empty list, so this component adds no proxy handlers.
 */
package com.app.service.config;

import com.ralmelix.livemark.home.ServiceSchema;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.b.component.BaseComponent;
import com.b.component.ComponentManager;
import com.garvivel.product.edition.UpdatePreferences;
import com.b.proxy.ProxyHandler;
import com.b.home.AdminService;
import com.b.home.ServerClock;
import com.app.home.helper.HelperServer;
import com.store.platform.ZonedClock;

import java.util.Collections;
import java.util.List;

public class ServiceRegistry extends BaseComponent {
    public void configure(ComponentManager manager) {
    }

    public List<ProxyHandler> getProxyHandlers() {
        return Collections.emptyList();
    }

    public Class<? extends ServiceSchema> getHomeClass() {
        return ServiceSchema.class;
    }

    public Class<? extends AdminService> getServiceClass() {
        return AdminService.class;
    }

    public Class<? extends CustomListsManager> getAdminClass() {
        return CustomListsManager.class;
    }

    public Class<? extends UpdatePreferences> getPolicyClass() {
        return UpdatePreferences.class;
    }

    public Class<? extends HelperServer> getRuleClass() {
        return HelperServer.class;
    }

    public Class<? extends UrlFilterService> getBrowserClass() {
        return UrlFilterService.class;
    }

    /**
     * ServerClock is returned under the ZonedClock bound, so it has to remain a ZonedClock subtype
     * for this to compile.
     */
    public Class<? extends ZonedClock> getClockClass() {
        return ServerClock.class;
    }
}
