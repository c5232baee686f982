/*
 * Windows platform handler that answers application, browser, proxy and installer queries mostly
 * through native methods from the "jhome" library, and reaches the registry through RegistryUtils.
 * Installed applications come from a native enumeration that calls didFoundPackage once per
 * package to fill a map, whose values are then returned. Installer settings are string values
 * under one fixed key in HKEY_LOCAL_MACHINE, and setting one to null deletes it.
 */
package jni.com.garvivel.os.windows;

import com.ralmelix.livemark.home.admin.net.FileTag;
import com.garvivel.core.CoreResources;
import com.garvivel.home.AbstractPlatformHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jni.com.garvivel.os.NativeUtils;

import org.slf4j.Logger;

public class WinHomeUtils extends AbstractPlatformHandler {

	protected static final Logger log = CoreResources.logger;
	
	static {
		NativeUtils.loadLibraryWithName("jhome", true);
	}

	private static final String INSTALLER_REGISTRY_PATH = "Software\\Garvivel\\Control";
	private static final int INSTALLER_REGISTRY_ROOT = RegistryUtils.HKEY_LOCAL_MACHINE;

	@Override
	public native boolean isApplicationListingSupported();

	@Override
	public File getCPGarvivelInstallDir() {
		File path = null;
		// Reads the "LiveMarkPath" entry of the App Paths key, and the result stays null when no
		// string comes back.
		String pathStr = RegistryUtils.getStringValue(RegistryUtils.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\LiveMark.exe", "LiveMarkPath");
		if (pathStr != null) {
			path = new File(pathStr);
		}
		return path;
	}

	public static native boolean isPackageAvailable(String packageIdentifier);

	static native Set<String> getFirefoxRegistryDirectories();

	@Override
	public Collection<FileTag> getInstalledApplications() {
		// Keyed by package name, so a package reported twice keeps only its last FileTag.
		final Map<String, FileTag> target = new HashMap<String, FileTag>();
		// The string names the didFoundPackage callback below, so renaming that method requires
		// changing this argument too.
		getInstalledPackages("didFoundPackage", target);
		return target.values();
	}

	private native void getInstalledPackages(String callback, Map<String, FileTag> target);

	/**
	 * Callback invoked from native code for each package found.
	 */
	public void didFoundPackage(String packageName, String displayName, String root, int imageIndex, Map<String, FileTag> target) {
		// A null root gives a tag without an image file, and the tag's identifier gets a "pkg:"
		// prefix, e.g. "foo" becomes "pkg:foo".
		File image = (root != null) ? new File(root) : null;
		target.put(packageName, new FileTag("pkg:" + packageName, displayName, image, imageIndex));
	}

	@Override
	public native boolean isBrowserRunning(String browser, boolean isSDK32);

	@Override
	public String getApplicationIdentifier(File file) {
		// Lowercased so that one file always yields the same identifier whatever its path's case,
		// e.g. C:\Apps\X.exe gives c:\apps\x.exe.
		return file.getAbsolutePath().toLowerCase();
	}

	@Override
	public String getApplicationDisplayName(File file) {
		return getApplicationDisplayName(file.getAbsolutePath());
	}

	private static native String getApplicationDisplayName(String path);
	
	@Override
	protected native boolean setProxy(String host, int port, String exceptionlist, int flavour);

	@Override
	public String getInstallerValue(String name) {
		return RegistryUtils.getStringValue(INSTALLER_REGISTRY_ROOT, INSTALLER_REGISTRY_PATH, name);
	}

	@Override
	public void setInstallerValue(String name, String value) {
		// A null value removes the entry instead of writing an empty string.
		if (value != null) {
			RegistryUtils.setStringValue(INSTALLER_REGISTRY_ROOT, INSTALLER_REGISTRY_PATH, name, value);
		} else {
			RegistryUtils.deleteValue(INSTALLER_REGISTRY_ROOT, INSTALLER_REGISTRY_PATH, name);
		}
	}

	@Override
	public void launchApplication(File file, String... arguments) throws IOException {
		final List<String> cmdLine = new ArrayList<String>();
		// Starts the file through "cmd.exe /C", with any extra arguments placed after the path.
		// exec returns at once and the Process is not kept.
		Collections.addAll(cmdLine, new String[] {
				"cmd.exe", "/C", file.getAbsolutePath() });
		if (arguments != null && arguments.length > 0) {
			Collections.addAll(cmdLine, arguments);
		}
		final String[] array = new String[cmdLine.size()];
		cmdLine.toArray(array);
		Runtime.getRuntime().exec(array);

	}

}
