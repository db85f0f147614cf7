/*
 * Checks MainActivity on its own through Robolectric.setupActivity, with no domain cache seeded
 * and no servers started. It covers the view tree it builds, the bridges it registers, and how the
 * back key is split between the WebView's history and finishing the activity.
 */
package net.lanvano.app.domaincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import brand.app.webview.shell.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSplashOverWebViewWithBridges() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The content view's first child is the app's root FrameLayout, holding the WebView at
        // index 0 and the splash ImageView above it at index 1.
        FrameLayout root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView webView = shadowOf((WebView) root.getChildAt(0));
        ImageView splash = (ImageView) root.getChildAt(1);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertNotNull(webView.getJavascriptInterface("SecurityBridge"));
        assertNotNull(webView.getJavascriptInterface("StorageBridge"));
        // Logged during setup, so the fetch starts as part of launching the activity.
        assertTrue(ShadowLog.getLogsForTag("WebViewDomainCheck").stream().anyMatch(l -> l.msg.equals("fetch start...")));
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView webView = shadowOf((WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
        // With history, back becomes one goBack on the WebView and the activity stays; without
        // history, the activity finishes.
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
