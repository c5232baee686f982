/*
 * Ranks the outcome of an update check, with codes rising with urgency, and maps a stored code
 * back to its status.
 */
package com.app.client.product.update;

public enum UpdateStatus {

    UP_TO_DATE(0), MINOR_AVAILABLE(1), CRITICAL_AVAILABLE(2);

    private final int code;

    private UpdateStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static UpdateStatus fromCode(int c) {
        // Linear scan; any code outside 0 to 2 throws IllegalArgumentException.
        for (UpdateStatus s : values()) {
            if (s.code == c) {
                return s;
            }
        }
        throw new IllegalArgumentException("Mode " + c + " in not part of the enum");
    }
}
