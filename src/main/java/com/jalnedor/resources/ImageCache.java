/*
 * Finds images by base name under one ResourcePath, trying a fixed list of extensions, and
 * remembers the outcome per name. A miss is stored as null, so a name is searched at most once.
 * getIcon and getUrl are synchronized on the cache. Icons are held by soft references and rebuilt
 * from the stored URL if the JVM reclaims them. ImageCacheFactory builds one cache per directory
 * for ResourceManager's contexts.
 */
package com.jalnedor.resources;

import app.annotation.NonNull;
import com.jalnedor.common.Foundation;
import com.b.util.StringUtils;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

class ImageCache {

	protected static final Logger LOG = Foundation.LOG;

	/**
	 * Tried in this order and the first hit wins, so "logo.png" shadows "logo.jpg".
	 */
	private static final String[] extensions = new String[] { "png", "jpg",
			"jpeg", "gif", "tif", "tiff" };

	private final ResourcePath loader;

	private Map<String, CachedImage> cache = new HashMap<String, CachedImage>();

	ImageCache(ResourcePath loader) {
		this.loader = loader;
	}

	private CachedImage loadImage(String name) {
		// Both public callers reach this only when containsKey is false, while holding this
		// instance's lock.
		assert (!cache.containsKey(name)) : "Must load image once only";

		CachedImage cached = null;

		// The capacity fits the name, the dot and a four-letter extension. The builder is cleared
		// after each miss so the next extension starts from the bare name.
		StringBuilder builder = new StringBuilder(name.length() + 6);
		for (String extension : extensions) {
			builder.append(name).append(".").append(extension);

			URL url = loader.getResource(builder.toString());
			if (url != null) {
				cached = new CachedImage(url);
				break;
			}

			builder.setLength(0);
		}

		// Storing null when nothing matched lets later calls skip the search.
		cache.put(name, cached);

		return cached;
	}

	public synchronized ImageIcon getIcon(String name) {
		ImageIcon icon = null;

		CachedImage cached = cache.get(name);
		// The containsKey test tells a name never looked up apart from one already looked up and
		// not found.
		if (cached == null && cache.containsKey(name) == false) {
			cached = loadImage(name);
		}

		if (cached != null) {
			icon = cached.getIcon();
		}

		return icon;
	}

	public synchronized URL getUrl(String name) {
		URL url = null;

		CachedImage cached = cache.get(name);
		if (cached == null && cache.containsKey(name) == false) {
			cached = loadImage(name);
		}

		if (cached != null) {
			url = cached.getUrl();
		}

		return url;
	}

	static class ImageCacheFactory implements ResourceFactory<ImageCache> {

		private static final String EMPTY = "";

		@Override
		public String normalize(String name) {
			return name != null ? name : EMPTY;
		}

		@Override
		public ImageCache create(String name, @NonNull ResourcePath path) {
			ImageCache image = null;
			
			String normalized = normalize(name);
			// Returns null when the directory itself does not resolve under the path.
			// LanguageContext caches that null as a miss.
			if (path.getResource(normalized) != null) {
				// An empty name means the path's own root. That case is kept as is because the
				// ResourcePath constructor rejects an empty path.
				ResourcePath imagePath = StringUtils.isNullOrEmpty(normalized) ? 
						path : new ResourcePath(path, normalized);
				image = new ImageCache(imagePath);
			}
								
			return image;
		}

	}
	
	private static class CachedImage {

		private final URL url;

		/**
		 * Cleared by the garbage collector under memory pressure; getIcon then builds a new icon.
		 */
		SoftReference<ImageIcon> cachedIcon;

		private CachedImage(URL url) {
			this.url = url;
		}

		public ImageIcon getIcon() {
			ImageIcon icon = cachedIcon != null ? cachedIcon.get() : null;

			if (icon == null) {
				icon = new ImageIcon(url);
				cachedIcon = new SoftReference<ImageIcon>(icon);
			}

			return icon;
		}

		public URL getUrl() {
			return url;
		}

	}

}
