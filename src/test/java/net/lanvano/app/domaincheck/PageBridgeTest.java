/*
 * Exercises the page-facing parts of MainActivity: the StorageBridge and SecurityBridge JavaScript
 * interfaces, the scripts injected as a page starts and finishes, and the chrome client's
 * new-window and file-chooser handling. Setup launches against dead center and site URLs and waits
 * for the no-route toast, so no fetch or page load is still pending when a test begins. Tests then
 * call bridge methods by reflection and client callbacks by hand. They read the results from
 * SharedPreferences, the last evaluated JavaScript and the intents started on the activity.
 */
package net.lanvano.app.domaincheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private WebEngine engine;
    private ShadowWebView webView;

    /** Launches against dead servers and waits for the no-route toast, so that the app is at rest. */
    @Before
    public void launch() throws Exception {
        engine = WebEngine.launch(WebEngine.deadUrl(), WebEngine.deadUrl());
        assertTrue(engine.runUntil(() -> ShadowToast.getLatestToast() != null, 20_000));
        webView = shadowOf(engine.webView);
    }

    /**
     * Calls the first public method with this name, whatever its parameter types, so an overloaded
     * name would take whichever getMethods lists first; setAccessible lets the call through even
     * when the bridge's class itself is not public.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void storageBridgeKeepsPrefixedValues() throws Exception {
        Object storage = webView.getJavascriptInterface("StorageBridge");
        SharedPreferences prefs = engine.activity.getSharedPreferences("StorageProxyPrefs", Context.MODE_PRIVATE);
        // Values are stored in StorageProxyPrefs under the key with an "xx4_" prefix and read back
        // through the unprefixed key.
        call(storage, "setItem", "user", "{\"id\":1}");
        assertEquals("{\"id\":1}", prefs.getString("xx4_user", null));
        assertEquals("{\"id\":1}", call(storage, "getItem", "user"));
        // An empty or a null key stores nothing, so only the one prefixed entry remains.
        call(storage, "setItem", "", "x");
        call(storage, "setItem", null, "x");
        assertEquals(1, prefs.getAll().size());
        assertNull(call(storage, "getItem", ""));
        // After a null value is set, getItem returns null for that key.
        call(storage, "setItem", "user", null);
        assertNull(call(storage, "getItem", "user"));
        call(storage, "setItem", "user", "a");
        // removeItem deletes the entry, leaving the prefs empty.
        call(storage, "removeItem", "user");
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pageGetsSafeAreaStorageProxyAndDeviceId() throws Exception {
        // At xhdpi the density is 2; the insets are a 48 px status bar, a 96 px navigation bar and
        // a cutout reaching 120 px down from the top.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96))
                .setDisplayCutout(new DisplayCutoutCompat(new Rect(0, 120, 0, 0), null))
                .build();
        ViewCompat.dispatchApplyWindowInsets(engine.root, insets);
        // The safe area is top and bottom in dp: 60 is the 120 px cutout divided by 2, and 48 is
        // the 96 px navigation bar divided by 2; the 48 px status bar does not set the top here.
        assertEquals("60,48", call(webView.getJavascriptInterface("SecurityBridge"), "getSafeArea"));
        // The root's bottom padding keeps the raw 96 px, so the WebView inside it sits above the
        // navigation bar.
        assertEquals(96, engine.root.getPaddingBottom());

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Idling first clears tasks posted earlier, so each runOneTask below runs one task posted
        // by onPageStarted, in posting order.
        looper.idle();
        webView.getWebViewClient().onPageStarted(engine.webView, "http://site.invalid/", null);
        looper.runOneTask();
        // The three scripts come in this order: the safe area callback with the same 60,48, then
        // the storageProxy object, then the device id callback.
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.onSafeAreaReady(60,48)"));
        looper.runOneTask();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.storageProxy=new"));
        looper.runOneTask();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.onDeviceIdReady('"));
        webView.getWebViewClient().onPageFinished(engine.webView, "http://site.invalid/");
        // onPageFinished sends the device id again as a window message; in this test it is
        // UNKNOWN_DEVICE.
        assertEquals("window.postMessage({\"type\":\"DEVICE_ID_NOTIFICATION\",\"deviceId\":\"UNKNOWN_DEVICE\"}, '*');",
                webView.getLastEvaluatedJavascript());
    }

    @Test
    public void newWindowOpensOutsideTheApp() {
        WebChromeClient chrome = webView.getWebChromeClient();
        // With a tapped link as the hit test result, onCreateWindow hands the link's URL to
        // another app with ACTION_VIEW and returns false, so no window is created.
        webView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://a.invalid/"));
        assertFalse(chrome.onCreateWindow(engine.webView, false, true, null));
        Intent opened = shadowOf(engine.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://a.invalid/", opened.getDataString());

        // With no link URL to read, the app accepts the window with true and gives the transport a
        // new WebView whose client sends any URL it is asked to load outside the app, again by
        // ACTION_VIEW.
        webView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        WebView.WebViewTransport transport = engine.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(engine.webView, false, true, message));
        assertTrue(shadowOf(transport.getWebView()).getWebViewClient()
                .shouldOverrideUrlLoading(transport.getWebView(), WebEngine.request("http://b.invalid/")));
        assertEquals("http://b.invalid/", shadowOf(engine.activity).getNextStartedActivity().getDataString());

        // From here Robolectric makes startActivity throw when nothing resolves the intent, as for
        // the nohandler scheme; both paths still return as before, so the failure is caught inside
        // the app.
        shadowOf(engine.activity.getApplication()).checkActivities(true);
        webView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "nohandler:a"));
        assertFalse(chrome.onCreateWindow(engine.webView, false, true, null));
        assertTrue(shadowOf(transport.getWebView()).getWebViewClient()
                .shouldOverrideUrlLoading(transport.getWebView(), WebEngine.request("nohandler:b")));
    }

    @Test
    public void fileChooserHandsThePagePickedUrisOrNull() {
        List<Uri[]> told = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // Three chooser rounds: a single Uri in the data, two Uris in the ClipData, and a cancel
        // with no intent.
        Uri a = Uri.parse("content://files/a");
        Uri b = Uri.parse("content://files/b");
        ClipData both = ClipData.newRawUri("", a);
        both.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(both);
        Intent[] results = {new Intent().setData(a), picked, null};
        for (Intent data : results) {
            // Each round starts an ACTION_GET_CONTENT intent for a result, and receiveResult
            // delivers the answer through the activity to the page's callback.
            assertTrue(webView.getWebChromeClient().onShowFileChooser(engine.webView, told::add, params));
            Intent chooser = shadowOf(engine.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(engine.activity).receiveResult(chooser, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
        assertArrayEquals(new Uri[] {a}, told.get(0));
        assertArrayEquals(new Uri[] {a, b}, told.get(1));
        // A cancel hands the page null rather than an empty array.
        assertNull(told.get(2));

        shadowOf(engine.activity.getApplication()).checkActivities(true);
        // With no activity able to pick files, the chooser is refused with false and a toast is
        // shown.
        assertFalse(webView.getWebChromeClient().onShowFileChooser(engine.webView, told::add, params));
        assertEquals("File Selector Not Exists", ShadowToast.getTextOfLatestToast());
    }
}
