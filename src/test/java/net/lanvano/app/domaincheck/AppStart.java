package net.lanvano.app.domaincheck;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.CenterServer;
import stubs.SiteServer;

/**
 * The start (see the README): runs the center and site stand-ins on loopback and MainActivity in
 * Robolectric, pointed at the stand-in center through its cached domain lists, and prints the app's log
 * and the reports the center receives. Ends when the splash goes, the no-route toast shows, or after 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        try (CenterServer center = new CenterServer(); SiteServer site = new SiteServer("xx4")) {
            String deadSite = WebEngine.deadUrl();
            center.centerDomains = List.of(center.url());
            center.siteDomains = List.of(deadSite, site.url());
            WebEngine engine = WebEngine.launch(center.url(), deadSite);
            engine.runUntil(() -> !engine.splashShown() || ShadowToast.getLatestToast() != null, 30_000);
            System.out.println(engine.splashShown() ? "splash still shown" : "splash removed: " + engine.webView.getUrl());
            System.out.println("reports received: " + center.reports);
        }
    }
}
