/*
 * Tests of the version gate. Each test writes an update manifest into a temporary folder, serves
 * it over local HTTPS, builds the activity and settles. It then checks the gate dialog and the
 * minimum cached in shared preferences. serve starts the server only on first use, and later calls
 * just rewrite or delete the file, so a test can change the reply between launches. stopPublisher
 * frees the fixed port after each test.
 */
package com.velbenex.shenzar;

import static com.velbenex.shenzar.ShenzarLaunch.press;
import static com.velbenex.shenzar.ShenzarLaunch.settle;
import static com.velbenex.shenzar.ShenzarLaunch.showingDialog;
import static com.velbenex.shenzar.ShenzarLaunch.title;
import static com.velbenex.shenzar.ShenzarLaunch.updatePolicy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;
import com.velbenex.shenzar.stubs.PublisherServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateGateTest {
    private static final String GATE = "به‌روزرسانی لازم است";
    @Rule
    public TemporaryFolder publisherFiles = new TemporaryFolder();
    private HttpsServer publisher;

    @After
    public void stopPublisher() {
        if (publisher != null) publisher.stop(0);
    }

    @Test
    public void aMinimumAboveTheInstalledCodeGatesUntilItIsLowered() throws Exception {
        serve("{\"minimumVersionCode\": 2}");
        ActivityController<ShenzarActivity> controller = Robolectric.buildActivity(ShenzarActivity.class).setup();
        settle();
        AlertDialog gate = (AlertDialog) showingDialog();
        assertEquals(GATE, title(gate));
        // Not cancelable, so back or an outside touch cannot dismiss the gate.
        assertFalse(shadowOf(gate).isCancelable());
        assertEquals(View.LAYOUT_DIRECTION_RTL, gate.getWindow().getDecorView().getRawLayoutDirection());
        // Positive starts a download intent but leaves the gate up, as the assertTrue below
        // checks.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://publisher.example/sarzamin-khorshid/android/sarzamin-khorshid.apk"), download.getData());
        assertTrue(gate.isShowing());
        serve("{\"minimumVersionCode\": 1}");
        // Pausing and resuming triggers a new check, and once the minimum is lowered the gate
        // closes and 1 is cached.
        controller.pause().resume();
        settle();
        assertFalse(gate.isShowing());
        assertEquals(1, cachedMinimum());
    }

    @Test
    public void badRepliesKeepTheCachedMinimumAndExactly4096BytesAreRead() throws Exception {
        // %-4096s pads with spaces to exactly 4096 ASCII characters, and so 4096 bytes; tooLong is
        // one byte more.
        String fits = String.format("%-4096s", "{\"minimumVersionCode\": 3}");
        String tooLong = fits + " ";
        // No manifest (404), an oversized body, a string, a fraction and a negative number must
        // each leave the cached 5 in place; cache(5) resets it before every round.
        for (String body : new String[] {null, tooLong, "{\"minimumVersionCode\": \"3\"}", "{\"minimumVersionCode\": 3.5}", "{\"minimumVersionCode\": -1}"}) {
            cache(5);
            serve(body);
            Robolectric.buildActivity(ShenzarActivity.class).setup();
            settle();
            // String.valueOf turns the null body into "null" for the failure message.
            assertEquals(String.valueOf(body).trim(), 5, cachedMinimum());
        }
        serve(fits);
        Robolectric.buildActivity(ShenzarActivity.class).setup();
        settle();
        assertEquals(3, cachedMinimum());
    }

    @Test
    public void aCachedMinimumGatesWithNoServerAndExitFinishes() throws Exception {
        cache(2);
        // The gate is already up before settle, from the cached minimum alone, with no server
        // running.
        ShenzarActivity activity = Robolectric.buildActivity(ShenzarActivity.class).setup().get();
        assertEquals(GATE, title(showingDialog()));
        // With no server the check fails, and the cached 2 must survive it.
        settle();
        assertEquals(2, cachedMinimum());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    private static int cachedMinimum() {
        // -1 as the default keeps "nothing cached" apart from every minimum a test stores.
        return updatePolicy().getInt("minimum", -1);
    }

    private static void cache(int minimum) {
        // commit() writes synchronously, so the next activity built reads the new value.
        updatePolicy().edit().putInt("minimum", minimum).commit();
    }

    /** Puts the update manifest on the publisher's stand-in, or takes it away when body is null. */
    private void serve(String body) throws Exception {
        Path manifest = publisherFiles.getRoot().toPath().resolve("sarzamin-khorshid/android-update.json");
        Files.createDirectories(manifest.getParent());
        if (body == null) Files.deleteIfExists(manifest);
        else Files.write(manifest, body.getBytes(StandardCharsets.UTF_8));
        // Started once per test, because a second server could not bind the same port.
        if (publisher == null) publisher = PublisherServer.start(publisherFiles.getRoot().toPath());
    }
}
