/*
 * Shows the notification settings screen and keeps its summaries and enabled states in step with
 * the stored values. While the fragment is resumed it listens for preference changes. Choosing a
 * silence period disables and unchecks sound and vibration, and schedules an alarm that starts
 * SilenceNotificationService when the period ends. The value "0" re-enables and checks them. A
 * theme change updates its summary and passes the value to the web view's JavaScript. The static
 * preference fields are shared by every instance and are rebound by loadPreferences before each
 * silence update.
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
public class MyPreferenceFragmentNotificaciones extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {


    Activity activity;
    static Preference soundPref;
    static CheckBoxPreference soundCheckBox;
    static Preference vibrationPref;
    static CheckBoxPreference vibrationCheckBox;
    static SharedPreferences.Editor prefsEditor;
    static Preference themePref;
    static Preference silenceNotificationPref;
    AlarmManager alarmManager = null;
    /**
     * Set by the list-preference pass in updatePreferenceState and read by the checkbox pass, so
     * it only holds meaning once the list has been visited in that walk.
     */
    public boolean notificationsEnabled = true;

    /*
     * Actualiza el estado/summary de un preference
     */
    private void updatePreferenceState(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;

            // A list with no chosen entry, or whose entry text is the no-silence label, counts as
            // notifications enabled. Any other entry, such as a silence period, disables them.
            if (listPref.getEntry() == null
                    || listPref.getEntry().equals(getString(R.string.no_silenciar_notificaciones)))
                notificationsEnabled = true;
            else
                notificationsEnabled = false;

            preference.setSummary(listPref.getEntry());
        }
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkboxPref = (CheckBoxPreference) preference;
            // Only the vibration and sound checkboxes follow the flag; other checkboxes keep their
            // state.
            if (checkboxPref.getKey().equals(getString(R.string.clave_vibracion))
                    || checkboxPref.getKey().equals(getString(R.string.clave_habilitar_sonido))) {
                if (!notificationsEnabled) {
                    checkboxPref.setSelectable(false);
                    checkboxPref.setEnabled(false);
                } else if (notificationsEnabled) {
                    checkboxPref.setSelectable(true);
                    checkboxPref.setEnabled(true);
                }
            }
        }
    }

    /*
     * Obtiene el estado/summary de todos los preference
     */
    private void updateAllPreferences(PreferenceScreen ps) {
        // Reset first so that a screen with no silence list leaves sound and vibration enabled.
        // The silence list must come before them in the walk for its state to apply.
        notificationsEnabled = true;

        for (int i = 0; i < ps.getPreferenceCount(); i++) {
            // Every top-level item is cast to PreferenceCategory, so the XML must hold only
            // categories at that level. Nested screens are descended one level only.
            PreferenceCategory pc = (PreferenceCategory) ps.getPreference(i);
            for (int j = 0; j < pc.getPreferenceCount(); j++) {
                if (pc.getPreference(j) instanceof PreferenceScreen) {
                    PreferenceScreen preferenceScreen = (PreferenceScreen) pc.getPreference(j);
                    for (int c = 0; c < preferenceScreen.getPreferenceCount(); c++) {
                        Preference preference = preferenceScreen.getPreference(c);
                        updatePreferenceState(preference);
                    }
                } else {
                    Preference preference = pc.getPreference(j);
                    updatePreferenceState(preference);
                }
            }
        }
    }

    /*
     * Inicializa y carga los datos de los ajustes
     */
    public void loadPreferences() {

        silenceNotificationPref = findPreference(getString(R.string.clave_silenciar_notificacion));

        soundPref = findPreference(getString(R.string.clave_habilitar_sonido));
        soundCheckBox = (CheckBoxPreference) soundPref;

        vibrationPref = findPreference(getString(R.string.clave_vibracion));
        vibrationCheckBox = (CheckBoxPreference) vibrationPref;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        addPreferencesFromResource(R.xml.user_preferences_notificaciones);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));
        return view;
    }

    /*
     * Al parar deja de escuchar los cambios en las preferencias
     */
    @Override
    public void onPause() {
        super.onPause();
        // Changes made while paused are not heard here; onResume rebuilds every state from storage
        // instead.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * Al reanudar obtiene e inicializa las preferencias y empieza a escuchar los
     * cambios en ellas
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refreshed before registering, so a value changed while the screen was hidden, such as
        // the reset written by SilenceNotificationService, is shown.
        updateAllPreferences(getPreferenceScreen());

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /*
     * Método que se ejecuta cuando un preference cambia. Actualiza los summaries
     * y visibilidad.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        prefsEditor = sharedPreferences.edit();

        if (key.equals(getString(R.string.clave_silenciar_notificacion))) {
            // Rebinds the static fields to this fragment's preferences, so the updates below act
            // on the visible screen.
            loadPreferences();

            String value = sharedPreferences.getString(key, "No silenciar");

            // The stored value "0" is the no-silence case; any other value is read as a number of
            // hours.
            if (value.equals("0")) {
                silenceNotificationPref.setSummary(R.string.notificaciones_no_silenciadas);

                soundPref.setEnabled(true);
                soundPref.setSelectable(true);
                soundPref.setSummary(R.string.sonido_activado);
                soundCheckBox.setChecked(true);

                vibrationPref.setEnabled(true);
                vibrationPref.setSelectable(true);
                vibrationPref.setSummary(R.string.vibracion_activada);
                vibrationCheckBox.setChecked(true);
            } else {

                alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                silenceNotificationPref.setSummary(R.string.notificaciones_silenciadas);

                soundPref.setEnabled(false);
                soundPref.setSelectable(false);
                soundPref.setSummary(R.string.sonido_desactivado);
                soundCheckBox.setChecked(false);

                vibrationPref.setEnabled(false);
                vibrationPref.setSelectable(false);
                vibrationPref.setSummary(R.string.vibracion_desactivada);
                vibrationCheckBox.setChecked(false);

                Calendar cal = Calendar.getInstance();
                Intent intent = new Intent(activity, SilenceNotificationService.class);
                // Request code 1 with FLAG_CANCEL_CURRENT cancels the intent of any earlier
                // silence alarm, so only the latest choice ends the silence.
                PendingIntent pintent = PendingIntent.getService(activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Converts hours to milliseconds, with fractions allowed: "2" gives 2 × 60 × 60 ×
                // 1000 = 7,200,000 ms, and "0.5" gives 1,800,000 ms. A non-numeric value makes
                // parseDouble throw.
                double hoursToMiliseconds = (Double.parseDouble(value) * 60 * 60) * 1000;

                // RTC_WAKEUP uses wall-clock time and wakes the device, so the service starts at
                // now plus the period even if the device is asleep.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (long) hoursToMiliseconds, pintent);
            }
        }

        if (key.equals(getString(R.string.clave_cambio_tema))) {
            themePref = findPreference(getString(R.string.clave_cambio_tema));

            String value = sharedPreferences.getString(key, getString(R.string.act_cambio_tema_por_defecto));

            themePref.setSummary(value);

            //Actualizamos el tema:

            String webviewCode = "javascript:apiApp.cambiarAndroidTheme('" + value + "')";
            // The stored value is placed between single quotes in a javascript: URL, so
            // apiApp.cambiarAndroidTheme receives it as a string argument.
            WebViewManager.webView.loadUrl(webviewCode);
        }
    }
}
