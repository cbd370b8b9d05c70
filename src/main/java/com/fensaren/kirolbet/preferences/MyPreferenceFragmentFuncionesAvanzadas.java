/*
 * Shows the advanced options fragment and keeps its controls in step with stored values: onResume
 * fills list summaries and then registers for changes, and onPause unregisters. When the silence
 * setting changes, "0" re-enables and checks sound and vibration. Any other value disables and
 * unchecks them and schedules SilenceNotificationService after that many hours. A theme change
 * updates its summary and is pushed into the shared WebView as a JavaScript call.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.web.WebViewManager;

import java.util.Calendar;

@SuppressLint("NewApi")
public class MyPreferenceFragmentFuncionesAvanzadas extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	Activity activity;
	AlarmManager alarmManager = null;
	/**
	 * Static, so shared by every instance of this fragment; they are looked up again from this
	 * fragment's screen on each silence change.
	 */
	static Preference silenceNotificationPref;
	static Preference soundPref;
	static Preference vibrationPref;
	static Preference themePref;
	static CheckBoxPreference soundCheckPref;
	static CheckBoxPreference vibrationCheckPref;
	static SharedPreferences.Editor prefsEditor;
	public boolean notificationsEnabled = true;
	
	/**
	 * Only lists are touched: their summary becomes the chosen entry text, or null when nothing is
	 * chosen.
	 */
	private void updatePreferenceState(Preference pref) {
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}


	}


	/**
	 * Each top-level item must be a PreferenceCategory or the cast throws; nested screens are
	 * visited one level deep.
	 */
	private void refreshPreferenceStates(final PreferenceScreen screen) {
		notificationsEnabled = true;
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// Obtiene cada categoria
			PreferenceCategory category = (PreferenceCategory) screen.getPreference(i);
			// Obtiene cada preferencia
			for (int j = 0; j < category.getPreferenceCount(); j++) {
				if (category.getPreference(j) instanceof PreferenceScreen) {
					PreferenceScreen nestedScreen = (PreferenceScreen) category.getPreference(j);
					for (int k = 0; k < nestedScreen.getPreferenceCount(); k++) {
						updatePreferenceState(nestedScreen.getPreference(k));
					}
				} else
					updatePreferenceState(category.getPreference(j));
			}
		}
	}

	/**
	 * The sound and vibration keys must map to CheckBoxPreference items for these casts to hold.
	 */
	public void bindPreferences() {
		
		silenceNotificationPref = findPreference(getString(R.string.clave_silenciar_notificacion));

		soundPref = findPreference(getString(R.string.clave_habilitar_sonido));
		
		soundCheckPref = (CheckBoxPreference) soundPref;
		vibrationPref = findPreference(getString(R.string.clave_vibracion));
		vibrationCheckPref = (CheckBoxPreference) vibrationPref;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.user_preferences_funciones_avanzadas);
        // The activity is kept for the system service and the intents built later in change
        // events.
        activity=getActivity();
        
    }
    
    // Asignamos manualmente a la actividad contenedora un color de fondo para el ListView (al ser una vista por encima de la actividad 'MyFragmentPreferenceActivity')
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The fragment's own view gets the settings background because it is drawn over the
		// activity's list.
		view.setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));
		return view;
	}


	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Summaries are filled before listening, so the screen matches stored values before any
		// change arrives.
		refreshPreferenceStates( getPreferenceScreen());
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);

	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		prefsEditor=prefs.edit();

		if (key.equals(getString(R.string.clave_silenciar_notificacion))) {
			bindPreferences();
			String notificationFrequency = prefs.getString(key, "No silenciar");

			// "0" lifts the silence: both checkboxes are enabled, checked and given their on
			// summaries.
			if (notificationFrequency.equals("0")) {
				silenceNotificationPref.setSummary(R.string.notificaciones_no_silenciadas);
				soundPref.setEnabled(true);
				soundPref.setSelectable(true);
				soundPref.setSummary(R.string.sonido_activado);
				soundCheckPref.setChecked(true);
				vibrationPref.setEnabled(true);
				vibrationPref.setSelectable(true);
				vibrationPref.setSummary(R.string.vibracion_activada);
				vibrationCheckPref.setChecked(true);

			} else // si hay que silenciar una cantidad de horas específica:
			{
				// Reached through the activity saved in onCreate, since the alarm service and the
				// PendingIntent need a Context.
				alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				silenceNotificationPref
						.setSummary(R.string.notificaciones_silenciadas);
				soundPref.setEnabled(false);
				soundPref.setSelectable(false);
				soundPref.setSummary(R.string.sonido_desactivado);
				soundCheckPref.setChecked(false);
				vibrationPref.setEnabled(false);
				vibrationPref.setSelectable(false);
				vibrationPref.setSummary(R.string.vibracion_desactivada);
				vibrationCheckPref.setChecked(false);
				
				// The alarm fires the chosen hours after now, at hours*3,600,000 ms: "3" gives
				// 10,800,000 ms.
				Calendar cal = Calendar.getInstance();
				Intent intent = new Intent(activity,
						SilenceNotificationService.class);
			    // Request code 1 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for
			    // this service, so only the latest silence choice stays scheduled.
			    PendingIntent pending=PendingIntent.getService(activity,
			    		1, intent,PendingIntent.FLAG_CANCEL_CURRENT);
				// Programa la alarma pasadas las horas indicadas
			    alarmManager.set(android.app.AlarmManager.RTC_WAKEUP,cal.getTimeInMillis()+(long) (Double.parseDouble(notificationFrequency)*60*60*1000),pending);
			}

		}
		if (key.equals(getString(R.string.clave_cambio_tema))) {
			themePref = findPreference(getString(R.string.clave_cambio_tema));
			String theme = prefs.getString(key,
					getString(R.string.act_cambio_tema_por_defecto));

			themePref.setSummary(theme);
			
			// The theme name goes between single quotes in the script run on the shared WebView,
			// which must exist at this point.
			String url = "javascript:apiApp.cambiarAndroidTheme('" + theme + "')";
			WebViewManager.webView.loadUrl(url);
	}
	}


}
