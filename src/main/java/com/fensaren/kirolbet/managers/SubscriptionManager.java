/*
 * Keeps the device's push-notification channel subscriptions in step between the local
 * subscription database and a remote notification service. Local rows are changed through
 * EventSubscriptionStore. postChannels builds a JSON POST with the device id, enterprise id and
 * channel list through ApiClient and sends it asynchronously with HttpClientHelper. Its response
 * handler records failure flags in preferences and, on success, zeroes the cached subscription
 * expiry. The SubscriptionDao sits in a static field set by the first constructor, so the static
 * saveSubscribedChannels depends on an instance having been created earlier.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings.Secure;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.notification.MatchEvent;
import com.fensaren.kirolbet.suscriptions.EventSubscription;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {
	private Context context;
	/**
	 * Static and created lazily by the first constructor; every later instance reuses the same
	 * DAO.
	 */
	private static SubscriptionDao dbManager = null;
	
	/**
	 * Column positions filled by loadColumnIndexes for the cursor read in loadSubscription.
	 * Cursor.getColumnIndex gives -1 for a column that is absent.
	 */
	private int canalIndex, activadoIndex, fechaInicioIndex, nombreEventoIndex, idCompeticionIndex;

	
	
	public SubscriptionManager(Context context){
		this.context = context;
		initDatabase();
	}
	
	
	/**
	 * Joins the ids of the active events into a string with a leading comma: active events 12 and
	 * 40 give ",12,40", and no active events give "". The string is cached with an expiry of now
	 * plus the resource span. If no SubscriptionManager was constructed beforehand, dbManager is
	 * null and the getAllSubscriptions call throws NullPointerException.
	 */
	public static String saveSubscribedChannels(Context context){
		Logger.logInfo("suscriptionHg","GET suscriptionHg desde BD");
		SubscriptionDao.open();
		Vector<MatchEvent> subscriptions = dbManager.getAllSubscriptions();
		SubscriptionDao.close();
		
		String entries = "";
		
		for(MatchEvent event: subscriptions){
			if(event.isActive()){
				entries += "," + event.getEventId();
			}
		}
		CacheManager.setCachedSubscription(entries,context);
		CacheManager.setExpiry("caducidadSubscriptionHg",System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadSubscriptionHg)) ,context);
		
		return entries;
	}
	
	
	private void loadColumnIndexes(Cursor cursor){
		canalIndex = cursor.getColumnIndex("canal");
		activadoIndex = cursor.getColumnIndex("activado");
		fechaInicioIndex = cursor.getColumnIndex("fecha_inicio_evento");
		nombreEventoIndex = cursor.getColumnIndex("nombre_evento");
		idCompeticionIndex = cursor.getColumnIndex("idCompeticion");
	}
	
	
	/**
	 * The null check keeps a single shared DAO. Only the first instance's context is ever passed
	 * to getInstance.
	 */
	private void initDatabase() {
		if ( dbManager == null) {
				dbManager = SubscriptionDao.getInstance(new Object[]{context});
		}
	}

	
	/**
	 * The cast only works for requests that carry a body, as the POSTs built here do. A null
	 * request, which the builders return after an HttpException, throws NullPointerException.
	 */
	private HttpEntity getRequestEntity(HttpUriRequest request){
		return ((HttpEntityEnclosingRequestBase) request).getEntity();
	}
	
	
	/**
	 * Builds a POST whose JSON body holds the device details, with no extra headers and no query
	 * parameters. The Android ID is also passed to buildRequest. Returns null if buildRequest
	 * throws HttpException.
	 */
	private HttpUriRequest buildRegistrationRequest(String url){
		HashMap<String,String> additionalHeaders = new HashMap<String, String>();
		HashMap<String,String> parameterList = new HashMap<String, String>();
		JSONObject bodyParams = new JSONObject();
		this.putDeviceInfo(bodyParams);
		
		HttpUriRequest request = null;
		try {
			request = ApiClient.buildRequest(
					url,
					additionalHeaders,
					"POST",
					parameterList,
					bodyParams,
					Secure.getString(context.getContentResolver(), Secure.ANDROID_ID),
					ApiClient.ContentType.JSON,
					LocaleManager.getLanguageCode(context)
			);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		
		return request;
	}
	
	
	/**
	 * Same construction as buildRegistrationRequest, but the body comes from putChannels.
	 */
	private HttpUriRequest buildChannelsRequest(String url, ArrayList<String> channels){
		HashMap<String,String> additionalHeaders = new HashMap<String, String>();
		HashMap<String,String> parameterList = new HashMap<String, String>();
		JSONObject bodyParams = new JSONObject();
		this.putChannels(bodyParams, channels);
		
		HttpUriRequest request = null;
		try {
			request = ApiClient.buildRequest(
					url,
					additionalHeaders,
					"POST",
					parameterList,
					bodyParams,
					Secure.getString(context.getContentResolver(), Secure.ANDROID_ID),
					ApiClient.ContentType.JSON,
					LocaleManager.getLanguageCode(context)
			);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		
		return request;
	}
	
	
	/**
	 * Fills in the registration token from preferences, a fixed "Android" device type, the Android
	 * ID, the enterprise and the language. toString(4) pretty-prints the body for the log. If a
	 * JSONException occurs, the keys added before it stay in the object.
	 */
	private void putDeviceInfo(JSONObject jsonObject) {
		try {
			jsonObject.put("RegistrationId", PrefsUtils.getString("RegistrationToken", context));
			jsonObject.put("DeviceType", "Android");
			jsonObject.put("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
			jsonObject.put("Enterprise", context.getString(R.string.empresa_GCM));
			jsonObject.put("Language", LocaleManager.getLanguageCode(context));
			Logger.logInfo("LOCALEMANAGER","=>"+LocaleManager.getLanguageCode(context));
			Logger.logInfo("smartphonenotificationsvc-sus", jsonObject.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	private void putChannels(JSONObject jsonObject, ArrayList<String> channels) {
		JSONArray channelsArray;

		try {
			channelsArray = new JSONArray();
			// A null list throws NullPointerException. An empty list sends "Channels" as an empty
			// array.
			for(String channel : channels){
				channelsArray.put(channel);
			}

			jsonObject.put("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
			// Integer.parseInt throws NumberFormatException for a non-numeric cod_empresa, and the
			// JSONException catch does not handle that.
			jsonObject.put("EnterpriseId", Integer.parseInt(context.getString(R.string.cod_empresa)));
			jsonObject.put("Channels", channelsArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends at most two POSTs: the additions to the subscribe endpoint and the removals to the
	 * unsubscribe endpoint. An empty list skips its request. Both lists must be non-null.
	 */
	public void sendChannelChanges(ArrayList<String> suscripciones, ArrayList<String> deletedSubscriptions, boolean falloSuscripcionCanal, boolean migracion){
		Logger.logInfo("arrayParse", "=> "+ suscripciones);
		if(suscripciones.size()>0){
			this.postChannels(suscripciones, context.getString(R.string.host_temporal_GCM)+context.getString(R.string.link_suscribir_a_canal_GCM), falloSuscripcionCanal, migracion);
		}
		if(deletedSubscriptions.size()>0){
			this.postChannels(deletedSubscriptions, context.getString(R.string.host_temporal_GCM)+ context.getString(R.string.link_desuscribir_de_canal_GCM), falloSuscripcionCanal, migracion);
		}
	}

	
	/**
	 * Writes only to the local store; nothing is sent to the server. The dialog flag is passed
	 * straight through.
	 */
	public void saveChannel(String canal, String nombreEvento, long fechaInicioEvento, int activado, String idCompeticion, boolean dialog){
		 new EventSubscriptionStore(context).addSubscription(canal, nombreEvento, fechaInicioEvento, activado, idCompeticion, dialog);
	}
	

	public void saveChannels(ArrayList<EventSubscription> subscriptions, boolean dialog){
		int numSubscriptions = subscriptions.size();
		// Saves each subscription in list order through saveChannel; no network request is made.
		for (int i=0; i < numSubscriptions; ++i) {
			EventSubscription s = subscriptions.get(i);
			this.saveChannel(s.getName(), s.getEventName(), s.getTimestamp(), s.getStatus(), s.getCompetitionId(), dialog);
		}
	}

	
	/**
	 * The local row is removed before the POST is sent, so it stays removed even if the request
	 * fails. A failure only sets a preference flag.
	 */
	public void unsubscribeChannel(String canal, boolean falloSuscripcionCanal, boolean migracion){
		this.removeChannel(canal);
		ArrayList<String> arrayCanal = new ArrayList<String>();
		arrayCanal.add(canal);
		this.postChannels(arrayCanal, context.getString(R.string.host_temporal_GCM) +context.getString(R.string.link_desuscribir_de_canal_GCM), falloSuscripcionCanal, migracion);
	}
	
	public void removeChannel(String canal){
		EventSubscriptionStore subscriptionStore = new EventSubscriptionStore(context);
		subscriptionStore.removeSubscription(canal);
	}
	
	public void clearChannelData(String canal){
		EventSubscriptionStore subscriptionStore = new EventSubscriptionStore(context);
		subscriptionStore.clearSubscriptions(canal);
	}

	
	/**
	 * The flags are copied into final locals so the anonymous handler can read them. The POST runs
	 * asynchronously, so this method returns before any response arrives.
	 */
	public void postChannels(ArrayList<String> canales, String url, boolean falloSuscripcionCanal, boolean migracion){
		final boolean migracion2 = migracion;
		final boolean falloSuscripcionCanal2 = falloSuscripcionCanal;
		
		HttpUriRequest request = this.buildChannelsRequest(url, canales);
		RequestParams params = new RequestParams();
		HttpEntity entity = getRequestEntity(request);
		TextHttpResponseHandler responseHandler;
		
		// Set before getAllHeaders is passed to HttpClientHelper.post, so it travels with the POST.
		request.setHeader("Content-Type","application/json");
		
		Logger.logInfo("sus", "POST=> "+url+"  "+canales);
		Logger.logInfo("MIGRACION", "esMigracion => "+ migracion2);
		Logger.logInfo("MIGRACION", "desdeFallo => "+ falloSuscripcionCanal2);
		
		  responseHandler = new TextHttpResponseHandler(){
			  @Override
			  public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				  
				  String statusCodePostS = String.valueOf(statusCode);
				  Logger.logInfo("sus", "Failure canal POST=> "+statusCodePostS+"  Status Code =>"+responseString);
				  // On failure the migration flag takes precedence. With migracion true, only
				  // falloMigracion is set to "fallo". Otherwise only falloSuscripcionCanal is set.
				  if(migracion2){
	    			  	Logger.logInfo("MIGRACION", "fallo migracion => ");
	    			  	PrefsUtils.putString("falloMigracion", "fallo", context);
	    			}
				  
	    		  else{
	    			  	Logger.logInfo("MIGRACION", "falloSuscripcionCanal => ");
	    			  	PrefsUtils.putString("falloSuscripcionCanal", "fallo", context);
	    		  	}
		  	}


			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// A successful migration POST clears falloMigracion and marks "migracion" as
				// "done".
				if (migracion2){
	        			Logger.logInfo("MIGRACION", "ok migracion => ");
	        			Logger.logInfo("MIGRACION", "fallo migracion => ");
	    			  	PrefsUtils.putString("falloMigracion", "", context);
	    				PrefsUtils.putString("migracion", "done", context);
	    			  	Logger.logInfo("MIGRACION", "migracion => "+PrefsUtils.getString("migracion", context));
				}
				String statusCodePostS = String.valueOf(statusCode);
				Logger.logInfo("sus", "Success canal POST=> "+statusCodePostS+"  Status Code POST=>"+responseString);
	    		// The channel failure flag is cleared only when this POST was made with
	    		// falloSuscripcionCanal true.
	    		if (falloSuscripcionCanal2) PrefsUtils.putString("falloSuscripcionCanal", "", context);
	    		// Reset the cached subscription expiry
	    		Logger.logInfo("suscriptionHg","SuscriptionManager reseteada caducidad");
	    		// Uses the same key that saveSubscribedChannels sets to now plus a span; 0
	    		// replaces that deadline with one already passed.
	    		CacheManager.setExpiry("caducidadSubscriptionHg",0L,context);
			}
	  	};
	  	
		HttpClientHelper.post(context,request.getAllHeaders(), url, entity, responseHandler);
	}


	/**
	 * Saves the row locally first, with dialog false, and then posts it. activado 1 goes to the
	 * subscribe endpoint and any other value to the unsubscribe endpoint. For example, activado 0
	 * stores a disabled row and unsubscribes the channel.
	 */
	public void subscribeChannel(String canal, String nombreEvento, long fechaInicioEvento, String idCompeticion, int activado, boolean falloSuscripcionCanal, boolean migracion){
		Logger.logInfo("com.parse.push", "Canal => "+canal);
		this.saveChannel(canal, nombreEvento, fechaInicioEvento, activado, idCompeticion,false);
		ArrayList<String> arrayCanal = new ArrayList<String>();
		arrayCanal.add(canal);
		if (activado == 1) this.postChannels(arrayCanal, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_suscribir_a_canal_GCM), falloSuscripcionCanal, migracion);
		else this.postChannels(arrayCanal, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_desuscribir_de_canal_GCM), falloSuscripcionCanal, migracion);
	}

	
	/**
	 * If no row matches, returns empty strings with timestamp 0 and status 0. If several rows
	 * match, the last one read wins.
	 */
	public EventSubscription loadSubscription(String canal){
		// Held open while the cursor is read; getCursor closes its own open before returning.
		SubscriptionDao.open();
		Cursor cursor = new EventSubscriptionStore(context).getCursor(canal);
		loadColumnIndexes(cursor);

		int activo=0;
		long fechaInicioEvento = 0;
		String canal2 = "";
		String nombreEvento = "";
		String idCompeticion = "";

		while(cursor.moveToNext()){
			canal2 = cursor.getString(canalIndex);
			activo = cursor.getInt(activadoIndex);
			fechaInicioEvento = cursor.getLong(fechaInicioIndex);
			nombreEvento = cursor.getString(nombreEventoIndex);
			idCompeticion = cursor.getString(idCompeticionIndex);
		}
		cursor.close();
		SubscriptionDao.close();

		return new EventSubscription(canal2, nombreEvento, fechaInicioEvento, idCompeticion, activo);
	}

	/**
	 * Posts the device details to the add-device endpoint. Both outcomes are only logged: no flag
	 * is stored and nothing is retried.
	 */
	public void registerDevice(String regid){
		Logger.logInfo("REGIS","Suscription manager TOKEN=> "+regid);
		String url = context.getString(R.string.host_temporal_GCM)+ context.getString(R.string.link_anadir_dispositivo_GCM);
		HttpUriRequest request = this.buildRegistrationRequest(url);
		RequestParams params = new RequestParams();
		HttpEntity entity = getRequestEntity(request);
		TextHttpResponseHandler responseHandler;
		
		request.setHeader("Content-Type","application/json");
		
		Logger.logInfo("sus", "POST=> "+url+" "+ LocaleManager.getLanguageCode(context));
		if(regid != "" || regid != null){
		  responseHandler = new TextHttpResponseHandler(){
			  @Override
			  public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				String status = String.valueOf(statusCode);
				Logger.logInfo("sus", "SEND REGISTRATION FAIL POST=> "+status+"  Status Code =>"+responseString);
				
			  }
			  
			@Override
			public void onSuccess(int statusCode, Header[] headers,String responseString) {
				String status = String.valueOf(statusCode);
				Logger.logInfo("sus", "SEND REGISTRATION OK POST=> "+status+"  Status Code POST=>"+responseString);
			}
		  	};
			
			
			HttpClientHelper.post(context,request.getAllHeaders(), url, entity, responseHandler);
		}
	}
}
