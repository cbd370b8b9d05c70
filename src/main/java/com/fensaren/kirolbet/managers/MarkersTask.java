/*
 * Reads a JSON object of locales on a background thread and writes each one into the locales table
 * inside a single transaction, adding a map marker for each. It then updates the map on the UI
 * thread. doInBackground delegates to saveLocales, which sets localesCount. onPostExecute reads
 * localesCount to choose between storing a markers expiry and adjusting the map view, or showing
 * an error toast. Both branches hide the map progress bar and set the "haTerminado" preference to
 * true.
 */
package com.fensaren.kirolbet.managers;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.LocaleDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.map.MarkerFactory;

import java.net.URL;

import org.apache.commons.lang3.text.WordUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkersTask extends AsyncTask<URL, Integer, Long> {
	
	private MapView mapView;
	/**
	 * Written on the background thread and read in onPostExecute. It stays 0 when the "locales"
	 * array is missing, because getJSONArray throws before the assignment, and a 0 sends
	 * onPostExecute to the error toast.
	 */
	private int localesCount;
	private JSONObject json;
	SharedPreferences preferences;
    
	public MarkersTask(MapView mapView, SharedPreferences preferences, JSONObject jsonObject){
		
		this.mapView = mapView;
		this.preferences = preferences;
		this.json = jsonObject;
		
	}
	
	/**
	 * Fields are read in order, so a JSONException leaves every later field at its default (0 or
	 * null), and a RegionInfo is still returned. For example, if "descPoblacion" is missing, the
	 * address is left unnormalized, the city is null and the type is 0.
	 */
	private RegionInfo parseLocale(JSONObject jsonObject) {
		int type = 0;
		double latitud = 0;
		double longitud = 0;
		String name = null;
		String address = null;
		String city = null;
		
		try {
			
			latitud = jsonObject.getDouble("Latitud");
			longitud = jsonObject.getDouble("Longitud");
            name = jsonObject.getString("descLocal");
			address = jsonObject.getString("direccion");

            city = jsonObject.getString("descPoblacion");
            Logger.logInfo("descPobla", city);
			city = normalizeCity(city);
			address = normalizeText(address);
			
			// A city such as "/Otra" normalizes to "" because only the text before the first slash
			// is kept, so no suffix is added. Otherwise "Calle Mayor 1" with city "Bilbao" becomes
			// "Calle Mayor 1 (Bilbao)".
			if (!city.equals("")){
				address = address + " (" + city + ")";
			}
			
			type = jsonObject.getInt("tipoLocal");

		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new RegionInfo(latitud, longitud, name, address, city, type);
		
	}
	
	/**
	 * Each array index becomes the first column of its row. A JSONException inside the loop jumps
	 * to the catch, skipping setTransactionSuccessful and endTransaction.
	 */
	private void saveLocales(JSONObject jsonObject){
		try {
        	
            // Getting JSON Array
            JSONArray jsonArray = jsonObject.getJSONArray("locales");
            
            localesCount = jsonArray.length();
            
            Logger.logInfo("empieza", "empieza =>" + localesCount);
            
            LocaleDao localeDao = new LocaleDao();
            // The statement is prepared before beginTransaction runs, and both happen before any
            // insert.
            SQLiteStatement statement = localeDao.getStatement("INSERT INTO locales VALUES (?,?,?,?,?,?);", mapView);
            localeDao.beginTransaction();
            
            for (int i = 0; i < localesCount; i++) { 

	            Logger.logInfo("bckg", i + "");
            	
                // Get JSON Object by index
            	JSONObject localeJsonObject = jsonArray.getJSONObject(i);

				RegionInfo regionInfo = parseLocale(localeJsonObject);
            
                bindLocale(statement, i, regionInfo);
                MarkerFactory.addMarker(regionInfo.getLatitude(), regionInfo.getLongitude(), regionInfo.getName(),
                        regionInfo.getAddress(), regionInfo.getType(), mapView);               
            }
            
            localeDao.setTransactionSuccessful();
            localeDao.endTransaction();
		    
		    Logger.logInfo("bckg" , "termina");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	public static void hideMapProgress(){
		
		MapView.progressBar.setVisibility(View.GONE);
		
	}

	/**
	 * Example: "CALLE\tMAYOR 1" loses its tab to become "CALLEMAYOR 1", then is lower-cased to
	 * "callemayor 1" and capitalized to "Callemayor 1".
	 */
	private String normalizeText(String textoNoTratado) {
		// Tabs are removed and the text is lower-cased with the current locale before being passed
		// to capitalize.
		String textoSinTabs = textoNoTratado.replaceAll("\t", "");
		return WordUtils.capitalize(textoSinTabs.toLowerCase(LocaleManager.getCurrentLocale()));
	}

	private String normalizeCity(String textoNoTratado) {
		// The split limit of 2 keeps only the text before the first slash, and the input is not
		// lower-cased. Example: "vitoria-gasteiz/alava" becomes "vitoria-gasteiz", then "vitoria -
		// gasteiz", then "Vitoria - Gasteiz", and finally "Vitoria-Gasteiz".
		String textoSinSlash = textoNoTratado.split("\\/", 2)[0];
		// Hyphens are padded to " - " before the call and every " - " is collapsed back to "-"
		// afterwards, so hyphenated parts reach capitalize as separate words.
		return WordUtils.capitalize(textoSinSlash.replace("-", " - ")).replace(" - ", "-");
	}

	private void bindLocale(SQLiteStatement statement, int i, RegionInfo regionInfo) {
		// Clearing first ensures no value carries over from the previous row. The six bindings
		// match the six placeholders of the INSERT, and the int index is stored through
		// bindDouble.
		statement.clearBindings();
		statement.bindDouble(1, i);
		statement.bindDouble(2, regionInfo.getLatitude());
		statement.bindDouble(3, regionInfo.getLongitude());
		statement.bindString(4, regionInfo.getName());
		statement.bindString(5, regionInfo.getAddress());
		statement.bindLong(6, regionInfo.getType());
		statement.execute();
	}

	@Override
    protected Long doInBackground(URL... urls) {
        
        // The URL arguments are ignored, and the null return means onPostExecute always receives a
        // null result.
        saveLocales(json);
        
        return null;
        
    }
    
    @Override
    protected void onPostExecute(Long result) {
    	
    	SharedPreferences.Editor preferencesEditor = preferences.edit();
    	
    	if (localesCount > 0) {
    		
    		// The expiry is the current time plus the millisecond count held in a string resource,
    		// stored under a key that includes the community id.
    		PrefsUtils.putLong("markers_" + PrefsUtils.getCommunityId(mapView), System.currentTimeMillis() + Long.valueOf(mapView.getString(R.string.caducidadMarkersMiliseconds)),
                    mapView);
    		
    		// si solamente debe mostrar cajeros, mostrar unicamente los marcadores de cajeros
    		if (mapView.getString(R.string.soloCajeros).equals("1")) {
                MapView.showCashierMarkers();
    		}else{
    			MapView.filterMenuItem.setVisible(true);
    		}
    		
    		hideMapProgress();
    		
	        Logger.logInfo("cercano", "descargaCompletada");
	        // The nearest-locale search runs at most once per set of flags. With permission 701
	        // granted, it runs and sets both flags so later runs skip it. Without the permission,
	        // the map zooms to the markers and the flags stay unchanged, so the next run checks
	        // again.
	        if (MapView.localesOnly && !mapView.nearestShown) {
	
	        	
	        	if (PermissionUtils.hasPermission(MapView.instance,
	        			701)) {

	                mapView.findNearest();
	                mapView.nearestShown = true;

	                MapView.localesOnly = false;
	        	}else{
	        		mapView.zoomToMarkers();
	        	}

	        }
    	}else{
    		hideMapProgress();
    		Toast.makeText(mapView, mapView.getString(R.string.errorObtenerMarkers), Toast.LENGTH_LONG).show();
    	}
        
        // This runs on both the success and the error branch.
        preferencesEditor.putBoolean("haTerminado", true);
        preferencesEditor.apply();
        
    }

}
