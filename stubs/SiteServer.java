// Stand-in for the site servers that the app shows, which can't be had here: a JDK HTTP server on loopback.
// HEAD answers 200 with a session cookie; GET answers a page whose script hands SecurityBridge.verifyToken a
// token sealed under the security token key with the IV of the request's Authorization header, as
// MainActivity opens it; a request without that header gets a page without the call.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class SiteServer implements AutoCloseable {
    private static final byte[] TOKEN_KEY = "YOUR_SECURITY_TOKEN_AES_KEY_HERE".getBytes(StandardCharsets.UTF_8);

    private final String code;
    private final HttpServer server;

    /** A site whose tokens carry this app code. */
    public SiteServer(String code) throws IOException {
        this.code = code;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** URL-safe Base64 of the sealed JSON array [time, code], under the IV that the header carries. */
    public static String token(String authorization, String code) {
        byte[] iv = Base64.getUrlDecoder().decode(authorization);
        String payload = "[" + System.currentTimeMillis() + ",\"" + code + "\"]";
        return Base64.getUrlEncoder().withoutPadding().encodeToString(CenterServer.seal(TOKEN_KEY, iv, payload));
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String script = authorization == null ? ""
                : "<script>SecurityBridge.verifyToken(\"" + token(authorization, code) + "\");</script>";
        CenterServer.send(exchange, 200, "<html><body>site " + url() + script + "</body></html>");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
