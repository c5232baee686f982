/*
 * Holds the core logger and a ResourceManager whose parent is Engine.engine, one level below
 * ConsoleResources in the chain. A failed load throws from the static initializer, so the class
 * cannot be used without its resources.
 */
package com.garvivel.core;

import com.ralmelix.exception.FormattedException;
import com.garvivel.engine.Engine;
import com.alvanex.LoggerFacade;
import com.jalnedor.resources.ResourceManager;

import java.io.IOException;

import org.slf4j.Logger;

public class CoreResources {

    public static final Logger logger = LoggerFacade.getLogger("com.garvivel.core");
    public static final ResourceManager resources;

    static {
        try {
            resources = new ResourceManager(CoreResources.class, Engine.engine);
        }
        catch (IOException ioe) {
            throw new FormattedException("failed to init core resources", ioe);
        }
    }

    private CoreResources() {
    }
}
