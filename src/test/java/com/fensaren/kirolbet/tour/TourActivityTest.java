/*
 * Walks a first-run user from Welcome through IntroTour and the three-page TourActivity, and
 * checks the skip button of a repeated tour. Each screen is built by Robolectric from the intent
 * the previous one started, and next() reads that intent from the shadow application's queue of
 * started activities. The KJ_USER_PREFS file holds the tutorialHecho flag: the first test checks
 * that finishing sets it, and the second sets it beforehand. Page changes in the pager are
 * animated, so slide() lets time pass and draws frames before the current page is read.
 */
package com.fensaren.kirolbet.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.PantallaCorporativa;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** First run: Welcome sends a new user to IntroTour, its button opens the tour, the tour ends by finishTutorial. */
@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
    }

    /** The next screen of the app started (permission requests and the like are passed over). */
    private Intent next() {
        // Intents without a component, such as implicit ones, are skipped; the result is null when
        // no screen was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        return intent;
    }

    @Test
    public void newUserGoesThroughIntroAndTourPagesToCommunityChoice() throws Exception {
        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        // Welcome does not stay open for a new user: it finishes and starts IntroTour.
        assertTrue(welcome.get().isFinishing());
        Intent intro = next();
        assertEquals(IntroTour.class.getName(), intro.getComponent().getClassName());

        // Built from the very intent Welcome started, so any extras it carried reach IntroTour.
        IntroTour introTour = Robolectric.buildActivity(IntroTour.class, intro).setup().get();
        assertEquals("Bienvenido", ((TextView) introTour.findViewById(R.id.textBienvenido)).getText().toString());
        introTour.findViewById(R.id.botonEntrar).performClick();
        Intent tourIntent = next();
        assertEquals(TourActivity.class.getName(), tourIntent.getComponent().getClassName());

        TourActivity tour = Robolectric.buildActivity(TourActivity.class, tourIntent).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);
        Button nextButton = tour.findViewById(R.id.btnSiguiente);
        // The adapter holds three pages, but only the pages the pager has created are visible to
        // pageTitles, so the first title is looked for among them.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pageTitles(pager).contains(app.getString(R.string.tutorialTituloPantalla_1)));
        // Each click on Next starts a slide, which runs before the next click; two such steps move
        // from page 0 to page 2.
        nextButton.performClick();
        slide(tour);
        nextButton.performClick();
        slide(tour);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pageTitles(pager).contains(app.getString(R.string.tutorialTituloPantalla_3)));
        // The indicator's page listener turns Next into the finish label on the last page.
        assertEquals(app.getString(R.string.botonTerminarTutorial), nextButton.getText().toString());

        // On the last page the button finishes the tutorial: it opens PantallaCorporativa with
        // desdeTutorial as the string "true" and saves tutorialHecho.
        nextButton.performClick();
        Intent after = next();
        assertEquals(PantallaCorporativa.class.getName(), after.getComponent().getClassName());
        assertEquals("true", after.getStringExtra("desdeTutorial"));
        assertTrue(prefs().getBoolean("tutorialHecho", false));
    }

    @Test
    public void skipOnARepeatedTourOpensTheNotificationsWhenNoMainScreenIsOpen() {
        // commit writes the flag at once, so the tour built next already sees a finished tutorial.
        prefs().edit().putBoolean("tutorialHecho", true).commit();
        com.fensaren.kirolbet.main.MainActivity.currentActivity = null; // no main screen in this process
        // Built with no intent, as when the tour is opened again from within the app.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        // With no main screen to return to, skip must open the notification list and close the
        // tour.
        tour.findViewById(R.id.btnSaltar).performClick();
        assertEquals(ListadoNotificaciones.class.getName(), next().getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }

    private SharedPreferences prefs() {
        // The same preference file the app keeps its flags in, opened in private mode (0).
        return app.getSharedPreferences("KJ_USER_PREFS", 0);
    }

    /** Lets the pager's slide run: time passes and frames are drawn, as the screen would. */
    private static void slide(TourActivity tour) throws InterruptedException {
        // One second of waiting, then three draws of the whole window onto a bitmap of its size,
        // give the scroll animation time and frames to finish.
        Await.settle(Duration.ofSeconds(1));
        android.view.View decor = tour.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) decor.draw(canvas);
    }

    /** The titles of the pages the pager holds (the current one and its neighbours). */
    private static java.util.List<String> pageTitles(ViewPager pager) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each child page is expected to hold a tituloTutorial TextView.
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.tituloTutorial)).getText().toString());
        }
        return titles;
    }
}
