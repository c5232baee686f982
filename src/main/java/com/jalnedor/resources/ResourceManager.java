/*
 * Resolves localized strings, images and file URLs from a set of root URLs, with a chain of parent
 * managers as fallback. Each manager that has a loader owns one LanguageContext per Language plus
 * a default context, whose paths carry no language prefix. resolve and findUrl try this manager,
 * then each parent, in the requested language. They then repeat the whole chain with no language
 * before giving up. Each context caches factory results by provider key and normalized name,
 * misses included, so a resource is built once per context.
 */
package com.jalnedor.resources;

import com.app.annotation.ResourceKey;
import com.jalnedor.common.Foundation;
import com.app.swing.LocaleSettings;
import com.store.platform.OperatingSystem;
import com.b.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import jni.com.garvivel.os.NativeUtils;

import org.slf4j.Logger;

public class ResourceManager {

	protected static final Logger LOG = Foundation.LOG;

	/**
	 * Key under which ImageCacheFactory is registered and cached in each LanguageContext.
	 */
	private static final String IMAGES_PROVIDER_KEY = "com.garvivel.resources.provider.images";

	private static final String STRINGS_PROVIDER_KEY = "com.garvivel.resources.provider.strings";

	public enum Language {

		/**
		 * The code doubles as the resource subdirectory name (for example "fr"); the locale is
		 * used when the default locale's language differs.
		 */
		FRENCH("fr", Locale.FRANCE), ENGLISH("en", Locale.US), ARABIC("ar", LocaleSettings.ARABIC);

		final String code;
		private final Locale locale;

		Language(final String code, final Locale locale) {
			this.code = code;
			this.locale = locale;
		}

		/**
		 * Returns null for an unknown code; a German locale, for example, yields null from
		 * fromLocale.
		 */
		public static Language fromCode(final String code) {
			for (final Language language : values()) {
				if (language.code.equals(code)) {
					return language;
				}
			}

			return null;
		}

		public static Language fromLocale(final Locale locale) {
			return fromCode(locale.getLanguage());
		}

		/**
		 * Prefers the JVM default locale when its language matches, keeping its region. With a
		 * default of fr_CA, FRENCH gives fr_CA; otherwise it gives Locale.FRANCE.
		 */
		public Locale getLocale() {
			final Locale defaultLocale = Locale.getDefault();

			if (!StringUtils.isNullOrEmpty(defaultLocale.getLanguage())
					&& defaultLocale.getLanguage().equals(code)) {
				return defaultLocale;
			} else {

				return locale;
			}
		}
	};

	/**
	 * Shared by every manager whose override is null, so setDefaultLanguage changes them all at
	 * once.
	 */
	private static Language defaultLanguage = Language.FRENCH;

	public static Language getDefaultLanguage() {
		return defaultLanguage;
	}

	public static void setDefaultLanguage(Language language) {
		ResourceManager.defaultLanguage = language;
	}
	
	private static URL[] resourceUrls(Class<?> type) throws IOException {
		// For example, package com.jalnedor.common becomes "com/jalnedor/common/". Every
		// classpath root holding that directory becomes a loader URL.
		String resourceDir = type.getPackage().getName().replace('.', '/') + '/';
		List<URL> list = Collections.list(type.getClassLoader().getResources(resourceDir));
		return list.toArray(new URL[list.size()]);
	}

	private final ResourceManager parent;

	private final URLClassLoader classLoader;

	private final LanguageContext defaultContext;

	/**
	 * Null means this manager follows the shared default language.
	 */
	private Language overrideLanguage = null;

	private final EnumMap<Language, LanguageContext> contexts;

	/**
	 * Provider key to factory; filled by registerDefaultProviders in the constructor and read by
	 * each LanguageContext.lookup.
	 */
	private Map<String, ResourceFactory> providers = new ConcurrentHashMap<>();

	public ResourceManager(Class<?> type) throws IOException {
		this(type, (ResourceManager) null);
	}

	public ResourceManager(Class<?> type, ResourceManager parent) throws IOException {
		this(parent, resourceUrls(type));
	}

	public ResourceManager(File file) throws IOException {
		this(file, null);
	}

	public ResourceManager(File file, ResourceManager parent) throws IOException {
		this(parent, file.toURI().toURL());
	}

	public ResourceManager(URL... urls) throws IOException {
		this(null, urls);
	}

	public ResourceManager(ResourceManager parent, URL... urls) throws IOException {
		// Needs only the providers map, whose field initializer has already run before this
		// constructor body.
		registerDefaultProviders();		

		this.parent = parent;
		// With null URLs the manager has no loader and no contexts. resolve and findUrl then skip
		// it and go straight to the parent, so the null contexts are never read.
		this.classLoader = urls != null ? new URLClassLoader(urls) : null;

		if (classLoader != null) {
			defaultContext = new LanguageContext(classLoader, null);
			contexts = new EnumMap<Language, LanguageContext>(Language.class);
			for (Language language : Language.values()) {
				contexts.put(language, new LanguageContext(classLoader, language));
			}
		} else {
			defaultContext = null;
			contexts = null;
		}
	}

	protected void registerDefaultProviders() {
		registerProvider(IMAGES_PROVIDER_KEY, new ImageCache.ImageCacheFactory());
		registerProvider(STRINGS_PROVIDER_KEY, new PropertiesProvider.PropertiesProviderFactory());
	}

	protected void registerProvider(String key, ResourceFactory factory) {
		providers.put(key, factory);
	}

	public Language getLanguage() {
		if (this.overrideLanguage == null) {
			return defaultLanguage;
		} else {
			return this.overrideLanguage;
		}
	}

	/**
	 * Passing null makes this manager follow the shared default again.
	 */
	public void setLanguage(Language language) {
		this.overrideLanguage = language;
	}

	/**
	 * A null language selects the default context, whose paths have no language prefix.
	 */
	private LanguageContext contextFor(Language language) {
		return language != null ? contexts.get(language) : defaultContext;
	}

	public String getString(final @ResourceKey String key) {
		return getStringFor(key, getLanguage());
	}

	public String getFormattedString(final @ResourceKey String key,
			final Object... args) {
		return formatStringFor(key, getLanguage(), args);
	}

	public String getStringFor(final @ResourceKey String key,
			final Language language) {
		// Null arguments skip MessageFormat, so quotes and braces in the stored text come back
		// unchanged.
		return formatStringFor(key, language, (Object[]) null);
	}

	public String formatStringFor(final @ResourceKey String key,
			final Language language, final Object... args) {
		String value = resolve(language, new ResourceLookup<String>() {
			@Override
			public String lookup(LanguageContext context) {
				// The null key is normalized to "localized", so every string comes from that
				// context's localized.properties.
				PropertiesProvider provider = context.lookup(STRINGS_PROVIDER_KEY, null);
				return provider != null ? provider.get(key) : null;
			}

			@Override
			public String onMissing() {
				LOG.warn("string resource not found: {}", key);
				return null;
			}
		});

		// Formatting happens only with at least one argument. For example, "{0} files" with 3
		// gives "3 files". A null language formats with the JVM default locale.
		if (value != null && args != null && args.length > 0) {
			Locale locale = language != null ? language.getLocale() : null;
			if (locale == null) {
				locale = Locale.getDefault();
			}
			
			value = new MessageFormat(value, locale).format(args,
					new StringBuffer(), null).toString();
		}

		return value;
	}

	public ImageIcon getImage(final @ResourceKey String name) {
		return getImageWithDir(name, null, getLanguage());
	}

	public ImageIcon getImageFor(final @ResourceKey String name,
			Language language) {
		return getImageWithDir(name, null, language);
	}

	public ImageIcon getImageWithDir(final @ResourceKey String name,
			final @ResourceKey String dir, final Language language) {
		// Null stays null, which ImageCacheFactory turns into a cache at the context's own root;
		// otherwise the name ends with a separator.
		final String directory = withSeparator(dir);

		return resolve(language, new ResourceLookup<ImageIcon>() {
			@Override
			public ImageIcon lookup(LanguageContext context) {
				// Each context keeps one ImageCache per directory string.
				ImageCache cache = context.lookup(IMAGES_PROVIDER_KEY, directory);
				return cache != null ? cache.getIcon(name) : null;
			}

			@Override
			public ImageIcon onMissing() {
				LOG.warn("image resource not found: {}", name);
				return null;
			}
		});
	}

	public URL getUrl(final @ResourceKey String name) {
		return getImageUrl(name, null, getLanguage());
	}

	public URL getUrlFor(final @ResourceKey String name, Language language) {
		return getImageUrl(name, null, language);
	}

	public URL getImageUrl(final @ResourceKey String name, final @ResourceKey String dir,
			final Language language) {
		final String directory = withSeparator(dir);

		return resolve(language, new ResourceLookup<URL>() {
			@Override
			public URL lookup(LanguageContext context) {
				ImageCache cache = context.lookup(IMAGES_PROVIDER_KEY, directory);
				return cache != null ? cache.getUrl(name) : null;
			}

			@Override
			public URL onMissing() {
				LOG.warn("image resource not found: {}", name);
				return null;
			}
		});
	}
	
	public URL getToolUrl(String name) {
		String extension = null;
		
		// Only Windows tools get an "exe" extension; on other systems the bare name is looked up
		// in "tools".
		if(NativeUtils.getSystemFamily() == OperatingSystem.Windows) {
			extension = "exe";
		}
		
		return findUrl(name, extension, "tools", null);
	}

	public URL findUrl(String name, String extension, String dir, Language language) {
		String fileName = name;
		// Bypasses the provider caches and asks each context's ResourcePath directly. Example:
		// name "convert", extension "exe", dir "tools" gives "tools" + separator + "convert.exe".
		if (extension != null)
			fileName += "." + extension;

		String prefix = withSeparator(dir);

		String path;
		if (!StringUtils.isNullOrEmpty(prefix)) {
			path = prefix + fileName;
		} else {
			path = fileName;
		}

		ResourceManager current = this;
		do {
			if (current.classLoader != null) {
				// The language prefix, if any, is added by the context's ResourcePath.
				URL url = current.contextFor(language).resourceLoader.getResource(path);

				if (url != null) {
					return url;
				}
			}

			current = current.parent;
		} while (current != null);

		if (language != null) {
			// fileName already has the extension, so the extension is passed as null to keep it
			// from being added twice.
			return findUrl(fileName, null, dir, null);
		} else {
			return null;
		}
	}

	protected <T> T resolve(Language language, ResourceLookup<T> lookup) {
		ResourceManager current = this;
		do {
			if (current.classLoader != null) {
				// Managers without a loader are skipped, and lookup continues with the parent.
				T value = lookup.lookup(current.contextFor(language));

				if (value != null) {
					return value;
				}
			}

			current = current.parent;
		} while (current != null);

		// A second pass over the same chain with the default context; onMissing runs only when
		// that pass also finds nothing.
		if (language != null) {
			return resolve(null, lookup);
		} else {
			return lookup.onMissing();
		}
	}

	/**
	 * Null or empty input is returned unchanged. The separator is File.separator, so it is "\" on
	 * Windows.
	 */
	protected static String withSeparator(String dir) {
		String result = dir;

		if(!StringUtils.isNullOrEmpty(result) && !result.endsWith(File.separator)) {
			result += File.separator;
		}

		return result;
	}

	protected interface ResourceLookup<T> {

		T lookup(LanguageContext context);

		T onMissing();

	}

	protected class LanguageContext {

		private final ResourcePath resourceLoader;

		/**
		 * Provider key to (normalized name to resource). A stored null records a miss so the
		 * factory is not called again.
		 */
		private Map<String, Map<String, Object>> providerCache = new HashMap<>();

		protected LanguageContext(URLClassLoader loader, Language language) {
			resourceLoader = new ResourcePath(loader, language);
		}

		@SuppressWarnings("unchecked")
		public <T> T lookup(String providerKey, String key) {
			Object value = null;

			ResourceFactory factory = providers.get(providerKey);
			if (factory != null) {
				Map<String, Object> map;
				// The outer lock is held only to get or add the inner map. Creating a resource
				// holds just that provider's map, so different providers do not block each other.
				synchronized (providerCache) {
					map = providerCache.get(providerKey);
					if (map == null) {
						map = new HashMap<>();
						providerCache.put(providerKey, map);
					}
				}

				// Cache entries use the normalized name, so a null key and the factory's default
				// name share one entry.
				String normalized = factory.normalize(key);

				synchronized (map) {
					value = map.get(normalized);
					if (value == null && !map.containsKey(normalized)) {
						// The factory gets the raw key and normalizes it again itself.
						value = factory.create(key, resourceLoader);
						map.put(normalized, value);
					}
				}
			}

			return (T) value;
		}

	}
	
}
