/*
 * Stores a downloaded JSON list of competitions in the subscriptions database on a background
 * thread, inside one transaction, and recreates the tables first when clear is set. Then, on the
 * main thread, it extends the stored expiry times and, if the list screen is active, reloads and
 * redraws it. The static competitionCount carries the outcome from doInBackground to
 * onPostExecute: the array length when every entry parsed, or 0 after a JSON error.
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
import com.fensaren.kirolbet.suscriptions.FragmentListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionsUpdateTask extends AsyncTask<URL, Integer, Long>{

	private static Context context;
	
	private JSONArray competitions;
	private SharedPreferences sharedPreferences;
	/**
	 * Static and shared by every instance. onPostExecute reads it to decide whether the download
	 * counts as a success.
	 */
	private static int competitionCount;
	private boolean clear;

	public CompetitionsUpdateTask (Context context, JSONArray competitions, boolean clear){
		super();
		CompetitionsUpdateTask.context = context;
		this.competitions = competitions;
		this.clear = clear;
		this.sharedPreferences = PrefsUtils.getPrefs(context);
	}
	
	private void updateCleanupExpiry() {
		Logger.logInfo("caducidadSuscripciones", "Actualizada caducidad limpieza competiciones");
		// Stores an absolute deadline: the current time plus the millisecond span held in a string
		// resource. Long.valueOf throws NumberFormatException if that resource is not numeric.
		PrefsUtils.putLong("caducidadLimpiezaCompeticiones",System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadLimpiezaCompeticionesMiliseconds)) ,context);
	}

	private void insertCompetitions (JSONArray values){
		JSONObject jsonObject;
		try {
			// Set before any entry is parsed. It keeps the array length only if the loop finishes;
			// the catch below resets it to 0.
			competitionCount = values.length();

			SubscriptionStore.ensureHelper(context);

			int idCompeticion;
			String nombreCompeticion, filtro;

			SubscriptionStore cache = new SubscriptionStore();
			cache.beginTransaction();

            // Runs only when clear is set, after the transaction has begun and before the insert
            // statement is prepared.
            if (clear) {
				SubscriptionStore.createTables(context);
				Logger.logInfo("limpieza", "limpieza BD");
			}

            // Create the prepared statement.
			SQLiteStatement statement = cache.prepareStatement("INSERT INTO competiciones VALUES (?,?,?,?);", context);

            // Insert each competition.
			for (int i = 0; i < competitionCount; i++) {
				jsonObject = values.getJSONObject(i);
				// Each entry needs "value" (int), "display" and "varios". A missing key throws
				// JSONException and stops the loop, and the download counts as failed.
				idCompeticion = jsonObject.getInt("value");
				nombreCompeticion = jsonObject.getString("display");
				filtro = jsonObject.getString("varios");
				SubscriptionStore.saveCompetitionRow(idCompeticion, nombreCompeticion, filtro, 0, context, statement);
				Logger.logInfo("competiciones", "Competicion: "+nombreCompeticion+" value: "+idCompeticion);
			}
			// Reached only after every entry has gone through saveCompetitionRow. refreshDb runs
			// after the transaction ends.
			cache.setTransactionSuccessful();
			cache.endTransaction();
			SubscriptionStore.refreshDb(context);

		} catch (JSONException e) {
			e.printStackTrace();
			competitionCount = 0;
		}
	}
	
	private void showToast(String message){
        Toast.makeText(context, message,  Toast.LENGTH_LONG).show();
	}
	
	public void saveExpiry(String dataType){
		Logger.logInfo("caducidadSuscripciones", "Actualizada caducidad competiciones");
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key joins the data type, community id and language code, for example
		// "caducidadCompeticiones_3_es". Each community and language therefore keeps its own
		// expiry. apply() writes the value asynchronously.
		editor.putLong("caducidad" +dataType +"_"+PrefsUtils.getCommunityId(context)+ "_" + LocaleManager.getLanguageCode(context), System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadSuscripcionesMiliseconds)));
		editor.apply();
	}
	
	@Override
	protected Long doInBackground(URL... params) {
		insertCompetitions(competitions);
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		// The expiries are extended only when at least one competition arrived and all were stored. An
		// empty or partly stored download leaves them unchanged and shows an error only while the
		// list screen is active.
		if(ListadoSuscripciones.isActive){
			ListadoSuscripciones.progressBar.setVisibility(View.GONE);
				if(competitionCount>0){
					saveExpiry("Competiciones");
					// The cleanup expiry moves forward only when this run recreated the tables.
					if (clear) updateCleanupExpiry();
					// Reloads the list from the rows just written, then notifies the adapter so
					// the screen redraws.
					FragmentListadoSuscripciones.loadCompetitionsFromDb(context);
					FragmentListadoSuscripciones.notifyAdapterChanged();
				}else{
					showToast(context.getString(R.string.error_descarga_competiciones));
				}
		}else{
				if(competitionCount>0){
					saveExpiry("Competiciones");
					if (clear) updateCleanupExpiry();
				}
			}
	}
	
}
