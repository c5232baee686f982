package com.garvivel.engine;

import com.ralmelix.exception.FormattedException;
import com.jalnedor.common.Foundation;
import com.alvanex.LoggerFacade;
import com.jalnedor.resources.ResourceManager;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * This class contains constants and runtime parameters used to access the engine.
 */
public class Engine {

	/** The logger for the engine interactions */
	public static final Logger LOG = LoggerFacade.getLogger("com.garvivel.engine");
	
	/** The engine's own resources */
	public static final ResourceManager engine;
	
    static {
    	try {
			engine = new ResourceManager(Engine.class, Foundation.RESOURCES);
		} catch (IOException e) {
			throw new FormattedException("failed to init engine resources", e);
		}
    }
    
	private Engine() {}
}
