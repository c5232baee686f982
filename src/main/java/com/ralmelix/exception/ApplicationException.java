/*
 * Unchecked exception whose constructors pass straight to RuntimeException: message, message with
 * cause, or cause alone.
 */
package com.ralmelix.exception;

/**
 * Unchecked exception carrying a readable message.
 */
public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A non-null cause's toString becomes the message.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
