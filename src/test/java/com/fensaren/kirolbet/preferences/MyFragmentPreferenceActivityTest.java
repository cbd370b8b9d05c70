/*
 * Opens MyFragmentPreferenceActivity under Robolectric and works it through its header list.
 * titles reads header titles from the list adapter, tap clicks one and returns the activity intent
 * it started, and page clicks one and returns the PreferenceFragment shown in its place once the
 * main looper has idled. Several tests first build MainActivity, so WebViewManager.webView exists,
 * and then read the last URL loaded into it to see what a preference change sent to the page.
 * setUp clears that static WebView before each test.
 */
package com.fensaren.kirolbet.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentPreferenceActivityTest {
    // MainActivity asks EGL for a config: these test stand-ins answer for the JVM's missing libEGL.
    private static final Class<?>[] NO_GL = {com.google.android.gles_jni.EGLImpl.class, com.google.android.gles_jni.EGLContextImpl.class};

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        WebViewManager.webView = null; // a new process: MainActivity creates the shared WebView again
    }

    /** Opens the settings as MainActivity's menu does and returns the header titles shown. */
    private MyFragmentPreferenceActivity openSettings() {
        // Built from an explicit intent naming the activity and run through setup; the result is
        // what titles, tap and page take.
        return Robolectric.buildActivity(MyFragmentPreferenceActivity.class,
                new Intent(app, MyFragmentPreferenceActivity.class)).setup().get();
    }

    private static List<String> titles(PreferenceActivity settings) {
        // Each adapter item is a Header, and getTitle resolves its title against the activity's
        // resources.
        ListAdapter adapter = settings.getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((PreferenceActivity.Header) adapter.getItem(i)).getTitle(settings.getResources()).toString());
        }
        return out;
    }

    /** Taps header `title` and returns the intent the settings start for it. */
    private static Intent tap(PreferenceActivity settings, String title) {
        // The position is the title's index in the order titles returns.
        int position = titles(settings).indexOf(title);
        shadowOf(settings.getListView()).performItemClick(position);
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Taps a page's header: the single-pane settings show its fragment in place of the headers. */
    private static PreferenceFragment page(PreferenceActivity settings, String title) {
        shadowOf(settings.getListView()).performItemClick(titles(settings).indexOf(title));
        // Idling the main looper lets the fragment transaction commit before the fragments are
        // read; the shown page is then the only fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void notificationsPageSilencesUntilTheServiceEndsIt() {
        MyFragmentPreferenceActivity settings = openSettings();
        assertEquals(Arrays.asList("Notificaciones", "Idioma", "Funciones avanzadas", "Elegir comunidad",
                "Informar de un problema", "Limpiar caché", "Enlaces de interés"), titles(settings));

        PreferenceFragment page = page(settings, "Notificaciones");
        ListPreference silence = (ListPreference) page.findPreference(app.getString(R.string.clave_silenciar_notificacion));
        CheckBoxPreference sound = (CheckBoxPreference) page.findPreference(app.getString(R.string.clave_habilitar_sonido));
        CheckBoxPreference vibration = (CheckBoxPreference) page.findPreference(app.getString(R.string.clave_vibracion));
        long before = System.currentTimeMillis();
        // "2" silences for two hours: the checks below bound the alarm to 2 * 3600_000L =
        // 7,200,000 ms after the set time.
        silence.setValue("2");

        // While silenced, sound and vibration are both unchecked and disabled.
        assertFalse(sound.isChecked() || sound.isEnabled() || vibration.isChecked() || vibration.isEnabled());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The lower bound uses the time before setValue and the upper bound the time after, so any
        // delay in between is allowed.
        assertTrue(alarm.triggerAtTime >= before + 2 * 3600_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 2 * 3600_000L);
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's PendingIntent targets SilenceNotificationService.
        assertEquals(SilenceNotificationService.class.getName(), service.getComponent().getClassName());

        // The alarm goes off: the service ends the silence and the page turns sound and vibration back on.
        Robolectric.buildService(SilenceNotificationService.class, service).create().startCommand(0, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The service writes the silence preference back to "0".
        assertEquals("0", prefs.getString(app.getString(R.string.clave_silenciar_notificacion), null));
        assertTrue(sound.isChecked() && sound.isEnabled() && vibration.isChecked() && vibration.isEnabled());
    }

    @Test
    public void pagesOpenInAnyOrderOnFirstUse() {
        // MainActivity is built once so the settings start with the main screen already set up.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (List<String> order : Arrays.asList(Arrays.asList("Idioma", "Notificaciones", "Funciones avanzadas"),
                Arrays.asList("Funciones avanzadas", "Notificaciones"))) {
            // Clearing the default preferences before each order makes every order a first use.
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            ActivityController<MyFragmentPreferenceActivity> settings = Robolectric.buildActivity(MyFragmentPreferenceActivity.class).setup();
            for (String title : order) {
                page(settings.get(), title);
                // Back returns from the page to the header list without leaving the settings.
                settings.get().onBackPressed();
            }
            // The order is the failure message, so a failing run names the order that finished the
            // activity.
            assertFalse(order.toString(), settings.get().isFinishing());
            // Tears the settings down before the next order builds new ones.
            settings.pause().stop().destroy();
        }
    }

    /** After a process restart the settings come back without the main screen's WebView: the cache screen still clears. */
    @Test
    public void cacheScreenWithoutTheSharedWebViewClearsTheFiles() throws Exception {
        // A file placed in the cache directory shows whether clearing reached the files.
        File cached = new File(app.getCacheDir(), "pagina.tmp");
        assertTrue(cached.createNewFile());
        // setUp cleared the shared WebView and no MainActivity is built here, so the cache screen
        // runs with no WebView.
        Activity cleaner = Robolectric.buildActivity(LimpiarCacheActivity.class, tap(openSettings(), "Limpiar caché")).setup().get();
        assertFalse(cached.exists());
        assertEquals("Caché eliminada", ShadowToast.getTextOfLatestToast());
        assertTrue(cleaner.isFinishing());
    }

    @Test
    public void withoutSimTheProblemReportHeaderIsLeftOut() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, the problem report header must be left out.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(titles(openSettings()).contains("Informar de un problema"));
    }

    @Test
    public void themeLanguageAndLinksPagesDriveTheMainPage() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // base is the host resource that the links page prefixes to its paths.
        String base = app.getString(R.string.host);

        PreferenceFragment advanced = page(openSettings(), "Funciones avanzadas");
        ((ListPreference) advanced.findPreference(app.getString(R.string.clave_cambio_tema))).setValue("oscuro");
        // The chosen theme value is passed into the page's JavaScript call.
        assertEquals("javascript:apiApp.cambiarAndroidTheme('oscuro')", shadowOf(WebViewManager.webView).getLastLoadedUrl());

        PreferenceFragment languages = page(openSettings(), "Idioma");
        ListPreference language = (ListPreference) languages.findPreference(app.getString(R.string.clave_lista_idioma));
        assertEquals(Arrays.asList("ES", "EU", "EN"), Arrays.asList(language.getEntries()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        language.setValue("EU");
        // Choosing EU stores "/eus/" as idioma in KJ_USER_PREFS and sends 'eus' to the page.
        assertEquals("/eus/", app.getSharedPreferences("KJ_USER_PREFS", 0).getString("idioma", null));
        assertEquals("javascript:apiApp.changeLanguage('','eus')", shadowOf(WebViewManager.webView).getLastLoadedUrl());
        assertTrue(languages.getActivity().isFinishing());

        PreferenceFragment links = page(openSettings(), "Enlaces de interés");
        // The link path carries eus because the language chosen earlier in this same test is still
        // stored.
        links.onPreferenceTreeClick(links.getPreferenceScreen(), links.findPreference(app.getString(R.string.linkAyuda)));
        assertEquals(base + "/Mobile/eus/Ayuda", shadowOf(WebViewManager.webView).getLastLoadedUrl());
        assertTrue(links.getActivity().isFinishing());
    }

    @Test
    public void communityCacheAndReportHeadersOpenTheirScreens() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The community header starts ElegirComunidad with desdeAjustes as the string "true", not
        // a boolean.
        Intent community = tap(openSettings(), "Elegir comunidad");
        assertEquals(ElegirComunidad.class.getName(), community.getComponent().getClassName());
        assertEquals("true", community.getStringExtra("desdeAjustes"));

        File cached = new File(app.getCacheDir(), "pagina.tmp");
        assertTrue(cached.createNewFile());
        Intent clear = tap(openSettings(), "Limpiar caché");
        Activity cleaner = Robolectric.buildActivity(LimpiarCacheActivity.class, clear).setup().get();
        assertFalse(cached.exists());
        assertEquals("Caché eliminada", ShadowToast.getTextOfLatestToast());
        // After clearing, the WebView loads host + "/Mobile/eng/Live".
        assertEquals(app.getString(R.string.host) + "/Mobile/eng/Live", shadowOf(WebViewManager.webView).getLastLoadedUrl());
        assertTrue(cleaner.isFinishing());

        Intent report = tap(openSettings(), "Informar de un problema");
        // The report screen starts an ACTION_SEND email and then finishes.
        Activity reporter = Robolectric.buildActivity(ReportesProblemasUsuarios.class, report).setup().get();
        Intent email = shadowOf(reporter).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("soporte@localhost", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the failure message; it must name the host as Portal and end with the prompt
        // for the user's description.
        assertTrue(body, body.contains("Portal=" + app.getString(R.string.host)) && body.endsWith("Describe aquí el problema:\n\n"));
        assertTrue(reporter.isFinishing());
    }
}
