// Stand-in for the app's center servers, which can't be had here: a JDK HTTP server on loopback that hands
// out the domain lists of its settings, sealed as MainActivity.decryptCenterData opens them, and keeps and
// prints the failure reports that it is sent.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CenterServer implements AutoCloseable {
    private static final byte[] KEY = "YOUR_CENTER_DATA_AES_KEY".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "YOUR_CENTER_DATA_GCM_IV".getBytes(StandardCharsets.UTF_8);

    /** The lists that GET /index/index hands out. */
    public volatile List<String> centerDomains = List.of();
    public volatile List<String> siteDomains = List.of();
    /** The JSON bodies that POST /index/report received. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public CenterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index/index", this::domains);
        server.createContext("/index/report", this::report);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void domains(HttpExchange exchange) throws IOException {
        String lists = "{\"center_domain\":" + json(centerDomains) + ",\"site_domain\":" + json(siteDomains) + "}";
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(seal(KEY, IV, lists));
        send(exchange, 200, "{\"status\":true,\"data\":{\"data\":\"" + token + "\"}}");
    }

    private void report(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reports.add(body);
        System.out.println("center " + url() + " received report: " + body);
        send(exchange, 200, "{\"status\":true}");
    }

    private static String json(List<String> list) {
        return list.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(",", "[", "]"));
    }

    /** AES/GCM with a 128-bit tag: the ciphertext with the tag after it. */
    static byte[] seal(byte[] key, byte[] iv, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
