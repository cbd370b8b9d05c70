/*
 * Opens the MapView activity against the outlet data served at localhost:8787 and checks the
 * markers drawn, the rows stored in the locales table, the camera position and the filter spinner.
 * It also checks how the screen reacts to a lost connection or a refused location permission.
 * Because the map keeps its state in static fields and its data through DatabaseManager, setUp
 * resets those statics and selects community 1, and tearDown closes the database until it reports
 * not ready. Static helpers set the community and device location, open the map once it has
 * stopped loading and drawn a marker, and read marker titles, icons and the camera;
 * ListadoCercanosTest reuses them.
 */
package com.fensaren.kirolbet.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.LocaleDao;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The outlets map (MapView with MapMarkersLoader, MarkersTask, LocationHelper and the connectivity receiver). */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        // A fresh process: the map screen keeps its state in static fields.
        MapView.localesOnly = false;
        MapView.mapReady = false;
        MapView.googleMap = null;
        // The marker collections are emptied or replaced so no marker from an earlier test is
        // drawn.
        MapView.markers.clear();
        MapView.cashierMarkers.clear();
        MapView.visibleMarkers = new ArrayList<>();
        // Community 1 on the base host is the default; tests for another region call community
        // again after this.
        community("1", "http://localhost:8787");
    }

    @After
    public void tearDown() {
        // MarkersTask keeps the database open; close it so the next test opens its own.
        while (DatabaseManager.ready) DatabaseManager.close();
    }

    // ---- helpers shared with ListadoCercanosTest ----

    static void community(String id, String host) {
        // commit writes at once, so the map reads these values as soon as it starts.
        PrefsUtils.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("idComunidad", id).putString("hostComunidad", host).commit();
    }

    static void grantLocation() {
        // Without this grant the map asks for location permission, which the refusal tests rely
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Android's network provider reports the device at this point. */
    static void deviceAt(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Wall-clock and elapsed-realtime times are both set to now, so the fix is current by
        // either clock.
        l.setAccuracy(30);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The network provider is enabled before the fix is handed to it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    static MapView openMap(Intent intent) throws Exception {
        MapView map = Robolectric.buildActivity(MapView.class, intent).setup().get();
        // Waits for loading to end and then for at least one marker, so callers see the markers of
        // this load.
        Await.until(() -> MapView.progressBar.getVisibility() == View.GONE);
        Await.until(() -> markerViews(map).size() > 0);
        return map;
    }

    /** The marker images the map draws, by title. */
    static List<ImageView> markerViews(MapView map) {
        // Each child of the map fragment's view is taken as one marker image, in child order.
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        List<ImageView> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) out.add((ImageView) view.getChildAt(i));
        return out;
    }

    static List<String> markerTitles(MapView map) {
        List<String> out = new ArrayList<>();
        // The content description carries the marker's title.
        for (ImageView v : markerViews(map)) out.add(String.valueOf(v.getContentDescription()));
        return out;
    }

    static int iconOf(MapView map, String title) {
        for (ImageView v : markerViews(map)) {
            // Returns the resource id the marker's drawable was created from, or 0 when no marker
            // has that title.
            if (title.contentEquals(v.getContentDescription())) return shadowOf(v.getDrawable()).getCreatedFromResId();
        }
        return 0;
    }

    static CameraPosition camera() {
        // setUp clears googleMap, so this is only usable once a map has been opened.
        return MapView.googleMap.getCameraPosition();
    }

    // ---- tests ----

    @Test
    public void downloadsOutletsStoresCleanedRowsAndFiltersCashiers() throws Exception {
        grantLocation();
        MapView map = openMap(new Intent());

        // One marker per outlet of a shown kind, each with its kind's icon (type 3 is no shown kind).
        assertEquals(List.of("Fensaren Bilbao Centro", "Bar Txoko"), markerTitles(map));
        // Of the stored kinds, type 1 draws casa_apuestas and type 2 draws maq.
        assertEquals(R.drawable.casa_apuestas, iconOf(map, "Fensaren Bilbao Centro"));
        assertEquals(R.drawable.maq, iconOf(map, "Bar Txoko"));

        // Every row is stored, the address joined with the cleaned town name.
        List<String> rows = new ArrayList<>();
        DatabaseManager db = new DatabaseManager(app);
        DatabaseManager.open();
        // Columns 3, 4 and 5 of localColumns are read as description, address and type.
        Cursor c = db.queryColumns("localId", "locales", DatabaseManager.localColumns);
        while (c.moveToNext()) rows.add(c.getString(3) + " | " + c.getString(4) + " | " + c.getInt(5));
        c.close();
        DatabaseManager.close();
        assertEquals(List.of("Fensaren Bilbao Centro | Gran Vía 45 (Bilbao) | 1",
                "Bar Txoko | Kale Nagusia 12 (Donostia) | 2",
                "Cajero Gasteiz | Dato Kalea 8 (Vitoria-Gasteiz) | 3"), rows);
        // The download stores an expiry for community 1 that lies in the future, which
        // unexpiredOutletsComeFromLocalDatabase relies on.
        assertTrue(PrefsUtils.getPrefs(app).getLong("markers_1", 0) > System.currentTimeMillis());

        // Filter: cashiers only, then all again.
        assertTrue(MapView.filterMenuItem.isVisible());
        // Selection 1 leaves one marker, the type 1 outlet; selection 0 brings back both.
        MapView.filterSpinner.setSelection(1);
        Await.until(() -> markerViews(map).size() == 1);
        assertEquals(List.of("Fensaren Bilbao Centro"), markerTitles(map));
        MapView.filterSpinner.setSelection(0);
        Await.until(() -> markerViews(map).size() == 2);
        assertEquals(2, markerViews(map).size());
    }

    @Test
    public void aHostThatMakesNoRequestShowsTheMarkersError() throws Exception {
        grantLocation();
        community("1", "http://localhost:8787 "); // a stray space: no valid URL
        Robolectric.buildActivity(MapView.class).setup();
        // The error toast appears and the progress bar is hidden even though no request could be
        // made.
        assertTrue(Await.until(() -> app.getString(R.string.errorObtenerMarkers).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, MapView.progressBar.getVisibility());
    }

    @Test
    public void unexpiredOutletsComeFromLocalDatabase() throws Exception {
        grantLocation();
        // The table must exist before the row is inserted, as no download has created it in this
        // test.
        LocaleDao.createTable(app);
        DatabaseManager db = new DatabaseManager(app);
        DatabaseManager.open();
        ContentValues row = new ContentValues();
        row.put("latitud", 43.3);
        row.put("longitud", -2.0);
        row.put("descripcion", "Local Guardado");
        row.put("direccion", "Calle Vieja 1 (Irun)");
        row.put("tipo", 5);
        db.insert(row, "locales");
        DatabaseManager.close();
        // An expiry one hour ahead (3,600,000 ms) marks the stored rows as current, so only Local
        // Guardado is drawn and nothing downloaded.
        PrefsUtils.getPrefs(app).edit().putLong("markers_1", System.currentTimeMillis() + 3_600_000).commit();

        MapView map = openMap(new Intent());

        assertEquals(List.of("Local Guardado"), markerTitles(map));
        // Type 5 draws pagador.
        assertEquals(R.drawable.pagador, iconOf(map, "Local Guardado"));
    }

    @Test
    public void nearestButtonMovesCameraToOutletNearestTheDevice() throws Exception {
        grantLocation();
        deviceAt(43.31, -1.99); // Donostia
        MapView map = openMap(new Intent());
        // The map opens on the device's location.
        assertEquals(43.31, camera().target.latitude, 1e-6);
        // The map opens at zoom 12 on the device point; the nearest-outlet move below uses zoom
        // 15.
        assertEquals(12f, camera().zoom, 0f);

        shadowOf(map).clickMenuItem(R.id.cercano);
        Await.until(() -> camera().zoom == 15f);
        // From 43.31, -1.99 the nearest outlet lies at 43.322170, -1.983890.
        assertEquals(43.322170, camera().target.latitude, 1e-6);
        assertEquals(-1.983890, camera().target.longitude, 1e-6);
    }

    @Test
    public void withoutKnownLocationCameraShowsRegionDefaultPoint() throws Exception {
        grantLocation();
        community("2", "http://localhost:8787/c/2");
        MapView map = openMap(new Intent());

        // Community 2 has its own outlets, and with no location fix the camera falls back to the
        // region's point at zoom 8.
        assertEquals(List.of("Fensaren Pamplona", "Bar La Plaza"), markerTitles(map));
        assertEquals(42.695391, camera().target.latitude, 1e-6);
        assertEquals(-1.676069, camera().target.longitude, 1e-6);
        assertEquals(8f, camera().zoom, 0f);
    }

    @Test
    public void connectionLossWarnsAndItsReturnReopensTheMap() throws Exception {
        grantLocation();
        MapView map = openMap(new Intent());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Losing the network, told to every registered callback, shows the perdida_conexion toast
        // but keeps the map open.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(ShadowNetwork.newInstance(1));
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.perdida_conexion), ShadowToast.getTextOfLatestToast());
        assertTrue(!map.isFinishing());

        // The connection comes back: the app broadcasts it, and Android hands the broadcast to the
        // receiver the map registered, with the map as its context.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is handed to the map's receiver directly; the map then finishes
        // and starts a new activity.
        map.connectivityReceiver.onReceive(map, sent.get(sent.size() - 1));
        Await.until(map::isFinishing);
        Intent restarted = shadowOf(map).getNextStartedActivity();
        // The activity started is MapView itself, which loads the map again.
        assertEquals(MapView.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void offlineMapShowsErrorAndHasNoNearbyList() throws Exception {
        grantLocation();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MapView map = Robolectric.buildActivity(MapView.class, new Intent()).setup().get();
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);

        // Offline, the markers error toast shows, loading ends and no marker is drawn.
        assertEquals(app.getString(R.string.errorObtenerMarkers), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, MapView.progressBar.getVisibility());
        assertEquals(0, markerViews(map).size());
        // With no outlet on the map the nearby list does not open.
        shadowOf(map).clickMenuItem(R.id.listadoCercanos);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void refusedLocationShowsSettingsDialogAndMapWithoutLocation() throws Exception {
        MapView map = Robolectric.buildActivity(MapView.class, new Intent()).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // Without a grant the map asks for fine location with request code 701, the code the
        // answer below must carry.
        assertEquals(701, shadowOf(map).getLastRequestedPermission().requestCode);

        // Answers the request as denied, which shows the permiso_mapa dialog.
        map.onRequestPermissionsResult(701, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permiso_mapa), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The map still loads and shows the outlets.
        Await.until(() -> markerViews(map).size() == 2);
        // Accepting takes the user to the app's system settings; the map stays open.
        shadowOf(map).getNextStartedActivity(); // the permission request
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the button's handler starts the settings screen
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(map).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(!map.isFinishing());
    }

    @Test
    public void closedOrCancelledPermissionRequestLeavesTheMapWithoutLocation() throws Exception {
        // Closed while the request is open: the map was never ready.
        Robolectric.buildActivity(MapView.class, new Intent()).setup().pause().stop().destroy();
        // A cancelled request answers with no result: the outlets still show, without location.
        MapView map = Robolectric.buildActivity(MapView.class, new Intent()).setup().get();
        map.onRequestPermissionsResult(701, new String[0], new int[0]);
        assertTrue(Await.until(() -> markerViews(map).size() == 2));
    }
}
