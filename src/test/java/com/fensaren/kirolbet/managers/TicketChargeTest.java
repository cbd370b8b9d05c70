/*
 * Drives ticket lookups and charges the way the web page triggers them, through the page's
 * JsBridge, and checks what the app calls back into the page and what it stores. Each test
 * installs a fresh device, opens the page and takes its bridge. A ticket's state is then read
 * through listed(bridge, id) for this device and through serverTicket(id, "h12-observer") for the
 * server's view. Requests answer asynchronously, so every check waits with Await.until or lets
 * calls settle first.
 */
package com.fensaren.kirolbet.managers;

import static com.fensaren.kirolbet.betslips.TicketTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.web.WebViewManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Ticket query and charge, as the page asks for them through its bridge, against the stand-in's tickets. */
@RunWith(RobolectricTestRunner.class)
public class TicketChargeTest {
    /** A won, unpaid ticket kept for this test alone (charging it changes the stand-in for the whole run). */
    private static final String CHARGEABLE = "1000000000000000000000004";
    /**
     * The nanoTime suffix gives each test method its own device id, since JUnit builds a new
     * instance per test, so tickets listed by one test are not counted by another.
     */
    private final String device = "h12-charge-" + System.nanoTime();
    private Context app;
    private WebView page;
    private WebViewManager.JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        app = freshInstall(device);
        page = openPage();
        bridge = bridge(page);
    }

    private int storedSitCob(String id) {
        // Reads the sitCob field under datos of the ticket as listed for this device; the tests
        // take 0 as unpaid and 1 as paid.
        return listed(bridge, id).getAsJsonObject("datos").get("sitCob").getAsInt();
    }

    @Test
    public void pageChargesWonTicketAndItIsStoredAsPaid() throws Exception {
        // The query stores the ticket for this device first, which storedSitCob needs before the
        // charge can be checked.
        new TicketQuery(app, new ArrayList<>(Arrays.asList(CHARGEABLE)), false, true);
        assertTrue(Await.until(() -> listed(bridge, CHARGEABLE) != null));
        assertEquals(0, storedSitCob(CHARGEABLE));

        bridge.cobrarBoleto(CHARGEABLE);
        assertTrue(Await.until(() -> lastPageCall(page).startsWith("javascript:window.apiApp.cobroBoletoResult(")));
        assertTrue(lastPageCall(page).contains("\"Resultado\":\"1\""));
        assertTrue(Await.until(() -> storedSitCob(CHARGEABLE) == 1));
        // Read again under another device id, so the paid state is the server's and not this
        // device's stored copy.
        assertEquals(1, serverTicket(CHARGEABLE, "h12-observer").getAsJsonObject("datos").get("sitCob").getAsInt());
    }

    @Test
    public void chargeOfLostTicketIsRefusedAndItStaysUnpaid() throws Exception {
        bridge.cobrarBoleto(LOST);
        assertTrue(Await.until(() -> lastPageCall(page).startsWith("javascript:window.apiApp.cobroBoletoResult(")));
        assertTrue(lastPageCall(page).contains("\"Resultado\":\"0\""));
        assertEquals(0, serverTicket(LOST, "h12-observer").getAsJsonObject("datos").get("sitCob").getAsInt());
    }

    @Test
    public void unknownTicketIsShownAsNotFoundAndNotStored() throws Exception {
        new TicketQuery(app, new ArrayList<>(Arrays.asList("1999999999999999999999999")), false, true);
        assertTrue(Await.until(() -> lastPageCall(page).startsWith("javascript:window.apiApp.checkBoleto(")));
        assertTrue(lastPageCall(page).contains("Boleto no encontrado"));
        // Gives a late store time to happen before counting, so zero means nothing was stored and
        // not merely nothing yet.
        Await.settle(Duration.ofMillis(500));
        assertEquals(0, listedCount(bridge));
    }

    @Test
    public void withoutConnectionNothingIsQueriedStoredOrCharged() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new TicketQuery(app, new ArrayList<>(Arrays.asList(PENDING)), false, true);
        bridge.cobrarBoleto(PENDING);
        Await.settle(Duration.ofSeconds(1));
        // No javascript: call reached the page, so neither the query nor the charge answered it.
        assertFalse(lastPageCall(page).startsWith("javascript:"));
        assertEquals(0, listedCount(bridge));
    }

    @Test
    public void chargeAnsweredWithAnErrorIsReportedAsFailed() throws Exception {
        // An unknown community: the server answers 404 with a JSON error.
        PrefsUtils.getPrefs(app).edit().putString("hostComunidad", "http://localhost:8787/c/ZZZ").apply();
        new TicketChargeRequest(app, new JSONObject(), false);
        assertTrue(Await.until(() -> lastPageCall(page).equals("javascript:window.apiApp.cobroBoletoResult({\"rdoCobro\":\"false\"})")));
    }
}
