package com.ralmelix.livemark.parse;

/**
 * Indicates parsing error.
 */
public class ParseError {

    private int code;
    private String message;
    private Exception cause;

    /**
     * The code is stored unchecked; NOT_ENOUGH_WORDS uses 0.
     */
    public ParseError(int error, String message) {
        this.code = error;
        this.message = message;
    }

    /**
     * The cause is optional; getCause returns null when the two-argument constructor was used.
     */
    public ParseError(int error, String message, Exception cause) {
        this(error, message);
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return error description
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns exception that was caught during parsing. Might be null.
     */
    public Exception getCause() {
        return cause;
    }

    public String toString() {
        return message;
    }
}
