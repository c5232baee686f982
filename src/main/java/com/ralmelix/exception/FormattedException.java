/*
 * Unchecked exception whose constructors pass straight to RuntimeException: message, message with
 * cause, or cause alone.
 */
package com.ralmelix.exception;

/**
 * Unchecked exception carrying a readable message.
 */
public class FormattedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormattedException(String message) {
        super(message);
    }

    public FormattedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A non-null cause's toString becomes the message.
     */
    public FormattedException(Throwable cause) {
        super(cause);
    }
}
