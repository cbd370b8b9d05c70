/*
 * Activity for the subscription list. It has a competition level and a second level, shown while
 * SubscriptionsAdapter.showingCompetitions is false, and drives both through
 * FragmentListadoSuscripciones and SubscriptionsAdapter. Most of its state lives in static fields
 * that other classes and the menu listeners read. These fields are valid only after onCreate has
 * run, and the menu items only after onCreateOptionsMenu. Back, home and a connected save all end
 * in handleBack. Mark-all toggles every event of the competition at
 * SubscriptionsAdapter.lastPosition and records the change in subscriptionSettingsByKey.
 */
package com.fensaren.kirolbet.suscriptions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.AndroidVersion;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionUpdateTask;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.web.WebViewManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ListadoSuscripciones extends AppCompatActivity {

    /**
     * Assigned in initActionBar, and only when the activity has a support action bar.
     */
    public static TextView breadCrumb;
    /**
     * Set true in onCreate, onStart and onResume, and cleared only when handleBack leaves from the
     * competition level.
     */
    public static boolean isActive = false;
    /**
     * Set true just before each adapter refresh that this class starts from onCreateOptionsMenu
     * and from handleBack's second-level branch, and false at the end of onCreate.
     */
    public static boolean needsRefresh = true;
    static SharedPreferences preferences;
    /**
     * Keyed by competition id as a string. Each entry keeps the first initial state recorded for
     * that key and the latest value.
     */
    public static Map<String, SubscriptionSetting> subscriptionSettingsByKey;
    public static Map<String, SubscriptionSetting> subscriptionSettingsByName;
    public static ProgressBar progressBar;
    public FragmentManager fragmentManager;
    public FragmentListadoSuscripciones listFragment;
    public SubscriptionStore store = null;
    public static Activity activity;
    public static Context appContext;
    public static ArrayList<Subscription> pendingSubscriptions;
    public static ArrayList<Subscription> subscriptions;
    public static ActionBar actionBar;
    public static Menu menu;
    /**
     * Both items come from initSaveItem and initMarkAllItem. The static setters below dereference
     * them, so they must not be called before onCreateOptionsMenu.
     */
    public static MenuItem saveItem;
    public static MenuItem markAllItem;

    /**
     * When there is no support action bar, every step is skipped, including the breadcrumb lookup
     * and its text.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            UiStyler.setLogoArrow(actionBar);
            actionBar.setTitle(R.string.title_activity_listado_suscripciones);
            breadCrumb = findViewById(R.id.textBreadCrumb);
            FontHelper.applyFont(breadCrumb, appContext, appContext.getString(R.string.fuente_normal));
            // Breadcrumb reads as the parent screen title and this screen's title, both lowercased
            // and joined by " > ".
            breadCrumb.setText(getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + getString(R.string.title_activity_listado_suscripciones).toLowerCase());
            FontHelper.applyFont(breadCrumb, appContext, appContext.getString(R.string.fuente_textos_evento_notificaciones));
            actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
        }
    }

    /**
     * Replays every row of the competiciones table, ordered by name, through
     * updateCompetitionFollow with its stored value. The cursor is closed before the shared
     * database is closed.
     */
    private void saveCompetitions() {
        String[] columnas = new String[]{"nombreCompeticion", "valueCompeticion"};

        DatabaseManager db = new DatabaseManager(appContext);
        // The query below runs on the instance built from appContext after the static open; the
        // static close follows the cursor close.
        DatabaseManager.open();
        String where = null;
        String groupBy = null;
        String having = null;
        String order = "nombreCompeticion";
        String tabla = "competiciones";
        // With null selection, arguments, grouping and having, every row of the table is returned,
        // sorted by name.
        Cursor cursor = db.query(columnas, where, null, groupBy, having, order, tabla);

        // Column indexes are resolved once, before the loop, rather than per row.
        int nameCol = cursor.getColumnIndex("nombreCompeticion");
        int valueCol = cursor.getColumnIndex("valueCompeticion");

        while (cursor.moveToNext()) {
            String name = cursor.getString(nameCol);
            int value = cursor.getInt(valueCol);
            SubscriptionStore.updateCompetitionFollow(value, name, appContext);
        }

        cursor.close();
        DatabaseManager.close();
    }

    /**
     * The first call for a key stores both initial state and value. Later calls change only the
     * value and keep the first initial state. For example, ("12", 1, 0) then ("12", 0, 1) leaves
     * initial state 1, value 1.
     */
    public static void updateSubscriptionSetting(String key, int initialState, int value) {
        // The map is created in onCreate, so calling this before the activity exists throws.
        if (!subscriptionSettingsByKey.containsKey(key)) {
            subscriptionSettingsByKey.put(key, new SubscriptionSetting(initialState, value));
        } else {
            subscriptionSettingsByKey.get(key)
                    .setValue(value);
        }
    }

    public static void setMarkAllUnchecked() {
        markAllItem.setIcon(R.drawable.todos_desmarcados);
        markAllItem.setEnabled(true);
    }

    public static void disableItem(MenuItem item) {
        item.setIcon(R.drawable.empty);
        item.setEnabled(false);
    }

    public static void enableSaveItem() {
        saveItem.setIcon(R.drawable.guardar);
        saveItem.setEnabled(true);
    }

    public static void setMarkAllChecked() {
        markAllItem.setIcon(R.drawable.todos_marcados);
        markAllItem.setEnabled(true);
    }

    /**
     * Linear scan with exact, case-sensitive name equality. An empty list gives false, and every
     * entry must have a non-null name.
     */
    public static boolean containsSubscription(ArrayList<Subscription> list, String name) {
        for (int i = 0; i < list.size(); i++) {
           if (list.get(i).getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * At the second level, back returns to the competition level instead of leaving. At the
     * competition level it persists and finishes.
     */
    public void handleBack() {
        if (!SubscriptionsAdapter.showingCompetitions) {
            breadCrumb.setText(getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + getString(R.string.title_activity_listado_suscripciones).toLowerCase());
            FontHelper.applyFont(breadCrumb, appContext, appContext.getString(R.string.fuente_textos_evento_notificaciones));
            actionBar.setTitle(appContext.getString(R.string.title_activity_listado_suscripciones));
            SubscriptionsAdapter.showingCompetitions = true;
            needsRefresh = true;
            // Avisamos al adapter para que actualice el listado
            FragmentListadoSuscripciones.adapter.notifyDataSetChanged();
            // Save and mark-all are disabled whenever the competition level is shown again.
            disableItem(saveItem);
            disableItem(markAllItem);
        } else {
            // isActive is cleared first, so it already reads false while the follows are replayed
            // and before finish.
            isActive = false;
            // Order kept: helper ensured, follows replayed from the competiciones table, database
            // refreshed, then finish.
            SubscriptionStore.ensureHelper(appContext);
            saveCompetitions();
            SubscriptionStore.refreshDb(appContext);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isActive = true;

        ListadoNotificaciones.pageReady = false;

        // The static maps and lists are recreated on every creation, which drops entries left by a
        // previous instance.
        subscriptionSettingsByName = new HashMap<>();
        subscriptionSettingsByKey = new HashMap<>();

        subscriptions = new ArrayList<>();
        pendingSubscriptions = new ArrayList<>();

        // appContext must be set before initActionBar, which uses it to apply fonts to the
        // breadcrumb.
        appContext = this;
        activity = this;

        // Kept for initSaveItem and initMarkAllItem, which run later from onCreateOptionsMenu.
        preferences = PrefsUtils.getPrefs(this);

        setContentView(R.layout.activity_listado_suscripciones);
        initActionBar();
        fragmentManager = getSupportFragmentManager();

        progressBar = findViewById(R.id.progressBarSuscripciones);
        // Progress bar styling is applied only on SDK levels above ICE_CREAM_SANDWICH_MR1.
        if (AndroidVersion.getSdkVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            UiStyler.styleProgressBar(activity, (ProgressBar) findViewById(R.id.progressBarSuscripciones));
        }

        // Hides the progress bar when the cached competitions have not
        // expired or the fragment already shows its no-data state.
        if (!CacheManager.isCompetitionCacheExpired("Competiciones", appContext) ||
                FragmentListadoSuscripciones.noDataShown) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The fragment can only be found after setContentView has inflated the layout.
        listFragment = (FragmentListadoSuscripciones) fragmentManager.findFragmentById(R.id.fragmentoListadoSuscripciones);
        // Every new instance starts at the competition level.
        SubscriptionsAdapter.showingCompetitions = true;
        // Team rows bound before onCreateOptionsMenu leave the header to it, as it needs the menu.
        needsRefresh = false;
    }

    public void initSaveItem() {
        saveItem = menu.findItem(R.id.guardar);

        final String login = preferences.getString(WebViewManager.USER_ID_KEY, "");

        // The item starts disabled and shows an empty icon until enableSaveItem is called.
        disableItem(saveItem);
        saveItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    final URL url = null;

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ConnectivityManager cm = (ConnectivityManager) appContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        // With a connected, available network, SubscriptionUpdateTask starts and
                        // handleBack runs. That returns to the competition level, or saves and
                        // finishes if already there. Without a network, only a toast is shown and
                        // the screen stays as it is.
                        if (networkInfo != null && networkInfo.isConnected()
                                && networkInfo.isAvailable()) {
                            new SubscriptionUpdateTask(appContext).execute(url);
                            handleBack();
                        } else {
                            Toast.makeText(appContext,
                                    appContext.getString(R.string.sin_conexion_guardar_cambios), Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Returning false leaves the click unconsumed, so onOptionsItemSelected
                        // also runs and returns false for this id.
                        return false;
                    }
                });
    }

    public void initMarkAllItem() {
        markAllItem = menu
                .findItem(R.id.marcarTodos);

        String login = preferences.getString(WebViewManager.USER_ID_KEY, "");


        disableItem(markAllItem);
        markAllItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    final URL url = null;

                    // Sets the competition's state, then each event's state. Only events whose
                    // state actually changed are reported to
                    // SubscriptionsAdapter.updateSubscription, with the event id as a string plus
                    // the old and new state. For example, events in states 1, 0, 1 marked to 1
                    // report only the middle one. The adapter is refreshed once, after the loop.
                    private void applyState(int state, Competition competition) {
                        competition.setState(state);

                        ArrayList<CompetitionEvent> events = competition.getEvents();

                        for (int j = 0; j < events.size(); j++) {
                            CompetitionEvent competitionEvent = events.get(j);
                            int previousState = competitionEvent.getState();
                            competitionEvent.setState(state);

                            if (previousState != state) {
                                SubscriptionsAdapter.updateSubscription(
                                        String.valueOf(competitionEvent.getId()),
                                        previousState, state);
                            }
                        }
                        // Avisamos al adapter para que actualice el listado
                        FragmentListadoSuscripciones.adapter.notifyDataSetChanged();
                    }

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Depends on SubscriptionsAdapter.items and lastPosition already pointing
                        // at the competition being shown.
                        Competition competition = SubscriptionsAdapter.items.get(SubscriptionsAdapter.lastPosition);

                        // A state of 1 unmarks every event to 0. Any other state marks every event
                        // to 1. The icon is updated before the states change.
                        if (competition.getState() == 1) {
                            // Borramos todas
                            setMarkAllUnchecked();
                            applyState(0, competition);
                            // Keyed by competition id. The previous state is only stored the first
                            // time this key is seen.
                            ListadoSuscripciones.updateSubscriptionSetting(
                                    String.valueOf(competition.getId()),
                                    1,
                                    0);
                        } else {
                            // Marcamos todas
                            setMarkAllChecked();
                            applyState(1, competition);
                            // For example, marking first stores initial state 0 and value 1;
                            // unmarking later keeps initial state 0 and sets the value to 0.
                            ListadoSuscripciones.updateSubscriptionSetting(
                                    String.valueOf(competition.getId()),
                                    0,
                                    1);
                        }

                        return false;
                    }
                });
    }

    /**
     * Runs after onCreate, which is why needsRefresh is raised and the adapter refreshed here,
     * once the menu items exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.logInfo("MENU", "OnCreateOptions");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.competiciones, menu);

        // The static menu must be stored before initSaveItem and initMarkAllItem, which look their
        // items up in it.
        ListadoSuscripciones.menu = menu;

        initSaveItem();

        initMarkAllItem();
        needsRefresh = true;
        FragmentListadoSuscripciones.adapter.notifyDataSetChanged();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }

        // The result of the superclass call is what decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * If the notifications pager exists, it is returned to its first page with smooth scrolling;
     * onStop does the same.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ListadoNotificaciones.viewPager != null) {
            ListadoNotificaciones.viewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Only home is consumed, routed through handleBack like the back key. Every other id returns
     * false, including save and mark-all, whose listeners have already run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                handleBack();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking and analytics start both run on every onStart, so each return to the
        // screen is recorded.
        AnalyticsHelper.trackScreen(this, "ListadoSuscripciones");
        AnalyticsHelper.onActivityStart(this);
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.onActivityStop(this);
        if (ListadoNotificaciones.viewPager != null) {
            ListadoNotificaciones.viewPager.setCurrentItem(0, true);
        }
    }

}
