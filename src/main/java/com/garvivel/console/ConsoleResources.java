/*
 * Holds the console's logger and a ResourceManager for its text, chained to
 * CoreResources.resources as parent. An IOException while loading is rethrown from the static
 * initializer, so the first use of this class fails instead of yielding a null manager.
 */
package com.garvivel.console;

import com.ralmelix.exception.FormattedException;
import com.garvivel.core.CoreResources;
import com.alvanex.LoggerFacade;
import com.jalnedor.resources.ResourceManager;

import java.io.IOException;

import org.slf4j.Logger;

public class ConsoleResources {

    public static final Logger logger = LoggerFacade.getLogger("com.garvivel.console");
    public static final ResourceManager resources;

    static {
        try {
            resources = new ResourceManager(ConsoleResources.class, CoreResources.resources);
        }
        catch (IOException ioe) {
            throw new FormattedException("failed to init console resources", ioe);
        }
    }

    private ConsoleResources() {
    }
}
