/*
 * Tracks every open admin connection in a list, so a message can be broadcast to all of them and
 * all can be closed at once. A failure while handling a message is answered with an error reply to
 * the sender.
 */
package com.ralmelix.admin.net;

import app.annotation.NonNull;
import com.ralmelix.exception.MessageException;

import java.util.ArrayList;
import java.util.List;

public abstract class ConnectionRegistry extends AdminHandler {
    private List<AdminConnection> connections = new ArrayList<>();
    private boolean closing;

    protected ConnectionRegistry() {
        super();
    }

    public boolean hasConnections() {
        return !connections.isEmpty();
    }

    @Override
    protected void onConnectionOpened(AdminConnection connection) {
        assert !closing : "Must not open connection while closing";
        super.onConnectionOpened(connection);
        connections.add(connection);
    }

    @Override
    protected void onConnectionClosed(AdminConnection connection) {
        // While closeAll runs, the list is left alone, in case closing calls back here during its
        // loop. closeAll clears the list afterwards.
        if (!closing) connections.remove(connection);
        super.onConnectionClosed(connection);
    }

    public void broadcast(SppMessage message) {
        int i = connections.size();
        // Walks from the end so indices stay valid if a failed send closes a connection and it is
        // removed from the list.
        while (i-- > 0) {
            AdminConnection ng = connections.get(i);
            sendSafely(ng, message);
        }
    }

    public void closeAll() {
        closing = true;
        for (AdminConnection connection : connections) {
            connection.closeGracefully(true);
        }
        connections.clear();
        closing = false;
    }

    protected void handleUnknownMessage(@NonNull final SppMessage message) {
        // The body is decoded with the platform default charset.
        throw new MessageException(
                "Unhandled message subtype " +
                        message.getSubtype() +
                        " of " +
                        message +
                        " with data=" +
                        (message.getBody() == null ? "" : new String(message.getBody())));
    }

    @Override
    protected void onHandlerError(AdminConnection connection, SppMessage message, Exception e) {
        super.onHandlerError(connection, message, e);
        // After logging, replies to the failed request with subcode -1 and the exception text.
        sendErrorFromException(connection, message, e, "Error while handling message. Closing connection");
    }
}
