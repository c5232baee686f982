/*
 * Runs the local endpoint that helper processes connect to, built on ConnectionRegistry, which
 * hands each incoming message to handleMessage. A new connection starts with a 5000 idle timeout.
 * It becomes usable only after a login message, which maps its normalized login to it in
 * connectionsByLogin; closing the connection drops that mapping again. Logged-in helpers can ask
 * for files to be deleted through the FileRemover set up in create, so create must run before such
 * requests arrive. Application-killed notifications go to the helper of the named login, proxy
 * changes go to all helpers, and closeAll announces termination before closing.
 */
package com.app.home.helper;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.ConnectionRegistry;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.admin.UserDirectory;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.serial.Unmarshaller;
import com.b.component.Component2;
import com.b.component.ComponentManager;
import com.app.home.system.FileRemover;
import com.app.home.system.ProxyManager;
import com.b.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HelperServer extends ConnectionRegistry implements Component2 {

    public static final int HELPER_PORT = 25681;

    private static final int OP_REGISTER = 0x01;
    private static final int OP_NOTIFY = 0x02;

    private static final int TYPE_QUERY = 0x01;
    private static final int TYPE_REPLY = 0x01;

    private static final int TYPE_ADMIN = 0x01;

    private static final int SUBTYPE_TERMINATE = 0x02;
    private static final int ACTION_REMOVE_FILES = 0x03;

    public static final String WILDCARD = "*";

    /**
     * Holds at most one connection per normalized login; a second login under the same name
     * replaces the earlier entry, which is then no longer reachable through sendToHelper.
     */
    private final Map<String, AdminConnection> connectionsByLogin = new HashMap<>();

    private FileRemover fileRemover;

    /**
     * Expects the notification's user info to carry string values under "login" and "message", and
     * forwards the message text to that login's helper with OP_NOTIFY as type and OP_REGISTER as
     * subtype.
     */
    private final NotificationCenter.Observer applicationKilledListener = new NotificationCenter.Observer() {
        @Override
        public void onNotification(Notification notification) {
            Map map = notification.getUserInfo();
            String login = (String) map.get("login");
            String message = (String) map.get("message");

            sendToHelper(login, OP_NOTIFY, OP_REGISTER, message);
        }
    };

    private final NotificationCenter.Observer proxyChangeListener = new NotificationCenter.Observer() {
        @Override
        public void onNotification(Notification notification) {
            broadcast(new SppMessage(258, TYPE_QUERY));
        }
    };

    @Override
    public void create(ComponentManager manager) {
        // handleRemoveFiles relies on this field, so create has to run before any helper sends a
        // remove-files request.
        fileRemover = FileRemover.create(manager);

        NotificationCenter.getInstance().addObserver(proxyChangeListener,
                "com.garvivel.proxy-setting.did-change",
                manager.getComponent(ProxyManager.class));

        NotificationCenter.getInstance().addObserver(applicationKilledListener,
                "com.garvivel.home.killer.application-killed",
                null);
    }

    @Override
    protected void onConnectionOpened(AdminConnection connection) {
        super.onConnectionOpened(connection);
        // Connections that have not logged in keep this idle timeout; handleLogin changes it to 0
        // once the helper identifies itself.
        connection.setIdleTimeout(5000);
    }

    @Override
    protected void onConnectionClosed(AdminConnection connection) {
        // Scans by value because the map is keyed by login; the break right after remove keeps the
        // loop from advancing the iterator over the modified map, which would throw
        // ConcurrentModificationException.
        for (Map.Entry<String, AdminConnection> entry : connectionsByLogin.entrySet()) {
            if (entry.getValue() == connection) {
                connectionsByLogin.remove(entry.getKey());
                break;
            }
        }

        super.onConnectionClosed(connection);
    }

    @Override
    protected void handleMessage(AdminConnection connection, SppMessage message) throws IOException {
        switch (message.getMessageType()) {
            // TYPE_ADMIN | TYPE_QUERY is 0x01 | 0x01, so only message type 0x01 is handled; within
            // it subtype 0x01 is a login and 0x03 a file removal, and every other type or subtype
            // is ignored without a reply.
            case TYPE_ADMIN | TYPE_QUERY:
                if (message.getSubtype() == TYPE_ADMIN) {
                    handleLogin(connection, message);
                } else if (message.getSubtype() == ACTION_REMOVE_FILES) {
                    handleRemoveFiles(connection, message);
                }

                break;

            default:
                break;
        }
    }

    private void handleLogin(AdminConnection connection, SppMessage message) throws IOException {
        connection.setIdleTimeout(0);
        String login = (String)new Unmarshaller(message.getBody()).readObject();
        if (login != null) {
            // Keys are normalized here, so callers of sendToHelper must pass the same normalized
            // form to find this connection.
            connectionsByLogin.put(UserDirectory.normalizeLogin(login), connection);

            // An empty reply acknowledges the login; a null login instead closes the connection
            // with no reply.
            sendReplyRaw(connection, message, 0, (byte[]) null);
        } else {
            connection.close();
        }
    }

    private void handleRemoveFiles(AdminConnection connection, SppMessage message) throws IOException {
        // Only connections that completed a login may delete files; any other connection is closed
        // with no reply.
        if (!connectionsByLogin.containsValue(connection)) {
            connection.close();
            return;
        }
        String body = (String)new Unmarshaller(message.getBody()).readObject();
        if (body != null) {
            // Paths are joined by the platform separator, so on Unix a body "/tmp/a::/tmp/b"
            // splits into "/tmp/a", "" and "/tmp/b"; the empty entry is skipped, as is any path
            // that does not exist.
            String[] paths = body.split(File.pathSeparator);
            for (String path : paths) {
                if (path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        fileRemover.remove(file);
                    }
                }
            }
        }

        // The acknowledgement is sent even when the body was null or nothing was removed.
        sendReplyRaw(connection, message, 0, (byte[]) null);
    }

    @Override
    public void start() {
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void destroy() {
        // Observers are removed first, so no notification forwards a message while closeAll tears
        // the connections down.
        NotificationCenter.getInstance().removeObserver(proxyChangeListener);
        NotificationCenter.getInstance().removeObserver(applicationKilledListener);
        closeAll();
    }

    private void sendTerminate() {
        LOG.debug("Send ADMIN_TERMINATE msg to helpers");
        broadcast(new SppMessage(TYPE_ADMIN | TYPE_QUERY,
                SUBTYPE_TERMINATE));
    }

    public void sendToHelper(String login, int type, int subtype, String message) {
        AdminConnection connection = connectionsByLogin.get(login);
        if (connection != null) {
            // The text is sent with a trailing NUL character and encoded as UTF-8, so "ok" goes
            // out as the three bytes 6F 6B 00.
            send(type,
                    subtype,
                    StringUtils.toUtf8Bytes(message + "\0"),
                    connection);
        } else {
            LOG.warn("Could not find a helper connection for '{}'", login);
        }
    }

    public void sendProxySetting(String login, String host, String port) {
        // Packs host and port into one string joined by WILDCARD, so host h with port 8080 is sent
        // as "h*8080".
        sendToHelper(login, OP_NOTIFY, OP_REGISTER, host + WILDCARD + port);
    }

    private void send(int type, int subtype, byte[] body, AdminConnection connection) {
        sendSafely(connection,
                new SppMessage(type,
                        subtype,
                        0,
                        body));
    }

    @Override
    public void closeAll() {
        // Termination is broadcast before super.closeAll so that helpers are still connected to
        // receive it.
        sendTerminate();
        super.closeAll();
    }
}
