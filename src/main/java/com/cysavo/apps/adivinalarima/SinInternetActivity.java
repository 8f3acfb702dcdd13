/*
 * Full-screen screen with a retry button that restarts the app from SplashActivity and closes
 * every activity in the task; pressing back asks for confirmation before quitting.
 */
package com.cysavo.apps.adivinalarima;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SinInternetActivity extends AppCompatActivity {
    Button reintentar;
    SharedPreferences preferences;
    /**
     * Uptime in milliseconds of the last accepted retry tap; starting at zero lets the first tap
     * through.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_no_internet_connection);

        reintentar = findViewById(R.id.boton_reintentar);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Sounds must be loaded before Reproducir is used in the handlers below.
        SoundPoolManager.Instanciar(this);

        // Taps less than 250 ms after the last accepted one are dropped, so a double tap starts
        // SplashActivity only once.
        reintentar.setOnClickListener(view -> {
            // Evitar doble clic
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SoundPoolManager.Reproducir("clic_sonido");

            startActivity(new Intent(SinInternetActivity.this, SplashActivity.class));
            finishAffinity();
        });
    }

    @Override
    public void onBackPressed() {
        SoundPoolManager.Reproducir("clic_sonido");

        // The dialog cannot be dismissed by tapping outside it or pressing back; yes closes every
        // activity in the task, while no only plays the click.
        new AlertDialog.Builder(SinInternetActivity.this, R.style.AlertDialogStyle)
                .setMessage(R.string.dialogo_salir)
                .setCancelable(false)
                .setPositiveButton(R.string.salir_si, (dialog, which) -> {
                    SoundPoolManager.Reproducir("clic_sonido");

                    finishAffinity();
                })
                .setNegativeButton(R.string.salir_no, (dialog, which) -> SoundPoolManager.Reproducir("clic_sonido"))
                .show();
    }
}
