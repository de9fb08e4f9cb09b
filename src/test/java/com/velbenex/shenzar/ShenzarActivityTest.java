/*
 * Robolectric tests that build ShenzarActivity through its full setup before each test, take its
 * WebView as the first child of the content view and wait for the background update check before
 * asserting. Each test then drives the activity from outside: through the WebView's client,
 * through the service-worker client held by ShadowServiceWorkerController, through the window's
 * insets controller or through the lifecycle controller. The static helpers of ShenzarLaunch fake
 * the requests, taps, dialog presses and back presses. launch fills the fields again for every
 * test.
 */
package com.velbenex.shenzar;

import static com.velbenex.shenzar.ShenzarLaunch.describe;
import static com.velbenex.shenzar.ShenzarLaunch.load;
import static com.velbenex.shenzar.ShenzarLaunch.press;
import static com.velbenex.shenzar.ShenzarLaunch.request;
import static com.velbenex.shenzar.ShenzarLaunch.showingDialog;
import static com.velbenex.shenzar.ShenzarLaunch.tap;
import static com.velbenex.shenzar.ShenzarLaunch.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velbenex.shenzar.stubs.ShadowServiceWorkerController;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShenzarActivityTest {
    /**
     * Exact origin the tests treat as local; the 404 cases below vary its scheme, port or user
     * part to check that only this exact form is served.
     */
    private static final String LOCAL = "https://shenzar.invalid";
    private ActivityController<ShenzarActivity> controller;
    private ShenzarActivity activity;
    private WebView web;

    @Before
    public void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // WebView exists and has made its first load before the fields below are read.
        controller = Robolectric.buildActivity(ShenzarActivity.class).setup();
        activity = controller.get();
        web = ShenzarLaunch.webView(activity);
        // Joins the update-check threads and drains the main looper, so anything they post has run
        // before a test asserts; without it assertions would race the background check.
        ShenzarLaunch.settle();
    }

    @Test
    public void launchShowsTheLobbyInADarkLockedDownWebView() throws Exception {
        WebSettings settings = web.getSettings();
        assertEquals(Color.rgb(42, 27, 21), shadowOf(web).getBackgroundColor());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess() || settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(LOCAL + "/lobby/index.html", shadowOf(web).getLastLoadedUrl());
        // load gives status, MIME type, charset and page title in one string, so this checks both
        // that the page is served and which page it is.
        assertEquals("200 text/html utf-8 لابی", load(web, LOCAL + "/lobby/index.html"));
    }

    @Test
    public void pagesAndServiceWorkersGetBundledAssetsAndElse404() throws Exception {
        ServiceWorkerClient worker = ShadowServiceWorkerController.client();
        assertEquals("200 text/html utf-8 بازی", load(web, LOCAL + "/play.html"));
        assertEquals("200 text/html utf-8 بازی", describe(worker.shouldInterceptRequest(request(LOCAL + "/play.html", false))));
        // Foreign host, plain http, explicit port, user part, a dot segment that would resolve to
        // an existing page, an escaped backslash, the bare root and a missing file. Each must get
        // a 404 from the page client and from the service-worker client alike.
        for (String url : new String[] {"https://publisher.example/play.html", "http://shenzar.invalid/play.html", "https://shenzar.invalid:8443/play.html",
                "https://user@shenzar.invalid/play.html", LOCAL + "/lobby/../play.html", LOCAL + "/lobby%5Cmaps.html", LOCAL + "/", LOCAL + "/lobby/missing.html"}) {
            assertEquals(url, "404 text/plain utf-8", load(web, url));
            assertEquals(url, "404 text/plain utf-8", describe(worker.shouldInterceptRequest(request(url, false))));
        }
    }

    @Test
    public void theFiveLocalPagesLoadInside() throws Exception {
        for (String page : new String[] {"/lobby/index.html", "/lobby/maps.html", "/lobby/about.html", "/lobby/education.html", "/play.html"}) {
            // tap returning false means the client leaves the load to the WebView, which then gets
            // the page through load.
            assertFalse(page, tap(web, LOCAL + page));
            assertTrue(page, load(web, LOCAL + page).startsWith("200 text/html utf-8 "));
        }
    }

    @Test
    public void subFramesAndOtherTargetsAreCancelled() {
        // A sub-frame request (mainFrame false) to an existing local page is cancelled, even
        // though the same page loads in place from the main frame.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(LOCAL + "/play.html", false)));
        // These are all cancelled, and the two checks after the loop require that none of them
        // starts an activity or shows a dialog, so they are dropped silently.
        for (String url : new String[] {LOCAL + "/lobby/missing.html", "http://shenzar.invalid/play.html", "https://example.org/play.html",
                "https://publisher.example/play.html", "http://publisher.example/pages/about"}) {
            assertTrue(url, tap(web, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(showingDialog());
    }

    @Test
    public void exitAsksAndLeavesOnlyOnConfirm() {
        // The exit path brings up a confirmation dialog rather than finishing at once.
        tap(web, LOCAL + "/lobby/exit");
        AlertDialog ask = (AlertDialog) showingDialog();
        assertEquals("از بازی خارج می‌شوی؟", title(ask));
        assertEquals("ادامه", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("خروج از برنامه", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Negative dismisses the dialog and keeps the activity, so it must be tapped again before
        // the positive button can be pressed.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing() || activity.isFinishing());
        tap(web, LOCAL + "/lobby/exit");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountAndSitePagesOpenInTheBrowserOrAskForOne() {
        // A local account path is opened as the same path on the publisher site over https,
        // through an ACTION_VIEW intent.
        tap(web, LOCAL + "/shenzar-account/play");
        assertBrowserOpened("https://publisher.example/shenzar-account/play");
        for (String path : new String[] {"/shenzar-account/play", "/pages/about", "/support/contact"}) {
            assertTrue(tap(web, "https://publisher.example" + path));
            assertBrowserOpened("https://publisher.example" + path);
        }
        // With this, Robolectric's startActivity throws ActivityNotFoundException when no activity
        // resolves the intent; the app is then expected to show a dialog instead of a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(web, "https://publisher.example/pages/about");
        assertEquals("ورود با سایت نمونه", title(showingDialog()));
    }

    @Test
    public void backIsSwallowed() {
        // Sends both key-down and key-up, as a real back press does; the activity staying alive
        // shows that back is consumed.
        ShenzarLaunch.pressBack(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void systemBarsHideAtStartAndWhenFocusReturns() {
        // Cast to the platform InsetsController so the requested visible types can be read back.
        InsetsController bars = (InsetsController) activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Zero means no system-bar type is requested visible, so the bars are hidden.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // The bars are shown by hand, and regaining window focus must hide them again.
        bars.show(WindowInsets.Type.systemBars());
        controller.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void pagePaddingFollowsTheCutoutSafeInsets() {
        // Safe insets of left 1, top 2, right 3 and bottom 4 must become the padding in that
        // order. The second dispatch has no cutout and must reset the padding to zero rather than
        // keep the old values.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
        assertEquals(Arrays.asList(1, 2, 3, 4), padding());
        web.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(Arrays.asList(0, 0, 0, 0), padding());
    }

    @Test
    public void lifecycleReachesThePageAndTheWebView() {
        // The resume done in setup must have reached the WebView's onResume.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        // Pausing must run a script that fires a pagehide event in the page and also pause the
        // WebView.
        assertEquals("window.dispatchEvent(new Event('pagehide'))", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop().destroy();
        // Destroy must clear the service-worker client, which the shadow then reports as null.
        assertNull(ShadowServiceWorkerController.client());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    private void assertBrowserOpened(String url) {
        // getNextStartedActivity pops the intent, so each call checks one new launch, and it fails
        // with a NullPointerException when nothing was started.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
    }

    private List<Integer> padding() {
        return Arrays.asList(web.getPaddingLeft(), web.getPaddingTop(), web.getPaddingRight(), web.getPaddingBottom());
    }
}
