/*
 * Holds a shared logger and a ResourceManager over this package's directory on every classpath
 * root. If those resources cannot be opened, class initialization fails with the
 * FormattedException, which must be unchecked to be thrown from a static initializer.
 */
package com.jalnedor.common;

import com.ralmelix.exception.FormattedException;
import com.alvanex.LoggerFacade;
import com.jalnedor.resources.ResourceManager;

import java.io.IOException;

import org.slf4j.Logger;

public class Foundation {

	public static final Logger LOG = LoggerFacade.getLogger("com.garvivel.foundation");
	
	public static final ResourceManager RESOURCES;
	
	static {
		try {
			RESOURCES = new ResourceManager(Foundation.class);
		} catch (IOException e) {
			throw new FormattedException("failed to init foundation resources", e);
		}
	}
	
	private Foundation() {
		
	}
	
}
