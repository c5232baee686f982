/*
 * Runs one AbstractServer listening on two local ports, where getHandler picks a CaseHandler by
 * the port a connection came in on. A client on each port sends text and reads the same number of
 * bytes back, upper- or lower-cased. A second send on the first connection shows the connection
 * reads again after a write. The other test stops a server that was never started and rebinds its
 * port.
 */
package com.net.socket.selector;

import static org.junit.Assert.assertEquals;

import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.connection.SocketConnection;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The NIO transport the admin service runs on: one server on two ports, the handler picked by the
 * local port, and a connection that keeps reading after each write.
 */
public class AbstractServerTest {

    /** Echoes each read back, upper- or lower-cased, then asks to read again. */
    static class CaseHandler implements ConnectionHandler {
        /**
         * True makes the handler upper-case what it reads; false lower-cases it.
         */
        private final boolean upper;

        CaseHandler(boolean upper) {
            this.upper = upper;
        }

        /**
         * The channel must be non-blocking before a selector can watch it.
         */
        public Connection2 accept(NioSelector selector, SocketChannel s) throws IOException {
            s.configureBlocking(false);
            return new SocketConnection(selector, s, this);
        }

        /**
         * Takes exactly count bytes from the buffer, sends the changed text, then resumes reading
         * so a later message on the same connection is handled too.
         */
        public void onData(Connection2 con, ByteBuffer buf, int count) {
            byte[] bytes = new byte[count];
            buf.get(bytes);
            String text = new String(bytes, StandardCharsets.US_ASCII);
            text = upper ? text.toUpperCase() : text.toLowerCase();
            con.send(ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII)), true);
            con.resume();
        }

        public void onError(Connection2 con, IOException ex) {
        }

        public void onWriteComplete(Connection2 con) {
        }

        public void onEndOfStream(Connection2 con) {
        }

        public void onTimeout(Connection2 con) {
        }

        public void onClosed(Connection2 con) {
        }
    }

    /**
     * Binds port 0 so the system picks an unused port, and returns it after closing that socket.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Reads until as many bytes as were sent have come back or the stream ends, so a short or
     * closed reply gives a shorter string. ASCII keeps one byte per character.
     */
    private static String exchange(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        byte[] buf = new byte[text.length()];
        InputStream in = socket.getInputStream();
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0)
                break;
            n += r;
        }
        return new String(buf, 0, n, StandardCharsets.US_ASCII);
    }

    @Test
    public void servesEachPortWithItsHandlerAndKeepsReadingAfterWrites() throws Exception {
        final int upperPort = freePort();
        final int lowerPort = freePort();
        final CaseHandler upper = new CaseHandler(true);
        final CaseHandler lower = new CaseHandler(false);
        AbstractServer server = new AbstractServer() {
            @Override
            public ConnectionHandler getHandler(int port) {
                // Any port other than the two yields null.
                return port == upperPort ? upper : port == lowerPort ? lower : null;
            }
        };
        server.listen("127.0.0.1", upperPort);
        server.listen("127.0.0.1", lowerPort);
        // Both ports are bound before start.
        server.start();
        try (Socket a = new Socket("127.0.0.1", upperPort); Socket b = new Socket("127.0.0.1", lowerPort)) {
            a.setSoTimeout(5000);
            b.setSoTimeout(5000);
            // "Hello" through the upper-case port gives "HELLO".
            assertEquals("HELLO", exchange(a, "Hello"));
            // A second message on the same connection is read only if the write kept OP_READ.
            assertEquals("AGAIN", exchange(a, "again"));
            // The lower-case port turns "MiXeD" into "mixed".
            assertEquals("mixed", exchange(b, "MiXeD"));
        } finally {
            server.stopServer();
        }
    }

    @Test
    public void serverStoppedBeforeStartFreesItsPort() throws Exception {
        final int port = freePort();
        AbstractServer server = new AbstractServer() {
            @Override
            public ConnectionHandler getHandler(int localPort) {
                return null;
            }
        };
        server.listen("127.0.0.1", port);
        server.stopServer();
        // Binding the port again throws BindException if the unstarted server still holds it.
        new ServerSocket(port).close();
    }
}
