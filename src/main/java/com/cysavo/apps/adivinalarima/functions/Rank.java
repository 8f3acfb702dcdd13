package com.cysavo.apps.adivinalarima.functions;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rank image name for a number of completed levels, by the rule the game screen uses: Remote
 * Config "Ranks" is a JSON array ordered by ascending totales, and a player holds rank i while
 * totales[i] <= levels < totales[i + 1], or the last rank at or above its totales. A count below
 * the first totales (0 levels, for instance) gets the first rank. The image is
 * "rg_" + rango with spaces as underscores; "" when "Ranks" holds no rank.
 */
public class Rank {

    public static String getRango(int niveles_completados) {
        String rango = null;
        try {
            JSONArray json = new JSONArray(FirebaseRemoteConfig.getInstance().getString("Ranks"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject ranks = json.getJSONObject(i);
                if (rango == null || niveles_completados >= ConvertStringToInt.StringToInt(ranks.getString("totales"))) {
                    rango = ranks.getString("rango");
                } else {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (rango == null) {
            return "";
        }
        return "rg_" + rango.replace(" ", "_");
    }
}
