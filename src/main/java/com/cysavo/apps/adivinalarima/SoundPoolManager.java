/*
 * Keeps one static SoundPool with five short sounds loaded at creation and plays them by name
 * while the sonidos preference allows it. Instanciar must run before Reproducir, because
 * preferences is only set there. Limpiar releases the pool and lets the next Instanciar load
 * everything again.
 */
package com.cysavo.apps.adivinalarima;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class SoundPoolManager {
    private final static String TAG = "SoundPoolManager";
    private static SoundPoolManager instance;
    private static SoundPool soundPool;
    private static SharedPreferences preferences;
    /**
     * Sound IDs returned by SoundPool.load, which Reproducir uses to pick what to play.
     */
    private static int clic_sonido, correcto, error, teclado, sumar_monedas;

    private SoundPoolManager(Context context) {
        initSound();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        clic_sonido = soundPool.load(context, R.raw.clic_arriba, 1);
        sumar_monedas = soundPool.load(context, R.raw.win_coins, 1);
        teclado = soundPool.load(context, R.raw.clic_abajo, 1);
        correcto = soundPool.load(context, R.raw.correcto, 1);
        error = soundPool.load(context, R.raw.error, 1);
    }

    /**
     * Only the first call builds the pool; later calls keep the sounds loaded with the earlier
     * context.
     */
    public static void Instanciar(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context);
        }
    }

    @SuppressWarnings("deprecation")
    private void initSound(){
        // Both branches allow at most six sounds at the same time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)  // Cuantos sonidos se reproducen a la vez como máximo
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Sound is on unless the sonidos preference is false. After Limpiar the pool is null, so the
     * call logs and returns. Unknown names play nothing, and incorrecto maps to the error sound.
     */
    public static void Reproducir(String sonido) {
        if (preferences.getBoolean("sonidos", true)) {
            if(soundPool == null){
                Log.e(TAG, "SoundPool is null, this should not happened!");
                return;
            }

            switch (sonido) {
                case "clic_sonido":
                    // Full volume on both channels, priority 1, no loop, normal rate.
                    soundPool.play(clic_sonido, 1, 1, 1, 0, 1);
                    break;
                case "sumar_monedas":
                    soundPool.play(sumar_monedas, 1, 1, 1, 0, 1);
                    break;
                case "correcto":
                    soundPool.play(correcto, 1, 1, 1, 0, 1);
                    break;
                case "incorrecto":
                    soundPool.play(error, 1, 1, 1, 0, 1);
                    break;
                case "teclado":
                    soundPool.play(teclado, 1, 1, 1, 0, 1);
                    break;
            }
        }
    }

    /**
     * Clears instance as well, so a later Instanciar reloads the sounds; preferences stays set.
     */
    public static void Limpiar() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            instance = null;
        }
    }
}
