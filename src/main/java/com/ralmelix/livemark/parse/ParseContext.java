/*
 * Bundles one page for the parse pipeline: the resource's bytes and MIME type, its URL and a
 * configuration dictionary, which stages read through getters. Stages share results through the
 * public state field and report failure through the error slot. Subclasses decide which categories
 * to accept.
 */
package com.ralmelix.livemark.parse;

import app.annotation.NonNull;
import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.util.net.http.MimeType;

import java.net.URL;

public abstract class ParseContext {

    private Resource resource;
    private URL url;
    /**
     * The constructor leaves this null. ParseStep.initState fills it only when it is still null,
     * so a state set beforehand is kept.
     */
    public ParseResult state;
    private Dictionary options;
    private ParseError error;

    protected ParseContext(Resource bytes, URL url, @NonNull Dictionary configuration) {
        this.resource = bytes;
        this.url = url;
        this.options = configuration;
    }

    /**
     * Only markup passes here. The static isSupportedType is broader and also admits JSON and
     * plain text.
     */
    public boolean isSupported() {
        return getDocument().isMarkup();
    }

    public Dictionary getDictionary() {
        return options;
    }

    public byte[] getBytes() {
        return resource.bytes;
    }

    public MimeType getDocument() {
        return resource.content;
    }

    public URL getUrl() {
        return url;
    }

    public int getFlags() {
        return options.getCategoryCount();
    }

    public abstract boolean accept(BasicCategory category);

    public abstract boolean accept(BasicCategorySet within);

    public ParseError getError() {
        return error;
    }

    /**
     * ParseStep.runChain stores here the error from the node that threw. A later call replaces any
     * earlier error.
     */
    public void setError(ParseError error) {
        this.error = error;
    }

    /**
     * Returns true if mime type is supported by the parser
     *
     * @param content the mime type of the page
     * @return parsable
     */
    public static boolean isSupportedType(MimeType content) {
        if (content == null)
            return false;

        if (content.isMarkup())
            return true;

        String subtype = content.getSubtype();
        if ("json".equals(subtype))
            return true;

        // Text types pass unless the subtype is css or javascript. For example, text/css gives
        // false, text/plain gives true, and application/json has already passed on its subtype.
        if (content.isText()) {
            return !"css".equals(subtype) && !"javascript".equals(subtype);
        }
        return false;
    }
}
