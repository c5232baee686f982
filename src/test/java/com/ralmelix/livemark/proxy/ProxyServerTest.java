/*
 * Starts a local origin server and the whole service through a HomeServer subclass, then checks
 * proxy decisions end to end. viaProxy goes through the running proxy port, while behindLicence
 * accepts one connection on a private listener and serves it with a ProxyConnection over
 * licensedChain, the router chain built in setup. Tests change one user's settings through each
 * manager's dataFor and saveEntity and undo them in finally, because the service and the user's
 * data are shared by every test in the class. Some tests call map on the chain with a parsed
 * request to see which handler is picked, and the last one checks chunked body reading on its own.
 */
package com.ralmelix.livemark.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.mime.MimeTypes;
import com.app.service.category.Category;
import com.app.service.category.CategorySet;
import com.app.service.config.ServiceRegistry;
import com.b.component.ComponentManager;
import com.b.home.HomeServer;
import com.garvivel.product.BindingResolver;
import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.ReportingService;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ReportingData;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service as HomeServer starts it, with its proxy on a free port, in front of a local origin
 * server. The install has no licence, so the proxy answers with the licence page; the decisions
 * behind the licence gate go through the same routers, chained as ProxyServer chains them, and a
 * real ProxyConnection.
 */
public class ProxyServerTest {

    /**
     * Serves every path with a 200 HTML page that names the requested URI, so replies show which
     * request reached it.
     */
    private static HttpServer origin;
    private static Service service;
    private static ComponentManager manager;
    private static int proxyPort;
    private static UserAccount user;
    /**
     * Router chain as it stands behind the licence gate, used instead of the proxy port.
     */
    private static Mapper<HttpMessage2, ProxyHandler> licensedChain;

    /**
     * Exposes startServer, and builds the service from the default bindings and the
     * ServiceRegistry implementation found by name.
     */
    static class Service extends HomeServer {
        Service(ProxyConfig config) {
            super(BindingResolver.findDefaultImplementation(),
                    BindingResolver.findImplementation("com.garvivel.ServiceEdition", ServiceRegistry.class), config);
        }

        void start() {
            startServer();
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        File home = Files.createTempDirectory("proxy").toFile();
        System.setProperty("user.home", home.getAbsolutePath());

        // Port 0 lets the system pick a free port on the loopback address.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = ("<html><body>origin page " + exchange.getRequestURI() + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();

        // The proxy, HTTPS and admin ports are all taken from freePort so several runs do not
        // clash on fixed ports.
        ProxyConfig config = ProxyConfig.load("livemark.cfg");
        config.setProxyEnabled(true);
        proxyPort = freePort();
        config.setInt(proxyPort, "garvivel.proxy.port");
        config.setInt(freePort(), "garvivel.proxy.https.port");
        config.setInt(freePort(), "garvivel.admin.port");
        service = new Service(config);
        service.start();
        manager = service.getComponentManager();
        // Null when there is no active user; the first test asserts it is set.
        user = manager.getComponent(FilteringService.class).currentUser();

        // ProxyServer's chain from the first handler after the licence gate on
        FilterModeDelegate handler = new FilterModeDelegate(null, manager);
        // The content-type delegate wraps the filter-mode handler only when the service attribute
        // says so.
        Mapper<HttpMessage2, ProxyHandler> delegate = (Boolean) manager.getAttribute(ContentTypeDelegate.CONTENT_TYPE_FILTER)
                ? new ContentTypeDelegate(handler, manager) : handler;
        // From the outside in: FirstResultHandler, ClientFilterRouter, PolicyRouter,
        // WhitelistDelegate, UrlFilterRouter and then the delegate.
        licensedChain = new FirstResultHandler(new ClientFilterRouter(new PolicyRouter(new WhitelistDelegate(
                new UrlFilterRouter(delegate, manager), manager), manager), manager), manager);
    }

    @AfterClass
    public static void stopService() {
        // Shuts the service down before the origin server stops.
        if (service != null)
            service.shutdown(null);
        if (origin != null)
            origin.stop(0);
    }

    private static int freePort() throws IOException {
        // The socket is closed on return, so the port it got is free again for the caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static byte[] request(String path) {
        String host = "127.0.0.1:" + origin.getAddress().getPort();
        // An absolute URL in the request line, as a proxy receives it; Connection: close makes the
        // server end the stream so readAll can return.
        return ("GET http://" + host + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, so it only returns once the other side closes.
        for (int n; (n = in.read(buffer)) >= 0;)
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Asks the running proxy for the path on the origin server. */
    private static String viaProxy(String path) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request(path));
            return readAll(socket.getInputStream());
        }
    }

    /** Serves one request through a ProxyConnection on the chain behind the licence gate. */
    private static String behindLicence(String path) throws IOException {
        // The client connects and writes its request before accept, so the request already waits
        // in the socket when the ProxyConnection starts.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket("127.0.0.1", listener.getLocalPort())) {
            client.setSoTimeout(10000);
            client.getOutputStream().write(request(path));
            // run serves the request on the test thread; the reply is complete when it returns.
            new ProxyConnection(listener.accept(), manager, user, licensedChain).run();
            return readAll(client.getInputStream());
        }
    }

    private static HttpMessage2 message(String request) {
        // Parses a request from bytes without any socket, for tests that only call map.
        return new HttpMessage2(user, new BufferedInputStream(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))));
    }

    private static String page(String fileName) throws IOException {
        // Expected pages are the French resources, trimmed so whitespace at their ends does not
        // stop contains from matching.
        try (InputStream in = ErrorPages.class.getClassLoader().getResourceAsStream("resource/fr/" + fileName)) {
            return readAll(in).trim();
        }
    }

    @Test
    public void anUnlicensedInstallGetsTheLicencePage() throws Exception {
        assertNotNull("no active user", user);
        String reply = viaProxy("/page.html");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
        assertTrue(reply, reply.contains(page("page_invalid_license.html")));
        assertFalse(reply, reply.contains("origin page"));
    }

    @Test
    public void aPageIsRelayedWhenNoRuleApplies() throws Exception {
        String reply = behindLicence("/page.html");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        assertTrue(reply, reply.endsWith("<html><body>origin page /page.html</body></html>"));
    }

    @Test
    public void outsideTheAllowedHoursTheTimeExceededPageIsSent() throws Exception {
        TimeRestrictionManager schedules = manager.getComponent(TimeRestrictionManager.class);
        ScheduleSettings schedule = schedules.dataFor(user);
        // A day list built with false, which the proxy must treat as outside the allowed hours.
        schedule.setDayList(new ScheduleSettings.DayListDefault(false).produce());
        schedule.setUse(true);
        schedules.saveEntity(schedule);
        try {
            assertTrue(behindLicence("/page.html").contains(page("page_time_exceeded.html")));
        } finally {
            schedule.setUse(false);
            schedules.saveEntity(schedule);
        }
    }

    /** Gives the user a daily quota of one minute, of which elapsed ms are used. */
    private static ConnectionStats oneMinuteQuota(QuotaTracker quotas, long elapsed) {
        ConnectionStats quota = quotas.dataFor(user);
        // One minute for each of the seven days.
        quota.setValue(ConnectionStats.CONNECT_TIME_LIST, new ArrayList<Integer>(Collections.nCopies(7, 1)));
        quota.setElapsedTime(elapsed);
        quota.setUse(true);
        quotas.saveEntity(quota);
        return quota;
    }

    @Test
    public void onceTheDailyQuotaIsUsedUpTheQuotaPageIsSent() throws Exception {
        QuotaTracker quotas = manager.getComponent(QuotaTracker.class);
        // 120000 ms is two minutes, already over the one-minute quota.
        ConnectionStats quota = oneMinuteQuota(quotas, 120000L);
        try {
            assertTrue(behindLicence("/page.html").contains(page("page_quota_exceeded.html")));
        } finally {
            quota.setUse(false);
            quotas.saveEntity(quota);
        }
    }

    @Test
    public void browsingThroughTheProxyIsMeteredWhileABrowserRuns() throws Exception {
        QuotaTracker quotas = manager.getComponent(QuotaTracker.class);
        ConnectionStats quota = oneMinuteQuota(quotas, 0L);
        // a browser of the user at the console (the user running the tests)
        File browser = new File(Files.createTempDirectory("browser").toFile(), "firefox");
        // Copies /bin/sleep under a browser's file name, so a process of that name runs for 30
        // seconds as the test user.
        Files.copy(Paths.get("/bin/sleep"), browser.toPath());
        browser.setExecutable(true);
        Process running = new ProcessBuilder(browser.getPath(), "30").start();
        try {
            assertTrue(behindLicence("/page.html").contains("origin page"));
            // Polls at most 50 times 200 ms, ten seconds in all, for the elapsed time to rise
            // above zero.
            for (int i = 0; i < 50 && quotas.dataFor(user).getElapsedTime() == 0; i++)
                Thread.sleep(200);
            assertTrue(quotas.dataFor(user).getElapsedTime() > 0);
        } finally {
            running.destroy();
            browser.delete();
            // Clears the metered user on the quota thread so it stops counting for later tests.
            quotas.getTimeQuotaThread().setCurrentUser(null);
            quota.setUse(false);
            quotas.saveEntity(quota);
        }
    }

    @Test
    public void thePersonalListsBlockAndAllow() throws Exception {
        CustomListsManager lists = manager.getComponent(CustomListsManager.class);
        UrlFilterList list = lists.dataFor(user);
        // The patterns are regular expressions, so the dots of the host are escaped.
        String site = "http://127\\.0\\.0\\.1:" + origin.getAddress().getPort();
        list.addBlockedPattern(site + "/blocked.*");
        list.addAllowedPattern(site + "/allowed.*");
        list.setUse(true);
        lists.saveEntity(list);
        try {
            String reply = behindLicence("/blocked.html");
            assertTrue(reply, reply.contains(page("page_filtered.html")));
            assertFalse(reply, reply.contains("origin page"));
            assertTrue(behindLicence("/allowed.html").endsWith("origin page /allowed.html</body></html>"));
            // protection interrupted: nothing is filtered
            FilteringService filtering = manager.getComponent(FilteringService.class);
            FilterSettings settings = filtering.dataFor(user);
            // A nonzero unprotection duration switches filtering off for the user.
            settings.setUnprotectionDuration(600);
            filtering.saveEntity(settings);
            try {
                assertTrue(behindLicence("/blocked.html").endsWith("origin page /blocked.html</body></html>"));
            } finally {
                settings.setUnprotectionDuration(0);
                filtering.saveEntity(settings);
            }
        } finally {
            // Removes the two patterns as well as switching the list off.
            list.resetEntries();
            list.setUse(false);
            lists.saveEntity(list);
        }
    }

    @Test
    public void aBlockedDownloadGetsTheBlockedDownloadPage() throws Exception {
        DownloadBlockerManager downloads = manager.getComponent(DownloadBlockerManager.class);
        BlockDownSettings settings = downloads.dataFor(user);
        // Blocks the compressed and script groups; the page's @CONTENT_TYPE@ placeholder is
        // replaced by the extension of the blocked file.
        settings.setEntryBlocked(MimeTypes.compressedFiles, true);
        settings.setEntryBlocked(MimeTypes.scriptFiles, true);
        settings.setUse(true);
        downloads.saveEntity(settings);
        try {
            String reply = behindLicence("/archive.zip");
            assertTrue(reply, reply.contains(page("page_blocked_download.html").replace("@CONTENT_TYPE@", ".zip")));
            assertTrue(behindLicence("/page.html").contains("origin page"));
            assertTrue(behindLicence("/app.js").contains(page("page_blocked_download.html").replace("@CONTENT_TYPE@", ".js")));
            // the product's search hosts keep their scripts
            HttpMessage2 script = message("GET http://search.filter-service.example/app.js HTTP/1.1\r\n\r\n");
            // map only picks the handler; nothing is sent.
            assertTrue(licensedChain.map(script) instanceof SafeSearchHandler);
        } finally {
            settings.setEntryBlocked(MimeTypes.compressedFiles, false);
            settings.setEntryBlocked(MimeTypes.scriptFiles, false);
            settings.setUse(false);
            downloads.saveEntity(settings);
        }
    }

    @Test
    public void theWhiteListModeSendsUnlistedPagesToTheChildPortal() throws Exception {
        FilteringService filtering = manager.getComponent(FilteringService.class);
        FilterSettings settings = filtering.dataFor(user);
        settings.setFilterMode(FilterSettings.FilterMode.WHITE_LIST);
        filtering.saveEntity(settings);
        try {
            // In white-list mode an unlisted page gets the filtered-redirect page.
            assertTrue(behindLicence("/page.html").contains(page("page_filtered_redirect.html")));
            settings.setFilterMode(FilterSettings.FilterMode.NONE);
            filtering.saveEntity(settings);
            HttpMessage2 search = message("GET http://www.google.fr/search?hl=ar&q=\u062c\u0646\u0633 HTTP/1.1\r\n\r\n");
            // With mode NONE no handler in the chain claims the search.
            assertNull(licensedChain.map(search));
        } finally {
            // Restores DYNAMIC, the mode aGoogleSearchIsForcedToSafeSearch expects to find.
            settings.setFilterMode(FilterSettings.FilterMode.DYNAMIC);
            filtering.saveEntity(settings);
        }
    }

    @Test
    public void aGoogleSearchIsForcedToSafeSearch() throws Exception {
        FilteringService filtering = manager.getComponent(FilteringService.class);
        assertEquals(FilterSettings.FilterMode.DYNAMIC, filtering.dataFor(user).getFilterMode());
        HttpMessage2 message = message("GET http://www.google.fr/search?hl=ar&q=\u062c\u0646\u0633\u064a\u0629 HTTP/1.1\r\nHost: www.google.fr\r\n\r\n");
        ProxyHandler handler = licensedChain.map(message);
        // Handling the request rewrites the message in place rather than answering locally.
        handler.handleRequest(message);
        assertFalse(message.isLocalRequest());
        String sent = new String(message.getRawBytes(), StandardCharsets.UTF_8);
        // safe=on is appended after the existing query parameters, which stay as sent.
        assertTrue(sent, sent.startsWith("GET http://www.google.fr/search?hl=ar&q=\u062c\u0646\u0633\u064a\u0629&safe=on HTTP/1.1\r\n"));
    }

    @Test
    public void inDynamicModeAPornPageIsFilteredAndAnOrdinaryPageRelayed() throws Exception {
        // pages of ContentFilterTest: words from the shipped dictionary's porn list, and ordinary words
        String porn = "<html><head><title>Free nude webcam girls</title></head><body>"
                + "<p>Hot naked babes, erotic amateur videos and sexy lingerie. Adult fetish chat with busty strippers.</p>"
                + "</body></html>";
        String ordinary = "<html><head><title>City library opening hours</title></head><body>"
                + "<p>Welcome to the city library. The library is open every day of the week. Read our news about the "
                + "garden, the music room and the children books.</p></body></html>";
        // More specific contexts than /, so these paths get the test bodies.
        for (String[] served : new String[][] {{"/dynamic/porn.html", porn}, {"/dynamic/library.html", ordinary}})
            origin.createContext(served[0], exchange -> {
                byte[] body = served[1].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        FilteringService filtering = manager.getComponent(FilteringService.class);
        FilterSettings settings = filtering.dataFor(user);
        // Blocks only the porn category.
        CategorySet blocked = new CategorySet();
        blocked.add(Category.Porn);
        settings.setFilterMode(FilterSettings.FilterMode.DYNAMIC);
        settings.setCategories(blocked);
        filtering.saveEntity(settings);
        ReportingData report = manager.getComponent(ReportingService.class).dataFor(user);
        // Visits from earlier tests stay in the report, so only the entries added here are
        // checked.
        int visits = report.getEntries().size();
        try {
            String reply = behindLicence("/dynamic/porn.html");
            assertTrue(reply, reply.contains(page("page_filtered.html")));
            assertFalse(reply, reply.contains("naked"));
            reply = behindLicence("/dynamic/library.html");
            assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
            assertTrue(reply, reply.endsWith(ordinary));
            // each page is one visit, reported with the decision taken on its body
            List<ReportingData.ReportEntry> entries = new ArrayList<ReportingData.ReportEntry>(report.getEntries());
            assertEquals(visits + 2, entries.size());
            assertTrue(entries.get(visits).isBlocked());
            assertFalse(entries.get(visits + 1).isBlocked());
        } finally {
            // Resets to the full category set.
            settings.setCategories(CategorySet.createFull());
            filtering.saveEntity(settings);
            origin.removeContext("/dynamic/porn.html");
            origin.removeContext("/dynamic/library.html");
        }
    }

    @Test(timeout = 10000)
    public void aChunkedBodyEndsAtATerminatorSplitOverTwoReads() throws Exception {
        // the origin keeps the connection open after the last chunk: one more read would wait
        InputStream server = new SequenceInputStream(new SequenceInputStream(
                new ByteArrayInputStream("5\r\nhello\r\n0\r".getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayInputStream("\n\r\n".getBytes(StandardCharsets.US_ASCII))), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        // Any read past the first two streams fails, where an open connection
                        // would block.
                        throw new IOException("read past the last chunk");
                    }
                });
        // The terminator 0\r\n\r\n is split after 0\r; readBody must stop at the final empty line
        // without touching the third stream.
        assertEquals("5\r\nhello\r\n0\r\n\r\n", new String(HttpStreams.readBody(server, -1, true), StandardCharsets.US_ASCII));
    }
}
