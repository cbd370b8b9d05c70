/*
 * Shows location markers on a Google map and lets the user filter them, jump to the nearest one or
 * open a nearby list. onCreate asks for fine location permission when it is missing, and setupMap
 * runs either at once or from onRequestPermissionsResult. setupMap waits for the map, stores it in
 * the static googleMap and loads markers, from the database while the saved expiry for the current
 * community has not passed, otherwise by starting a download. MarkerFactory fills the static
 * marker lists and bounds, and the show methods redraw one list and point visibleMarkers at it.
 * Zooming and nearest searches then read that list. Most of this state is static, so it outlives a
 * single instance of the screen.
 */
package com.fensaren.kirolbet.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.LocaleDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.AndroidVersion;
import com.fensaren.kirolbet.managers.MapMarkersLoader;
import com.fensaren.kirolbet.managers.PermissionUtils;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.UiStyler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapView extends AppCompatActivity {
    /**
     * Request code shared by the permission request, the permission dialogs and the check in
     * onRequestPermissionsResult; results with any other code go to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 701;
    /**
     * Set in onCreate to the latest instance; the permission checks and the map-loaded callback
     * pass it to PermissionUtils, so it must be assigned before those run.
     */
    public static MapView instance;

    /**
     * Null until onMapReady stores the map; the show methods, zoomToMarkers and CameraHelper
     * dereference it, so they may only run after the map is ready.
     */
    public static GoogleMap googleMap = null;

    int cacheDuration = 172800000;
    int locationInterval = 5000;
    int minDistance = 5;

    public static boolean mapReady = false;
    static LocationManager locationManager = null;
    public static ProgressBar progressBar;
    public static ActionBar actionBar;
    SharedPreferences preferences;
    Context context;
    DatabaseManager database;
    LocaleDao cacheManager;
    LocationListener locationListener;
    Activity activity;
    /**
     * Every marker of type 0, 1, 2, 4 or 5, appended by MarkerFactory.
     */
    public static ArrayList<MarkerItem> markers = new ArrayList<MarkerItem>();
    /**
     * Not a copy: the show methods point it at markers or cashierMarkers, so clearing it also
     * clears whichever list it refers to at that moment.
     */
    public static ArrayList<MarkerItem> visibleMarkers = new ArrayList<MarkerItem>();
    /**
     * Set from the LOCALES extra. While true, the first camera idle with visible markers jumps to
     * the nearest one and turns it off. Being static, a value can carry over to a later instance
     * when the extra is absent.
     */
    public static boolean localesOnly = false;
    static ArrayList<MarkerItem> casaMarkers = new ArrayList<MarkerItem>();
    /**
     * Markers of types 1, 4 and 5, drawn when the filter selects its second entry or when the
     * soloCajeros string is "1".
     */
    static ArrayList<MarkerItem> cashierMarkers = new ArrayList<MarkerItem>();
    ArrayList<NearbyItem> nearbyItems = new ArrayList<NearbyItem>();

    public static SpinnerAdapter filterAdapter;
    public static Spinner filterSpinner;

    /**
     * Collects marker positions for fitting the camera: MarkerFactory includes every added point,
     * and each show method replaces it with a builder holding only the list it draws.
     */
    public static LatLngBounds.Builder bounds;

    public static MenuItem filterMenuItem;
    public FusedLocationProviderClient locationClient;
    BroadcastReceiver connectivityReceiver;

    /**
     * Position used by the last nearest search, either the real fix or the default; it is handed
     * to the nearby list and stays null until a search succeeds.
     */
    private Location userLocation;

    /**
     * Guards the one-time jump to the nearest marker on camera idle; reset in onCreate.
     */
    public boolean nearestShown;

    // Haversine distance: earth radius in miles, converted to meters
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double R = 3958.75;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Example: two points one degree of latitude apart give c ≈ 0.017453 rad, so 3958.75 ×
        // 0.017453 ≈ 69.09 miles, and × 1609 ≈ 111,170 meters. Identical points give a = 0 and a
        // result of 0.
        return R * c * 1609;
    }

    /**
     * Clears the map before adding, so repeated calls do not stack duplicate markers. Bounds is
     * rebuilt from this list alone, so later zooms fit exactly what is shown.
     */
    public static void showAllMarkers() {
        visibleMarkers = markers;
        googleMap.clear();
        bounds = new LatLngBounds.Builder();

        for (int i =0; i<markers.size();i++){
            MarkerOptions options = markers.get(i).getOptions();
            googleMap.addMarker(options);
            bounds.include(options.getPosition());
        }
    }

    /**
     * Same steps as showAllMarkers, applied to cashierMarkers.
     */
    public static void showCashierMarkers() {
        visibleMarkers = cashierMarkers;
        googleMap.clear();
        bounds = new LatLngBounds.Builder();

        for (int i =0; i<cashierMarkers.size();i++){
            MarkerOptions options = cashierMarkers.get(i).getOptions();
            googleMap.addMarker(options);
            bounds.include(options.getPosition());
        }
    }

    /**
     * MainActivity is started with the index link as URL_EXTRA only when its static appContext is
     * null; otherwise this activity just finishes.
     */
    private void goToMainAndFinish() {
        System.gc();
        if (MainActivity.appContext == null) {
            Intent intent = new Intent(context,MainActivity.class);
            intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
            startActivity(intent);
        }
        finish();
    }

    private void setupActionBar() {
        actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            UiStyler.setLogoArrow(actionBar);

            actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
        }
    }

    // Markers stored locally are reused until their saved expiry time has passed
    private void loadMarkers() {
        // Must be assigned before downloadMarkers, which hands these preferences to the loader.
        preferences = PrefsUtils.getPrefs(context);
        // Expiry is stored per community id. The default of 0 means nothing was ever downloaded for
        // that community.
        Long markersTime = preferences.getLong("markers_" + PrefsUtils.getCommunityId(context), 0);
        // Example: a stored expiry of 1,000 with a current time of 1,001 counts as expired and
        // triggers a download, as does a missing entry read as 0.
        if (markersTime == 0 || System.currentTimeMillis() > markersTime) {
            try {
                Logger.logInfo("markers","no hay Markers descargados antes => Borrar");
                LocaleDao.createTable(this);
                Logger.logInfo("markers","no hay Markers descargados antes => BorraDO");
                clearMarkers();
                downloadMarkers(null);
            } catch (Exception e) {
                // On any exception the method returns without loading, so the map stays without
                // markers.
                return;
            }
        } else {
            loadMarkersFromDatabase();
        }
    }


    private void readLocalesExtra() {
        // Only the exact string "true" turns localesOnly on, and any other value turns it off. A
        // missing extra leaves the static value unchanged.
        String localesExtra = this.getIntent().getStringExtra("LOCALES");
        if (localesExtra != null){
            localesOnly = localesExtra.equals("true");
        }
    }

  private void downloadMarkers(URL mURL) {
        // Hands the loader this activity, the preferences read in loadMarkers and the action bar.
        new MapMarkersLoader(this, preferences, actionBar);
    }

    /**
     * Picks, among the enabled providers, the last known fix with the smallest accuracy radius.
     * Providers without a fix are skipped, and null is returned when none has one. Needs
     * locationManager, which setupMap assigns before calling this.
     */
    public static Location findLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Example: fixes with accuracy 30 m and 12 m keep the 12 m one, since a lower value
            // means a tighter estimate.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    private void initLocation() {
        // loadMarkers, the location updates and MarkerFactory all read context, so this must run
        // before setupMap.
        context = this;
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationListener = LocationListenerFactory.createLocationListener();
    }

    private void setupMap(final boolean enableLocation) {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Stored before loadMarkers, whose database path ends in showAllMarkers drawing on
                // this map.
                googleMap = map;
                loadMarkers();


                // Only with permission: this turns on the my-location layer and starts updates,
                // and the camera-idle listener then performs the one-time nearest jump for LOCALES
                // launches.
                if (enableLocation) {
                    googleMap.setMyLocationEnabled(true);
                    locationManager = LocationHelper.startLocationUpdates(context, locationListener);
                    findLastKnownLocation();

                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            Logger.logInfo("cercano","onCameraIdle =>" + visibleMarkers.size());
                            // The size check waits until a load has filled the visible list, since
                            // a search over an empty list has nowhere to move.
                            if (localesOnly && !nearestShown && visibleMarkers != null && visibleMarkers.size() != 0) {
                                findNearest();
                                nearestShown = true;
                                localesOnly = false;
                            }
                        }
                    });
                }

                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        // Without location permission, the camera fits all visible markers with 50
                        // px padding. The size check matters because building bounds with no
                        // included points throws.
                        if (!PermissionUtils.hasPermission(instance, PERMISSION_REQUEST_CODE) && visibleMarkers.size()>0)
                        {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 50);
                            googleMap.animateCamera(cu);
                        }
                    }
                });
            }

        });
    }

    private void loadMarkersFromDatabase() {
        // MarkerFactory appends, so the lists are emptied first to keep repeated loads from
        // duplicating markers.
        clearMarkers();
        if (database == null) database = new DatabaseManager(this);
        DatabaseManager.open();
        Cursor cursorAll = database.queryColumns("localId",
                "locales", DatabaseManager.localColumns);

        // Column indexes are looked up once, before the loop, rather than for each row.
        final int IDLOC = cursorAll.getColumnIndex("localId");
        final int LATITUD = cursorAll.getColumnIndex("latitud");
        final int LONGITUD = cursorAll.getColumnIndex("longitud");
        final int DESC = cursorAll.getColumnIndex("descripcion");
        final int DIR = cursorAll.getColumnIndex("direccion");
        final int TIPO = cursorAll.getColumnIndex("tipo");

        while (cursorAll.moveToNext()) {
            Logger.logInfo("cursorAll","Local: " + cursorAll.getString(IDLOC));
            double latitude = cursorAll.getDouble(LATITUD);
            double longitude = cursorAll.getDouble(LONGITUD);
            String descripcion = cursorAll.getString(DESC);
            String direccion = cursorAll.getString(DIR);
            int tipo = cursorAll.getInt(TIPO);
            // Appends to the static lists and to bounds; nothing is drawn until showAllMarkers
            // below.
            MarkerFactory.addMarker(latitude, longitude, descripcion, direccion, tipo, context);
        }
        // progressBar is static and set in onCreate, which runs before the map callback that leads
        // here.
        progressBar.setVisibility(View.GONE);
        cursorAll.close();
        DatabaseManager.close();
        showAllMarkers();
    }

    /**
     * nearbyItems belongs to this instance; the other lists are static and shared with
     * MarkerFactory.
     */
    private void clearMarkers() {
        nearbyItems.clear();
        markers.clear();
        cashierMarkers.clear();
        visibleMarkers.clear();
    }

    /**
     * The size check avoids building empty bounds, which throws; the padding is 50 pixels.
     */
    public void zoomToMarkers() {
        if (visibleMarkers.size()>0){
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 50);
            googleMap.animateCamera(cu);
        }
    }

    public void findNearest() {
            Logger.logInfo("cercano","ObtenerMasCercano");
            // The last location arrives asynchronously and may be null, in which case the helper's
            // default position is used, so a search is always made.
            locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    Logger.logInfo("cercano","ObtenerMasCercano");
                    double latPositon;
                    double lngPosition;

                    if (location == null) {
                        LatLng p = LocationHelper.getDefaultLocation(MapView.this);
                        latPositon = p.latitude;
                        lngPosition = p.longitude;
                    } else {
                        latPositon = location.getLatitude();
                        lngPosition = location.getLongitude();
                    }

                    // Kept so the nearby list can receive it through the intent.
                    userLocation = new Location("");
                    userLocation.setLatitude(latPositon);
                    userLocation.setLongitude(lngPosition);

                    // Linear scan over visibleMarkers that keeps the smallest haversine distance.
                    // Example: markers at 800 m and 250 m leave the 250 m position. With no
                    // visible markers, nearestPoint stays null and moveCamera does nothing.
                    double minimoMetros = 999999999;
                    LatLng nearestPoint = null;

                    for (int i = 0; i < visibleMarkers.size(); i++) {

                        LatLng markerPosition = visibleMarkers.get(i).getOptions().getPosition();
                        double distanciaMetros = distanceMeters(latPositon, lngPosition,
                                markerPosition.latitude, markerPosition.longitude);
                        if (distanciaMetros < minimoMetros) {
                            minimoMetros = distanciaMetros;
                            nearestPoint = markerPosition;
                        }
                    }
                    CameraHelper.moveCamera(nearestPoint, 15);
                }
            });
    }

    /**
     * Needs onCreateOptionsMenu to have assigned filterSpinner and filterMenuItem, since it sets
     * the adapter on that spinner and may hide that item.
     */
    public void setupFilterSpinner(ActionBar actionBar) {

        try {
            actionBar.setElevation(0f);
            String[] filterArrays = getResources().getStringArray(R.array.map_filter);
            filterAdapter = new FilterSpinnerAdapter(this, filterArrays, this);

            filterSpinner.setAdapter(filterAdapter);
            UiStyler.tintSpinner(filterSpinner, this);

            // When the soloCajeros string is "1", the filter item is hidden and only cashier
            // markers are drawn.
            if (getString(R.string.soloCajeros).equals("1")) {
                filterMenuItem.setVisible(false);
                showCashierMarkers();
            }

        } catch (Exception e) {
            // Failures above are only printed; the selection listener below is still attached.
            e.printStackTrace();
        }

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows every marker and position 1 only cashier markers; other
                // positions change nothing.
                switch (position) {
                    case 0:
                        showAllMarkers();
                        break;
                    case 1:
                        showCashierMarkers();
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    void unregisterConnectivity()
    {
        // connectivityReceiver is nulled after unregistering, so the onStop call after onPause
        // does nothing. The exception for an unregistered receiver is logged and dropped.
        try {
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }catch (Exception e) {
            Logger.logInfo("exception","MapNetworkStateException " + e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goToMainAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, since the permission checks below and the camera-idle listener read these.
        instance = this;
        nearestShown = false;
        readLocalesExtra();
        // Runs here and again once permission is known; it sets context, which setupMap's
        // callbacks use.
        initLocation();
        setupActionBar();
        setContentView(R.layout.activity_map_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBarMapa);
        activity = this;
        if (AndroidVersion.getSdkVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            UiStyler.styleProgressBar(activity,progressBar);
        }
        cacheManager = LocaleDao.getInstance(new Object[]{this});
        // A fresh builder must exist before any marker is loaded, because MarkerFactory includes
        // each point into it.
        bounds = new LatLngBounds.Builder();

        PermissionUtils.hasPermission(instance, PERMISSION_REQUEST_CODE);
        // Without permission, setting up the map waits for onRequestPermissionsResult; with it,
        // the map is set up at once with location enabled.
        if (!PermissionUtils.hasPermission(instance, PERMISSION_REQUEST_CODE)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        } else {
            initLocation();
            setupMap(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logInfo("MapView", "onCreate");

        this.getMenuInflater().inflate(R.menu.map_view, menu);
        // The filter spinner is this item's action view, and both are kept in static fields for
        // setupFilterSpinner.
        filterMenuItem = menu.findItem(R.id.numberSpinner);
        filterSpinner = (Spinner) filterMenuItem.getActionView();

        // Hidden when no markers are visible yet at the time the menu is built.
        if (visibleMarkers.size()<=0) {
            filterMenuItem.setVisible(false);
        }

        setupFilterSpinner(getSupportActionBar());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager stays null unless the map was set up with location enabled.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // googleMap is still null when the screen closes before the map was ever ready.
        if (googleMap != null) {
            googleMap.clear();
        }
        System.gc();
        Logger.logInfo("dalvik", "clearCache");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Logger.logInfo("MapView", "onOptionsItemSelected");

        int id = item.getItemId();

        switch (id) {
            case R.id.cercano:
                // Finding the nearest marker needs location permission. Otherwise a dialog asks
                // for it (through the app settings) and nothing moves.
                boolean hasPermission = PermissionUtils.hasPermission(instance, PERMISSION_REQUEST_CODE);
                if (hasPermission) {
                    findNearest();
                } else {
                    PermissionUtils.showPermissionDialog(instance, PERMISSION_REQUEST_CODE);
                }
                return true;

            // Opens the nearby list only when at least one marker is visible; the position passed
            // is null until a nearest search has run.
            case R.id.listadoCercanos:
                if (visibleMarkers.size()>=1)
                {
                    Intent intent = new Intent(this, ListadoCercanos.class);
                    intent.putExtra("posicion", userLocation);
                    startActivity(intent);
                }
                return true;
            // The up button finishes without going through goToMainAndFinish.
            case android.R.id.home:
                finish();
                return true;

        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterConnectivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // When refused, a dialog asks for it again (through the app settings) and the map is
        // shown without location. An empty
        // result array (the request was cancelled) falls to the else branch and sets up the map
        // without location as well.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.showPermissionDialog(instance, PERMISSION_REQUEST_CODE);
            setupMap(false);
        } else {
            initLocation();
            // A non-empty result that reaches this branch is a grant, so location is enabled only
            // in that case.
            setupMap(grantResults.length > 0);
        }
    }

    @Override
    protected void onResume() {
        // A new receiver is registered on each resume and unregistered in onPause.
        IntentFilter intentFilter = ConnectivityReceivers.getConnectivityFilter();
        connectivityReceiver = ConnectivityReceivers.createMapConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screen tracking begins here and is matched by onActivityStop in onStop.
        AnalyticsHelper.trackScreen(this, "Map");
        AnalyticsHelper.onActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterConnectivity();
        AnalyticsHelper.onActivityStop(this);
    }


}
