/*
 * Hosts a full-screen WebView that starts at a bundled lobby on a pseudo-host and answers every
 * request, from pages and from service workers alike, through one asset mapping. Main-frame
 * navigation is limited: a fixed set of local pages loads in place, a local exit path asks to
 * quit, and the account path and a few publisher pages open in an external browser. Every other
 * navigation is cancelled. On each resume the cached minimum version code is applied and then
 * refreshed from a JSON manifest on a background thread. When the installed code is below that
 * minimum, a dialog that cannot be cancelled blocks play and offers the download.
 */
package com.velbenex.shenzar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShenzarActivity extends Activity {
    private static final String LOBBY = "https://shenzar.invalid/lobby/index.html";
    /**
     * Pseudo-host whose HTTPS paths map one-to-one onto app asset names.
     */
    private static final String LOCAL_HOST = "shenzar.invalid";
    /**
     * Serves two roles: as a local path it redirects to the publisher host, and as a publisher
     * path it may open externally.
     */
    private static final String ACCOUNT_PATH = "/shenzar-account/play";
    /**
     * Preferences file that caches the last fetched minimum under the key "minimum".
     */
    private static final String UPDATE_PREFS = "android-release-policy";
    private static final String UPDATE_MANIFEST = "https://publisher.example/sarzamin-khorshid/android-update.json";
    private static final String DOWNLOAD = "https://publisher.example/sarzamin-khorshid/android/sarzamin-khorshid.apk";
    private static final String ACCOUNT_HOST = "publisher.example";
    private static final String LOBBY_PATH = "/lobby/index.html";
    private WebView shell;
    /**
     * Read once in onCreate and compared against each minimum in applyMinimumVersion.
     */
    private int installedCode;
    /**
     * Read and written only on the UI thread; true while a manifest fetch is in flight.
     */
    private boolean checkingUpdate;
    /**
     * The blocking dialog, or null once the installed code meets the minimum.
     */
    private AlertDialog updateGate;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            installedCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            // The app's own package name always resolves, so a failure here is treated as fatal.
            throw new IllegalStateException(error);
        }
        shell = new WebView(this);
        shell.setBackgroundColor(Color.rgb(42, 27, 21));
        shell.getSettings().setJavaScriptEnabled(true);
        shell.getSettings().setDomStorageEnabled(true);
        shell.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // With file and content URLs off, pages reach bundled files only through the local host.
        shell.getSettings().setAllowFileAccess(false);
        shell.getSettings().setAllowContentAccess(false);
        shell.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request passes through here, so URLs that are not local get the empty 404
                // and never reach the network.
                return assetResponse(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigations in sub-frames are cancelled outright.
                if (!request.isForMainFrame()) {
                    return true;
                }
                Uri target = request.getUrl();
                // Returning false lets the WebView load the page, and its resources are then
                // served by assetResponse.
                if (isLocal(target) && isPage(target.getPath())) return false;
                if (isLocal(target) && "/lobby/exit".equals(target.getPath())) confirmExit();
                else if (isLocal(target) && ACCOUNT_PATH.equals(target.getPath())) openSite(Uri.parse("https://" + ACCOUNT_HOST + ACCOUNT_PATH));
                else if (isHttpsHost(target, ACCOUNT_HOST) && isSitePage(target.getPath())) openSite(target);
                // Each branch other than the local-page case returns true, so the WebView itself
                // never leaves the local host.
                return true;
            }
        });
        // The controller is process-wide and its client captures this activity, which is why
        // onDestroy clears it.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return assetResponse(request.getUrl());
            }
        });
        setContentView(shell);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Pads the content to the cutout's safe insets, or to zero when there is none, and
            // leaves the insets unconsumed.
            shell.setOnApplyWindowInsetsListener((view, insets) -> {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) view.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                else view.setPadding(0, 0, 0, 0);
                return insets;
            });
        }
        enterImmersiveMode();
        shell.loadUrl(LOBBY);
    }

    private static boolean isSitePage(String path) {
        return ACCOUNT_PATH.equals(path) || "/pages/about".equals(path) || "/support/contact".equals(path);
    }

    private void openSite(Uri target) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(this).setTitle("ورود با سایت نمونه").setMessage("برای باز کردن سایت نمونه، یک مرورگر روی گوشی نصب کن.").setPositiveButton("بازگشت", (dialog, which) -> {}).show();
        }
    }

    private static boolean isHttpsHost(Uri target, String host) {
        return "https".equals(target.getScheme()) && host.equals(target.getHost()) && target.getUserInfo() == null && (target.getPort() == -1 || target.getPort() == 443);
    }

    private static boolean isLocal(Uri target) {
        return isHttpsHost(target, LOCAL_HOST);
    }

    /**
     * Matches exact paths only. A query or fragment is not part of the path, so /play.html?x=1
     * still matches.
     */
    private static boolean isPage(String path) {
        return "/play.html".equals(path) || LOBBY_PATH.equals(path) || "/lobby/maps.html".equals(path) || "/lobby/about.html".equals(path) || "/lobby/education.html".equals(path);
    }

    // Serves bundled assets for the local pseudo-host; everything else gets a 404.
    private WebResourceResponse assetResponse(Uri target) {
        String path = target.getPath();
        // Anything outside the local host, a missing or relative path, any "..", or a backslash
        // gets a 404. For example, /lobby/../x is refused before the assets are touched.
        if (!isLocal(target) || path == null || !path.startsWith("/") || path.contains("..") || path.contains("\\")) return missing();
        // Strips the leading slash to get an asset name: /lobby/index.html becomes
        // lobby/index.html, and "/" becomes empty.
        String asset = path.substring(1);
        if (asset.isEmpty()) return missing();
        try {
            String type = mime(asset);
            // A charset is given only for textual types; binary types get null.
            String charset = type.startsWith("text/") || "application/javascript".equals(type) || "application/json".equals(type) ? "utf-8" : null;
            return new WebResourceResponse(type, charset, getAssets().open(asset));
        } catch (IOException error) {
            // Opening an asset that does not exist throws an IOException, which becomes the same
            // 404.
            return missing();
        }
    }

    private static WebResourceResponse missing() {
        // The body is empty but the status is an explicit 404.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static String mime(String path) {
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension. For example,
        // "lobby/readme" falls to octet-stream, while "img/Hero.PNG" yields "png".
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "webp": return "image/webp";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            case "ttf": return "font/ttf";
            case "woff2": return "font/woff2";
            case "mp3": return "audio/mpeg";
            case "webm": return "video/webm";
            default: return "application/octet-stream";
        }
    }

    private void enterImmersiveMode() {
        // Uses the insets controller from API 30 on. It falls back to the older visibility flags
        // below that, or when the controller is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
                return;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) enterImmersiveMode();
    }

    /**
     * Back does nothing. Leaving the app happens only through the exit dialog or the update gate's
     * exit button.
     */
    @Override
    public void onBackPressed() {
    }

    private void confirmExit() {
        new AlertDialog.Builder(this)
            .setTitle("از بازی خارج می‌شوی؟")
            .setNegativeButton("ادامه", (dialog, which) -> {})
            .setPositiveButton("خروج از برنامه", (dialog, which) -> finish())
            .show();
    }

    // Applies the cached minimum version, then refreshes it from the manifest in the background.
    private void refreshMinimumVersion() {
        // Defaults to 0, which never blocks. Applying the cached value first keeps the gate in
        // force while offline.
        int cached = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).getInt("minimum", 0);
        applyMinimumVersion(cached);
        // Repeated resumes during a fetch start no second thread.
        if (checkingUpdate) return;
        checkingUpdate = true;
        new Thread(() -> {
            Integer minimum = fetchMinimumVersion();
            runOnUiThread(() -> {
                checkingUpdate = false;
                // A failed fetch returns null, which keeps the cached value. The activity may also
                // have finished while the thread ran.
                if (isFinishing() || isDestroyed() || minimum == null) return;
                getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit().putInt("minimum", minimum).apply();
                applyMinimumVersion(minimum);
            });
        }, "android-release-check").start();
    }

    // Returns null on any failure, a non-200 reply, a body over 4096 bytes or an invalid value.
    private static Integer fetchMinimumVersion() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UPDATE_MANIFEST).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx reply counts as non-200 and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checked before writing. For example, 4000 bytes held plus a 1024-byte read
                    // is 5024, which exceeds 4096 and gives null.
                    if (body.size() + read > 4096) return null;
                    body.write(buffer, 0, read);
                }
                Object value = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)).opt("minimumVersionCode");
                // Only a non-negative value that JSON parses as an Integer is accepted; a string
                // such as "12" is rejected.
                return value instanceof Integer && ((Integer) value) >= 0 ? (Integer) value : null;
            }
        } catch (IOException | JSONException error) {
            return null;
        } finally {
            // Runs after the early returns as well.
            if (connection != null) connection.disconnect();
        }
    }

    private void applyMinimumVersion(int minimum) {
        // For example, with installed code 15, a minimum of 0 or 15 dismisses any gate and clears
        // the field.
        if (minimum <= installedCode) {
            if (updateGate != null) updateGate.dismiss();
            updateGate = null;
            return;
        }
        // Stops repeated resumes from stacking gates while one is already visible.
        if (updateGate != null && updateGate.isShowing()) return;
        // The positive listener is null here and attached after show(). Because the dialog cannot
        // be cancelled, back and outside touches do not close it.
        updateGate = new AlertDialog.Builder(this)
            .setTitle("به‌روزرسانی لازم است")
            .setMessage("برای ادامهٔ بازی، نسخهٔ تازه را دانلود و نصب کن.")
            .setPositiveButton("دانلود نسخهٔ تازه", null)
            .setNegativeButton("خروج", (dialog, which) -> finish())
            .setCancelable(false)
            .create();
        // The dialog text is Persian, so the dialog is laid out right-to-left. Set before show(),
        // as the first layout pass replaces a direction that is still inherited then.
        updateGate.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        updateGate.show();
        // Set after show() so that tapping download keeps the dialog open.
        updateGate.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> openSite(Uri.parse(DOWNLOAD)));
    }

    @Override
    protected void onPause() {
        if (shell != null) {
            // Raises pagehide before the WebView pauses, so page scripts can react as they would
            // when a page is hidden.
            shell.evaluateJavascript("window.dispatchEvent(new Event('pagehide'))", null);
            shell.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shell != null) shell.onResume();
        // Each resume re-applies the cached minimum and starts a new check.
        refreshMinimumVersion();
    }

    @Override
    protected void onDestroy() {
        // Releases the process-wide client, which captures this activity.
        ServiceWorkerController.getInstance().setServiceWorkerClient(null);
        if (shell != null) {
            // Detaches the WebView from the window before destroying it.
            setContentView(new View(this));
            shell.destroy();
            shell = null;
        }
        super.onDestroy();
    }
}
