package com.fensaren.kirolbet.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.web.WebViewManager;

/**
 * Fragment for the links-of-interest header. Each preference's key is a web path, which is opened
 * in the app's WebView when the preference is tapped; the settings screen then closes.
 */
@SuppressLint("NewApi")
public class MyPreferenceFragmentEnlacesInteres extends PreferenceFragment {

    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        addPreferencesFromResource(R.xml.user_preferences_enlaces_interes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));
        return view;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.getKey() == null) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        // The path gets the chosen language, like the other pages the settings reload.
        String url = LocaleManager.replaceLangPath(preference.getKey(), activity);
        if (WebViewManager.webView != null) {
            WebViewManager.webView.loadUrl(PrefsUtils.getHost(activity) + url);
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("URL_EXTRA", url);
            startActivity(intent);
        }
        activity.finish();
        return true;
    }
}
