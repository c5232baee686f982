/*
 * Checked exception for proxy failures, carrying an optional message and cause, as Exception does.
 */
package com.proxy;

/**
 * General proxy exception.
 */
public class ProxyException extends Exception {

    public ProxyException() {
        super();
    }

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
