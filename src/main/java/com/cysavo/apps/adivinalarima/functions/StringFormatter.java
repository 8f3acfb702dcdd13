package com.cysavo.apps.adivinalarima.functions;

import java.nio.charset.StandardCharsets;

/**
 * Text for the admin e-mails, passed through UTF-8 so accents and emoji reach the mail body as
 * written. Gives null for null.
 */
public class StringFormatter {

    public static String convertStringToUTF8(String texto) {
        if (texto == null) {
            return null;
        }
        return new String(texto.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}
