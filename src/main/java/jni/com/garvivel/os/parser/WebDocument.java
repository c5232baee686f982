/*
 * Holds what a parser extracts from a web page: title, keywords, description, script, body text,
 * lists of links, frames and images, and some metadata. The fields are public and start as null.
 * `createWordContainer` indexes the title, keywords, description and text into a word bag. For
 * script documents, the text pass also skips a fixed set of common script and markup tokens and
 * passes 3 rather than 0 as the last argument. `clearText` drops the text-bearing fields but keeps
 * the lists, `pics`, `encoding` and `comment`.
 */
package jni.com.garvivel.os.parser;

import com.b.util.StringUtils;
import com.b.util.WordBag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WebDocument {

	/**
	 * Filled once by the static block at the end of the class and only read afterwards. It is used
	 * only when `isJS` is set.
	 */
	private static final Set<String> JS_EXCLUDE_WORDS = new HashSet<String>();
	
	/**
	 * Switches `createWordContainer` to the filtered mode, but only for the `text` field.
	 */
	public boolean isJS;
    public String title;
    public String keywords;
    public String description;
    public String script;
    public String text;
    public String pics;
    public String encoding;
    public String comment;
    public ArrayList<String> links;
    public ArrayList<String> frames;
    public ArrayList<String> images;

    /**
     * True if any of the four indexed fields is non-null, even an empty string; `script` alone
     * does not count.
     */
    public boolean hasText() {
    	return (text != null || title != null || keywords != null || description != null);
    }
    
    public WordBag createWordContainer() {
    	WordBag wb = new WordBag();
		StringUtils.indexWords(this.title, wb);
		StringUtils.indexWords(this.keywords, wb);
		StringUtils.indexWords(this.description, wb);
		// Only `text` is filtered. Title, keywords and description are indexed without the
		// exclusion set even when `isJS` is true.
		StringUtils.indexWords(this.text, wb, this.isJS ? JS_EXCLUDE_WORDS : null, this.isJS ? 3 : 0);
    	return wb;
    }
    
    /**
     * After this call `hasText` returns false, but `toString` still reports the link, frame and
     * image counts, because those lists are left in place.
     */
    public final void clearText() {
    	this.title = null;
    	this.script = null;
    	this.keywords = null;
    	this.description = null;
    	this.text = null;
    }
    
    @Override
    public String toString() {
    	StringBuilder buffer = new StringBuilder();

    	buffer.append("WebDocument information:");
    	buffer.append("\n\ttitle=").append(this.title);
    	buffer.append("\n\tkeywords=").append(this.keywords);
    	buffer.append("\n\tdescription=").append(this.description);
    	buffer.append("\n\tscript=").append(this.script);
    	// Only the length of the text is printed, not its content, and each null list counts as
    	// zero.
    	buffer.append("\n\ttext-length=").append(this.text != null ? this.text.length() : 0);
    	buffer.append("\n\tpics=").append(this.pics);
    	buffer.append("\n\tnb links=").append(this.links != null ? this.links.size() : 0);
    	buffer.append("\n\tnb frames=").append(this.frames != null ? this.frames.size() : 0);
    	buffer.append("\n\tnb images=").append(this.images != null ? this.images.size() : 0);
    	
    	return buffer.toString();
    }
    
    static {
    	JS_EXCLUDE_WORDS.add("amp");
		JS_EXCLUDE_WORDS.add("background");
		JS_EXCLUDE_WORDS.add("class");
		JS_EXCLUDE_WORDS.add("return");
		JS_EXCLUDE_WORDS.add("source");
		JS_EXCLUDE_WORDS.add("absolute");
		JS_EXCLUDE_WORDS.add("parent");
		JS_EXCLUDE_WORDS.add("span");
		JS_EXCLUDE_WORDS.add("px");
		JS_EXCLUDE_WORDS.add("dx");
		JS_EXCLUDE_WORDS.add("dl");
		JS_EXCLUDE_WORDS.add("em");
		JS_EXCLUDE_WORDS.add("clear");
		JS_EXCLUDE_WORDS.add("display");
		JS_EXCLUDE_WORDS.add("visibility");
		JS_EXCLUDE_WORDS.add("start");
		JS_EXCLUDE_WORDS.add("tab");
		JS_EXCLUDE_WORDS.add("event");
		JS_EXCLUDE_WORDS.add("base");
		JS_EXCLUDE_WORDS.add("client");
		JS_EXCLUDE_WORDS.add("mozilla");
		JS_EXCLUDE_WORDS.add("firefox");
		JS_EXCLUDE_WORDS.add("button");
		JS_EXCLUDE_WORDS.add("hs");
		JS_EXCLUDE_WORDS.add("location");
		JS_EXCLUDE_WORDS.add("position");
		JS_EXCLUDE_WORDS.add("push");
		JS_EXCLUDE_WORDS.add("origine");
		JS_EXCLUDE_WORDS.add("continue");
		JS_EXCLUDE_WORDS.add("right");
		JS_EXCLUDE_WORDS.add("cem");
		JS_EXCLUDE_WORDS.add("none");
		JS_EXCLUDE_WORDS.add("hidden");
		JS_EXCLUDE_WORDS.add("link");
		JS_EXCLUDE_WORDS.add("object");
		JS_EXCLUDE_WORDS.add("top");
		JS_EXCLUDE_WORDS.add("dom");
		JS_EXCLUDE_WORDS.add("inline");
		JS_EXCLUDE_WORDS.add("form");
		JS_EXCLUDE_WORDS.add("false");
		JS_EXCLUDE_WORDS.add("config");
		JS_EXCLUDE_WORDS.add("weight");
		JS_EXCLUDE_WORDS.add("text");
		JS_EXCLUDE_WORDS.add("color");
		JS_EXCLUDE_WORDS.add("init");
		JS_EXCLUDE_WORDS.add("translate");
		JS_EXCLUDE_WORDS.add("substr");
		JS_EXCLUDE_WORDS.add("block");
		JS_EXCLUDE_WORDS.add("null");
		JS_EXCLUDE_WORDS.add("alt");
		JS_EXCLUDE_WORDS.add("tbm");
		JS_EXCLUDE_WORDS.add("length");
		JS_EXCLUDE_WORDS.add("tch");
		JS_EXCLUDE_WORDS.add("auto");
		JS_EXCLUDE_WORDS.add("calendar");
		JS_EXCLUDE_WORDS.add("cimg");
		JS_EXCLUDE_WORDS.add("col");
		JS_EXCLUDE_WORDS.add("decoration");
		JS_EXCLUDE_WORDS.add("default");
		JS_EXCLUDE_WORDS.add("delay");
		JS_EXCLUDE_WORDS.add("direction");
		JS_EXCLUDE_WORDS.add("focus");
		JS_EXCLUDE_WORDS.add("hash");
		JS_EXCLUDE_WORDS.add("history");
		JS_EXCLUDE_WORDS.add("lang");
		JS_EXCLUDE_WORDS.add("language");
		JS_EXCLUDE_WORDS.add("maps");
		JS_EXCLUDE_WORDS.add("query");
		JS_EXCLUDE_WORDS.add("src");
		JS_EXCLUDE_WORDS.add("submit");
		JS_EXCLUDE_WORDS.add("title");
	}
}
