/*
 * Hosts the settings screen. On API 11 and later it builds a list of headers from an XML resource,
 * adds or drops entries based on config strings and SIM state, and lets only four preference
 * fragments be opened from them. Below API 11 it loads the whole preference tree itself and reacts
 * to changes directly: onResume refreshes summaries and enabled states, then registers the change
 * listener, and onPause removes it again. A change to the silence setting toggles the sound and
 * vibration checkboxes and schedules SilenceNotificationService through AlarmManager, while a
 * theme change is forwarded to the shared WebView as a JavaScript call. onPostCreate adds a
 * toolbar above the list whose back button finishes the activity.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.web.WebViewManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyFragmentPreferenceActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences userPrefs;
	AlarmManager alarmManager = null;
	Context context;
	/**
	 * Kept in static fields so bindPreferences can look them up again on each silence change; they
	 * point to the preferences of whichever screen last bound them.
	 */
	static Preference silenceNotificationPref;
	static Preference soundPref;
	static Preference vibrationPref;
	static Preference themePref;
	static CheckBoxPreference soundCheckPref;
	static CheckBoxPreference vibrationCheckPref;
	static SharedPreferences.Editor prefsEditor;
	/**
	 * Set by updatePreferenceState from the silence list and read in the same pass to enable or
	 * disable the sound and vibration checkboxes.
	 */
	public boolean notificationsEnabled = true;
	// Guardamos las cabeceras en un atributo para mantener la referencia a ellas
	private List<Header> headers;

	/**
	 * Shows a list's chosen entry as its summary and records whether notifications are on: a null
	 * entry or the no-silence text counts as on. The sound and vibration checkboxes are then
	 * enabled to match, so the list must be visited before them in one pass for them to see its
	 * value.
	 */
	private void updatePreferenceState(Preference pref) {
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			if (listPref.getEntry() == null
					|| listPref.getEntry().equals(
							getString(R.string.no_silenciar_notificaciones))) {
				notificationsEnabled = true;
			} else
				notificationsEnabled = false;
			pref.setSummary(listPref.getEntry());
		}
		if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkPref = (CheckBoxPreference) pref;
			if (checkPref.getKey().equals(getString(R.string.clave_vibracion))
					|| checkPref.getKey().equals(
							getString(R.string.clave_habilitar_sonido))) {
				if (!notificationsEnabled) {
					checkPref.setSelectable(false);
					checkPref.setEnabled(false);
				} else if (notificationsEnabled) {
					checkPref.setSelectable(true);
					checkPref.setEnabled(true);
				}
			}
		}

	}
	
	/**
	 * True only when a TelephonyManager is available and the SIM reports SIM_STATE_READY; an
	 * absent, locked or not-ready SIM gives false.
	 */
	private boolean isSimPresent()
	{
		TelephonyManager tm = 
			      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm!=null)
		return (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
		else return false;				
	}

	/**
	 * Resets notificationsEnabled to true and walks the screen in order, one level deep into
	 * nested screens. Every top-level item is cast to PreferenceCategory, so the XML must hold
	 * only categories at that level or the cast throws.
	 */
	private void refreshPreferenceStates(final PreferenceScreen screen) {
		notificationsEnabled = true;
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// Obtiene cada categoria
			PreferenceCategory category = (PreferenceCategory) screen
					.getPreference(i);
			// Obtiene cada preferencia
			for (int j = 0; j < category.getPreferenceCount(); j++) {
				if (category.getPreference(j) instanceof PreferenceScreen) {
					PreferenceScreen nestedScreen = (PreferenceScreen) category
							.getPreference(j);
					for (int k = 0; k < nestedScreen.getPreferenceCount(); k++) {
						updatePreferenceState(nestedScreen.getPreference(k));
					}
				} else
					updatePreferenceState(category.getPreference(j));
			}
		}
	}

	/**
	 * Looks up the silence, sound and vibration preferences of the current screen; the sound and
	 * vibration items are cast to CheckBoxPreference, so those keys must map to checkboxes.
	 */
	public void bindPreferences() {

		silenceNotificationPref = findPreference(getString(R.string.clave_silenciar_notificacion));

		soundPref = findPreference(getString(R.string.clave_habilitar_sonido));
		soundCheckPref = (CheckBoxPreference) soundPref;
		vibrationPref = findPreference(getString(R.string.clave_vibracion));
		vibrationCheckPref = (CheckBoxPreference) vibrationPref;
	}
	
	
    /**
     * Only these four fragment classes may be launched from a header; any other name, including
     * null, returns false.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (MyPreferenceFragmentFuncionesAvanzadas.class.getName().equals(fragmentName)) {
            return true;
        }
        if (MyPreferenceFragmentEnlacesInteres.class.getName().equals(fragmentName)) {
            return true;
        }
        if (MyPreferenceFragmentNotificaciones.class.getName().equals(fragmentName)) {
            return true;
        }
        if (MyPreferenceFragmentIdiomas.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

	// =============================================
	// METODOS EMPLEADOS EN LAS VERSIONES DE API 11+
	// =============================================

	/**
	 * Carga las cabeceras de preferencias desde un recurso (R.xml.*)
	 * 
	 * @param target
	 *            lista de cabeceras a rellenar
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Keeps the same list the framework fills, so setListAdapter later wraps these headers
		// instead of copying them from the adapter.
		this.headers = target;

		loadHeadersFromResource(R.xml.preference_headers, target);
		// A config value of "0" drops whichever header the XML lists first; this shifts no indices
		// counted from the end.
		if (getString(R.string.config_notificaciones).equals("0"))
			target.remove(0);
		if (getString(R.string.config_comunidades).equals("1")) {
			// Añade manualmente la opción de menú para elegir comunidad
			Header header = new Header();
			header.titleRes = R.string.tituloElegirComunidadAjustes;
			header.id = 2131821263;
			header.iconRes = R.drawable.comunidad;
			// The intent carries desdeAjustes set to the string "true" when ElegirComunidad is
			// opened from this header.
			Intent i = new Intent(getBaseContext(), ElegirComunidad.class);
			i.putExtra("desdeAjustes", "true");
			header.intent = i;
			// Inserted third from the end. With six loaded headers it lands at index 3 and the
			// list grows to seven; the SIM removal below then takes index size-3, which is 4, the
			// header that sat at 3 before the insert. That is the same header it removes when no
			// community entry was added.
			target.add(target.size()-3, header);

		}

		// Elimina una opción si no hay SIM disponible
		if (!isSimPresent())
			target.remove(target.size()-3);
		
		// Ocultamos la vista del título
		View titleView = findViewById(android.R.id.title);
		// The title view may be absent from the layout, hence the null check before hiding it.
		if (titleView != null)
			titleView.setVisibility(View.GONE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Utilizaremos el fichero XML principal si operamos con APIs 10 o
		// anteriores ...
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			addPreferencesFromResource(R.xml.user_preferences);
		// Below API 11 there are no headers, so the community and notifications entries are
		// removed from the "prefCat" category here when their config value is not "1".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (getString(R.string.config_comunidades).equals("1") == false) {
				PreferenceCategory category = (PreferenceCategory) findPreference("prefCat");
				Preference communityPref = findPreference(getString(R.string.clave_elegir_comunidad));
				category.removePreference(communityPref);
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (getString(R.string.config_notificaciones).equals("1") == false) {
				PreferenceCategory category = (PreferenceCategory) findPreference("prefCat");
				Preference notificationsPref = findPreference(getString(R.string.opciones_notificaciones));
				category.removePreference(notificationsPref);
			}
		}

		// Establecemos un color de fondo al ListView de las preferencias...
		getListView().setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));

	}



	// Método que elimina el reponedor del evento 'OnSharedPreferenceChangeListener' que tiene esta actividad (con la
	// sola peculiaridad que este sólo es necesario ponerlo en versiones de API inferiores a la 11 ...)
	@Override
	protected void onPause() {
		super.onPause();
		// Only the pre-API 11 path registers this activity as listener in onResume, so only it
		// unregisters here; the fragments register and unregister themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	// Utilizamos este método para poder asignar a la vista de ajustes su propio Action Bar, ya que no es de las actividades por defecto ...
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Climbs three parents from the list view to reach the content layout, which must be a
		// LinearLayout for the cast to hold.
		LinearLayout contentView = (LinearLayout) findViewById(
				android.R.id.list)
						.getParent().getParent().getParent();
		Toolbar bar;
		LayoutInflater inflater = LayoutInflater.from(this);
		bar = (Toolbar) inflater.inflate(R.layout.settings_toolbar, contentView,false);
		// Index 0 places the toolbar above the list inside that layout.
		contentView.addView(bar, 0);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	finish();
		    }
		});
		
		bar.setBackgroundColor(ContextCompat.getColor(this, R.color.color_action_bar));
		
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		context=this;
		
		
		// Summaries and checkbox states are set from stored values before the listener starts, so
		// the first change event sees a consistent screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			refreshPreferenceStates(getPreferenceScreen());

			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}
		userPrefs = getSharedPreferences(
				"KJ_USER_PREFS",
				Context.MODE_PRIVATE);

		
		
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		prefsEditor = prefs.edit();

		// Only logged for the vibration key, reading the value with false as default.
		if (key.equals(getString(R.string.clave_vibracion)))
			Logger.logInfo("WS",
					"vibracion2 con key" + key + "y valor "
							+ prefs.getBoolean(key, false));
		if (key.equals(getString(R.string.clave_silenciar_notificacion))) {
			bindPreferences();
			// The silence value is a string: "0" means no silence, and any other value is read as
			// a number of hours.
			String notificationFrequency = prefs.getString(key,
					"No silenciar");

			// Re-enables and checks both sound and vibration and sets their summaries to on.
			if (notificationFrequency.equals("0")) {
				silenceNotificationPref
						.setSummary(R.string.notificaciones_no_silenciadas);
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
				alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				silenceNotificationPref
						.setSummary(R.string.notificaciones_silenciadas);
				// Silencing disables and unchecks sound and vibration so they cannot be changed
				// while silenced.
				soundPref.setEnabled(false);
				soundPref.setSelectable(false);
				soundPref.setSummary(R.string.sonido_desactivado);
				soundCheckPref.setChecked(false);
				vibrationPref.setEnabled(false);
				vibrationPref.setSelectable(false);
				vibrationPref.setSummary(R.string.vibracion_desactivada);
				vibrationCheckPref.setChecked(false);

						// The alarm fires hours*60*60*1000 ms after now: "2" gives 7,200,000 ms
						// and "0.5" gives 1,800,000 ms. RTC_WAKEUP wakes the device at that
						// wall-clock time.
						Calendar cal = Calendar.getInstance();
						Intent intent = new Intent(this,
								SilenceNotificationService.class);
					    // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier
					    // PendingIntent for this service and code, so a new choice replaces the
					    // pending alarm rather than adding a second one.
					    PendingIntent pending=PendingIntent.getService(this,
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
			
			// The theme name is placed between single quotes in the script, and
			// WebViewManager.webView must already exist when this runs.
			String url = "javascript:apiApp.cambiarAndroidTheme('" + theme + "')";
			WebViewManager.webView.loadUrl(url);
			
		}
	}

	/**
	 * If onBuildHeaders never stored a list, the headers are copied once from the given adapter.
	 * Either way, the framework's adapter is replaced by a HeaderAdapter built on the stored list
	 * with the custom row layout.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
		if (headers == null) {
			headers = new ArrayList<Header>();
			// copia las cabeceras del adaptador a nuestra propia lista
			int headersCount = adapter.getCount();
			for (int i = 0; i < headersCount; ++i) {
				Header header = (Header) adapter.getItem(i);
				headers.add(header);
			}
		}
		super.setListAdapter(new HeaderAdapter(this, headers,
				R.layout.preference_header_item, true));
	}

}
