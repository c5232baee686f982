/*
 * Keeps at most one live admin connection. Each newly opened connection replaces the previous one,
 * which is force-closed, and sendMessage goes only to the current connection, failing when there
 * is none.
 */
package com.ralmelix.admin.net;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;

public abstract class SingleConnectionHandler extends AdminHandler {
    private AdminConnection connection;

    protected SingleConnectionHandler() {
        super();
    }

    @Override
    protected void onConnectionOpened(@NonNull AdminConnection connection) {
        super.onConnectionOpened(connection);
        AdminConnection previous = this.connection;
        this.connection = connection;
        if (previous != null && previous != connection)
            previous.closeGracefully(true);
    }

    @Override
    protected void onConnectionClosed(AdminConnection connection) {
        // Clears the field only when the closed connection is the current one, so closing a
        // replaced connection does not drop its successor.
        if (this.connection == connection)
            this.connection = null;
    }

    protected void sendMessage(SppMessage message) {
        if (connection != null)
            sendSafely(connection, message);
        else
            throw new FormattedException("Need a connection to send message " + message);
    }

    public void closeConnection() {
        if (connection != null) {
            connection.closeGracefully(true);
        } else
            LOG.warn("No active connection to close");
    }
}
