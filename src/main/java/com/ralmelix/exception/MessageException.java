package com.ralmelix.exception;

/**
 * Unchecked exception whose message is a resource key (or a plain text) formatted with arguments.
 */
public class MessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object[] arguments;

    public MessageException(String key, Object... arguments) {
        super(key);
        this.arguments = arguments;
    }

    public MessageException(String key, Throwable cause) {
        super(key, cause);
        this.arguments = new Object[0];
    }

    public Object[] getArguments() {
        return arguments;
    }
}
