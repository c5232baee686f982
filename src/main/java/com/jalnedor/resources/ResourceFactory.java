/*
 * Creates a resource of one kind for a name under a ResourcePath. normalize supplies the name used
 * as the cache key.
 */
package com.jalnedor.resources;

import app.annotation.NonNull;

public interface ResourceFactory<T> {

	@NonNull
	String normalize(String name);
	
	T create(String name, @NonNull ResourcePath path);

}
