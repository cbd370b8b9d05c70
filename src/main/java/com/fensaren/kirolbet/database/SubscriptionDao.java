/*
 * Stores event subscriptions, one row per channel in the suscripciones table, and known user ids
 * in usuarios, through a DatabaseManager held in a static field. getInstance records the context
 * that open later uses to build that helper. Because of this, getInstance and then open must come
 * before saving, querying or deleting. getSubscriptions opens and closes the database itself, and
 * turns each row into a MatchEvent.
 */
package com.fensaren.kirolbet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.notification.MatchEvent;

import java.util.Vector;

/**
 * Persistence layer for subscriptions and users
 */
public class SubscriptionDao {
	
	private static DatabaseManager helper;
	private static SubscriptionDao instance;
	private static Context appContext;
	int counter = 0;
	
	/**
	 * Creates the helper only on the first call, bound to the context stored at that time; later
	 * context changes do not rebind it.
	 */
	public static void open (){
		if (helper == null){
			Logger.logInfo("posponer", "nueva Instancia a la base de datos");
			helper = new DatabaseManager(getContext());
		}
		DatabaseManager.open();
	}
	
	public static void close(){
		DatabaseManager.close();
	}
	 
	public static Context getContext() {
		return appContext;
	}
	
	/**
	 * The first argument must be a Context. It replaces the stored context on every call, even
	 * when the instance already exists. An empty argument array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static SubscriptionDao getInstance(Object... args){
		
		if (instance == null){
			Logger.logInfo("posponer", "nueva Instancia");
			instance = new SubscriptionDao();
		}
		Context context = (Context)args[0];
		setContext(context);
		
		return instance;
	}
	
	public static void setContext(Context context) {
		SubscriptionDao.appContext = context;
	}
	
	public void saveSubscription(String canal, Boolean activado, long fechaInicio, String nombreEvento, String idCompeticion, boolean desdeBackGround){
		if (getContext() == null){
			setContext(appContext);
		}		
		
		ContentValues values = new ContentValues();
		
		//Check if exists, if so update
		Cursor sCursor = helper.query(DatabaseManager.subscriptionColumns, "canal= ?", new String[] { canal }, null, null,
				null, "suscripciones");
        Logger.logInfo("Refresco", "Evento=>" + nombreEvento);
        Logger.logInfo("Refresco", "Bkg=>" + desdeBackGround);
        Logger.logInfo("Refresco", "Activado=>" + activado);
		//If the user open the details from background, we don't want the value to be updated
        if(sCursor.getCount() == 1){//If row already exists, update fields
        	values.put("canal", canal);
			if(!desdeBackGround){
				values.put("activado", activado);				
			}        	
        	values.put("fecha_inicio_evento", fechaInicio);
        	values.put("nombre_evento", nombreEvento);
        	values.put("idCompeticion", idCompeticion);
        	
        	helper.updateByField("canal", canal, values, "suscripciones");
        } else {
        	values.put("canal", canal);
			values.put("activado", activado);
        	values.put("fecha_inicio_evento", fechaInicio);
        	values.put("nombre_evento", nombreEvento);
        	values.put("idCompeticion", idCompeticion);
        	helper.insert(values, "suscripciones");
        	Logger.logInfo("Refresco", "Nueva row en SuscripcionesTable");
        }
		
        sCursor.close();
	}
	
	public void saveUser(String userId){
		if (getContext() == null){
			setContext(appContext);
		}
		
		//Insert user to the table if not already present
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		Cursor uCursor = helper.query(DatabaseManager.userColumns, "userId= ?", new String[] { userId }, null, null,
				null, "usuarios");
		// Inserts only when no single row matches, so a user id already present once is not added
		// again.
		if(uCursor.getCount() != 1) {
			helper.insert(values, "usuarios");
		}
		uCursor.close();		
	}
	
	public Vector<MatchEvent> getSubscriptions() {
		Vector<MatchEvent> zKirolMatchEventVec = new Vector<MatchEvent>();
		
		DatabaseManager.open();
		
		// If the helper was never created, an empty vector is returned.
		if (helper != null){
			Cursor cursorAll = helper.queryColumns("fecha_inicio_evento", 
					"suscripciones", DatabaseManager.subscriptionColumns);
			
			if (cursorAll != null){
				
				int canalIndex = cursorAll.getColumnIndex("canal");
				int activadoIndex = cursorAll.getColumnIndex("activado");
				int fechaInicioIndex = cursorAll.getColumnIndex("fecha_inicio_evento");
				int nombreEventoIndex = cursorAll.getColumnIndex("nombre_evento");
				int idCompeticionIndex = cursorAll.getColumnIndex("idCompeticion");
				
				while (cursorAll.moveToNext()) {
					Logger.logInfo("database_cursorAll", "Deporte: " + cursorAll.getString(canalIndex));
					Logger.logInfo("database_cursorAll", "Activado: " + cursorAll.getString(activadoIndex));
					Logger.logInfo("database_cursorAll", "IdCompeti: " + cursorAll.getString(idCompeticionIndex));
					Logger.logInfo("database_cursorAll", "-----------------------");
		
					String activado = cursorAll.getString( activadoIndex );
					// Only the text "1" counts as enabled; "0" or any other stored value gives
					// false.
					boolean activadoBoolean = activado.equals("1");
					MatchEvent zKirolMatchEvent = new MatchEvent(cursorAll.getString(canalIndex), activadoBoolean);
					long startTime = cursorAll.getLong(fechaInicioIndex);
					zKirolMatchEvent.setStartTime(startTime);
					String eventName = cursorAll.getString(nombreEventoIndex);
					zKirolMatchEvent.setEventName(eventName);
					String IDCompeticio = cursorAll.getString(idCompeticionIndex);
					// The competition id column feeds the event's competition name.
					zKirolMatchEvent.setCompetitionName( IDCompeticio );
					zKirolMatchEventVec.add(zKirolMatchEvent);
				}

				cursorAll.close();
			}
			
			DatabaseManager.close();
		}
		
		return zKirolMatchEventVec;
	}
	
	public boolean deleteAlarm(String canal) {
		boolean succesfullyDeleted = false;
		
		Logger.logInfo("database_eliminarAlarma", "metodoEliminarAlarma");
		
		// Unlike the other writers, this method creates the helper itself if needed, using the
		// stored context. It returns whatever deleteByField reports.
		if(helper == null){
			helper = new DatabaseManager(getContext());
		}
		
		succesfullyDeleted = helper.deleteByField("canal", canal, "suscripciones");
		
		return succesfullyDeleted;
	}
	
	
	public void deleteSubscriptions(String canales) {
		// canales is placed verbatim inside the IN clause, so callers pass an already quoted,
		// comma-separated list. For example, 'a','b' gives canal IN ('a','b').
		String argumentos = "canal IN ("+ canales + ")";
		helper.delete("suscripciones", argumentos);
	}
	
	public boolean isSubscribed (String canal){
		boolean isSubscribed = false;
		Cursor sCursor = helper.query(DatabaseManager.subscriptionColumns, "canal= ?", new String[] { canal }, null, null,
				null, "suscripciones");
		// Counts as subscribed only when exactly one row matches the channel.
		if(sCursor.getCount() == 1){
			isSubscribed = true;
		}
		sCursor.close();
		return isSubscribed;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getSubscriptionCursor (String canal){
		String whereCond = "canal= ?";
		String[] args = new String[] { canal };
		return helper.query(DatabaseManager.subscriptionColumns,
				whereCond, args, null, null, null, "suscripciones");
	}
	
	public Vector<MatchEvent> getAllSubscriptions(){
		return getSubscriptions();
	}
}
