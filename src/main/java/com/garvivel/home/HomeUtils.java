package com.garvivel.home;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.livemark.home.admin.net.FileTag;
import com.garvivel.core.CoreResources;
import com.b.proxy.ProxyConfiguration;
import com.b.util.SecureUtils;
import com.b.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jni.com.garvivel.os.NativeUtils;
import jni.com.garvivel.os.OSUtils;
import jni.com.garvivel.os.macos.MacHomeUtils;
import jni.com.garvivel.os.windows.WinHomeUtils;

import app.annotation.Nullable;

import org.slf4j.Logger;

public class HomeUtils {
    /**
     * Logger
     */
    protected static final Logger logger = CoreResources.logger;

    public interface PlatformHandler {

        /**
         * @return the installation directory
         */
        File getCPGarvivelInstallDir();

        boolean isBrowserRunning(String name, boolean kill);

        /**
         * Return the application identifier associated with an executable
         *
         * @param executable the executable
         * @return the application identifier
         */
        String getApplicationIdentifier(File executable);

        String getApplicationDisplayName(File executable);

        boolean setProxySettings(ProxyConfiguration proxy, boolean reset);

        void launchApplication(File executable, String... requestParameters) throws IOException;

        String getInstallerValue(String name);

        void setInstallerValue(String name, String value);

        /**
         * Indicates if application listing is supported.
         */
        boolean isApplicationListingSupported();

        Collection<FileTag> getInstalledApplications();
    }

    // platform specific implementation of class
    private static HomeUtils.PlatformHandler platform;

    static {
        NativeUtils.loadLibraryWithName("jhome", true);
        switch (NativeUtils.getSystemFamily()) {
            case MacOS:
                platform = new MacHomeUtils();
                break;
            case Windows:
                platform = new WinHomeUtils();
                break;
            case Linux:
                throw new FormattedException("Unsupported OS type=" + NativeUtils.getSystemFamily());
            default:
                break;
        }
    }

    /**
     * Don't instantiate me
     */
    private HomeUtils() {
    }

    public static PlatformHandler getPlatform() {
        return platform;
    }

    public static void setPlatform(PlatformHandler p) {
        platform = p;
    }

    public static File getLivemarkDataDir() {
        return new File(OSUtils.getApplicationSupportDirectory(),
                "net.garvivel.livemark");
    }

    public static File getInstallDir() {
        return platform.getCPGarvivelInstallDir();
    }

    /**
     * Preference key telling whether the console has already been checked
     */
    private static final String consoleCheckedKey = "consoleChecked";

    /**
     * Installer value keys; values for admdp and ans are stored hashed
     */
    public static final String admdpKey = "admdp";
    public static final String admdpcKey = "admdpc";
    public static final String askKey = "ask";
    public static final String ansKey = "ans";
    public static final String anscKey = "ansc";
    public static final String securityKey = "security";
    public static final String browsersKey = "browsers";

    /**
     * Launch a native application
     */
    public static void launchApplication(File exe) throws IOException {
        platform.launchApplication(exe);
    }

    public static boolean isBrowserRunning(String name) {
        return isBrowserRunning(name, false);
    }

    public static boolean isBrowserRunning(@Nullable String name,
            boolean kill) {
        return platform.isBrowserRunning(name == null ? null : name, kill);
    }

    public static boolean setProxySettings(ProxyConfiguration proxy,
            boolean reset) {
        return platform.setProxySettings(proxy, reset);
    }

    /**
     * This is the value of the <code>consoleChecked</code> preference
     * 
     * @return true if the console has been checked
     */
    public static boolean isConsoleChecked() {
        Preferences prefs = MiscUtils.getLivemarkPreferences();
        return prefs.getBoolean(HomeUtils.consoleCheckedKey, false);
    }

    /**
     * Set if the console has been checked.
     */
    public static void setConsoleChecked(boolean cc) {
        Preferences prefs = MiscUtils.getLivemarkPreferences();
        prefs.putBoolean(HomeUtils.consoleCheckedKey, cc);
        try {
            prefs.sync();
        }
        catch (BackingStoreException bse) {
            HomeUtils.logger.error("preferences sync exception", bse);
        }
    }

    /**
     * Get value from the installer
     */
    public static String getInstallerValue(String name) {
        return platform.getInstallerValue(name);
    }

    public static void setInstallerValue(String key, String value) {
        String approximateValue = value;
        if (value != null
                && (key.equals(HomeUtils.admdpKey) || key
                .equals(HomeUtils.ansKey)))
            approximateValue = hashValue(value);
        platform.setInstallerValue(key, approximateValue);
    }

    /**
     * The form admdp and ans are stored in: hex of the SHA-1 of the SHA-1 of the UTF-8 text
     */
    public static String hashValue(String value) {
        return StringUtils.bytesToHex(SecureUtils
                .sha1(SecureUtils.sha1(StringUtils
                        .toUtf8Bytes(value))));
    }

    public static boolean isApplicationListingSupported() {
        return platform.isApplicationListingSupported();
    }

    /**
     * Return the application identifier associated with an executable
     *
     * @param executable the executable
     * @return the application identifier
     */
    public static String getApplicationIdentifier(File executable) {
        return platform.getApplicationIdentifier(executable);
    }

    public static String getApplicationDisplayName(File executable) {
        return platform.getApplicationDisplayName(executable);
    }

    public static Collection<FileTag> getInstalledApplications() {
        return platform.getInstalledApplications();
    }

}
