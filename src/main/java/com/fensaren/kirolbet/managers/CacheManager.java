/*
 * Tracks cache expiry in SharedPreferences and cleans up cached image files. Each cache key stores
 * an absolute epoch-millisecond deadline. A missing key or a value of 0 counts as expired,
 * otherwise the cache is expired once the current time passes the deadline. Keys and the image
 * index file are scoped by community id and language code. Clearing writes 0 to keys and deletes
 * image files listed in the index.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensaren.kirolbet.main.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CacheManager {

	/**
	 * Shared static handle, reassigned from PrefsUtils at the start of most methods.
	 */
	static SharedPreferences prefs;

	/**
	 * Updated only by isCompetitionCacheExpired, so it reflects the last competition checked.
	 */
	public static boolean cacheExpired = false;

	/**
	 * Zeroing the deadlines marks both caches expired for the current community and language.
	 * Other combinations are untouched.
	 */
	public static void clearCaches(Context context) {
		PrefsUtils.putLong("caducidadCompeticiones_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context), 0, context);
		PrefsUtils.putLong("menuData_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json", 0, context);
		clearImageCache(context);
	}


	public static boolean isExpired(String caducidadKey, Context context) {
		prefs = PrefsUtils.getPrefs(context);
		Long duracionCache = prefs.getLong(caducidadKey,0);
		if(duracionCache==0) return true;
		return System.currentTimeMillis()>duracionCache;
	}

	public static boolean isCompetitionCleanupExpired(Context context) {
		prefs = PrefsUtils.getPrefs(context);
		Long duracionCache = prefs.getLong("caducidadLimpiezaCompeticiones",0);
		if(duracionCache==0) return true;
		return System.currentTimeMillis()>duracionCache;
	}

	public static boolean isCompetitionCacheExpired(String id, Context context) {
	    prefs = PrefsUtils.getPrefs(context);
		// Key shape: "caducidad" + id + "_" + community + "_" + language, for example
		// "caducidad5_3_es".
		Long duracionCache = prefs.getLong("caducidad" + id + "_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context),0);
		Logger.logInfo("DecargaCompeti",""+duracionCache);
		if(duracionCache==0) {

			cacheExpired=true;
			return true;
		}
		if(System.currentTimeMillis()>duracionCache) {

			cacheExpired=true;
			return true;
		}
		cacheExpired=false;
		return false;
	}

	public static boolean hasImageCache(Context context) {
		// This is the same index file that readImageCacheIndex parses.
		File imageCache = new File(context.getFilesDir()+"/image_cache_"+PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context)+".json");
		return imageCache.exists();
	}


	public static void clearMarkersCache(Context context) {
		PrefsUtils.putLong("markers_" + PrefsUtils.getCommunityId(context), 0, context);
	}


	public static boolean isEntryExpired(String key, Context context) {
		long cacheUntil = PrefsUtils.getPrefs(context).getLong(key, 0);
		if(cacheUntil==0) return true;
		return System.currentTimeMillis()>cacheUntil;
	}

	public static String getCachedSubscription(Context context) {
		prefs = PrefsUtils.getPrefs(context);
		return prefs.getString("cachedSubsriptionHg", "");
	}

	private static void clearImageCache(Context context) {
		// The deadline is reset before the files go, so the cache counts as expired even if no
		// index file exists.
		PrefsUtils.putLong("image_cache_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context)+".json", 0, context);
        if (hasImageCache(context)) {
            JsonArray imageIndex = readImageCacheIndex(context);
            deleteCachedImages(imageIndex, context);
        }
	}

	/**
	 * Each entry needs a "UrlImagen" string. The local file name is the text after the last '/',
	 * so ".../img/logo.png" maps to "logo.png" in the app's files directory. Files already gone
	 * are skipped.
	 */
	public static void deleteCachedImages(JsonArray imageIndex, Context context) {
		for(int i=0; i<imageIndex.size(); i++) {
			JsonObject currentImage = (JsonObject)imageIndex.get(i);
			String imageUrl = currentImage.get("UrlImagen").getAsString();
			String localName = imageUrl.substring(imageUrl.lastIndexOf('/')+1);
			File localFile = context.getFileStreamPath(localName);
			Logger.logInfo("setImage", "anadida imagen => " + localName);
			if(localFile.exists()) localFile.delete();
		}

	}

	/**
	 * On a read error the stack trace is printed and an empty array is returned.
	 */
	public static JsonArray readImageCacheIndex(Context context) {
		Gson gsonParser = new Gson();
		JsonArray entries = new JsonArray();
		try (FileReader reader = new FileReader(context.getFilesDir()+"/image_cache_"+PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context)+".json")) {
			entries = gsonParser.fromJson(reader, JsonArray.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entries;
	}

	/**
	 * The value must be an absolute epoch-millisecond deadline, not a duration, because the expiry
	 * checks compare it to currentTimeMillis. apply writes to disk asynchronously, but readers of
	 * the same preferences see the new value at once.
	 */
	public static void setExpiry(String cache, long milis, Context context) {
		prefs = PrefsUtils.getPrefs(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(cache, milis);
		edit.apply();
	}

	public static void setCachedSubscription(String subscription, Context context) {
		prefs = PrefsUtils.getPrefs(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("cachedSubsriptionHg", subscription);
		edit.apply();
	}
}
