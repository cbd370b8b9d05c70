/*
 * Gson binding for config JSON: a sport list array and a language map read from the key
 * "languageList".
 */
package com.fensaren.kirolbet.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class ConfigData {
	@SerializedName("sportList")
	public JsonArray sportList;
	@SerializedName("languageList")
	public JsonObject listaIdiomas;
}
