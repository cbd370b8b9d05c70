/*
 * Checks how VersionTracker reports the installed app version to the server and remembers it in
 * KJ_USER_PREFS, both when Welcome starts and when checkVersionInfo is called directly.
 * Per-community keys end in _1 because setup selects community 1, while versionInstalacion,
 * versionActualizacion and fechaInstalacion carry no suffix. A report that is not accepted leaves
 * its pending flag true for a later resend. A returning network, passed to the registered
 * callbacks, triggers that resend.
 */
package com.fensaren.kirolbet.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class VersionTrackerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        // A user who has done the tutorial and chosen community 1 opens the app.
        prefs.edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").commit();
        // Every test starts with a device id set; the refusal test clears it again.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
    }

    private void installedVersion(String name) {
        // Changes the PackageInfo Robolectric keeps for this app in place, so the next version
        // lookup by the code under test sees the new name.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = name;
    }

    @Test
    public void installThenUpdateAreReportedOnce() throws Exception {
        installedVersion("3.1.0.0");
        Robolectric.buildActivity(Welcome.class).setup();
        assertTrue(Await.until(() -> "3.1.0.0".equals(prefs.getString("ultimaVersionCodigoGuardada_1", null))));
        assertEquals("3.1.0.0", prefs.getString("versionInstalacion", null));
        // The default of true makes this pass only if the flag was written as false, not merely
        // left unset.
        assertFalse(prefs.getBoolean("infoInstalacionPendiente_1", true));

        installedVersion("3.2.0.0");
        new VersionTracker(app, prefs).checkVersionInfo();
        assertTrue(Await.until(() -> "3.2.0.0".equals(prefs.getString("ultimaVersionCodigoGuardada_1", null))));
        assertEquals("3.2.0.0", prefs.getString("versionActualizacion", null));
        assertEquals("3.1.0.0", prefs.getString("versionInstalacion", null));
        // The update is reported under its own flag, while versionInstalacion keeps the first
        // version seen, 3.1.0.0.
        assertFalse(prefs.getBoolean("infoActualizacionPendiente_1", true));
    }

    @Test
    public void offlineInstallIsSentWhenTheConnectionReturns() throws Exception {
        installedVersion("3.2.0.0");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so it can be put back when the connection returns.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Welcome.class).setup();
        assertTrue(prefs.getBoolean("infoInstalacionPendiente_1", false));
        assertTrue(prefs.contains("fechaInstalacion"));
        // Nothing stored a last-sent version, so no report went out offline, yet the install date
        // is already kept.
        assertFalse(prefs.contains("ultimaVersionCodigoGuardada_1"));

        // The network comes back: the app's network callback broadcasts it to Welcome's receiver.
        shadowOf(cm).setActiveNetworkInfo(online);
        Network network = ShadowNetwork.newInstance(1);
        // Calls every registered callback as the system would when a network appears.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        // With a default of true, the wait ends only once the flag is written as false.
        assertTrue(Await.until(() -> !prefs.getBoolean("infoInstalacionPendiente_1", true)));
        assertEquals("3.2.0.0", prefs.getString("ultimaVersionCodigoGuardada_1", null));
    }

    @Test
    public void reportWithoutDeviceIdIsRefusedAndStaysPending() throws Exception {
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, null);
        installedVersion("3.2.0.0");
        new VersionTracker(app, prefs).checkVersionInfo();
        // The version is still recorded locally, so waiting for this key shows the check has run
        // before the pending flag is read.
        assertTrue(Await.until(() -> prefs.contains("ultimaVersionCodigoGuardada_1")));
        assertTrue(prefs.getBoolean("infoInstalacionPendiente_1", false));
    }

    @Test
    public void reportAnsweredWithAnErrorKeepsItsDateForTheResend() throws Exception {
        // An unknown community: the server answers 404 with a JSON error.
        prefs.edit().putString("hostComunidad", "http://localhost:8787/c/ZZZ").commit();
        installedVersion("3.2.0.0");
        new VersionTracker(app, prefs).checkVersionInfo();
        assertTrue(Await.until(() -> prefs.contains("fechaInstalacion")));
        // With a default of false, this passes only if the flag was written as true after the
        // error reply.
        assertTrue(prefs.getBoolean("infoInstalacionPendiente_1", false));
    }
}
