package com.ralmelix.util.net.http;

import java.util.Locale;

/**
 * A media type as given by a Content-Type field, such as "text/html; charset=UTF-8". A null or
 * malformed value gives a type that is neither text nor markup.
 */
public class MimeType {

	private String type;
	private String subtype;
	private String charset;

	public MimeType(String contentType) {
		if (contentType == null)
			return;
		String[] parts = contentType.split(";");
		String media = parts[0].trim().toLowerCase(Locale.ENGLISH);
		int slash = media.indexOf('/');
		if (slash > 0) {
			type = media.substring(0, slash);
			subtype = media.substring(slash + 1);
		}
		for (int i = 1; i < parts.length; i++) {
			String param = parts[i].trim();
			if (param.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
				charset = param.substring("charset=".length()).replace("\"", "").trim();
			}
		}
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	/**
	 * Returns the charset parameter, or null when there is none.
	 */
	public String getCharset() {
		return charset;
	}

	public boolean isText() {
		return "text".equals(type);
	}

	public boolean isHtml() {
		return "html".equals(subtype) || "xhtml+xml".equals(subtype);
	}

	/**
	 * True for HTML, XHTML and XML documents.
	 */
	public boolean isMarkup() {
		return isHtml() || "xml".equals(subtype) || (subtype != null && subtype.endsWith("+xml"));
	}

	@Override
	public String toString() {
		return type + "/" + subtype;
	}
}
