/*
 * Stand-in for the vendor's licence and registration server (ProductBase.getServerUrl():
 * services/register.php, services/getNewLicense.php, getWebAccount.php). It listens on this
 * machine only and refuses every request with 403 Forbidden: it registers nothing, renews
 * nothing and never answers that a licence is valid. Its replies carry a Date header, which the
 * service's clock reads when the shipped livemark.cfg points garvivel.time.url here too.
 *
 * Run: java stubs/licence-server/LicenceServer.java [port]   (default port 25700, the one the
 * shipped livemark.cfg points garvivel.server.url at)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25700;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "refused".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in refusing on 127.0.0.1:" + port);
    }
}
