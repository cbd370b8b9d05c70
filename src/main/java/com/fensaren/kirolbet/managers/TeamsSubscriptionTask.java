/*
 * Saves the teams of one competition from a JSON array on a background thread. Each {"value",
 * "display"} entry is inserted into suscripcionesEquipo within one transaction and collected as a
 * CompetitionEvent. Teams absent from the list are then removed and the store is refreshed.
 * onPostExecute uses teamCount either to store an expiry and reload the competition's list, or to
 * show a no-teams toast and reset the adapter's static flags. The Context is held in a static
 * field that every constructor call overwrites.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.CompetitionEvent;
import com.fensaren.kirolbet.suscriptions.FragmentListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;
import com.fensaren.kirolbet.suscriptions.SubscriptionsAdapter;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsSubscriptionTask extends AsyncTask<URL, Integer, Long> {
	
	/**
	 * Holds the same value as competitionId, since both are taken from competition.getId().
	 */
	private int subscriptionId;
	private String subscriptionKey;
    private int competitionId;
    private static Context appContext;
    private ArrayList<CompetitionEvent> teams;
    private SharedPreferences preferences;
    private JSONArray teamsJson;
    private int teamCount;
    private Competition competition;
    private int listPosition;
    
	public TeamsSubscriptionTask(Context context, Competition competition, String subscriptionKey, int listPosition, JSONArray teamsJson){
		
		TeamsSubscriptionTask.appContext = context;
		this.subscriptionId = competition.getId();
		this.competitionId = competition.getId();
		this.subscriptionKey = subscriptionKey;
		this.competition = competition;
		this.listPosition = listPosition;
		this.preferences = PrefsUtils.getPrefs(context);		
		this.teamsJson = teamsJson;
		
	}
	
	/**
	 * Each row is saved with order i, and the order returned by saveTeamRow is what the
	 * CompetitionEvent keeps. Any exception is only logged, which skips the remaining rows, the
	 * commit, the removal and the refresh. Because teamCount is set before the loop, onPostExecute
	 * still takes its teamCount > 0 branch after such a failure.
	 */
	private void saveTeams(JSONArray jsonArray){
		
		JSONObject objetoJson;
		int identificador, order;
		String descripcion;
		SubscriptionStore subscriptionStore;
		SQLiteStatement statement;
		try {
			
			Logger.logInfo("equipos", "Json => " + jsonArray);
			Logger.logInfo("equipos", "Competicion => " + this.competition);
        	Logger.logInfo("equipos", "ARRAY ==>" + jsonArray.length());
        	teamCount = jsonArray.length();
        	teams = new ArrayList<>();
        	
        	SubscriptionStore.ensureHelper(appContext);
        	
            subscriptionStore = new SubscriptionStore();
        	// Prepared once and reused for every row in the loop. A transaction is begun right
        	// after preparing.
        	statement = subscriptionStore.prepareStatement("INSERT INTO suscripcionesEquipo VALUES (?,?,?,?);", appContext);
        	subscriptionStore.beginTransaction();
        	
		    for (int i = 0; i < teamCount; i++) { 

		    	order = i;
		    	objetoJson = jsonArray.getJSONObject(i); // get the nth element
				identificador = objetoJson.getInt("value");
				descripcion = objetoJson.getString("display");
				order = SubscriptionStore.saveTeamRow(identificador, descripcion, subscriptionId, 0, appContext, statement, order);
		        
		        teams.add(new CompetitionEvent(identificador, descripcion, competitionId, order));
		    }
		    
		    subscriptionStore.setTransactionSuccessful();
		    subscriptionStore.endTransaction();
		
	        // This runs after the commit with the complete list, so the store removes the rows of
	        // subscriptionId whose teams are not in this response.
	        SubscriptionStore.removeTeamsNotInList(teams, appContext, subscriptionId);
	        
	        SubscriptionStore.refreshDb(appContext);

        } catch (Exception e) {	    
            Logger.logInfo("exc", e + "");
        }
	}

	private void showToast(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
	}


    /**
     * The null check lets this be called when no subscriptions list has created its progress bar.
     */
    public static void hideProgressBar(){
    	
		if (ListadoSuscripciones.progressBar != null){
			ListadoSuscripciones.progressBar.setVisibility(View.GONE);
		}
	}
    
    /**
     * Example: key "12", community "2" and language "es" give the preference "caducidad12_2_es",
     * whose value is the current time plus the millisecond resource value.
     */
    public void saveExpiration(final String idEnDesarrollo){
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("caducidad" + idEnDesarrollo + "_" + PrefsUtils.getCommunityId(appContext) + "_" + LocaleManager.getLanguageCode(appContext),
                System.currentTimeMillis() + Long.valueOf(appContext.getString(R.string.caducidadSuscripcionesMiliseconds)));
        preferencesEditor.apply();
    }
    
    @Override
    protected Long doInBackground(URL... urls) {
        
    	saveTeams(teamsJson);
        
        return null;
        
    }
    
    @Override
    protected void onPostExecute(Long result) {
        
    	// hide progress bar
    	hideProgressBar();

    	// On success, the expiry is saved before the competition's teams are reloaded and the
    	// adapter is notified. The loading flag is cleared on both branches.
    	if (teamCount > 0 ){
    		
    		saveExpiration(this.subscriptionKey);

            FragmentListadoSuscripciones.loadTeams(competition, listPosition);

            Logger.logInfo("lista", "refrescarListaAntes");
            FragmentListadoSuscripciones.notifyAdapterChanged();
            Logger.logInfo("lista", "refrescarListaDespues");

            SubscriptionsAdapter.loading = false;
            
    	}else{
    		
    		showToast(appContext.getString(R.string.no_hay_equipos_en_competicion));
    		SubscriptionsAdapter.loading = false;        	
    		SubscriptionsAdapter.showingCompetitions = true;
    		
    		hideProgressBar();

    	}
    	
    }


}
