/*
 * Saves the subscription choices made on the competitions list screen, working from static state
 * in ListadoSuscripciones, SubscriptionsAdapter and FragmentListadoSuscripciones. doInBackground
 * first writes team follow-state changes for the selected competition, then reloads the teams of
 * every competition. It then turns fully followed competitions and changed team settings into
 * Subscription entries and starts SubscriptionSyncTask when the network is connected.
 * onPostExecute reports the outcome and closes the database opened in doInBackground.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.CompetitionEvent;
import com.fensaren.kirolbet.suscriptions.FragmentListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.Subscription;
import com.fensaren.kirolbet.suscriptions.SubscriptionSetting;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;
import com.fensaren.kirolbet.suscriptions.SubscriptionSyncTask;
import com.fensaren.kirolbet.suscriptions.SubscriptionsAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class SubscriptionUpdateTask extends AsyncTask<URL, Integer, Long> {

	/**
	 * Created lazily in processCompetitionTeams on first use.
	 */
	public SubscriptionStore subscriptionsDao = null;
	/**
	 * Only ensures a DatabaseManager is built once; open and close are static calls.
	 */
	private DatabaseManager subscriptionDb;

	private boolean error = false;
	Context context;

	public SubscriptionUpdateTask(Context context) {
		this.context = context;
	}

	/**
	 * For each team, saves the new state whenever it differs from the stored "siguiendo" value in
	 * either direction. State 1 over stored 0 is saved; state 1 over stored 1 is skipped. Values
	 * other than 0 and 1 are never written.
	 */
	private void procesarSuscripcionesEquipos(ArrayList<CompetitionEvent> teams) {
		for (int i = 0; i < teams.size(); ++i) {
			CompetitionEvent event = teams.get(i);
			int valorC = event.getState();
			Cursor cursor = subscriptionsDao.queryTeamSubscription(event.getId(), event.getIdCompeticion());

			int columnIndex = cursor.getColumnIndex("siguiendo");
			while (cursor.moveToNext()) {
				int valorEquipo = cursor.getInt(columnIndex);
				if (valorC == 0 && valorEquipo == 1 || valorC == 1 && valorEquipo == 0) {
					SubscriptionStore.saveTeams(event.getId(), event.getName(), valorC, context);
				}
			}
			cursor.close();
		}
	}

	/**
	 * One-way version: only teams switched on (state 1 over stored 0) are saved, and teams
	 * switched off keep their stored value.
	 */
	private void procesarSuscripcionesEquiposNuevos(ArrayList<CompetitionEvent> teams) {
		for (int i = 0; i < teams.size(); ++i) {
			CompetitionEvent event = teams.get(i);
			int valorC = event.getState();
			Cursor cursor = subscriptionsDao.queryTeamSubscription(event.getId(), event.getIdCompeticion());

			int columnIndex = cursor.getColumnIndex("siguiendo");
			while (cursor.moveToNext()) {
				int valorEquipo = cursor.getInt(columnIndex);
				if (valorC == 1 && valorEquipo == 0) {
					SubscriptionStore.saveTeams(event.getId(), event.getName(), valorC, context);
				}
			}
			cursor.close();
		}
	}

	/**
	 * When the stored competition flag is 0 and every team is now followed (siguiendo 1), only new
	 * follows are written; otherwise changes in both directions are written. The work runs once
	 * per matching row, so a competition with no stored row saves nothing.
	 */
	public void processCompetitionTeams(Competition competition, int siguiendo, int idCompeticion, ArrayList<CompetitionEvent> teams) {
		if (null == subscriptionsDao) {
			subscriptionsDao = SubscriptionStore.getInstance(new Object[]{context});
		}
		Cursor cursor = subscriptionsDao.queryCompetition(idCompeticion, context);

		int columnIndex = cursor.getColumnIndex("siguiendoCompeticion");
		while (cursor.moveToNext()) {
			int valorEquipo = cursor.getInt(columnIndex);
			if (siguiendo == 1 && valorEquipo == 0) {
				procesarSuscripcionesEquiposNuevos(teams);
			} else {
				procesarSuscripcionesEquipos(teams);
			}
		}
		cursor.close();
	}

	/**
	 * siguiendo becomes 1 only when every team has state 1: 3 of 4 gives 0, and an empty list
	 * gives 1 because 0 equals 0. Null events save nothing.
	 */
	public void saveCompetition(Competition competition) {
		int idCompeticion = competition.getId();
		int siguiendo = 0;

		ArrayList<CompetitionEvent> teams = competition.getEvents();

		int siguiendoCount = 0;
		if (teams != null) {
			for (int i = 0; i < teams.size(); i++) {
				int valor = teams.get(i).getState();
				if (valor == 1) {
					siguiendoCount++;
				}
			}
			if (siguiendoCount == teams.size()) {
				siguiendo = 1;
			}
			processCompetitionTeams(competition, siguiendo, idCompeticion, teams);
		}
	}

	/**
	 * The position comes from SubscriptionsAdapter.selectedIndex and must be a valid index into
	 * the fragment's list.
	 */
	public void saveCompetitionAt(int position) {
		Competition competition = FragmentListadoSuscripciones.competitions.get(position);
		saveCompetition(competition);
	}

	@Override
	protected Long doInBackground(URL... arg0) {

		if (subscriptionDb == null) {
			subscriptionDb = new DatabaseManager(context);
		}
		// Opened here on the background thread and closed in onPostExecute.
		DatabaseManager.open();
		saveCompetitionAt(SubscriptionsAdapter.selectedIndex);

		ArrayList<Competition> competiciones;
		int i;
		Competition competition;
		String idCompeticion;

		competiciones = SubscriptionsAdapter.items;

		// Reloads teams and competition state before the settings are read below; competitions
		// without events are skipped.
		for (i = 0; i < competiciones.size(); i++) {
			competition = competiciones.get(i);
			if (competition.getEvents() != null) {
				FragmentListadoSuscripciones.loadTeams(competition, i);
				SubscriptionsAdapter.updateCompetitionState(competition);
			}
		}

		for (i = 0; i < competiciones.size(); i++) {
			competition = competiciones.get(i);
			idCompeticion = String.valueOf(competition.getId());
			SubscriptionSetting subscriptionSetting = ListadoSuscripciones.subscriptionSettingsByKey.get(idCompeticion);
			// A competition whose setting is 1 is subscribed as a whole. Its teams are removed
			// from the per-team settings so they are not also queued as team subscriptions below.
			// This happens only when the team list is not null.
			if (subscriptionSetting != null && subscriptionSetting.getValue() == 1) {
				ArrayList<CompetitionEvent> teams = competition.getEvents();
				if (teams != null) {
					for (int j = 0; j < teams.size(); j++) {
						String team = String.valueOf(teams.get(j).getId());
						ListadoSuscripciones.subscriptionSettingsByName.remove(team);
					}
					ListadoSuscripciones.subscriptions.add(new Subscription(idCompeticion, true));
				}
			}
		}

		// Both settings maps are emptied after use; the subscriptions and pendingSubscriptions
		// lists are not cleared here.
		ListadoSuscripciones.subscriptionSettingsByKey.clear();

		for (Map.Entry<String, SubscriptionSetting> entry : ListadoSuscripciones.subscriptionSettingsByName.entrySet()) {
			String key = entry.getKey();
			SubscriptionSetting value = entry.getValue();
			int siguiendo;
			siguiendo = value.getValue();
			// Only settings whose value differs from getInitialState are queued as pending team
			// subscriptions.
			if (value.getInitialState() != siguiendo) {
				ListadoSuscripciones.pendingSubscriptions.add(new Subscription(key, siguiendo == 1));
			}
		}

		ListadoSuscripciones.subscriptionSettingsByName.clear();
		Logger.logInfo("jsmith", "Competiciones => "+ListadoSuscripciones.subscriptions.size()+"  Equipos => "+ListadoSuscripciones.pendingSubscriptions.size());

		// Sync starts only when something is queued. Without a connection the error flag is set
		// and the queued lists are left as they are.
		if (ListadoSuscripciones.subscriptions.size()>0 || ListadoSuscripciones.pendingSubscriptions.size()>0) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
				SubscriptionSyncTask subcriptionSyncTask = new SubscriptionSyncTask(context, false, false, false);
				Logger.logInfo("cambios", "Competi=> "+ListadoSuscripciones.subscriptions);
				Logger.logInfo("cambios", "Equipos=> "+ListadoSuscripciones.pendingSubscriptions);
				subcriptionSyncTask.execute(ListadoSuscripciones.subscriptions, ListadoSuscripciones.pendingSubscriptions);
			} else {
				error = true;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		Logger.logInfo("toast", "suscripciones actu => onPostExecute ");
		// On error, shows a toast and stores "true" under errorSuscParse. On success, the toast
		// appears only while the list screen is active.
		if (error) {
			Toast.makeText(context, context.getString(R.string.suscripciones_error), Toast.LENGTH_LONG).show();
			PrefsUtils.putString("errorSuscParse", "true", context);
		} else {
			Logger.logInfo("toast", "suscripciones actu => "+ListadoSuscripciones.isActive);
			if (ListadoSuscripciones.isActive) {
				Toast.makeText(context, context.getString(R.string.suscripciones_guardadas_correctamente), Toast.LENGTH_LONG).show();
			}
		}
		DatabaseManager.close();
		super.onPostExecute(result);
	}
}
