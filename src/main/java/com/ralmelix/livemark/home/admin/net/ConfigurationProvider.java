package com.ralmelix.livemark.home.admin.net;

/**
 * Gives the user profile an entity was built for.
 */
public interface ConfigurationProvider {
	UserAccount getConfigSource();
}
