/*
 * Starts one HomeServer for the whole class with a temporary user home, free admin, proxy and
 * HTTPS ports, unreachable server and time URLs, and an update list from the test resources. After
 * all tests it shuts the server down and requires exit code 0. Tests talk to the server over the
 * admin port with SppMessages, reach its components through getComponentManager, and run the main
 * class in a separate JVM to check the command line. The update tests swap the update list by
 * restarting the SoftwareUpdater component, and they detect installer runs from mark files left in
 * the system temp directory.
 */
package com.b.home;

import static com.ralmelix.console.ConsoleTestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.app.client.product.update.SoftwareUpdater;
import com.app.client.product.update.UpdateStatus;
import com.app.service.config.ServiceRegistry;
import com.b.component.Component2;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.b.util.Version;
import com.ralmelix.core.util.file.FileUtils;
import com.garvivel.product.Product;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.admin.net.MessageTypes;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.admin.TimeQuotaService;
import com.ralmelix.livemark.home.admin.net.ProfileFilterHandlerTest;
import com.ralmelix.livemark.service.ClientInfo;
import com.ralmelix.serial.Marshaller;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service as HomeServer wires it: command line, start of every registered component on free
 * ports with a temporary data folder, the licence protocol and the software updater against the
 * update list stand-in (test copy of stubs/update).
 */
public class HomeServerTest {

    private static HomeServer server;
    private static int adminPort, proxyPort, httpsPort;
    private static Path home;
    private static String userHome;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("home");
        // setProperty returns the previous value, which stopServer puts back.
        userHome = System.setProperty("user.home", home.toString());
        adminPort = freePort();
        proxyPort = freePort();
        httpsPort = freePort();
        // Nothing listens on this freshly freed port, so calls to the server and time URLs fail to
        // connect locally and never go out to a network.
        String nowhere = "http://127.0.0.1:" + freePort() + "/";

        ProxyConfig config = new ProxyConfig();
        config.setProxyEnabled(true);
        config.setObject(adminPort, ProxyConfig.ADMIN_PORT_KEY);
        config.setObject(proxyPort, "garvivel.proxy.port");
        config.setObject(httpsPort, "garvivel.proxy.https.port");
        config.setObject("home", "account");
        config.setObject(nowhere, "garvivel.server.url");
        config.setObject(nowhere, "garvivel.time.url");
        // A file: URI, so the updater reads the list from the test resources.
        config.setObject(updateList().toURI().toString(), "garvivel.update.url");

        server = new HomeServer(Product.class, ServiceRegistry.class, config);
        server.startServer();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            assertEquals(0, server.shutdown(null));
        System.setProperty("user.home", userHome);
        FileUtils.deleteTree(home.toFile());
    }

    @Test
    public void unknownOptionPrintsUsage() throws Exception {
        List<String> out = runMain("--frobnicate");
        assertTrue(out.toString(), out.get(0).startsWith("Usage"));
    }

    @Test
    public void versionIsPrintedBeforeTheOtherOptions() throws Exception {
        // Version output comes first even though the next option is unknown and also triggers the
        // usage text.
        List<String> out = runMain("--version", "--frobnicate");
        assertEquals(Version.getCurrent().describe(), out.get(0));
        assertTrue(out.toString(), out.get(1).startsWith("Usage"));
    }

    @Test
    public void everyComponentStartsAndThePortsAnswer() throws Exception {
        ComponentManager manager = server.getComponentManager();
        for (ComponentHandle<Component2> handle : manager.getHandles(Component2.class))
            assertTrue(handle + " not started", handle.isStarted());
        // Each port, including the one after the admin port, must accept a connection; a refused
        // connect throws and fails the test.
        for (int port : new int[] { adminPort, adminPort + 1, proxyPort, httpsPort })
            new Socket("127.0.0.1", port).close();
    }

    @Test
    public void activationWithAnInvalidSerialKeepsTheLicenceNotOkAndNotifies() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", adminPort)) {
            socket.setSoTimeout(10000);
            // The payload is a marshalled ClientInfo whose serial is "not-a-serial".
            SppMessage activate = new SppMessage(4, 2, 0, Marshaller.toBytes(new ClientInfo("client", "not-a-serial")));
            // The reply must carry this same transaction id, which is checked below.
            activate.setTransactionId(7);
            OutputStream out = socket.getOutputStream();
            activate.writeTo(out);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            boolean notified = false;
            SppMessage reply;
            do {
                reply = ProfileFilterHandlerTest.read(in);
                assertNotEquals(reply.toString(), MessageTypes.MSG_ERROR, reply.getMessageType());
                // Every reply is checked not to be MSG_ERROR. A MSG_CLOSE with subtype 2 on the
                // way counts as the licence notification, and the loop ends at the first MSG_ADMIN
                // reply.
                notified |= reply.getMessageType() == MessageTypes.MSG_CLOSE && reply.getSubtype() == 2;
            } while (reply.getMessageType() != MessageTypes.MSG_ADMIN);
            assertEquals(7, reply.getTransactionId());
            // Only the low 16 bits of extra are compared; for example an extra of 0x00010003
            // yields status code 3.
            assertEquals(ClientInfo.LicenseStatus.INVALID.getCode(), reply.getExtra() & 0xffff);
            assertTrue("licence notification", notified);
        }
        UpdatePreferences edition = server.getComponentManager().getComponent(UpdatePreferences.class);
        // The failed activation still records the serial in the session while the status stays
        // something other than OK.
        assertNotEquals(ClientInfo.LicenseStatus.OK, edition.getSession().getStatus());
        assertEquals("not-a-serial", edition.getSession().getClientInfo().getSerial());
    }

    @Test
    public void updateCheckStoresTheStatusAndInstallRunsTheUpdater() throws Exception {
        SoftwareUpdater updater = useUpdateList(updateList());
        assertEquals(UpdateStatus.MINOR_AVAILABLE, updater.checkForUpdate());
        TimeQuotaService store = server.getComponentManager().getComponent(TimeQuotaService.class);
        // The check result is also stored, and is found through findMatching with a freshly
        // created entity.
        assertEquals(UpdateStatus.MINOR_AVAILABLE, store.findMatching(store.createNew()).getUpdateCheckStatus());

        // Exactly one new mark file shows the updater ran once. Its folder is then deleted so
        // later marks() calls start clean.
        Set<File> before = marks();
        updater.installIfAvailable();
        Set<File> after = marks();
        after.removeAll(before);
        assertEquals(1, after.size());
        FileUtils.deleteTree(after.iterator().next().getParentFile());
    }

    @Test
    public void tamperedArchiveIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("update");
        Files.copy(updateList().toPath(), dir.resolve("update.plist"));
        byte[] zip = Files.readAllBytes(new File(updateList().getParentFile(), "update.zip").toPath());
        // Flips the lowest bit of the middle byte of the copied archive; the copied list sits in
        // the same folder as this altered archive.
        zip[zip.length / 2] ^= 1;
        Files.write(dir.resolve("update.zip"), zip);
        SoftwareUpdater updater = useUpdateList(dir.resolve("update.plist").toFile());

        Set<File> before = marks();
        try {
            updater.installIfAvailable();
            fail("tampered archive installed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("signature"));
        } finally {
            // In finally, so the original list is restored for the other tests even when the
            // install succeeds or the assertion fails.
            useUpdateList(updateList());
        }
        // An unchanged set of marks shows the updater never ran.
        assertEquals(before, marks());
    }

    // helpers

    private static SoftwareUpdater useUpdateList(File list) {
        ComponentManager manager = server.getComponentManager();
        manager.setAttribute("garvivel.update.url", list.toURI().toString());
        ComponentHandle<SoftwareUpdater> handle = manager.getHandle(SoftwareUpdater.class);
        // The component is restarted so that it reads the changed URL attribute; the component is
        // fetched from the handle after the restart.
        handle.stop();
        handle.start();
        return handle.getComponent();
    }

    private static File updateList() throws Exception {
        return new File(HomeServerTest.class.getResource("/com/app/client/product/update/update.plist").toURI());
    }

    /** The marks the stand-in updater left in the update folders it ran in. */
    private static Set<File> marks() {
        Set<File> marks = new HashSet<>();
        // listFiles returns null if the temp directory cannot be listed; that case is treated as
        // no folders.
        File[] dirs = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("com.example.update."));
        for (File dir : dirs != null ? dirs : new File[0]) {
            File mark = new File(dir, "livemark-updater.mark");
            if (mark.exists())
                marks.add(mark);
        }
        return marks;
    }

    private static List<String> runMain(String... options) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The child JVM gets the parent's os.name, library path and class path, so it loads the
        // same classes and native libraries.
        command.add("-Dos.name=" + System.getProperty("os.name"));
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(HomeServer.class.getName());
        for (String option : options)
            command.add(option);
        // Standard error is discarded and only standard output lines are returned; exit code 0 is
        // required even for an unknown option.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null;)
                lines.add(line);
        }
        assertEquals(0, process.waitFor());
        return lines;
    }
}
