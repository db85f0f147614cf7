/*
 * Shows a full-screen WebView under a splash image and picks a working site domain before showing
 * it. onCreate loads the domain lists, from the cache or from BuildConfig. It then asks each
 * center server in turn, on the single worker thread, for fresh encrypted lists. Whether that
 * succeeds or every server fails, startSiteDomainCheck probes the site domains one by one with
 * HEAD requests. The first site that returns 200 is loaded with a fresh random Authorization
 * value. The page must then call SecurityBridge.verifyToken with a token that decrypts under that
 * value, within 3 seconds of the page finishing, or the site is reported to a center server and
 * the next site is tried. Both indices only move forward, and work crosses between the worker
 * thread and the main thread through mainHandler.
 */
package net.lanvano.app.domaincheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import brand.app.webview.shell.R;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSource;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "WebViewDomainCheck";
    /**
     * SharedPreferences file behind the page-facing StorageBridge; every key in it carries the
     * "xx4_" prefix added by the bridge methods.
     */
    private static final String STORAGE_PREF_NAME = "StorageProxyPrefs";
    /**
     * Holds the two domain lists as comma-joined strings under the keys below; saveDomainsToLocal
     * writes them and initDomainData reads them back.
     */
    private static final String PREF_NAME = "DomainCachePrefs";
    private static final String KEY_CENTER_DOMAINS = "cached_center_domains";
    private static final String KEY_SITE_DOMAINS = "cached_site_domains";

    private WebView webView;
    private FrameLayout rootLayout;
    private ImageView splashImageView;

    /**
     * Every WebView or UI action that starts on the worker thread or the JavaScript bridge thread
     * is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 單一工作執行緒；畫面銷毀(shutdown)後才送來的工作直接捨棄
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Base client for all requests; each request method derives its own client with newBuilder,
     * which in OkHttp shares this client's connection pool and dispatcher.
     */
    private final OkHttpClient okHttpClient;

    {
        // The 10 second connect and read timeouts bound each probe, fetch and report attempt
        // before the code moves to the next server or site.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        okHttpClient = clientBuilder.build();
    }

    /**
     * Arrays assigned by initDomainData; currentCenterIndex and currentSiteIndex index into them.
     */
    private String[] centerDomains;
    private String[] siteDomains;

    /**
     * Safe-area insets in density-independent pixels. They are volatile because
     * SecurityBridge.getSafeArea reads them on the JavaScript bridge thread while
     * applyWindowInsets writes them on the main thread.
     */
    private volatile int safeTop = 0;
    private volatile int safeBottom = 0;

    /**
     * Position in centerDomains for the domain-list fetch; it is raised by one after each failed
     * center server.
     */
    private int currentCenterIndex = 0;
    /**
     * Next site to probe; it is raised after every failed probe, timeout or failed verification
     * and never lowered, so once it passes the end only the "no route" toast is shown.
     */
    private int currentSiteIndex = 0;
    /**
     * URL-safe Base64 of 12 random bytes, replaced on every loadUrlWithAuth call. It is sent as
     * the Authorization header and verifyToken decodes it again as the AES-GCM nonce. It is empty
     * until the first authorised load.
     */
    private String currentSafeBase64IV = "";

    /**
     * Pending WebView file-chooser callback; it holds at most one at a time and is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Registered at field initialisation because registerForActivityResult has to be called before
     * the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::handleFileChooserResult
    );

    /**
     * The single pending 3 second verification check armed in onPageFinished; verifyToken cancels
     * it.
     */
    private Runnable timeoutRunnable = null;
    /**
     * Set true only by a successful verifyToken and reset to false by startSiteDomainCheck for
     * each candidate site; while it is true, finished page loads arm no timeout.
     */
    private boolean isSecurityVerified = false;

    /**
     * Outcome of the latest pingDomain call, sent as httpStatus and errorMessage in failure
     * reports.
     */
    private int lastPingResponseCode = 0;
    private String lastPingErrorMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen library requires this call before super.onCreate.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Lets content draw behind the system bars; applyWindowInsets then pads only the bottom
        // and hands the top inset to the page instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setFitsSystemWindows(false);

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setFitsSystemWindows(false);
        initWebViewSettings();
        rootLayout.addView(webView);

        splashImageView = new ImageView(this);
        splashImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImageView.setFitsSystemWindows(false);
        // Added after the WebView, so it sits on top and hides the page until verifyToken succeeds
        // and removes it.
        splashImageView.setImageResource(R.drawable.splash);
        rootLayout.addView(splashImageView);

        setContentView(rootLayout);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this::applyWindowInsets);

        // Back walks the WebView history first and closes the activity only when no history is
        // left.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Must run before the fetch, which indexes into centerDomains.
        initDomainData();
        fetchLatestDomainsFromCenter();
    }

    /**
     * Top inset is the larger of the status bar and the display cutout (cutout only from API 28).
     * For example, a 72 px status bar, a 96 px cutout and density 3 give safeTop = 96 / 3 = 32.
     * When both insets are 0, nothing changes and earlier values stay. The insets are returned
     * unconsumed.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        int cutoutTop = (cutout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? cutout.getSafeInsetTop() : 0;
        int topInset = Math.max(statusBarInsets.top, cutoutTop);
        int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

        if (topInset > 0 || bottomInset > 0) {
            // Reassigns the WebView's own layout params, which requests a new layout pass after
            // the inset change.
            webView.setLayoutParams(webView.getLayoutParams());

            // Only the bottom is padded, so the page stays above the navigation bar but still
            // draws under the status bar.
            view.setPadding(0, 0, 0, bottomInset);

            float density = getResources().getDisplayMetrics().density;
            safeTop = (int) (topInset / density);
            safeBottom = (int) (bottomInset / density);
        }
        return insets;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        // ANDROID_ID can be null, in which case the page receives an empty string through
        // injectDeviceId.
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String finalDeviceId = deviceId != null ? deviceId : "";

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Blocks http subresources on https pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Together with the next line, lets window.open and target=_blank reach onCreateWindow
        // instead of replacing the current page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setTextZoom(100);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Exposed to page scripts as window.SecurityBridge; the page reports its token through it.
        webView.addJavascriptInterface(new SecurityBridge(this), "SecurityBridge");

        // Key-value store for the page, backed by SharedPreferences. A null or empty key reads as
        // null and makes writes and removes do nothing. setItem with a null value removes the
        // entry.
        final Object storageBridge = new Object() {
            @JavascriptInterface
            public String getItem(String key) {
                if (key == null || key.isEmpty()) {
                    return null;
                }
                SharedPreferences sp = getSharedPreferences(STORAGE_PREF_NAME, MODE_PRIVATE);
                Log.i(TAG, "storage get request : " + key);
                return sp.getString("xx4_" + key, null);
            }

            @JavascriptInterface
            public void setItem(String key, String value) {
                if (key == null || key.isEmpty()) {
                    return;
                }
                SharedPreferences sp = getSharedPreferences(STORAGE_PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                if (value == null) {
                    editor.remove("xx4_" + key);
                } else {
                    editor.putString("xx4_" + key, value);
                    Log.i(TAG, "storage set request : " + key + "=" + value);
                }
                editor.apply();
            }

            @JavascriptInterface
            public void removeItem(String key) {
                if (key == null || key.isEmpty()) {
                    return;
                }
                SharedPreferences sp = getSharedPreferences(STORAGE_PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("xx4_" + key);
                Log.i(TAG, "storage remove request : " + key);
                editor.apply();
            }
        };
        webView.addJavascriptInterface(storageBridge, "StorageBridge");

        // onCreateWindow first checks the hit-test target. A link under the touch is opened in an
        // external app and false is returned so no window is created. Otherwise a hidden WebView
        // is handed back to the engine, and its first navigation is redirected to an external app.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();

                if (data != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    try {
                        // Failures are ignored when no app can handle the link.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return false;
                }

                WebView newWebView = new WebView(MainActivity.this);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        return true;
                    }
                });

                // The transport in resultMsg receives the new WebView; sending the message lets
                // the engine load the requested page into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackValue, FileChooserParams fileChooserParams) {
                // A still-pending callback is answered with null before it is replaced, so the
                // earlier request is closed.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePathCallbackValue;
                Intent intent = fileChooserParams.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this, "File Selector Not Exists", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        // Drives page setup, the verification timeout and the Authorization header on navigations.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A JavaScript interface added now applies from the next page load; the posted
                // injections run after this callback returns, so every page gets the safe area,
                // the storage proxy and the device id.
                view.addJavascriptInterface(storageBridge, "StorageBridge");
                webView.post(MainActivity.this::injectSafeArea);
                webView.post(MainActivity.this::injectStorageProxy);
                webView.post(() -> injectDeviceId(finalDeviceId));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Arms one 3 second check per finished load while unverified, replacing any
                // earlier one. If a page finishes at time t and verifyToken has not cancelled the
                // check by t + 3 s, the site is reported with status 1, loading stops and the next
                // site is probed.
                if (!isSecurityVerified) {
                    if (timeoutRunnable != null) {
                        mainHandler.removeCallbacks(timeoutRunnable);
                    }

                    timeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!isSecurityVerified) {
                                Log.e(TAG, "🚨 [超時攔截] 網頁已載入完成，但 3 秒內未傳回驗證權權杖，疑似遭遇無響應劫持！啟動 status=1 報警");
                                reportDomainFailure(url, 1, 0);
                                webView.stopLoading();
                                currentSiteIndex++;
                                startSiteDomainCheck();
                            }
                        }
                    };
                    mainHandler.postDelayed(timeoutRunnable, 3000);
                }
                // Also tells the page the device id through a window message event, sent with the
                // "*" target origin; any failure here is ignored.
                try {
                    String androidId = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (androidId == null) {
                        androidId = "UNKNOWN_DEVICE";
                    }

                    JSONObject msgObj = new JSONObject();
                    msgObj.put("type", "DEVICE_ID_NOTIFICATION");
                    msgObj.put("deviceId", androidId);

                    String jsMessagePost = "window.postMessage(" + msgObj.toString() + ", '*');";

                    view.evaluateJavascript(jsMessagePost, null);
                } catch (Exception e) {
                }
            }

            // Every navigation in the main WebView is cancelled and reloaded with the current
            // Authorization value, so each page request carries the header that verifyToken later
            // uses as the nonce.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.addJavascriptInterface(storageBridge, "StorageBridge");
                Map<String, String> header = new HashMap<>();
                header.put("Authorization", currentSafeBase64IV);
                view.loadUrl(request.getUrl().toString(), header);
                return true;
            }
        });
    }

    /**
     * The cached lists are used only when both are non-empty; otherwise both come from
     * BuildConfig, so the two lists always come from the same source.
     */
    private void initDomainData() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String cachedCenter = prefs.getString(KEY_CENTER_DOMAINS, "");
        String cachedSites = prefs.getString(KEY_SITE_DOMAINS, "");

        if (!cachedCenter.isEmpty() && !cachedSites.isEmpty()) {
            centerDomains = cachedCenter.split(",");
            siteDomains = cachedSites.split(",");
        } else {
            centerDomains = BuildConfig.CENTERDOMAINS;
            siteDomains = BuildConfig.DOMAINS;
        }
    }

    private void fetchLatestDomainsFromCenter() {
        if (currentCenterIndex >= centerDomains.length) {
            Log.w(TAG, "❌ [API 輪詢結束] 所有中央伺服器均請求失敗，啟動降級機制！");
            startSiteDomainCheck();
            return;
        }

        String rawDomain = centerDomains[currentCenterIndex].trim();

        String base = (rawDomain.startsWith("http://") || rawDomain.startsWith("https://"))
                ? rawDomain : "https://" + rawDomain;

        String url = base + "/index/index?code=xx4";

        Log.d(TAG, "fetch start...");
        // The blocking request runs on the worker thread; its result comes back through
        // mainHandler.
        executor.execute(() -> requestCenterDomains(url));
    }

    // 向中央伺服器取得網域清單，失敗時改試下一台
    private void requestCenterDomains(String url) {
        // On success the saved lists are reloaded on the main thread. SharedPreferences.apply
        // updates the in-memory values at once, so initDomainData sees the new lists.
        String responseText = executeHttpGet(url);
        if (responseText != null && parseAndSaveJson(responseText)) {
            mainHandler.post(this::initAndCheckSites);
            return;
        }
        Log.w(TAG, "⚠️ [API 節點失敗] 自動嘗試下一台...");
        // The index is raised on the worker thread before the next attempt is posted, so the main
        // thread reads the new value.
        currentCenterIndex++;
        mainHandler.post(this::fetchLatestDomainsFromCenter);
    }

    /**
     * Runs on the worker thread. A 200 probe posts the authorised load. A failed probe sends a
     * status 0 report and posts the check of the next site.
     */
    private void pingSiteAndReport(String url) {
        boolean isSuccess = pingDomain(url);

        if (isSuccess) {
            mainHandler.post(() -> loadUrlWithAuth(url));
        } else {
            Log.w(TAG, "❌ [業務網域失敗] 網域連線失敗: " + url + "，進行 status=0 失效回報");
            reportDomainFailure(url, 0, 0);

            currentSiteIndex++;
            mainHandler.post(this::startSiteDomainCheck);
        }
    }

    // --------------------------------------------------------------------------
    // 業務網域清單輪詢與網頁實例化
    // --------------------------------------------------------------------------

    private void startSiteDomainCheck() {
        // Past the last site, only a toast is shown and nothing is loaded.
        if (currentSiteIndex >= siteDomains.length) {
            mainHandler.post(() -> Toast.makeText(this, "没有可用的线路,请检查您的网络连线状态！", Toast.LENGTH_LONG).show());
            return;
        }

        String targetUrl = siteDomains[currentSiteIndex].trim();

        String base = (targetUrl.startsWith("http://") || targetUrl.startsWith("https://"))
                ? targetUrl : "https://" + targetUrl;

        // Cleared for each candidate so that the next onPageFinished arms a fresh timeout.
        isSecurityVerified = false;

        executor.execute(() -> pingSiteAndReport(base));
    }

    private void initAndCheckSites() {
        initDomainData();
        startSiteDomainCheck();
    }

    /**
     * Creates a new 12-byte nonce for each load; 12 bytes encode to exactly 16 Base64 characters
     * without padding. The value is stored before the load so that verifyToken and later
     * navigations use the same value. If generation throws, the page loads without the header.
     */
    private void loadUrlWithAuth(final String url) {
        try {
            byte[] ivBytes = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ivBytes);

            currentSafeBase64IV = Base64.encodeToString(ivBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", currentSafeBase64IV);
            Log.i(TAG, "Auth Start");

            webView.loadUrl(url, extraHeaders);
        } catch (Exception e) {
            Log.e(TAG, "❌ [IV 生成異常]: " + e.getMessage());
            webView.loadUrl(url);
        }
    }

    /**
     * Sends a HEAD request to the site and counts only a final status of exactly 200 as reachable,
     * so 204 also fails. The status code and error text are kept in the lastPing fields for
     * reports.
     */
    private boolean pingDomain(String targetUrl) {
        lastPingErrorMessage = "";
        lastPingResponseCode = 0;

        OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        clientBuilder.followRedirects(true);
        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(targetUrl);
        requestBuilder.method("HEAD", null);
        Request request = requestBuilder.build();

        try (Response response = client.newCall(request).execute()) {
            lastPingResponseCode = response.code();
            Log.i(TAG, "Ping Result : " + currentSiteIndex+ " => " + response.code());
            boolean isSuccess = lastPingResponseCode == 200;

            if (isSuccess) {
                // Cookies set by the probe are copied into the WebView cookie store under the
                // target URL, so the page load that follows already sends them; flush is posted to
                // the main thread.
                List<String> cookies = response.headers("Set-Cookie");
                if (!cookies.isEmpty()) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String cookie : cookies) {
                        cookieManager.setCookie(targetUrl, cookie);
                    }
                    mainHandler.post(cookieManager::flush);
                }
            }
            return isSuccess;
        } catch (IOException e) {
            // The exception text, or its toString when it has no message, becomes the errorMessage
            // of a later report.
            String resultDesc = e.getMessage() != null ? e.getMessage() : e.toString();
            // 將錯誤字眼印入 Logcat
            Log.e(TAG, "P:" + resultDesc);
            lastPingErrorMessage = resultDesc;
            return false;
        }
    }

    // --------------------------------------------------------------------------
    // 網路工具方法
    // --------------------------------------------------------------------------

    private void saveDomainsToLocal(String centerJoined, String siteJoined) {
        // apply writes to disk in the background but updates the in-memory preferences at once.
        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.putString(KEY_CENTER_DOMAINS, centerJoined);
        editor.putString(KEY_SITE_DOMAINS, siteJoined);
        editor.apply();
    }

    /**
     * Returns the body text only for a 200 response with a body, and null for any other status or
     * an IOException. The charset comes from the Content-Type header, defaulting to UTF-8, and a
     * leading byte-order mark overrides it. Other exceptions close the source and propagate to the
     * caller.
     */
    private String executeHttpGet(String urlString) {
        OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder();
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlString);
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();

        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 200 && response.body() != null) {
                BufferedSource source = response.body().source();
                String text;
                try {
                    MediaType contentType = response.body().contentType();
                    Charset charset;
                    if (contentType == null || (charset = contentType.charset(StandardCharsets.UTF_8)) == null) {
                        charset = StandardCharsets.UTF_8;
                    }
                    text = source.readString(Util.readBomAsCharset(source, charset));
                } catch (Throwable t) {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
                source.close();
                return text;
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Sends the JSON as the POST body and returns true for any 2xx status, false for other
     * statuses and I/O errors.
     */
    private boolean executeHttpPost(String urlString, String jsonPayload) {
        MediaType mediaType = null;
        try {
            mediaType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
        }
        final RequestBody requestBody;
        {
            Charset charset = StandardCharsets.UTF_8;
            if (mediaType != null) {
                // A charset is appended to the media type when it has none; otherwise the declared
                // charset is used to encode the payload.
                Charset charsetOrNull = mediaType.charset(null);
                if (charsetOrNull == null) {
                    String mediaTypeString = mediaType + "; charset=utf-8";
                    try {
                        mediaType = MediaType.get(mediaTypeString);
                    } catch (IllegalArgumentException ignored) {
                        mediaType = null;
                    }
                } else {
                    charset = charsetOrNull;
                }
            }

            byte[] bytes = jsonPayload.getBytes(charset);
            int length = bytes.length;
            Util.checkOffsetAndCount(bytes.length, 0, length);
            // The whole byte array becomes the body: offset 0, with length equal to the array
            // size.
            requestBody = RequestBody.create(bytes, mediaType, 0, length);
        }
        OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlString);
        requestBuilder.method("POST", requestBody);
        requestBuilder.addHeader("Accept", "application/json");
        Request request = requestBuilder.build();

        try (Response response = client.newCall(request).execute()) {
            return response.code() >= 200 && response.code() < 300;
        } catch (IOException e) {
            Log.e(TAG, "POST error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            return false;
        }
    }

    // --------------------------------------------------------------------------
    // 加密解密與解析核心
    // --------------------------------------------------------------------------

    private String decryptCenterData(String base64Input) {
        // Converts URL-safe Base64 to the standard alphabet and pads it to a multiple of 4; for
        // example, 22 characters give 22 % 4 = 2, so "==" is appended. The result is decrypted
        // with AES-GCM using a 128-bit tag. The key and nonce are the UTF-8 bytes of fixed
        // strings. A tag mismatch or any other error returns null.
        try {
            String standardBase64 = base64Input.replace('-', '+').replace('_', '/');
            int mod = standardBase64.length() % 4;
            if (mod > 0) {
                standardBase64 += new String(new char[4 - mod]).replace("\0", "=");
            }
            byte[] cipherDataWithTag = Base64.decode(standardBase64, Base64.DEFAULT);
            byte[] keyBytes = "YOUR_CENTER_DATA_AES_KEY".getBytes(StandardCharsets.UTF_8);
            byte[] ivBytes = "YOUR_CENTER_DATA_GCM_IV".getBytes(StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
            byte[] decryptedBytes = cipher.doFinal(cipherDataWithTag);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "❌ [decryptCenterData 出錯]: " + e.getMessage());
            return null;
        }
    }

    /**
     * Expects {"status":true,"data":{"data":"<ciphertext>"}}, and the decrypted text must be an
     * object with center_domain and site_domain arrays. Entries are trimmed and blank ones
     * dropped. Nothing is saved, and false is returned, unless both lists keep at least one entry.
     */
    private boolean parseAndSaveJson(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);
            if (!root.optBoolean("status", false)) return false;

            JSONObject dataNode = root.optJSONObject("data");
            if (dataNode == null) return false;

            String encryptedPayload = dataNode.optString("data", "");
            if (encryptedPayload.isEmpty()) return false;

            String decryptedText = decryptCenterData(encryptedPayload);

            if (decryptedText == null) {
                Log.e(TAG, "❌ [中央資料解密失敗] 密文、動態 IV 或 Key 不匹配");
                return false;
            } else {
                Log.d(TAG, "domain decrypted");
            }

            JSONObject innerDataObj = new JSONObject(decryptedText);

            List<String> centerList = new ArrayList<>();
            JSONArray centerArray = innerDataObj.getJSONArray("center_domain");
            for (int i = 0; i < centerArray.length(); i++) {
                String domain = centerArray.getString(i).trim();
                if (!domain.isEmpty()) centerList.add(domain);
            }

            List<String> siteList = new ArrayList<>();
            JSONArray siteArray = innerDataObj.getJSONArray("site_domain");
            for (int i = 0; i < siteArray.length(); i++) {
                String domain = siteArray.getString(i).trim();
                if (!domain.isEmpty()) siteList.add(domain);
            }

            if (centerList.isEmpty() || siteList.isEmpty()) return false;

            saveDomainsToLocal(TextUtils.join(",", centerList), TextUtils.join(",", siteList));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "❌ [解析 JSON 異常]: " + e.getMessage());
            return false;
        }
    }

    /**
     * Posts a failure report to /index/report on the center server at centerIndexToReport. After a
     * non-2xx response or an exception, it queues the same report for the next server, until the
     * list is exhausted. For example, with three center servers and the first two failing,
     * attempts go to indices 0, 1 and 2, and the call for index 3 only logs.
     */
    private void reportDomainFailure(String failedDomain, int reportStatus, int centerIndexToReport) {
        if (centerDomains == null || centerIndexToReport >= centerDomains.length) {
            Log.e(TAG, "🚨 [回報結束] 已嘗試所有中央伺服器，皆無法送出錯誤回報。");
            return;
        }

        String centerDomainRaw = centerDomains[centerIndexToReport].trim();
        String centerBaseUrl = (centerDomainRaw.startsWith("http://") || centerDomainRaw.startsWith("https://"))
                ? centerDomainRaw : "https://" + centerDomainRaw;
        String reportUrl = centerBaseUrl + "/index/report";

        executor.execute(() -> {
            try {
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null) {
                    deviceId = "UNKNOWN_DEVICE";
                }

                JSONObject data = new JSONObject();
                data.put("code", "xx4");
                data.put("domain", failedDomain);
                data.put("status", reportStatus);
                data.put("deviceId", deviceId);
                // The ping fields are read when this task runs on the worker thread, so they
                // reflect the most recent probe at that moment.
                data.put("httpStatus", lastPingResponseCode);
                data.put("errorMessage", lastPingErrorMessage);

                boolean isReported = executeHttpPost(reportUrl, data.toString());
                if (isReported) {
                    Log.i(TAG, "Reported");
                } else {
                    reportDomainFailure(failedDomain, reportStatus, centerIndexToReport + 1);
                }
            } catch (Exception e) {
                reportDomainFailure(failedDomain, reportStatus, centerIndexToReport + 1);
            }
        });
    }

    /**
     * A multi-select ClipData takes precedence over the single data URI. A cancelled or empty
     * result answers with null. The callback is answered once and then cleared.
     */
    private void handleFileChooserResult(ActivityResult result) {
        if (filePathCallback == null)
            return;
        Uri[] results = null;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        results[i] = uri;
                    }
                } else if (dataString != null) {
                    results = new Uri[] { Uri.parse(dataString) };
                }
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    /**
     * Defines window.storageProxy once per page, only when StorageBridge exists, and sets
     * window.waitAccountAuth. Objects are stored as JSON strings and other values as
     * String(value); get returns parsed JSON when possible, otherwise the raw string. Callbacks
     * are called synchronously.
     */
    private void injectStorageProxy() {
        String script = "javascript:try{window.waitAccountAuth=true;"
                + "if(window.StorageBridge&&typeof window.storageProxy=='undefined')"
                + "{window.storageProxy=new(function()"
                + "{var d=this;this.ready=function(b){typeof b==='function'&&b(d)};"
                + "this.get=function(e,b){var f=window.StorageBridge.getItem(e);"
                + "if(f!==null){try{f=JSON.parse(f)}catch(g){}}"
                + "typeof b==='function'&&b(e,f)};"
                + "this.set=function(e,f,b){typeof f==='object'&&(f=JSON.stringify(f));"
                + "window.StorageBridge.setItem(e,String(f));"
                + "typeof b==='function'&&b(e)};"
                + "this.remove=function(e,b){"
                + "window.StorageBridge.removeItem(e);"
                + "typeof b==='function'&&b(e)};"
                + "return this})()}}catch(e){};";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Calls window.onDeviceIdReady only if the page has already defined it when this runs; the id
     * is placed inside single quotes in the script.
     */
    private void injectDeviceId(String deviceId) {
        String script = "javascript:try{if(typeof window.onDeviceIdReady == 'function'){"
                + "window.onDeviceIdReady('" + deviceId + "');}}catch(e){};";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Passes the current dp insets, which may still be 0 if no insets have been applied yet; the
     * page can read them again later through SecurityBridge.getSafeArea.
     */
    private void injectSafeArea() {
        String script = "javascript:try{if(typeof window.onSafeAreaReady == 'function'){"
                + "window.onSafeAreaReady(" + safeTop + "," + safeBottom + ");}}catch(e){};";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Page-facing bridge. Its methods are called on the WebView's JavaScript bridge thread, so
     * every touch of views or of the WebView is posted to the activity's mainHandler.
     */
    private static class SecurityBridge {
        private final MainActivity activity;

        public SecurityBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String getSafeArea() {
            // Returns "top,bottom" in dp, for example "32,16".
            return activity.safeTop + "," + activity.safeBottom;
        }

        /**
         * Cancels the pending timeout first, so a failed check below advances the site only once.
         * It then decrypts the token with AES-GCM under a fixed key, using the bytes of
         * currentSafeBase64IV as the nonce. The token passes only when the plaintext is a JSON
         * array with at least two items and the second is "xx4". A pass removes the splash; a
         * failure reports status 1 and moves to the next site.
         */
        @JavascriptInterface
        public void verifyToken(String encryptedToken) {
            // 在主執行緒(UI Thread)取消等待權杖的逾時檢查

            activity.mainHandler.post(() -> {
                if (activity.timeoutRunnable != null) {
                    activity.mainHandler.removeCallbacks(activity.timeoutRunnable);
                    activity.timeoutRunnable = null;
                }
            });

            // 將沉重的解密演算法決策交給 Worker 執行緒進行
            activity.executor.execute(() -> {
                // 宣告同步互動物件
                final AtomicReference<String> webUrlRef = new AtomicReference<>();
                final CountDownLatch latch = new CountDownLatch(1);

                // 要求 Main Thread 將當下的網址塞入 AtomicReference 並釋放 latch 鎖
                activity.mainHandler.post(() -> {
                    // WebView.getUrl has to be called on the main thread, so the worker waits on
                    // the latch for the main thread to supply the URL.
                    webUrlRef.set(activity.webView.getUrl());
                    latch.countDown();
                });

                // 阻隔非 Main Thread：等待 Main Thread 完成獲取網址傳遞動作
                String finalWebUrl = "";
                try {
                    latch.await();
                    finalWebUrl = webUrlRef.get();
                } catch (InterruptedException e) {
                    // 當此異常被觸發，網址保留為空字串
                }

                boolean isVerified = false;
                try {
                    String safeToken = encryptedToken.replace('-', '+').replace('_', '/');
                    byte[] allBytesWithTag = Base64.decode(safeToken, Base64.DEFAULT);

                    byte[] keyBytes = "YOUR_SECURITY_TOKEN_AES_KEY_HERE".getBytes(StandardCharsets.UTF_8);
                    String safeNonce = activity.currentSafeBase64IV.replace('-', '+').replace('_', '/');
                    // The 16-character nonce decodes back to the 12 bytes generated in
                    // loadUrlWithAuth.
                    byte[] ivBytes = Base64.decode(safeNonce, Base64.DEFAULT);

                    SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
                    GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
                    byte[] decryptedBytes = cipher.doFinal(allBytesWithTag);

                    String jsonResult = new String(decryptedBytes, StandardCharsets.UTF_8);
                    JSONArray tokenArray = new JSONArray(jsonResult);
                    isVerified = (tokenArray.length() >= 2 && "xx4".equals(tokenArray.getString(1)));
                } catch (Exception e) {
                    Log.e(TAG, "❌ [安全解密失敗] 憑證格式、動態 IV 或金鑰不匹配: " + e.getMessage());
                }

                // 計算網域
                final boolean resultStatus = isVerified;
                // A null URL falls back to the raw site entry as listed, without an added scheme;
                // an interrupted wait leaves "" and skips this fallback.
                final String safeWebUrl = (finalWebUrl != null) ? finalWebUrl : activity.siteDomains[activity.currentSiteIndex];

                activity.mainHandler.post(() -> {
                    if (resultStatus) {
                        Log.i(TAG, "Authed");
                        activity.isSecurityVerified = true;

                        // Runs once: the view reference is nulled, so later successful
                        // verifications leave the layout untouched.
                        if (activity.splashImageView != null && activity.rootLayout != null) {
                            activity.rootLayout.removeView(activity.splashImageView);
                            activity.splashImageView = null;
                        }
                    } else {
                        Log.e(TAG, "🚨 [網域劫持警報] 憑證校驗錯誤，判定可能遭遇 DNS 劫持！執行 status=1 報警");

                        activity.reportDomainFailure(safeWebUrl, 1, 0);

                        activity.webView.stopLoading();
                        // Moves to the next site on the main thread; startSiteDomainCheck resets
                        // isSecurityVerified for that site.
                        activity.currentSiteIndex++;
                        activity.startSiteDomainCheck();
                    }
                });
            });
        }
    }

    /**
     * shutdown lets queued tasks finish but makes later submissions be dropped by the
     * DiscardPolicy; the WebView is destroyed after that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        webView.destroy();
    }

}
