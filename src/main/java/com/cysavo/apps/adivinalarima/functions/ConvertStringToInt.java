package com.cysavo.apps.adivinalarima.functions;

/**
 * Turns the text of a stored number into an int. Callers pass String.valueOf of database values,
 * pieces of comma lists and label texts, so null, "", "null" and anything that is no number give 0.
 * A decimal text such as "3.0" gives its whole part.
 */
public class ConvertStringToInt {

    public static int StringToInt(String texto) {
        if (texto == null) {
            return 0;
        }
        texto = texto.trim();
        try {
            return Integer.parseInt(texto);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(texto);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
