/*
 * Shows the notification list as a three-tab pager for events, competitions and teams, with a
 * title line naming the selected tab. onCreate fills static fields such as appContext, titleText
 * and viewPager. The static updateTabTitle relies on these, so it works only after onCreate has
 * run. The Back key and the Up button return to MainActivity, starting it if its static context is
 * null, and a menu item opens the subscription list.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;

public class ListadoNotificaciones extends AppCompatActivity {

    /**
     * Set in onCreate and read by the static updateTabTitle; null until this activity has been
     * created.
     */
    public static Context appContext;
    public SharedPreferences preferences = null;
    public static ActionBar actionBar;
    private NotificationPagerAdapter pagerAdapter;
    public static boolean pageReady;
    public static ViewPager viewPager;
    public String language;
    private PagerSlidingTabStrip tabStrip;
    boolean hasSavedState = false;
    /**
     * Only set to false, in goBackToMain, just before the main activity is started.
     */
    public static boolean mainNotLaunched;
    
    /**
     * Index of the tab shown, kept in step by the page change listener.
     */
    public static int selectedTab;
    public static TextView titleText;

    /**
     * Sets up the ActionBar
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0f);

            UiStyler.setLogoArrow(actionBar);

            // A colour resource loaded as a drawable paints the bar in a solid colour.
            actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null /* theme */));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before the language lookup and the font and title calls below, which
        // all read it.
        appContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        language = LocaleManager.getLanguageCode(appContext);

        setContentView(R.layout.activity_listado_notificaciones);


        // Sets up the action bar and sets up the pager listing
        setupActionBar();
        pageReady = true;
        viewPager = (ViewPager) findViewById(R.id.pager);

        titleText = (TextView) findViewById(R.id.textTituloTab);
        FontHelper.applyFont(titleText, appContext, appContext.getString(R.string.fuente_normal));

        pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager(), appContext);

        // The adapter must be attached before setupTabs, because the tab strip builds its tabs
        // from the pager's adapter.
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        setupTabs();

        // The pager opens on the first tab, so the title starts with the events label.
        selectedTab = 0;
        updateTabTitle(selectedTab);

        // The listener is registered on the tab strip, which forwards the pager's page changes to
        // it.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.logInfo("tab", "pos: " + position);
                selectedTab = position;
                updateTabTitle(selectedTab);
            }

        });

    }

    /**
     * Updates the title TextView of the tabs section for the selected tab
     * @param tab Index of the selected tab
     */
    public static void updateTabTitle(int tab){
        // Each case joins the lowercased activity title and tab label; with "A" and "B" the text
        // is "a > b". An index other than 0, 1 or 2 leaves the text unchanged.
        switch(tab){
            case 0: Logger.logInfo("tab", "eventos");
                titleText.setText(appContext.getString(R.string.title_activity_listado_notificaciones).toLowerCase()+ " > " +
                        appContext.getString(R.string.title_tab_eventos).toLowerCase());
                break;
            case 1:  Logger.logInfo("tab", "competis");
                titleText.setText(appContext.getString(R.string.title_activity_listado_notificaciones).toLowerCase()+ " > " +
                        appContext.getString(R.string.title_tab_competiciones).toLowerCase());
                break;
            case 2:  Logger.logInfo("tab", "equipos");
                titleText.setText(appContext.getString(R.string.title_activity_listado_notificaciones).toLowerCase()+ " > " +
                        appContext.getString(R.string.title_tab_equipos).toLowerCase());
                break;
        }
        // Applied after every update, with a different font resource from the one used in
        // onCreate.
        FontHelper.applyFont(titleText, appContext, appContext.getString(R.string.fuente_textos_evento_notificaciones));
    }

    /**
     * Sets up the style for the tabs, including color, tab label and style
     */
    private void setupTabs() {
        tabStrip.setBackgroundResource(R.color.color_fondo_tabs_notificaciones);
        tabStrip.setDividerColorResource(R.color.color_separador_tabs_notificaciones);
        tabStrip.setIndicatorColorResource(R.color.color_indicador_notificaciones);
        tabStrip.setIndicatorHeight(10);
        tabStrip.setAllCaps(false);
        // Tabs stretch to share the strip's width equally.
        tabStrip.setShouldExpand(true);
        tabStrip.setTabPaddingLeftRight(10);
        tabStrip.setSmoothScrollingEnabled(true);
        tabStrip.setTypeface(null, Typeface.NORMAL);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * Goes back to the main activity
     */
    private void goBackToMain() {
        System.gc();

        // A null static context in MainActivity is taken to mean it is not running, so it is
        // started with the index link. Otherwise finishing this activity uncovers it.
        if (MainActivity.appContext == null) {
            mainNotLaunched = false;
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
            startActivity(intent);
        }

        finish();
    }

    /**
     * Opens the subscription activity for the user to change or remove their subscriptions
     */
    private void openSubscriptions() {
        Intent intent = new Intent(appContext, ListadoSuscripciones.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; goBackToMain may then start the main activity.
        super.onBackPressed();
        goBackToMain();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listado_notificaciones, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass result is ignored; this method decides the return value itself.
        super.onOptionsItemSelected(item);

        int i = item.getItemId();

        if (i == R.id.anadirEquipos) {
            openSubscriptions();

            return true;

        } else if (i == android.R.id.home) {
            goBackToMain();

            return true;

        } else {
            // Unhandled items return false so the system can process them.
            return false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onActivityStart in onStart so that analytics sees each visible period of the
        // screen.
        AnalyticsHelper.onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.trackScreen(this, "Listado notificaciones");
        AnalyticsHelper.onActivityStart(this);
    }
}
