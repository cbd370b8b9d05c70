package com.fensaren.kirolbet.tour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.welcome.Welcome;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase para generar el diálogo de tutorial de la actualización.
 */
public class TutorialDialog {

    /**
     * All state is static, and initTutorial replaces it. Only one dialog can be driven at a time.
     */
    static Typeface typeface;
    static int currentPage;
    private static AlertDialog dialog;
    private static Context context;

    private static Button skipButton;
    private static Button nextButton;
    private static View dialogView;
    private static TutorialPagerAdapter pagerAdapter;
    private static ViewPager viewPager;
    private static UnderlinePageIndicator pageIndicator;

    static List<Integer> textIds;
    static List<Integer> titleIds;
    static List<Integer> imageIds;


    /**
     * Cierra el diálogo
     */
    private static void dismissDialog() {
        // cancel, unlike dismiss, also fires any cancel listener set on the dialog.
        dialog.cancel();
    }

    private static void setupKeyListener() {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                // Only the release of a Back press that was not canceled is handled. Returning
                // true consumes it, so the version is saved before the dialog closes.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    // Imprimimos la versión para la ventana de "¿Qué hay de nuevo?"
                    Welcome.saveCurrentVersion();

                    dismissDialog();
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Same scheme as the first-run tour, but with the "Actu" resource names and
     * config_num_pantallas_tutorial_actu. A missing resource adds id 0.
     */
    static private void loadTutorialPages() {

        // get number of helppages defined in strings.xml
        int numpages = Integer.parseInt(context.getString(R.string.config_num_pantallas_tutorial_actu));

        // setup lists
        textIds = new ArrayList<>();
        titleIds = new ArrayList<>();
        imageIds = new ArrayList<>();

        int imageId;
        int textId;
        int titleId;
        String packageName = context.getPackageName();

        String resourceName;
        //    names strings and drawable
        for (int i = 1; i <= numpages; i++) {
            resourceName = "tutorialActuTextoPantalla_" + i;
            textId = context.getResources().getIdentifier(resourceName, "string", packageName);
            textIds.add(textId);

            resourceName = "tutorialActuTituloPantalla_" + i;
            titleId = context.getResources().getIdentifier(resourceName, "string", packageName);
            titleIds.add(titleId);

            resourceName = "tutorial_actu_imagen_pantalla_" + i;
            imageId = context.getResources().getIdentifier(resourceName, "drawable", packageName);
            imageIds.add(imageId);
        }
    }

    /**
     * Función encargada de inicializar los elementos del diálogo, crear los elementos y los listener
     *
     * @param con      contexto de la vista
     * @param dialogo  Vista del diálogo
     * @param alertDialog Obtenemos la variable del obejto AlerDialog y poder manipularlo
     */
    public static void initTutorial(Context con, View dialogo, AlertDialog alertDialog) {

        // context must be set before loadTutorialPages. The lists must exist before the pager
        // adapter is built. The ViewPager must exist before initIndicator attaches to it.
        TutorialDialog.dialog = alertDialog;
        TutorialDialog.dialogView = dialogo;
        TutorialDialog.context = con;
        TutorialDialog.currentPage = 0;


        typeface = Typeface.createFromAsset(con.getAssets(), con.getString(R.string.fuente_normal));


        loadTutorialPages();
        // botones de navegacion
        initNextButton();
        // Botón Omitir
        initSkipButton();

        // Inicializar el ViewPager con las vistas y las acciones
        initViewPager();
        initIndicator();
        setupKeyListener();


    }

    private static void setupSkipClick() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Imprimimos la versión y cerramos
                Welcome.saveCurrentVersion();
                dismissDialog();
            }
        });
    }

    private static void setupNextClick() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si estamos en una página diferente a la última, hacemos swipe a la siguiente
                if (currentPage < imageIds.size() - 1) {
                    viewPager.setCurrentItem(currentPage + 1, true);

                    // Si estamos en la última página, cerramos el diálogo
                } else if (currentPage == imageIds.size() - 1) {
                    // Imprimimos la versión para la ventana de "¿Qué hay de nuevo?"
                    Welcome.saveCurrentVersion();

                    dismissDialog();

                }

            }
        });
    }

    private static void initSkipButton() {
        skipButton = (Button) dialogView.findViewById(R.id.btnSaltar);
        skipButton.setTypeface(typeface);
        setupSkipClick();
    }

    private static void initNextButton() {
        nextButton = (Button) dialogView.findViewById(R.id.btnSiguiente);
        nextButton.setTypeface(typeface);
        // Inicialización del botón Siguiente
        setupNextClick();
    }

    private static void initIndicator() {
        //        Underline indicator
        pageIndicator = (UnderlinePageIndicator) dialogView.findViewById(R.id.indicator);
        pageIndicator.setSelectedColor(context.getResources().getColor(R.color.color_corporativo));
        pageIndicator.setBackgroundColor(context.getResources().getColor(R.color.color1_pijama_listado_cercanos));
        pageIndicator.setFades(false);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {
                currentPage = pos;
            }

            @Override
            public void onPageScrollStateChanged(int state) {


                // The label is updated only after a scroll settles.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentPage == imageIds.size() - 1) {

                    nextButton.setText(context.getString(R.string.botonTerminarTutorial));

                } else if (state == ViewPager.SCROLL_STATE_IDLE) {

                    nextButton.setText(context.getString(R.string.botonSiguienteTutorial));
                }
            }
        });
    }

    private static void initViewPager() {
        // Inicialización de las vistas del ViewPager y el adaptador de imágenes
        viewPager = (ViewPager) dialogView.findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(context, imageIds, textIds, titleIds);
        viewPager.setAdapter(pagerAdapter);
    }

}
