/*
 * Counts how many bonuses in a JSON array are active, using the stored freebetActive preference to
 * decide whether type-1 bonuses count at all.
 */
package com.fensaren.kirolbet.bonus;

import android.content.Context;

import com.fensaren.kirolbet.managers.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusCounter {

    public static int countActive(JSONArray arrayBonus, Context context){
        int bonus = 0;
        // Returns 0 for a null or empty array before the preference is read.
        if(arrayBonus == null || arrayBonus.length() == 0) return bonus;
        // Only the exact text "true" turns freebet counting on.
        boolean freebetEnabled = PrefsUtils.getString("freebetActive", context).equals("true");
        for(int i = 0; i < arrayBonus.length(); i++){
            try {
                JSONObject jsonBonus = arrayBonus.getJSONObject(i);
                int tipo = jsonBonus.optInt("TipoBono");
                int estado = jsonBonus.optInt("Estado", 0); //0 si es undefined;
                // A missing Estado counts as 0. For example, two entries with Estado 0, one of
                // type 1, give 2 when freebetActive is "true" and 1 otherwise.
                if(estado == 0){
                    if(tipo == 1){ //freebet
                        if(freebetEnabled) bonus++;
                    } else bonus++;
                }

            } catch (JSONException e) {
                // Caught per entry, so one bad entry is skipped and counting goes on with the
                // next.
                e.printStackTrace();
            }
        }
        return bonus;
    }
}
