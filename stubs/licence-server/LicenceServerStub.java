import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server, for tries on a machine without one. It ALWAYS refuses: it
 * never returns a licence. Every request, whatever its path, is answered with 200 and a
 * properties text whose "error" (read by LicenseOptionPane) and "status" (shown by LicensePanel)
 * say that no licence is issued, so the program shows its own refusal.
 * <p>
 * It listens on 127.0.0.1 only, and also answers requests sent to it as an HTTP proxy (an
 * absolute URI in the request line), so the program can be pointed at it with its proxy setting
 * (Preferences &gt; Network Settings &gt; Manual, or -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT) while downloadLicenseUrl keeps its host.
 * <p>
 * Run: {@code java stubs/licence-server/LicenceServerStub.java PORT} (PORT 0 picks a free one);
 * it prints the port, then one line per request, and runs until stopped.
 */
public class LicenceServerStub {
    static final String REFUSAL = "No licence is issued by this stand-in licence server.";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenceServerStub::refuse);
        server.start();
        System.out.println("Licence server stand-in (always refuses) on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void refuse(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // Only the method, host and path are logged: the query carries the serial number and
        // e-mail address.
        System.out.println(exchange.getRequestMethod() + " " + (uri.getHost() != null ? uri.getHost() : "") + uri.getPath()
                + " -> refused");
        byte[] body = ("error=" + REFUSAL + "\nstatus=" + REFUSAL + "\n").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
