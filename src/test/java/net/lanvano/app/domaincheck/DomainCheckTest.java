/*
 * Runs MainActivity end to end through WebEngine against a loopback CenterServer and an "xx4"
 * SiteServer. It checks how domain lists are fetched and cached, how failed sites are reported and
 * how page tokens are checked. Each test gets fresh servers whose center hands out only itself as
 * a center and only that site. WebEngine.launch seeds the cached lists the app starts from, and
 * runUntil drives the main looper until the splash goes, a toast shows or a report arrives.
 * Reports are the JSON bodies, with domain and status fields, that the center received.
 */
package net.lanvano.app.domaincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.CenterServer;
import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class DomainCheckTest {
    private CenterServer center;
    private SiteServer site;

    /**
     * The center's lists are set before any launch; tests that need other lists overwrite
     * siteDomains or centerDomains before calling WebEngine.launch.
     */
    @Before
    public void startServers() throws Exception {
        center = new CenterServer();
        site = new SiteServer("xx4");
        center.centerDomains = List.of(center.url());
        center.siteDomains = List.of(site.url());
    }

    /**
     * Stopping both servers frees their ports, and the next test gets new servers with an empty
     * report list.
     */
    @After
    public void stopServers() {
        center.close();
        site.close();
    }

    /**
     * Fails unless exactly one report arrived, then parses it; tests that call it twice recheck
     * the count each time, so a second report arriving in between would also fail them.
     */
    private JSONObject onlyReport() throws Exception {
        assertEquals(1, center.reports.size());
        return new JSONObject(center.reports.get(0));
    }

    @Test
    public void listsComeFromTheNextCenterWhenOneIsDeadAndAreSaved() throws Exception {
        // The cached center list is comma-separated and starts with a dead port, so the lists can
        // only come from the second entry; the cached site is dead too, so the splash only goes if
        // the fetched site list was used.
        WebEngine engine = WebEngine.launch(WebEngine.deadUrl() + "," + center.url(), WebEngine.deadUrl());
        assertTrue(engine.runUntil(() -> !engine.splashShown(), 20_000));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DomainCachePrefs", Context.MODE_PRIVATE);
        // With one entry in each fetched list, the saved strings are just the center's URL and the
        // site's URL.
        assertEquals(center.url(), prefs.getString("cached_center_domains", ""));
        assertEquals(site.url(), prefs.getString("cached_site_domains", ""));
    }

    @Test
    public void deadSiteIsReportedToTheNextCenterAndTheLiveOneLoaded() throws Exception {
        String deadSite = WebEngine.deadUrl();
        // A dead center comes first in the fetched list, so the report for the dead site has to
        // reach the live center after it.
        center.centerDomains = List.of(WebEngine.deadUrl(), center.url());
        center.siteDomains = List.of(deadSite, site.url());
        // Only the dead site is cached; the live site is known only from the center's answer.
        WebEngine engine = WebEngine.launch(center.url(), deadSite);
        assertTrue(engine.runUntil(() -> !engine.splashShown(), 20_000));
        JSONObject report = onlyReport();
        assertEquals(deadSite, report.getString("domain"));
        // A site that refuses the connection is reported with status 0, unlike the status 1 of the
        // token tests.
        assertEquals(0, report.getInt("status"));
        assertEquals(site.url(), engine.webView.getUrl());
        // SiteServer sets a session cookie only when answering HEAD, so this shows the cookie from
        // that answer reached the WebView's cookie store.
        assertTrue(CookieManager.getInstance().getCookie(site.url()).startsWith("session="));
    }

    @Test
    public void linkInsideThePageIsLoadedWithTheCurrentAuthorization() throws Exception {
        WebEngine engine = WebEngine.launch(center.url(), site.url());
        assertTrue(engine.runUntil(() -> !engine.splashShown(), 20_000));
        ShadowWebView webView = shadowOf(engine.webView);
        String authorization = webView.getLastAdditionalHttpHeaders().get("Authorization");
        // SiteServer decodes this header as URL-safe Base64 to get the GCM IV: 16 characters give
        // 16 / 4 * 3 = 12 bytes.
        assertEquals(16, authorization.length());
        // True means the app took over the navigation and loaded the link itself, which is why the
        // next two checks see a new load.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(engine.webView, WebEngine.request(site.url() + "/next")));
        assertEquals(site.url() + "/next", webView.getLastLoadedUrl());
        assertEquals(authorization, webView.getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void tokenForAnotherCodeIsReportedAndTheNextSiteTried() throws Exception {
        // The xx5 site seals its tokens with code xx5 while the live site is xx4, so the first
        // site's token is rejected and the xx4 site is tried next.
        try (SiteServer other = new SiteServer("xx5")) {
            center.siteDomains = List.of(other.url(), site.url());
            WebEngine engine = WebEngine.launch(center.url(), other.url());
            assertTrue(engine.runUntil(() -> !engine.splashShown(), 20_000));
            assertEquals(other.url(), onlyReport().getString("domain"));
            assertEquals(1, onlyReport().getInt("status"));
        }
    }

    @Test
    public void tokenMustBeSealedWithTheCurrentIv() throws Exception {
        // The same site twice, so that after the first load is rejected the app still has an entry
        // to try.
        center.siteDomains = List.of(site.url(), site.url());
        WebEngine engine = WebEngine.launch(center.url(), site.url());
        // With the bridge call off, the page's genuine token is never delivered; the test hands in
        // its own token, sealed for the right code but under a random 12-byte IV instead of the
        // one in the Authorization header.
        engine.callBridge = false;
        assertTrue(engine.runUntil(() -> engine.webView.getUrl() != null, 20_000));
        byte[] otherIv = new byte[12];
        new SecureRandom().nextBytes(otherIv);
        engine.verifyToken(SiteServer.token(Base64.getUrlEncoder().encodeToString(otherIv), "xx4"));
        // Turning the call back on lets the second entry succeed, so the splash goes and exactly
        // one report, with status 1, remains.
        engine.callBridge = true;
        assertTrue(engine.runUntil(() -> !engine.splashShown(), 20_000));
        assertEquals(1, onlyReport().getInt("status"));
    }

    @Test
    public void pageWithoutTokenIsReportedAfterThreeSecondsThenNoRouteIsShown() throws Exception {
        WebEngine engine = WebEngine.launch(center.url(), site.url());
        // No page ever calls verifyToken, so the only site is reported with status 1 and no entry
        // is left to try.
        engine.callBridge = false;
        assertTrue(engine.runUntil(() -> ShadowToast.getLatestToast() != null && !center.reports.isEmpty(), 20_000));
        assertEquals(site.url(), onlyReport().getString("domain"));
        assertEquals(1, onlyReport().getInt("status"));
        assertEquals("没有可用的线路,请检查您的网络连线状态！", ShadowToast.getTextOfLatestToast());
        // The splash stays up because no site was accepted.
        assertTrue(engine.splashShown());
    }

    @Test
    public void leavingWhileTheCenterFetchOrThePageTimeoutIsPendingDoesNotCrash() throws Exception {
        WebEngine fetching;
        // A listening socket that never accepts, so the center fetch connects and then waits for
        // an answer that never comes while the activity is destroyed; the socket closes when the
        // block ends.
        try (ServerSocket silentCenter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            fetching = WebEngine.launch("http://127.0.0.1:" + silentCenter.getLocalPort(), WebEngine.deadUrl());
            fetching.controller.destroy();
        }
        // Waiting for this log line under the app's tag shows the fetch ran to its end after
        // destroy without an exception.
        assertTrue(fetching.runUntil(() -> ShadowLog.getLogsForTag("WebViewDomainCheck").stream()
                .anyMatch(log -> log.msg.contains("API 輪詢結束")), 20_000));

        WebEngine timing = WebEngine.launch(center.url(), site.url());
        // The page loads but never calls the bridge, so the app is still waiting on that page when
        // the activity is destroyed.
        timing.callBridge = false;
        assertTrue(timing.runUntil(() -> timing.webView.getUrl() != null, 20_000));
        timing.controller.destroy();
        // Four seconds of looper time run whatever the app posted with a delay up to that long;
        // the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
