/*
 * Drives the notifications screen, the promo that opens it and the opener of tapped notifications
 * under Robolectric. Each test checks the views and also the channel list that
 * SubscriptionTestState reports for this device. setUp seeds two competitions and two teams, one
 * of each followed, then subscribes two events and waits until both channels show, so every test
 * starts from the same followed set. Tests reach a tab's list through fragment and listOf, which
 * pick the fragment by class for a page index, and read or click rows through texts and row.
 * Asynchronous results are polled with Await.until rather than assumed.
 */
package com.fensaren.kirolbet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.NotificationsOpener;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionTestState;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The notifications screen with its three tabs, the promo that leads to it and the opener of tapped notifications. */
@RunWith(RobolectricTestRunner.class)
public class ListadoNotificacionesTest {

    /**
     * Computed once when the class loads: 3 * 3600 * 1000L is 10,800,000 ms, three hours ahead,
     * and the L keeps the product in long arithmetic; both seeded events start at this time.
     */
    private static final long IN_3H = System.currentTimeMillis() + 3 * 3600 * 1000L;
    private Application app;
    private String device;
    private ListadoNotificaciones screen;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        SubscriptionTestState.openAppDatabase(app);
        // Clears the static WebView so no activity built by an earlier test is reused here.
        WebViewManager.webView = null;
        // A nanoTime suffix gives every test its own ANDROID_ID, and channels(device) is then
        // queried with it.
        device = "not-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // What the subscriptions screen and the page leave behind: Primera División followed as a whole,
        // Baskonia followed alone, and two followed events.
        DatabaseManager db = new DatabaseManager(app);
        // The inserts below need the database open, and it is closed again once they are done.
        DatabaseManager.open();
        // The last column is the followed flag: 1 here and 0 for Liga ACB, which is the column the
        // competitions test later checks back at 0.
        db.execSql("INSERT INTO competiciones VALUES (101, 'Primera División', '8', 1)");
        db.execSql("INSERT INTO competiciones VALUES (201, 'Liga ACB', '264', 0)");
        db.execSql("INSERT INTO suscripcionesEquipo VALUES (2001, 'Baskonia', '201', 1)");
        db.execSql("INSERT INTO suscripcionesEquipo VALUES (2002, 'Bilbao Basket', '201', 0)");
        DatabaseManager.close();
        // Two events are subscribed, one under competition 101 and one under 201, so the events
        // tab has one row under each competition.
        new SubscriptionManager(app).subscribeChannel("50001", "Athletic Club - Real Sociedad", IN_3H, "101", 1, false, false);
        new SubscriptionManager(app).subscribeChannel("50006", "Baskonia - Bilbao Basket", IN_3H, "201", 1, false, false);
        // The comparison is on the exact JSON text, so both the order and the quoting of the
        // channel ids must match.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50001\",\"50006\"]")));
    }

    @Test
    public void eventsTabListsFollowedEventsOpensUnfollowsAndRefreshesByPull() throws Exception {
        screen = Robolectric.buildActivity(ListadoNotificaciones.class).setup().get();
        // Replaces the lowercased activity title resource with "notificaciones", so the check
        // holds whatever that resource's wording is.
        assertEquals("notificaciones > eventos", ((TextView) screen.findViewById(R.id.textTituloTab)).getText().toString().replace(
                app.getString(R.string.title_activity_listado_notificaciones).toLowerCase(), "notificaciones"));
        ListView list = listOf(0);
        // texts reads the competition heading and the event name of each row in order, so each
        // competition is followed by its event; a row lacking one of the two views adds nothing
        // for it.
        assertEquals(List.of("Primera División", "Athletic Club - Real Sociedad", "Liga ACB", "Baskonia - Bilbao Basket"), texts(list, R.id.titleEvento, R.id.nombrePartido));

        // Clicking an event row starts MainActivity with URL_EXTRA built as linkSport + "/Evento/"
        // + the event id.
        row(list, "Athletic Club - Real Sociedad").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(app.getString(R.string.linkSport) + "/Evento/50001", opened.getStringExtra("URL_EXTRA"));

        ((CheckBox) row(list, "Baskonia - Bilbao Basket").findViewById(R.id.notification_check)).performClick();
        // Unchecking Baskonia's event removes its Liga ACB heading along with it.
        assertEquals(List.of("Primera División", "Athletic Club - Real Sociedad"), texts(list, R.id.titleEvento, R.id.nombrePartido));
        ((CheckBox) row(list, "Athletic Club - Real Sociedad").findViewById(R.id.notification_check)).performClick();
        // Once the second event is unchecked, the device's channel list drains to empty and the
        // empty layout shows.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[]")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutVacioNotificaciones).getVisibility());
        assertEquals(app.getString(R.string.titleListadoVacioNotificaciones), ((TextView) screen.findViewById(R.id.titleNotificaciones)).getText().toString());

        ((PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_notificaciones)).setRefreshing();
        // The other events of the followed competition come back; the one unfollowed by hand stays out.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50002\",\"50003\"]")));
        // Waits for the adapter to reach three rows after the refresh has resubscribed the two
        // events.
        assertTrue(Await.until(() -> list.getAdapter().getCount() == 3));
    }

    @Test
    public void competitionAndTeamTabsUnfollowByCheckboxAndLongPress() throws Exception {
        screen = Robolectric.buildActivity(ListadoNotificaciones.class).setup().get();
        // Page 1 is the competitions tab; listOf waits for that fragment to resume before taking
        // its list.
        ListadoNotificaciones.viewPager.setCurrentItem(1);
        ListView competitions = listOf(1);
        assertEquals(List.of("Primera División"), texts(competitions, R.id.nombreCompeticion));
        ((CheckBox) row(competitions, "Primera División").findViewById(R.id.checkEquipo)).performClick();
        // The checkbox removes the row from the list at once, before any sync is awaited.
        assertEquals(0, competitions.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutVacioCompeticiones).getVisibility());
        // stored counts rows matching the clause: the competition row is kept but flagged as no
        // longer followed.
        assertEquals(1, SubscriptionTestState.stored(app, "competiciones WHERE valueCompeticion = 101 AND siguiendoCompeticion = 0"));
        // Dropping the whole competition also drops its event 50001, leaving only Baskonia's
        // 50006.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50006\"]")));

        ListadoNotificaciones.viewPager.setCurrentItem(2);
        ListView teams = listOf(2);
        assertEquals(List.of("Baskonia"), texts(teams, R.id.nombreCompeticion));
        View baskonia = row(teams, "Baskonia");
        // A long press shows the context menu as a dialog whose first item names the team.
        assertTrue(baskonia.showContextMenu());
        assertEquals("Dejar de seguir a Baskonia", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0).toString());
        // The handler is called directly with a menu item whose info points at the Baskonia row at
        // position 0, as a tap on that item would pass.
        fragment(2).onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(baskonia, 0, 0);
            }
        });
        assertEquals(0, teams.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutVacioEquipos).getVisibility());
        // As with competitions, the team row stays with siguiendo set to 0.
        assertEquals(1, SubscriptionTestState.stored(app, "suscripcionesEquipo WHERE valueEquipo = 2001 AND siguiendo = 0"));
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[]")));
    }

    @Test
    public void unfollowingWithTheDatabaseClosedSharesItsOpeningWithTheSyncThread() throws Exception {
        // Closes the database setUp left open, so the unfollow must open it while the sync work
        // uses it too; the test passes if the channel list still reaches 50006 alone.
        DatabaseManager.close();
        screen = Robolectric.buildActivity(ListadoNotificaciones.class).setup().get();
        ListadoNotificaciones.viewPager.setCurrentItem(1);
        ((CheckBox) row(listOf(1), "Primera División").findViewById(R.id.checkEquipo)).performClick();
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50006\"]")));
    }

    @Test
    public void tappingAFollowedCompetitionOpensTheSubscriptionsAtItsTeams() throws Exception {
        // Adds a followed team under competition 101, which the subscriptions screen must list.
        new DatabaseManager(app).execSql("INSERT INTO suscripcionesEquipo VALUES (1001, 'Athletic Club', '101', 1)");
        // Stores Long.MAX_VALUE, the largest long, under the caducidad key of each of the three
        // cache names before the screen starts.
        for (String cache : new String[]{"LimpiezaCompeticiones", "Competiciones__esp", "Primera División__esp"}) PrefsUtils.putLong("caducidad" + cache, Long.MAX_VALUE, app);
        screen = Robolectric.buildActivity(ListadoNotificaciones.class).setup().get();
        ListadoNotificaciones.viewPager.setCurrentItem(1);
        row(listOf(1), "Primera División").performClick();
        // Feeds the intent the click started into a new ListadoSuscripciones, as Android would.
        ListadoSuscripciones teams = Robolectric.buildActivity(ListadoSuscripciones.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The breadcrumb ends with the tapped competition's name in lower case.
        assertTrue(((TextView) teams.findViewById(R.id.textBreadCrumb)).getText().toString().endsWith(" > primera división"));
        assertEquals(List.of("Athletic Club"), texts(teams.findViewById(android.R.id.list), R.id.nombreLocal));
        // saveItem is a static menu item, read here to show that saving is available on arrival.
        assertTrue(ListadoSuscripciones.saveItem.isEnabled());
    }

    @Test
    public void promoOpensTheNotificationsAndATappedNotificationOpensItsEvent() throws Exception {
        DialogTutorialNotificaciones promo = Robolectric.buildActivity(DialogTutorialNotificaciones.class).setup().get();
        View image = promo.findViewById(R.id.imageViewPromo);
        // A background drawable shows that the promo image was set.
        assertNotNull(image.getBackground());
        // Tapping the image starts the notifications screen and finishes the promo.
        image.performClick();
        assertEquals(ListadoNotificaciones.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(promo.isFinishing());

        // The extras match those a shown event notification puts on its content intent.
        Intent tapped = new Intent(app, NotificationsOpener.class).putExtra("urlParse", "/Mobile/esp/Live/Evento/50001")
                .putExtra("idEvento", "50001").putExtra("comentario", "Gol de Williams");
        // The opener forwards to Welcome and keeps urlParse and idEvento on the new intent.
        Robolectric.buildActivity(NotificationsOpener.class, tapped).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertEquals("/Mobile/esp/Live/Evento/50001", next.getStringExtra("urlParse"));
        assertEquals("50001", next.getStringExtra("idEvento"));
    }

    @Test
    public void promoBackInFrontDrawsALiveImage() throws Exception {
        ActivityController<DialogTutorialNotificaciones> promo = Robolectric.buildActivity(DialogTutorialNotificaciones.class).setup();
        // Runs the promo back through pause, stop, restart and resume, as when it returns to the
        // front.
        promo.pause().stop().restart().start().resume();
        View image = promo.get().findViewById(R.id.imageViewPromo);
        // The background bitmap must not be recycled after the promo returns.
        assertFalse(((BitmapDrawable) image.getBackground()).getBitmap().isRecycled());
    }

    /**
     * The array maps page 0 to events, 1 to competitions and 2 to teams; a page outside 0..2
     * throws, and get() throws if no such fragment has been added.
     */
    private ListFragment fragment(int page) {
        return (ListFragment) ((FragmentActivity) screen).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getClass() == new Class<?>[]{NotificationsFragment.class, CompeticionesFragment.class, TeamsFragment.class}[page])
                .findFirst().get();
    }

    private ListView listOf(int page) throws Exception {
        // Waits until the fragment is resumed so that its list view exists.
        Await.until(() -> fragment(page).isResumed());
        return fragment(page).getListView();
    }

    private static List<String> texts(ListView list, int... ids) {
        // populateItems makes the ListView create a child view for each adapter item, so
        // getChildCount covers every row.
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null) out.add(t.getText().toString());
            }
        }
        return out;
    }

    /**
     * Checks the event name view, then the competition name view, and returns the first row that
     * matches; AssertionError if no row has the text.
     */
    private static View row(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.nombrePartido, R.id.nombreCompeticion}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
