package com.ralmelix.livemark.proxy;

import app.annotation.NonNull;
import com.ralmelix.livemark.home.UrlComposer;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.util.net.http.HttpResponse2;
import com.garvivel.core.CoreResources;
import com.b.util.IoUtils;
import com.b.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.jboss.netty.handler.codec.http.HttpMethod;
import org.slf4j.Logger;

/**
 * Raw HTTP message plus its parsed header; the URL is derived lazily from that header.
 */
public class HttpMessage2 extends BaseMessage {

    protected static final Logger logger = CoreResources.logger;

    private String text;
    private byte[] rawBytes;
    private boolean head;
    private HttpResponse2 response;
    private URL url;
    private boolean secure;
    private boolean blocked;

    /**
     * Reads a message from the given stream.
     *
     * @param config The config source of the message.
     * @param input  The stream to read the message from.
     */
    public HttpMessage2(UserAccount config, BufferedInputStream input) {
        super(config);

        // read the raw message
        byte[] bytes = HttpStreams.readResponse(input);
        // Sets rawBytes, text, response and the HEAD flag in one step, so getters are usable right
        // after construction.
        parseBytes(bytes);
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    /**
     * Returns the captured data size.
     */
    public int getLength() {
        return rawBytes.length;
    }

    public boolean isHead() {
        return head;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the raw HTTP Request bytes.
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * Returns the parsed data structure which describes the Http header.
     */
    @NonNull
    public HttpResponse2 getResponse() {
        return response;
    }

    @NonNull
    public URL getUrl() {
        // The URL is cached on first use and is not cleared by parseBytes, so host and port keep
        // reflecting the first parse.
        if (url == null) {
            url = UrlComposer.compose(getResponse());
        }
        return url;
    }

    /**
     * Strips the absolute "http://host[:port]" prefix from the first line.
     */
    void stripHostPrefix() {
        String hostline = "http://" + getHost();
        byte[] rawBody = getRawBytes();
        int hostpos = IoUtils.indexOf(rawBody, StringUtils.toUtf8Bytes(hostline), 0);

        // use externally resolved host as fallback
        if (hostpos <= 0) {
            hostline = ("http://" + getUrl().getHost());
            hostpos = IoUtils.indexOf(rawBody, StringUtils.toUtf8Bytes(hostline), 0);
        }

        // A match at position 0 counts as not found as well, so the prefix must follow the method.
        if (hostpos <= 0) return;

        int hostend = hostline.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // everything before the host prefix
        out.write(rawBody, 0, hostpos);
        // handle possible next space character
        if (rawBody[hostpos + hostend] == ' ') {
            out.write("/ ".getBytes(), 0, 2);
            hostend++;
        }
        // handle possible host port
        if (rawBody[hostpos + hostend] == ':') {
            hostend++;
            // Skips ":" and its digits; in the example hostend grows from 18 to 23, leaving "GET
            // /a HTTP/1.1".
            while (hostpos + hostend < rawBody.length && Character.isDigit(rawBody[hostpos + hostend]))
                hostend++;
        }
        // everything after the host prefix
        out.write(rawBody, hostpos + hostend, getLength() - (hostpos + hostend));

        // update internal data with changed values
        parseBytes(out.toByteArray());
    }

    /**
     * Returns the HTTP Request host.
     */
    public String getHost() {
        return getUrl().getHost();
    }

    /**
     * Returns the HTTP Request port.
     *
     * @return the HTTP Request port
     */
    public int getPort() {
        // the port on the URI itself has first priority
        int port = getUrl().getPort();
        // URL.getPort returns -1 when the URL has no explicit port, so 80 is used then.
        if (port > 0)
            return port;

        // otherwise the default port is 80
        return 80;
    }

    /**
     * Returns true once a handler has blocked this request; its answer is then written locally.
     */
    public boolean isLocalRequest() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Returns true if this request is using SSL/TLS.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Sets whether this request is using SSL/TLS.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Converts the specified Http byte stream into this instance.
     *
     * @param bytes The raw bytes of the Http message.
     */
    public void parseBytes(byte[] bytes) {
        rawBytes = bytes;
        // The text form decodes the bytes with the platform default charset.
        text = new String(bytes);

        // the headers end with an empty line
        String head = new String(IoUtils.lineSeparator);
        head += new String(IoUtils.lineSeparator);

        // read headers
        int headers = IoUtils.indexOf(bytes, head.getBytes(), 0);
        // Without a blank line the whole message is treated as header; otherwise the header range
        // includes both line breaks.
        if (headers < 0) headers = getLength();
        else headers += head.length();
        response = new HttpResponse2(bytes, 0, headers);

        // determine method
        String method = response.getMethodName();
        // With no method name the HEAD flag keeps its previous value.
        if (method != null)
            this.head = method.equalsIgnoreCase("HEAD");

    }

    /**
     * Returns the Request as a String.
     */
    public String toString() {
        return text;
    }

    public boolean hasHeader(String name) {
        return response.getHeader(name) != null;
    }

    public String getUrlText() {
        return getUrl().toExternalForm();
    }

    public HttpMethod getMethod() {
        return HttpMethod.valueOf(response.getMethodName());
    }

    public String getHeader(String name) {
        return response.getHeader(name);
    }
}
