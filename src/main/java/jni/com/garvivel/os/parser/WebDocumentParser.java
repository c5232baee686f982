/*
 * Turns a byte buffer of page content into a `WebDocument` by calling a native parser that fills
 * the document's fields. Callers choose what to extract with a bit mask built from the `DOCUMENT_`
 * constants. The public entry point trims the length and picks a charset, and it always returns a
 * document, which is empty when nothing was parsed. The default charset is a mutable static shared
 * by every caller.
 */
package jni.com.garvivel.os.parser;

import jni.com.garvivel.os.NativeUtils;

public abstract class WebDocumentParser {

	/**
	 * Single-bit flags that can be ORed together: header fields use the low bits, body content
	 * starts at bit 16 and metadata at bit 25.
	 */
	public static final int DOCUMENT_PICS = 1<<0;
	public static final int DOCUMENT_TITLE = 1<<1;
	public static final int DOCUMENT_KEYWORDS = 1<<2;
	public static final int DOCUMENT_DESCRIPTION = 1<<3;
    
	public static final int DOCUMENT_TEXT = 1<<16;
	public static final int DOCUMENT_LINKS = 1<<17;
	public static final int DOCUMENT_SCRIPT = 1<<18;
	public static final int DOCUMENT_IMAGES = 1<<19;
	public static final int DOCUMENT_FRAMES = 1<<20;
	
	public static final int DOCUMENT_ENCODING = 1<<25;
	public static final int DOCUMENT_FIRST_COMMENT = 1<<26;
	
	/**
	 * Covers the four fields that `WebDocument.createWordContainer` indexes: 1<<16 | 1<<1 | 1<<2 |
	 * 1<<3 = 65550.
	 */
	public static final int DOCUMENT_ALL_TEXT = DOCUMENT_TEXT | DOCUMENT_TITLE | DOCUMENT_KEYWORDS | DOCUMENT_DESCRIPTION; 

	private static String defaultCharset = "ISO-8859-1";
	
	static {
		NativeUtils.loadLibraryWithName("jparser", true);
	}

	// Parser
	
	private native static void parse(byte[] data, int dataLength, String charset, WebDocument wd, int requestedData);
	
	public static WebDocument parse(byte[] data, int dataLength, String charset, int requestedData) {
		return WebDocumentParser.parse(data, dataLength, false, false, charset, requestedData);
	}
	
	public static WebDocument parse(byte[] data, int dataLength, boolean callRequest, boolean isMapi, String charset, int requestedData) {
		// The assertions run only with `-ea`. Without them, a zero mask yields an empty document,
		// and null data throws when its length or bytes are read.
		assert requestedData != 0 : "Invalid requested data value";
		assert data != null && data.length > 0 : "Invalid html content";
		
		int actualLength;
		// A non-positive `dataLength` means the whole array is used; a positive one must not
		// exceed `data.length`, or the loop below indexes past the end.
		if (dataLength > 0) {
			actualLength = dataLength;
		} else {
			actualLength = data.length;
		}
		// strip trailing zero bytes
		while (actualLength > 0 && data[actualLength-1]==0) {
			--actualLength;
		}
		WebDocument wd = new WebDocument(); 
		if (requestedData != 0 && actualLength > 0) {
			parse(data, actualLength, charset!=null?charset:defaultCharset, wd, requestedData);
		}
		return wd;
	}

	//
	// Accessors
	//
	
	public static String getDefaultCharset()  {
		return defaultCharset;
	}
	
	/**
	 * Applies to every later parse call made without a charset; a null set here reaches the native
	 * parser as null.
	 */
	public static void setDefaultCharset(String charset) {
		defaultCharset = charset;
	}
}
