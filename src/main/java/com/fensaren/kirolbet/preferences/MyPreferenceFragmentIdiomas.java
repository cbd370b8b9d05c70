/*
 * Fills the language list from the menu's JSON object and switches the app language when the
 * choice changes. onCreate loads the XML, takes the JSON from FragmentSlidingMenuList and fills
 * the list, then refills it on each tap. The change listener is active only between onResume and
 * onPause. A change passes the new code to FragmentSlidingMenuList.changeLanguage and then closes
 * the hosting activity.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MyPreferenceFragmentIdiomas extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener { 

	/**
	 * Preference data source
	 */
	private static JsonObject languageSource;

	/**
	 * Static, so shared by all instances and overwritten by the latest onCreate;
	 * populateLanguageEntries reads them without an instance.
	 */
	private static SharedPreferences prefs;
	private static Activity activity;
	
	private static String TAG="MyPreferenceFragmentIdiomas";
	
	/**
	 * Populate the list choices from the object
	 * 
	 * @param listPreference
	 */
	protected static void populateLanguageEntries(final ListPreference listPreference) {

		ArrayList<String> entries = new ArrayList<String>();

		ArrayList<String> values = new ArrayList<String>();
		
		// One entry per JSON member, whose value must be readable as a string.
		for (Map.Entry<String, JsonElement> item : languageSource
				.entrySet()) { 

			String key = item.getKey(); 

			JsonElement value = item.getValue(); 

			String val = value.getAsString(); 

			String result = null;
			// The label is the first two characters of the value, uppercased with the current
			// locale: a value "euskara" gives "EU". A value shorter than two characters leaves the
			// label null.
			Matcher matcher = Pattern.compile("^(..)").matcher(val);
			if (matcher.find()) {
				result = matcher.group(1).toUpperCase(
						LocaleManager.getCurrentLocale());
			}


			entries.add(result);
			values.add(key);

		}
		
		listPreference.setEntries(entries.toArray(new String[entries.size()]));
		LocaleManager.getLanguageCode(activity);
		listPreference.setEntryValues(entries.toArray(new String[values
				.size()]));
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		prefs = PrefsUtils.getPrefs(activity);
		addPreferencesFromResource(R.xml.user_preferences_idiomas);
		// Get the object from the SlidingMenu
		languageSource = FragmentSlidingMenuList
				.getMenuObject();

		ListPreference languagePref = (ListPreference) findPreference(getString(R.string.clave_lista_idioma));
		
		populateLanguageEntries(languagePref);
		
		// Refills the list from the same static JSON each time it is tapped; returning false lets
		// the list still open its dialog as usual.
		languagePref.setOnPreferenceClickListener(new  Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				populateLanguageEntries(languagePref);
				return false;
			}
		});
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
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key) {

		// The new value is read as a string, falling back to the current language code when the
		// key has no value.
		String languageCode = prefs.getString(key, LocaleManager.getLanguageCode(activity));
		
		Logger.logInfo(TAG, languageCode);

		languageSource.get(languageCode);
		FragmentSlidingMenuList.changeLanguage(languageCode);	

		// Finishing the hosting activity closes settings right after the language switch.
		activity.finish();
	}



}
