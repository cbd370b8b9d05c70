/*
 * Runs the first-run tutorial: a ViewPager of pages whose texts, titles and images are found by
 * numbered resource names, with next and skip buttons that lead to finishTutorial. onCreate must
 * build the id lists before the adapter and set the static prefs before any button can mark the
 * tutorial done or save the community id. tutorialDone is read once in onCreate and decides what
 * finishing and back do. On a first run, finishing records completion and opens the next screen
 * for the build's configuration; a repeat run just closes. The activity finishes itself in onStop,
 * so it never survives leaving the screen.
 */
package com.fensaren.kirolbet.tour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.PantallaCorporativa;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

public class TourActivity extends AppCompatActivity {

    /**
     * Static and set in onCreate from the private KJ_USER_PREFS file; saveCommunityId and
     * markTutorialDone write through it.
     */
    static SharedPreferences prefs;
    int startPage = 0;
    /**
     * Updated by the indicator's page listener and read by the next button to decide between
     * advancing and finishing.
     */
    int currentPage = 0;
    Context instance;
    private final String prefsName = "KJ_USER_PREFS";
    private TutorialPagerAdapter pagerAdapter;
    private UnderlinePageIndicator pageIndicator;
    private Button nextButton;
    private Button skipButton;
    private ViewPager viewPager;
    private int pageCount;
    private ArrayList<Integer> textIds;
    private ArrayList<Integer> imageIds;
    private ArrayList<Integer> titleIds;
    /**
     * Read once from preferences in onCreate and not updated by markTutorialDone, so it reflects
     * the state when this screen opened.
     */
    Boolean tutorialDone;


    private void saveCommunityId() {
        //Recojo el id de la comunidad y la guardo en preferencias para luego poder recuperarlo.
        SharedPreferences.Editor editor = prefs.edit();
        // The stored community id is the build's company code string.
        editor.putString("idComunidad", this.getString(R.string.cod_empresa));
        editor.apply();
    }

    private void hideActionBar() {

        this.getSupportActionBar().hide();


    }

    /**
     * The page count comes from a config string parsed as an int. Names use 1-based suffixes: with
     * 3 pages the loop looks up tutorialTextoPantalla_1 through _3, and likewise for titles and
     * images. That gives three parallel lists indexed 0 to 2.
     */
    private void loadTutorialPages() {
        // get number of helppages defined in strings.xml
        int numpages = Integer.parseInt(getString(R.string.config_num_pantallas_tutorial));

        // setup lists
        textIds = new ArrayList<>();
        titleIds = new ArrayList<>();
        imageIds = new ArrayList<>();

        int imageId;
        int textId;
        int titleId;
        String packageName = this.getPackageName();

        String resourceName;
        //    names strings and drawable
        for (int i = 1; i <= numpages; i++) {
            resourceName = "tutorialTextoPantalla_" + i;
            // getIdentifier returns 0 when no resource has that name, and the 0 is still added,
            // keeping the three lists aligned.
            textId = getResources().getIdentifier(resourceName, "string", packageName);
            textIds.add(textId);

            resourceName = "tutorialTituloPantalla_" + i;
            titleId = getResources().getIdentifier(resourceName, "string", packageName);
            titleIds.add(titleId);

            resourceName = "tutorial_imagen_pantalla_" + i;
            imageId = getResources().getIdentifier(resourceName, "drawable", packageName);
            imageIds.add(imageId);


        }

        // Equal to numpages, since each iteration adds exactly one image id.
        pageCount = imageIds.size();

    }

    private void setupSkipButton() {
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Al saltar el tutorial se debe guardar en las preferencias.
                finishTutorial();
            }
        });
    }

    private void setupNextButton() {
        // With 3 pages, pages 0 and 1 advance by one with animation and page 2 finishes the
        // tutorial.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si estamos en una página diferente a la última, hacemos swipe a la siguiente
                if (currentPage < imageIds.size() - 1) {
                    viewPager.setCurrentItem(currentPage + 1, true);

                    // Si estamos en la última página, finalizamos el tutorial
                } else if (currentPage == imageIds.size() - 1) {
                    finishTutorial();

                }

            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void finishTutorial() {
        // Cierro y marco el tutorial como hecho

        if (tutorialDone) {
            Logger.logInfo("tour", "Sale por finish");
            // On a repeat run, the notification list is opened only when no MainActivity is
            // registered as current; the tour closes either way.
            if (MainActivity.currentActivity == null) {
                Intent resultIntent = new Intent(getBaseContext(), ListadoNotificaciones.class);
                startActivity(resultIntent);
            }
            finish();
        } else {

            //ponemos el id de la comunidad en preferencias
            final String configComunidad = this.getString(R.string.config_comunidades);
            final String configNotificaciones = this.getString(R.string.config_notificaciones);
            // Completion is saved before the next screen is chosen.
            markTutorialDone();
            ListadoNotificaciones.mainNotLaunched = true;
            Intent i = null;


            // With communities enabled, the corporate screen opens and is told it came from the
            // tutorial. Otherwise the company code is saved as the community id, and either the
            // notifications tutorial or the main activity opens with the index link as URL_EXTRA,
            // depending on the notifications config.
            if (configComunidad.equals("1")) {
                i = new Intent(getBaseContext(), PantallaCorporativa.class);
                i.putExtra("desdeTutorial", "true");
            } else {
                saveCommunityId();
                // Finalizo el tutorial e indico que se lanze la app desde la url de portada del portal correspondiente
                if(configNotificaciones.equals("1")) {
                    i = new Intent(getBaseContext(), DialogTutorialNotificaciones.class);
                    i.putExtra("URL_EXTRA", getString(R.string.linkIndex));
                }else {
                    i = new Intent(getBaseContext(), MainActivity.class);
                    i.putExtra("URL_EXTRA", getString(R.string.linkIndex));
                }

            }

            // This activity is not finished here; onStop finishes it once the next screen covers
            // it.
            startActivity(i);
        }
    }

    /**
     * Mark the tutorial as done.
     * This is stored in the SharedPreferences.
     */
    public void markTutorialDone() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tutorialHecho", true);
        editor.apply();


    }

    @Override
    public void onBackPressed() {
        if (tutorialDone) {
            finish();
        } else {
            // Before the tutorial is done, back sends the user to the home screen instead of
            // closing the tour; onStop then finishes it.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        hideActionBar();

        // Only reads resources, so it can run before setContentView; it must run before the
        // adapter is created below.
        this.loadTutorialPages();

        this.setContentView(R.layout.activity_tour);

        // Set before the buttons are wired, because their listeners write through this field.
        prefs = this.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
        tutorialDone = prefs.getBoolean("tutorialHecho", false);

        nextButton = (Button) this.findViewById(R.id.btnSiguiente);
        // One typeface loaded from assets is shared by both buttons.
        Typeface typeFace = Typeface.createFromAsset(instance.getAssets(), this.getString(R.string.fuente_normal));
        nextButton.setTypeface(typeFace);
        setupNextButton();
        this.skipButton = (Button) this.findViewById(R.id.btnSaltar);
        this.skipButton.setTypeface(typeFace);

        // Inicialización del botón Omitir
        setupSkipButton();

        // Inicialización de las vistas del ViewPager y el adaptador de imágenes
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets the same lists the next button checks, so the page count and the button
        // logic agree.
        pagerAdapter = new TutorialPagerAdapter(instance, imageIds, textIds, titleIds);
        viewPager.setAdapter(pagerAdapter);


        //        Underline indicator
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setSelectedColor(getResources().getColor(R.color.color_indicador_tutorial));
        pageIndicator.setBackgroundColor(getResources().getColor(R.color.color_background_tutorial));
        pageIndicator.setFades(false);
        pageIndicator.setViewPager(viewPager);
        // The listener is registered on the indicator, which is bound to the pager just above.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int pos) {

                // currentPage is what the next button and the label logic read.
                currentPage = pos;

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The label changes only once a scroll settles: the finish label on the last page,
                // the next label elsewhere.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentPage == pageCount - 1) {

                    nextButton.setText(getString(R.string.botonTerminarTutorial));

                } else if (state == ViewPager.SCROLL_STATE_IDLE) {

                    nextButton.setText(getString(R.string.botonSiguienteTutorial));
                }
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.trackScreen(this, "Tour");
        AnalyticsHelper.onActivityStart(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        AnalyticsHelper.onActivityStop(this);


        // Any stop, including pressing home or opening the next screen, clears the pager's views
        // and finishes the activity, so reaching the tour again means starting it anew.
        System.gc();
        viewPager.removeAllViews();
        this.finish();


    }


}
