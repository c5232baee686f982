package com.ralmelix.settings;

/**
 * Marker interfaces for the capabilities of console controllers.
 */
public interface Capabilities {

	/**
	 * Marks a controller that handles the product licence.
	 */
	interface Licensed {
	}
}
