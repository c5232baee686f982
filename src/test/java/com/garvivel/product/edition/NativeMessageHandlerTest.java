package com.garvivel.product.edition;

import static org.junit.Assert.fail;

import com.b.n.d.b.handler.ConnectionHandler;
import com.net.socket.selector.AbstractServer;
import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.console.ConsoleTestSupport;
import com.ralmelix.protocol.error.ErrorMessage;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The console's end of the admin protocol: a connection has 5 s to get its first message, then no
 * idle limit, so a console left alone keeps its connection to the service.
 */
public class NativeMessageHandlerTest {

    @Test
    public void connectionThatGotAMessageStaysOpenWhenIdle() throws Exception {
        final NativeMessageHandler handler = new NativeMessageHandler() {
            @Override
            protected void onRefresh() {
            }

            @Override
            protected boolean processPayload(AdminConnection connection, int flags, int subtype, int clientId, ErrorMessage err) {
                return true;
            }

            @Override
            protected void onMessage(AdminConnection connection, SppMessage msg) {
            }

            @Override
            protected void setEnabledFlag(boolean enabled) {
            }
        };
        final int port = ConsoleTestSupport.freePort();
        AbstractServer server = new AbstractServer() {
            {
                listen("127.0.0.1", port);
            }

            @Override
            public ConnectionHandler getHandler(int localPort) {
                return handler;
            }
        };
        server.start();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // the version message the handler sends first
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(5000);
            in.read();
            in.skip(in.available());
            // then one message alone on the wire, and nothing more
            SppMessage notification = new SppMessage(258, 3, 0, null);
            notification.setTransactionId(1);
            notification.writeTo(socket.getOutputStream());
            Thread.sleep(6000);
            socket.setSoTimeout(1000);
            try {
                fail("connection closed or sent more: " + in.read());
            } catch (SocketTimeoutException stillOpen) {
            }
        } finally {
            server.stopServer();
        }
    }
}
