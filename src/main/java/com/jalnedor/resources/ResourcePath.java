/*
 * Wraps a URLClassLoader with a prefix that is added to every name it looks up. A root path's
 * prefix is the language code plus a separator, or none for a null language. A child path appends
 * a non-empty subpath to its parent's prefix and always ends with a separator, so ImageCache can
 * ask for bare file names.
 */
package com.jalnedor.resources;

import app.annotation.NonNull;
import com.b.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

public class ResourcePath {

	private final String prefix;

	private final URLClassLoader loader;

	ResourcePath(@NonNull URLClassLoader loader, ResourceManager.Language language) {
		this.loader = loader;
		// ENGLISH gives the prefix "en" + separator; a null language gives no prefix.
		prefix = language != null ? language.code + File.separator : null;
	}

	public ResourcePath(@NonNull ResourcePath parent, @NonNull String path) {
		if (StringUtils.isNullOrEmpty(path)) {
			throw new IllegalArgumentException("path");
		}

		this.loader = parent.loader;

		String fullPath;

		if (StringUtils.isNullOrEmpty(parent.prefix)) {
			fullPath = path;
		} else {
			fullPath = parent.prefix + path;
		}

		// Example: parent prefix "en/" and path "icons" give "en/icons/".
		if (!fullPath.endsWith(File.separator)) {
			fullPath += File.separator;
		}

		this.prefix = fullPath;
	}

	private String qualify(String name) {
		// A null or empty prefix leaves the name unchanged.
		return !StringUtils.isNullOrEmpty(prefix) ? prefix + name : name;
	}

	public URL getResource(String name) {
		return loader.getResource(qualify(name));
	}

	public InputStream getResourceAsStream(String name) {
		return loader.getResourceAsStream(qualify(name));
	}

	public Enumeration<URL> getResources(String name) throws IOException {
		return loader.getResources(qualify(name));
	}

}
