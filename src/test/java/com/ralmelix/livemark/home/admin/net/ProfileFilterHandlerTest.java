/*
 * Starts the admin components once per class, connects one shared socket to the admin port and
 * exchanges SPP frames with the running service to check settings round trips, password and
 * secret-answer checks, reports, named configurations, the connection check and frame reassembly.
 * request marshals a body, numbers the frame with the next transaction id, sets aside notification
 * frames and returns the status and unmarshalled body of the matching reply; load and save build
 * on it for one user's entities. The socket, the transaction counter and the notice list are
 * static and shared by every test, so each reply must be read before the next request is written.
 * One test also talks to the helper listener on the port after the admin port.
 */
package com.ralmelix.livemark.home.admin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.console.ConsoleTestSupport;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.Unmarshaller;
import com.ralmelix.livemark.home.admin.ApplicationKiller;
import com.ralmelix.livemark.home.admin.CachingDataManager;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.KillerComponent;
import com.ralmelix.livemark.home.admin.ProviderFactory;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.ReportingService;
import com.ralmelix.livemark.home.admin.TimeQuotaService;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.ralmelix.livemark.home.admin.UserScopedService;
import com.ralmelix.livemark.service.ClientInfo;
import com.app.home.helper.HelperServer;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.b.home.AdminService;
import com.b.store.h2.ArchiveSettings;
import com.b.store.h2.EncryptedH2Database;
import com.framework.entity.persistence.PersistenceMapper;
import com.garvivel.home.DesktopMessageService;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.Product;
import com.garvivel.product.edition.UpdatePreferences;
import com.platform.home.data.db.ActivityDatabase;
import com.store.entity.Entity;
import com.store.platform.ZonedClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A console-like client sends SPP frames to the admin port of the running AdminService and saves,
 * then loads, the settings of the user at the console.
 */
public class ProfileFilterHandlerTest {

    private static ComponentManager manager;
    private static int port;
    private static Socket socket;
    private static DataInputStream in;
    /**
     * Counts up over the whole class: each request sends the next value and asserts that the reply
     * echoes it.
     */
    private static int txId;
    /**
     * Subtypes of the notification frames met while waiting for replies; never cleared, so a test
     * can see notices caused by earlier tests.
     */
    private static final List<Integer> notices = new java.util.ArrayList<Integer>();
    /**
     * Key of the entity of the user running the tests, used to pick that user's entry out of the
     * per-user maps that load replies carry.
     */
    private static final Entity.Key USER = UserScopedService.keyFor(System.getProperty("user.name"));

    @BeforeClass
    public static void startService() throws Exception {
        // The temporary home directory is set before any component is created, so code that reads
        // user.home during startup sees it.
        File home = Files.createTempDirectory("admin").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        // The helper test connects to port + 1, so the port after this one is used as well.
        port = ConsoleTestSupport.freePort();
        manager = new ComponentManager();
        manager.setAttribute("account", "family@example.org");
        manager.setAttribute("garvivel.admin.host", "127.0.0.1");
        manager.setAttribute("garvivel.admin.port", port);
        registerAdminComponents(manager);
        // the installer's answers, read by the first start (the installer stand-in sets them so)
        HomeUtils.setInstallerValue(HomeUtils.admdpKey, "secret1");
        HomeUtils.setInstallerValue(HomeUtils.askKey, "Pet?");
        HomeUtils.setInstallerValue(HomeUtils.ansKey, "rex");
        // startAll must run after the three installer values are set;
        // passwordAndSecretAnswerAreChecked relies on secret1, Pet? and rex being in force.
        manager.startAll();
        // Setting each value back to null afterwards leaves the answers visible only to this first
        // start.
        for (String key : new String[] { HomeUtils.admdpKey, HomeUtils.askKey, HomeUtils.ansKey })
            HomeUtils.setInstallerValue(key, null);

        // Connects only after startAll, when the admin listener exists.
        socket = new Socket("127.0.0.1", port);
        // A ten-second read timeout turns a missing reply into a failed test instead of a hang.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** The components of the admin protocol, registered in the order HomeServer registers them. */
    public static void registerAdminComponents(ComponentManager manager) {
        manager.instantiateComponent(Product.class);
        manager.instantiateComponent(ZonedClock.class);
        manager.instantiateComponent(ProviderFactory.getProviderClass());
        manager.instantiateComponent(DesktopMessageService.class);
        manager.instantiateComponent(EncryptedH2Database.class);
        manager.instantiateComponent(ArchiveSettings.class);
        manager.instantiateComponent(ActivityDatabase.class);
        manager.instantiateComponent(PersistenceMapper.class);
        manager.instantiateComponent(UserRegistry.class);
        manager.instantiateComponent(TimeQuotaService.class);
        manager.instantiateComponent(HelperServer.class);
        manager.instantiateComponent(FilteringService.class);
        manager.instantiateComponent(QuotaTracker.class);
        manager.instantiateComponent(TimeRestrictionManager.class);
        manager.instantiateComponent(UpdatePreferences.class);
        manager.instantiateComponent(DownloadBlockerManager.class);
        manager.instantiateComponent(ReportingService.class);
        manager.instantiateComponent(AdminService.class);
        manager.instantiateComponent(CustomListsManager.class);
        manager.instantiateComponent(KillerComponent.class);
    }

    @AfterClass
    public static void stopService() throws Exception {
        // The null checks cover a failure in startService before these fields were assigned.
        if (socket != null) socket.close();
        if (manager != null) manager.stopAll();
    }

    /**
     * Reads from the shared admin connection.
     */
    private static SppMessage read() throws IOException {
        return read(in);
    }

    /** Reads one admin-protocol frame: the header, then the body it announces. */
    public static SppMessage read(DataInputStream in) throws IOException {
        // The 24-byte header announces the body length; readFully blocks until the full header and
        // then exactly that many body bytes have arrived, so a frame split over several TCP reads
        // is still rebuilt whole. For example, a header announcing 600 bytes gives a 624-byte
        // frame.
        byte[] header = new byte[24];
        in.readFully(header);
        byte[] frame = new byte[24 + SppMessage.readBodyLength(header)];
        System.arraycopy(header, 0, frame, 0, 24);
        in.readFully(frame, 24, frame.length - 24);
        return new SppMessage(frame, 0, frame.length);
    }

    /** Sends a request and returns the reply: {status, body}. */
    private static Object[] request(int type, int subtype, Object body) throws IOException {
        // A null body sends a frame with no body; any other object is marshalled first.
        SppMessage msg = new SppMessage(type, subtype, 0, body == null ? null : Marshaller.toBytes(body));
        // Pre-incremented, so the first request of the run carries id 1 and no two requests share
        // an id.
        msg.setTransactionId(++txId);
        msg.writeTo(socket.getOutputStream());
        SppMessage reply = read();
        // notifications (258) may come before the reply
        while (reply.getMessageType() == 258) {
            // Kept so tests can check later that a notice of a given subtype came, as
            // settingsAreSavedThenLoaded does for 21.
            notices.add(reply.getSubtype());
            reply = read();
        }
        // Type 256 is the normal reply; the body text is included in the failure message to show
        // an error reply's content.
        assertEquals("reply to " + type + "/" + subtype + " " + (reply.getBody() == null ? "" : new String(reply.getBody())),
                256, reply.getMessageType());
        // The reply must echo the transaction id and carry the request type as its subtype, which
        // catches replies read out of order.
        assertEquals(txId, reply.getTransactionId());
        assertEquals(type, reply.getSubtype());
        Object data = reply.getBody() == null ? null : new Unmarshaller<Object>(reply.getBody()).readObject();
        // The status is the low 16 bits of the extra field: an extra of 0x00010001 gives 1.
        return new Object[] {reply.getExtra() & 0xffff, data};
    }

    /** Loads every user's data, from the stores, and returns the one of the user at the console. */
    @SuppressWarnings("unchecked")
    private <T> T load(int type, int subtype) throws IOException {
        // Clears the cache of every caching manager except the user registry, so the next load
        // returns what was written to the stores rather than objects kept in memory.
        for (ComponentHandle<CachingDataManager> handle : manager.getHandles(CachingDataManager.class)) {
            if (!(handle.getComponent() instanceof UserRegistry)) {
                handle.getComponent().getCache().clear();
            }
        }
        // The reply body is a list whose second element maps entity keys to the entities of every
        // user.
        List<Object> data = (List<Object>) request(type, subtype, null)[1];
        return ((Map<List<Object>, T>) data.get(1)).get(USER);
    }

    private static void save(int type, int subtype, ProfileEntity<?> profile) throws IOException {
        // A save sends a one-entry map keyed by the profile's own key.
        request(type, subtype, java.util.Collections.singletonMap(profile.getKey(), profile));
    }

    @Test
    public void settingsAreSavedThenLoaded() throws Exception {
        // For type 21 subtype 0 loads and 1 saves; the other types in this test load with 1 and
        // save with 2.
        FilterSettings filter = load(21, 0);
        filter.setFilterMode(FilterSettings.FilterMode.WHITE_LIST);
        save(21, 1, filter);
        // Some reply must have been preceded by a notification of subtype 21 by now.
        assertTrue("profiles loaded notice", notices.contains(21));
        assertEquals(FilterSettings.FilterMode.WHITE_LIST, this.<FilterSettings>load(21, 0).getFilterMode());

        UrlFilterList lists = load(20, 0);
        lists.addBlockedDomain("example.com");
        lists.addAllowedDomain("example.org");
        save(20, 1, lists);
        UrlFilterList loadedLists = load(20, 0);
        assertTrue(loadedLists.isBlocked(new java.net.URI("http://www.example.com/a")));
        assertTrue(loadedLists.isAllowed(new java.net.URI("http://www.example.org/a")));

        ScheduleSettings schedule = load(24, 1);
        schedule.setUse(true);
        // Clears one slot of day 3; the check of slot 6 below proves the neighbouring slot was
        // left untouched.
        schedule.getDayList().get(3).set(5, false);
        schedule.getConnectTime().setUse(true);
        // Sets entry 2 of the connect-time list to 90, which must come back as Integer 90.
        schedule.getConnectTime().getConnectTimeList().set(2, 90);
        save(24, 2, schedule);
        ScheduleSettings loaded = load(24, 1);
        assertTrue(loaded.isUse());
        assertFalse(loaded.getDayList().get(3).get(5));
        assertTrue(loaded.getDayList().get(3).get(6));
        assertTrue(loaded.getConnectTime().isUse());
        assertEquals(Integer.valueOf(90), loaded.getConnectTime().getConnectTimeList().get(2));

        BlockDownSettings downloads = load(28, 1);
        // Uses the file type of the first entry so the test does not depend on the entries' names.
        String group = downloads.getBlockDownEntries().get(0).getFileType();
        downloads.setUse(true);
        downloads.setEntryBlocked(group, true);
        save(28, 2, downloads);
        BlockDownSettings loadedDownloads = load(28, 1);
        assertTrue(loadedDownloads.isUse());
        assertTrue(loadedDownloads.getBlockDownEntries().get(0).getBlocked());

        BlockAppsSettings apps = load(27, 1);
        apps.setUse(true);
        apps.addBlockApp("/Applications/Game.app", "Game", "Games");
        save(27, 2, apps);
        BlockAppsSettings loadedApps = load(27, 1);
        assertTrue(loadedApps.isUse());
        assertEquals("Game", loadedApps.getBlockApps().get(0).getDisplayName());
    }

    @Test
    public void passwordAndSecretAnswerAreChecked() throws Exception {
        // Subtype 3 checks a password: status 0 for a mismatch, 1 for the installer's secret1.
        assertEquals(0, request(29, 3, "wrong99")[0]);
        assertEquals(1, request(29, 3, "secret1")[0]);
        // Subtype 4 returns the list of questions and subtype 5 checks the answer.
        assertEquals(java.util.Arrays.asList("Pet?"), request(29, 4, null)[1]);
        assertEquals(1, request(29, 5, "rex")[0]);

        // Subtype 1 sets a new password; what UpdatePreferences keeps must differ from the plain
        // text, yet the new password passes and others fail.
        assertEquals(1, request(29, 1, "s3cret")[0]);
        assertNotEquals("s3cret", manager.getComponent(UpdatePreferences.class).getSecuritySettings().getPassword());
        assertEquals(1, request(29, 3, "s3cret")[0]);
        assertEquals(0, request(29, 3, "wrong")[0]);

        // Subtype 2 takes the question and the answer in one string, split at the newline.
        assertEquals(1, request(29, 2, "First pet's name?\nRex")[0]);
        assertEquals(java.util.Arrays.asList("First pet's name?"), request(29, 4, null)[1]);
        assertEquals(1, request(29, 5, "Rex")[0]);
        assertEquals(0, request(29, 5, "Max")[0]);
    }

    @Test
    public void reportIsLoadedThenCleared() throws Exception {
        UpdatePreferences preferences = manager.getComponent(UpdatePreferences.class);
        // Logs one blocked and one allowed visit directly, so the report holds two entries
        // provided no other test in this class logged visits first.
        preferences.logVisit(new URL("http://blocked.example.com/"), true);
        preferences.logVisit(new URL("http://allowed.example.com/"), false);

        ReportingData report = load(25, 1);
        assertEquals(2, report.getEntries().size());
        int blocked = 0;
        for (ReportingData.ReportEntry entry : report.getEntries()) {
            blocked += entry.isBlocked() ? 1 : 0;
        }
        assertEquals(1, blocked);

        // Subtype 2 clears the report of the user whose key is sent.
        request(25, 2, new java.util.ArrayList<Object>(USER));
        assertEquals(0, this.<ReportingData>load(25, 1).getEntries().size());
    }

    @Test
    public void helperLogsInRemovesFilesAndHearsOfKilledApplications() throws Exception {
        // The helper listener is on the port right after the admin port.
        try (Socket helper = new Socket("127.0.0.1", port + 1)) {
            helper.setSoTimeout(10000);
            DataInputStream helperIn = new DataInputStream(helper.getInputStream());
            String login = System.getProperty("user.name");
            // Type 1 subtype 1 logs the helper in under the console user's name; a 256 reply means
            // it was accepted.
            new SppMessage(1, 1, 0, Marshaller.toBytes(login)).writeTo(helper.getOutputStream());
            assertEquals(256, read(helperIn).getMessageType());

            File file = File.createTempFile("helper", ".tmp");
            // Subtype 3 asks for the file to be deleted; the file must be gone once the reply has
            // come.
            new SppMessage(1, 3, 0, Marshaller.toBytes(file.getAbsolutePath())).writeTo(helper.getOutputStream());
            assertEquals(256, read(helperIn).getMessageType());
            assertFalse(file.exists());

            Map<String, String> notice = new java.util.HashMap<String, String>();
            notice.put(ApplicationKiller.LOGIN_KEY, login);
            notice.put(ApplicationKiller.MESSAGE_KEY, "Blocked*Game was closed");
            // Posting the application-killed event for this login must push a type 2 frame to the
            // logged-in helper, carrying the message as zero-terminated UTF-8.
            NotificationCenter.getInstance().postNotification(ApplicationKiller.APP_KILLED_EVENT, null, notice);
            SppMessage killed = read(helperIn);
            assertEquals(2, killed.getMessageType());
            assertEquals("Blocked*Game was closed\0", new String(killed.getBody(), "UTF-8"));
        }
    }

    @Test
    public void appBlockerStaysOffWhileTheLicenceIsNotValid() {
        UpdatePreferences preferences = manager.getComponent(UpdatePreferences.class);
        // The licence status is not OK in this install.
        assertNotEquals(ClientInfo.LicenseStatus.OK, preferences.getSession().getStatus());
        ApplicationKiller killer = manager.getComponent(KillerComponent.class).getKillerManager();
        // Removing the killer's handler must return false, showing it was not registered while the
        // licence is not valid.
        assertFalse(manager.getComponent(DesktopMessageService.class).removeApplicationHandler(killer));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void namedConfigurationIsSavedLoadedAndDeleted() throws Exception {
        FilterSettings filter = load(21, 0);
        filter.setFilterMode(FilterSettings.FilterMode.WHITE_LIST);
        save(21, 1, filter);
        // The configuration key is made of the current account and the name weekend.
        String account = manager.getComponent(UpdatePreferences.class).getCurrentAccount();
        AccountDetails weekend = new AccountDetails(new Entity.Key(account, "weekend"));
        // Subtype 2 saves the current settings, here WHITE_LIST, under that name; the reply maps
        // every saved configuration by key.
        Object[] saved = request(5, 2, weekend);
        assertEquals(1, saved[0]);
        assertTrue(((Map<List<Object>, AccountDetails>) saved[1]).containsKey(weekend.getKey()));

        filter = load(21, 0);
        filter.setFilterMode(FilterSettings.FilterMode.NONE);
        save(21, 1, filter);
        // Subtype 1 applies the named configuration, so the NONE mode just saved gives way to
        // WHITE_LIST again.
        assertEquals(1, request(5, 1, weekend)[0]);
        assertEquals(FilterSettings.FilterMode.WHITE_LIST, this.<FilterSettings>load(21, 0).getFilterMode());

        // Subtype 3 deletes it; the reply holds the configurations that are left.
        Map<List<Object>, AccountDetails> left = (Map<List<Object>, AccountDetails>) request(5, 3, weekend)[1];
        assertFalse(left.containsKey(weekend.getKey()));
    }

    @Test
    public void connectionCheckFailsWhenTheServerDoesNotAnswer() throws Exception {
        // A listening socket with a backlog of 5: connections are accepted by the system even
        // though nothing reads from them.
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            // Points the connection check at that socket; while it listens, 26/1 replies with
            // status 1.
            manager.setAttribute("garvivel.server.url", "http://127.0.0.1:" + server.getLocalPort() + "/");
            assertEquals(1, request(26, 1, null)[0]);
        }
        // nothing listens there any more: 26/1 gets an error reply, on which the diagnostic fails
        SppMessage msg = new SppMessage(26, 1, 0, null);
        // Sent by hand because request would fail on a reply of a type other than 256.
        msg.setTransactionId(++txId);
        msg.writeTo(socket.getOutputStream());
        SppMessage reply = read();
        // Notifications are skipped here without being recorded.
        while (reply.getMessageType() == 258) {
            reply = read();
        }
        assertEquals(257, reply.getMessageType());
        assertEquals(26, reply.getSubtype());
        assertEquals(txId, reply.getTransactionId());
    }

    @Test
    public void framesJoinedOrSplitOnTheWireAreEachAnswered() throws Exception {
        java.io.ByteArrayOutputStream wire = new java.io.ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++) {
            // Bodies of 600, 1200 and 1800 bytes, with transaction ids 1001 to 1003, outside the
            // range txId uses.
            SppMessage msg = new SppMessage(22, 2, 0, new byte[600 * i]);
            msg.setTransactionId(1000 + i);
            msg.writeTo(wire);
        }
        byte[] bytes = wire.toByteArray();
        // the first two frames and half of the third in one write, the rest later
        int cut = bytes.length - 700;
        // The third frame is 24 + 1800 = 1824 bytes, so a cut 700 bytes before the end falls
        // inside it.
        socket.getOutputStream().write(bytes, 0, cut);
        socket.getOutputStream().flush();
        // The pause lets the service read the first part on its own before the rest arrives.
        Thread.sleep(200);
        socket.getOutputStream().write(bytes, cut, bytes.length - cut);
        // Each frame must get its own reply, in send order, with its id echoed.
        for (int i = 1; i <= 3; i++) {
            SppMessage reply = read();
            assertEquals(256, reply.getMessageType());
            assertEquals(1000 + i, reply.getTransactionId());
        }
    }
}
