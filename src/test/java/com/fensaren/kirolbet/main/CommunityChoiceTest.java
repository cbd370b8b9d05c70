/*
 * Drives the community-choice screens in Robolectric against the HTTP server at R.string.host,
 * then checks what they leave in the KJ_USER_PREFS preferences, which screen they start next and
 * which push channels the server holds for the device. The shared state is the community.json file
 * in the app's files directory. Each test either lets CommunityLoader or a screen download it,
 * deletes it to force the no-list path, or writes it from the server before opening a screen.
 * Helpers read that file back to get the host expected for a community code, and skip the loading
 * overlay when draining started intents.
 */
package com.fensaren.kirolbet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.managers.CommunityLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Community choice: PantallaCorporativa, ElegirComunidad, AvisoLoginUnico and CommunitySwitcher (on a Spanish device). */
@Config(qualifiers = "es-rES")
@RunWith(RobolectricTestRunner.class)
public class CommunityChoiceTest {

    private Application app;
    /**
     * Set to "dev-" plus a random UUID and stored as ANDROID_ID for each test, so the channel
     * lookups in channels() see only this test's subscriptions.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        device = "dev-" + UUID.randomUUID();
        // Set before any screen or loader runs, because channels() asks the server about this same
        // id when it checks the app's subscriptions.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // Done by Welcome on every launch, before any of these screens.
        LocaleManager.initLanguage(app);
        // No first-run tour has just ended in this process.
        com.fensaren.kirolbet.notification.ListadoNotificaciones.mainNotLaunched = false;
    }

    @Test
    public void corporateScreenSavesTheTappedCommunityWithItsHostFromCommunityJson() throws Exception {
        // The list only exists once the loader has written community.json, so the test polls for
        // the file before opening the corporate screen.
        new CommunityLoader(app, null, prefs());
        assertTrue(Await.until(() -> communityFile().exists()));
        // Started as if from the tutorial; the assertions below expect tutorialHecho to be set and
        // DialogTutorialNotificaciones to be opened.
        Intent start = new Intent(app, PantallaCorporativa.class).putExtra("desdeTutorial", "true");
        PantallaCorporativa screen = Robolectric.buildActivity(PantallaCorporativa.class, start).setup().get();

        // Tapping the La Rioja title is expected to save community code "5".
        screen.findViewById(R.id.tituloComunidadLaRioja).performClick();

        assertEquals("5", prefs().getString("idComunidad", ""));
        // The saved host is not a fixed string but the URL field of the entry whose Codigo is "5"
        // in the downloaded file, and it must start with the app's base host.
        assertEquals(urlInCommunityJson("5"), prefs().getString("hostComunidad", ""));
        assertTrue(prefs().getString("hostComunidad", "").startsWith(app.getString(R.string.host)));
        assertTrue(prefs().getBoolean("haSeleccionadoComunidad", false));
        assertTrue(prefs().getBoolean("tutorialHecho", false));
        assertEquals(DialogTutorialNotificaciones.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The push subscription finishes after the click returns, so the raw device record is
        // polled until it mentions "comerciales-5".
        assertTrue(Await.until(() -> channels().contains("comerciales-5")));
    }

    @Test
    public void canariasAndTheOtherTitlesLandOnCommunitiesOfCommunityJson() throws Exception {
        new CommunityLoader(app, null, prefs());
        assertTrue(Await.until(() -> communityFile().exists()));
        // A fresh screen is built for each title; only the consistency between the saved code and
        // the file's URL is checked, not a particular code.
        for (int title : new int[] {R.id.tituloComunidadCanarias, R.id.tituloComunidadGalicia}) {
            Robolectric.buildActivity(PantallaCorporativa.class).setup().get().findViewById(title).performClick();
            assertEquals(urlInCommunityJson(prefs().getString("idComunidad", "")), prefs().getString("hostComunidad", ""));
        }
    }

    @Test
    public void withoutTheCommunityListATapOnlyWarnsAndFetchesIt() throws Exception {
        // With the file gone the screen has no communities to map a tap to.
        communityFile().delete();
        PantallaCorporativa screen = Robolectric.buildActivity(PantallaCorporativa.class).setup().get();

        screen.findViewById(R.id.tituloComunidadCanarias).performClick();

        // The tap only shows the warning toast: no code is saved and the screen stays open, while
        // the list is fetched in the background.
        assertEquals(app.getString(R.string.mensajeSinComunidades), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("idComunidad", ""));
        assertFalse(screen.isFinishing());
        assertTrue(Await.until(() -> communityFile().exists()));
    }

    @Test
    public void settingsSpinnerListsTheDownloadedCommunitiesAndTheWarningSwitchesOnGo() throws Exception {
        communityFile().delete();
        // Community 1 is saved beforehand, and the spinner is expected to preselect its name,
        // "Euskadi".
        prefs().edit().putString("idComunidad", "1").putString("hostComunidad", app.getString(R.string.host)).commit();
        Intent start = new Intent(app, ElegirComunidad.class).putExtra("desdeAjustes", "true");
        ElegirComunidad choose = Robolectric.buildActivity(ElegirComunidad.class, start).setup().get();
        Spinner spinner = choose.findViewById(R.id.spinnerComunidades);
        // The adapter is filled only after the download, and row 0 is the prompt label, so a count
        // above 1 means real communities are listed.
        assertTrue(Await.until(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1));
        assertEquals(app.getString(R.string.tituloLabelSeleccionaComunidad), spinner.getAdapter().getItem(0));
        assertEquals("Euskadi", spinner.getSelectedItem());

        spinner.setSelection(indexOf(spinner, "La Rioja"));
        // Saving a different community does not switch yet: it opens AvisoLoginUnico with the
        // chosen code, and idComunidad stays "1" until the user confirms.
        choose.findViewById(R.id.botonGuardarComunidad).performClick();
        Intent warning = nextScreen();
        assertEquals(AvisoLoginUnico.class.getName(), warning.getComponent().getClassName());
        assertEquals("5", warning.getStringExtra("codEmpresa"));
        assertEquals("1", prefs().getString("idComunidad", ""));

        AvisoLoginUnico aviso = Robolectric.buildActivity(AvisoLoginUnico.class, warning).setup().get();
        // The warning's buttons show the target and current community names in upper case, each
        // after a line break.
        assertEquals("IR A FENSAREN\nLA RIOJA", text(aviso, R.id.textoIrA));
        assertEquals("PERMANECER EN FENSAREN\nEUSKADI", text(aviso, R.id.textoPermanecer));
        // Only "go to" applies the switch: afterwards code "5" and its URL from the file are
        // saved.
        aviso.findViewById(R.id.botonIrA).performClick();

        assertTrue(aviso.isFinishing());
        assertEquals("5", prefs().getString("idComunidad", ""));
        assertEquals(urlInCommunityJson("5"), prefs().getString("hostComunidad", ""));
        assertTrue(Await.until(() -> channels().contains("comerciales-5")));
    }

    @Test
    public void communitiesSharingANameKeepTheirOwnSpinnerRows() throws Exception {
        writeCommunityFileFromServer();
        // Renaming La Rioja to Navarra in the local file leaves two entries with the same display
        // name.
        Files.write(communityFile().toPath(), new String(Files.readAllBytes(communityFile().toPath()), StandardCharsets.UTF_8)
                .replace("La Rioja", "Navarra").getBytes(StandardCharsets.UTF_8));
        // communities_cache is set to now plus 3600000 ms (one hour); the test relies on the
        // screen listing this edited file rather than a new download.
        prefs().edit().putString("idComunidad", "1").putLong("communities_cache", System.currentTimeMillis() + 3600000).commit();
        Intent start = new Intent(app, ElegirComunidad.class).putExtra("desdeAjustes", "true");
        ElegirComunidad choose = Robolectric.buildActivity(ElegirComunidad.class, start).setup().get();
        Spinner spinner = choose.findViewById(R.id.spinnerComunidades);

        spinner.setSelection(indexOf(spinner, "Canarias"));
        choose.findViewById(R.id.botonGuardarComunidad).performClick();
        // Canarias must still pass on its own code, 9, even though the list now holds two rows
        // with one name.
        assertEquals("9", nextScreen().getStringExtra("codEmpresa"));
    }

    @Test
    public void stayingInTheWarningKeepsTheSavedCommunity() {
        prefs().edit().putString("idComunidad", "1").commit();
        // hacerLogin is false, and community.json is written before the screen is built so the
        // notice can find both communities.
        Intent warning = new Intent(app, AvisoLoginUnico.class).putExtra("codEmpresa", "2").putExtra("hacerLogin", false);
        writeCommunityFileFromServer();
        AvisoLoginUnico aviso = Robolectric.buildActivity(AvisoLoginUnico.class, warning).setup().get();

        aviso.findViewById(R.id.botonPermanecer).performClick();

        assertTrue(aviso.isFinishing());
        assertEquals("1", prefs().getString("idComunidad", ""));
        // Staying starts no further screen, so the drained queue yields null.
        assertNull(nextScreen());
    }

    @Test
    public void offlineTheCommunityScreenWarnsAndOffersToRetry() {
        communityFile().delete();
        // A null active network makes the device look offline to the screen.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent start = new Intent(app, ElegirComunidad.class).putExtra("desdeAjustes", "true");
        ElegirComunidad choose = Robolectric.buildActivity(ElegirComunidad.class, start).setup().get();

        assertEquals(app.getString(R.string.mensajeSinComunidades), ShadowToast.getTextOfLatestToast());
        // Without a list, the enter button's label becomes the retry text.
        assertEquals(app.getString(R.string.reintentarComunidad), text(choose, R.id.textoEntrar));
        assertFalse(communityFile().exists());
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same preferences file the screens write.
        return app.getSharedPreferences("KJ_USER_PREFS", 0);
    }

    private File communityFile() {
        return new File(app.getFilesDir(), "community.json");
    }

    /** The next screen of the app started (the loading overlay of a community switch is passed over). */
    private Intent nextScreen() {
        // getNextStartedActivity removes each intent from the queue, so intents read here are
        // consumed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents with no component and the AlertDialogLoading overlay are skipped; the result is
        // null once the queue is empty.
        while (intent != null && (intent.getComponent() == null
                || intent.getComponent().getClassName().equals(AlertDialogLoading.class.getName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int indexOf(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Adapter items are compared with equals against the display name; row 0 is the prompt
            // label, so it never matches a community name.
            if (name.equals(spinner.getAdapter().getItem(i))) return i;
        }
        // A missing name fails the test at once instead of selecting a wrong row.
        throw new AssertionError(name + " not in the spinner");
    }

    private String urlInCommunityJson(String code) throws Exception {
        // The file is parsed as a JSON array of objects holding Codigo and URL; the first entry
        // with a matching code wins.
        JsonArray list = JsonParser.parseString(new String(Files.readAllBytes(communityFile().toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("Codigo").getAsString().equals(code)) return e.getAsJsonObject().get("URL").getAsString();
        }
        throw new AssertionError("community " + code + " not in community.json");
    }

    private void writeCommunityFileFromServer() {
        try {
            // Checked exceptions are wrapped so tests without a throws clause can call this.
            Files.write(communityFile().toPath(), get("/api/esp/community.json").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The push channels the stand-in server holds for this device. */
    private String channels() {
        try {
            return get("/push/dispositivos/" + device);
        } catch (Exception e) {
            // Failures return an empty string, so the Await.until polls above keep retrying
            // instead of throwing.
            return "";
        }
    }

    private String get(String path) throws Exception {
        // Paths are resolved against R.string.host, the same base the saved community hosts are
        // expected to start with.
        try (InputStream in = new URL(app.getString(R.string.host) + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
