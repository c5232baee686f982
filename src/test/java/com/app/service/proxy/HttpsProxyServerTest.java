/*
 * Builds the service's components in one ComponentManager over a temporary H2 file and a
 * ProxyConfig. It then starts ProxyService on one port, and a second HttpsProxyServer on another
 * port whose pipelines lack the RequestFilterHandler. A local HTTP origin and an upper-casing echo
 * server act as targets for relayed requests and tunnels. The end-to-end tests send raw proxy
 * requests to one of the two ports. The other tests build ProxyRequest objects directly, change
 * one account's settings through a manager component and call a single filter. Everything is set
 * up once for the class, so settings saved by one test stay in the store for the tests that
 * follow.
 */
package com.app.service.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.filter.ExtensionFilter;
import com.app.filter.Filter;
import com.app.filter.GatewayFilter;
import com.app.filter.QuotaFilter;
import com.app.filter.TimeRangeFilter;
import com.app.mime.MimeTypes;
import com.app.service.proxy.handler.RequestFilterHandler;
import com.b.component.AttributeStore;
import com.b.component.ComponentManager;
import com.b.proxy.ProxyConfiguration;
import com.b.proxy.ProxyConstants;
import com.b.store.h2.ArchiveSettings;
import com.b.store.h2.EncryptedH2Database;
import com.b.store.h2.H2Database;
import com.framework.entity.persistence.PersistenceMapper;
import com.garvivel.product.Product;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.livemark.home.ProxyConfig;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.ProviderFactory;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.TimeQuotaService;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.ralmelix.livemark.service.ProductInfo;
import com.store.platform.ZonedClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The HTTPS proxy as the service starts it (ProxyService on the alternate address), over the
 * service's own components. No licence is registered, so the licence filter answers first; the
 * relay and the filters behind it are then tested below that gate.
 */
public class HttpsProxyServerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test; ProxyRequest and BehindLicenceServer get their components from it, and
     * its attribute store falls back to the ProxyConfig.
     */
    private static ComponentManager manager;
    /**
     * The port ProxyService is expected to listen on, passed as the last argument of
     * ProxyConfiguration.
     */
    private static int proxyPort;
    private static BehindLicenceServer behind;
    private static int behindPort;
    private static HttpServer origin;
    private static ServerSocket echo;
    /**
     * Counts the connections the echo server accepts, so a test can tell whether a CONNECT reached
     * it.
     */
    private static final AtomicInteger tunnels = new AtomicInteger();

    /** The pipeline HttpsProxyServer builds, started below its request filters (licence included). */
    static class BehindLicenceServer extends HttpsProxyServer {
        BehindLicenceServer(int port) {
            // Reads the shared manager, so this server can only be built after startService has
            // instantiated and started the components.
            super("127.0.0.1", port, manager);
        }

        @Override
        protected ChannelPipelineFactory createPipelineFactory(ClientSocketChannelFactory clientFactory) {
            final ChannelPipelineFactory built = super.createPipelineFactory(clientFactory);
            return new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    // Each channel first gets the complete pipeline. The RequestFilterHandler is
                    // then removed from it, so requests on this port skip that handler and are
                    // still relayed.
                    ChannelPipeline pipeline = built.getPipeline();
                    pipeline.remove(RequestFilterHandler.class);
                    return pipeline;
                }
            };
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        // The database file goes into the class's temporary folder; stopService clears the
        // property again.
        System.setProperty(H2Database.FILE_PROPERTY, new File(folder.getRoot(), "settings").getAbsolutePath());
        final ProxyConfig config = new ProxyConfig();
        manager = new ComponentManager(new AttributeStore() {
            @Override
            public Object getAttribute(String key) {
                // Attributes set on the manager take precedence. Any key not set there is looked
                // up in the ProxyConfig, so the config.setObject calls below reach the components
                // through the manager.
                Object result = super.getAttribute(key);
                return result != null ? result : config.getObject(key);
            }
        });
        manager.setAttribute(ProxyConfig.CLASS_NAME, config);
        manager.setAttribute(ProductInfo.ACCOUNT.getName(), "family@example.org");
        File blackList = folder.newFile("black.xol");
        // A one-line black list naming casino.example; the blacklisted-host test depends on this
        // entry.
        Files.write(blackList.toPath(), "casino.example 4\n".getBytes(StandardCharsets.US_ASCII));
        config.setObject(blackList.getAbsolutePath(), "home.list.garvivel.black");
        proxyPort = freePort();
        // The free port comes first and proxyPort second; awaitListening(proxyPort) below shows
        // that ProxyService is expected on the second port.
        manager.setAttribute(ProxyConstants.CONFIGURATION_PROPERTY,
                new ProxyConfiguration("127.0.0.1", freePort(), "127.0.0.1", proxyPort));

        manager.instantiateComponent(Product.class);
        manager.instantiateComponent(ZonedClock.class);
        manager.instantiateComponent(ProviderFactory.getProviderClass());
        manager.instantiateComponent(EncryptedH2Database.class);
        manager.instantiateComponent(ArchiveSettings.class);
        manager.instantiateComponent(PersistenceMapper.class);
        manager.instantiateComponent(UserRegistry.class);
        manager.instantiateComponent(TimeQuotaService.class);
        manager.instantiateComponent(UrlFilterService.class);
        manager.instantiateComponent(ErrorPages.class);
        manager.instantiateComponent(FilteringService.class);
        manager.instantiateComponent(QuotaTracker.class);
        manager.instantiateComponent(TimeRestrictionManager.class);
        manager.instantiateComponent(UpdatePreferences.class);
        manager.instantiateComponent(DownloadBlockerManager.class);
        manager.instantiateComponent(CustomListsManager.class);
        manager.instantiateComponent(ProxyService.class);
        manager.startAll();
        // awaitListening returns after the first successful connect. After 100 failed tries 50 ms
        // apart (about 5 seconds) it returns without error, so a server that never listens shows
        // up later as a failed test connection.
        awaitListening(proxyPort);
        behindPort = freePort();
        behind = new BehindLicenceServer(behindPort);
        new Thread(behind, "test proxy").start();
        awaitListening(behindPort);

        // Port 0 lets the system pick a free port; originUrl reads the port back from getAddress.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            // The body is "page " plus the request path, so a request for "/news" gets "page
            // /news".
            byte[] body = ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();

        // Bound to loopback with a backlog of 5 and a system-chosen port, which the tests read
        // through getLocalPort.
        echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    // Counted at accept time, before any byte is relayed, so a CONNECT that
                    // reached the echo server always shows in the counter.
                    tunnels.incrementAndGet();
                    Thread relay = new Thread(() -> {
                        try {
                            InputStream in = s.getInputStream();
                            OutputStream out = s.getOutputStream();
                            // Bytes are echoed upper-cased one at a time with a flush after each,
                            // so "tunnel\n" comes back at once as "TUNNEL\n".
                            for (int c; (c = in.read()) >= 0;) {
                                out.write(Character.toUpperCase(c));
                                out.flush();
                            }
                        } catch (IOException ignored) {
                        }
                    });
                    relay.setDaemon(true);
                    relay.start();
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so the accept loop does not keep the JVM alive; closing echo in
        // stopService makes accept throw, which ends the loop.
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        // Each resource is checked for null because startService may have failed before creating
        // it.
        if (behind != null)
            behind.stop();
        if (manager != null)
            manager.stopAll();
        if (origin != null)
            origin.stop(0);
        if (echo != null)
            echo.close();
        System.clearProperty(H2Database.FILE_PROPERTY);
    }

    private static int freePort() throws IOException {
        // The socket is closed before the port is returned, so the port is only free at that
        // moment and is not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void awaitListening(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    /** Sends the request and reads until the proxy closes, or until the text is seen. */
    private static String send(int port, String request, String until) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A timeout does not fail the call: it ends the reading and returns whatever has
            // arrived.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                // Reading stops when the proxy closes the connection. If until is given, it also
                // stops as soon as that text has arrived, which is needed when the proxy keeps the
                // connection open, as in the 502 request without Proxy-Connection: close.
                for (int n; (n = socket.getInputStream().read(buf)) > 0;) {
                    received.write(buf, 0, n);
                    // The whole buffer is decoded again after each read, so a marker split across
                    // two reads is still found.
                    String text = received.toString("UTF-8");
                    if (until != null && text.contains(until))
                        break;
                }
            } catch (SocketTimeoutException e) {
                // what arrived so far is returned
            }
            return received.toString("UTF-8");
        }
    }

    private String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    @Test
    public void unlicensedServiceAnswersWithTheInvalidLicencePage() throws Exception {
        // Proxy-Connection: close makes the proxy close after answering, so send can read to end
        // of stream with no marker.
        String response = send(proxyPort, "GET " + originUrl("/news") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Proxy-Connection: close\r\n\r\n", null);
        assertTrue(response, response.startsWith("HTTP/1.1 403 Forbidden"));
        String page = new String(manager.getComponent(ErrorPages.class).getExpiredInvalidPage().getContent(),
                StandardCharsets.UTF_8);
        assertTrue(response, response.endsWith(page));

        // A tunnel gets a bare 403 and the connection is closed.
        int before = tunnels.get();
        response = send(proxyPort, "CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n", null);
        assertTrue(response, response.startsWith("HTTP/1.1 403 Forbidden"));
        assertEquals(before, tunnels.get());
    }

    @Test
    public void behindTheLicenceGetIsRelayedConnectTunnelledAndAnUnknownHostIs502() throws Exception {
        // The same request on the port without the RequestFilterHandler reaches the origin.
        String response = send(behindPort, "GET " + originUrl("/news") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Proxy-Connection: close\r\n\r\n", null);
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK"));
        // The origin's body "page /news" must follow directly after the blank line that ends the
        // headers.
        assertTrue(response, response.endsWith("\r\n\r\npage /news"));

        try (Socket socket = new Socket("127.0.0.1", behindPort)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // The response head is read up to its blank line before any tunnel bytes are written,
            // so the 200 is consumed first.
            String head = readUntil(socket.getInputStream(), "\r\n\r\n");
            assertTrue(head, head.startsWith("HTTP/1.1 200 OK"));
            out.write("tunnel\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("TUNNEL\n", readUntil(socket.getInputStream(), "\n"));
        }

        // The reserved .invalid domain never resolves. The connection stays open, so reading stops
        // at the end of the response head.
        response = send(behindPort, "GET http://unknown-host.invalid/ HTTP/1.1\r\nHost: unknown-host.invalid\r\n\r\n",
                "\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 502 Bad Gateway"));
    }

    @Test
    public void behindTheLicenceABlackListedHostOfABlockedCategoryGetsTheFilteredPage() throws Exception {
        // The request goes to the port without the RequestFilterHandler, and the www host under
        // the listed casino.example is still answered with 403 and the filtered page.
        String response = send(behindPort, "GET http://www.casino.example/ HTTP/1.1\r\nHost: www.casino.example\r\n"
                + "Proxy-Connection: close\r\n\r\n", null);
        assertTrue(response, response.startsWith("HTTP/1.1 403 Forbidden"));
        String page = new String(manager.getComponent(ErrorPages.class).getFilteredPage().getContent(),
                StandardCharsets.UTF_8);
        assertTrue(response, response.endsWith(page));
    }

    private static String readUntil(InputStream in, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads one byte at a time, so nothing after the marker is consumed. Each byte is cast to
        // a char, which suits ASCII only; at end of stream it returns what it has read so far.
        while (!text.toString().endsWith(end)) {
            int c = in.read();
            if (c < 0)
                break;
            text.append((char) c);
        }
        return text.toString();
    }

    private ProxyRequest request(String url) throws Exception {
        // Builds a GET ProxyRequest over the shared manager with no network traffic, so a single
        // filter can be called on it directly.
        return new ProxyRequest(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, url), manager);
    }

    @Test
    public void behindTheLicenceAnExecutableDownloadIsBlocked() throws Exception {
        ProxyRequest request = request(originUrl("/setup.exe"));
        UserAccount user = request.getAccount();
        DownloadBlockerManager downloads = manager.getComponent(DownloadBlockerManager.class);
        // Enables download blocking for the request's account and blocks only the entries whose
        // file type is the executable group.
        BlockDownSettings settings = downloads.dataFor(user);
        settings.setUse(true);
        for (BlockDownSettings.BlockDownEntry entry : settings.getBlockDownEntries())
            entry.setBlocked(MimeTypes.executableGroup.equals(entry.getFileType()));
        // Saved through the manager component so that the filter, which reads the stored settings,
        // sees the change.
        downloads.saveEntity(settings);

        ExtensionFilter filter = new ExtensionFilter();
        assertEquals(Filter.Result.BLOCKED, filter.filter(request.getRequest(), request));
        assertEquals(manager.getComponent(ErrorPages.class).getBlockedDownloadPage(), request.getBlockPage().responseType);

        ProxyRequest page = request(originUrl("/setup.html"));
        // Same host, but an .html path passes, so the block depends on the file type taken from
        // the path.
        assertEquals(Filter.Result.OK, filter.filter(page.getRequest(), page));
    }

    @Test
    public void behindTheLicenceAPageOutsideTheAllowedHoursIsBlocked() throws Exception {
        ProxyRequest request = request(originUrl("/news"));
        TimeRestrictionManager times = manager.getComponent(TimeRestrictionManager.class);
        ScheduleSettings schedule = times.dataFor(request.getAccount());
        schedule.setUse(true);
        // Every slot in every day's list is set to false, so whatever time the test runs at falls
        // outside the allowed schedule.
        for (List<Boolean> day : schedule.getDayList())
            Collections.fill(day, false);
        times.saveEntity(schedule);

        assertEquals(Filter.Result.BLOCKED, new TimeRangeFilter().filter(request.getRequest(), request));
        assertEquals(manager.getComponent(ErrorPages.class).getTimeExceededPage(), request.getBlockPage().responseType);
    }

    @Test
    public void behindTheLicenceTheCustomListsAllowOrBlockAndATunnelMatchesAnHttpRule() throws Exception {
        ProxyRequest tunnel = new ProxyRequest(
                new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, "www.blocked.com:443"), manager);
        CustomListsManager lists = manager.getComponent(CustomListsManager.class);
        UrlFilterList list = lists.dataFor(tunnel.getAccount());
        list.setUse(true);
        list.addBlockedDomain("http://blocked.com");
        list.addAllowedDomain("allowed.com");
        lists.saveEntity(list);

        GatewayFilter filter = new GatewayFilter();
        assertEquals(Filter.Result.BLOCKED, filter.filter(tunnel.getRequest(), tunnel));
        assertEquals(manager.getComponent(ErrorPages.class).getFilteredPage(), tunnel.getBlockPage().responseType);
        ProxyRequest allowed = request("http://www.allowed.com/news");
        // A subdomain of an allowed domain gets BYPASS, while the unlisted other.com gets OK.
        assertEquals(Filter.Result.BYPASS, filter.filter(allowed.getRequest(), allowed));
        ProxyRequest other = request("http://other.com/");
        assertEquals(Filter.Result.OK, filter.filter(other.getRequest(), other));
    }

    @Test
    public void behindTheLicenceAUsedUpDailyQuotaIsBlocked() throws Exception {
        ProxyRequest request = request(originUrl("/news"));
        QuotaTracker quotas = manager.getComponent(QuotaTracker.class);
        ConnectionStats stats = quotas.dataFor(request.getAccount());
        stats.setUse(true);
        // Every value in the connect-time list is set to 0, which leaves no quota for today.
        Collections.fill(stats.getConnectTimeList(), 0);
        quotas.saveEntity(stats);

        assertEquals(Filter.Result.BLOCKED, new QuotaFilter().filter(request.getRequest(), request));
        assertEquals(manager.getComponent(ErrorPages.class).getQuotaExceededPage(), request.getBlockPage().responseType);
    }
}
