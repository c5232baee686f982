package com.proxy;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Collection of static HTTP related utility operations.
 */
public class HttpUtil {

    /**
     * HTTP date pattern.
     */
    private static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * The US locale keeps day and month names in English whatever the host default is; the zone is
     * fixed to GMT in the static block below.
     */
    private static final DateFormat HTTP_DATE_FORMAT = new SimpleDateFormat(HTTP_DATE_PATTERN, Locale.US);
    private static Set<String> HOP_BY_HOP_HEADERS;

    static {
        // HTTP dates are expressed in GMT; without this the JVM default zone would be printed.
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    static {
        // Entries are lower case because copyMessage lowercases header names before asking
        // isHopByHop.
        HOP_BY_HOP_HEADERS = new HashSet<String>();
        Collections.addAll(HOP_BY_HOP_HEADERS, new String[] { HttpHeaders.Names.CONNECTION.toLowerCase(),
                "proxy-connection" });
    }

    private HttpUtil() {
    }

    /**
     * Returns true if the body of the specified message still has to be read:
     * the message is chunked, or it carries no readable content while its
     * content-length header announces one.
     * 
     * @param message
     * @return true if body content is still expected.
     */
    public static boolean hasBody(HttpMessage message) {
        // A chunked message always has parts still to come, whatever its headers say.
        if (message.isChunked()) {
            return true;
        }
        ChannelBuffer content = message.getContent();
        // Content already in hand means the body is complete, so nothing is left to read even if
        // content-length is set; otherwise a body is expected only when content-length is above
        // zero.
        if (content != null && content.readable()) {
            // non-empty content available.
            return false;
        }
        // check content-length header.
        return HttpHeaders.getContentLength(message, 0) > 0;
    }

    /**
     * Creates a redirect response to the specified URI.
     * 
     * @param uri
     * @return redirect response.
     */
    public static HttpResponse redirect(String uri) {
        // The URI is HTML-escaped for the body, while the Location header below gets it unescaped.
        // A null uri shows as "null" in the body.
        ChannelBuffer content = ChannelBuffers.wrappedBuffer(("<html><head><title>Redirect</title></head><body>Page moved to " + escapeHtml(String.valueOf(uri)) + "</body></html>")
                .getBytes());
        HttpResponse response = createResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FOUND, content);
        response.setHeader("Location", uri);
        return response;
    }

    /**
     * Escapes the characters with a meaning in HTML markup.
     */
    private static String escapeHtml(String text) {
        // Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Each character is handled once, so an
        // existing entity is escaped again (&amp; turns into &amp;amp;).
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Creates a simple response with empty contents and a date header.
     * 
     * @param status
     * @return created response.
     */
    public static HttpResponse createResponse(HttpResponseStatus status) {
        // No content means no Content-Type or Content-Length header, only Date.
        return createResponse(HttpVersion.HTTP_1_1, status, null);
    }

    /**
     * Creates a simple HTML response including content-type, content-length
     * and date headers.
     * 
     * @param status
     * @param content
     * @return created response.
     */
    public static HttpResponse createResponse(HttpVersion version, HttpResponseStatus status,
            ChannelBuffer content) {
        return createResponse(version, status, content, "text/html;charset=utf-8");
    }

    /**
     * Creates a simple response including content-type, content-length and
     * date headers.
     * 
     * @param status
     * @param content
     * @param contentType
     * @return created response.
     */
    public static HttpResponse createResponse(HttpVersion version, HttpResponseStatus status,
            ChannelBuffer content, String contentType) {

        DefaultHttpResponse response = new DefaultHttpResponse(version, status);
        // Not chunked: the whole body travels in the content buffer, and Content-Length is its
        // readable byte count at this moment.
        response.setChunked(false);
        if (content != null) {
            response.setHeader("Content-Type", contentType);
            response.setHeader("Content-Length", content.readableBytes());
            response.setContent(content);
        }
        addDateHeader(response);
        return response;
    }

    /**
     * Add a current date header to the HTTP message.
     * 
     * @param message
     *            to add header to.
     */
    public static void addDateHeader(HttpMessage message) {
        // An existing Date header is kept, so a date set earlier or copied from another message is
        // not replaced.
        if (!message.containsHeader("Date")) {
            String date;
            synchronized (HTTP_DATE_FORMAT) {
                date = HTTP_DATE_FORMAT.format(new Date());
            }
            message.setHeader("Date", date);
        }
    }

    /**
     * Copies a message to another message. The content and headers of the
     * message are copied by reference to the target message. Any pre-existing
     * headers in the target message are overwritten. Hop-by-hop headers are not
     * copied.
     * 
     * @param sourceMessage
     * @param targetMessage
     */
    private static void copyMessage(HttpMessage sourceMessage, HttpMessage targetMessage,
            boolean disableSsl) {
        ChannelBuffer content = sourceMessage.getContent();
        // A null source content leaves the target's current content as it was.
        if (content != null) {
            targetMessage.setContent(content);
        }
        targetMessage.setChunked(sourceMessage.isChunked());
        for (Map.Entry<String, String> header : sourceMessage.getHeaders()) {
            // Names are lowercased for both the hop-by-hop check and setHeader, so the target
            // carries lowercase names. setHeader replaces, so each name is set to all of its
            // values from the source at once.
            String headerName = header.getKey().toLowerCase();
            if (isHopByHop(headerName, disableSsl)) {
                continue;
            }
            targetMessage.setHeader(headerName, sourceMessage.getHeaders(header.getKey()));
        }
    }

    /**
     * Copies a request to a new request with the given version and URI. The
     * content and headers of the request are copied by reference to the new
     * request.
     * 
     * @param sourceMessage
     * @param version
     * @param uri
     */
    public static HttpRequest copyRequest(HttpRequest sourceMessage, HttpVersion version, String uri,
            boolean disableSsl) {
        // The method comes from the source, while version and URI come from the arguments, so the
        // caller decides the request line sent on.
        DefaultHttpRequest targetMessage = new DefaultHttpRequest(version, sourceMessage.getMethod(), uri);
        copyMessage(sourceMessage, targetMessage, disableSsl);
        return targetMessage;
    }

    private static boolean isHopByHop(String headerName, boolean disableSsl) {
        // Connection and proxy-connection are always dropped. Proxy authentication headers are
        // dropped only when disableSsl is false. The set lookup needs a lowercase name.
        if (HOP_BY_HOP_HEADERS.contains(headerName)) {
            return true;
        }
        if (disableSsl) {
            return false;
        }
        return "Proxy-Authenticate".equalsIgnoreCase(headerName) ||
                "Proxy-Authorization".equalsIgnoreCase(headerName);
    }

    /**
     * Copies a response to a new response with the given version. The content
     * and headers of the response are copied by reference to the new response.
     * 
     * @param sourceMessage
     * @param version
     */
    public static HttpResponse copyResponse(HttpResponse sourceMessage, HttpVersion version) {
        DefaultHttpResponse targetMessage = new DefaultHttpResponse(version, sourceMessage.getStatus());
        // Responses always pass false, so proxy authentication headers are never copied to the
        // client.
        copyMessage(sourceMessage, targetMessage, false);
        return targetMessage;
    }
}
