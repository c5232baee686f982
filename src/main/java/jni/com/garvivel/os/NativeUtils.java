/*
 * Loads native libraries and classifies the running platform from system properties.
 * getSystemFamily maps os.name by prefix and falls back to Linux for any other name.
 * getArchitecture maps os.arch, ignoring case, to an Architecture constant, with Unknown when
 * nothing matches. Its tests are ordered so that the more specific names are checked first.
 */
package jni.com.garvivel.os;

import com.alvanex.LoggerFacade;
import com.ralmelix.exception.FormattedException;
import com.store.platform.OperatingSystem;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Loads the native libraries of the jni classes and tells which system and architecture the
 * program runs on.
 */
public final class NativeUtils {

    private static final Logger log = LoggerFacade.getLogger(NativeUtils.class);

    public enum Architecture {
        X86("x86"),
        X86_64("x86_64"),
        PPC("ppc"),
        ARM("arm"),
        AARCH64("aarch64"),
        Unknown("unknown");

        /**
         * Lower-case label returned by getName, separate from the constant's own name.
         */
        private final String name;

        Architecture(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private NativeUtils() {
    }

    /**
     * Loads the library with System.loadLibrary. A required library that cannot be loaded throws
     * a FormattedException; an optional one answers false.
     */
    public static boolean loadLibraryWithName(String name, boolean required) {
        try {
            // Only UnsatisfiedLinkError and SecurityException are caught; any other error
            // propagates to the caller.
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            if (required)
                throw new FormattedException("Native library " + name + " could not be loaded", e);
            log.info("Optional native library {} not available: {}", name, e.getMessage());
            return false;
        }
    }

    public static OperatingSystem getSystemFamily() {
        // A missing property reads as empty, which falls through to Linux.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows"))
            return OperatingSystem.Windows;
        if (os.startsWith("mac"))
            return OperatingSystem.MacOS;
        return OperatingSystem.Linux;
    }

    public static Architecture getArchitecture() {
        final String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Some JVMs report "amd64" for 64-bit x86, so it is treated the same as "x86_64".
        if (arch.equals("amd64") || arch.equals("x86_64"))
            return Architecture.X86_64;
        // Matches i386 through i686 and plain x86; for example, "i786" fails this test and ends as
        // Unknown.
        if (arch.matches("i[3-6]86|x86"))
            return Architecture.X86;
        // Tested before the arm prefix, otherwise "arm64" would be classified as 32-bit ARM.
        if (arch.equals("aarch64") || arch.equals("arm64"))
            return Architecture.AARCH64;
        if (arch.startsWith("arm"))
            return Architecture.ARM;
        // The prefixes also cover variants; for example, "ppc64le" gives PPC.
        if (arch.startsWith("ppc") || arch.startsWith("powerpc"))
            return Architecture.PPC;
        return Architecture.Unknown;
    }
}
