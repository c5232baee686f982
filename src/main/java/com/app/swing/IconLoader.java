package com.app.swing;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;

import com.jalnedor.common.Foundation;

public class IconLoader {

    private static Map<String, ImageIcon> cache = new HashMap<>();
    /**
     * The file extensions of the supported image types
     */
    private static String[] extensions = {"png", "jpg", "gif"};

    private IconLoader() {
        // No instance
    }

    private static ImageIcon loadIcon(String name) {
        ImageIcon icon = null;

        search:
        for (String ext : extensions) {
            Locale locale = Locale.getDefault();
            // For each extension, tries the full locale, then the language, then no suffix. For
            // "save" in fr_CA: icons/save_fr_CA.png, icons/save_fr.png, icons/save.png.
            String[] localeSuffixes = {"_" + locale.toString(), "_" + locale.getLanguage(), ""};
            for (String suffix : localeSuffixes) {
                // This is only an initial capacity: "icons/" is 6, "." is 1 and a 3-letter
                // extension makes 10, with 2 left for the suffix.
                StringBuilder builder = new StringBuilder(name.length() + 12);
                // Class path resource names always use '/'
                builder.append("icons").append("/").append(name).append(suffix).append(".")
                        .append(ext);
                URL url = IconLoader.class.getClassLoader().getResource(builder.toString());
                if (url != null) {
                    icon = new ImageIcon(url);
                    break search;
                }
            }
        }
        Foundation.LOG.debug("loadImage({})={}", name, icon);
        return icon;
    }

    /**
     * Provide an image icon from the loader cache or load and store it if not yet loaded
     *
     * @param resource The resource name, relative to <code>icons</code> on the class path.
     * @return The icon. This can be <code>null</code> as well.
     */
    public static ImageIcon getCachedIcon(String resource) {
        ImageIcon icon = cache.get(resource);
        // Misses are cached as null. containsKey tells a cached miss from an absent entry, so a
        // missing resource is searched for and warned about only once.
        if (icon == null && !cache.containsKey(resource)) {
            icon = loadIcon(resource);
            if (icon == null) {
                Foundation.LOG.warn("Image resource '" + resource + "' not found");
            }
            cache.put(resource, icon);
        }
        return icon;
    }
}
