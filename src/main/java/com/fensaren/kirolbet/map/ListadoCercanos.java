/*
 * Activity that lists the map's visible markers sorted by distance from the "posicion" extra, or
 * from a per-community default location when that extra is null. Tapping a row closes the activity
 * and moves the map camera to that marker at zoom 15. An action-bar spinner switches between all
 * markers and cashier markers. Each choice replaces the static MapView.visibleMarkers, rebuilds
 * the list, and sets the map's own spinner to the same position. Most state is shared with the map
 * through MapView's static fields.
 */
package com.fensaren.kirolbet.map;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.LatLng;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.UiStyler;

import java.util.ArrayList;
import java.util.Collections;

public class ListadoCercanos extends AppCompatActivity {

	ListView listView;
	/**
	 * Backs the list adapter and stays empty until one of the filter methods fills it.
	 */
	ArrayList<NearbyItem> nearbyItems =  new ArrayList<>();
	private NearbyListAdapter listAdapter;
    private Location userLocation;
    public FilterSpinnerAdapter<CharSequence> filterAdapter;
    public Spinner filterSpinner;
    private MenuItem spinnerMenuItem;
    public ActionBar actionBar;

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);			
		setTitle(getString(R.string.title_activity_listado_cercanos));
		setContentView(R.layout.activity_listado_cercanos);
        userLocation = (Location) getIntent().getExtras().get("posicion");
		listView = (ListView) findViewById(R.id.lista);
        listAdapter = new NearbyListAdapter(this, nearbyItems);
		BaseAdapterDecorator decoratedAdapter = new AlphaInAnimationAdapter(listAdapter);
		decoratedAdapter.setAbsListView(listView);
		listView.setAdapter(decoratedAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id){
				finish();
                CameraHelper.moveCamera(nearbyItems.get(position).getMarker().getOptions().getPosition(), 15);
			}
		});

		setupActionBar();

	}

	private void setupActionBar() {
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setDisplayShowCustomEnabled(false);
		    actionBar.setHomeButtonEnabled(true);
		    UiStyler.setLogoArrow(actionBar);
		    actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
		}
	}

	/**
	 * Clearing must come before sortByDistance, which only appends, or every marker would appear
	 * twice. Because visibleMarkers is a static MapView field, this also changes what the map
	 * considers visible.
	 */
	private void applyCashierFilter() {
		MapView.visibleMarkers = MapView.cashierMarkers;
		nearbyItems.clear();
		sortByDistance();
		listAdapter.notifyDataSetChanged();
		MapView.filterSpinner.setSelection(1);
	}

	private void applyDefaultFilter() {
		MapView.visibleMarkers = MapView.markers;
		nearbyItems.clear();
		sortByDistance();
		listAdapter.notifyDataSetChanged();
		MapView.filterSpinner.setSelection(0);
	}

    /**
     * Communities 2, 5, 7 and 9 have their own coordinate resources, and every other id, for
     * example 3, falls to the default branch and the _1 resources.
     */
    private Location defaultLocation(){
        double latitudPorDefecto = 0, longitudPorDefecto = 0;

        int communityId = Integer.parseInt(PrefsUtils.getCommunityId(ListadoCercanos.this));
        
		switch(communityId){
			default :
				latitudPorDefecto = Double.parseDouble(getString(R.string.latitudPorDefecto_1));
				longitudPorDefecto = Double.parseDouble(getString(R.string.longitudPorDefecto_1));
				break;
			case 2 :
				latitudPorDefecto = Double.parseDouble(getString(R.string.latitudPorDefecto_2));
				longitudPorDefecto = Double.parseDouble(getString(R.string.longitudPorDefecto_2));
				break;
			case 5 :
				latitudPorDefecto = Double.parseDouble(getString(R.string.latitudPorDefecto_5));
				longitudPorDefecto = Double.parseDouble(getString(R.string.longitudPorDefecto_5));
				break;
			case 7 :
                latitudPorDefecto = Double.parseDouble(getString(R.string.latitudPorDefecto_7));
                longitudPorDefecto = Double.parseDouble(getString(R.string.longitudPorDefecto_7));
				break;
			case 9 :
				latitudPorDefecto = Double.parseDouble(getString(R.string.latitudPorDefecto_9));
                longitudPorDefecto = Double.parseDouble(getString(R.string.longitudPorDefecto_9));
				break;
		}

        Location defaultLocation = new Location("");

        defaultLocation.setLatitude(latitudPorDefecto);
        defaultLocation.setLongitude(longitudPorDefecto);


        return defaultLocation;

    }

    /**
     * Distances are truncated to whole metres, so 1234.9 m is stored as 1234, before
     * MarkerItemComparator orders the items.
     */
    private void sortByDistance() {

        Location locationForSorting;

        double userLatitude, userLongitude;

        Integer distance;

        if (userLocation != null) {
            locationForSorting = userLocation;
        }else{
            locationForSorting = defaultLocation();
        }

		userLatitude = locationForSorting.getLatitude();
		userLongitude = locationForSorting.getLongitude();

        for(int i = 0; i < MapView.visibleMarkers.size(); i++){

            LatLng latLng = MapView.visibleMarkers.get(i).getOptions().getPosition();

            distance = (int) MapView.distanceMeters(userLatitude, userLongitude, latLng.latitude, latLng.longitude);

            nearbyItems.add(new NearbyItem(MapView.visibleMarkers.get(i), distance));

        }

        Collections.sort(nearbyItems, new MarkerItemComparator());
    }

    /**
     * The spinner starts at the map spinner's position, so the list opens with the same filter as
     * the map. An exception in the try block is only printed, and the listener is still attached
     * afterwards.
     */
    public void setupFilterSpinner(ActionBar actionBar) {
        try {

            // remove elevation from action bar
            actionBar.setElevation(0f);

            String[] data = getResources().getStringArray(R.array.map_filter);
            filterAdapter = new FilterSpinnerAdapter<CharSequence>(this, data, this);

            filterSpinner.setAdapter(filterAdapter);
            filterSpinner.setSelection(MapView.filterSpinner.getSelectedItemPosition());

            UiStyler.tintSpinner(filterSpinner, this);

            // When the build shows only cashiers, the spinner item is hidden and the cashier
            // filter is forced.
            if (getString(R.string.soloCajeros).equals("1")) {
                spinnerMenuItem.setVisible(false);
                applyCashierFilter();
            }
        }catch (Exception e){e.printStackTrace();}

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Positions 0 and 1 select all markers and cashier markers, and any other position
                // does nothing.
                switch (position) {
                    case 0:
                        applyDefaultFilter();
                        break;

                    case 1:
                        // mostrar cajeros
                        applyCashierFilter();
                        break;

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listado_cercanos, menu);
        // Both fields must be assigned before setupFilterSpinner runs, because it dereferences
        // them.
        spinnerMenuItem = menu.findItem(R.id.numberSpinner);
        filterSpinner = (Spinner)spinnerMenuItem.getActionView();
        setupFilterSpinner(getSupportActionBar());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button only closes the activity, and any other item returns false.
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {		
		super.onStart();
		// The screen is tracked on every start and paired with onActivityStop in onStop.
		AnalyticsHelper.trackScreen(this, "ListadoCercanos");
		AnalyticsHelper.onActivityStart(this);	
	}

	@Override
	public void onStop() {		
		super.onStop();
		AnalyticsHelper.onActivityStop(this);	
	}


    
}
