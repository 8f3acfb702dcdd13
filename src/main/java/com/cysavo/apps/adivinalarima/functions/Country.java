package com.cysavo.apps.adivinalarima.functions;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The player's country as a lowercase ISO code, which names the flag image (banderas/<code>).
 * It tries the SIM, then the mobile network, then the device locale; "ot" when none gives one.
 */
public class Country {

    public static String getPais(Context context) {
        String pais = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            pais = tm.getSimCountryIso();
            if (pais == null || pais.length() != 2) {
                pais = tm.getNetworkCountryIso();
            }
        }
        if (pais == null || pais.length() != 2) {
            pais = Locale.getDefault().getCountry();
        }
        if (pais == null || pais.length() != 2) {
            return "ot";
        }
        return pais.toLowerCase(Locale.ROOT);
    }
}
