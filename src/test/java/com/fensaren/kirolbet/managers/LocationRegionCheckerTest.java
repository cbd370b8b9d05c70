/*
 * Runs the intro screen (IntroTour) under Robolectric with a shadowed LocationManager and checks
 * the outcome of the device's reported position. Outside the allowed region a non-cancelable alert
 * sends the user to the home screen; inside it nothing appears. setUp enables the network
 * provider, deviceAt feeds a position through it, and startIntro builds the activity and drains
 * the main looper so the lookup and any dialog it raises have happened before the assertions.
 * Further tests cover a position arriving only after start, the provider being switched off while
 * waiting, and the location permission being refused.
 */
package com.fensaren.kirolbet.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.tour.IntroTour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The region check (LocationRegionChecker) and the location permission (PermissionUtils), as the intro screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class LocationRegionCheckerTest {

    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is on for every test; one test turns it off to reach the error
        // path.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Android's network provider reports the device at this point. */
    private void deviceAt(double latitude, double longitude) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(30);
        // Wall-clock and elapsed-realtime stamps are both taken now, so the reading is dated to
        // the moment of the call.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the reading to registered listeners and makes it the provider's last known
        // location.
        shadowOf(lm).simulateLocation(l);
    }

    private IntroTour startIntro() {
        IntroTour intro = Robolectric.buildActivity(IntroTour.class).setup().get();
        // Idling runs the lookup and any dialog posted during startup before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return intro;
    }

    private static String message(Dialog dialog) {
        // Reads the platform message view, which both alert kinds in these tests fill.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void outsideTheRegionAnAlertSendsTheUserHome() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted and a position already known, the check can decide as soon as
        // the intro starts.
        deviceAt(48.8566, 2.3522); // Paris
        IntroTour intro = startIntro();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.texto_alert_region), message(alert));
        // Not cancelable, so the positive button is the only way out.
        assertFalse(shadowOf(alert).isCancelable());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_MAIN with CATEGORY_HOME is the launcher intent: the user leaves the app.
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void insideEitherCircleTheUserStays() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(28.1235, -15.4363); // Las Palmas, in the second circle only
        startIntro();

        // No dialog at all means the check passed without a word.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutAFixTheCheckWaitsForTheFirstOne() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No position is known yet, so nothing can be decided at start.
        startIntro();
        assertNull(ShadowDialog.getLatestDialog());

        deviceAt(48.8566, 2.3522); // Paris
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.texto_alert_region), message(ShadowDialog.getLatestDialog()));
        // Once the first reading has been handled, no update listener is left registered.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFixOutsideTheRegionIsNotReportedReady() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int[] ready = {0};
        // A checker built here counts calls to its ready callback.
        new LocationRegionChecker(startIntro(), () -> ready[0]++).startLocationLookup();

        deviceAt(48.8566, 2.3522); // Paris
        shadowOf(Looper.getMainLooper()).idle();
        // A reading outside the region never calls the ready callback.
        assertEquals(0, ready[0]);
    }

    @Test
    public void disabledNetworkLocationWhileWaitingShowsTheLocationError() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startIntro();

        // Switching the provider off while the lookup still waits leads to the location error
        // dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.errorObtenerLocalizacion), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void refusedLocationPermissionExplainsWhyAndClosingLeavesTheIntro() {
        // No permission is granted in this test, so the intro requests ACCESS_FINE_LOCATION with
        // request code 704.
        IntroTour intro = startIntro();
        assertEquals(704, shadowOf(intro).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by hand, since Robolectric does not answer permission requests
        // itself.
        intro.onRequestPermissionsResult(704, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.texto_alert_region_info), message(dialog));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The explanation's negative button finishes the intro.
        assertTrue(intro.isFinishing());
    }
}
