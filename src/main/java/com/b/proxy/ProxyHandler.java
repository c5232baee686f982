package com.b.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.proxy.HttpMessage2;
import com.ralmelix.livemark.proxy.RequestHandler;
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
    RequestHandler NOT_HANDLED = new RequestHandler() {

        // Sentinel compared by identity only: every method except toString throws, so a handler
        // that returns it must never have it invoked or written.
        @Override
        public void handle(HttpMessage2 x) {
            throw new FormattedException("Should not be called");
        }

        @Override
        public boolean matches(byte[] x) {
            throw new FormattedException("Should not be called");
        }

        @Override
        public boolean accepts(byte[] x) {
            throw new FormattedException("Should not be called");
        }

        @Override
        public byte[] getBody() {
            throw new FormattedException("Should not be called");
        }

        @Override
        public byte[] getData() {
            throw new FormattedException("Should not be called");
        }

        // The only member safe to call, so logging the sentinel does not throw.
        @Override
        public String toString() {
            return "Warning.NOT_HANDLED";
        }

        @Override
        public int write(BufferedOutputStream x, RequestHandler y) throws IOException {
            throw new FormattedException("Should not be called");
        }
    };

    Long getLongValue();

    Date getDate();

    void reset();

    RequestHandler getHandler();
}
