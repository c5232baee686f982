/*
 * Lists the update modes with fixed integer codes for storage and maps a stored code back to its
 * mode.
 */
package com.app.client.product.update;

public enum UpdateMode {

    AUTO(0), CHECK_ONLY(1), MANUAL(2);

    private final int code;

    private UpdateMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static UpdateMode fromCode(int c) {
        // Linear scan over the three values; a code with no match, such as 3, throws
        // IllegalArgumentException.
        for (UpdateMode m : values()) {
            if (m.code == c) {
                return m;
            }
        }
        throw new IllegalArgumentException("Mode " + c + " in not part of the enum");
    }
}
