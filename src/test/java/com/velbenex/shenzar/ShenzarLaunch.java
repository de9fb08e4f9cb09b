/*
 * A runnable launch plus the static helpers the other tests share. launch serves the publisher
 * files over local HTTPS, builds the focused activity, settles the update check and prints the
 * first page. It then replays the whitespace-separated taps system property: back, yes and no act
 * on the back key and the shown dialog, and any other word is resolved against the current page
 * and tapped. After each step it prints any browser intent, the top dialog's title and whether the
 * activity is finishing. The finally block stops the server even when a step throws.
 */
package com.velbenex.shenzar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;
import com.velbenex.shenzar.stubs.PublisherServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: launches ShenzarActivity and plays the WebView and the user; the README tells how. */
@RunWith(RobolectricTestRunner.class)
public class ShenzarLaunch {
    /**
     * Non-greedy, so find() takes the first title only; without DOTALL, a title broken across
     * lines is not matched.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");

    @Test
    public void launch() throws Exception {
        HttpsServer publisher = PublisherServer.start(Paths.get("stubs/publisher"));
        try {
            ActivityController<ShenzarActivity> controller = Robolectric.buildActivity(ShenzarActivity.class).setup().windowFocusChanged(true);
            ShenzarActivity activity = controller.get();
            WebView web = webView(activity);
            settle();
            // Prints "none" when no dialog is up; the cached minimum reads as 0 when nothing was
            // stored.
            System.out.println("update gate: " + title(showingDialog()) + "; cached minimum: "
                + updatePolicy().getInt("minimum", 0));
            URI page = URI.create(shadowOf(web).getLastLoadedUrl());
            System.out.println("load " + page + ": " + load(web, page.toString()));
            // An unset property splits to a single empty string, which the isEmpty check skips.
            for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
                if (tap.isEmpty()) continue;
                if ("back".equals(tap)) {
                    pressBack(activity);
                } else if ("yes".equals(tap) || "no".equals(tap)) {
                    press("yes".equals(tap) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
                } else {
                    // Relative taps resolve against the current page, for example "maps.html" from
                    // /lobby/index.html gives /lobby/maps.html.
                    URI link = page.resolve(tap);
                    if (!tap(web, link.toString())) {
                        // Only loads the app leaves to the WebView move the current page, so later
                        // relative taps resolve from there.
                        page = link;
                        System.out.println("load " + page + ": " + load(web, page.toString()));
                    }
                }
                // Popping here means each started intent is printed once, after the step that
                // caused it.
                Intent browser = shadowOf(activity).getNextStartedActivity();
                System.out.println(tap + " -> browser: " + (browser == null ? "none" : browser.getAction() + " " + browser.getData())
                    + "; dialog: " + title(showingDialog()) + "; finishing: " + activity.isFinishing());
            }
            controller.pause().stop().destroy();
        } finally {
            publisher.stop(0);
        }
    }

    /** Where the activity caches the minimum version. */
    static SharedPreferences updatePolicy() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("android-release-policy", Context.MODE_PRIVATE);
    }

    static WebView webView(ShenzarActivity activity) {
        // Relies on the WebView being the first child of the content view; any other layout fails
        // with a ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every request is a GET with a gesture, no
        // redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Taps a link in the main frame; false where the app lets the WebView load it. */
    static boolean tap(WebView web, String url) {
        boolean cancelled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
        // Idling runs whatever the client posted to the main looper, such as dialogs or activity
        // starts, before the caller checks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return cancelled;
    }

    /** Presses a button of the dialog on screen. */
    static void press(int button) {
        Dialog dialog = showingDialog();
        // With no dialog, or one that is not an AlertDialog, nothing is clicked, but the looper is
        // still idled.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Requests a URL as the WebView does, through the activity's client: status, type, charset and title. */
    static String load(WebView web, String url) throws IOException {
        // Calls the client directly, as the WebView would for a main-frame load; a null response
        // fails in describe.
        return describe(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true)));
    }

    static String describe(WebResourceResponse response) throws IOException {
        // Reads and consumes the whole body as UTF-8, so a given response can be described only
        // once.
        Matcher title = TITLE.matcher(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        // A response made without a status is served by the WebView as 200.
        return (response.getStatusCode() == 0 ? 200 : response.getStatusCode()) + " " + response.getMimeType() + " " + response.getEncoding() + (title.find() ? " " + title.group(1) : "");
    }

    /** Waits for the background update checks to come back and runs what they post. */
    static void settle() throws InterruptedException {
        // Joins every live thread with that name for up to 20 seconds each; a thread that has
        // already ended is not listed, so nothing waits on it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("android-release-check".equals(thread.getName())) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog showingDialog() {
        Dialog showing = null;
        // The last showing dialog in shown order wins, which is the most recent one on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing = dialog;
        }
        return showing;
    }

    static CharSequence title(Dialog dialog) {
        // "none" lets callers print or compare the title without checking for null.
        return dialog == null ? "none" : shadowOf(dialog).getTitle();
    }
}
