package com.ralmelix.livemark.proxy;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Implementations keep per-exchange state across handleRequest, handleHeaders and handleBody.
 * handleBody is meant to follow only a true from handleHeaders.
 */
public interface ProxyHandler {

    /**
     * Called after parsing the request headers
     */
    void handleRequest(HttpMessage2 request);

    /**
     * Called after parsing the response headers
     *
     * @return boolean if the body should be parsed or not
     */
    boolean handleHeaders(byte[] headers);

    /**
     * Called after parsing the response body
     *
     * @return {@code true} if the received contents must be blocked
     */
    boolean handleBody(byte[] body);

    /**
     * The response body data for issued requests.
     *
     * @return the page to send given a specific request/response
     */
    byte[] getResponseBody();

    /**
     * The response headers sent with {@link #getResponseBody()}.
     *
     * @return the status line and header fields, ending with an empty line
     */
    byte[] getHeaders();

    /**
     * The empty body data for this response.
     *
     * @return an empty body
     */
    byte[] getEmptyBody();

    @Override
    String toString();

    int relay(BufferedOutputStream buffer, ProxyHandler parseHandler) throws IOException;

}
