/*
 * Unchecked exception whose constructors pass straight to RuntimeException: message, message with
 * cause, or cause alone.
 */
package com.ralmelix.exception;

/**
 * Unchecked exception carrying a readable message.
 */
public class ForUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ForUserException(String message) {
        super(message);
    }

    public ForUserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A non-null cause's toString becomes the message.
     */
    public ForUserException(Throwable cause) {
        super(cause);
    }
}
