/*
 * Drives the ticket scanner end to end on a Robolectric main screen. Each test starts the scanner,
 * either by tapping the bottom bar's scan button or through the page's bridge, and then hands
 * MainActivity a scan result the way the scanner screen would return it. The helpers form one
 * path: openScanner clicks, startedScanner picks the PocketScanner request out of the activity's
 * started-for-result queue, and deliver answers that request with the code's contents and barcode
 * format. Assertions then read the latest toast, the last call made into the shared WebView and
 * the bridge's ticket list, waiting with Await.until because the app's work runs asynchronously.
 */
package com.fensaren.kirolbet.main;

import static com.fensaren.kirolbet.betslips.TicketTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.web.WebViewManager;
import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TicketScanTest {
    // MainActivity asks EGL for a config: these test stand-ins answer for the JVM's missing libEGL.
    private static final Class<?>[] NO_GL = {com.google.android.gles_jni.EGLImpl.class, com.google.android.gles_jni.EGLContextImpl.class};
    /**
     * System.nanoTime differs on each construction, and JUnit builds a new instance per test, so
     * each test hands freshInstall its own device name.
     */
    private final String device = "h12-scan-" + System.nanoTime();
    private Context app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = freshInstall(device);
        // Camera permission is granted before MainActivity is built, since the scanner needs the
        // camera.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // The WebView lives in a static field that outlives a test; clearing it makes the
        // MainActivity built below create its own instead of reusing the previous test's.
        WebViewManager.webView = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's startup work finish before any test taps.
        Await.settle(Duration.ofSeconds(1));
    }

    /** Taps the bottom bar's scan button and returns the scanner request that the app started. */
    private ShadowActivity.IntentForResult openScanner() {
        main.findViewById(R.id.bvScan).performClick();
        return startedScanner();
    }

    private ShadowActivity.IntentForResult startedScanner() {
        ShadowActivity.IntentForResult scan;
        // Started activities queue up in order. Entries for other screens are skipped until the
        // first PocketScanner request, and null comes back if the queue runs dry without one.
        while ((scan = shadowOf(main).getNextStartedActivityForResult()) != null
                && !scan.intent.getComponent().getClassName().equals(PocketScanner.class.getName())) {
        }
        return scan;
    }

    private void deliver(ShadowActivity.IntentForResult scan, String contents, String format) {
        // Only the contents and format extras are filled in, under the zxing scan action;
        // RESULT_OK marks it as a successful read.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents)
                        .putExtra(Intents.Scan.RESULT_FORMAT, format));
    }

    @Test
    public void scannedTicketIsShownOnThePageAndStored() throws Exception {
        ShadowActivity.IntentForResult scan = openScanner();
        assertNotNull(scan);
        // A scan from the bottom bar carries scanMode 0; -1 is only the default for a missing
        // extra.
        assertEquals(0, scan.intent.getIntExtra("scanMode", -1));
        // The scanner screen opens (without its how-to in mode 0); the camera's reading is delivered below.
        PocketScanner scanner = Robolectric.buildActivity(PocketScanner.class, scan.intent).setup().get();
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.layoutScanHowto).getVisibility());

        deliver(scan, WON, "CODE_128");
        // The toast appears straight after delivery, while the ticket check itself goes on
        // asynchronously.
        assertEquals(app.getString(R.string.comprobandoBoleto), ShadowToast.getTextOfLatestToast());
        // Waits until the page has been told to run checkBoleto; the next line reads the JSON
        // passed with it and expects IsValid true for the WON code.
        assertTrue(Await.until(() -> lastPageCall(WebViewManager.webView).startsWith("javascript:window.apiApp.checkBoleto(")));
        assertTrue(lastPageCall(WebViewManager.webView).contains("\"IsValid\":true"));
        // The scanned code must also show up in the bridge's ticket list.
        assertTrue(Await.until(() -> listed(bridge(WebViewManager.webView), WON) != null));
    }

    @Test
    public void unreadableOrCancelledScanShowsItsMessage() throws Exception {
        // Five digits delivered as a CODE_128 read are rejected with the scan_error toast.
        deliver(openScanner(), "12345", "CODE_128");
        assertTrue(Await.until(() -> app.getString(R.string.scan_error).equals(ShadowToast.getTextOfLatestToast())));

        // A cancelled result is delivered with a null data Intent.
        shadowOf(main).receiveResult(openScanner().intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.scan_cancelado), ShadowToast.getTextOfLatestToast());
        // Neither the rejected code nor the cancel added a ticket to the list.
        assertEquals(0, listedCount(bridge(WebViewManager.webView)));
    }

    /** QR codes go where they say: a page of the site, or (from the page's pocket scanner) the terminal connection. */
    @Test
    public void scannedQrCodesOpenTheirPages() throws Exception {
        // A QR code holding an address on the site makes the page load that address.
        deliver(openScanner(), "http://localhost:8787/Mobile/esp/Sport/Live", "QR_CODE");
        assertTrue(Await.until(() -> lastPageCall(WebViewManager.webView).contains("Sport/Live")));

        // With areaPocketAvailable set to true, the page asks the bridge for scanner mode 1.
        PrefsUtils.putString("areaPocketAvailable", "true", app);
        bridge(WebViewManager.webView).openScanner(1);
        // The bridge's request reaches the activity asynchronously, so the queue is read only
        // after a short pause.
        Await.settle(Duration.ofMillis(200));
        ShadowActivity.IntentForResult pocket = startedScanner();
        PocketScanner scanner = Robolectric.buildActivity(PocketScanner.class, pocket.intent).setup().get();
        // In mode 1 the scanner screen shows its how-to layout, unlike mode 0 in the first test.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.layoutScanHowto).getVisibility());
        // The JSON's token, Channel and ClientId become the token, canal and clientID query
        // parameters of the terminal-connection page, as the assertion below expects.
        deliver(pocket, "{\"token\":\"t0k\",\"Channel\":\"KP\",\"ClientId\":\"77\"}", "QR_CODE");
        assertTrue(Await.until(() -> lastPageCall(WebViewManager.webView)
                .contains("KirolPocket/ConexionTerminal?token=t0k&canal=KP&clientID=77")));
    }
}
