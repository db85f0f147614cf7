package net.lanvano.app.domaincheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the web engine's part for MainActivity under Robolectric, whose WebView renders nothing: each URL that
 * the app loads is fetched with the headers the app gave, the page-load callbacks fire, and the page's call
 * to SecurityBridge.verifyToken is made. Everything else is the app's own code.
 */
final class WebEngine {
    private static final Pattern VERIFY_CALL = Pattern.compile("SecurityBridge\\.verifyToken\\(\"([^\"]*)\"\\)");

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final FrameLayout root;
    final WebView webView;
    /** Whether pages make their verifyToken call; off, the page stays silent. */
    boolean callBridge = true;
    private Map<String, String> served;

    private WebEngine(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
    }

    /** Launches MainActivity with these cached domain lists in its DomainCachePrefs. */
    static WebEngine launch(String centerDomains, String siteDomains) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DomainCachePrefs", Context.MODE_PRIVATE).edit()
                .putString("cached_center_domains", centerDomains)
                .putString("cached_site_domains", siteDomains)
                .commit();
        return new WebEngine(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** A loopback URL where nothing listens. */
    static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** A navigation request as the engine hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebEngine.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    boolean splashShown() {
        return root.getChildCount() > 1;
    }

    /** Runs the main looper in step with real time until done holds or maxMillis pass; says whether it held. */
    boolean runUntil(BooleanSupplier done, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            ShadowWebView shadow = shadowOf(webView);
            if (shadow.getLastAdditionalHttpHeaders() != null && shadow.getLastAdditionalHttpHeaders() != served) {
                served = shadow.getLastAdditionalHttpHeaders();
                load(shadow.getLastLoadedUrl(), served);
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void load(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        Matcher call = VERIFY_CALL.matcher(page);
        if (callBridge && call.find()) {
            verifyToken(call.group(1));
        }
    }

    void verifyToken(String token) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("SecurityBridge");
        Method verify = bridge.getClass().getMethod("verifyToken", String.class);
        verify.setAccessible(true);
        verify.invoke(bridge, token);
    }
}
