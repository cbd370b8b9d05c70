/*
 * Exercises the app's update flow under Robolectric: how the installed version compares with the
 * one the server reports, the dialog that offers the update, and the APK download and install that
 * follow. installedVersion rewrites the version name Robolectric reports for the app's own
 * package, so each test can place the app behind, level with or ahead of the server. The forced
 * path runs the whole chain. It builds MainActivity, clicks the dialog, copies the requested file
 * into place itself and broadcasts the download's completion. The other tests call
 * AppVersionChecker and AppUpdater directly. Preferences under KJ_USER_PREFS carry the forced flag
 * and the put-off deadline between steps.
 */
package com.fensaren.kirolbet.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;

import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    // MainActivity asks EGL for a config: these test stand-ins answer for the JVM's missing libEGL.
    private static final Class<?>[] NO_GL = {com.google.android.gles_jni.EGLImpl.class, com.google.android.gles_jni.EGLContextImpl.class};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the updater reads, so values written here are what it sees.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        WebViewManager.webView = null; // a new process: MainActivity creates the shared WebView again
    }

    private void installedVersion(String name) {
        // Robolectric's mutable package record: changing its versionName changes the installed
        // version the app reads on its next lookup.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = name;
    }

    private static AlertDialog updateDialog() throws InterruptedException {
        // Other dialogs may appear first, so it waits for the latest alert to be the one whose
        // message opens the update offer.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Hay una nueva versión"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forcedUpdateCannotBePutOffAndDownloadsTheApk() throws Exception {
        installedVersion("3.1.0.0"); // the stand-in holds 3.2.0.0: a minor version behind is forced
        // A put-off deadline a day ahead (86,400,000 ms) is stored, yet the forced offer must
        // still appear.
        prefs.edit().putLong("noMostrarMensajeActuHasta", System.currentTimeMillis() + 86400000L).commit();
        // Write permission for external storage, where the download is saved under the Download
        // path asserted at the end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Public directories lie under the external storage, as on a device (FileProvider's external-path).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Starting MainActivity runs the version check and, with the app a minor version behind,
        // shows the offer.
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog offer = updateDialog();
        assertTrue(prefs.getBoolean("modoActuObligatoria", false));
        // A forced offer cannot be dismissed: it is not cancelable and its negative button is
        // hidden.
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the click before the progress dialog and the
        // download queue are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descargando actualización…", shadowOf(progress).getMessage().toString());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one download was queued.
        assertEquals(1, shadowDm.getRequestCount());
        long id = 0;
        while (shadowDm.getRequest(id) == null) id++;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(id));
        assertEquals("http://localhost:8787/descargas/kirolbet.apk", request.getUri().toString());

        // The system's DownloadManager fetches the file and announces that it is complete.
        File apk = new File(request.getDestination().getPath());
        // The destination's directory may not exist yet, so it is created before copying.
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The broadcast carries the id found above, the one enqueue returned for this download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Await.settle(Duration.ofMillis(200));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities may have been started earlier, so it skips to the first ACTION_VIEW
        // intent, the installer request.
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI from the app's FileProvider rather than a file
        // path.
        assertEquals("content://com.fensaren.av.main.provider/external_files/Download/fensaren.apk", install.getData().toString());
    }

    /** The user cancels the update's download from its notification as soon as it is queued. */
    @Implements(DownloadManager.class)
    public static class CancelledDownloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // The id is still returned to the caller after remove, so any later lookup by that id
            // finds nothing.
            long id = super.enqueue(request);
            remove(id);
            return id;
        }
    }

    @Test
    @Config(shadows = CancelledDownloads.class)
    public void aCancelledDownloadEndsItsProgressQuietly() throws Exception {
        // A one-element array lets the handler lambda record a crash from another thread.
        Throwable[] crash = {null};
        // A failure on a background thread does not fail the test by itself; the handler keeps it
        // so the assertion at the end can.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Activity screen = Robolectric.setupActivity(Activity.class);
        // On Android 6 the installer gets a file: URI (FileProvider keeps the paths of the first test that used it).
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 23);
        // The download is started directly, without the version check or the offer dialog.
        new AppUpdater(screen).downloadUpdate("http://localhost:8787/descargas/kirolbet.apk");
        Await.settle(Duration.ofMillis(500));
        // The cancelled download must end without an uncaught exception on any thread during the
        // half-second wait.
        assertNull(crash[0]);
    }

    @Test
    public void equalOrNewerVersionOrNoConnectionOfferNothing() throws Exception {
        installedVersion("3.2.0.0");
        // The listener's answer arrives asynchronously; the array holds it for the waits below.
        final Object[] answer = new Object[1];
        new AppVersionChecker(app, prefs, (available, force, url, dgp) -> answer[0] = available + "," + force + "," + url)
                .checkVersion();
        assertTrue(Await.until(() -> answer[0] != null));
        // Level versions: no update available and not forced, though the download URL is still
        // passed on.
        assertEquals("false,false,http://localhost:8787/descargas/kirolbet.apk", answer[0]);
        // The forced flag is not written when nothing is offered.
        assertFalse(prefs.contains("modoActuObligatoria"));

        installedVersion("4.1.0.0"); // newer than the stand-in's 3.2.0.0, though its minor part is lower
        answer[0] = null;
        new AppVersionChecker(app, prefs, (available, force, url, dgp) -> answer[0] = available + "," + force).checkVersion();
        assertTrue(Await.until(() -> answer[0] != null));
        assertEquals("false,false", answer[0]);
        assertFalse(prefs.contains("modoActuObligatoria"));

        answer[0] = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the listener is never called, so the test waits a fixed 500 ms
        // and checks that nothing arrived.
        shadowOf(cm).setActiveNetworkInfo(null);
        installedVersion("3.1.0.0");
        new AppVersionChecker(app, prefs, (available, force, url, dgp) -> answer[0] = "called").checkVersion();
        Await.settle(Duration.ofMillis(500));
        assertNull(answer[0]);
    }

    @Test
    public void optionalUpdateOpensTheStoreOrWaitsWhenPutOff() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // checkUpdate(false, ...) shows the optional offer; the package name feeds the store link
        // checked below.
        new AppUpdater(screen).checkUpdate(false, "com.fensaren.av.main", true);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).isCancelable());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store intent names the details page by id and targets the Play Store app by package.
        assertEquals("https://play.google.com/store/apps/details?id=com.fensaren.av.main", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        new AppUpdater(screen).checkUpdate(false, "com.fensaren.av.main", true);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Más tarde", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Putting the offer off stores a deadline; the check below asks for more than 86,000,000
        // ms ahead, just under a day, leaving room for time spent in the test.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("noMostrarMensajeActuHasta", 0) > System.currentTimeMillis() + 86000000L);

        new AppUpdater(screen).checkUpdate(false, "com.fensaren.av.main", true);
        // No new dialog while the deadline holds: the latest alert is still the one put off above.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }
}
