/*
 * Tracks the navigation-menu JSON for the current community and language. saveExpiry stores a
 * validity deadline, isExpired compares the clock against it, and hasCachedFile checks the app
 * files directory. All three build the same name "menuData_<community>_<language>.json", used both
 * as preference key and as file name. isAssetAvailable separately looks for a bundled
 * "def_<id>.json" among the app's assets.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * {@link MenuDataCache} cached data for the menu
 */
public class MenuDataCache {
    public static void saveExpiry(Context context, SharedPreferences prefs) {
        final long millis = System.currentTimeMillis();
        final String comm = PrefsUtils.getCommunityId(context);
        final String lang = LocaleManager.getLanguageCode(context);
        final String filename = "menuData_" + comm + "_" + lang + ".json";
        // The deadline is now plus the configured lifetime in milliseconds: with now 1,000,000 and
        // a lifetime of 3,600,000 it is 4,600,000. Long.valueOf throws NumberFormatException if
        // that resource string is not a whole number.
        final Long valid = millis + Long.valueOf(context.getString(R.string.caducidadContenidoMenuMiliseconds));
        PrefsUtils.putLong(filename, valid, context);
    }

    /**
     * Menú de navegación (gestión de json): indica si la fecha de validez guardada no existe o ya ha pasado
     */
    public static boolean isExpired(Context context, SharedPreferences prefs) {
        final long millis = System.currentTimeMillis();
        final String comm = PrefsUtils.getCommunityId(context);
        final String lang = LocaleManager.getLanguageCode(context);
        final String filename = "menuData_" + comm + "_" + lang + ".json";
        final Long valid = prefs.getLong(filename, 0);

        Logger.logInfo("info", "validoHasta =>" + valid + " currentMillis =>" + millis);

        boolean expired = true;
        // A stored 0, which is also the default when no deadline was ever saved, counts as
        // expired; otherwise the data stays valid up to and including the deadline millisecond.
        if (valid != 0L && millis <= valid) {
            expired = false;
        }
        return expired;
    }

    /**
     * Menú de navegación (gestión de json): indica si el fichero del menú está guardado en la caché
     */
    public static boolean hasCachedFile(Context context) {
        final String comm = PrefsUtils.getCommunityId(context);
        final String lang = LocaleManager.getLanguageCode(context);
        final String filename = "menuData_" + comm + "_" + lang + ".json";
        final File data = new File(context.getFilesDir() + "/" + filename);
        return data.exists();
    }

    public static boolean isAssetAvailable(Context context, String id) {
        try {
            // Listing "" returns only the top level of the assets folder; an IOException there is
            // reported as not available.
            final List<String> availableAssets = Arrays.asList(context.getResources().getAssets().list(""));
            final String defaultMenuFile = "def_" + id + ".json";
            return availableAssets.contains(defaultMenuFile);
        } catch (final IOException exc) {
             return false;
        }
    }
}
