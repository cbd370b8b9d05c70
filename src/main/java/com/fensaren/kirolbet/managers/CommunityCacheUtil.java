/*
 * Looks up one community entry in the cached community.json file and returns its portal name,
 * host, licence text or warning text. getCommunityInfo reads the file, picks a finder by a numeric
 * type, and falls back to resource strings when the file is missing or the type is unknown. Each
 * finder scans the array in order and returns the first entry whose "Codigo" equals the code. The
 * portal-name and host finders also append each entry they scan to a shared static list.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Community;
import com.fensaren.kirolbet.main.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CommunityCacheUtil {

	/**
	 * Shared by every caller; findHost and findPortalName append to it, and nothing in this class
	 * clears it, so it grows with each lookup.
	 */
	static ArrayList<Community> communities = new ArrayList<Community>();

	/**
	 * Scans entries in order up to and including the match, so only those scanned entries are
	 * added to communities; with no match, all entries are added and the state host resource is
	 * returned.
	 */
	private static String findHost(JsonArray jsonArray, String code, Context context) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject o = (JsonObject) jsonArray.get(i);

			String codeSearched = o.get("Codigo").getAsString();
			String name = o.get("Nombre").getAsString();
			String host = o.get("Host").getAsString();
			boolean selected = false;
			communities.add(new Community(codeSearched, name, host, selected));

			if (codeSearched.equals(code)) {
				return host;
			}
		}
		return context.getString(R.string.hostEstatal);
	}

	private static String findPortalName(JsonArray jsonArray, String code, Context context) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject o = (JsonObject) jsonArray.get(i);

			String codeSearched = o.get("Codigo").getAsString();
			String url = o.get("URL").getAsString();
			// The portal name is nested by language, so entry.Idioma.<current language
			// code>.NombrePortal is read, and the Community is stored with that name and the "URL"
			// value as its host.
			String idioma = o.getAsJsonObject("Idioma").getAsJsonObject(LocaleManager.getLanguageCode(context)).get("NombrePortal").getAsString();
			boolean selected = false;
			communities.add(new Community(codeSearched, idioma, url, selected));

			if (codeSearched.equals(code)) {
				return idioma;
			}
		}
		return context.getString(R.string.nombreNacional);
	}

	public static boolean cacheExists(Context context) {
		// Same path that CommunityLoader.saveCache writes to, so this reports whether a community
		// download has ever been saved.
		File f = new File(context.getFilesDir() + "/community.json");

		Logger.logInfo("tester", "archivoCache : " + f.exists());
		return f.exists();
	}

	/**
	 * Type selects the field: 1 portal name, 2 host, 3 licence text, 4 warning text; any other
	 * type, or no cache file, gives the national-name resource. For example, type 2 with a code
	 * absent from the file returns the state host resource.
	 */
	public static String getCommunityInfo(String code, int type, Context context) {
		String resultado;
		Gson gson = new Gson();

		JsonArray jsonArray = null;
		if (cacheExists(context)) {
			try (FileReader reader = new FileReader(context.getFilesDir() + "/community.json")) {
				jsonArray = gson.fromJson(reader, JsonArray.class);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (type == 1) {
				resultado = findPortalName(jsonArray, code, context);
			} else if (type == 2) {
				resultado = findHost(jsonArray, code, context);
			} else if (type == 3) {
				resultado = findLicenseText(jsonArray, code, context);
			} else if (type == 4) {
				resultado = findWarningText(jsonArray, code, context);
			} else {
				resultado = context.getString(R.string.nombreNacional);
			}
		} else {
			resultado = context.getString(R.string.nombreNacional);
		}

		return resultado;
	}

	/**
	 * Reads entry.Idioma.<language>.TextoLicencia; a value Gson cannot return as a string raises
	 * UnsupportedOperationException, which ends the scan and yields "", the same result as no
	 * match.
	 */
	private static String findLicenseText(JsonArray jsonArray, String code, Context context) {
		try {

			for (int i = 0; i < jsonArray.size(); i++) {
				JsonObject o = (JsonObject) jsonArray.get(i);

				String codeSearched = o.get("Codigo").getAsString();
				String textLisense = o.getAsJsonObject("Idioma").getAsJsonObject(LocaleManager.getLanguageCode(context)).get("TextoLicencia").getAsString();

				if (codeSearched.equals(code)) {
					return textLisense;
				}
			}
		} catch (UnsupportedOperationException e) {
		}
		return "";

	}

	/**
	 * Same scan as findLicenseText but for TextoAviso; no match returns "".
	 */
	private static String findWarningText(JsonArray jsonArray, String code, Context context) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject o = (JsonObject) jsonArray.get(i);

			String codeSearched = o.get("Codigo").getAsString();
			String textWarning = o.getAsJsonObject("Idioma").getAsJsonObject(LocaleManager.getLanguageCode(context)).get("TextoAviso").getAsString();

			if (codeSearched.equals(code)) {
				return textWarning;
			}
		}
		return "";

	}

}
