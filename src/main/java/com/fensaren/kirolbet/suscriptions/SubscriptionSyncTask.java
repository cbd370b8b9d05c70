/*
 * Synchronises the user's championship and team subscriptions with the server and with local
 * alarms. doInBackground splits each of the two input lists into comma-joined names to subscribe
 * (selected) and to unsubscribe (unselected). It fetches the matching events through fetchEvents
 * and turns each one into an enabled or disabled Reminder. onPostExecute schedules or cancels
 * alarms for those reminders, collects their ids and hands every event to SaveAndNotifyTask, which
 * saves channels off the main thread, then sends the id changes and rebuilds the notifications
 * list. The SubscriptionDao opened in doInBackground stays open through onPostExecute and is
 * closed in SaveAndNotifyTask.doInBackground.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.AlarmScheduler;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.notification.EventoNotification;
import com.fensaren.kirolbet.notification.EventoNotificationAdapter;
import com.fensaren.kirolbet.notification.MatchEvent;
import com.fensaren.kirolbet.notification.NotificationComparator;
import com.fensaren.kirolbet.notification.NotificationsFragment;
import com.fensaren.kirolbet.notification.Reminder;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionSyncTask extends AsyncTask<ArrayList<Subscription>, Integer, ArrayList<Reminder>> {
	/**
	 * Static, so the Context of the most recently constructed task is the one every instance uses,
	 * including the string lookups and request calls in fetchEvents.
	 */
	static Context context = null;
	/**
	 * When true, a successful fetch leaves the subscription lists of ListadoSuscripciones
	 * uncleared.
	 */
	public static boolean resetPending;
	private String serverUrl;
	ArrayList<Reminder> notifications = null;
	ArrayList<MatchEvent> eventsToSubscribe = null;
	ArrayList<MatchEvent> eventsToUnsubscribe = null;
	String cuerpoRespuesta = null;
	String parseCompeticion = null;
	String parseEvento = null;
	String parseFecha = null;
	ArrayList<Subscription> campeonatoDAsuscribir = null;
	ArrayList<Subscription> equiposDAsuscribir = null;
	private Map<String, SubscriptionEntry> suscripcionesCampeonatosDAsuscribir;
	private Map<String, SubscriptionEntry> desuscripcionesCampeonatosDAsuscribir;
	/**
	 * When true, alarms change only for events the DAO does not report as subscribed, and the
	 * notifications screen list is rebuilt at the end.
	 */
	private boolean bMostrarNotificaciones;
	private ArrayList<String> idsSuscriptionsEquiposAsuscribir = null;
	SubscriptionDao dbHelper =null; 
	Intent launchIntent = null;
	ArrayList<MatchEvent> cachedEvents = null;
	ArrayList<MatchEvent> cachedRemovedEvents = null;
	MatchEvent eventoLista = null;
	MatchEvent proximoEvento = null;
	String listaAsuscribirCamps = "";
	String listaADesuscribirCampeonatos ="";
	String listaASuscribirEquipos = "";
	String listaADesuscribirEquipos = "";
	/**
	 * Set true once any fetch gets and parses a 200 response; nothing in this class sets it back
	 * to false.
	 */
	boolean FLAG_successTree = false;
	
	private long spaceTreeNotif = 10800000; // 3 horas en milisegundos
	/**
	 * Active, unexpired events, filled and sorted by listadoNotificacionesMostrar; addLabel reads
	 * it afterwards, so that method must run first.
	 */
	private ArrayList<EventoNotification> dispEventos;
	private Map<String, SubscriptionEntry> suscripcionesEquipo;
	private Map<String, SubscriptionEntry> desuscripcionesEquipo;
	private final boolean falloSuscripcionCanal;
	private final boolean migracion;
	
	public SubscriptionSyncTask(Context context, boolean mostrarNotificaciones,boolean falloSuscripcionCanal, boolean migracion) { 

		this.context = context;
		PrefsUtils.getPrefs(context);
		this.bMostrarNotificaciones=mostrarNotificaciones;
		this.migracion = migracion;
		this.falloSuscripcionCanal = falloSuscripcionCanal;
	}
	
	/**
	 * Competition ids read from the local competitions table by listadoNotificacionesMostrar, so
	 * that addLabel can find events whose competition is no longer there.
	 */
	private ArrayList<String> idsCompeticiones;
	/**
	 * Every fetched event keyed by IdEvento; a later fetch carrying the same id replaces the
	 * earlier entry.
	 */
	private Map<String, SubscriptionEntry> allEvents = new HashMap<>();
	/**
	 * Event labels whose alarms guardarEnBD scheduled (added) or cancelled (removed); both lists
	 * go to sendChannelChanges once channels are saved.
	 */
	private ArrayList<String> addedIds = new ArrayList<>();
	private ArrayList<String> removedIds = new ArrayList<>();

	// Descarga los eventos de las competiciones o equipos indicados, indexados por IdEvento
	private Map<String, SubscriptionEntry> fetchEvents(String comp, String ligas, Context context) {

		HttpResponse response = null;
		Map<String, SubscriptionEntry> mapInforEventos = new HashMap<>();
		JSONArray parsedJsonArray = null;
		HashMap<String, String> header = new HashMap<>();
		serverUrl = PrefsUtils.getHost(context);
		try {
			// The competition link is sent as a GET with the comma-joined names appended straight
			// after it, e.g. host + "/" + link + "A,B". Any other link is sent as a POST whose
			// "id" parameter carries the list.
			if (comp.equals(SubscriptionSyncTask.context.getString(R.string.link_obtener_info_eventos_de_una_competicion))) {
            	response = ApiClient.executeRequest(serverUrl + "/" + comp + ligas, header, "GET", null, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context), SubscriptionSyncTask.context);
			} else {
				Map<String,String> params2 = new HashMap<String, String>();
				params2.put("id", ligas);
				Logger.logInfo("prod", "Lista Eventos: " + ligas);
				response = ApiClient.executeRequest(serverUrl + "/" + comp, header, "POST", params2, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context), SubscriptionSyncTask.context);
			}

			// A null response skips both parsing and the success steps, so the empty map is
			// returned and pending changes stay.
			if (response != null) {
				int httpStatus = response.getStatusLine().getStatusCode();
				Logger.logInfo("competi", "Status: " + httpStatus);
				InputStream eventoInfoJSON = response.getEntity().getContent();
				Logger.logInfo("equipos", "Content: " + eventoInfoJSON);
				// Only a 200 response is parsed. Any other status fails as an exception does: an
				// empty map is returned and pending changes are kept.
				if (httpStatus == 200) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(eventoInfoJSON, "UTF-8"));
					String line = "";
					StringBuilder cuerpoRespuesta = new StringBuilder();
					while ((line = rd.readLine()) != null) {
						cuerpoRespuesta.append(line);
						Logger.logInfo("equipos", "InputStream" + line);
					}
					if (cuerpoRespuesta.length() > 0) {
						try {
							Logger.logInfo("prod", "RESPONSE length => " + cuerpoRespuesta.length());
							// A body that is not a JSON array goes on to the JSONException catch
							// below, so the method returns an empty map and keeps pending changes.
							parsedJsonArray = new JSONArray(cuerpoRespuesta.toString());
							Logger.logInfo("equipos", "Json => " + parsedJsonArray);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						if (parsedJsonArray != null) {
							for (int lp = 0; lp < parsedJsonArray.length(); lp++) {
								JSONObject eventoJson = (JSONObject) parsedJsonArray.get(lp);
								// getString throws JSONException on a missing key; entries already
								// put stay in the map, which is still returned, but pending
								// changes are not cleared. A repeated IdEvento keeps the last
								// object.
								SubscriptionEntry hv = new SubscriptionEntry(eventoJson.getString("IdEvento"), eventoJson.getString("IdCompeticion"), eventoJson.getString("IdEquipoCasa"), eventoJson.getString("IdEquipoVisitante"), eventoJson.getString("Status"), eventoJson.getString("FechaHoraInicio"), eventoJson.getString("DescEvento"));
								mapInforEventos.put(eventoJson.getString("IdEvento"), hv);
							}
						}
					}
	       	 	} else {
					throw new HttpException("Status: " + httpStatus);
				}
				// Reached only after a 200 response parsed without error, including an empty body
				// that yields no events. As doInBackground may call this method up to four times,
				// the first successful call clears pending changes even if a later call fails.
				PendingChanges.clearPendingChanges(SubscriptionSyncTask.context);
				if(!resetPending && (ListadoSuscripciones.subscriptions !=null && ListadoSuscripciones.subscriptions !=null)){
					ListadoSuscripciones.subscriptions.clear();
					ListadoSuscripciones.pendingSubscriptions.clear();
					resetPending = false;
				}
				FLAG_successTree = true;
			}
		} catch (HttpException e) {
			Logger.logInfo("prod", "HettpException=> " + e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.logInfo("prod", "IllegalStateException=> " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Logger.logInfo("prod", "IOException=> " + e);
			e.printStackTrace();
		} catch (JSONException e) {
			Logger.logInfo("prod", "JSONException=> " + e);
			e.printStackTrace();
		}
		Logger.logInfo("mapInfo", "numEventos retornados peticion => " + mapInforEventos.size());
		
		return mapInforEventos;

	}

	/**
	 * Builds the notifications screen list from active subscribed events whose start plus three
	 * hours has not passed, sorted by NotificationComparator. Events are grouped under a header
	 * row (tipo 1) for each row of the local competitions table, in table order, followed by the
	 * others group from addLabel. A competition with no shown events gets no header.
	 */
	private ArrayList<EventoNotification> listadoNotificacionesMostrar() {
		if (dbHelper== null)dbHelper = SubscriptionDao.getInstance(context);
		MatchEvent me = null;
		Vector<MatchEvent> a_Eventos;
		ArrayList<EventoNotification> ordenados = new ArrayList<>();
		EventoNotification evento = null;
		dispEventos = new ArrayList<>();
		
		dbHelper.open();
		a_Eventos = dbHelper.getAllSubscriptions();
		dbHelper.close();
		long timeNow = Calendar.getInstance().getTimeInMillis();
		for (int i = 0; i < a_Eventos.size(); i++) {
			me = a_Eventos.elementAt(i);
			long eventoTime = me.getStartTime();
			long eventoFin = eventoTime+spaceTreeNotif;
			boolean status = me.isActive();
			Logger.logInfo("Refresco", "--------------------------------------------" );
			Logger.logInfo("Refresco", "evento => " + me.getEventName());
			Logger.logInfo("Refresco", "status => " + me.isActive());
			Logger.logInfo("Refresco", "horaInicio => " + me.getStartTime());
			
		// Worked example: an event starting at 18:00 stays listed until 21:00 inclusive; an
		// inactive event is never listed.
		if(status == true && eventoFin  >= timeNow){
			Logger.logInfo("listadoNotif", "mostrarEvento => " + me.getEventName());
			int tipo = 0;
			evento = new EventoNotification();
			String idEvento = me.getEventName();
			String competicion = me.getCompetitionName();
			Calendar fecha = Calendar.getInstance();
			fecha.setTimeInMillis(eventoTime);
			String SLUG = "";
			// The title is the event name from getEventName; the slug is empty and tipo 0 marks an
			// event row as opposed to a header.
			evento.setTitle(idEvento);
			evento.setCompeticion(competicion);
			evento.setDate(fecha);
			evento.setEventId(me.getEventId());
			evento.setSlug(SLUG);
			evento.setTipo(tipo);
			ordenados.add(evento);
			dispEventos.add(evento);
		}
		}
		
	    Collections.sort(ordenados, new NotificationComparator());	 
	    Collections.sort(dispEventos,new NotificationComparator());
		boolean mostrarCabecera = true;
		DatabaseManager dbManager = new DatabaseManager(context);
		idsCompeticiones = new ArrayList<>();
		dbManager.open();
	    Cursor c = dbManager.queryColumns("valueCompeticion", "competiciones", DatabaseManager.competitionColumns);
		int indexCompetitionName = c.getColumnIndex("valueCompeticion");
		int indexNombreCompeticion = c.getColumnIndex("nombreCompeticion");
		c.getColumnIndex("estadisticasCompeticion");
		c.getColumnIndex("siguiendoCompeticion");
		ArrayList<EventoNotification> listadoEventos = new  ArrayList<EventoNotification>();
		while (c.moveToNext()) {
			String CompetitionName = c.getString(indexNombreCompeticion);
			String competitionId = c.getString(indexCompetitionName);
			idsCompeticiones.add(competitionId);
			mostrarCabecera = true;
				// Scans the sorted list once per competition, so each group keeps
				// NotificationComparator order and gets its header only if at least one event
				// matches.
				for(int i=0; i<ordenados.size();i++){
					if(ordenados.get(i).getCompeticion().equals(competitionId)){
						// Cabecera de la competicion antes de su primer evento
						if(mostrarCabecera){
							EventoNotification eventoRegistro = new EventoNotification();
							
							eventoRegistro.setTitle(CompetitionName);
							eventoRegistro.setTipo(1);
							eventoRegistro.setCompeticion(competitionId);
							listadoEventos.add(eventoRegistro);
							mostrarCabecera = false;
						}
						
						listadoEventos.add(ordenados.get(i));
						}
		
				}
				
				
				
			}
		addLabel(listadoEventos);
		c.close();
	    dbManager.close();
		
		return listadoEventos;
	}
	
	//If the championship is no longer in the user list it means it was already deleted, so, it will be redirect to label others(category99999)
	private void addLabel(ArrayList<EventoNotification> ordenados){
	boolean mostrarCabecera = true;
	EventoNotification me = null;
		for(int i=0; i<dispEventos.size();i++){
			me = dispEventos.get(i);
			if (idsCompeticiones.contains(me.getCompeticion())){
				//nada
			}else{
				// A single shared header precedes all such events; the events themselves keep
				// their own competition ids.
				if(mostrarCabecera){
					EventoNotification evento = new EventoNotification();
					evento.setTitle(otherLabel());
					evento.setTipo(1);
					evento.setCompeticion("99999"); //to stay on bottom after all categories
					ordenados.add(evento);
					mostrarCabecera=false;
				}
				ordenados.add(me);
			}
		}
}
	
	/**
	 * Lowercases the localized label and capitalizes its first character, e.g. "OTROS" becomes
	 * "Otros". The resource must be non-empty, or substring throws.
	 */
	private String otherLabel(){
	String otros = context.getString(R.string.lateral_otros);
	otros = otros.toLowerCase();
	otros = otros.substring(0,1).toUpperCase() + otros.substring(1);
		return otros;
	}
	
	/**
	 * State 1 schedules the reminder's alarms and records its label as added; any other state
	 * cancels them and records the label as removed. A label can end up in both lists when the
	 * same event arrives enabled and later disabled.
	 */
	private void guardarEnBD(Reminder me, int state) {
		if(state ==1){ //Suscribirse al evento
			AlarmScheduler.scheduleAlarms(me, context);
			addedIds.add(me.getLabel());
		}else{//Desuscribirse del evento
			AlarmScheduler.cancelAlarms(me, context);
			removedIds.add(me.getLabel());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	/**
	 * Expects params[0] to hold championships and params[1] to hold teams. Reminders are appended
	 * in this order: championships to subscribe, championships to unsubscribe, teams to subscribe,
	 * teams to unsubscribe. An event found through both a selected and an unselected entry
	 * therefore appears twice, and onPostExecute handles the later reminder last.
	 */
	@Override
	protected ArrayList<Reminder> doInBackground(ArrayList<Subscription>... params) {
		Logger.logInfo("tiempo", "empieza background suscripciones");

		notifications = new ArrayList<>();
		eventsToUnsubscribe = new ArrayList<>();
		eventsToSubscribe = new ArrayList<>();
		
		cachedEvents = new ArrayList<>();
		cachedRemovedEvents = new ArrayList<>();
		
		campeonatoDAsuscribir = params[0];
		// A copy, as a successful fetch below clears ListadoSuscripciones' lists, which the
		// subscriptions screen hands in here.
		equiposDAsuscribir = new ArrayList<>(params[1]);
		Logger.logInfo("SSP","a suscribir campeonatos=>" + campeonatoDAsuscribir);
		Logger.logInfo("SSP","a suscribir equipos=>" + equiposDAsuscribir);
		idsSuscriptionsEquiposAsuscribir  = new ArrayList<>();
		if (dbHelper == null) dbHelper = SubscriptionDao.getInstance(context);
			Logger.logInfo("DBServicio", "DBhelper => " + dbHelper);
        // Opened here and left open, because onPostExecute calls isSubscribed and
        // SaveAndNotifyTask closes it.
        dbHelper.open();
        
		listaADesuscribirCampeonatos = "";
		listaAsuscribirCamps = "";
		// Selected entries join the subscribe list and the others the unsubscribe list, by name
		// and comma-separated. For example, selected A and B with unselected C give "A,B" and "C".
		for (Subscription cc : campeonatoDAsuscribir)
		{
			if (cc.isSelected()) {
				if(listaAsuscribirCamps.length() > 0) listaAsuscribirCamps +="," + cc.getName();
				else listaAsuscribirCamps = cc.getName();
			}
			else
			{
				if(listaADesuscribirCampeonatos.length() > 0) listaADesuscribirCampeonatos +="," + cc.getName();
				else listaADesuscribirCampeonatos = cc.getName();
			}
		}

		Logger.logInfo("campeonatos", "campeonatos a suscribir =>" + listaAsuscribirCamps);
		Logger.logInfo("campeonatos", "campeonatos a desuscrtibir =>" + listaADesuscribirCampeonatos);
		// The championship and team lists, to subscribe and to unsubscribe, are each fetched
		// independently.
		if(!listaAsuscribirCamps.equals(""))
		{
            suscripcionesCampeonatosDAsuscribir = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_una_competicion), listaAsuscribirCamps, context);
            for (Map.Entry<String, SubscriptionEntry> entry : suscripcionesCampeonatosDAsuscribir.entrySet())
            {
			 	SubscriptionEntry valores = entry.getValue();
			 	allEvents.put(entry.getKey(), entry.getValue());
			 	// true marks a reminder to subscribe; the unsubscribe loops pass false.
			 	notifications.add(new Reminder(valores.getEventId(), valores.getDescription(), valores.getStartTime(), valores.getCompetitionId(), true));
            }
    	}
			if(!listaADesuscribirCampeonatos.equals(""))
			{
				desuscripcionesCampeonatosDAsuscribir = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_una_competicion), listaADesuscribirCampeonatos, context);
				allEvents.putAll(desuscripcionesCampeonatosDAsuscribir);
				for (Map.Entry<String, SubscriptionEntry> entry : desuscripcionesCampeonatosDAsuscribir.entrySet())
				{
					SubscriptionEntry valores = entry.getValue();
					allEvents.put(entry.getKey(), entry.getValue());
					notifications.add(new Reminder(valores.getEventId(), valores.getDescription(), valores.getStartTime(), valores.getCompetitionId(), false));
				}
			}	
        Logger.logInfo("equipos", "Comienza el subprograma de equipos");
		listaASuscribirEquipos = "";
		listaADesuscribirEquipos ="";

		// The same split as for championships, but each list is fetched through the team link as a
		// POST.
		for (Subscription ss : equiposDAsuscribir)
		{
				if(ss.isSelected()){
					if(listaASuscribirEquipos.length() > 0) listaASuscribirEquipos +="," + ss.getName();
					else listaASuscribirEquipos = ss.getName();
				}
				else
				{
					if(listaADesuscribirEquipos.length() > 0) listaADesuscribirEquipos +="," + ss.getName();
					else listaADesuscribirEquipos = ss.getName();
				}
		}
		Logger.logInfo("campeonatos", "equipos a suscribir =>" + listaASuscribirEquipos);
		Logger.logInfo("campeonatos", "equipos a desuscrtibir =>" + listaADesuscribirEquipos);
		if(!listaASuscribirEquipos.equals(""))
		{
			Logger.logInfo("equipos", "Comienza la descarga de equipos" );
			suscripcionesEquipo = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_un_equipo), listaASuscribirEquipos, context);
			allEvents.putAll(suscripcionesEquipo);
			for (Map.Entry<String, SubscriptionEntry> entry : suscripcionesEquipo.entrySet())
			{
				SubscriptionEntry valores = entry.getValue();
				allEvents.put(entry.getKey(), entry.getValue());
				notifications.add(new Reminder(valores.getEventId(), valores.getDescription(), valores.getStartTime(), valores.getCompetitionId(), true));
			}
		}
		if(!listaADesuscribirEquipos.equals(""))
		{
			desuscripcionesEquipo  = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_un_equipo), listaADesuscribirEquipos, context);
			allEvents.putAll(desuscripcionesEquipo);
			for (Map.Entry<String, SubscriptionEntry> entry : desuscripcionesEquipo.entrySet())
			{
				SubscriptionEntry valores = entry.getValue();
				allEvents.put(entry.getKey(), entry.getValue());
				notifications.add(new Reminder(valores.getEventId(), valores.getDescription(), valores.getStartTime(), valores.getCompetitionId(), false));
			}
		}
        Logger.logInfo("equipos", "finaliza el subprograma de equipos" );
		return notifications;
	}

	/**
	 * Turns every reminder into an EventSubscription with status 1 (enabled) or 0 for the server.
	 * Alarms then change only for events still within three hours of their start.
	 */
	@Override
	protected void onPostExecute(ArrayList<Reminder> result) {
		
		for (int i = 0; i < result.size(); i++) {
			Logger.logInfo("campeonatos", "eventos para el servidor=> " + result.get(i).getMessage());
		}

		boolean statusResult = false;
		Iterator<Reminder> itHV = result.iterator();
		ArrayList<EventSubscription> lista_server = new ArrayList<EventSubscription>();
		final long hora_actual = Calendar.getInstance().getTimeInMillis();
		while (itHV.hasNext()) {
			Reminder hv = itHV.next();
			String idEvento = null;
			String mensaje=null;
			long horaInicio = 0;
			long horaInicioFinal = 0;
			String slug =null;

			statusResult = hv.isEnabled();
			int status = 0;
			if(statusResult) status =1;
			idEvento = hv.getLabel();
			mensaje =hv.getMessage();
			horaInicio =hv.getTriggerTime();
			horaInicioFinal = horaInicio + spaceTreeNotif;
			slug =hv.getTag();
			Logger.logInfo("parseNoti", "Evento => " + hv.getLabel());
			Logger.logInfo("parseNoti", "Status => " + status);
			// Added before the expiry check, so events already past still reach saveChannels,
			// although their alarms are left as they are.
			lista_server.add(new EventSubscription(idEvento, mensaje, horaInicio, slug, status));

			if (idEvento != null) {
				// For example, an event that started at 10:00 is skipped from just after 13:00 on.
				if (horaInicioFinal < hora_actual) {
					continue;
				}
			
				// With notifications shown, events the DAO already reports as subscribed are left
				// alone; otherwise every reminder is applied.
				if (bMostrarNotificaciones && !dbHelper.isSubscribed(idEvento)) {
					guardarEnBD(hv, status);
				}else if (!bMostrarNotificaciones) {
					guardarEnBD(hv, status);
				}
			}
		}
		
		Logger.logInfo("suscriptionHg", "SSPush reseteada caducidad" );
		CacheManager.setExpiry("caducidadSubscriptionHg", 0L, context);
		// Started after the alarm loop, so addedIds and removedIds are complete when
		// sendChannelChanges reads them.
		new SaveAndNotifyTask(lista_server).execute();
		
	}

	/**
	 * Saves the channel list off the main thread. Then, on the main thread, it sends the collected
	 * id changes and, when notifications are shown and the screen's adapter exists, replaces the
	 * adapter's data with listadoNotificacionesMostrar and refreshes it.
	 */
	class SaveAndNotifyTask extends AsyncTask<Void, Void, String[]>{


		private ArrayList<EventSubscription> events;

		public SaveAndNotifyTask(ArrayList<EventSubscription> events) {
			super();
			this.events = events;
		}

		@Override
		protected String[] doInBackground(Void... params){
			Logger.logInfo("Refresco", "Coger de BD" );
			new SubscriptionManager(context).saveChannels(events, bMostrarNotificaciones);
			// Closes the DAO opened in doInBackground; listadoNotificacionesMostrar later opens
			// and closes it again on its own.
			dbHelper.close();
			return null;
		}

		@Override
		protected void onPostExecute(String[] results) {
			//actualiza el adaptador
			new SubscriptionManager(context).sendChannelChanges(addedIds, removedIds, falloSuscripcionCanal, migracion);
			if ((NotificationsFragment.adapter != null) && (bMostrarNotificaciones)) {
				// Runs on the main thread and performs two database reads: one for subscriptions
				// and one for competitions.
				EventoNotificationAdapter.eventos = listadoNotificacionesMostrar();
				NotificationsFragment.adapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(results);
		}

	}

	

}
