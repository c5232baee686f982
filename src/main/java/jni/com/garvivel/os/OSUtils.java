/*
 * Loads the native OS library and picks a platform-specific IOSUtils implementation from the
 * system family. Static methods forward to that implementation, and the two directory methods turn
 * path strings into Files. It also provides a native chmod, a fixed cipher list and locale
 * selection with a French fallback.
 */
package jni.com.garvivel.os;

import com.store.platform.AppActions;
import com.jalnedor.common.Foundation;
import com.app.swing.LocaleSettings;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;

public abstract class OSUtils {

    ///// Member Variables /////

    protected static final Logger log = Foundation.LOG;

    private static IOSUtils utils;

    static {
        NativeUtils.loadLibraryWithName("josutils", true);
        // For any family not handled here, utils stays null unless setImplementation supplies one.
        switch (NativeUtils.getSystemFamily()) {
            case Windows:
                utils = new jni.com.garvivel.os.windows.OSUtils();
                break;
            case MacOS:
                utils = new jni.com.garvivel.os.macos.OSUtils();
                break;
            case Linux:
                utils = new jni.com.garvivel.os.linux.OSUtils();
                break;
        }
    }

    ///// Interface Methods /////

    public static IOSUtils getImplementation() {
        return utils;
    }

    public static void setImplementation(final IOSUtils implementation) {
        // Replaces the implementation used by every later delegating call.
        utils = implementation;
    }

    public static native void chmod(String filename, int mode);

    private static final String DEFAULT_CIPHERS[] = {
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"
    };

    ///// Utility Methods /////

    public static String[] getSupportedCiphers() {
        // The array itself is returned, so a caller that changes it changes what later callers
        // receive.
        return DEFAULT_CIPHERS;
    }

    /**
     * Used to get the current locale.
     * Returns FRENCH unless the default locale's language is French, English
     * or the language of the application's locale setting.
     *
     * @return User current Locale or FRENCH
     */
    public static Locale getCurrentLocale() {
        Locale locale;

        try {
            locale = Locale.getDefault();
            // For example, a default of en_US is returned as is, country included, while de_DE
            // yields FRENCH.
            if (locale == null ||
                    !(locale.getLanguage().equals(Locale.FRENCH.getLanguage()) ||
                            locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) ||
                            locale.getLanguage().equals(LocaleSettings.ARABIC.getLanguage()))) {
                locale = Locale.FRENCH;

            }
        } catch (Exception ex) {
            // Any exception while reading the default locale is logged and also falls back to
            // FRENCH.
            log.error("invalid locale, fallback to FRENCH", ex);
            locale = Locale.FRENCH;
        }
        return locale;
    }

    public static boolean openURL(final String urlString) {
        return utils.openURL(urlString);
    }

    public static boolean copyFSObject(final String sourcepath, final String destinationpath, final String filename) {
        return utils.copyFSObject(sourcepath, destinationpath, filename);
    }

    public static File getTemporaryDirectory() {
        final String path = utils.getTemporaryDirectory();
        // A null path from the implementation gives null here, not a File.
        return (path != null) ? new File(path) : null;
    }

    public static File getApplicationSupportDirectory() {
        final String path = OSUtils.utils.getApplicationSupportDirectory();
        return (path != null) ? new File(path) : null;
    }

    public static byte[] getSystemIdentifier() {
        return OSUtils.utils.getSystemIdentifier();
    }

    public static void registerApplication(final AppActions applicationActions) {
        OSUtils.utils.registerApplication(applicationActions);
    }

    public interface IOSUtils {

        boolean openURL(final String urlString);

        byte[] getSystemIdentifier();

        String getTemporaryDirectory();

        String getApplicationSupportDirectory();

        boolean copyFSObject(final String sourcepath, final String destinationpath, final String filename);

        void registerApplication(AppActions applicationActions);
    }
}
