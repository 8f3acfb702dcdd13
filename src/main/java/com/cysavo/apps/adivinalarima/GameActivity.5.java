package com.cysavo.apps.adivinalarima;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.dialogs.AchievementsDialog;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Hosts a single level and its completion screen, and registers itself as the listener for
 * AppLovin MAX ads.
 */
public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {

    private TextView txtCoronas, txtMonedas, txtNumberProgress;
    private ValueAnimator animar_monedas;
    private CountDownTimer CuentaAtras;
    private ConstraintLayout cl_juego, cl_completado;
    private boolean nivel_completado = false;
    private String OriginalAnswer, mc_nivel, audio_nivel, video_nivel;
    private int monedas_completar_nivel, nivelActual, coronas_conseguidas, milisegundos_contador_nivel;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private int clics_anuncio, clics_sin_anuncios, clics_valorar, n_clics_anuncios, n_clics_sin_anuncios, n_clics_valorar, categoria;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private LinearLayout cl_flecha, cl_casa, btn_settings, cl_perfil, btn_perfil, cl_flecha_completado;
    private Dialog dialogValorar, dialogSinAnuncios;
    private MediaPlayer audioRima, audioRimaCompletado;
    private ImageView vinyl_img, play_music, pause_music, nc_img_vinilo, nc_btn_play, nc_btn_pause;
    private GifImageView nc_gif_vinilo, vinyl_gif;
    private String slug_categoria, logro;
    private LinearLayout nc_multiplicar_monedas;
    private MaxRewardedAd rewardedAd;
    private Dialog dialogoRangoConseguido;
    /**
     * Captured when the activity is created, so a sign-in that happens later is not seen here and
     * the Firebase mirror is skipped.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private ProfileDialog profileDialog;
    private Fragment prev;
    private FragmentManager manager;
    private AchievementsDialog achievementsDialog;
    /**
     * Shared timestamp for the 250 ms tap debounce used by every button in this activity.
     */
    private long mLastClickTime = 0;
    private MaxInterstitialAd interstitialAd;
    /**
     * Read once when the activity is created. A session that crosses a month boundary keeps adding
     * crowns to the month it started in.
     */
    private final int mes_actual = Calendar.getInstance().get(Calendar.MONTH);

    /**
     * Ends the current level as solved. It switches to the completion panel, stops the rhyme audio
     * and the countdown, and scores crowns. It then stores the totals in preferences, mirrors them
     * to Firebase when a user is signed in and reports the level to the stats endpoint. Finally it
     * wires every control of the completion screen.
     */
    public void RespuestaCorrecta(String anuncio) {
        nivel_completado = true;
        cl_juego.setVisibility(View.GONE);
        cl_completado.setVisibility(View.VISIBLE);
        if (audioRima != null) {
            vinyl_img.setVisibility(View.VISIBLE);
            vinyl_gif.setVisibility(View.GONE);
            play_music.setVisibility(View.VISIBLE);
            releaseAudioRima();
        }

        SoundPoolManager.Reproducir("correcto");

        if (CuentaAtras != null) {
            CuentaAtras.cancel();
        }
        // progreso is parsed from the on-screen countdown text and must be read after the timer is
        // cancelled, so it no longer changes.
        int progreso = ConvertStringToInt.StringToInt(String.valueOf(txtNumberProgress.getText()));
        // anuncio must not be null. Only the exact string "si" takes this branch, and that
        // completion earns no crowns.
        if (anuncio.equals("si")) {
            coronas_conseguidas = 0;
        } else {
            // Crowns by the remaining count: 20 or more gives 6, 15-19 gives 5, 10-14 gives 4, 5-9
            // gives 3, 1-4 gives 2 and 0 gives 1. A negative value matches no branch and keeps the
            // previous coronas_conseguidas.
            if (progreso >= 20) {
                coronas_conseguidas = 6;
            } else if (progreso >= 15) {
                coronas_conseguidas = 5;
            } else if (progreso >= 10) {
                coronas_conseguidas = 4;
            } else if (progreso >= 5) {
                coronas_conseguidas = 3;
            } else if (progreso >= 1) {
                coronas_conseguidas = 2;
            } else if (progreso == 0) {
                coronas_conseguidas = 1;
            }
        }
        // Per-achievement completion counter. Its key is the general key plus "_" and logro.
        int dbus_nivelcompletado_porlogro = preferences.getInt(getString(R.string.db_us_niveles_completados) + "_" + logro, 0);
        editor.putInt(getString(R.string.db_us_niveles_completados) + "_" + logro, ++dbus_nivelcompletado_porlogro);
        // Progress and crowns are kept per category as two parallel comma-separated strings, one
        // entry per completion. For example, after levels 3 and 4 with 6 and 2 crowns they read
        // "3,4" and "6,2". Both get a new entry every time this runs, so their order must stay
        // matched.
        String progreso_categoria = preferences.getString(getString(R.string.pref_progreso)  + "_" + categoria, null);
        if (progreso_categoria != null) {
            editor.putString(getString(R.string.pref_progreso) + "_" +  categoria, progreso_categoria + "," + nivelActual);
        } else {
            editor.putString(getString(R.string.pref_progreso) + "_" + categoria, String.valueOf(nivelActual));
        }
        String coronas_categoria = preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, null);
        if (coronas_categoria != null) {
            editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, coronas_categoria + "," + coronas_conseguidas);
        } else {
            editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, String.valueOf(coronas_conseguidas));
        }
        int monedas_totales = preferences.getInt(getString(R.string.db_us_monedas), 0) + monedas_completar_nivel;
        editor.putInt(getString(R.string.db_us_monedas), monedas_totales);

        int coronas_totales = preferences.getInt(getString(R.string.db_us_coronas), 0) + coronas_conseguidas;
        editor.putInt(getString(R.string.db_us_coronas), coronas_totales);

        // The monthly crown key appends Calendar.MONTH, which is 0-based: January uses
        // db_us_coronas + "0" and December uses + "11".
        int coronas_mes = preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0) + coronas_conseguidas;
        editor.putInt(getString(R.string.db_us_coronas) + mes_actual, coronas_mes);

        int dbus_niveles_completados_totales = preferences.getInt(getString(R.string.db_us_niveles_completados), 0);
        dbus_niveles_completados_totales++;
        editor.putInt(getString(R.string.db_us_niveles_completados), dbus_niveles_completados_totales);
        // The hint flag key has no separator between the prefix and the category: "pista_usada" +
        // categoria + "_" + nivel.
        if (preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false)) {
            int dbus_niveles_completados = preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0);
            dbus_niveles_completados++;
            editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), dbus_niveles_completados);
        } else {
            int dbus_niveles_completados = preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0);
            dbus_niveles_completados++;
            editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), dbus_niveles_completados);
        }
        // Local seconds for this level are the whole elapsed seconds minus one, minus the value
        // read into progreso. For example, 30000 ms with 12 left adds 30 - 1 - 12 = 17 to the
        // stored total.
        int segundos_nivel_db_us = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel) - 1)) - progreso;
        int segundostotales = preferences.getInt(getString(R.string.db_us_segundos_totales), 0) + segundos_nivel_db_us;
        editor.putInt(getString(R.string.db_us_segundos_totales), segundostotales);
        // The Firebase writes and the counter animations below read these totals back from
        // preferences, so the edits must be applied first. commit() also writes them to disk
        // synchronously.
        editor.apply();
        editor.commit();

        // The Firebase mirror writes under two trees: db_pr_progress/<uid>/<categoria> for the
        // progress and crown lists, and db_us_users/<uid> for the counters.
        if (user != null) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());
            DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid());
            mDatabase2.child(getString(R.string.db_us_niveles_completados)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados), 0));
            if (preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false)) {
                mDatabase2.child(getString(R.string.db_us_niveles_completados_conpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0));
            } else {
                mDatabase2.child(getString(R.string.db_us_niveles_completados_sinpistas)).setValue((preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0)));

            }
            mDatabase2.child(getString(R.string.db_us_niveles_completados) + "_" + logro).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados)  + "_" + logro, 0));

            mDatabase2.child(getString(R.string.db_us_monedas)).setValue(preferences.getInt(getString(R.string.db_us_monedas), 0));
            mDatabase.child(String.valueOf(categoria)).child(getString(R.string.db_pr_niveles_completados)).setValue(preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, ""));
            mDatabase.child(String.valueOf(categoria)).child(getString(R.string.db_pr_coronas_conseguidas)).setValue(preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, null));

            mDatabase2.child(getString(R.string.db_us_coronas)).setValue(preferences.getInt(getString(R.string.db_us_coronas), 0));
            mDatabase2.child(getString(R.string.db_us_coronas) + mes_actual).setValue(preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0));

            int segundos_nivel = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel))) - progreso;
            int segundostotales_para_db = preferences.getInt(getString(R.string.db_us_segundos_totales), 0) + segundos_nivel;
            mDatabase2.child(getString(R.string.db_us_segundos_totales)).setValue(segundostotales_para_db);
        }

        // The seconds sent to the stats endpoint skip the -1 used for the local total. For
        // example, 30000 ms with 12 left sends 18.
        int segundos_admin = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel))) - progreso;
        String pistas_usadas = preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false) ? "&nivconp=1" : "&nivsinp=1";
        // Fire-and-forget statistics request. The response and any failure are ignored, so the
        // completion screen never waits on it. moncon and monju both carry the coins for this
        // level.
        String url = "https://api.example/admin/json.php?moncon=" + monedas_completar_nivel + "&monju=" + monedas_completar_nivel + pistas_usadas + "&nicom=" + slug_categoria + "&nivcor=" + coronas_conseguidas + "&nivseg=" + (segundos_admin);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

        TextView nc_monedas_ganadas = findViewById(R.id.nc_monedas_ganadas);
        nc_monedas_ganadas.setText(String.valueOf(monedas_completar_nivel));

        // Animates from the displayed value to the stored total over 2000 ms. The header texts
        // must hold plain integers, or Integer.parseInt throws NumberFormatException.
        animar_monedas = ValueAnimator.ofInt(Integer.parseInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
        animar_monedas.setDuration(2000);
        animar_monedas.addUpdateListener((ValueAnimator.AnimatorUpdateListener) animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
        animar_monedas.start();

        ValueAnimator animar_coronas = ValueAnimator.ofInt(Integer.parseInt((String) txtCoronas.getText()), preferences.getInt(getString(R.string.db_us_coronas), 0));
        animar_coronas.setDuration(2000);
        animar_coronas.addUpdateListener((ValueAnimator.AnimatorUpdateListener) animation -> txtCoronas.setText(animation.getAnimatedValue().toString()));
        animar_coronas.start();

        // The completion panel swaps the in-game arrow, settings and profile buttons for their
        // completion-screen versions.
        cl_flecha.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.VISIBLE);
        cl_flecha_completado.setOnClickListener(v -> {
            // All buttons on this screen share mLastClickTime. A tap on any of them blocks every
            // other one for 250 ms.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            finish();
        });

        btn_settings.setVisibility(View.GONE);
        cl_casa.setVisibility(View.VISIBLE);
        cl_casa.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            Intent juego = new Intent(this, MainActivity.class);
            // Scene transition options exist only from Lollipop on. Older versions start
            // MainActivity without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
                safedk_GameActivity_startActivity_9e0593fb207d3282288ca696188e02c0(this, juego, options.toBundle());
            } else {
                safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, juego);
            }
            finish();
        });

        btn_perfil.setVisibility(View.GONE);
        cl_perfil.setVisibility(View.VISIBLE);
        cl_perfil.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // A DialogFragment that is already added cannot be shown again, so a repeated tap is
            // ignored.
            if (!profileDialog.isAdded()) {
                profileDialog.show(manager, "ProfileDialog");
            }
            // Any playing audio is paused before the profile opens, and the vinyl and play/pause
            // views are set back to the stopped state.
            if (audioRimaCompletado != null && audioRimaCompletado.isPlaying()) {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                nc_btn_pause.setVisibility(View.GONE);
                audioRimaCompletado.pause();
            }
            if (audioRima != null && audioRima.isPlaying()) {
                vinyl_img.setVisibility(View.VISIBLE);
                vinyl_gif.setVisibility(View.GONE);
                play_music.setVisibility(View.VISIBLE);
                pause_music.setVisibility(View.GONE);
                audioRima.pause();
            }

        });
        // The fragment is removed with commitAllowingStateLoss so that closing still works after
        // the activity state was saved.
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        // This local TextView shadows the boolean field of the same name. From here to the end of
        // the method the name means the view. The "###" placeholder in the string resource is
        // replaced by the level number.
        TextView nivel_completado = findViewById(R.id.nc_nivel_completado);
        nivel_completado.setText(getString(R.string.jg_nivel_completado).replace("###", String.valueOf(nivelActual)));

        ImageView c1 = findViewById(R.id.corona_1);
        ImageView c2 = findViewById(R.id.corona_2);
        ImageView c3 = findViewById(R.id.corona_3);
        ImageView c4 = findViewById(R.id.corona_4);
        ImageView c5 = findViewById(R.id.corona_5);
        ImageView c6 = findViewById(R.id.corona_6);

        // Draws the first n crowns filled and the rest off. A value outside 0..6 leaves the images
        // as the layout defines them.
        if (coronas_conseguidas == 6) {
            c1.setImageResource(R.drawable.ic_corona);
            c2.setImageResource(R.drawable.ic_corona);
            c3.setImageResource(R.drawable.ic_corona);
            c4.setImageResource(R.drawable.ic_corona);
            c5.setImageResource(R.drawable.ic_corona);
            c6.setImageResource(R.drawable.ic_corona);
        } else if (coronas_conseguidas == 5) {
            c1.setImageResource(R.drawable.ic_corona);
            c2.setImageResource(R.drawable.ic_corona);
            c3.setImageResource(R.drawable.ic_corona);
            c4.setImageResource(R.drawable.ic_corona);
            c5.setImageResource(R.drawable.ic_corona);
            c6.setImageResource(R.drawable.ic_corona_off);
        } else if (coronas_conseguidas == 4) {
            c1.setImageResource(R.drawable.ic_corona);
            c2.setImageResource(R.drawable.ic_corona);
            c3.setImageResource(R.drawable.ic_corona);
            c4.setImageResource(R.drawable.ic_corona);
            c5.setImageResource(R.drawable.ic_corona_off);
            c6.setImageResource(R.drawable.ic_corona_off);
        } else if (coronas_conseguidas == 3) {
            c1.setImageResource(R.drawable.ic_corona);
            c2.setImageResource(R.drawable.ic_corona);
            c3.setImageResource(R.drawable.ic_corona);
            c4.setImageResource(R.drawable.ic_corona_off);
            c5.setImageResource(R.drawable.ic_corona_off);
            c6.setImageResource(R.drawable.ic_corona_off);
        } else if (coronas_conseguidas == 2) {
            c1.setImageResource(R.drawable.ic_corona);
            c2.setImageResource(R.drawable.ic_corona);
            c3.setImageResource(R.drawable.ic_corona_off);
            c4.setImageResource(R.drawable.ic_corona_off);
            c5.setImageResource(R.drawable.ic_corona_off);
            c6.setImageResource(R.drawable.ic_corona_off);
        } else if (coronas_conseguidas == 1) {
            c1.setImageResource(R.drawable.ic_corona);
            c2.setImageResource(R.drawable.ic_corona_off);
            c3.setImageResource(R.drawable.ic_corona_off);
            c4.setImageResource(R.drawable.ic_corona_off);
            c5.setImageResource(R.drawable.ic_corona_off);
            c6.setImageResource(R.drawable.ic_corona_off);
        } else if (coronas_conseguidas == 0) {
            c1.setImageResource(R.drawable.ic_corona_off);
            c2.setImageResource(R.drawable.ic_corona_off);
            c3.setImageResource(R.drawable.ic_corona_off);
            c4.setImageResource(R.drawable.ic_corona_off);
            c5.setImageResource(R.drawable.ic_corona_off);
            c6.setImageResource(R.drawable.ic_corona_off);
        }

        // The level image is tried first from the bundled assets as .webp, then from the remote
        // .jpeg. Both requests use the same 600x335 size and 20 px corners.
        ImageView nc_imagen_nivel = findViewById(R.id.nc_imagen_nivel);
        Glide.with(getApplicationContext())
                .asBitmap()
                .load("file:///android_asset/mcs/" + mc_nivel + ".webp")
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Handler handler = new Handler();
                        // Glide does not allow starting a load from inside a RequestListener
                        // callback. The fallback to the remote copy is therefore posted to the
                        // main looper and runs after this callback returns.
                        handler.postDelayed(() -> {
                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .load("https://cdn.example/mcs/" + mc_nivel + ".jpeg")
                                    .dontAnimate()
                                    .format(DecodeFormat.PREFER_RGB_565)
                                    .transform(new RoundedCorners(20))
                                    .override(600, 335)
                                    .into(nc_imagen_nivel);
                        }, 1);
                        // Returning false lets Glide also deliver the failure to the target, while
                        // the posted remote load replaces it.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .transform(new RoundedCorners(20))
                .override(600, 335)
                .into(nc_imagen_nivel);

        // Any exception while setting up the player is printed and the completion screen continues
        // without audio.
        try {
            audioRimaCompletado = new MediaPlayer();
            audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioRimaCompletado.setDataSource(audio_nivel);
            // Preparation runs asynchronously. The play button gets its handler only in
            // onPrepared, so taps before that do not start playback.
            audioRimaCompletado.prepareAsync();
            audioRimaCompletado.setOnPreparedListener(mp -> {
                nc_btn_play.setOnClickListener(view -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    audioRimaCompletado.start();

                    nc_img_vinilo.setVisibility(View.GONE);
                    nc_gif_vinilo.setVisibility(View.VISIBLE);
                    nc_btn_play.setVisibility(View.GONE);
                    nc_btn_pause.setVisibility(View.VISIBLE);

                    // The pause handler is set again on every play tap and only pauses if the
                    // player is actually playing.
                    nc_btn_pause.setOnClickListener(c -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        nc_img_vinilo.setVisibility(View.VISIBLE);
                        nc_gif_vinilo.setVisibility(View.GONE);
                        nc_btn_play.setVisibility(View.VISIBLE);
                        nc_btn_pause.setVisibility(View.GONE);
                        if (audioRimaCompletado.isPlaying()) {
                            audioRimaCompletado.pause();
                        }
                    });
                });
            });

            // On a player error the user sees a toast, and a new player is created and prepared
            // with the same audio_nivel source.
            audioRimaCompletado.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(GameActivity.this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                releaseAudioRimaCompletado();
                audioRimaCompletado = new MediaPlayer();
                audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    audioRimaCompletado.setDataSource(audio_nivel);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                audioRimaCompletado.prepareAsync();
                return false;
            });
            // When playback ends, the vinyl and the play button return to their stopped look.
            audioRimaCompletado.setOnCompletionListener(mp -> {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                nc_btn_pause.setVisibility(View.GONE);
            });
        } catch (Exception caught) {
            caught.printStackTrace();
        }

        TextView nc_respuesta_correcta = findViewById(R.id.nc_respuesta_correcta);
        nc_respuesta_correcta.setText(OriginalAnswer);

        LinearLayout nc_rima_completa = findViewById(R.id.nc_rima_completa);
        // The view counter request is sent before the debounce check, so every tap reports it,
        // including taps the debounce drops.
        nc_rima_completa.setOnClickListener(v -> {
            String apiNivel = "https://api.example/admin/json.php?nivrim=1";
            AsyncHttpClient client2 = new AsyncHttpClient();
            client2.get(apiNivel, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            String id = video_nivel.replace("https://youtu.be/",""); //Identificador del vídeo
            Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(video_nivel));
            // Tries the YouTube app first and falls back to the plain link when no app handles the
            // vnd.youtube scheme.
            try {
                safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, youtube);
            }
            catch (ActivityNotFoundException ex) {
                safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, web);
            }
        });

        // This local shadows the field of the same name; the field is not assigned here.
        LinearLayout nc_multiplicar_monedas = findViewById(R.id.nc_multiplicar_monedas);
        nc_multiplicar_monedas.setVisibility(View.VISIBLE);
        nc_multiplicar_monedas.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (audioRimaCompletado != null && audioRimaCompletado.isPlaying()) {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                nc_btn_pause.setVisibility(View.GONE);
                audioRimaCompletado.pause();
            }
            SoundPoolManager.Reproducir("clic_sonido");
            // A rewarded ad is shown only when it is loaded. Otherwise the tap just pauses the
            // audio.
            if (rewardedAd.isReady()) {
                rewardedAd.showAd();
            }
        });

        ConstraintLayout rangos = findViewById(R.id.rangos);
        ImageView img_rango_1 = findViewById(R.id.img_rango_1);
        TextView txt_rango_1 = findViewById(R.id.txt_rango_1);
        ImageView img_rango_2 = findViewById(R.id.img_rango_2);
        TextView txt_rango_2 = findViewById(R.id.txt_rango_2);
        TextView txt_niveles = findViewById(R.id.txt_niveles);
        ProgressBar rango_progreso = findViewById(R.id.rango_progreso);

        img_rango_1.setVisibility(View.VISIBLE);
        img_rango_2.setVisibility(View.VISIBLE);
        txt_rango_1.setVisibility(View.VISIBLE);
        txt_rango_2.setVisibility(View.VISIBLE);
        txt_niveles.setVisibility(View.VISIBLE);
        rango_progreso.setVisibility(View.VISIBLE);

        // The "Ranks" Remote Config value must be a JSON array ordered by ascending totales, with
        // string fields rango, totales and niveles. totales is the cumulative count that reaches a
        // rank; niveles is the length of the step that leads into it. A parse error keeps whatever
        // entries were read before it.
        int dbus_niveles_completados = preferences.getInt(getString(R.string.db_us_niveles_completados), 0);
        String rangos_strings = FirebaseRemoteConfig.getInstance().getString("Ranks");

        List<String> rangoNombre = new ArrayList<>();
        List<String> rangoTotales = new ArrayList<>();
        List<String> rangoNiveles = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(rangos_strings);
            for (int i = 0; i < json.length(); i++) {
                JSONObject ranks = json.getJSONObject(i);
                rangoNombre.add(ranks.getString("rango"));
                rangoTotales.add(ranks.getString("totales"));
                rangoNiveles.add(ranks.getString("niveles"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Compares against the last rank, so the list needs at least one entry. At or above the
        // last total there is nothing left to progress to and the bar is hidden. Exact equality
        // means this completion reached the last rank, so the popup is shown only then.
        if (dbus_niveles_completados >= ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(rangoNombre.size() - 1)))) {
            rangos.setVisibility(View.GONE);
            if (dbus_niveles_completados == ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(rangoNombre.size() - 1)))) {
                dialogoRangoConseguido = new Dialog(GameActivity.this);
                dialogoRangoConseguido.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogoRangoConseguido.setContentView(R.layout.popup_rango_conseguido);
                dialogoRangoConseguido.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                TextView nombre_rango = dialogoRangoConseguido.findViewById(R.id.nombre_rango);
                ImageView imagen_rango = dialogoRangoConseguido.findViewById(R.id.imagen_rango);
                nombre_rango.setText(rangoNombre.get(rangoNombre.size() - 1));
                String imagen = "rg_" + rangoNombre.get(rangoNombre.size() - 1).replace(" ", "_");

                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load("file:///android_asset/logrosyrangos/" + imagen + ".webp")
                        .dontAnimate()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    Glide.with(getApplicationContext())
                                            .asBitmap()
                                            .load("https://cdn.example/logrosyrangos/" + imagen + ".png")
                                            .format(DecodeFormat.PREFER_RGB_565)
                                            .dontAnimate()
                                            .into(img_rango_2);
                                }, 1);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(img_rango_2);
                txt_rango_2.setText(rangoNombre.get(rangoNombre.size() - 1));

                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load("file:///android_asset/logrosyrangos/" + imagen + ".webp")
                        .dontAnimate()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    Glide.with(getApplicationContext())
                                            .asBitmap()
                                            .load("https://cdn.example/logrosyrangos/" + imagen + ".png")
                                            .format(DecodeFormat.PREFER_RGB_565)
                                            .dontAnimate()
                                            .into(imagen_rango);
                                }, 1);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imagen_rango);

                Window window = dialogoRangoConseguido.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                ImageView icon_close = dialogoRangoConseguido.findViewById(R.id.icon_close);
                icon_close.setOnClickListener(v -> dialogoRangoConseguido.dismiss());

                TextView btn_reclamar = dialogoRangoConseguido.findViewById(R.id.btn_reclamar);
                // The click sound plays before the debounce check here, so even dropped taps make
                // a sound.
                btn_reclamar.setOnClickListener(v -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (!achievementsDialog.isAdded()) {
                        achievementsDialog.show(manager, "AchievementsDialog");
                    }
                    // The popup closes 500 ms later, which lets the achievements dialog appear
                    // first.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> dialogoRangoConseguido.dismiss(), 500);
                });

                // Besides removing the fragment, the header counters are re-read from preferences
                // so they show whatever the dialog stored.
                achievementsDialog.setMyCustomListener(() -> {
                    prev = manager.findFragmentByTag("AchievementsDialog");
                    if (prev != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
                if (dialogoRangoConseguido != null && !dialogoRangoConseguido.isShowing()) {
                    dialogoRangoConseguido.show();
                }
            }
        } else {
            // Finds the rank i whose range holds the count, totales[i] <= count < totales[i + 1],
            // and shows rank i and rank i + 1 side by side. The first entry's totales must not
            // exceed any count reached here, because only the break keeps i + 1 inside the lists.
            for (int i = 0; i < rangoNombre.size(); i++) {
                if (dbus_niveles_completados >= ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(i)))) {
                    if (dbus_niveles_completados < ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(i + 1)))) {
                        String imagen = "rg_" + rangoNombre.get(i).replace(" ", "_");
                        Glide.with(getApplicationContext())
                                .asBitmap()
                                .load("file:///android_asset/logrosyrangos/" + imagen + ".webp")
                                .dontAnimate()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(() -> {
                                            Glide.with(getApplicationContext())
                                                    .asBitmap()
                                                    .load("https://cdn.example/logrosyrangos/" + imagen + ".png")
                                                    .format(DecodeFormat.PREFER_RGB_565)
                                                    .dontAnimate()
                                                    .into(img_rango_1);
                                        }, 1);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(img_rango_1);
                        txt_rango_1.setText(rangoNombre.get(i));
                        String imagen_siguiente = "rg_" + rangoNombre.get(i + 1).replace(" ", "_");
                        Glide.with(getApplicationContext())
                                .asBitmap()
                                .load("file:///android_asset/logrosyrangos/" + imagen_siguiente + ".webp")
                                .dontAnimate()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(() -> {
                                            Glide.with(getApplicationContext())
                                                    .asBitmap()
                                                    .load("https://cdn.example/logrosyrangos/" + imagen_siguiente + ".png")
                                                    .format(DecodeFormat.PREFER_RGB_565)
                                                    .dontAnimate()
                                                    .into(img_rango_2);
                                        }, 1);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(img_rango_2);
                        txt_rango_2.setText(rangoNombre.get(i + 1));
                        int num_niveles = dbus_niveles_completados - ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(i)));
                        // Progress is measured within the current step. For example, with totales
                        // 10 and niveles 15 for the next rank, a count of 16 gives 6 levels, a 40%
                        // bar and "6/15". Math.max keeps the divisor at least 1 when niveles
                        // parses to 0 or less.
                        rango_progreso.setProgress((num_niveles * 100) / Math.max(1, ConvertStringToInt.StringToInt(String.valueOf(rangoNiveles.get(i + 1)))));
                        txt_niveles.setText(num_niveles + "/" + rangoNiveles.get(i + 1));
                        break;
                    }
                }
                // Se acaba de alcanzar el rango siguiente: se muestra el popup
                if (dbus_niveles_completados == ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(i + 1)))) {
                    dialogoRangoConseguido = new Dialog(GameActivity.this);
                    dialogoRangoConseguido.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogoRangoConseguido.setContentView(R.layout.popup_rango_conseguido);
                    dialogoRangoConseguido.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView nombre_rango = dialogoRangoConseguido.findViewById(R.id.nombre_rango);
                    ImageView imagen_rango = dialogoRangoConseguido.findViewById(R.id.imagen_rango);
                    nombre_rango.setText(rangoNombre.get(i + 1));
                    String imagen = "rg_" + rangoNombre.get(i + 1).replace(" ", "_");
                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load("file:///android_asset/logrosyrangos/" + imagen + ".webp")
                            .dontAnimate()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        Glide.with(getApplicationContext())
                                                .asBitmap()
                                                .load("https://cdn.example/logrosyrangos/" + imagen + ".png")
                                                .format(DecodeFormat.PREFER_RGB_565)
                                                .dontAnimate()
                                                .into(img_rango_2);
                                    }, 1);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(img_rango_2);
                    txt_rango_2.setText(rangoNombre.get(i + 1));

                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load("file:///android_asset/logrosyrangos/" + imagen + ".webp")
                            .dontAnimate()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        Glide.with(getApplicationContext())
                                                .asBitmap()
                                                .load("https://cdn.example/logrosyrangos/" + imagen + ".png")
                                                .format(DecodeFormat.PREFER_RGB_565)
                                                .dontAnimate()
                                                .into(imagen_rango);
                                    }, 1);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imagen_rango);

                    Window window = dialogoRangoConseguido.getWindow();
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    ImageView icon_close = dialogoRangoConseguido.findViewById(R.id.icon_close);
                    icon_close.setOnClickListener(v -> dialogoRangoConseguido.dismiss());

                    TextView btn_reclamar = dialogoRangoConseguido.findViewById(R.id.btn_reclamar);
                    btn_reclamar.setOnClickListener(v -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        if (!achievementsDialog.isAdded()) {
                            achievementsDialog.show(manager, "AchievementsDialog");
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(() -> dialogoRangoConseguido.dismiss(), 500);
                    });

                    achievementsDialog.setMyCustomListener(() -> {
                        prev = manager.findFragmentByTag("AchievementsDialog");
                        if (prev != null) {
                            manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                        }
                        txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
                        txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                    });

                    if (dialogoRangoConseguido != null && !dialogoRangoConseguido.isShowing()) {
                        dialogoRangoConseguido.show();
                    }
                }
            }
        }
        // Three counters in preferences, all starting at 1, pace what each "next level" tap does.
        // clics_anuncio paces interstitials, clics_sin_anuncios paces the remove-ads popup and
        // clics_valorar paces the rating popup. Each one is compared with its n_clics_* threshold.
        TextView btn_siguiente_nivel = findViewById(R.id.btn_siguiente_nivel);
        btn_siguiente_nivel.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();

            nc_img_vinilo.setVisibility(View.VISIBLE);
            nc_gif_vinilo.setVisibility(View.GONE);
            nc_btn_play.setVisibility(View.VISIBLE);
            nc_btn_pause.setVisibility(View.GONE);

            clics_anuncio = preferences.getInt("clics_anuncio", 1);
            clics_sin_anuncios = preferences.getInt("clics_sin_anuncios", 1);
            clics_valorar = preferences.getInt("clics_valorar", 1);

            // The >3, >6 and >10 resets only write preferences. The local counters read just above
            // keep their old values for the rest of this tap, so a reset takes effect on the next
            // tap.
            if (clics_anuncio > 3) {
                editor.putInt("clics_anuncio", 1);
            }
            editor.apply();
            if (clics_sin_anuncios > 6) {
                editor.putInt("clics_sin_anuncios", 1);
            }
            editor.apply();
            if (clics_valorar > 10) {
                editor.putInt("clics_valorar", 1);
            }
            editor.apply();

            // No counter has reached its threshold: all three advance and the next level loads.
            if (clics_anuncio < n_clics_anuncios && clics_sin_anuncios < n_clics_sin_anuncios && clics_valorar < n_clics_valorar) {
                clics_anuncio = preferences.getInt("clics_anuncio", 1);
                clics_anuncio += 1;
                clics_sin_anuncios = preferences.getInt("clics_sin_anuncios", 1);
                clics_sin_anuncios += 1;
                clics_valorar = preferences.getInt("clics_valorar", 1);
                clics_valorar += 1;
                editor.putInt("clics_anuncio", clics_anuncio);
                editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                editor.putInt("clics_valorar", clics_valorar);
                editor.apply();
                SiguienteNivel(nivelActual + 1);
            } else {
                // Rating turn, only while the "valorar" flag is unset. The rating counter restarts
                // at 1 and the other two advance.
                if (clics_valorar == n_clics_valorar && !preferences.getBoolean("valorar", false)) {
                    clics_valorar = 1;
                    clics_anuncio = preferences.getInt("clics_anuncio", 1);
                    clics_anuncio += 1;
                    clics_sin_anuncios = preferences.getInt("clics_sin_anuncios", 1);
                    clics_sin_anuncios += 1;
                    editor.putInt("clics_anuncio", clics_anuncio);
                    editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                    editor.putInt("clics_valorar", clics_valorar);
                    editor.apply();

                    // If no ad turn coincides, the rating popup opens after 250 ms and this tap
                    // does not load the next level itself.
                    if (clics_anuncio < n_clics_anuncios && clics_sin_anuncios < n_clics_sin_anuncios) {
                        Handler handler = new Handler();
                        handler.postDelayed(GameActivity.this::PopupValorar, 250);
                    } else {
                        // An ad turn coincides with the rating turn: both ad counters restart at 1
                        // and the interstitial or the next level follows.
                        clics_anuncio = 1;
                        clics_sin_anuncios = 1;
                        editor.putInt("clics_anuncio", clics_anuncio);
                        editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                        editor.apply();
                        // The interstitial is shown only when it has loaded and ads were not
                        // removed through pref_quitar_anuncios.
                        if (interstitialAd != null && interstitialAd.isReady() && !preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                            interstitialAd.showAd();
                        } else {
                            // Without an interstitial the next level loads directly. If either
                            // popup dialog exists, it loads only when at least one existing popup
                            // is not showing.
                            if (dialogSinAnuncios != null || dialogValorar != null) {
                                if ((dialogSinAnuncios != null && !dialogSinAnuncios.isShowing()) || (dialogValorar != null && !dialogValorar.isShowing())) {
                                    SiguienteNivel(nivelActual + 1);
                                }
                            } else {
                                SiguienteNivel(nivelActual + 1);
                            }
                        }
                    }
                } else if (clics_anuncio == n_clics_anuncios && clics_sin_anuncios < n_clics_sin_anuncios && !preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                    clics_anuncio = 1;
                    clics_sin_anuncios = preferences.getInt("clics_sin_anuncios", 1);
                    clics_sin_anuncios += 1;
                    clics_valorar = preferences.getInt("clics_valorar", 1);
                    clics_valorar += 1;
                    editor.putInt("clics_anuncio", clics_anuncio);
                    editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                    editor.putInt("clics_valorar", clics_valorar);
                    editor.apply();

                    if (interstitialAd != null && interstitialAd.isReady() && !preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                        interstitialAd.showAd();
                    } else {
                        if (dialogSinAnuncios != null || dialogValorar != null) {
                            if ((dialogSinAnuncios != null && !dialogSinAnuncios.isShowing()) || (dialogValorar != null && !dialogValorar.isShowing())) {
                                SiguienteNivel(nivelActual + 1);
                            }
                        } else {
                            SiguienteNivel(nivelActual + 1);
                        }
                    }
                } else if (clics_anuncio == n_clics_anuncios && clics_sin_anuncios == n_clics_sin_anuncios && !preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                    clics_sin_anuncios = 1;
                    clics_anuncio = 1;
                    clics_valorar = preferences.getInt("clics_valorar", 1);
                    clics_valorar += 1;
                    editor.putInt("clics_anuncio", clics_anuncio);
                    editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                    editor.putInt("clics_valorar", clics_valorar);
                    editor.apply();

                    if (interstitialAd != null && interstitialAd.isReady() && !preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                        interstitialAd.showAd();
                    } else {
                        if (dialogSinAnuncios != null || dialogValorar != null) {
                            if ((dialogSinAnuncios != null && !dialogSinAnuncios.isShowing()) || (dialogValorar != null && !dialogValorar.isShowing())) {
                                SiguienteNivel(nivelActual + 1);
                            }
                        } else {
                            SiguienteNivel(nivelActual + 1);
                        }
                    }

                    Handler handler = new Handler();
                    handler.postDelayed(GameActivity.this::PopupSinAnuncios, 250);
                } else {
                    clics_anuncio = preferences.getInt("clics_anuncio", 1);
                    clics_anuncio += 1;
                    clics_sin_anuncios = preferences.getInt("clics_sin_anuncios", 1);
                    clics_sin_anuncios += 1;
                    clics_valorar = preferences.getInt("clics_valorar", 1);
                    clics_valorar += 1;
                    editor.putInt("clics_anuncio", clics_anuncio);
                    editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                    editor.putInt("clics_valorar", clics_valorar);
                    editor.apply();
                    SiguienteNivel(nivelActual + 1);
                }
            }
        });

        ConstraintLayout off_dislike = findViewById(R.id.off_dislike);
        ConstraintLayout on_dislike = findViewById(R.id.on_dislike);
        LinearLayout btn_like = findViewById(R.id.btn_like);
        LinearLayout btn_dislike = findViewById(R.id.btn_dislike);
        TextView texto_gracias = findViewById(R.id.texto_gracias);
        // The per-level flag "nivel_valorado_<categoria>_<nivel>" hides the vote buttons once the
        // level has been rated, including on later visits.
        if (preferences.getBoolean("nivel_valorado_" + categoria + "_" + nivelActual, false)) {
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);
        } else {
            btn_like.setVisibility(View.VISIBLE);
            btn_dislike.setVisibility(View.VISIBLE);
            texto_gracias.setVisibility(View.GONE);
        }

        btn_like.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();

            SoundPoolManager.Reproducir("clic_sonido");
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);
            // The like is reported as opil=<categoria>_<nivel>. The result is ignored.
            String latinia = "https://api.example/admin/json.php?opil=" + categoria + "_" + nivelActual;
            AsyncHttpClient client5 = new AsyncHttpClient();
            client5.get(latinia, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        });

        btn_dislike.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The level counts as rated as soon as the reason panel opens, even if no reason is
            // picked.
            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();

            SoundPoolManager.Reproducir("clic_sonido");
            off_dislike.setVisibility(View.GONE);
            on_dislike.setVisibility(View.VISIBLE);

            TextView error_respuesta = findViewById(R.id.error_respuesta);
            TextView error_audio = findViewById(R.id.error_audio);
            TextView rima_repetida = findViewById(R.id.rima_repetida);
            TextView no_me_gusta = findViewById(R.id.no_me_gusta);

            error_respuesta.setOnClickListener(button -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                // Each reason is reported as opid=<categoria>_<nivel> together with its opidv
                // value. The result is ignored.
                String latinia = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_respuesta";
                AsyncHttpClient client6 = new AsyncHttpClient();
                client6.get(latinia, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });

            error_audio.setOnClickListener(button -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String latinia = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_audio";
                AsyncHttpClient client7 = new AsyncHttpClient();
                client7.get(latinia, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });

            rima_repetida.setOnClickListener(button -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String latinia = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=rima_repetida";
                AsyncHttpClient client8 = new AsyncHttpClient();
                client8.get(latinia, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });

            no_me_gusta.setOnClickListener(button -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String latinia = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=no_me_gusta";
                AsyncHttpClient client9 = new AsyncHttpClient();
                client9.get(latinia, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
        });
    }
}
