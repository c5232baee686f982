/*
 * Checks a product update feed on a schedule and, depending on the user's update setting, either
 * records the result or downloads and runs an update. start builds the feed URLs with product and
 * platform query parameters and schedules runScheduledCheck. A check reads a property list into
 * UpdateInfo, compares its versions with the running edition and saves the resulting UpdateStatus.
 * Installing downloads the archive while checking its SHA1withRSA signature against a bundled
 * certificate, unzips it into a new folder and runs the platform's updater executable on the
 * install directory. Two locks keep fetches and installs from overlapping, and the last fetch
 * result is cached for callers that had to wait.
 */
package com.app.client.product.update;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MutualizedTimer;
import com.ralmelix.util.config.PropertyListSerializer;
import com.ralmelix.core.util.file.FileUtils;
import com.ralmelix.common.util.net.NetworkUtils;
import com.ralmelix.livemark.home.admin.net.SecuritySettings;
import com.garvivel.product.ProductBase;
import com.garvivel.product.edition.UpdatePreferences;
import com.b.component.BaseComponent;
import com.b.n.form.QueryStringBuilder;
import com.garvivel.core.CoreResources;
import com.garvivel.home.HomeUtils;
import com.b.util.IoUtils;
import com.b.util.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jni.com.garvivel.os.NativeUtils;
import jni.com.garvivel.os.OSUtils;

import org.slf4j.Logger;

public class SoftwareUpdater extends BaseComponent {
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Static
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	protected static final Logger log = CoreResources.logger;

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Fields
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private URL[] updateUrls;

	/**
	 * Periodic check created by start and cancelled by stop.
	 */
	private TimerTask updateTask;

	/**
	 * Result of the most recent fetch, read by callers that waited on fetchLock; null when that
	 * fetch found no feed or failed.
	 */
	private UpdateInfo cachedUpdateInfo;

	/**
	 * Held while a fetch runs, so concurrent checks share one network request instead of each
	 * making their own.
	 */
	private Lock fetchLock = new ReentrantLock();

	/**
	 * Held while an update is installed, so only one updater process is started at a time.
	 */
	private Lock installLock = new ReentrantLock();
	
	/**
	 * Loaded lazily from the classpath by loadPublicKey and shared by every instance.
	 */
	private static Certificate signingCertificate;
	
	/**
	 * 10 seconds
	 */
	private static final int TIMEOUT_MS = 10 * 1000;

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Construction / initialization
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private URL[] toUrls(URI[] uris) {
		// Converts each URI in order, keeping positions so fetchFromUrls tries them in the same
		// order; any malformed result aborts the whole conversion with a FormattedException naming
		// that URI.
		URL[] rv = new URL[uris.length];
		// Built once and reused for every non-file URI.
		String queryString = buildQueryString();
		for (int i = 0, c = uris.length; i < c; i++) {
		    try {
		        String qs = null;
		        String scheme = uris[i].getScheme();
		        // A URI with no scheme counts as remote and also gets the query; only file URIs
		        // are converted as they stand.
		        if (scheme == null || !"file".equalsIgnoreCase(scheme)) {
		            qs = queryString;
		        }
		        
		        if (qs != null) {
		            // The query string is resolved against the URI by the URL(context, spec)
		            // constructor rather than concatenated.
		            rv[i] = new URL(uris[i].toURL(), qs);
		        } else {
		            rv[i] = uris[i].toURL();
		        }
		    } catch (MalformedURLException e) {
		        throw new FormattedException("Could not setup a software update URL as " + uris[i], e);
		    }
		}
		return rv;
	}
	
	private String buildQueryString() {
		// Collects product id, edition, locale language, system family, OS version and
		// architecture, so the feed can answer for this exact install; an encoding failure in the
		// builder becomes a FormattedException.
		ProductBase productBase = getManager().getComponent(ProductBase.class);
		QueryStringBuilder builder = new QueryStringBuilder(true);
		try {
			builder.addParameter("product", productBase.getProductId());
			builder.addParameter("version", productBase.getEdition().format(false, false));
			builder.addParameter("language", OSUtils.getCurrentLocale().getLanguage());
			builder.addParameter("system", NativeUtils.getSystemFamily().getFamilyName());
			builder.addParameter("os_version", System.getProperty("os.version"));
			builder.addParameter("arch", NativeUtils.getArchitecture().getName());
			return builder.toString();
		} catch (UnsupportedEncodingException e) {
			throw new FormattedException("failed to create update query", e);
		}
	}

	@Override
	public void start() {
		super.start();
		ProductBase productBase = getManager().getComponent(ProductBase.class);
		// ProductBase supplies a single feed URI; the array form lets fetchFromUrls treat further
		// entries as fallbacks.
		URI[] uris = new URI[] { productBase.getUpdateUrl() };
		// start fails at once when the product has no update URL, so updateUrls is never left
		// unset while the task is scheduled.
		if(uris[0] == null){
		    throw new IllegalArgumentException("Update URLs required");
		}
		updateUrls = toUrls(uris);
		updateTask = new TimerTask() {
			@Override
			public void run() {
				runScheduledCheck();
			}
		};
		// The task is handed to the shared timer with a 30-second and a one-day argument, so
		// checks keep recurring while the component runs.
		MutualizedTimer.scheduleWithUnits(updateTask, 30, TimeUnit.SECONDS, 1, TimeUnit.DAYS);
	}

	@Override
	public boolean stop() {
		if (updateTask != null) {
			updateTask.cancel();
		}
		updateUrls = null;
		return super.stop();
	}
	
	private static URLConnection openConnection(URL url, long connectTimeoutMs, long readTimeoutMs) throws IOException
	{
	    // Caching is turned off so every check sees the feed as the server currently serves it.
	    URLConnection connection = NetworkUtils.openConnection(url, connectTimeoutMs, readTimeoutMs);
	    connection.setUseCaches(false);
	    connection.connect();
	    if (connection instanceof HttpURLConnection) {
	        HttpURLConnection httpConnection = (HttpURLConnection) connection;
	        // For HTTP, any status other than 200 disconnects and throws; 404 becomes
	        // FileNotFoundException so fetchFromUrls can tell a missing feed from other failures.
	        // Non-HTTP connections, such as file URLs, are returned with no status check.
	        if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	            String error = "HTTP error (" + httpConnection.getResponseCode() + "/" + httpConnection.getResponseMessage() + ") while trying to access update URL: " + url;
	            log.debug(error);
	            httpConnection.disconnect();
	            connection = null;
	            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
	                throw new FileNotFoundException(url.getPath());
	            }
	            throw new IOException(error);
	        }
	    }
	    return connection;
	}

	private static UpdateInfo fetchUpdateInfo(URL url) throws IOException {
		assert url != null;
		log.info("Getting update plist from {}", url);
		URLConnection connection = openConnection(url, TIMEOUT_MS, TIMEOUT_MS);
		// The response's Date header, 0 when absent, becomes the release date stored in UpdateInfo
		// and later in the security settings.
		long clientTime = connection.getDate();
		InputStream input = connection.getInputStream();
		Object value;
		try {
		    value = PropertyListSerializer.read(input);
		} finally {
		    input.close();
		}
		// A property list whose top-level value is not a Map fails this cast with
		// ClassCastException rather than IOException.
		return new UpdateInfo((Map) value, url, clientTime);
	}

	private UpdateInfo fetchFromUrls() throws IOException {
		IOException ioe = null;
		boolean missingOriginal = false;
		// Returns the first URL that yields a parsed feed; null entries are skipped.
		for (URL url : updateUrls) {
			try {
				if(url == null){
					continue;
				}
				return fetchUpdateInfo(url);
			} catch (FileNotFoundException e) {
				missingOriginal = true;
			} catch (IOException e) {
				if (ioe == null) {
					ioe = e;
				}
				log.warn("Error trying download on fallback URL.", e);
			}
		}
		// Example: first URL answers 500 and the second 404; the 500 is logged, the loop ends, and
		// null is returned, which determineStatus reads as up to date.
		if(missingOriginal){
		    return null;
		}
		// Otherwise the first IOException seen is rethrown, not the last.
		throw ioe;
	}

	public UpdateStatus checkForUpdate() throws IOException {
		// Uses the shared fetch, so a check made during another fetch gets that fetch's result.
		UpdateInfo updateInfo = fetchLatestUpdateInfo();
		return determineStatus(updateInfo);
	}

	public void installIfAvailable() throws IOException {
		UpdateInfo updateInfo = fetchLatestUpdateInfo();
		UpdateStatus s = determineStatus(updateInfo);
		// Both MINOR_AVAILABLE and CRITICAL_AVAILABLE lead to an install.
		if (s != UpdateStatus.UP_TO_DATE) {
			installUpdate(updateInfo);
		}
	}

	public void runScheduledCheck() {
		// The update mode is read from the saved security settings on each run, so a changed
		// preference applies from the next check.
		UpdatePreferences prefs = getManager().getComponent(UpdatePreferences.class);
		try {
			UpdateStatus s;
			// MANUAL fetches nothing, CHECK_ONLY fetches and stores the status through
			// determineStatus, and AUTO also installs.
			switch (prefs.getSecuritySettings().getProxyState()) {
			case MANUAL:
				break;
			case CHECK_ONLY:
				s = checkForUpdate();
				if (s != UpdateStatus.UP_TO_DATE) {
					// the status is stored by the check itself
				}
				break;
			case AUTO:
				installIfAvailable();
				break;
			}
		} catch (IOException e) {
			log.debug("Skipping update", e);
		} catch (Exception e) {
			log.error("Something's wrong in the updater", e);
		}
	}

	private UpdateStatus determineStatus(UpdateInfo updateInfo) {
		// Starts as up to date, which is also the answer when no feed information was fetched.
		UpdateStatus r = UpdateStatus.UP_TO_DATE;
		if (updateInfo == null) {
			return r;
		}
		ProductBase formulaFactory = getManager().getComponent(ProductBase.class);
		Version current = formulaFactory.getEdition();
		// The critical version is compared first, so an edition older than both the critical and
		// the minor version reports CRITICAL_AVAILABLE.
		if (current.isOlderThan(updateInfo.getLastCriticalVersion())) {
			r = UpdateStatus.CRITICAL_AVAILABLE;
		} else if (current.isOlderThan(updateInfo.getLastMinorVersion())) {
			r = UpdateStatus.MINOR_AVAILABLE;
		}

		UpdatePreferences prefs = getManager().getComponent(UpdatePreferences.class);
		SecuritySettings settings = prefs.getSecuritySettings();
		// Stores the fetch time and status and saves the settings on each call that has feed
		// information, including when already up to date.
		settings.setUpdateCheck(updateInfo.getReleaseDate().getTime(), r);
		prefs.getManager4().saveEntity(settings);
		return r;
	}

	private UpdateInfo fetchLatestUpdateInfo() throws IOException {
		UpdateInfo r = null;
		// The first caller performs the fetch; others block on lock() until it finishes and then
		// read the cached result.
		if (fetchLock.tryLock()) {
			try {
				r = fetchFromUrls();
			} finally {
				// Set in finally, so a failed fetch leaves null instead of an older result;
				// callers that waited then get null and report up to date.
				this.cachedUpdateInfo = r;
				fetchLock.unlock();
			}
		} else {
			// wait for the running fetch to finish
			fetchLock.lock();
			r = this.cachedUpdateInfo;
			fetchLock.unlock();
		}
		return r;
	}

	private void installUpdate(UpdateInfo updateInfo) throws IOException {
		// Only the caller holding the lock runs the updater; callers that arrive meanwhile block
		// until it ends.
		if (installLock.tryLock()) {
			try {
				runUpdater(updateInfo);
			} finally {
				installLock.unlock();
			}
		} else {
			// wait for the running install to finish
			installLock.lock();
			// A waiting caller returns without installing again and without seeing any exception
			// from the other install.
			installLock.unlock();
		}
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Zip Download
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	
	private static PublicKey loadPublicKey(UpdateInfo.SignatureAlgorithm alg) throws IOException {
		// Only SHA1WithRSA exists in UpdateInfo.SignatureAlgorithm, and only with assertions
		// enabled is a different value rejected here.
		assert alg == UpdateInfo.SignatureAlgorithm.SHA1WithRSA : "unsupported algorithm";
		// Unsynchronized fast path once loaded; the synchronized block re-checks so concurrent
		// first calls parse the certificate only once.
		if (signingCertificate != null) {
			return signingCertificate.getPublicKey();
		}
		synchronized(SoftwareUpdater.class) {
			if (signingCertificate == null) {
				// The X.509 certificate is read from the resource garvivel.crt on this class's
				// class loader.
				InputStream input = SoftwareUpdater.class.getClassLoader().getResourceAsStream("garvivel.crt");
		        InputStream in = new BufferedInputStream(input);
		        Certificate cert = null;
		        try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    signingCertificate = cf.generateCertificate(in);
                } catch (CertificateException e) {
                    throw new FormattedException("Failed to load garvivel.crt", e);
                } finally {
                    input.close();
                }
			}
		}
		return signingCertificate.getPublicKey();
	}
	
	private static Signature createSignature(UpdateInfo.SignatureAlgorithm alg) {
		assert alg == UpdateInfo.SignatureAlgorithm.SHA1WithRSA : "unsupported algorithm";
        try {
            return Signature.getInstance("SHA1withRSA");
        } catch (NoSuchAlgorithmException e) {
            throw new FormattedException("Unsupported JRE", e);
        }
	}

	private void runUpdater(UpdateInfo updateInfo) throws IOException {
		// Steps run in order: verified download, extraction, making the helper executable, then
		// running it on the install directory.
		File zipFile = downloadVerifiedZip(updateInfo);
		File unzipFolder = unzip(zipFile);
		File updaterFile = new File(unzipFolder, getUpdaterExecutableName());
		String updaterPath = updaterFile.getAbsolutePath();
		// Files written by extractEntry carry no execute permission, so the helper is set to 0755
		// before launch.
		OSUtils.chmod(updaterPath, 0755);
		File rootFile = HomeUtils.getInstallDir();
		// Without a known install directory, the current working directory is passed to the
		// updater instead.
		if (rootFile == null) {
			rootFile = new File(".");
		}
		try {
			String[] command = new String[] { updaterPath, rootFile.getCanonicalPath() };
			// The helper runs inside the unzipped folder with its output merged and discarded, so
			// only the exit code is observed.
			Process child = new ProcessBuilder(command).directory(unzipFolder).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Waits at most 20 seconds; a nonzero exit is only logged and the folder kept, while a
			// launch failure or timeout deletes the folder and rethrows as FormattedException.
			int result = waitForProcess(child, 20);
			if (result != 0) {
			    log.error("updater abort with value {}", result);
			}
		} catch (Exception e) {
			FileUtils.deleteTree(unzipFolder);
			throw new FormattedException("Look like the update helper failed", e);
		}
	}

	private int waitForProcess(final Process child, int seconds) throws TimeoutException, ExecutionException, InterruptedException {
		// child.waitFor has no timeout of its own, so it runs in a single-thread pool and the
		// Future provides the 20-second limit.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Callable<Integer> verr = new Callable<Integer>() {
				@Override
				public Integer call() throws InterruptedException {
					return child.waitFor();
				}
			};
			Future<Integer> task = pool.submit(verr);
			try {
				return task.get(seconds, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				// On timeout the process is destroyed before the TimeoutException is rethrown.
				child.destroy();
				throw e;
			}
		} finally {
			// shutdown lets the pool thread end once waitFor returns instead of leaving it
			// running.
			pool.shutdown();
		}
	}

	private File newTempFile(String ext) throws IOException {
		File tempFile = null;
		try {
			// Tries the system temp folder first; the install directory is the fallback when that
			// folder cannot be written.
			tempFile = File.createTempFile("com.example.update", "." + ext, null);
		} catch (IOException ioe) {
			log.error("Error trying to write in temporary folder", ioe);
			tempFile = File.createTempFile("com.example.update", "." + ext, HomeUtils.getInstallDir());
		}
		// The archive is removed when the JVM exits even if no one deletes it.
		tempFile.deleteOnExit();
		return tempFile;
	}
	
	private File downloadVerifiedZip(UpdateInfo updateInfo) throws IOException {
		// Unsigned feeds are refused before any download starts.
		if (updateInfo.getSignature() == null) {
			throw new IOException("Signature required to perform update");
		}
		File zipFile = null;
		Signature sig = createSignature(updateInfo.getAlgorithm());
		// The read timeout is three times the connect timeout (30 s vs 10 s), since the archive is
		// much larger than the feed.
		InputStream connInput = openConnection(updateInfo.getArchiveUrl(), TIMEOUT_MS, TIMEOUT_MS * 3).getInputStream();
		try {
			zipFile = newTempFile("zip");
			sig.initVerify(loadPublicKey(updateInfo.getAlgorithm()));
			OutputStream output = new BufferedOutputStream(new FileOutputStream(zipFile));
			try {
				byte[] buffer = new byte[4096];
				int numRead;
				// Each chunk goes to both the verifier and the file, so the archive is read from
				// the network only once.
				while ((numRead = connInput.read(buffer)) >= 0) {
					sig.update(buffer, 0, numRead);
					output.write(buffer, 0, numRead);
				}
				output.flush();
			} finally {
				output.close();
			}
		} catch (GeneralSecurityException e) {
			throw new FormattedException("verification error", e);
		} finally {
			connInput.close();
		}
		
		try {
			// Verification runs only after both streams are closed; a mismatch deletes the
			// downloaded file before throwing.
			if(!sig.verify(updateInfo.getSignature())) {
				zipFile.delete();
				throw new IOException("invalid signature");
			}
		} catch(SignatureException e) {
			// A malformed signature also surfaces as an IOException.
			throw IoUtils.createIOException("invalid signature.", e);
		}
		
		return zipFile;
	}

	/**
	 * Creates a new directory with a unique name inside the given one.
	 */
	public static File createUniqueDirectory(File base) {
		// The prefix includes the current time in milliseconds, and a numeric suffix from 0 to
		// 9999 is tried until mkdir succeeds.
		String prefix = "com.example.update." + System.currentTimeMillis() + '-';
		// Many retries, use a bounded number to prevent infinite loop
		for (int i = 0; i < 10000; i++) {
			File f = new File(base, prefix + i);
			if (f.mkdir()) {
				return f;
			}
		}
		throw new IllegalStateException("Failed to create directory within 10000 attempts (tried " + prefix + "0 to " + prefix + 9999 + ')');
	}

	private File unzip(File zipFile) throws IOException {
		// The extraction folder is created next to the downloaded zip.
		File dir = createUniqueDirectory(zipFile.getParentFile());
		try {
			ZipFile zf = new ZipFile(zipFile);
			try {
			Enumeration entries = zf.entries();
			ZipEntry entry;
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				// Directory entries use mkdir, not mkdirs, so each parent must already exist, and
				// an existing directory also fails because mkdir returns false.
				if (entry.isDirectory()) {
					File f = entryFile(dir, entry);
					if (!f.mkdir()) {
						throw new IOException("directory creation failed: " + f.getAbsolutePath());
					}
				} else {
					// File entries do not create parent folders, so a file listed before its
					// directory makes FileOutputStream throw.
					extractEntry(zf, entry, dir);
				}
			}
			} finally {
				zf.close();
			}
		} catch (IOException ioe) {
			// Any IOException removes the partly filled folder before it is rethrown.
			FileUtils.deleteTree(dir);
			throw ioe;
		}
		return dir;
	}

	private static File entryFile(File dir, ZipEntry entry) throws IOException {
		File f = new File(dir, entry.getName());
		// The trailing separator stops a sibling such as dir-x from matching; e.g. with dir
		// /tmp/u, entry ../x resolves to /tmp/x, fails the prefix test and is rejected.
		String base = dir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("zip entry outside of target directory: " + entry.getName());
		}
		return f;
	}

	private void extractEntry(ZipFile zf, ZipEntry entry, File dir) throws IOException {
		// Streams one entry into its checked location under dir; the input is closed whatever
		// happens.
		InputStream input = zf.getInputStream(entry);
		try {
			File f = entryFile(dir, entry);
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(f));
			try {
				IoUtils.copy(input, output);
				output.flush();
			} catch (IOException ioe) {
				// A partly written file is deleted on copy failure; unzip then removes the whole
				// folder.
				f.delete();
				throw ioe;
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}

	private static String getUpdaterExecutableName() {
		// Only MacOS and Windows have an updater name; any other family throws FormattedException.
		switch (NativeUtils.getSystemFamily()) {
		case MacOS:
			return "livemark-updater";
		case Windows:
			return "Livemark-Updater.exe";
		}
		throw new FormattedException("Unsupported System Family " + NativeUtils.getSystemFamily());
	}

}
