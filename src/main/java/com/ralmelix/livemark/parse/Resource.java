/*
 * Pairs a page's raw bytes with its MIME type. ParseContext reads both fields directly.
 */
package com.ralmelix.livemark.parse;

import com.ralmelix.util.net.http.MimeType;

public class Resource {

    public MimeType content;
    public byte[] bytes;

    public Resource(MimeType content, byte[] bytes) {
        this.content = content;
        this.bytes = bytes;
    }
}
