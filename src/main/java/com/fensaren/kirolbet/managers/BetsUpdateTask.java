/*
 * Applies a JSON array of bets to local storage on a background thread, then sends any queued
 * channel subscription changes on the main thread. doInBackground passes each bet through the
 * payout and betslip-limit steps and updates the ticket and its lines through one shared
 * TicketDao. onPostExecute sends the add and remove channel lists held statically in
 * GestorDeBoletos, but only when both lists exist.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.betslips.InfoPayout;
import com.fensaren.kirolbet.database.TicketDao;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetsUpdateTask extends AsyncTask<URL, Integer, Long> {

	/**
	 * Static, so all instances share it, and each new task's constructor replaces the value set by
	 * the previous one.
	 */
	private static Context context;
	private JSONArray bets;
	private boolean sitCobro;
	private int mode;

	public BetsUpdateTask(Context context, JSONArray bets, boolean sitCobro, int mode) {
		super();
		BetsUpdateTask.context = context;
		this.bets = bets;
		this.sitCobro = sitCobro;
		this.mode = mode;
	}

	private void updateBets(JSONArray bets) {
		try {
			JSONObject jsonObject;

			TicketDao ticketDao = new TicketDao();

			// A JSONException on any element skips the remaining bets. The task still finishes and
			// reaches onPostExecute.
			for (int i = 0; i < bets.length(); i++) {
				jsonObject = bets.getJSONObject(i);
				InfoPayout.comprobarSiTieneInfoPayoutYRellenar(bets);
				BetslipLimitManager.processBetslipLimits(jsonObject, true, context, mode);

				GestorDeBoletos.actualizarEstadoYSitCobroBoleto(context, ticketDao, jsonObject,
						sitCobro);
				GestorDeBoletos.actualizarEstadoLineasBoleto(context, ticketDao, jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Long doInBackground(URL... urls) {
		updateBets(bets);
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {

		SubscriptionManager suscriptionManager = new SubscriptionManager(context);
		
		// Send any pending channel subscription changes
		
		if ( (GestorDeBoletos.listaCanalesAnadir != null) && (GestorDeBoletos.listaCanalesEliminar != null) ){
			suscriptionManager.sendChannelChanges(GestorDeBoletos.listaCanalesAnadir, GestorDeBoletos.listaCanalesEliminar, false, false);
		}
	}
}
