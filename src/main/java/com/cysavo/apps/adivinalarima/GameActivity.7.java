package com.cysavo.apps.adivinalarima;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.safedk.android.internal.special.SpecialsBridge;
import com.safedk.android.utils.Logger;

import cz.msebera.android.httpclient.Header;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.droidsonroids.gif.GifImageView;

public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {

    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SharedPreferences.Editor editor;
    private TextView txtMonedas, txtCoronas;
    private GifImageView  vinyl_gif;
    private ImageView vinyl_img, play_music, pause_music;
    private FragmentManager manager;
    private Fragment prev;
    private ShopDialog shopDialog;
    private boolean incorrecto_tiempo = false;
    private int categoria;
    private String mc_nivel;
    private long mLastClickTime = 0;
    private String[] niveles_completados;
    private int nivelActual;
    private MediaPlayer audioRima;
    private MediaPlayer audioRimaCompletado;
    private RecyclerAnswersAdapter recyclerAnswersAdapter;
    private TextView txtNumberProgress;
    private boolean nivel_completado = false;
    private char[] user_submit_answer;
    private String correct_answer;
    private MaxAdView adViewBanner;
    private MaxInterstitialAd interstitialAd;
    private Dialog dialogWrong, dialogValorar;
    private boolean poder_pulsar = false;
    private int nivel_de_volumen;
    private boolean audio_pause = false;
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    private String NivelesCompletados;
    private List<String> Completados;
    ArrayList<String> Niveles_Completados;
    private int monedas_pista_revelar_respuesta;

    /**
     * Loads level n only once the music volume reaches nivel_de_volumen. Otherwise it shows a
     * dialog whose retry button moves on to ComprobarVolumen2.
     */
    public void ComprobarVolumen(int n) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume < nivel_de_volumen) {
            AlertDialog.Builder ajustes = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            ajustes.setMessage(R.string.dialog_volumen)
                    .setPositiveButton(R.string.btn_reintentar, (dialog, which) -> ComprobarVolumen2(n)).show();
        } else {
            nivelActual = n;
            CargarDatosNivel();
        }
    }

    /**
     * Retry loop with the second message. It keeps calling itself from its own button until the
     * volume is high enough, and only then loads the level.
     */
    public void ComprobarVolumen2(int n) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume < nivel_de_volumen) {
            AlertDialog.Builder ajustes = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            ajustes.setMessage(R.string.dialog_volumen_2)
                    .setPositiveButton(R.string.btn_reintentar, (dialog, which) -> ComprobarVolumen2(n)).show();
        } else {
            nivelActual = n;
            CargarDatosNivel();
        }
    }

    /**
     * Picks the next playable level at or after n and loads it. It calls itself to skip completed
     * or locked levels, and past the last level it wraps to level 1. With every level completed it
     * ends the category instead of loading one.
     */
    void SiguienteNivel(int n) {

        releaseAudioRima();
        releaseAudioRimaCompletado();

        if ((NivelesCompletados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, null)) != null) {
            niveles_completados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, "").split(",");
            Completados = Arrays.asList(niveles_completados);
            Niveles_Completados = new ArrayList<>(Completados);
        }

        // The level count comes from preferences. If no count is stored, 0 makes any n > 0 wrap
        // straight back to 1.
        int NumeroDeNiveles = preferences.getInt("numero_niveles_" + categoria, 0);

        if (n > NumeroDeNiveles) {
            SiguienteNivel(1);
        } else {
            if (NumeroDeNiveles == Niveles_Completados.size()) {
                CategoriaCompletada();
            } else {
                boolean repetido = false;

                for (int i = 0; i < Niveles_Completados.size(); i++) {
                    if (n == ConvertStringToInt.StringToInt(Niveles_Completados.get(i))) {
                        repetido = true;
                    }
                }

                if (repetido) {
                    SiguienteNivel(n + 1);
                } else {
                    // Integer division. For example, 20 levels give 6, so i runs 0..6 and covers
                    // completed counts up to 20.
                    int repeticiones = Math.round(NumeroDeNiveles / 3);
                    for (int i = 0; i <= repeticiones; i++) {

                        // Each block of three completed levels opens three more; levels past the limit need to be unlocked
                        if (Niveles_Completados.size() == (i * 3) || Niveles_Completados.size() == (i * 3 + 1) || Niveles_Completados.size() == (i * 3 + 2)) {
                            // The limit grows by three per block of three completed levels. For
                            // example, 4 completed gives i = 1 and limite = 10, so levels 1..9 are
                            // open and 10 onward need the per-level unlock flag.
                            int limite = (i * 3) + 7;
                            if (n >= limite) {
                                if (preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false)) {
                                    ComprobarVolumen(n);
                                } else {
                                    SiguienteNivel(n + 1);
                                }
                            } else {
                                ComprobarVolumen(n);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Shows the wrong-answer popup with retry and reveal options. The GET request is
     * fire-and-forget, and its success and failure are both ignored.
     */
    public void RespuestaIncorrecta() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://quiz-site.example/admin/json.php?nivinc=1";

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
        // Dismisses any earlier popup first, so only one wrong-answer dialog is ever on screen.
        if (dialogWrong != null && dialogWrong.isShowing()) {
            dialogWrong.dismiss();
        }

        SoundPoolManager.Reproducir("incorrecto");

        if (audioRima != null && audioRima.isPlaying()) {
            audioRima.pause();
            vinyl_img.setVisibility(View.VISIBLE);
            vinyl_gif.setVisibility(View.GONE);
            play_music.setVisibility(View.VISIBLE);
        }

        dialogWrong = new Dialog(this);
        dialogWrong.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWrong.setContentView(R.layout.popup_respuesta_incorrecta);
        dialogWrong.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not cancelable, so the user must choose retry or reveal.
        dialogWrong.setCancelable(false);

        ConstraintLayout reintentar = dialogWrong.findViewById(R.id.reintentar);
        ConstraintLayout revelar_la_respuesta = dialogWrong.findViewById(R.id.revelar_la_respuesta);

        reintentar.setOnClickListener(v -> {
            // A 250 ms debounce. mLastClickTime is shared with the other buttons, so a quick tap
            // on any of them blocks this one.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");

            dialogWrong.dismiss();

        });

        revelar_la_respuesta.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");

            // With too few coins the shop opens instead. Its listener removes the shop fragment
            // and refreshes the coin label.
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_revelar_respuesta) {
                if (!shopDialog.isAdded()) {
                    shopDialog.show(manager, "ShopDialog");
                }
                shopDialog.setMyCustomListener(() -> {
                    prev = manager.findFragmentByTag("ShopDialog");
                    if (prev != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }

                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));

                });
            } else {

                int monedasRestantes = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_revelar_respuesta;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_revelar_respuesta;
                int PistasUtilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;

                // Spent coins are staged here but written with the other values at apply() below.
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);

                // The remote coin totals are updated only for a signed-in user. Local preferences
                // are always updated.
                if (user != null) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas));
                    ref.setValue(monedasRestantes);
                    DatabaseReference ref2 = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas));
                    ref2.setValue(monedasGastadas);
                }

                editor.putInt(getString(R.string.db_us_monedas), monedasRestantes);
                // The hint flag is stored per category and level.
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), PistasUtilizadas);
                editor.apply();

                RevelarRespuesta();

                ActualizarMonedas();

                dialogWrong.dismiss();
            }
        });

        Window window = dialogWrong.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (dialogWrong != null && !dialogWrong.isShowing()) {
            dialogWrong.show();
        }
    }

    /**
     * True while a network is connected or connecting, false when there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the listener only fires while the activity
        // is in the foreground.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(listener);
        txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
        txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));

        if (preferences.getBoolean("verificando_compra", false)) {
            ProgressDialog2();
        }

        // A rating dialog still showing on return is taken to mean the user came back from it, so
        // it is closed and the next level loads.
        if (dialogValorar != null && dialogValorar.isShowing()) {
            dialogValorar.dismiss();
            SiguienteNivel(nivelActual + 1);
        }

        if (audioRima != null && !audioRima.isPlaying()) {
            // Resumes only audio that one of the screen's own actions paused by setting
            // audio_pause.
            if (audio_pause) {
                audioRima.start();
                vinyl_img.setVisibility(View.GONE);
                vinyl_gif.setVisibility(View.VISIBLE);
                play_music.setVisibility(View.GONE);
                pause_music.setVisibility(View.VISIBLE);
            }
        }

    }

    public void ToastEsperar() {
        Toast.makeText(getApplicationContext(), "Espera a que termine el audio para pulsar...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares the level name and a help link through WhatsApp. Dashes become spaces and the name is
     * upper-cased, so "mi-rima" becomes "MI RIMA", which replaces "XXX" in the template.
     */
    public void PedirAyuda() {
        String url_imagen = URLayuda(categoria, nivelActual);
        String txt_a_compartir = mc_nivel;
        String clean = txt_a_compartir.replace("-", " ").toUpperCase(Locale.ROOT);
        String cambio_nombre = getString(R.string.texto_ayuda_whatsapp).replace("XXX", clean);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Limits the share to the WhatsApp package. If that app is not installed, the start throws
        // ActivityNotFoundException, which the catch turns into a toast.
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, cambio_nombre + url_imagen);
        try {
            GameActivity.safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, Intent.createChooser(sendIntent, "Compartir con"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No tienes WhatsApp instalado en tu dispositivo.", Toast.LENGTH_SHORT).show();
        }

        if (audioRima != null && audioRima.isPlaying()) {
            audioRima.pause();
            audio_pause = true;
            vinyl_img.setVisibility(View.VISIBLE);
            vinyl_gif.setVisibility(View.GONE);
            play_music.setVisibility(View.VISIBLE);
        }
    }

    public void ComprobarRespuesta() {

        // Arrays.toString gives "[a, \0]", which encodes as "%5Ba%2C+%00%5D". An empty '\0' slot
        // always produces "%00" followed by "%2C" or "%5D", so "%00%" means a slot is unfilled. A
        // slot holding a space encodes as "+" right after the "+" of ", ", so "++" also counts as
        // unfilled.
        String url = null;
        try {
            url = URLEncoder.encode(Arrays.toString(user_submit_answer), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only check once every slot of the answer has been filled
        if (!url.contains("%00%") && !url.contains("++")) {
            StringBuilder builder = new StringBuilder();
            for (char answer : user_submit_answer)
                builder.append(answer);
            if (builder.toString().equalsIgnoreCase(correct_answer)) {
                // Resets every slot to '\0' so the next level starts with an empty answer of the
                // right length.
                user_submit_answer = new char[correct_answer.length()];
                RespuestaCorrecta("no");
            } else if (String.valueOf(txtNumberProgress.getText()).equals("0")) {
                RespuestaIncorrecta();
                incorrecto_tiempo = true;
            } else {
                SoundPoolManager.Reproducir("incorrecto");
                incorrecto_tiempo = true;
                recyclerAnswersAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once the level is done, back leaves straight away after the debounce. Otherwise it
        // pauses the audio and asks for confirmation.
        if (nivel_completado) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            finish();
        } else {

            SoundPoolManager.Reproducir("clic_sonido");

            // Guardar estado de pausa del audio por si se pulsa botón para volver.
            if (audioRima != null && audioRima.isPlaying()) {
                audioRima.pause();
                audio_pause = true;
                vinyl_img.setVisibility(View.VISIBLE);
                vinyl_gif.setVisibility(View.GONE);
                play_music.setVisibility(View.VISIBLE);
            }

            AlertDialog.Builder ajustes = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            ajustes.setMessage(R.string.dialogo_salir_juego)
                    .setCancelable(false)
                    .setPositiveButton(R.string.salir_si_juego, (dialog, which) -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        releaseAudioRima();
                        finish();
                    }).setNegativeButton(R.string.salir_no_juego, (dialogInterface, i) -> {
                SoundPoolManager.Reproducir("clic_sonido");
                // On staying in the level, playback restarts only while poder_pulsar is false.
                if (!poder_pulsar) {
                    vinyl_img.setVisibility(View.GONE);
                    vinyl_gif.setVisibility(View.VISIBLE);
                    play_music.setVisibility(View.GONE);
                    if (audioRima != null) {
                        audioRima.start();
                    }
                }
            }).show();
        }
    }

    // Builds a help link with the category and level mixed among random characters
    String URLayuda(int categoria, int nivel) {
        Random random = new Random();
        String url_imagen_original = "https://quiz-site.example";
        String random_categoria = "0123456789";
        // Each letter alphabet has 25 characters, so nextInt(25) reaches every index.
        String random_nivel = "abcdefghijklmnopqrstuvxyz";
        String random_nivel2 = "abcdefghijklmnopqrstuvxyz";
        String random_nivel3 = "abcdefghijklmnopqrstuvxyz";
        String random_cat = "ABCDEFGHIJKLMNOPQRSTUVXYZ";
        String random_barra = "ABCDEFGHIJKLMNOPQRSTUVXYZ";

        StringBuilder sb_n = new StringBuilder();
        sb_n.append(url_imagen_original);

        sb_n.append("/");
        char one = random_nivel.charAt(random.nextInt(25));
        String one_s = String.valueOf(one);
        sb_n.append(one_s);

        char two = random_categoria.charAt(random.nextInt(10));
        String two_s = String.valueOf(two);
        sb_n.append(two_s);

        char three = random_cat.charAt(random.nextInt(25));
        String three_s = String.valueOf(three);
        sb_n.append(three_s);

        sb_n.append(categoria);

        char six = random_barra.charAt(random.nextInt(25));
        String six_s = String.valueOf(six);
        sb_n.append(six_s);

        char four = random_categoria.charAt(random.nextInt(10));
        String four_s = String.valueOf(four);
        sb_n.append(four_s);

        char five = random_nivel2.charAt(random.nextInt(25));
        String five_s = String.valueOf(five);
        sb_n.append(five_s);

        sb_n.append(nivel);

        char seven = random_nivel3.charAt(random.nextInt(25));
        String seven_s = String.valueOf(seven);
        sb_n.append(seven_s);

        sb_n.append("_");

        char eight = random_categoria.charAt(random.nextInt(10));
        String eight_s = String.valueOf(eight);
        sb_n.append(eight_s);

        char nine = random_categoria.charAt(random.nextInt(10));
        String nine_s = String.valueOf(nine);
        sb_n.append(nine_s);

        sb_n.append("/");
        return sb_n.toString();
    }

    @Override
    protected void onDestroy() {
        // Audio and the banner are released before super.onDestroy(). Auto-refresh is stopped
        // before the banner is destroyed.
        releaseAudioRima();
        releaseAudioRimaCompletado();
        adViewBanner.stopAutoRefresh();
        SpecialsBridge.maxAdViewDestroy(adViewBanner);
        adViewBanner = null;
        interstitialAd = null;
        super.onDestroy();
    }

    /**
     * Stops playback only if the player is playing, then releases it. Setting the field to null
     * turns repeated calls into no-ops. Any exception is printed and swallowed.
     */
    private void releaseAudioRima() {
        try {
            if (audioRima != null) {
                if (audioRima.isPlaying()) {
                    audioRima.stop();
                }
                audioRima.release();
                audioRima = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseAudioRimaCompletado() {
        try {
            if (audioRimaCompletado != null) {
                if (audioRimaCompletado.isPlaying()) {
                    audioRimaCompletado.stop();
                }
                audioRimaCompletado.release();
                audioRimaCompletado = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
    }

    /**
     * Holds the single choice button of each answer item.
     */
    public static class AnswersAdapterHolder extends RecyclerView.ViewHolder {
        Button button;

        public AnswersAdapterHolder(@NonNull View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.choiceItem);
        }
    }

    /**
     * Logs the call, then starts the activity. A null intent returns without starting anything.
     */
    public static void safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(GameActivity gameActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {return;}
        gameActivity.startActivity(intent);
    }

    public static void safedk_GameActivity_startActivity_9e0593fb207d3282288ca696188e02c0(GameActivity gameActivity, Intent intent, Bundle bundle) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/GameActivity;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null) {return;}
        gameActivity.startActivity(intent,bundle);
    }
}
