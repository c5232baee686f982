package com.ralmelix.livemark.home.filter;

import com.ralmelix.archive.ArchiveReader;
import com.ralmelix.archive.ReflectiveCipherProvider;
import com.ralmelix.util.config.Configuration;
import com.ralmelix.livemark.dictionary.DictionaryLibrary;
import com.ralmelix.livemark.dictionary.loader.FilterWordsLoader.FilterApplier;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.filter.url.UrlBlacklist;
import com.b.component.ComponentManager;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.ProductBase;
import com.b.util.IoUtils;
import com.b.util.WordMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jni.com.garvivel.engine.XolFile;

/**
 * Ralmelix {@link ComponentManager} Component that filters URL list using
 * white list, black list dictionary filter.
 */
public class UrlFilterService extends DictionaryLibrary {

	private static final String URL_DETECTOR_CLASS = "URLDetector";

	/** Flag for enabling the URL Detector. */
	private boolean detectorEnabled;

	/** Asynchronous loading of the white list. */
	private Future<XolFile> whiteListFuture;

	/** Asynchronous loading of the black list. */
	private Future<XolFile> blackListFuture;

	/** The filters for the strict filtering mode. */
	private WordMap<FilterApplier> strictFilter;

	/** The acl configuration. */
	private ProxyConfig settings;

	/** The object for detecting the category of an URL based on a database. */
	private UrlBlacklist urlDetector;

	/** The application file path where dictionaries are stored. */
	private static final String DIRECTORY_KEY = "home.list.garvivel.directory";

	/** The whitelist file path */
	private static final String WHITE_KEY = "home.list.garvivel.white";

	/** The black list file path */
	private static final String BLACK_KEY = "home.list.garvivel.black";

	/** The container */
	private ComponentManager componentManager;

	/** yellow.xol file name */
	private static final String YELLOW_FILE = "yellow.xol";

	/** green.xol file name */
	private static final String GREEN_FILE = "green.xol";

	/*************************************************************************
	 * >>> LYFECYCLE ** >>> ********************************************************
	 * *********************
	 */

	/** {@inheritDoc} */
	@Override
	public void create(ComponentManager manager) {
		super.create(manager);

		this.componentManager = manager;
		// The URL detector is loaded only in debug builds; see loadData.
		this.detectorEnabled = manager.getComponent(ProductBase.class).isDebugBuild();

		// Reading proxy config
		settings = (ProxyConfig) manager.getAttribute(ProxyConfig.CLASS_NAME);
		// Runs in create because it registers the default list paths that loadData reads later.
		resolveListPaths(settings);
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		ProductBase base = componentManager.getComponent(ProductBase.class);
		// The cipher provider is built from the product id. Dictionaries are loaded before
		// super.start() runs.
		this.loadDictionary(settings.getDictionariesRoot(),
				new ReflectiveCipherProvider(base.getProductId()));

		super.start();
	}

	/*************************************************************************
	 * >>> FILTERS BY MODE *************************************************** =
	 ************************************************************************
	 */

	/** @return the filters for the strict filtering. */
	public WordMap<FilterApplier> getStrictFilter() {
		return strictFilter;
	}

	/** @return the object for detecting the category of an URL. */
	public UrlBlacklist getUrlDetector() {
		return urlDetector;
	}

	/**
	 *
	 * @return the white list
	 */
	public XolFile getWhiteList() {
		try {
			// Blocks until the background load finishes. Returns null when no path was configured,
			// XolFile was unavailable, loading was cancelled, the thread was interrupted or the
			// load threw.
			return (whiteListFuture != null) ? whiteListFuture.get() : null;
		} catch (InterruptedException ignore) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			log.error("Async error while loading white list");
		}

		return null;
	}

	/**
	 *
	 * @return the black list
	 */
	public XolFile getBlackList() {
		try {
			// Same blocking and null rules as getWhiteList.
			return (blackListFuture != null) ? blackListFuture.get() : null;
		} catch (InterruptedException ignore) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			log.error("Async error while loading black list");
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void loadData(File dir) throws IOException {
		super.loadData(dir);

		// loads the URL detector
		ArchiveReader loader = getLoader();
		// Needs both the debug flag and a file name registered for the URLDetector class. A
		// missing file only logs.
		if (detectorEnabled) {
			String fileName = getClassName(URL_DETECTOR_CLASS);
			if (fileName != null) {
				File file = new File(dir, fileName);
				if (file.exists()) {
					InputStream in = loader.openStream(new FileInputStream(file));
					try {
						urlDetector = new UrlBlacklist(in);
					} finally {
						in.close();
					}
				} else {
					log.warn("Url Detector file not found");
				}
			}
		}

		// With XolFile available, the white and black lists are loaded and the strict filter is
		// not; otherwise only the strict filter is. Each list loads on its own single-thread
		// executor, so the list getters may block.
		if (XolFile.isAvailable()) {
			String path = settings.getString(WHITE_KEY);
			if (path != null) {
				final File file = new File(path);
				ExecutorService whiteExecutor = Executors.newSingleThreadExecutor();
				whiteListFuture = whiteExecutor.submit(new Callable<XolFile>() {
					@Override
					public XolFile call() {
						XolFile list = new XolFile(file, XolFile.Type.White);
						// A failed load is followed by update(), and the list is returned either
						// way, so the future never yields null.
						if (!list.load()) {
							log.warn("White list loading failed !");
							list.update();
						}
						return list;
					}
				});
				whiteExecutor.shutdown();
			} else {
				log.warn("No white list loaded since no path was specified for " + WHITE_KEY);
			}

			path = settings.getString(BLACK_KEY);
			if (path != null) {
				final File file = new File(path);
				ExecutorService blackExecutor = Executors.newSingleThreadExecutor();
				blackListFuture = blackExecutor.submit(new Callable<XolFile>() {
					@Override
					public XolFile call() {
						XolFile list = new XolFile(file, XolFile.Type.Black);
						if (!list.load()) {
							log.warn("Black list loading failed !");
							list.update();
						}
						return list;
					}
				});
				blackExecutor.shutdown();
			} else {
				log.warn("No black list loaded since no path was specified for " + BLACK_KEY);
			}
		} else {
			// load the Strict filter
			File file = new File(dir, "workers/ssfilter");
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					strictFilter = (WordMap<FilterApplier>) loader.read(in);
				} finally {
					in.close();
				}
			} else {
				log.warn("Strict Word filter file not found");
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean cancelLoading() {
		// Clears everything loadData may have set. Running list loads are not stopped; their
		// futures are only dropped.
		this.strictFilter = null;
		this.whiteListFuture = null;
		this.blackListFuture = null;
		this.urlDetector = null;
		return super.cancelLoading();
	}

	/**
	 * Check if whitelist and black list are specified if not get the default values
	 *
	 * @param config
	 *            the configuration object
	 */
	private static void resolveListPaths(Configuration config) {
		Map<String, Object> config_values = new HashMap<String, Object>();
		File directory = null;
		// Null selects the application data directory. An empty string leaves directory null, so
		// the files are looked up at the classpath root.
		String value = config.getString(DIRECTORY_KEY);
		if (value == null)
			value = "__APPLICATION_SUPPORT__";

		if ("__APPLICATION_SUPPORT__".equals(value))
			directory = HomeUtils.getLivemarkDataDir();
		else if (value.length() > 0)
			directory = new File(value);

		File yellowFile = null;
		File greenFile = null;
		// An absolute directory is used without checking that the files exist. A relative one is
		// resolved through the system class loader, e.g. "lists" gives lists/yellow.xol.
		if (directory != null && directory.isAbsolute()) {
			// if we have an absolute path
			yellowFile = new File(directory, YELLOW_FILE);
			greenFile = new File(directory, GREEN_FILE);
		} else {
			String entry = (directory != null) ? directory + File.separator + YELLOW_FILE : YELLOW_FILE;
			URL url = ClassLoader.getSystemResource(entry);
			if (url != null) {
				yellowFile = IoUtils.toFile(url);
			} else if (log.isWarnEnabled()) {
				log.warn("Could not find " + entry + " in classpath " + System.getProperty("java.class.path"));
			}

			entry = (directory != null) ? directory + File.separator + GREEN_FILE : GREEN_FILE;
			url = ClassLoader.getSystemResource(entry);
			if (url != null) {
				greenFile = IoUtils.toFile(url);
			} else if (log.isWarnEnabled()) {
				log.warn("Could not find " + entry + " in classpath " + System.getProperty("java.class.path"));
			}
		}

		// yellow.xol backs the white list and green.xol the black list. Only files that were found
		// are registered, and they go in as defaults, not as explicit values.
		if (yellowFile != null)
			config_values.put(WHITE_KEY, yellowFile.getAbsolutePath());
		if (greenFile != null)
			config_values.put(BLACK_KEY, greenFile.getAbsolutePath());

		config.registerDefaults(config_values);

	}

	/**
	 * @return a flag indicating if the detector is enabled
	 */
	public boolean getDetectorEnabled() {
		return detectorEnabled;
	}
}
