/*
 * Exercises ListadoSuscripciones: openCompetitions builds the screen and waits for its four
 * competition rows, and openCompetition clicks one and waits until its events are loaded and the
 * breadcrumb shows the path. Choices are saved through the static menu's guardar item and checked
 * against the channels SubscriptionTestState reports for the device. Rows are found by the text in
 * nombreLocal, the one view rowText reads for competitions and teams alike. setUp gives each test
 * a fresh ANDROID_ID so those channel reads start empty.
 */
package com.fensaren.kirolbet.suscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The subscriptions screen: competitions and teams from the stand-in server, follow, mark all and save. */
@RunWith(RobolectricTestRunner.class)
public class ListadoSuscripcionesTest {

    private Application app;
    private String device;
    private ListadoSuscripciones screen;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        SubscriptionTestState.openAppDatabase(app);
        device = "sus-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    @Test
    public void followingATeamAndSavingSubscribesItsEvents() throws Exception {
        ListView list = openCompetitions();
        assertEquals("Primera División", rowText(list, 0));
        // The statistics image opens an http URI instead of the competition.
        row(list, "Primera División").findViewById(R.id.imagenEstadisticas).performClick();
        assertEquals("http", shadowOf(screen).getNextStartedActivity().getData().getScheme());
        openCompetition(list, "Primera División");

        ((CheckBox) row(list, "Athletic Club").findViewById(R.id.checkEquipo)).performClick();
        // Saving goes through the static menu, the way the toolbar item would.
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);

        // Following Athletic Club subscribes both of its events, 50001 and 50003.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50001\",\"50003\"]")));
        assertEquals(app.getString(R.string.suscripciones_guardadas_correctamente), ShadowToast.getTextOfLatestToast());
        // After saving, the same ListView shows the competitions again, with Primera División
        // first.
        assertEquals("Primera División", rowText(list, 0));
    }

    @Test
    public void markAllSavedAsTheConnectionDropsIsSentWhenItReturns() throws Exception {
        ListView list = openCompetitions();
        openCompetition(list, "Liga ACB");
        // marcarTodos checks every team of the competition, Bilbao Basket included.
        ListadoSuscripciones.menu.performIdentifierAction(R.id.marcarTodos, 0);
        assertTrue(((CheckBox) row(list, "Bilbao Basket").findViewById(R.id.checkEquipo)).isChecked());

        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the save started next waits until the
        // connection is gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Runs the held save only now that there is no active network.
        held.forEach(Runnable::run);
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.suscripciones_error), ShadowToast.getTextOfLatestToast());
        // Restores the normal executor so later tasks run again.
        ShadowPausedAsyncTask.reset();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Leaving after a failed save keeps cambiosPendientes at "si", with nothing subscribed
        // yet.
        assertEquals("si", PrefsUtils.getString("cambiosPendientes", app));
        assertEquals("[]", SubscriptionTestState.channels(device));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // noConnection true and a fresh WebView let the receiver treat the broadcast as a return
        // to a connection.
        WebViewManager.noConnection = true;
        WebViewManager.webView = new WebView(app);
        ConnectivityReceivers.createWebConnectivityReceiver(app)
                .onReceive(app, new Intent("kirolbet.CONNECTIVITY_CHANGE").putExtra("noConnectivity", false));

        // The pending save is sent on reconnection, 50006 is subscribed and the flag is cleared to
        // "".
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50006\"]")));
        assertEquals("", PrefsUtils.getString("cambiosPendientes", app));
    }

    @Test
    public void withoutConnectionAndNoStoredCompetitionsTheListStaysEmpty() throws Exception {
        // The network is removed before the screen opens, so it can neither download nor use
        // stored competitions.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = Robolectric.buildActivity(ListadoSuscripciones.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(app.getString(R.string.sin_conexion_descarga_competiciones), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void downloadsFromAHostThatMakesNoRequestFailAsFailedDownloads() throws Exception {
        ListView list = openCompetitions();
        PrefsUtils.putString("hostComunidad", "http://localhost:8787 ", app); // a stray space: no valid URL
        row(list, "Primera División").performClick();
        assertTrue(Await.until(() -> app.getString(R.string.error_descarga_equipos).equals(ShadowToast.getTextOfLatestToast())));
        // The failed team download leaves the competition list in place, with Segunda División
        // second.
        assertEquals("Segunda División", rowText(list, 1));

        // A new CompetitionLoader starts a competitions download from the same bad host, which
        // must fail with its own toast.
        new com.fensaren.kirolbet.managers.CompetitionLoader(screen, false);
        assertTrue(Await.until(() -> app.getString(R.string.error_descarga_competiciones).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aTeamAndAWholeCompetitionSavedTogetherAreBothSubscribed() throws Exception {
        ListView list = openCompetitions();
        openCompetition(list, "Primera División");
        ((CheckBox) row(list, "Athletic Club").findViewById(R.id.checkEquipo)).performClick();
        // Back returns to the competitions with Athletic Club still checked, so the next save
        // carries both choices.
        screen.onBackPressed();
        openCompetition(list, "Liga ACB");
        ListadoSuscripciones.menu.performIdentifierAction(R.id.marcarTodos, 0);
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);
        // The saved team's two events and the whole competition's 50006 arrive together.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50001\",\"50003\",\"50006\"]")));
    }

    private ListView openCompetitions() throws Exception {
        screen = Robolectric.buildActivity(ListadoSuscripciones.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Waits for the four competitions to load before any row is read.
        assertTrue(Await.until(() -> list.getAdapter().getCount() == 4));
        return list;
    }

    private void openCompetition(ListView list, String name) throws Exception {
        row(list, name).performClick();
        // Events load asynchronously: waits until the competition at the static selectedIndex has
        // a non-null event list.
        assertTrue(Await.until(() -> FragmentListadoSuscripciones.competitions.get(SubscriptionsAdapter.selectedIndex).getEvents() != null));
        // The breadcrumb is the two screen titles and the competition name, each lowercased and
        // joined by " > ".
        assertEquals(app.getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > "
                + app.getString(R.string.title_activity_listado_suscripciones).toLowerCase() + " > " + name.toLowerCase(),
                ((TextView) screen.findViewById(R.id.textBreadCrumb)).getText().toString());
    }

    private static String rowText(ListView list, int i) {
        shadowOf(list).populateItems();
        // Row i must exist and hold a nombreLocal view, or this throws.
        return ((TextView) list.getChildAt(i).findViewById(R.id.nombreLocal)).getText().toString();
    }

    private static View row(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(rowText(list, i))) return list.getChildAt(i);
        }
        // AssertionError when no row shows the text.
        throw new AssertionError("no row " + text);
    }
}
