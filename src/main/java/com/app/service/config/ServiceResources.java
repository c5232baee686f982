/*
 * Static holder for the service logger and for CONFIG, a ResourceManager built once at class load
 * from this class and CoreResources.resources. An IOException during that build is rethrown as
 * FormattedException, so class initialisation fails.
 */
package com.app.service.config;

import com.ralmelix.exception.FormattedException;
import com.alvanex.LoggerFacade;
import com.jalnedor.resources.ResourceManager;
import com.garvivel.core.CoreResources;

import java.io.IOException;

import org.slf4j.Logger;

public class ServiceResources {
    public static final Logger LOG = LoggerFacade.getLogger("com.garvivel.service");

    public static final ResourceManager CONFIG;

    static {
        try {
            CONFIG = new ResourceManager(ServiceResources.class, CoreResources.resources);
        } catch (IOException e) {
            throw new FormattedException("failed to init service resources", e);
        }
    }

    private ServiceResources() {
    }
}
