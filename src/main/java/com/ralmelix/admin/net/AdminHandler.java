/*
 * Base for admin protocol servers: it creates an AdminConnection for every accepted socket and
 * offers overridable hooks for open, connect, close and handler errors. Complete messages arrive
 * from AdminConnection through dispatch, which calls the subclass's handleMessage and routes any
 * exception to onHandlerError. The send helpers build replies and error reports as SppMessage
 * objects, and they close the connection when sending fails.
 */
package com.ralmelix.admin.net;

import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.TypeRegistry;
import com.jalnedor.common.Foundation;
import com.net.socket.selector.NioSelector;
import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

public abstract class AdminHandler implements ConnectionHandler {
    protected static final Logger LOG = Foundation.LOG;

    protected AdminHandler() {
    }

    static {
        // Registers ErrorMessage with TypeRegistry under the MSG_ADMIN code when the class is
        // first loaded.
        TypeRegistry.register(MessageTypes.MSG_ADMIN, ErrorMessage.class);
    }

    @Override
    public final Connection2 accept(NioSelector s, SocketChannel sc) throws IOException {
        AdminConnection connection = new AdminConnection(s, sc, this);
        onConnectionOpened(connection);
        return connection;
    }

    protected void onConnectionOpened(AdminConnection connection) {

    }

    @Override
    public final void onData(Connection2 conn, ByteBuffer buf, int count) {
        // AdminConnection overrides dispatchData and onWriteComplete itself, so these handler
        // callbacks are not expected to run; the assert fails only with assertions enabled.
        assert false;
    }

    @Override
    public final void onWriteComplete(Connection2 connection) {
        assert false;
    }

    @Override
    public final void onEndOfStream(Connection2 connection) {
        LOG.warn("Socket disconnected: {}", connection);
    }

    @Override
    public final void onError(Connection2 connection, IOException e) {
        LOG.error("Socket exception", e);
    }

    @Override
    public void onTimeout(Connection2 connection) {
        LOG.warn("Admin connection timeout, close connection.");
        try {
            connection.close();
        } catch (IOException e) {
            LOG.warn("Error while closing connection after timeout", e);
        }

    }

    @Override
    public final void onClosed(Connection2 osate) {
        // The cast holds for connections created by accept, which are always AdminConnection
        // instances.
        final AdminConnection ng = (AdminConnection) osate;
        onConnectionClosed(ng);
        LOG.info("Close Admin connection");
    }

    protected void onConnectionClosed(AdminConnection connection) {
    }

    protected abstract void handleMessage(AdminConnection conn, SppMessage message) throws IOException;

    /**
     * Catching every Exception keeps a failing handleMessage from propagating back into
     * AdminConnection's receive loop.
     */
    public final void dispatch(AdminConnection conn, SppMessage message) {
        try {
            handleMessage(conn, message);
        } catch (Exception e) {
            onHandlerError(conn, message, e);
        }
    }

    protected void onHandlerError(AdminConnection connection, SppMessage message, Exception e) {
        LOG.error("message handler exception", e);
    }

    protected void onConnected(AdminConnection connection) {

    }

    protected void sendSafely(AdminConnection connection, SppMessage message) {
        try {
            connection.send(message);
        } catch (IOException e) {
            LOG.error("message send failed, closing connection");
            connection.close();
        }
    }

    protected void sendRaw(AdminConnection connection, int txid, int msgtype, int subtype, int extra, byte[] body) {
        // Extra must fit in 16 bits because the upper half of the field carries the subtype.
        assert (extra >= 0 && extra <= 0xffff);

        // The wire type is always MSG_ADMIN. The caller's msgtype goes in the subtype field and
        // the caller's subtype in the top half of extra, so subtype 3 with extra 5 gives extra
        // 0x00030005.
        SppMessage outbound = new SppMessage(MessageTypes.MSG_ADMIN, msgtype, 0, body);
        outbound.setExtra(extra | subtype << 16);
        outbound.setTransactionId(txid);
        sendSafely(connection, outbound);
    }

    protected void sendReplyRaw(AdminConnection connection,
                                SppMessage message,
                                int extra, byte[] body) {
        // Echoes the request's transaction id, type and subtype so the peer can match the reply to
        // its request.
        sendRaw(connection, message.getTransactionId(),
                message.getMessageType(),
                message.getSubtype(),
                extra, body);
    }

    protected void sendReply(AdminConnection connection,
                             SppMessage message, int extra) {
        sendReplyRaw(connection, message, extra, null);
    }

    protected void sendErrorInfo(AdminConnection connection, int txid,
                                 ErrorMessage errorData) {
        try {
            // Error messages put the error's type in the subtype field and its subtype in extra,
            // with the marshalled ErrorMessage as the body.
            SppMessage msg = new SppMessage(
                    MessageTypes.MSG_ERROR, errorData.type,
                    errorData.subtype, Marshaller.toBytes(errorData));
            msg.setTransactionId(txid);
            sendSafely(connection, msg);
        } catch (IOException e) {
            LOG.error("'error' send failed. closing connection", e);
            connection.close();
        }
    }

    protected void sendErrorText(AdminConnection connection,
                                 int txid, int from, int code, int subcode, String text) {
        sendErrorInfo(connection, txid, new ErrorMessage(from, code, subcode, text));

    }

    protected void replyWithErrorText(AdminConnection connection,
                                      SppMessage reply, int subcode, String text) {
         // The error names the request's message type as its origin and the request's subtype as
         // its code, and it reuses the request's transaction id.
         sendErrorInfo(
         connection,
         reply.getTransactionId(),
         new ErrorMessage(
         reply.getMessageType(),
         reply.getSubtype(),
         subcode,
         text));
    }

    protected void sendErrorFromException(AdminConnection connection, SppMessage message, Throwable e, String text) {
        // Uses subcode -1 and appends the exception's toString to the text, giving for example "X,
        // because java.io.IOException: y".
        replyWithErrorText(connection, message, -1, text + ", because " + e);
    }
}
