/*
 * Started by the alarm that ends a silence period. It writes the first value of the silence menu
 * array back under the silence key and then stops itself.
 */
package com.fensaren.kirolbet.preferences;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.fensaren.av.main.R;

public class SilenceNotificationService extends Service {
	
	String pendingValue = "", pendingKey = "", silenceKey = "";
	String[] menuValues = null;
	
	@Override
	public void onCreate() {
		silenceKey = getString(R.string.clave_silenciar_notificacion);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		menuValues = getResources().getStringArray(R.array.silenciar_notificaciones_menu_values);
		
		prefsEditor.putString(silenceKey, menuValues[0]); //volver a Pedir el valor 'no silenciar'
		
		// commit writes synchronously before stopSelf, and START_NOT_STICKY means a killed service
		// is not restarted without an intent.
		prefsEditor.commit();
		stopSelf();
		
		return START_NOT_STICKY;
	}
	
}
