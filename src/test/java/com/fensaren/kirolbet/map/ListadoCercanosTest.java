/*
 * Opens the nearby-outlets list from the map's menu and checks its rows, their order by distance
 * and what tapping a row does to the map camera. It reuses MapViewTest's setUp and static helpers,
 * which reset the map's static state and select community 1, and grants location permission on
 * top. Rows are read back as name, address and kilometre text joined with " | ". One test drives
 * NearbyListAdapter directly to check a recycled row.
 */
package com.fensaren.kirolbet.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The nearby outlets list, opened from the map's menu. */
@RunWith(RobolectricTestRunner.class)
public class ListadoCercanosTest {

    /**
     * Held only for its setUp; the other helpers it offers are static.
     */
    private final MapViewTest map = new MapViewTest();

    @Before
    public void setUp() throws Exception {
        map.setUp();
        MapViewTest.grantLocation();
    }

    /**
     * close is called until ready turns false, so the next test opens the database itself.
     */
    @After
    public void tearDown() {
        while (DatabaseManager.ready) DatabaseManager.close();
    }

    private static ListadoCercanos openList(MapView mapView) throws Exception {
        // The menu click starts the list; its intent is checked and then used to build the
        // activity, so whatever extras the map put in it reach the list.
        shadowOf(mapView).clickMenuItem(R.id.listadoCercanos);
        Intent intent = shadowOf(mapView).getNextStartedActivity();
        assertEquals(ListadoCercanos.class.getName(), intent.getComponent().getClassName());
        ListadoCercanos list = Robolectric.buildActivity(ListadoCercanos.class, intent).setup().get();
        Await.until(() -> rows(list).size() > 0);
        return list;
    }

    /** "name | address | km" of each row shown. */
    private static List<String> rows(ListadoCercanos list) {
        ListView lv = list.findViewById(R.id.lista);
        List<String> out = new ArrayList<>();
        // Only rows laid out as child views are read, which are the rows on screen.
        for (int i = 0; i < lv.getChildCount(); i++) {
            android.view.View row = lv.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.nombreLocal)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.dirLocal)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.distLocal)).getText());
        }
        return out;
    }

    @Test
    public void listsOutletsNearestFirstAndTapShowsTheOutletOnMap() throws Exception {
        MapViewTest.deviceAt(43.31, -1.99); // Donostia
        MapView mapView = MapViewTest.openMap(new Intent());
        // Zoom 15 shows the map has handled the click, and by then it knows the device's position
        // that the distances are measured from.
        shadowOf(mapView).clickMenuItem(R.id.cercano); // the map learns the device's position
        Await.until(() -> MapViewTest.camera().zoom == 15f);

        ListadoCercanos list = openList(mapView);
        // Nearest first from the Donostia point: 1.4 km to the outlet in the same town, then 76.6
        // km to the one in Bilbao.
        assertEquals(List.of("Bar Txoko | Kale Nagusia 12 (Donostia) | 1.4",
                "Fensaren Bilbao Centro | Gran Vía 45 (Bilbao) | 76.6"), rows(list));

        ListView lv = list.findViewById(R.id.lista);
        // Tapping the second row closes the list and centres the map on that outlet at zoom 15.
        shadowOf(lv).performItemClick(1);
        Await.until(list::isFinishing);
        assertEquals(43.262985, MapViewTest.camera().target.latitude, 1e-6);
        assertEquals(-2.935013, MapViewTest.camera().target.longitude, 1e-6);
        assertEquals(15f, MapViewTest.camera().zoom, 0f);
    }

    @Test
    public void withoutDeviceLocationDistancesCountFromRegionDefaultPoint() throws Exception {
        MapViewTest.community("2", "http://localhost:8787/c/2");
        MapView mapView = MapViewTest.openMap(new Intent());

        ListadoCercanos list = openList(mapView);
        List<String> rows = rows(list);
        assertEquals(2, rows.size());
        // Only the start of each row is fixed: the first distance begins with 13., and the second
        // distance is not checked.
        assertTrue(rows.get(0), rows.get(0).startsWith("Fensaren Pamplona | Avenida Carlos Iii 20 (Pamplona) | 13."));
        assertTrue(rows.get(1), rows.get(1).startsWith("Bar La Plaza | Plaza De Los Fueros 3 (Tudela) | "));
    }

    @Test
    public void aRowReusedFromOneWithoutDistanceShowsTheDistance() throws Exception {
        MarkerItem marker = new MarkerItem(new MarkerOptions().title("Bar Txoko"), null);
        NearbyListAdapter adapter = new NearbyListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(new NearbyItem(marker, -1), new NearbyItem(marker, 2350))));
        // The row built for the item with -1 is passed back as the recycled view for the item with
        // 2350, so the adapter must make the distance views visible again on reuse.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.distLocal).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.metros).getVisibility());
    }
}
