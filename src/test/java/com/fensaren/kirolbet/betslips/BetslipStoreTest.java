/*
 * Exercises the app's stored betslips under Robolectric. Each test begins from freshInstall with
 * its own device id, an open page and that page's JavaScript bridge, then drives BetslipSaver,
 * TicketQuery, the bridge's update and delete calls, DatabaseManager or the daily clean-up
 * service. Results are read back through the bridge's list, the local subscription table and the
 * database. Background work is awaited with Await.until, which idles the main looper and polls for
 * up to 15 seconds, so checks on listed betslips poll rather than read once.
 */
package com.fensaren.kirolbet.betslips;

import static com.fensaren.kirolbet.betslips.TicketTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.webkit.WebView;

import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.database.TicketDao;
import com.fensaren.kirolbet.managers.BetslipSaver;
import com.fensaren.kirolbet.managers.TicketQuery;
import com.fensaren.kirolbet.web.WebViewManager;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BetslipStoreTest {
    /**
     * The nanoTime suffix makes the device id differ for each test instance, so calls that take
     * it, such as subscribe and channels, don't share one id across tests.
     */
    private final String device = "h12-store-" + System.nanoTime();
    private Context app;
    private WebView page;
    private WebViewManager.JsBridge bridge;

    /**
     * Runs before every test, so each test gets a new context, page and bridge.
     */
    @Before
    public void setUp() throws Exception {
        app = freshInstall(device);
        page = openPage();
        bridge = bridge(page);
    }

    /**
     * Wraps a single lookup between the static SubscriptionDao.open and close, so the check leaves
     * the table closed again for the code under test.
     */
    private static boolean subscribedLocally(Context app, String event) {
        SubscriptionDao dao = SubscriptionDao.getInstance(app);
        SubscriptionDao.open();
        boolean subscribed = dao.isSubscribed(event);
        SubscriptionDao.close();
        return subscribed;
    }

    /** "My betslips": a queried ticket is stored and listed, updated by the page and deleted by it. */
    @Test
    public void queriedTicketIsStoredListedUpdatedAndDeletedFromThePage() throws Exception {
        // The device is subscribed to both events before the ticket is queried; the check on
        // channels at the end expects none left after the delete.
        subscribe(device, "50001", "50002");
        // The query works in the background, and the ticket shows in the bridge's list only once
        // stored, hence the polling wait.
        new TicketQuery(app, new ArrayList<>(Collections.singletonList(PENDING)), false, true);
        assertTrue(Await.until(() -> listed(bridge, PENDING) != null));
        JsonObject datos = listed(bridge, PENDING).getAsJsonObject("datos");
        assertEquals("0", datos.get("estado").getAsString());
        assertEquals(2, datos.getAsJsonArray("lineas").size());
        // Storing the ticket also hands it to the page as a checkBoleto call, which must be the
        // last script the page received.
        assertTrue(lastPageCall(page).startsWith("javascript:window.apiApp.checkBoleto({\"datos\""));
        // The football lines' events are kept as subscriptions.
        assertTrue(subscribedLocally(app, "50001"));

        // The page hands back the ticket in the old scan format once it has been settled as won.
        bridge.updateBoletos("[{'CobroBoletoPermitido':'true','RdoConsultaBoleto':{'datos':{'CodBoleto':'" + PENDING
                + "','Codigo':'" + PENDING + "','Cuota':4.2,'Importe':5,'Premio':21,'SitPremio':'1','SitCobro':0,"
                + "'Tipo':2,'Hora':500,'NumApuestas':2,'FechaHora':'/Date(1797397225625+0000)/',"
                + "'FechaCierre':'/Date(1797505825625+0000)/','Lineas':[{'CodEve':50001,'CodLinea':1,'CodSit':1,"
                + "'Cuota':3.0,'CodMod':1,'CodPro':2,'codCat':40,'TipoPro':'X','DescPro':'X','DescMod':'1X2',"
                + "'Resultados':'1-1','DescEve':'Athletic Club - Real Sociedad','CodSubcat':'101',"
                + "'inicioEvento':'/Date(1797411625625+0000)/'}]}}}]");
        // The update is applied asynchronously, so estado is polled until it goes from 0 to 1,
        // which is won in the estado codes used by betslip below.
        assertTrue(Await.until(() -> listed(bridge, PENDING).getAsJsonObject("datos").get("estado").getAsString().equals("1")));
        JsonObject updated = listed(bridge, PENDING);
        assertTrue(updated.get("CobroBoletoPermitido").getAsBoolean());
        // The update's single line carries CodSit 1, and the stored line's estadoLinea is expected
        // to be 1 as well.
        assertEquals(1, updated.getAsJsonObject("datos").getAsJsonArray("lineas").get(0).getAsJsonObject()
                .get("estadoLinea").getAsInt());

        // The list and the local subscription are expected to change before deleteBoletos returns,
        // while the device's channels are polled afterwards.
        bridge.deleteBoletos(new String[]{PENDING});
        assertNull(listed(bridge, PENDING));
        assertFalse(subscribedLocally(app, "50001"));
        assertTrue(Await.until(() -> channels(device).size() == 0));
    }

    /** A betslip as the queries hand it to BetslipSaver (estado 0 pending, 1 won, 2 lost), with one basketball line. */
    private static JSONObject betslip(String id, int estado, long cierre) throws Exception {
        // Dates use the /Date(millis+0000)/ form; the same cierre value serves as fecha,
        // fechaCierre and the line's inicioEvento.
        String date = "'/Date(" + cierre + "+0000)/'";
        return new JSONObject("{'id':'" + id + "','CobroBoletoPermitido':'false','datos':{'codBol':'" + id + "',"
                + "'cuota':2.0,'eliminado':'false','estado':'" + estado + "','sitCob':'0','fecha':" + date + ","
                + "'fechaCierre':" + date + ",'hora':1000,'importe':1.0,'premio':0,'tipoApuesta':1,'EstadoPayout':0,"
                + "'PremioPayout':0,'CuotaPayout':0,'lineas':[{'codEve':50006,'codLinea':1,'codMod':1,'descMod':'1X2',"
                + "'codPro':1,'descPro':'1','tipoPro':'1','codCat':41,'codSubCat':'201','cuota':2.0,'inicioEvento':" + date
                + ",'descEve':'Baskonia - Bilbao Basket','estadoLinea':" + estado + ",'resultado':'','PayoutPosible':false,"
                + "'PayoutRealizado':false,'CuotaPayout':0,'ModalidadRelacionadaPayout':0,'ActionPayout':null}]}}");
    }

    /** A stored betslip's model gives and takes its expiry date (here the scan time), apart from its closing date. */
    @Test
    public void betslipModelKeepsItsExpiryApartFromItsClosingDate() throws Exception {
        // The closing date lies an hour in the past, so an expiry taken from the scan time, which
        // is now, must come out later than it.
        long cierre = System.currentTimeMillis() - 3_600_000L;
        new BetslipSaver(app, betslip("CAD", 2, cierre), true).execute();
        assertTrue(Await.until(() -> listed(bridge, "CAD") != null));
        BoletoModeloKirolPocket model = GestorDeBoletos.obtenerBoletosModeloKirolPocket(app).get(0);
        assertEquals("/Date(" + cierre + ")/", model.getFechaCierre());
        // Removing every non-digit from the /Date(n)/ string leaves n, e.g. /Date(1700000000000)/
        // gives 1700000000000, which is then compared with cierre.
        assertTrue(Long.parseLong(model.getFechaCaducidad().replaceAll("\\D", "")) > cierre);
        // Changing the expiry to /Date(1)/ must leave the closing date as it was, showing the two
        // values are held apart.
        model.setFechaCaducidad("/Date(1)/");
        assertEquals("/Date(1)/", model.getFechaCaducidad());
        assertEquals("/Date(" + cierre + ")/", model.getFechaCierre());
    }

    /** Payout fields are filled in for every ticket of a reply, also past one that has no lowercase lineas. */
    @Test
    public void payoutFieldsAreFilledPastATicketWithoutLines() throws Exception {
        // Ticket A keeps its lines under an uppercase Lineas key and has no lineas; only ticket B
        // is checked, to prove the fill-in carried on past A.
        JSONArray reply = new JSONArray("[{'id':'A','datos':{'codBol':'A','Lineas':[]}},"
                + "{'id':'B','datos':{'codBol':'B','lineas':[{'codEve':50005,'codLinea':1}]}}]");
        InfoPayout.comprobarSiTieneInfoPayoutYRellenar(reply);
        JSONObject datos = reply.getJSONObject(1).getJSONObject("datos");
        // Both payout fields come out as 0 although B's input had neither.
        assertEquals(0, datos.getInt("EstadoPayout"));
        assertEquals(0, datos.getJSONArray("lineas").getJSONObject(0).getInt("PayoutPosible"));
    }

    /** A write made while the database is not open waits for it to be opened again instead of failing. */
    @Test
    public void writeWhileTheDatabaseIsClosedWaitsForItToOpen() throws Exception {
        DatabaseManager db = new DatabaseManager(app);
        DatabaseManager.open();
        Cursor users = db.queryColumns(null, "usuarios", DatabaseManager.userColumns);
        // The cursor serves only to reach its SQLiteDatabase, which the next line closes directly
        // rather than through DatabaseManager.close.
        users.close();
        ((SQLiteCursor) users).getDatabase().close();
        ContentValues user = new ContentValues();
        user.put("userId", "ane");
        // The insert runs on its own thread because it is expected to block until the database is
        // open again.
        Thread writer = new Thread(() -> db.insert(user, "usuarios"));
        writer.start();
        // TIMED_WAITING shows the writer is held in a timed wait instead of having finished or
        // thrown.
        assertTrue(Await.until(() -> writer.getState() == Thread.State.TIMED_WAITING));
        // Under the manager's monitor, close is repeated while ready stays true, so the manager
        // ends closed before being opened once more.
        synchronized (db) {
            while (DatabaseManager.ready) DatabaseManager.close();
            DatabaseManager.open();
        }
        // join waits at most 10 seconds; the row count then shows the blocked insert went through
        // as exactly one row.
        writer.join(10_000);
        assertEquals(1, db.queryColumns(null, "usuarios", DatabaseManager.userColumns).getCount());
    }

    /** Past the cap of lost betslips (kp_limite_cantidad_no_premiados), the one that expires first makes room. */
    @Test
    public void lostBetslipsAreCappedDroppingTheOldest() throws Exception {
        long now = System.currentTimeMillis();
        // Twenty-one lost betslips L0 to L20 are saved, expiring one minute apart with L0 first;
        // the test expects a cap of 20, so only L0, the earliest to expire, is dropped.
        for (int i = 0; i <= 20; i++) {
            new BetslipSaver(app, betslip("L" + i, 2, now + (i + 1) * 60_000L), true).execute();
        }
        // Waiting for L20, the last one saved, before counting the list.
        assertTrue(Await.until(() -> listed(bridge, "L20") != null));
        assertEquals(20, listedCount(bridge));
        assertNull(listed(bridge, "L0"));
        assertNotNull(listed(bridge, "L1"));
    }

    /** The daily alarm starts the clean-up service: expired betslips go (with their events), the rest are refreshed. */
    @Test
    public void dailyAlarmRemovesExpiredBetslipsAndRefreshesTheRest() throws Exception {
        long now = System.currentTimeMillis();
        // EXP1 is saved as lost (estado 2), WON and LOST as pending (estado 0), all closing a
        // minute from now.
        new BetslipSaver(app, betslip("EXP1", 2, now + 60_000L), true).execute();
        new BetslipSaver(app, betslip(WON, 0, now + 60_000L), true).execute();
        new BetslipSaver(app, betslip(LOST, 0, now + 60_000L), true).execute();
        assertTrue(Await.until(() -> listed(bridge, "EXP1") != null && listed(bridge, LOST) != null));
        // EXP1 was scanned eight days ago, past the week that lost betslips are kept.
        SQLiteStatement age = TicketDao.getInstance(null)
                .getStatement("UPDATE boletos SET fechaCaducidadBoleto = ? WHERE idBoleto = ?", app);
        // The expiry is written straight into the boletos table, bypassing BetslipSaver, so only
        // EXP1 counts as expired when the service runs.
        age.bindLong(1, now - 8 * AlarmManager.INTERVAL_DAY);
        age.bindString(2, "EXP1");
        age.execute();
        // 50006 is the event on every betslip built by betslip(); the final channel check expects
        // this subscription gone after the clean-up.
        subscribe(device, "50006");

        // Schedules the repeating alarm; the loop then picks out the one whose saved intent
        // targets ServicioLimpiezaBoletos24h, keeping the last match if there are several.
        ServicioLimpiezaBoletos24h.establecerLimpiezaCada24Horas(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(a.operation).getSavedIntent();
            if (target.getComponent() != null
                    && target.getComponent().getClassName().equals(ServicioLimpiezaBoletos24h.class.getName())) daily = a;
        }
        assertNotNull(daily);
        // The alarm must repeat once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // Firing the alarm only records a started service on the shadow application, so the
        // service is built from that intent and its start command is run by hand.
        alarms.fireAlarm(daily);
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(ServicioLimpiezaBoletos24h.class, started).create().startCommand(0, 1);

        // The rest are asked about together and each takes the state the server gives it.
        assertTrue(Await.until(() -> listed(bridge, "EXP1") == null
                && listed(bridge, WON).getAsJsonObject("datos").get("estado").getAsString().equals("1")
                && listed(bridge, LOST).getAsJsonObject("datos").get("estado").getAsString().equals("2")));
        assertTrue(Await.until(() -> channels(device).size() == 0));
    }

    /** Databases of the versions DatabaseManager upgrades from open with their betslips (118, 119) or rebuilt (117). */
    @Test
    public void databasesFromOlderVersionsAreUpgraded() throws Exception {
        // The line table's columns are the same for all three versions; only version 119 adds
        // fechaCaducidadBoleto to boletos.
        String lineColumns = "codBoletoLinea TEXT, resultadoLinea TEXT, codEveLinea INTEGER, codNumLinea INTEGER, "
                + "codModLinea INTEGER, descModLinea TEXT, codProLinea INTEGER, codCatLinea INTEGER, cuotaLinea REAL, "
                + "fechaEve INTEGER, descEveLinea TEXT, descProLinea TEXT, estadoLinea INTEGER, tipoProLinea TEXT, "
                + "payoutPosibleLinea INTEGER, payoutRealizadoLinea INTEGER, payoutCuotaLinea REAL, "
                + "payoutModalidadRelacionadaLinea INTEGER, PRIMARY KEY (codBoletoLinea, codNumLinea)";
        // Each pass closes DatabaseManager and deletes the file, so every version is built from
        // empty.
        for (int version : new int[]{117, 118, 119}) {
            while (DatabaseManager.ready) DatabaseManager.close();
            app.deleteDatabase("KRJKADB.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("KRJKADB.db"), null);
            old.execSQL("CREATE TABLE boletos (codBoleto TEXT primary key, idBoleto TEXT, cuotaBoleto REAL, "
                    + "eliminadoBoleto TEXT, estadoBoleto INTEGER, fechaEscaneadoBoleto INTEGER, fechaBoleto INTEGER, "
                    + "fechaCierreBoleto INTEGER, horaBoleto INTEGER, importeBoleto REAL, numLineasBoleto INTEGER, "
                    + "premioBoleto REAL, sitCobroBoleto INTEGER, tipoApuestaBoleto INTEGER, estadoPayoutBoleto INTEGER, "
                    + "premioPayoutBoleto REAL, cuotaPayoutBoleto REAL, cobroPermitidoBoleto TEXT"
                    + (version == 119 ? ", fechaCaducidadBoleto INTEGER)" : ")"));
            old.execSQL("CREATE TABLE lineasBoleto (" + lineColumns + ")");
            // The row's scan date 1700000500000 is later than its close date 1700000000000, so
            // after the upgrade its expiry is expected to equal the scan date.
            old.execSQL("INSERT INTO boletos (codBoleto, idBoleto, estadoBoleto, fechaEscaneadoBoleto, fechaCierreBoleto, "
                    + "sitCobroBoleto, cobroPermitidoBoleto) VALUES ('OLD', 'OLD', 2, 1700000500000, 1700000000000, 0, 'false')");
            if (version == 119) old.execSQL("UPDATE boletos SET fechaCaducidadBoleto = 1700000500000");
            old.execSQL("INSERT INTO lineasBoleto (codBoletoLinea, codNumLinea, codEveLinea, estadoLinea, "
                    + "payoutPosibleLinea, payoutRealizadoLinea) VALUES ('OLD', 1, 50005, 2, 'false', 'false')");
            // setVersion stamps the file with the old schema version, so opening it through the
            // DatabaseManager constructor goes through the upgrade from that version.
            old.setVersion(version);
            old.close();
            new DatabaseManager(app);

            List<BoletoDB> stored = GestorDeBoletos.obtenerTodosLosBoletosDB(app);
            // From 117 no betslips are expected to remain, the database being rebuilt, while from
            // 118 and 119 the single row and its one line must survive.
            if (version == 117) {
                assertEquals(0, stored.size());
            } else {
                assertEquals(1, stored.size());
                // From 118 the expiry is the later of the scan and close dates.
                assertEquals(1700000500000L, stored.get(0).getFechaCaducidad());
                assertEquals(1, listed(bridge, "OLD").getAsJsonObject("datos").getAsJsonArray("lineas").size());
            }
        }
    }
}
