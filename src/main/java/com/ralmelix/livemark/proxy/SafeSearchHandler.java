/*
 * Decides for one request and response exchange whether a URL is blocked. It first uses lists and
 * cached categories when the request arrives, then, if still undecided, the decoded response body.
 * handleRequest sets the fields (cookie, url, blockState, skipBody) that handleHeaders, handleBody
 * and getResponseBody read later, so it must run first on the same instance. For Google search
 * URLs it also blocks queries found in a word set, or rewrites the raw request to carry safe=on
 * when the query has characters outside the Latin ranges. getResponseBody builds the denied page,
 * optionally followed by the blocking reason.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.util.net.http.HttpResponse2;
import com.ralmelix.util.net.http.ChunkedInputStream;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.category.CategorySet;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.filter.ContentFilter;
import com.ralmelix.livemark.home.filter.SearchResult;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.Resource;
import com.b.component.ComponentManager;
import com.garvivel.core.CoreResources;
import com.b.proxy.ProxyService;
import com.b.util.IoUtils;
import com.b.util.QueryParser;
import com.b.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import jni.com.garvivel.engine.XolFile;

import org.slf4j.Logger;

public class SafeSearchHandler extends AbstractProxyDelegate {
    protected static final Logger logger = CoreResources.logger;

    /**
     * 10 * 1024 * 1024 = 10485760 bytes; a response declaring a larger Content-Length is passed
     * through without body parsing.
     */
    private static final long MAX_CONTENT_LENGTH = 10 * 1024 * 1024;

    private FilterSettings filterSettings;
    /**
     * Set when applySafeSearch returns false; handleHeaders then declines the body for the rest of
     * the exchange.
     */
    private boolean skipBody = false;
    private URL url;
    /**
     * Holds NONE_FROM_CACHE until handleRequest replaces it with the result of resolveState.
     */
    private BlockState blockState = BlockState.NONE_FROM_CACHE;
    private HttpResponse2 response;
    private ContentEncoding contentEncoding;
    private ContentEncoding transferEncoding;
    private SearchResult searchResult;
    private String cookie;

    public SafeSearchHandler(ComponentManager manager, FilterSettings category) {
        super(manager);
        this.filterSettings = category;
    }

    @Override
    public void handleRequest(HttpMessage2 req) {
        // The cookie is kept for the SearchResult built later in filterBody.
        cookie = req.getHeader("Cookie");
        url = req.getUrl();
        blockState = resolveState(url);
        // Null means markUrl is not called; true is passed for the black states and false when
        // safe search applies.
        Boolean whitelisted = null;
        switch (blockState) {
            case BLACK_FROM_CACHE:
            case BLACK_FROM_LIST:
            case BLACK_FROM_XOL:
                req.setBlocked(true);
                whitelisted = true;
                break;
            default:
                // All non-black states go through safe search; a false result, as for a Google
                // /url redirect, leaves the URL unmarked and skips the body.
                if (applySafeSearch(req)) {
                    whitelisted = false;
                } else {
                    skipBody = true;
                }

        }
        if (whitelisted != null)
            markUrl(url, whitelisted);
    }

    /**
     * Derived by detectSearchType from the tbm parameter or the path, and used to choose the word
     * set.
     */
    enum SearchType {
        WEB, IMAGES, VIDEOS
    }

    /**
     * Set of "interesting" words to look for in web search url queries
     */
    private Set<String> getWebWords(String lang) {
        return null;
    }

    private Set<String> getVideoWords(String lang) {
        return getImageWords(lang);
    }

    /**
     * Built lazily inside the synchronized getter, so concurrent first calls build it only once;
     * it is then shared by every instance.
     */
    private static Set<String> imageWords;

    /**
     * The lang argument is not read, so every language gets the same set; applySafeSearch compares
     * the whole lowercased query against it, not single words.
     */
    private static synchronized Set<String> getImageWords(String lang) {
        if (imageWords == null)
            imageWords = new HashSet<String>(Arrays.asList(
                    "anus",
                    "asiatique",
                    "ass",
                    "bite",
                    "bites",
                    "charme",
                    "charmes",
                    "chatte",
                    "chattes",
                    "chaudasse",
                    "chaudasses",
                    "chaude",
                    "clito",
                    "cul",
                    "culs",
                    "cuni",
                    "cunis",
                    "cunni",
                    "cunnis",
                    "fuck",
                    "levrette",
                    "levrettes",
                    "maitrese",
                    "maitreses",
                    "maitresse",
                    "maitresses",
                    "maîtresse",
                    "maîtresses",
                    "pervers",
                    "plaisir",
                    "plaisirs",
                    "pussy",
                    "pute",
                    "voyeurs",
                    "\u00a0\u0633\u0627\u062e\u0646",
                    "\u062c\u0646\u0633\u064a",
                    "\u00a0\u0646\u064a\u0643",
                    "\u0643\u0633",
                    "\u0637\u064a\u0632",
                    "\u00a0\u0634\u0631\u0645\u0648\u0637\u0629",
                    "\u00a0\u0645\u062e\u0646\u062b",
                    "\u00a0\u0641\u0636\u064a\u062d\u0629",
                    "\u00a0\u0639\u0627\u0647\u0631\u0647",
                    "\u00a0\u0635\u062f\u0631",
                    "\u0639\u0636\u0648",
                    "\u0642\u062d\u0628\u0629",
                    "\u0645\u0635",
                    "\u0646\u064a\u0627\u0643\u0629",
                    "\u00a0\u0632\u0628",
                    "\u0628\u0632\u0627\u0632",
                    "\u0627\u0644\u0643\u064a\u0644\u0648\u062a",
                    "\u062a\u062a\u0646\u0627\u0643",
                    "\u0639\u0627\u0631\u064a\u0629",
                    "\u062c\u0646\u0633",
                    "\u00a0\u0639\u0627\u0647\u0631\u0629",
                    "\u0627\u063a\u0631\u0627\u0621",
                    "\u0642\u062d\u0627\u0628",
                    "\u0627\u063a\u062a\u0635\u0627\u0628",
                    "\u0628\u0632\u0627\u0632",
                    "\u00a0\u0627\u0644\u0633\u0648\u062a\u064a\u0627\u0646",
                    "\u0633\u062d\u0627\u0642",
                    "\u0639\u0631\u0627\u064a\u0627",
                    "\u062a\u062a\u0639\u0631\u0649",
                    "\u062a\u062a\u0634\u0631\u0645\u0637",
                    "\u0627\u062b\u0627\u0631\u0647",
                    "\u0647\u0632 ",
                    "\u0641\u0627\u0636\u062d",
                    "\u0628\u0643\u064a\u0646\u0649",
                    "\u00a0\u0632\u0627\u0645\u0644",
                    "\u0632\u0648\u0627\u0645\u0644",
                    "\u062a\u062a\u0639\u0631\u0649",
                    "khab",
                    "zab",
                    "9hab",
                    "9ahba",
                    "bnat",
                    "97ab",
                    "9a7ba",
                    "zamel"
            ));

        return imageWords;
    }

    /**
     * tbm wins over the path: tbm=isch gives IMAGES, tbm=vid gives VIDEOS, and any other tbm gives
     * WEB even on /images. Without tbm, the path /imghp gives IMAGES because it starts with /img.
     */
    private static SearchType detectSearchType(String path, Map<String, String> query) {
        String tbm = query != null ? query.get("tbm") : null;
        if (tbm != null) {
            if (tbm.startsWith("vid")) {
                return SearchType.VIDEOS;
            } else if (tbm.startsWith("isch")) {
                return SearchType.IMAGES;
            } else {
                return SearchType.WEB;
            }
        } else if (path.startsWith("/images") || path.startsWith("/img")) {
            return SearchType.IMAGES;
        } else if (path.startsWith("/vid")) {
            return SearchType.VIDEOS;
        } else {
            return SearchType.WEB;
        }
    }

    /**
     * A null language, or one other than fr or en, becomes fr. WEB gets the result of getWebWords,
     * which is null, so applySafeSearch then skips the word check.
     */
    private Set<String> getWordSet(String lang, SearchType type) {
        Set<String> wordSet;
        if (lang == null
                || (!"fr".equals(lang)
                && !"en".equals(lang))) {
            lang = "fr";
        }
        switch (type) {
            case WEB:
                wordSet = getWebWords(lang);
                break;
            case IMAGES:
                wordSet = getImageWords(lang);
                break;
            case VIDEOS:
                wordSet = getVideoWords(lang);
                break;
            default:
                wordSet = null;
                break;
        }
        return wordSet;
    }

    /**
     * Apply safe search behaviors for the requested url. Forces the safe
     * search query param on when the query contains non-Latin characters.
     * Block the Google search url if the query is a word in the
     * dictionaries for the requested search type and language
     *
     * @param req the request message
     * @return {@code true} if contents from this url should
     * be verified (or blocked), or {@code false} to always
     * allow it to pass untouched.
     */
    private boolean applySafeSearch(HttpMessage2 req) {
        URL url = req.getUrl();
        // Non-Google hosts return true at once, so their bodies are still checked and no safe
        // search is applied.
        if (!url.getHost().contains("google."))
            return true;

        String query = url.getQuery();
        // This is only a substring test; the real q parameter is checked after parsing below.
        if (query == null || !query.contains("q"))
            return true;

        // A Google /url redirect carrying a url parameter returns false, so the body is skipped.
        if ("/url".equals(url.getPath()) && query.contains("url"))
            return false;

        Map<String, String> params = QueryParser.parse(query);
        String lang = params.get("hl");
        String q = params.get("q");
        // Both hl and q must be present; otherwise the request is left unchanged.
        if (lang == null || q == null)
            return true;

        SearchType type = detectSearchType(url.getPath(), params);
        Set<String> wordSet = getWordSet(lang, type);

        // Example: /images?hl=en&q=X with a lowercased X in the image set is blocked. A Cyrillic
        // query not in the set gets safe=on forced instead.
        if (wordSet != null
                && wordSet.contains(q.toLowerCase())) {
            req.setBlocked(true);
        } else if (containsNonLatin(q, type)) {
            replaceQueryParam(req, SAFE_QUERY_PREFIX, ON_VALUE_A);
        }

        return true;
    }

    private boolean containsNonLatin(String query, SearchType type) {
        return !isLatinOnly(query);
    }

    private boolean isLatinOnly(String str) {
        for (char c : str.toCharArray()) {
            // Basic Latin, Latin-1 and Latin Extended-A/B, or Latin Extended Additional
            if (!(c <= 0x024F || (c >= 0x1E00 && c <= 0x1EFF))) {
                return false;
            }
        }
        return true;
    }

    static final String ADF_VALUE_A = "adf";
    static final String ON_VALUE_A = "on";
    static final String ADF_VALUE_B = "adf";
    static final String ON_VALUE_B = "on";
    static final String SAFE_PARAM = "safe";
    static final String SOURCE_PARAM = "source";
    static final String ON_VALUE_C = "on";
    static final String HP_PARAM = "hp";
    /**
     * The leading ampersand makes the search match only a parameter preceded by another one, such
     * as q=x&safe=off.
     */
    static final String SAFE_QUERY_PREFIX = "&" + SAFE_PARAM + "=";
    static final String SOURCE_QUERY_PREFIX = "&" + SOURCE_PARAM + "=";

    /**
     * Rewrites the request's raw bytes rather than its URL object, then reparses them, so the
     * change reaches the bytes that are forwarded.
     */
    private void replaceQueryParam(HttpMessage2 req, String queryPrefix, String newValue) {
        URL url = req.getUrl();
        String query = url.getQuery();
        if (query == null)
            return;
        int valueStart, valueEnd;
        // extract current param value
        String oldValue = null;
        // Example: in q=x&safe=off&hl=en, valueStart lands after &safe=, valueEnd at the next
        // ampersand, and oldValue is off.
        valueStart = query.indexOf(queryPrefix);
        if (valueStart >= 0) {
            valueStart += queryPrefix.length();
            valueEnd = query.indexOf('&', valueStart);
            if (valueEnd < 0)
                valueEnd = query.length();
            oldValue = query.substring(valueStart, valueEnd);
        }
        // equalsIgnoreCase returns false for a null oldValue, so a missing parameter is inserted,
        // while an existing ON or on is left alone.
        if (!newValue.equalsIgnoreCase(oldValue)) {
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            byte[] bytes = req.getRawBytes();
            int needleLength;
            if (oldValue == null) {
                // With no existing parameter, the bytes are copied through the end of the path
                // text found in the raw bytes, and &safe=on is inserted right after it.
                String needle = req.getResponse().getPath();
                needleLength = StringUtils.toUtf8Bytes(needle).length;
                valueEnd = IoUtils.indexOf(bytes, StringUtils.toUtf8Bytes(needle), 0);
                contents.write(bytes, 0, valueEnd + needleLength);
            } else {
                // With an existing parameter, the bytes are copied up to &safe=off, the old needle
                // is skipped, and &safe=on is written in its place.
                String needle = queryPrefix + oldValue;
                needleLength = StringUtils.toUtf8Bytes(needle).length;
                valueEnd = IoUtils.indexOf(bytes, StringUtils.toUtf8Bytes(needle), 0);
                contents.write(bytes, 0, valueEnd);
            }
            byte[] param = StringUtils.toUtf8Bytes(queryPrefix + newValue);
            contents.write(param, 0, param.length);
            // The tail length comes from req.getLength(), so it must equal the raw byte count for
            // the copy to stay within bounds.
            contents.write(bytes, valueEnd + needleLength,
                    req.getLength() - valueEnd - needleLength);
            req.parseBytes(contents.toByteArray());
        }
    }

    @Override
    public boolean handleHeaders(byte[] headersData) {
        // White states mark the URL as not blocked and decline the body, since the lists already
        // decided.
        if (skipBody)
            return false;
        switch (blockState) {
            case WHITE_FROM_XOL:
            case WHITE_FROM_LIST:
            case WHITE_FROM_CACHE:
                markUrl(url, false);
                return false;
        }

        response = new HttpResponse2(headersData, 0, headersData.length);
        int code = response.getStatusCode();
        String len = response.getHeader("content-length");
        // A missing Content-Length stays at -1 and passes the size test; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long contentLength = -1;
        if (len != null) {
            contentLength = Long.parseLong(len);
        }
        // For example, 304 responses, 200 responses declaring 20 MiB, and unsupported content
        // types are all passed through unparsed.
        if ((code != 200 && code != 100)
                | (contentLength > MAX_CONTENT_LENGTH)
                | (!ParseContext.isSupportedType(response.getContentType()))) {
            return false;
        }
        // Both encodings are kept for filterBody, which decodes transfer encoding first and
        // content encoding second.
        contentEncoding = parseEncoding(response.getHeader("content-encoding"));
        transferEncoding = parseEncoding(response.getHeader("transfer-encoding"));
        return true;
    }

    /**
     * Constant names are lowercase so valueOf matches header tokens exactly: gzip parses, but GZIP
     * or a list such as gzip, chunked makes parseEncoding log and throw.
     */
    private static enum ContentEncoding {
        chunked, gzip, compress, deflate, identity, exi, sdch, bzip2, peerdist
    }

    private ContentEncoding parseEncoding(String encoding) {
        try {
            return encoding != null ? ContentEncoding.valueOf(encoding) : null;
        } catch (IllegalArgumentException e) {
            String msg = "Encoding \"" + encoding + "\" is not supported";
            logger.error(msg, e);
            throw new FormattedException(msg, e);
        }
    }

    /**
     * Each value pairs a source (cache, personal list, or Garvivel list) with a verdict;
     * NONE_FROM_CACHE means no verdict yet.
     */
    public static enum BlockState {
        NONE_FROM_CACHE,
        WHITE_FROM_CACHE,
        BLACK_FROM_CACHE,
        WHITE_FROM_LIST,
        BLACK_FROM_LIST,
        WHITE_FROM_XOL,
        BLACK_FROM_XOL
    }

    /**
     * Decides from the response body whether the url must be blocked.
     */
    @Override
    public boolean handleBody(byte[] body) {
        boolean block;
        switch (blockState) {
            // Only BLACK_FROM_CACHE skips decoding; every other state runs filterBody, and the
            // verdict is passed to markUrl either way.
            case BLACK_FROM_CACHE: // delegate do not need contents
                block = true;
                break;
            default:
                block = filterBody(body);
                break;
        }
        markUrl(url, block);
        return block;
    }

    private boolean filterBody(byte[] bytes) {
        ByteArrayOutputStream decodedBuffer = new ByteArrayOutputStream();
        ByteArrayInputStream src = new ByteArrayInputStream(bytes);
        InputStream in = null;
        try {
            in = wrapDecoder(wrapDecoder(src, transferEncoding), contentEncoding);
            // A null stream means one of the encodings is not supported by wrapDecoder, and the
            // body is then not blocked.
            if (in == null) {
                return false;
            } else if (in != src) {
                int ch;
                while ((ch = in.read()) >= 0) {
                    decodedBuffer.write(ch);
                }
            } else {
                decodedBuffer.write(bytes);
            }
        } catch (IOException e) {
            // After a decoding error the bytes decoded so far are still filtered below.
            logger.error("Error while decoding contents", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("Error while closing decoder", e);
                }
            }
        }
        // A zero byte is appended after the decoded data, so the buffer passed to Resource always
        // ends with it.
        decodedBuffer.write(0);
        if (decodedBuffer.size() > 0) {
            byte[] buff = decodedBuffer.toByteArray();
            ContentFilter contentFilter = ContentFilter.forMode(filterSettings.getFilterMode(), true, getFilterStore().getDetectorEnabled());
            Resource body = new Resource(response.getContentType(), buff);
            // searchResult is kept in a field because needsFiltering and getResponseBody read it
            // later.
            searchResult = new SearchResult(body, cookie, url, getFilterStore(), filterSettings.getCategories());
            searchResult.setFilter(filterSettings.getFilterMode());
            contentFilter.process(searchResult);
            // The body is blocked only when the filter found categories and the result is
            // supported; needsFiltering then makes the final decision.
            if (searchResult != null && searchResult.state != null && searchResult.state.hasCategories() && searchResult.isSupported())
                return needsFiltering();
        }
        return false;
    }

    /**
     * A null input propagates as null and a null encoding is treated as identity. compress, exi,
     * sdch, bzip2 and peerdist are logged and yield null.
     */
    private InputStream wrapDecoder(InputStream in, ContentEncoding encoding) throws IOException {
        if (in == null)
            return null;
        if (encoding == null)
            encoding = ContentEncoding.identity;
        InputStream out;
        switch (encoding) {
            case chunked:
                out = new ChunkedInputStream(in);
                break;
            case gzip:
                out = new GZIPInputStream(in);
                break;
            case deflate:
                // Inflater(true) reads raw deflate data without a zlib header. InflaterInputStream
                // does not end an Inflater it was given, so close ends it to release native
                // memory.
                out = new InflaterInputStream(in, new Inflater(true)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        inf.end();
                    }
                };
                break;
            case identity:
                out = in;
                break;
            default:
                logger.warn("Unsupported content-encoding " + encoding);
                out = null;
                break;
        }
        return out;
    }

    private boolean needsFiltering() {
        ProxyService proxy = getProxyService();
        if (url != null && proxy != null) {
            // Stores the URL's category flags with the proxy service, the same service
            // resolveState asks through lookupCategory.
            proxy.record(url.toString(), searchResult.state.categories.getCategories().getFlags());
        }
        // The URL is filtered only when the client's category matcher contains a detected
        // category.
        boolean result = searchResult.getMatcher().containsCategory(searchResult.state.categories.getCategories());
        if (logger.isInfoEnabled()) {
            if (result) {
                logger.info("Filtering needed for " + url);
            } else {
                logger.info("No filtering for " + url);
            }
        }
        return result;
    }

    private ProxyService getProxyService() {
        return context.getComponent(ProxyService.class);
    }

    @Override
    public byte[] getResponseBody() {
        boolean js = false;
        if (searchResult != null && searchResult.state != null) {
            if (searchResult.state.document != null) {
                // The JavaScript variant of the denied page is chosen only when the parsed
                // document is JavaScript and the result is supported.
                js = searchResult.isSupported()
                        && searchResult.state.document.isJS;
            }
        }
        ErrorPages errorPages = getConfig();
        ErrorPages.Page page = js ? errorPages.getFilteredPageJs()
                : errorPages.getFilteredPage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            page.writeTo(out);
        } catch (IOException e) {
            throw new FormattedException("Error while writing livemark denied page contents", e);
        }
        // In user mode the reason for the current blockState is appended, followed by the state's
        // description, with newlines turned into br tags and tabs into four non-breaking spaces.
        if (MiscUtils.isUserMode()) {
            try {
                String reason;
                switch (blockState) {
                    case NONE_FROM_CACHE:
                        reason = "None from Cache";
                        break;
                    case WHITE_FROM_CACHE:
                        reason = "White list form Cache";
                        break;
                    case BLACK_FROM_CACHE:
                        reason = "Black list form Cache";
                        break;
                    case WHITE_FROM_LIST:
                        reason = "Personal white list";
                        break;
                    case BLACK_FROM_LIST:
                        reason = "Personal black list";
                        break;
                    case WHITE_FROM_XOL:
                        reason = "Garvivel white list";
                        break;
                    case BLACK_FROM_XOL:
                        reason = "Garvivel black list";
                        break;
                    default:
                        if (logger.isWarnEnabled()) {
                            logger.warn("Unhandled state=" + blockState + " for " + url);
                        }
                        reason = "Blocked reason unknown: " + blockState + " for " + url;
                        break;
                }
                if (searchResult != null && searchResult.state != null) {
                    String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
                    out.write(StringUtils.toUtf8Bytes("<div style=\"text-align:left; width:640px; margin:auto;\">"));
                    out.write(StringUtils.toUtf8Bytes("<br/>Reason of the blocking: " + reason + "<br/><br/>"));
                    out.write(StringUtils.toUtf8Bytes(searchResult.state.describe(getFilterStore()).replaceAll("\n", "<br/>").replaceAll("\t", tab)));
                    out.write("</div><br/>".getBytes());
                }
            } catch (IOException e) {
                throw new FormattedException("Error while writing debug info", e);
            }
        }
        return out.toByteArray();
    }

    @Override
    public byte[] getEmptyBody() {
        return ErrorPages.EMPTY_PAGE;
    }

    /**
     * Checks in a fixed order: test URL, then white list, then black list, then the proxy's cached
     * category. The first match decides, and the cache step always assigns, so the result is never
     * null.
     */
    private BlockState resolveState(URL url) {
        BlockState state = null;
        if (HostFilter.isTestUrl(url)) {
            state = BlockState.NONE_FROM_CACHE;
        } else {
            String uri = url.toString();
            // white list first, then black list, then the cached category
            UrlFilterService urlFilters = getFilterStore();
            XolFile whiteLists = urlFilters.getWhiteList();
            if (whiteLists != null) {
                CategorySet sets = whiteLists.check(uri);
                if (sets != null) {
                    if (sets.isAllowed())
                        state = BlockState.WHITE_FROM_XOL;
                }
            }

            if (state == null) {
                XolFile blackLists = urlFilters.getBlackList();
                if (blackLists != null) {
                    CategorySet sets = blackLists.check(uri);
                    if (sets != null) {
                        // An allowed black-list result counts as white, and a disallowed one
                        // blocks only if it matches the client's category rules; otherwise the
                        // cache decides.
                        if (sets.isAllowed())
                            state = BlockState.WHITE_FROM_XOL;
                        else if (filterSettings.getCategories().matchesRule(sets)) {
                            state = BlockState.BLACK_FROM_XOL;
                        }
                    }
                }
            }
            if (state == null) {
                BasicCategorySet cachedCategorySetState = null;
                ProxyService proxy = getProxyService();
                Integer cachedCategoryId = proxy != null
                        ? proxy.lookupCategory(uri) : null;
                // A missing proxy service or a cache miss gives NONE_FROM_CACHE, which sends the
                // body through content filtering.
                if (cachedCategoryId != null) {
                    cachedCategorySetState = new BasicCategorySet(cachedCategoryId);
                }
                if (cachedCategorySetState == null) {
                    state = BlockState.NONE_FROM_CACHE;
                } else {
                    // Example: a cached category inside the client's filtered categories gives
                    // BLACK_FROM_CACHE, which blocks without reading the body; any other cached
                    // category gives WHITE_FROM_CACHE.
                    if (filterSettings.getCategories().containsCategory(cachedCategorySetState)) {
                        logger.info("From cache, the url need filtering. Direct response from delegate");
                        state = BlockState.BLACK_FROM_CACHE;
                    } else {
                        logger.info("From cache, the url do not need filtering.");
                        state = BlockState.WHITE_FROM_CACHE;
                    }
                }
            }
        }
        return state;
    }

    public BlockState getState() {
        return blockState;
    }

    @Override
    public String toString() {
        return "Livemark" + super.toString();
    }
}
