/*
 * Starts a HomeServer with the proxy enabled on free ports and a temporary user home, then uses
 * the admin socket to switch protection on and off and checks the network-proxy settings file
 * after each step. The file must list the web and secure proxy addresses only while protection is
 * on, and must be empty after a shutdown. A second service built from the same config must write
 * the entries again, so the protection switch outlives a restart.
 */
package com.app.home.system;

import static com.ralmelix.console.ConsoleTestSupport.freePort;
import static org.junit.Assert.assertEquals;

import com.app.service.config.ServiceRegistry;
import com.b.home.HomeServer;
import com.garvivel.product.Product;
import com.ralmelix.admin.net.MessageTypes;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.admin.net.ProfileFilterHandlerTest;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The computer's proxy settings (the host stand-in's file) through the service's start, the
 * console's protection switch and the service's stop.
 */
public class ProxyManagerTest {

    /**
     * The server is started inside the constructor, so each new Service is a running service over
     * the given config.
     */
    static class Service extends HomeServer {
        Service(ProxyConfig config) {
            super(Product.class, ServiceRegistry.class, config);
            startServer();
        }
    }

    /** Switches protection as the console's Protection switch does. */
    private static void protect(int adminPort, boolean on) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", adminPort)) {
            socket.setSoTimeout(10000);
            // The third argument carries the switch: 1 for on, 0 for off.
            new SppMessage(2, 1, on ? 1 : 0).writeTo(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Replies of other types are skipped, so the file is read only after the service has
            // answered with MSG_ADMIN; if no answer comes, the 10-second socket timeout throws.
            while (ProfileFilterHandlerTest.read(in).getMessageType() != MessageTypes.MSG_ADMIN)
                ;
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theProxyIsSetWhileProtectionIsOnAndResetWhenOffOrStopped() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The settings file is resolved under this temporary home, so the test reads the file the
        // service writes and not the real user's.
        System.setProperty("user.home", home.getPath());
        File settings = new File(home, ".config/network-proxy");
        int adminPort = freePort(), proxyPort = freePort(), httpsPort = freePort();
        ProxyConfig config = ProxyConfig.load("livemark.cfg");
        config.setProxyEnabled(true);
        config.setObject(adminPort, ProxyConfig.ADMIN_PORT_KEY);
        config.setObject(proxyPort, "garvivel.proxy.port");
        config.setObject(httpsPort, "garvivel.proxy.https.port");
        String set = "web 127.0.0.1:" + proxyPort + "\nsecure 127.0.0.1:" + httpsPort + "\n";

        Service service = new Service(config);
        assertEquals("protection is off on a new install", "", read(settings));
        protect(adminPort, true);
        assertEquals(set, read(settings));
        protect(adminPort, false);
        assertEquals("", read(settings));
        // Protection is left on before shutdown, so the next check shows that stopping empties the
        // file even while the switch is on.
        protect(adminPort, true);
        assertEquals(0, service.shutdown(null));
        assertEquals("", read(settings));

        service = new Service(config);
        assertEquals("protection stays on", set, read(settings));
        assertEquals(0, service.shutdown(null));
        assertEquals("", read(settings));
    }
}
