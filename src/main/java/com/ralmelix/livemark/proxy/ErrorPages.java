/*
 * Loads the HTML pages that the proxy sends back when a request fails, is filtered or is refused,
 * and hands them out by key. create registers the default pages-directory mask with the proxy
 * configuration. start then picks a language subdirectory and loads each built-in page, reading
 * its file from that directory or falling back to inline HTML. A Page may carry a marker string
 * whose bytes split it into a prefix and a suffix, so callers can write other bytes, such as an
 * error text, where the marker stood. Looking up a key that was never registered returns null.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.ProxyConfig;
import com.b.component.BaseComponent;
import com.b.component.ComponentManager;
import com.app.swing.LocaleSettings;
import com.b.util.IoUtils;
import com.b.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jni.com.garvivel.os.OSUtils;

import org.slf4j.Logger;

/**
 * Manages HTML pages used to report to the user various error conditions on the user (browser) side.
 */
public class ErrorPages extends BaseComponent
{

    protected static final Logger log = com.garvivel.core.CoreResources.logger;

    /**
     * Status line and headers written before a page body: a 200 response declared as UTF-8 HTML
     * that must not be cached, ending in the blank line that closes the header block.
     */
    public static byte[] defaultResponse = StringUtils.toUtf8Bytes("HTTP/1.1 200 OK\r\nContent-Type: text/html; " +
                                                                           "charset=utf-8\r\nCache-Control:no-store\r\n\r\n");

    public static final byte[] EMPTY_PAGE = new byte[0];

    /**
     * One Page per key, wrapped in a synchronized map so each get and put is serialized;
     * registering a key again replaces its page.
     */
    private final Map<String, Page> pages = Collections.synchronizedMap(new HashMap<String, Page>());

    /**
     * Manager attribute holding the pages directory path, in which $lang is replaced by a language
     * code; configure supplies resource/$lang as its default.
     */
    private static final String PAGES_DIRECTORY_KEY = "home.pages.directory";

    /**
     * Each page key below does two jobs: it is the map key for its Page, and it is a manager
     * attribute that, when set, names the file to load in place of the built-in file name.
     */
    private static final String NETWORK_ERROR_PAGE_KEY = "home.proxy.network-error-page";

    public static final String EXPIRED_LICENSE_PAGE_KEY = "home.proxy.expired-license-page";

    private static final String EXPIRED_INVALID_PAGE_KEY = "home.proxy.expired-invalid-page";

    public static final String FILTERED_PAGE_KEY = "home.proxy.filtered-page";

    private static final String FILTERED_PAGE_JS_KEY = "home.proxy.filtered-page-js";

    private static final String CHILD_PORTAL_PAGE_KEY = "home.proxy.garvivel-child-portal";

    public static final String BLOCKED_DOWNLOAD_PAGE_KEY = "home.proxy.blocked-download-page";

    public static final String TIME_EXCEEDED_PAGE_KEY = "home.proxy.time-exceeded-page";

    public static final String QUOTA_EXCEEDED_PAGE_KEY = "home.proxy.quota-exceeded-page";


    /**
     * Directory the page files are read from; it stays null when selectDirectory finds no matching
     * resource, and new File(null, name) then resolves the bare name against the working
     * directory.
     */
    private File pagesDirectory;


    @Override
    public void create(ComponentManager manager)
    {
        super.create(manager);
        // Runs during create so that the default directory mask is registered before start reads
        // it in selectDirectory.
        configure((ProxyConfig) manager.getAttribute(ProxyConfig.CLASS_NAME));
    }


    @Override
    public void start()
    {
        super.start();
        // The directory must be chosen before pages are registered, because resolvePageFile builds
        // each file path from pagesDirectory.
        selectDirectory();
        registerDefaultPages();
    }


    public Page getPage(String key)
    {
        return pages.get(key);
    }


    /**
     * Loads one page and stores it under key. Any IOException, including the FileNotFoundException
     * from resolvePageFile, falls back to defaultValue encoded as UTF-8. suffixMarker may be null
     * for pages that have no substitution point.
     */
    public void registerPage(String key, String suffixMarker, String fileName, String defaultValue)
    {
        byte[] bytes;
        try
        {
            bytes = IoUtils.readBytes(resolvePageFile(key, fileName));
        } catch (IOException e)
        {
            log.warn("Assuming default HTML message for page key " + key);
            bytes = StringUtils.toUtf8Bytes(defaultValue);
        }

        Page page = new Page(bytes, suffixMarker);
        pages.put(key, page);
    }


    private File resolvePageFile(String key, String defaultFileName) throws FileNotFoundException
    {
        // A manager attribute under the page's own key overrides the built-in file name.
        String fileName = (String) getManager().getAttribute(key);
        if (fileName == null)
        {
            fileName = defaultFileName;
        }

        File file = new File(pagesDirectory, fileName);
        // A missing file is reported as FileNotFoundException so that registerPage takes its
        // default-content path.
        if (!file.exists())
        {
            throw new FileNotFoundException("Could not find page with key " + key + " at " + file.getAbsolutePath());
        }

        return file;
    }


    public Page getNetworkErrorPage()
    {
        return getPage(NETWORK_ERROR_PAGE_KEY);
    }


    public Page getExpiredLicensePage()
    {
        return getPage(EXPIRED_LICENSE_PAGE_KEY);
    }

    public Page getExpiredInvalidPage()
    {
        return getPage(EXPIRED_INVALID_PAGE_KEY);
    }

    public Page getFilteredPage()
    {
        return getPage(FILTERED_PAGE_KEY);
    }


    /**
     * Returns the filtered page that reports the block through a JavaScript alert.
     */
    public Page getFilteredPageJs()
    {
        return getPage(FILTERED_PAGE_JS_KEY);
    }


    public Page getChildPortalPage()
    {
        return getPage(CHILD_PORTAL_PAGE_KEY);
    }


    public Page getBlockedDownloadPage()
    {
        return getPage(BLOCKED_DOWNLOAD_PAGE_KEY);
    }

    public Page getTimeExceededPage()
    {
        return getPage(TIME_EXCEEDED_PAGE_KEY);
    }

    public Page getQuotaExceededPage()
    {
        return getPage(QUOTA_EXCEEDED_PAGE_KEY);
    }


    /**
     * Puts the language of the current OS locale first and the other codes after it, then uses the
     * first one whose directory the class loader finds. For a German locale the order is fr, en,
     * ar; for English it is en, fr, ar.
     */
    private void selectDirectory()
    {
        String subDirectory = "fr";

        Locale currentLocale = OSUtils.getCurrentLocale();
        // Only English and Arabic are matched here; every other language keeps fr as its first
        // choice.
        if (currentLocale.getLanguage().compareTo(Locale.ENGLISH.getLanguage()) == 0)
        {
            subDirectory = "en";

        } else if (currentLocale.getLanguage().compareTo(LocaleSettings.ARABIC.getLanguage()) == 0)
        {
            subDirectory = "ar";
        }

        // Completing the list of directory to introduce a fallback
        String[] allLocales = { "fr", "en", "ar" };
        List<String> locales = new ArrayList<String>();
        locales.add(subDirectory);
        for (String locale : allLocales)
        {
            if (!subDirectory.equals(locale))
            {
                locales.add(locale);
            }
        }

        String directoryPathOrMask = (String) getManager().getAttribute(PAGES_DIRECTORY_KEY);

        URL resource = null;
        // Stops at the first language whose substituted path resolves; with the default mask
        // resource/$lang, en yields resource/en.
        for (int i = 0, n = locales.size(); i < n && resource == null; i++)
        {
            String directoryPath = directoryPathOrMask.replace("$lang", locales.get(i));
            resource = ProxyConfig.class.getClassLoader().getResource(directoryPath);
        }

        if (resource != null)
        {
            // IoUtils.toFile turns the resource URL into the directory that resolvePageFile opens
            // page files from.
            pagesDirectory = IoUtils.toFile(resource);
        } else
        {
            // pagesDirectory stays null, so later page loads look for bare file names and fall
            // back to the inline defaults when those are absent.
            log.warn("Page directory not found for path: {}", directoryPathOrMask);
        }
    }


    private void configure(ProxyConfig proxyConfig)
    {
        Map<String, Object> defaultValues = new HashMap<String, Object>();

        defaultValues.put(PAGES_DIRECTORY_KEY, "resource/$lang");

        proxyConfig.registerDefaults(defaultValues);
    }


    private void registerDefaultPages()
    {
        // The marker sits inside the h3 element, so bytes written in its place appear as that
        // heading.
        registerPage(NETWORK_ERROR_PAGE_KEY, "<!--error-->", "page_network_error.html",
                     "<html><head><title>Erreur lors du chargement de la page</title><meta http-equiv=" +
                             "\"content-type\" content=\"text/html; charset=UTF-8\"></head><body><div><h2>Une erreur " +
                             "est survenue</h2><h3><!--error--></h3>Veuillez v\u00e9rifier l'url entr\u00e9e" +
                             "</div></body></html>");

        registerPage(EXPIRED_LICENSE_PAGE_KEY, null, "page_expired_license.html",
                     "<html><head><title>Licence expir\u00e9e</title><meta http-equiv=\"content-type\" "
                             + "content=\"text/html; charset=UTF-8\"></head><body><div><h1>Votre licence a atteint " +
                             "sa date d'expiration. Veuillez acheter une autre licence.</h1>");

        registerPage(EXPIRED_INVALID_PAGE_KEY, null, "page_invalid_license.html",
                     "<html><head><title>Licence invalide</title><meta http-equiv=\"content-type\" "
                             + "content=\"text/html; charset=UTF-8\"></head><body><div><h1>Votre licence " +
                             "est invalide ou n'est pas r&eacute;pertori&eacute; dans nos bases. Veuillez acheter "
                             + "une autre licence.</h1>");

        registerPage(FILTERED_PAGE_KEY, null, "page_filtered.html",
                     "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title" +
                             ">Page filtr\u00e9e</title></head><body><h1>Page filtr\u00e9e</h1><h2>Vous n'avez "
                             + "pas le droit de voir du contenu pour adulte.</h2><p><a href=\"javascript:history" +
                             ".back()\">Cliquez ici</a> pour revenir en arri\u00e8re.</p></div></body></html>");

        registerPage(FILTERED_PAGE_JS_KEY, null, "page_filtered_js.html",
                     "<script type='text/javascript'>alert(\"Page blocked by parental control\");</script>");

        registerPage(CHILD_PORTAL_PAGE_KEY, null, "page_filtered_redirect.html",
                     "<html><head><meta http-equiv='refresh' content='0; url=http://portal.example/?blocked='" + "></head" +
                             "><body><a href='http://portal.example/'>Recherche sur le " + "Web du "
                             + "Contr&ocirc;le Parental</a></body></html>");

        // The marker appears once in the fallback HTML; only its first occurrence is ever used to
        // split the page.
        registerPage(BLOCKED_DOWNLOAD_PAGE_KEY, "@CONTENT_TYPE@", "page_blocked_download.html",
                     "<html><head>"
                             + "<title>Extension de fichier non autorisée.</title>"
                             + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body><div>"
                             + "<h1>Le contenu auquel vous souhaitez accéder a été bloquée car"
                             + " l'administrateur du contrôle parental a interdit le téléchargement de"
                             + " ce type de fichier : \"@CONTENT_TYPE@\".</h1>"
                             + "</body></html>");

        registerPage(TIME_EXCEEDED_PAGE_KEY, null, "page_time_exceeded.html",
                     "<html><head>"
                             + "<title>Navigation interdite.</title>"
                             + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body><div>"
                             + "<h1>Vous avez tenté d'obtenir une page hors des horaires autorisés.</h1>"
                             + "</body></html>");

        registerPage(QUOTA_EXCEEDED_PAGE_KEY, null, "page_quota_exceeded.html",
                     "<html><head>"
                             + "<title>Temps de connexion dépassé.</title>"
                             + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body>"
                             + "<div><h1>La page à laquelle vous souhaitez accéder a été bloquée car vous avez"
                             + " dépassé votre quota de temps de connexion.</h1>"
                             + "</body></html>");
    }

    /**
     * Holds a page's bytes and, when a marker was found, the offsets around it: markerIndex is
     * where the prefix ends and suffixOffset is where the suffix starts.
     */
    public static class Page
    {

        private byte[] content;

        /**
         * Both offsets stay 0 when there is no usable marker, and that equality is exactly what
         * hasSuffix tests.
         */
        private int markerIndex;

        private int suffixOffset;


        /**
         * Searches content for the UTF-8 bytes of suffixMarker starting at index 0. For example,
         * content <h3><!--error--></h3> with the 12-byte marker <!--error--> gives markerIndex 4
         * and suffixOffset 16.
         */
        public Page(byte[] content, String suffixMarker)
        {
            this.content = content;
            if (suffixMarker != null)
            {
                byte[] suffix = StringUtils.toUtf8Bytes(suffixMarker);
                markerIndex = IoUtils.indexOf(content, suffix, 0);
                // Only a match past index 0 is kept; a result of 0 or below leaves both offsets at
                // 0, so the page is treated as having no marker.
                if (markerIndex > 0)
                {
                    suffixOffset = markerIndex + suffix.length;
                } else
                {
                    // invalid suffix
                    markerIndex = 0;
                    suffixOffset = 0;
                }
            }
        }


        public byte[] getContent()
        {
            // Returns the stored array itself, with any marker bytes still in it.
            return content;
        }


        public boolean hasSuffix()
        {
            // True only when a marker was found, since suffixOffset then exceeds markerIndex by
            // the marker's length.
            return suffixOffset > markerIndex;
        }


        /**
         * Writes the page to the given OutputStream; if the page declares a suffix marker, the marker itself is
         * omitted.
         * 
         * @param out    an OutputStream to write to
         * @throws IOException 
         */
        public void writeTo(OutputStream out) throws IOException
        {
            writeTo(out, null);
        }


        /**
         * Writes the page to the given OutputStream; if the page declares a suffix marker, the given bytes are
         * written in place of the marker.
         * 
         * @param out    an OutputStream to write to
         * @param headers  bytes written between the prefix and the suffix, or null
         * @throws IOException 
         */
        public void writeTo(OutputStream out, byte[] headers) throws IOException
        {
            // Prefix, optional bytes, then suffix. With no marker the prefix is the whole page and
            // the suffix is empty, so headers end up appended after the page.
            writePrefix(out);
            if (headers != null)
            { out.write(headers); }
            writeSuffix(out);
        }


        /**
         * Same sequence as writeTo, for an in-memory stream.
         */
        public void writeToQuietly(ByteArrayOutputStream out, byte[] headers)
        {
            try
            {
                writePrefix(out);
                if (headers != null)
                { out.write(headers); }
                writeSuffix(out);
            } catch (IOException ex)
            {
                // ByteArrayOutputStream writes to memory, so the IOException that
                // OutputStream.write(byte[]) declares is not expected here; the catch only
                // satisfies the compiler.
                throw new FormattedException("unreachable exception.");
            }
        }


        /**
         * Writes the HTML message to the given OutputStream; if the page declares a suffix marker, the prefix of the
         * page (up to index of the suffix marker) is written out, otherwise the full (i.e. default portion) of the
         * page is written out.
         * 
         * @param out     An OutputStream to write to.
         * @throws IOException 
         */
        public void writePrefix(OutputStream out) throws IOException
        {
            if (hasSuffix())
            {
                // Stops just before the marker bytes.
                out.write(content, 0, markerIndex);
            } else
            {
                out.write(content);
            }
        }


        /**
         * Writes the suffix of the HTML message to the given OutputStream; if the page does not declare a suffix
         * marker, then nothing is written out.
         * 
         * @param out     An OutputStream to write to.
         * @throws IOException 
         */
        public void writeSuffix(OutputStream out) throws IOException
        {
            if (hasSuffix())
            {
                // Writes content.length - suffixOffset bytes; for the 21-byte example above that
                // is the 5 bytes </h3>.
                out.write(content, suffixOffset, content.length - suffixOffset);
            }
        }

    }

}
