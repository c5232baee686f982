package com.app.util;

import java.util.Base64;

/**
 * Base64 text of bytes, used for the store passwords derived from the account.
 */
public final class Encoder {

    /**
     * Flag leaving out the line breaks of long output.
     */
    public static final int NO_WRAP = 2;

    private Encoder() {
    }

    public static String encode(byte[] data, int flags) {
        Base64.Encoder encoder = (flags & NO_WRAP) != 0 ? Base64.getEncoder() : Base64.getMimeEncoder();
        return encoder.encodeToString(data);
    }
}
