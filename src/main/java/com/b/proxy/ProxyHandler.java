/*
 * Defines proxy handler components that expose a wrapped handler, a long value, a date and a reset
 * operation. NOT_HANDLED is one shared sentinel of the other ProxyHandler type; it marks a request
 * no handler took, so callers compare against it by identity.
 */
package com.b.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.proxy.HttpMessage2;
import com.b.component.Component2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Interface facilitating the implementation of Proxy Handlers
 */
public interface ProxyHandler extends Component2 {


    /**
     * Transient value delimiter for handlers...
     */
    com.ralmelix.livemark.proxy.ProxyHandler NOT_HANDLED = new com.ralmelix.livemark.proxy.ProxyHandler() {

        @Override
        public void handleRequest(HttpMessage2 x) {
            // Every method of the sentinel throws, so it fails loudly if it is ever used as a real
            // handler.
            throw new FormattedException("Should not be called");
        }

        @Override
        public boolean handleHeaders(byte[] x) {
            throw new FormattedException("Should not be called");
        }

        @Override
        public boolean handleBody(byte[] x) {
            throw new FormattedException("Should not be called");
        }

        @Override
        public byte[] getResponseBody() {
            throw new FormattedException("Should not be called");
        }

        @Override
        public byte[] getHeaders() {
            throw new FormattedException("Should not be called");
        }

        @Override
        public byte[] getEmptyBody() {
            throw new FormattedException("Should not be called");
        }

        @Override
        public String toString() {
            // Gives the sentinel a readable name when it is logged or printed.
            return "Warning.NOT_HANDLED";
        }

        @Override
        public int relay(BufferedOutputStream x, com.ralmelix.livemark.proxy.ProxyHandler y) throws IOException {
            throw new FormattedException("Should not be called");
        }
    };

    Long getLongValue();

    Date getDate();

    void reset();

    com.ralmelix.livemark.proxy.ProxyHandler getHandler();
}
