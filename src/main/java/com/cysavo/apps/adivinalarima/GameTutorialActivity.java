/*
 * Runs a guided tutorial level in which the player hears a level's audio and spells its answer
 * from letter tiles, led through four popup steps. onCreate calls getInit, then CargarDatosNivel,
 * which reads the level from Firebase Remote Config, shows step one and calls CargarNivel to build
 * the answer slots and choices; the audio's end opens step two and starts the countdown. Both
 * RecyclerView adapters share answer, user_submit_answer, choicesLetters,
 * posicion_letra_seleccionada and letraActual, and each choice tap ends in ComprobarRespuesta. A
 * match runs RespuestaCorrecta, which stores the result in preferences, Firebase and a server
 * request and shows the completion screen.
 */
package com.cysavo.apps.adivinalarima;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.client.Firebase;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.dialogs.RankingDialog;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.safedk.android.internal.special.SpecialsBridge;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class GameTutorialActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener {
    /**
     * Letters of the correct answer as set by CargarNivel, with spaces removed and anything up to
     * the last slash cut off; its length fixes the number of answer slots and of the leading
     * choice letters.
     */
    public char[] answer;
    /**
     * txtCoronas and txtMonedas show the crown and coin balances, and RespuestaCorrecta parses
     * their text as integers to start its animations. tuto_encabezado, tuto_texto and
     * btn_continuar point into whichever tutorial Dialog was built last.
     */
    private TextView txtCoronas, txtMonedas, txtNumberProgress, btn_continuar, numero_nivel,
            tuto_texto, tuto_encabezado;
    private ImageView questionImage, play_music, pause_music, vinyl_img, nc_img_vinilo, nc_btn_play, nc_btn_pause;
    private RecyclerView answerGridview, choicesGridview;
    private RecyclerAnswersAdapter recyclerAnswersAdapter;
    private RecyclerChoicesAdapter recyclerChoicesAdapter;
    private ProgressBar progressBarCircle;
    /**
     * Level fields filled from the Remote Config level JSON in CargarDatosNivel, which first
     * resets them to empty strings, so a failed parse leaves blanks instead of the previous
     * level's values. OriginalAnswer keeps the answer with its spaces for the completion screen.
     */
    private String audio_nivel, mc_nivel, video_nivel, logro, OriginalAnswer;
    private LinearLayout progress1;
    private GifImageView vinyl_gif, nc_gif_vinilo, dedo_apuntando;
    private LinearLayout btn_monedas, btn_settings, cl_flecha;
    private ConstraintLayout juego_arriba, cl_completado;
    /**
     * ancho_alto is the answer cell side in pixels, recomputed on every answer bind and halved for
     * the text size. monedas_completar_nivel and milisegundos_contador_nivel come from Remote
     * Config in getInit; nivelActual and categoria come from the launching Intent and stay 0
     * without extras.
     */
    private int ancho_alto, monedas_completar_nivel, milisegundos_contador_nivel, nivelActual, categoria;
    /**
     * Created fresh by CargarDatosNivel but started only when the player closes tutorial step two;
     * RespuestaCorrecta cancels it and reads the seconds it last displayed.
     */
    private CountDownTimer CuentaAtras;
    /**
     * Holds tutorial steps one to three, created in CargarDatosNivel; RespuestaCorrecta shows it
     * again with new text, so CargarDatosNivel must have run first. PopupLogroTutorial replaces it
     * with a new Dialog for step four.
     */
    private Dialog dialogoTutorial;
    private LinearLayout cl_casa, cl_perfil, cl_flecha_completado, btn_borrar, letras_arriba, letras_abajo, entre_letras;
    private ConstraintLayout cl_juego;
    /**
     * Fragment manager used to show the profile, ranking and shop dialogs and to remove them again
     * by their tags.
     */
    private FragmentManager manager;
    private ShopDialog shopDialog;
    private ProfileDialog profileDialog;
    private LinearLayout btn_perfil;
    private LinearLayout btn_ranking;
    private RankingDialog rankingDialog;
    private String[] alphabet_character;
    /**
     * One editor is created in getInit and shared by every write in this activity; puts made
     * before a later apply or commit are written together at that call.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String respuesta_nivel;
    private ValueAnimator animar_monedas;
    /**
     * audioRima plays the level audio during play; audioRimaCompletado is a separate player for
     * the completion screen, created in RespuestaCorrecta after audioRima has been released.
     */
    private MediaPlayer audioRima, audioRimaCompletado;
    /**
     * Shared by the debounced buttons: a tap within 250 ms of the last accepted tap on any of them
     * returns early, which also stops quick double taps from running a handler twice.
     */
    private long mLastClickTime = 0;
    private String slug_categoria;
    /**
     * Calendar.MONTH is zero based and is read once when the activity object is built, so a
     * January completion stores its monthly crowns under the coronas key followed by 0.
     */
    private final int mes_actual = Calendar.getInstance().get(Calendar.MONTH);
    private Fragment prev;
    /**
     * Answer slots filled by the player: a slot is '\0' until first filled and ' ' after it is
     * cleared, and ComprobarRespuesta treats both as empty.
     */
    public char[] user_submit_answer;
    /**
     * Choice letters shown under the answer: the answer letters in order, then up to three random
     * alphabet entries. A used letter is replaced by the string "null", which the choices adapter
     * draws as a blank cell.
     */
    public List<String> choicesLetters = new ArrayList<>();
    /**
     * Overwritten on each answer bind and each delete pass with the hint flag of the position
     * being handled; it carries no state from one of them to the next.
     */
    private boolean pista;
    private MaxAdView adViewBanner;
    /**
     * Read once when the activity object is built, so a sign-in made while this screen is open is
     * not seen by the Firebase writes below.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    /**
     * For each answer slot, the index of the choice cell that filled it; clearing the slot uses it
     * to put the letter back into that same choice cell.
     */
    public List<Integer> posicion_letra_seleccionada = new ArrayList<>();
    private String correct_answer;
    private MaxRewardedAd rewardedAd;
    /**
     * For each space in the raw answer, the index in the space-free answer of the letter just
     * before it: "AB CD EF" has spaces at 2 and 5, giving 2-0-1 = 1 and 5-1-1 = 3. The answers
     * adapter reads it to break the answer into rows.
     */
    public List<Integer> spacePosition = new ArrayList<>();
    /**
     * Lets the step two popup open only the first time the audio finishes; later replays just
     * reset the play controls.
     */
    private boolean primer_mensaje = true;
    /**
     * Index of the answer slot the next chosen letter goes into; because choices start in answer
     * order, it is also the choice index that gets a click listener.
     */
    private int letraActual = 0;

    /**
     * Builds the screen in a fixed order: getInit binds views and settings, the extras pick the
     * level, the category slug is read, ads are set up, the two letter lists get their layout
     * managers, and CargarDatosNivel loads the level.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game_tutorial);
        // When offline it starts SinInternetActivity in a new, cleared task; the rest of onCreate
        // still runs.
        if (!isOnline()) {
            IrSinInternet();
        }
        getInit();
        Bundle extras = getIntent().getExtras();
        // Without extras, nivelActual and categoria keep their default 0, the first entry of each
        // JSON array.
        if (extras != null) {
            nivelActual = extras.getInt("nivel");
            categoria = extras.getInt("categoria");
        }
        JSONObject json_categorias;
        // Categories is a JSON array indexed by categoria; only its slug is kept, later sent to
        // the game server as nicom. A bad or missing entry becomes a RuntimeException, which ends
        // the activity's creation.
        String json = FirebaseRemoteConfig.getInstance().getString("Categories");
        try {
            json_categorias = new JSONArray(json).getJSONObject(categoria);
            slug_categoria = json_categorias.getString("slug");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Firebase.setAndroidContext(this);
        // The banner is loaded only when the remove-ads preference is false; the rewarded ad is
        // set up either way because the completion screen's multiplier button relies on it.
        boolean quita_anuncios = preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false);
        if (!quita_anuncios) {
            createBannerAd();
        }
        createRewardedAd();
        choicesGridview.setHasFixedSize(false);
        // Cell sizes change with each level's answer, so neither list is marked as fixed size.
        answerGridview.setHasFixedSize(false);

        // Each RecyclerView gets its own FlexboxLayoutManager; wrapping with centred rows lets the
        // answers adapter force row breaks through cell margins.
        FlexboxLayoutManager choicesLayoutManager = new FlexboxLayoutManager(this);
        choicesLayoutManager.setFlexWrap(FlexWrap.WRAP);
        choicesLayoutManager.setAlignItems(AlignItems.CENTER);
        choicesLayoutManager.setJustifyContent(JustifyContent.CENTER);
        choicesGridview.setLayoutManager(choicesLayoutManager);

        FlexboxLayoutManager choiceAnswersLayoutManager = new FlexboxLayoutManager(this);
        choiceAnswersLayoutManager.setFlexWrap(FlexWrap.WRAP);
        choiceAnswersLayoutManager.setAlignItems(AlignItems.CENTER);
        choiceAnswersLayoutManager.setJustifyContent(JustifyContent.CENTER);
        answerGridview.setLayoutManager(choiceAnswersLayoutManager);
        // Called last because CargarNivel attaches the adapters to the two lists configured above.
        CargarDatosNivel();
    }

    /**
     * Registers this activity's empty banner callbacks, shows the view, loads the first ad and
     * turns on auto refresh, which onDestroy stops.
     */
    private void createBannerAd() {
        adViewBanner.setListener(this);
        adViewBanner.setVisibility(View.VISIBLE);
        adViewBanner.loadAd();
        adViewBanner.startAutoRefresh();
    }

    /**
     * Fetches the shared rewarded instance for the applovin_reward unit and starts loading it; the
     * multiplier button shows it only when isReady, and onUserRewarded grants the coins.
     */
    void createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance(getString(R.string.applovin_reward), this);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    /**
     * No work on start or completion of the video: the reward is granted in onUserRewarded.
     */
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {

    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // RespuestaCorrecta already added monedas_completar_nivel once, so the reward adds twice
        // that while the label shows three times: with 10 coins a level the balance gains 20 more
        // and the label reads 30.
        int monedasGanadas = monedas_completar_nivel * 2;
        int monedas_ganada2 = monedas_completar_nivel * 3;
        TextView nc_monedas_ganadas = findViewById(R.id.nc_monedas_ganadas);
        nc_monedas_ganadas.setText(String.valueOf(monedas_ganada2));
        LinearLayout btn_multiplicar = findViewById(R.id.nc_multiplicar_monedas);
        // Hidden so the reward cannot be requested again from this completion screen.
        btn_multiplicar.setVisibility(View.INVISIBLE);
        int monedasAntes = preferences.getInt(getString(R.string.db_us_monedas), 0);
        int monedasTotal = preferences.getInt(getString(R.string.db_us_monedas), 0) + monedasGanadas;
        // Counts rewarded multiplications; the local value is written by the apply below and
        // mirrored under the user's node in Firebase when someone is signed in.
        int multiplicador_x3 = preferences.getInt(getString(R.string.db_us_multiplica_x3), 0);
        int multiplicador_x3_2 = multiplicador_x3 + 1;
        editor.putInt(getString(R.string.db_us_multiplica_x3), multiplicador_x3_2);
        if (user != null) {
            DatabaseReference BDUsuarios = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_multiplica_x3));
            BDUsuarios.setValue(multiplicador_x3_2);
        }
        // Reports the added coins as moncon and monjug and one multiplied level as nivx3 to the
        // game server; both response handlers are empty, so a failed request is ignored.
        String url_json = "https://game-server.example/admin/json.php?moncon=" + monedasGanadas + "&monjug=" + monedasGanadas + "&nivx3=" + 1;
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(url_json, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
        // The new balance is stored, then the coin label counts from the old balance to the new
        // one over two seconds.
        editor.putInt(getString(R.string.db_us_monedas), monedasTotal);
        editor.apply();
        editor.commit();
        animar_monedas = ValueAnimator.ofInt(monedasAntes, monedasTotal);
        animar_monedas.setDuration(2000);
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
        animar_monedas.start();
    }

    /**
     * Resets the play screen and shows tutorial step one: top bar buttons just click and show a
     * disabled toast, the timer and letter rows are hidden, the level JSON is read, and the
     * popup's continue button starts the audio. CargarNivel then builds the letters while the
     * popup is still up.
     */
    public void CargarDatosNivel() {
        cl_juego.setVisibility(View.VISIBLE);
        cl_completado.setVisibility(View.GONE);
        cl_casa.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.GONE);
        cl_flecha.setVisibility(View.VISIBLE);
        cl_flecha.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            Toast.makeText(this, "Botón deshabilitado en el modo tutorial.", Toast.LENGTH_SHORT).show();
        });
        btn_settings.setVisibility(View.VISIBLE);
        btn_settings.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            Toast.makeText(this, "Botón deshabilitado en el modo tutorial.", Toast.LENGTH_SHORT).show();
        });
        btn_perfil.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            Toast.makeText(this, "Botón deshabilitado en el modo tutorial.", Toast.LENGTH_SHORT).show();
        });
        btn_ranking.setVisibility(View.VISIBLE);
        btn_ranking.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            Toast.makeText(this, "Botón deshabilitado en el modo tutorial.", Toast.LENGTH_SHORT).show();
        });
        btn_monedas.setVisibility(View.VISIBLE);
        btn_monedas.setOnClickListener(v -> {
            SoundPoolManager.Reproducir("clic_sonido");
            Toast.makeText(this, "Botón deshabilitado en el modo tutorial.", Toast.LENGTH_SHORT).show();
        });
        // Any player left from an earlier load is released before the level is read again.
        if (audioRima != null) {
            audioRima.release();
            audioRima = null;
        }
        if (CuentaAtras != null) {
            CuentaAtras = null;
        }
        // Cleared before parsing so a JSON error leaves empty values, not the previous level's.
        audio_nivel = "";
        respuesta_nivel = "";
        OriginalAnswer = "";
        mc_nivel = "";
        video_nivel = "";
        logro = "";
        spacePosition.clear();
        // Ticks once a second from milisegundos_contador_nivel: with 60000 ms the ring's max is
        // 60, a tick at 41500 ms shows 41 on text and ring, and onFinish just writes 0 without
        // ending the level.
        CuentaAtras = new CountDownTimer(milisegundos_contador_nivel, 1000) {
            public void onTick(long millisUntilFinished) {
                progressBarCircle.setProgress(ConvertStringToInt.StringToInt(String.valueOf(millisUntilFinished)) / 1000);
                Integer tiempo = Math.toIntExact(millisUntilFinished / 1000);
                txtNumberProgress.setText(String.valueOf(tiempo));
            }

            public void onFinish() {
                txtNumberProgress.setText("0");
            }
        };
        // Progress and max are both the total seconds, so the ring starts full once it is shown in
        // step two.
        progressBarCircle.setProgress(milisegundos_contador_nivel / 1000);
        progressBarCircle.setMax(milisegundos_contador_nivel / 1000);
        progress1.setVisibility(View.GONE);
        progressBarCircle.setVisibility(View.GONE);
        txtNumberProgress.setVisibility(View.GONE);
        JSONObject json_nivel;
        // The streamer preference switches the source to StreamersLevels plus categoria instead of
        // Levels plus categoria; both hold a JSON array indexed by nivelActual.
        boolean isStreamer = preferences.getBoolean("streamer", false);
        String json = FirebaseRemoteConfig.getInstance().getString("Levels" + categoria);
        String json_final = isStreamer ? FirebaseRemoteConfig.getInstance().getString("StreamersLevels" + categoria) : json;
        //Creamos un objeto que va a tomar los datos de la base de datos correspondiente al nivel en el que nos encontramos
        try {
            JSONArray jArray = new JSONArray(json_final);
            json_nivel = jArray.getJSONObject(nivelActual);
            // Creamos una variable donde guardamos el campo correspondiente para cada elemento utilizado
            audio_nivel = json_nivel.getString("audio");
            respuesta_nivel = json_nivel.getString("respuesta");
            mc_nivel = json_nivel.getString("mc");
            logro = json_nivel.getString("logro");
            video_nivel = json_nivel.getString("video");
            OriginalAnswer = respuesta_nivel;
            // Stores the index of the category's last level, so 12 entries give 11.
            editor.putInt("numero_niveles_" + categoria, jArray.length() - 1);
            editor.apply();
        } catch (JSONException e) {
            // On a parse error the fields keep the empty strings set above.
            e.printStackTrace();
        }
        //comprobamos que exista un audio

        if (audio_nivel != null) {

            try {
                // The title shows the level number and mc_nivel with dashes turned to spaces:
                // level 3 with a-b reads Nivel 3 / a b.
                numero_nivel.setText("Nivel " + nivelActual + " / " + mc_nivel.replace("-", " "));
                if (audioRima != null) {
                    audioRima.release();
                    audioRima = null;
                }
                // Vinyl and letter rows stay hidden until the audio starts and step two is closed.
                vinyl_img.setVisibility(View.GONE);
                vinyl_gif.setVisibility(View.GONE);
                entre_letras.setVisibility(View.INVISIBLE);
                letras_arriba.setVisibility(View.GONE);
                letras_abajo.setVisibility(View.GONE);
                dialogoTutorial = new Dialog(this);
                dialogoTutorial.setContentView(R.layout.popup_tutorial);
                dialogoTutorial.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Not cancelable, so the tutorial moves on through btn_continuar alone.
                dialogoTutorial.setCancelable(false);
                tuto_encabezado = dialogoTutorial.findViewById(R.id.tuto_encabezado);
                tuto_texto = dialogoTutorial.findViewById(R.id.tuto_texto);
                btn_continuar = dialogoTutorial.findViewById(R.id.btn_continuar);
                // Step one's continue button builds the level player from the audio_nivel URL and
                // prepares it asynchronously so loading does not block the UI; playback and the
                // top game area start in the prepared callback.
                btn_continuar.setOnClickListener(view -> {
                    long timeNow = SystemClock.elapsedRealtime();
                    if (timeNow - mLastClickTime < 250) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SoundPoolManager.Reproducir("clic_sonido");
                    audioRima = new MediaPlayer();
                    audioRima.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        audioRima.setDataSource(audio_nivel);
                    } catch (IOException e) {
                        // A player without a source cannot be prepared: same end as a load error.
                        e.printStackTrace();
                        Toast.makeText(this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                        releaseAudioRima();
                        finish();
                        return;
                    }
                    audioRima.prepareAsync();
                    audioRima.setOnPreparedListener(mediaPlayer -> {
                        audioRima.start();
                        juego_arriba.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.VISIBLE);
                    });
                    // Any playback error shows a toast, releases the player and closes the
                    // tutorial.
                    audioRima.setOnErrorListener((mp, what, extra) -> {
                        Toast.makeText(this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                        releaseAudioRima();
                        finish();
                        return false;
                    });
                    // When the audio ends the controls return to play; the first time, the same
                    // Dialog is refilled with step two and shown again.
                    audioRima.setOnCompletionListener(mp -> {
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        pause_music.setVisibility(View.GONE);
                        if (primer_mensaje) {
                            tuto_encabezado.setText(getString(R.string.tuto_encabezado_2));
                            tuto_texto.setText(Html.fromHtml(getString(R.string.tuto_texto_2)));
                            // Step two's continue button reveals the letter rows and timer, starts
                            // the countdown, shows the pointing finger and closes the popup.
                            btn_continuar.setOnClickListener(view1 -> {
                                long timeNow1 = SystemClock.elapsedRealtime();
                                if (timeNow1 - mLastClickTime < 250) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                SoundPoolManager.Reproducir("clic_sonido");
                                letras_arriba.setVisibility(View.VISIBLE);
                                letras_abajo.setVisibility(View.VISIBLE);
                                progress1.setVisibility(View.VISIBLE);
                                progressBarCircle.setVisibility(View.VISIBLE);
                                txtNumberProgress.setVisibility(View.VISIBLE);
                                CuentaAtras.start();
                                dedo_apuntando.setVisibility(View.VISIBLE);
                                dialogoTutorial.dismiss();
                            });
                            dialogoTutorial.show();
                            primer_mensaje = false;
                        }
                    });
                    // Step one closes as soon as playback is set up; the same Dialog object is
                    // reused for step two.
                    dialogoTutorial.dismiss();
                });

                Window window = dialogoTutorial.getWindow();
                // The popup spans the screen width and keeps full screen, matching the activity
                // window.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialogoTutorial.show();
                // Play resumes the existing player and installs a fresh pause listener each time;
                // before the first continue tap there is no player, so just the visuals change.
                play_music.setOnClickListener(v -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (audioRima != null) {
                        audioRima.start();
                    }
                    vinyl_img.setVisibility(View.GONE);
                    vinyl_gif.setVisibility(View.VISIBLE);
                    play_music.setVisibility(View.GONE);
                    pause_music.setVisibility(View.VISIBLE);
                    pause_music.setOnClickListener(v1 -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        pause_music.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        if (audioRima.isPlaying()) {
                            audioRima.pause();
                        }
                    });
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Loading the same level data again would fail again: the screen closes as on a
                // load error.
                Toast.makeText(this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        // Runs right after step one is shown, so the letters are built while hidden and appear
        // when step two is closed.
        CargarNivel();
    }

    /**
     * Builds the level's answer slots and choice letters from respuesta_nivel and loads its image;
     * the letters come out in answer order so the tutorial can point at the next one.
     */
    private void CargarNivel() {
        if (respuesta_nivel != null && !respuesta_nivel.equals(" ")) {
            letraActual = 0;
            if (mc_nivel != null) {
                // The image is tried from the bundled webp assets first; on failure a remote jpeg
                // with the same name is loaded into the same view at the same 1324 by 739 size.
                Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/mcs/" + mc_nivel + ".webp")).dontAnimate().format(DecodeFormat.PREFER_RGB_565).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        final Handler handler = new Handler();
                        // Posted through a Handler so the second load starts after the failed
                        // request's listener has returned; returning false lets Glide run its
                        // normal failure handling.
                        handler.postDelayed(() -> Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("https://assets-cdn.example/mcs/" + mc_nivel + ".jpeg")).dontAnimate().format(DecodeFormat.PREFER_RGB_565).transform(new RoundedCorners(25)).override(1324, 739).into(questionImage), 1);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).transform(new RoundedCorners(25)).override(1324, 739).into(questionImage);
            }
            // Subtracting the spaces seen so far and one more turns each space's index into the
            // index of the previous letter once spaces are removed.
            for (int i = 0; i < respuesta_nivel.length(); i++) {
                String letra = String.valueOf(respuesta_nivel.charAt(i));
                if (letra.equals(" ")) {
                    int espacio = i - spacePosition.size() - 1;
                    spacePosition.add(espacio);
                }
            }
            // Spaces are removed and only the text after the last slash is kept: "AB/CD" gives
            // "CD", and with no slash lastIndexOf returns -1 so the whole string stays.
            respuesta_nivel = respuesta_nivel.replace(" ", "");
            correct_answer = respuesta_nivel;
            correct_answer = correct_answer.substring(correct_answer.lastIndexOf("/") + 1);
            answer = correct_answer.toCharArray();
            // Slots, capacity and the selection list are sized to the answer; the list is cleared
            // and refilled below with one 0 per slot.
            posicion_letra_seleccionada = new ArrayList<>(answer.length);
            user_submit_answer = new char[answer.length];
            choicesLetters.clear();
            posicion_letra_seleccionada.clear();

            // Choices start as the answer letters in order, so choice index i holds the letter for
            // slot i; this is what lets the tutorial enable the choice at letraActual.
            for (char c : answer) {
                choicesLetters.add(String.valueOf(c));
                posicion_letra_seleccionada.add(0);
            }
            // When the letter-removal hint for this level is set, no extra letters are added;
            // otherwise three alphabet entries are drawn independently and may repeat or match
            // answer letters.
            boolean pista_letras = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + "quitar_letras", false);
            if (!pista_letras) {
                Random r1 = new Random();
                String RandomLetter1 = alphabet_character[r1.nextInt(alphabet_character.length)];
                Random r2 = new Random();
                String RandomLetter2 = alphabet_character[r2.nextInt(alphabet_character.length)];
                Random r3 = new Random();
                String RandomLetter3 = alphabet_character[r3.nextInt(alphabet_character.length)];
                choicesLetters.add(RandomLetter1);
                choicesLetters.add(RandomLetter2);
                choicesLetters.add(RandomLetter3);
            }
            // The answers adapter starts with all-space slots from answerFields; the choices
            // adapter works directly on choicesLetters.
            recyclerAnswersAdapter = new RecyclerAnswersAdapter(answerFields(), this);
            recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, this, this);
            recyclerAnswersAdapter.notifyDataSetChanged();
            recyclerChoicesAdapter.notifyDataSetChanged();
            choicesGridview.setAdapter(recyclerChoicesAdapter);
            answerGridview.setAdapter(recyclerAnswersAdapter);
        } else {
            // A null answer or one made of a single space sends control back to CargarDatosNivel
            // to read the level again.
            CargarDatosNivel();
        }
    }

    //Se redirige a la actividad sin internet
    void IrSinInternet() {
        // NEW_TASK with CLEAR_TASK replaces the current task, so back does not return to this
        // screen; the scene transition is used on Lollipop and later.
        Intent sinInternet = new Intent(this, SinInternetActivity.class);
        sinInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
            safedk_GameTutorialActivity_startActivity(this, sinInternet, options.toBundle());
        } else {
            safedk_GameTutorialActivity_startActivity(this, sinInternet);
        }
    }

    /**
     * Binds every view and shared object the other methods use, so it must run before any of them;
     * SoundPoolManager.Instanciar is called here before any Reproducir call in this activity.
     */
    public void getInit() {
        adViewBanner = findViewById(R.id.ad_view_banner);
        alphabet_character = getResources().getStringArray(R.array.alphabet);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        pause_music = findViewById(R.id.pause_music);
        questionImage = findViewById(R.id.questionImage);
        answerGridview = findViewById(R.id.answerGridview);
        choicesGridview = findViewById(R.id.choicesGridview);
        txtCoronas = findViewById(R.id.txtCoronas);
        txtMonedas = findViewById(R.id.txtMonedas);
        progressBarCircle = findViewById(R.id.progressBarCircle);
        txtNumberProgress = findViewById(R.id.text_progress);
        play_music = findViewById(R.id.play_music);
        vinyl_gif = findViewById(R.id.vinyl_gif);
        vinyl_img = findViewById(R.id.vinyl_img);
        progress1 = findViewById(R.id.progress1);
        manager = getSupportFragmentManager();
        // The three dialogs are created once and reused; their callers check isAdded before
        // showing them.
        shopDialog = ShopDialog.newInstance();
        btn_monedas = findViewById(R.id.layMonedas);
        btn_settings = findViewById(R.id.cl_settings);
        cl_flecha = findViewById(R.id.cl_flecha);
        juego_arriba = findViewById(R.id.juego_arriba);
        letras_arriba = findViewById(R.id.letras_arriba);
        letras_abajo = findViewById(R.id.letras_abajo);
        entre_letras = findViewById(R.id.entre_letras);
        btn_borrar = findViewById(R.id.borrar);
        numero_nivel = findViewById(R.id.numero_nivel);
        cl_juego = findViewById(R.id.cl_jugar_nivel);
        cl_completado = findViewById(R.id.cl_nivel_completado);
        cl_flecha_completado = findViewById(R.id.cl_flecha_completado);
        cl_casa = findViewById(R.id.cl_casa_completado);
        cl_perfil = findViewById(R.id.cl_usuario_completado);
        dedo_apuntando = findViewById(R.id.dedo_apuntando);
        SoundPoolManager.Instanciar(this);
        profileDialog = ProfileDialog.newInstance();
        btn_perfil = findViewById(R.id.cl_usuario);
        rankingDialog = RankingDialog.newInstance();
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // countdown_level is in milliseconds and coins_level_completed is the coins granted per
        // level; both are cast from long to int.
        milisegundos_contador_nivel = (int) mFirebaseRemoteConfig.getLong("countdown_level");
        monedas_completar_nivel = (int) mFirebaseRemoteConfig.getLong("coins_level_completed");
        nc_btn_play = findViewById(R.id.nc_play_music);
        nc_btn_pause = findViewById(R.id.nc_pause_music);
        nc_img_vinilo = findViewById(R.id.nc_vinyl_img);
        nc_gif_vinilo = findViewById(R.id.nc_vinyl_gif);
        btn_ranking = findViewById(R.id.layCrowns);
    }

    /**
     * True when an active network exists and is connected or connecting; false when no network is
     * active.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Balances are refreshed from preferences on each resume, leaving plain integers that
        // RespuestaCorrecta can parse.
        txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
        txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        // A player that has passed its first millisecond and is not playing is resumed, which also
        // restarts audio the player paused by hand; a player not yet started stays silent.
        if (audioRima != null) {
            if (!audioRima.isPlaying() && audioRima.getCurrentPosition() > 1) {
                audioRima.start();
                vinyl_img.setVisibility(View.GONE);
                vinyl_gif.setVisibility(View.VISIBLE);
                play_music.setVisibility(View.GONE);
                pause_music.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns one space per answer letter, three for "SOL"; spaces draw as blank cells and count
     * as empty when slots are checked.
     */
    private char[] answerFields() {
        char[] temporal = new char[answer.length];
        for (int i = 0; i < answer.length; i++) {
            temporal[i] = ' ';
        }
        return temporal;
    }

    /**
     * Finishes the level: shows step three, switches to the completion panel, stops the level
     * audio and countdown, updates local counters, mirrors them to Firebase and the game server
     * for a signed-in user, and wires every completion screen button.
     */
    public void RespuestaCorrecta() {
        // Reuses the Dialog and text views built by CargarDatosNivel for step three; its continue
        // button now just closes the popup.
        tuto_encabezado.setText(getString(R.string.tuto_encabezado_3));
        tuto_texto.setText(Html.fromHtml(getString(R.string.tuto_texto_3)));
        btn_continuar.setText(getString(R.string.tuto_continuar_2));
        btn_continuar.setOnClickListener(view -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            dialogoTutorial.dismiss();
        });
        dialogoTutorial.show();
        cl_juego.setVisibility(View.GONE);
        cl_completado.setVisibility(View.VISIBLE);
        // Level audio is stopped and released here; the completion screen uses its own player
        // built further down.
        if (audioRima != null) {
            if (audioRima.isPlaying()) {
                audioRima.stop();
            }
            vinyl_img.setVisibility(View.VISIBLE);
            vinyl_gif.setVisibility(View.GONE);
            play_music.setVisibility(View.VISIBLE);
            pause_music.setVisibility(View.GONE);
            audioRima.release();
            audioRima = null;
        }
        SoundPoolManager.Reproducir("correcto");
        if (CuentaAtras != null) {
            CuentaAtras.cancel();
        }
        // Remaining time is read back from the countdown text, which the cancelled timer no longer
        // changes, e.g. 42.
        String segundos_restantes = String.valueOf(txtNumberProgress.getText());
        int nd_segundos_restante = ConvertStringToInt.StringToInt(segundos_restantes);
        // Completions are also counted per logro group, under the db_us_niveles_completados key
        // plus an underscore and logro.
        int nd_completados = preferences.getInt(getString(R.string.db_us_niveles_completados) + "_" + logro, 0);
        int nd_completados_2 = nd_completados + 1;
        editor.putInt(getString(R.string.db_us_niveles_completados) + "_" + logro, nd_completados_2);
        // Completed levels per category are a comma-separated string: none becomes "3", and "0,1"
        // becomes "0,1,3" for level 3.
        String progreso = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, null);
        if (progreso != null) {
            editor.putString(getString(R.string.pref_progreso) + "_" + categoria, progreso + "," + nivelActual);
        } else {
            editor.putString(getString(R.string.pref_progreso) + "_" + categoria, String.valueOf(nivelActual));
        }
        //Agregamos un elemento a la tabla Coronas
        String coronas = preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, null);
        // Crowns per level are kept the same way, appending 6 for this level, since the tutorial
        // awards six crowns.
        if (coronas != null) {
            editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, coronas + "," + 6);
        } else {
            editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, String.valueOf(6));
        }
        // Coins grow by monedas_completar_nivel, and both total and monthly crowns by 6.
        int monedasGanadas1 = preferences.getInt(getString(R.string.db_us_monedas), 0) + monedas_completar_nivel;
        editor.putInt(getString(R.string.db_us_monedas), monedasGanadas1);
        int tCoronas = preferences.getInt(getString(R.string.db_us_coronas), 0) + 6;
        editor.putInt(getString(R.string.db_us_coronas), tCoronas);
        int tCoronasMes = preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0) + 6;
        editor.putInt(getString(R.string.db_us_coronas) + mes_actual, tCoronasMes);
        // Total completions rise by one, and the pista_usada flag for this level picks which of
        // the with-hint or without-hint counters also rises.
        int niveles_completados = preferences.getInt(getString(R.string.db_us_niveles_completados), 0) + 1;
        editor.putInt(getString(R.string.db_us_niveles_completados), niveles_completados);
        boolean pistaUsada = preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false);
        if (pistaUsada) {
            int nd_completados_conpistas = preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0) + 1;
            editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), nd_completados_conpistas);
        } else {
            int nd_completados_sinpistas = preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0) + 1;
            editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), nd_completados_sinpistas);
        }
        //Sumar tiempo total consumido
        int segundos_config_level = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel) - 1));
        int tiempo_parcial = segundos_config_level - nd_segundos_restante;
        int tiempo = preferences.getInt(getString(R.string.db_us_segundos_totales), 0) + tiempo_parcial;
        editor.putInt(getString(R.string.db_us_segundos_totales), tiempo);
        // Marks the tutorial as done; this apply writes all the puts above in one batch.
        editor.putInt(getString(R.string.db_us_tutorial), 1);
        editor.apply();
        // For a signed-in user the new local values are copied into the users and progress nodes
        // under the uid, with the category's progress and crown strings under the category index.
        if (user != null) {
            DatabaseReference BDProgreso = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());
            DatabaseReference BDUsuarios = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid());
            BDUsuarios.child(getString(R.string.db_us_tutorial)).setValue(1);
            BDUsuarios.child(getString(R.string.db_us_niveles_completados)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados), 0));
            boolean pistaUsada2 = preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false);
            if (pistaUsada2) {
                BDUsuarios.child(getString(R.string.db_us_niveles_completados_conpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0));
            } else {
                BDUsuarios.child(getString(R.string.db_us_niveles_completados_sinpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0));
            }
            BDUsuarios.child(getString(R.string.db_us_niveles_completados) + "_" + logro).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados) + "_" + logro, 0));
            BDUsuarios.child(getString(R.string.db_us_monedas)).setValue(preferences.getInt(getString(R.string.db_us_monedas), 0));
            BDProgreso.child(String.valueOf(categoria)).child(getString(R.string.db_pr_niveles_completados)).setValue(preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, ""));
            BDProgreso.child(String.valueOf(categoria)).child(getString(R.string.db_pr_coronas_conseguidas)).setValue(preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, null));
            BDUsuarios.child(getString(R.string.db_us_coronas)).setValue(preferences.getInt(getString(R.string.db_us_coronas), 0));
            BDUsuarios.child(getString(R.string.db_us_coronas) + mes_actual).setValue(preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0));
            //sumamos los segundos en la base de datos
            int segundos_config_level2 = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel)));
            int tiempo_parcial2 = segundos_config_level2 - nd_segundos_restante;
            int tiempo2 = preferences.getInt(getString(R.string.db_us_segundos_totales), 0);
            BDUsuarios.child(getString(R.string.db_us_segundos_totales)).setValue(tiempo2);
            //enviar parte del progreso al servidor
            String pistas_usadas = "";
            // nivconp=1 or nivsinp=1 tells the game server whether a hint was used on this level.
            if (preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false)) {
                pistas_usadas = "&nivconp=1";
            } else {
                pistas_usadas = "&nivsinp=1";
            }
            // Reports coins, hint use, the category slug, six crowns and the seconds to the game
            // server; responses and failures are ignored.
            String url_json = "https://game-server.example/admin/json.php?moncon=" + monedas_completar_nivel + "&monju=" + monedas_completar_nivel + pistas_usadas + "&nicom=" + slug_categoria + "&nivcor=" + 6 + "&nivseg=" + tiempo_parcial2;

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.get(url_json, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                }
            });

        }

        // The coin and crown labels count from the displayed numbers to the stored totals over two
        // seconds; parseInt needs those labels to hold plain integers, as onResume leaves them.
        TextView nc_monedas_ganadas = findViewById(R.id.nc_monedas_ganadas);
        nc_monedas_ganadas.setText(String.valueOf(monedas_completar_nivel));
        animar_monedas = ValueAnimator.ofInt(Integer.parseInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
        animar_monedas.setDuration(2000);
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
        animar_monedas.start();
        ValueAnimator animar_coronas = ValueAnimator.ofInt(Integer.parseInt((String) txtCoronas.getText()), preferences.getInt(getString(R.string.db_us_coronas), 0));
        animar_coronas.setDuration(2000);
        animar_coronas.addUpdateListener(animation -> txtCoronas.setText(animation.getAnimatedValue().toString()));
        animar_coronas.start();
        // The completion arrow replaces the play arrow and closes the tutorial after releasing the
        // completion player.
        cl_flecha.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.VISIBLE);
        cl_flecha_completado.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null) {
                audioRimaCompletado.release();
                audioRimaCompletado = null;
            }
            finish();
        });
        btn_settings.setVisibility(View.GONE);
        cl_casa.setVisibility(View.VISIBLE);
        // Home opens MainActivity and finishes this screen, releasing the completion player first.
        cl_casa.setOnClickListener(view -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null) {
                audioRimaCompletado.release();
                audioRimaCompletado = null;
            }
            Intent irMenuPrincipal = new Intent(GameTutorialActivity.this, MainActivity.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(GameTutorialActivity.this);
                safedk_GameTutorialActivity_startActivity(GameTutorialActivity.this, irMenuPrincipal, options.toBundle());
            } else {
                safedk_GameTutorialActivity_startActivity(GameTutorialActivity.this, irMenuPrincipal);
            }
            finish();
        });
        btn_perfil.setVisibility(View.GONE);
        cl_perfil.setVisibility(View.VISIBLE);
        // Profile, ranking and shop each pause the completion audio, then show their dialog unless
        // it is already added, so a quick second tap does not add it twice.
        cl_perfil.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null && audioRimaCompletado.isPlaying()) {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                audioRimaCompletado.pause();
            }
            if (!profileDialog.isAdded()) {
                profileDialog.show(manager, "ProfileDialog");
            }
        });
        // When the dialog reports closing, its fragment is removed by tag; commitAllowingStateLoss
        // lets this run even after the activity state was saved.
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });
        btn_ranking.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null && audioRimaCompletado.isPlaying()) {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                audioRimaCompletado.pause();
            }
            if (!rankingDialog.isAdded()) {
                rankingDialog.show(manager, "RankingDialog");
            }
        });
        rankingDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("RankingDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });
        btn_monedas.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null && audioRimaCompletado.isPlaying()) {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                audioRimaCompletado.pause();
            }
            if (!shopDialog.isAdded()) {
                shopDialog.show(manager, "ShopDialog");
            }
        });
        // The shop's close callback also re-reads the coin balance from preferences into the
        // label.
        shopDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        });
        TextView nc_nivel_completado = findViewById(R.id.nc_nivel_completado);
        // The ### mark in jg_nivel_completado is replaced by the level number.
        String nc_completado = getString(R.string.jg_nivel_completado).replace("###", String.valueOf(nivelActual));
        nc_nivel_completado.setText(nc_completado);
        ImageView nc_corona_1 = findViewById(R.id.corona_1);
        ImageView nc_corona_2 = findViewById(R.id.corona_2);
        ImageView nc_corona_3 = findViewById(R.id.corona_3);
        ImageView nc_corona_4 = findViewById(R.id.corona_4);
        ImageView nc_corona_5 = findViewById(R.id.corona_5);
        ImageView nc_corona_6 = findViewById(R.id.corona_6);
        // All six crown icons show as earned, matching the six crowns awarded above.
        nc_corona_1.setImageResource(R.drawable.ic_corona);
        nc_corona_2.setImageResource(R.drawable.ic_corona);
        nc_corona_3.setImageResource(R.drawable.ic_corona);
        nc_corona_4.setImageResource(R.drawable.ic_corona);
        nc_corona_5.setImageResource(R.drawable.ic_corona);
        nc_corona_6.setImageResource(R.drawable.ic_corona);
        ImageView nc_imagen_nivel = findViewById(R.id.nc_imagen_nivel);
        // Same asset-then-remote loading as the level image, at 600 by 335 for the completion
        // card; the first try rounds corners by 20 and the fallback by 25.
        Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/mcs/" + mc_nivel + ".webp")).dontAnimate().format(DecodeFormat.PREFER_RGB_565).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("https://assets-cdn.example/mcs/" + mc_nivel + ".jpeg")).dontAnimate().format(DecodeFormat.PREFER_RGB_565).transform(new RoundedCorners(25)).override(600, 335).into(nc_imagen_nivel), 1);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).transform(new RoundedCorners(20)).override(600, 335).into(nc_imagen_nivel);

        // A second player for the completion screen; its play button gets a listener once
        // preparation succeeds, and each play installs a new pause listener.
        try {
            audioRimaCompletado = new MediaPlayer();
            audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioRimaCompletado.setDataSource(audio_nivel);
            audioRimaCompletado.prepareAsync();
            audioRimaCompletado.setOnPreparedListener(mediaPlayer -> nc_btn_play.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                audioRimaCompletado.start();
                nc_img_vinilo.setVisibility(View.GONE);
                nc_gif_vinilo.setVisibility(View.VISIBLE);
                nc_btn_play.setVisibility(View.GONE);
                nc_btn_pause.setVisibility(View.VISIBLE);

                nc_btn_pause.setOnClickListener(v1 -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                    audioRimaCompletado.pause();
                });
            }));
            // On error the player is released and a new one with the same source is prepared; an
            // IOException there becomes a RuntimeException.
            audioRimaCompletado.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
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
            // When the completion audio ends, the controls return to play.
            audioRimaCompletado.setOnCompletionListener(mediaPlayer -> {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                nc_btn_pause.setVisibility(View.GONE);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the answer as written in the level data, spaces included.
        TextView rima_completa = findViewById(R.id.nc_respuesta_correcta);
        rima_completa.setText(OriginalAnswer);
        LinearLayout btn_escuchar_completa = findViewById(R.id.nc_rima_completa);
        btn_escuchar_completa.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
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
            // The video id is what follows the short-link prefix; the YouTube app is tried through
            // its vnd.youtube scheme and, when no app handles it, the full link opens in any
            // viewer.
            String videoId = video_nivel.replace("https://youtu.be/", "");
            Intent videoYoutube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            Intent todo_navegador = new Intent(Intent.ACTION_VIEW, Uri.parse(video_nivel));
            try {
                safedk_GameTutorialActivity_startActivity(this, videoYoutube);
            } catch (ActivityNotFoundException ex) {
                safedk_GameTutorialActivity_startActivity(this, todo_navegador);
            }
        });
        // The multiplier is shown for each completion and shows the rewarded ad only when one is
        // loaded; the coins are added in onUserRewarded.
        LinearLayout btn_multiplicar = findViewById(R.id.nc_multiplicar_monedas);
        btn_multiplicar.setVisibility(View.VISIBLE);
        btn_multiplicar.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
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
            if (rewardedAd.isReady()) {
                // Any shop opened before made itself the listener of the shared instance.
                rewardedAd.setListener(this);
                rewardedAd.showAd();
            }
        });
        // Rank panel: shows the reached rank, the next one and a progress bar toward it, all
        // driven by the Ranks JSON and the total completed count.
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
        int nd_total_completados = preferences.getInt(getString(R.string.db_us_niveles_completados), 0);
        JSONObject json_rango;
        String json = FirebaseRemoteConfig.getInstance().getString("Ranks");
        List<String> rango = new ArrayList<>();
        List<String> numero_niveles = new ArrayList<>();
        List<String> niveles = new ArrayList<>();
        // Ranks is parsed into three parallel lists of rango, totales and niveles strings; a parse
        // error leaves the lists as far as they were filled.
        try {
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                json_rango = jArray.getJSONObject(i);
                String nb_rango = json_rango.getString("rango");
                rango.add(nb_rango);
                String nb_numero_niveles = json_rango.getString("totales");
                numero_niveles.add(nb_numero_niveles);
                String nombre_nivel = json_rango.getString("niveles");
                niveles.add(nombre_nivel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Walks the ranks in array order and stops at the first whose totales is at most the
        // completed count, showing it and the next rank. Example: totales 0 and 10, niveles of the
        // second 10, 4 levels done: i = 0 matches, avance is 4, the bar is 40 and the text 4/10.
        for (int i = 0; i < rango.size(); i++) {
            int cantidad = ConvertStringToInt.StringToInt(String.valueOf(numero_niveles.get(i)));
            // Reaching the last entry before a match hides the whole rank panel, which happens at
            // once with a single rank; an empty list leaves the panel visible.
            if (i + 1 >= rango.size()) {
                ConstraintLayout cl_rangos = findViewById(R.id.rangos);
                cl_rangos.setVisibility(View.GONE);
            } else {
                if (nd_total_completados >= cantidad) {
                    // Rank images are named rg_ plus the rank with spaces as underscores, loaded
                    // from bundled webp assets with a remote png fallback.
                    String imagen_n = "rg_" + rango.get(i).replace(" ", "_");
                    Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/logrosyrangos/" + imagen_n + ".webp")).dontAnimate().listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            final Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("https://assets-cdn.example/logrosyrangos/" + imagen_n + ".png")).dontAnimate().into(img_rango_1);
                            }, 1);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(img_rango_1);
                    txt_rango_1.setText(rango.get(i));
                    int siguiente = i + 1;
                    String imagen_n_2 = "rg_" + rango.get(siguiente).replace(" ", "_");
                    Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/logrosyrangos/" + imagen_n_2 + ".webp")).dontAnimate().listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            final Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("https://assets-cdn.example/logrosyrangos/" + imagen_n_2 + ".png")).dontAnimate().into(img_rango_2);
                            }, 1);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(img_rango_2);
                    txt_rango_2.setText(rango.get(siguiente));
                    int cantidad1 = ConvertStringToInt.StringToInt(String.valueOf(numero_niveles.get(i)));
                    int cantidad2 = ConvertStringToInt.StringToInt(String.valueOf(niveles.get(siguiente)));
                    int avance = nd_total_completados - cantidad1;
                    // Math.max keeps a zero niveles value from dividing by zero.
                    rango_progreso.setProgress((avance * 100) / Math.max(1, cantidad2));
                    txt_niveles.setText(avance + "/" + niveles.get(siguiente));
                    break;
                }
            }
        }
        // Next level here ends the tutorial: it releases the completion player and opens step
        // four.
        TextView btn_siguiente_nivel = findViewById(R.id.btn_siguiente_nivel);
        btn_siguiente_nivel.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null) {
                audioRimaCompletado.release();
                audioRimaCompletado = null;
            }
            PopupLogroTutorial();
        });
        // Level rating: once liked or disliked, the nivel_valorado flag for category and level
        // makes later completions show the thank-you text instead of the buttons.
        ConstraintLayout off_dislike = findViewById(R.id.off_dislike);
        ConstraintLayout on_dislike = findViewById(R.id.on_dislike);
        LinearLayout btn_like = findViewById(R.id.btn_like);
        LinearLayout btn_dislike = findViewById(R.id.btn_dislike);
        TextView texto_gracias = findViewById(R.id.texto_gracias);
        boolean nivel_valorado = preferences.getBoolean("nivel_valorado_" + categoria + "_" + nivelActual, false);
        if (nivel_valorado) {
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);
        } else {
            btn_like.setVisibility(View.VISIBLE);
            btn_dislike.setVisibility(View.VISIBLE);
            texto_gracias.setVisibility(View.GONE);
        }
        // Like stores the flag and sends opil with category and level, e.g. opil=2_5 for category
        // 2, level 5; the response is ignored.
        btn_like.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();
            SoundPoolManager.Reproducir("clic_sonido");
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);
            String url_json = "https://game-server.example/admin/json.php?opil=" + categoria + "" + "_" + nivelActual;
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.get(url_json, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                }
            });
        });
        // Dislike stores the flag at once and opens the reason panel; picking a reason closes it,
        // shows the thank-you text and sends opid with the same key plus the reason as opidv.
        btn_dislike.setOnClickListener(v -> {
            long timeNow1 = SystemClock.elapsedRealtime();
            if (timeNow1 - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();
            SoundPoolManager.Reproducir("clic_sonido");
            off_dislike.setVisibility(View.GONE);
            on_dislike.setVisibility(View.VISIBLE);
            TextView error_respuesta = findViewById(R.id.error_respuesta);
            TextView error_audio = findViewById(R.id.error_audio);
            TextView rima_repetida = findViewById(R.id.rima_repetida);
            TextView no_me_gusta = findViewById(R.id.no_me_gusta);
            // Reason error_respuesta; the three below send error_audio, rima_repetida and
            // no_me_gusta the same way.
            error_respuesta.setOnClickListener(v15 -> {
                long timeNow11 = SystemClock.elapsedRealtime();
                if (timeNow11 - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String url_json = "https://game-server.example/admin/json.php?opid=" + categoria + "" + "_" + nivelActual + "&opidv=error_respuesta";
                AsyncHttpClient httpClient = new AsyncHttpClient();
                httpClient.get(url_json, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                    }
                });
            });
            error_audio.setOnClickListener(v14 -> {
                long timeNow12 = SystemClock.elapsedRealtime();
                if (timeNow12 - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String url_json = "https://game-server.example/admin/json.php?opid=" + categoria + "" + "_" + nivelActual + "&opidv=error_audio";
                AsyncHttpClient httpClient = new AsyncHttpClient();
                httpClient.get(url_json, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                    }
                });
            });
            rima_repetida.setOnClickListener(v13 -> {
                long timeNow13 = SystemClock.elapsedRealtime();
                if (timeNow13 - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String url_json = "https://game-server.example/admin/json.php?opid=" + categoria + "" + "_" + nivelActual + "&opidv=rima_repetida";
                AsyncHttpClient httpClient = new AsyncHttpClient();
                httpClient.get(url_json, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                    }
                });
            });
            no_me_gusta.setOnClickListener(v12 -> {
                long timeNow13 = SystemClock.elapsedRealtime();
                if (timeNow13 - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);
                String url_json = "https://game-server.example/admin/json.php?opid=" + categoria + "" + "_" + nivelActual + "&opidv=no_me_gusta";
                AsyncHttpClient httpClient = new AsyncHttpClient();
                httpClient.get(url_json, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                    }
                });
            });
        });
    }

    /**
     * Builds a new Dialog for tutorial step four with its own text and button label; continue
     * opens MainActivity, with a scene transition on Lollipop and later, and finishes this screen.
     */
    void PopupLogroTutorial() {
        dialogoTutorial = new Dialog(this);
        dialogoTutorial.setContentView(R.layout.popup_tutorial);
        dialogoTutorial.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogoTutorial.setCancelable(false);
        tuto_encabezado = dialogoTutorial.findViewById(R.id.tuto_encabezado);
        tuto_texto = dialogoTutorial.findViewById(R.id.tuto_texto);
        btn_continuar = dialogoTutorial.findViewById(R.id.btn_continuar);
        tuto_encabezado.setText(R.string.tuto_encabezado_4);
        tuto_texto.setText(Html.fromHtml(getString(R.string.tuto_texto_4)));
        btn_continuar.setText(getString(R.string.tuto_continuar_3));
        btn_continuar.setOnClickListener(view -> {
            long timeNow = SystemClock.elapsedRealtime();
            if (timeNow - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            Intent irAlMenu = new Intent(this, MainActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
                safedk_GameTutorialActivity_startActivity(this, irAlMenu, options.toBundle());
            } else {
                safedk_GameTutorialActivity_startActivity(this, irAlMenu);
            }
            // finish only schedules the close, so the dismiss after it still runs and closes the
            // popup.
            finish();
            dialogoTutorial.dismiss();
        });
        Window window = dialogoTutorial.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogoTutorial.show();
    }

    /**
     * Checks the filled slots against correct_answer and, on a match, clears the slots and calls
     * RespuestaCorrecta; an incomplete or wrong answer returns without effect.
     */
    public void ComprobarRespuesta() {
        String encodedUrlUserSubmitAnswer = null;
        try {
            // The slots are encoded from Arrays.toString: an unfilled '\0' becomes %00 followed by
            // %2C or %5D, and a cleared ' ' beside the separator gives ++. S, '\0', '\0' encodes
            // as %5BS%2C+%00%2C+%00%5D, which contains %00%, so the check fails; S, ' ', L gives
            // %5BS%2C++%2C+L%5D.
            encodedUrlUserSubmitAnswer = URLEncoder.encode(Arrays.toString(user_submit_answer), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!encodedUrlUserSubmitAnswer.contains("%00%") && !encodedUrlUserSubmitAnswer.contains("++")) {
            StringBuilder sb = new StringBuilder();
            for (char c : user_submit_answer) {
                sb.append(c);
            }
            String final_user_submit_answer = sb.toString();
            // Case is ignored, so a lower-case letter matches its upper-case answer letter.
            if (final_user_submit_answer.equalsIgnoreCase(correct_answer)) {
                // A fresh, empty slot array replaces the filled one before the completion screen
                // is built.
                user_submit_answer = new char[correct_answer.length()];
                RespuestaCorrecta();
            }
        }
    }

    /**
     * Stops the banner's refresh, passes it to SpecialsBridge.maxAdViewDestroy and drops the
     * reference, then releases both players.
     */
    @Override
    protected void onDestroy() {
        adViewBanner.stopAutoRefresh();
        SpecialsBridge.maxAdViewDestroy(adViewBanner);
        adViewBanner = null;
        if (audioRima != null) {
            audioRima.release();
            audioRima = null;
        }
        releaseAudioRimaCompletado();
        super.onDestroy();
    }

    /**
     * Stops and releases the level player if there is one; any exception from isPlaying, stop or
     * release is printed and swallowed, leaving the field set if it came before the null
     * assignment.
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

    /**
     * Same as releaseAudioRima, for the completion player.
     */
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

    /**
     * Holds the choiceItem Button of the letter item layout; both adapters use the same layout.
     */
    public static class ChoicesAdapterHolder extends RecyclerView.ViewHolder {
        Button button;

        public ChoicesAdapterHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.choiceItem);
        }
    }

    //Creamos el adaptador
    public class RecyclerChoicesAdapter extends RecyclerView.Adapter<ChoicesAdapterHolder> {
        /**
         * Kept so the adapter rebuilt after a tap gets the same owner.
         */
        private final GameTutorialActivity gameActivity;
        private final Context context;
        /**
         * This is choicesLetters itself, so a letter marked "null" or restored through that list
         * shows once the adapter is rebound.
         */
        private final List<String> suggestSource;
        private final LayoutInflater mInflater;

        public RecyclerChoicesAdapter(List<String> pSuggestSource, Context pContext, GameTutorialActivity pActivity) {
            this.suggestSource = pSuggestSource;
            this.context = pContext;
            this.gameActivity = pActivity;
            mInflater = LayoutInflater.from(pContext);
        }

        @NonNull
        @Override
        public ChoicesAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.item_letra_abajo, parent, false);
            return new ChoicesAdapterHolder(itemView);
        }

        /**
         * Sizes each choice cell to an eighth of the screen width minus 10 and attaches the tap
         * handler to the cell at letraActual.
         */
        @Override
        public void onBindViewHolder(@NonNull ChoicesAdapterHolder holder, final int position) {
            final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // On a 1080 px wide screen: 1080 / 8 - 10 = 125 px per side, with text at 62 px.
            int ancho_alto_letra = Math.round(outMetrics.widthPixels) / 8 - 10;
            holder.button.setPadding(0, 0, 0, 0);
            parms.setMargins(5, 0, 5, 5);
            holder.button.setLayoutParams(parms);
            holder.button.setMinimumHeight(ancho_alto_letra);
            holder.button.setMinimumWidth(ancho_alto_letra);
            holder.button.setHeight(ancho_alto_letra);
            holder.button.setWidth(ancho_alto_letra);
            int tamano_texto = ancho_alto_letra / 2;
            holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano_texto);
            holder.button.setTypeface(Typeface.DEFAULT_BOLD);
            // Used or padding cells, holding the string "null" or a space, get a transparent
            // background and no text or handler set here.
            if (!suggestSource.get(position).equals("null") && !suggestSource.get(position).equals(" ")) {
                holder.button.setBackgroundResource(R.drawable.bg_letra_abajo);
                holder.button.setTextColor(getResources().getColor(R.color.black));
                holder.button.setAllCaps(true);
                holder.button.setGravity(Gravity.CENTER);
                holder.button.setText(suggestSource.get(position));
                // Because choices begin in answer order, enabling the cell at letraActual makes
                // the tutorial accept the next correct letter.
                if (position == letraActual) {
                    holder.button.setOnClickListener(v -> {
                        dedo_apuntando.setVisibility(View.GONE);
                        SoundPoolManager.Reproducir("teclado");
                        if (letraActual < 0) {
                            return;
                        }
                        char letra = suggestSource.get(position).charAt(0);
                        // Records which choice cell filled this slot; the add branch covers a list
                        // shorter than the slot index.
                        if (letraActual < posicion_letra_seleccionada.size()) {
                            posicion_letra_seleccionada.set(letraActual, position);
                        } else {
                            posicion_letra_seleccionada.add(position);
                        }
                        user_submit_answer[letraActual] = letra;
                        // Advances the slot but not past the last; then the first slot still
                        // holding '\0' or ' ' becomes current. With answer SOL after S is placed,
                        // letraActual becomes 1; once all are filled it stays at 2.
                        if (letraActual + 1 < answer.length) {
                            letraActual++;
                        }
                        for (int x = 0; x < user_submit_answer.length; x++) {
                            if (user_submit_answer[x] == 0 || String.valueOf(user_submit_answer[x]).equals(" ")) {
                                letraActual = x;
                                break;
                            }
                        }
                        // The answer is checked before the lists are redrawn, so a completing tap
                        // opens the completion screen right away.
                        ComprobarRespuesta();
                        // New adapters are set on both lists after each tap so the next cell at
                        // letraActual gets the handler, and the used choice, now "null", draws
                        // blank.
                        recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                        answerGridview.setAdapter(recyclerAnswersAdapter);
                        recyclerAnswersAdapter.notifyDataSetChanged();
                        choicesLetters.set(position, "null");
                        recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, context, gameActivity);
                        choicesGridview.setAdapter(recyclerChoicesAdapter);
                        recyclerChoicesAdapter.notifyDataSetChanged();
                    });
                }
            } else {
                holder.button.setBackgroundColor(0);
            }
        }

        @Override
        public int getItemCount() {
            return suggestSource.size();
        }
    }

    /**
     * Holds the choiceItem Button for one answer slot.
     */
    public static class AnswersAdapterHolder extends RecyclerView.ViewHolder {
        Button button;

        public AnswersAdapterHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.choiceItem);
        }
    }

    /**
     * Draws the answer slots from a char array, sizes them from the screen width and the word
     * breaks in spacePosition, and clears slots one at a time or through the delete button. It
     * holds the array by reference, so once rebuilt after a tap it is user_submit_answer itself.
     */
    public class RecyclerAnswersAdapter extends RecyclerView.Adapter<AnswersAdapterHolder> {
        private final char[] answerCharacter;
        private final Context context;
        private final LayoutInflater mInflater;

        public RecyclerAnswersAdapter(char[] pAnswerCharacter, Context pContext) {
            this.answerCharacter = pAnswerCharacter;
            this.context = pContext;
            mInflater = LayoutInflater.from(pContext);
        }

        @NonNull
        @Override
        public AnswersAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.item_letra_abajo, parent, false);
            return new AnswersAdapterHolder(itemView);
        }

        /**
         * Computes ancho_alto and margins from spacePosition, colours hint slots green and locks
         * them, and sets the slot text.
         */
        @Override
        public void onBindViewHolder(@NonNull AnswersAdapterHolder holder, final int position) {
            final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // longitud_palabra is the answer with spaces already removed by CargarNivel.
            int longitud_palabra = respuesta_nivel.length();
            // Single word: cells fit the screen for seven or more letters, otherwise they are
            // sized as if there were seven. At 1080 px, 10 letters give (1080 - 40) / 10 - 10 = 94
            // px and 5 letters give 1040 / 7 - 10 = 138 px.
            if (spacePosition.size() == 0) {
                if (respuesta_nivel.length() >= 7) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / respuesta_nivel.length() - 10;
                } else if (respuesta_nivel.length() < 7) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / 7 - 10;
                }
                parms.setMargins(5, 5, 5, 5);
                holder.button.setLayoutParams(parms);
                holder.button.setMinimumHeight(ancho_alto);
                holder.button.setMinimumWidth(ancho_alto);
                holder.button.setHeight(ancho_alto);
                holder.button.setWidth(ancho_alto);
            }
            // Two words: pb1 is the first word's length and pb2 the second's.
            if (spacePosition.size() == 1) {
                int pb1 = spacePosition.get(0) + 1;
                int pb2 = longitud_palabra - pb1;
                // Up to seven letters fit one row at an eighth of the width, and the first word's
                // last cell gets a right margin of one extra cell as the gap: at 1080 px the side
                // is 120 and that margin 130.
                if (longitud_palabra <= 7) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / 8 - 10;
                    parms.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(parms);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) == position) {
                        parms.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(parms);
                    }
                } else {
                    // Longer answers size cells from the longer word, counting at least seven. The
                    // first cell gets left margin z3 and the first word's last cell right margin
                    // z3, with z3 half the row's spare width plus 5, so the rows centre and break.
                    if (pb1 >= pb2) {
                        if (pb1 >= 7) {
                            ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / pb1 - 10;
                        } else if (pb1 < 7) {
                            ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / 7 - 10;
                        }
                        parms.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);
                        // Example at 1080 px with words of 5 and 4: side 138, margin 148, y1 =
                        // 740, z1 = 1040 - 740 = 300, z2 = 150, z3 = 155.
                        int margin = ancho_alto + 10;
                        int y1 = margin * pb1;
                        int z1 = Math.round(outMetrics.widthPixels) - 40 - y1;
                        int z2 = z1 / 2;
                        int z3 = z2 + 5;
                        if (position == 0) {
                            parms.setMargins(z3, 5, 5, 5);
                            holder.button.setLayoutParams(parms);
                        }
                        if (spacePosition.get(0) == position) {
                            parms.setMargins(5, 5, z3, 5);
                            holder.button.setLayoutParams(parms);
                        }
                    } else {
                        if (pb2 >= 7) {
                            ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / pb2 - 10;
                        } else if (pb2 < 7) {
                            ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / 7 - 10;
                        }
                        parms.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);
                        int margin = ancho_alto + 10;
                        int y1 = margin * pb2;
                        int z1 = Math.round(outMetrics.widthPixels) - 40 - y1;
                        int z2 = z1 / 2;
                        int z3 = z2 + 5;
                        if (position == 0) {
                            parms.setMargins(z3, 5, 5, 5);
                            holder.button.setLayoutParams(parms);
                        }
                        if (spacePosition.get(0) == position) {
                            parms.setMargins(5, 5, z3, 5);
                            holder.button.setLayoutParams(parms);
                        }
                    }
                    // When the second word is longer, the margins are recomputed from the first
                    // word's length so the shorter first row centres: words of 3 and 8 give side
                    // 120, y1 = 390, z1 = 650 and z3 = 330.
                    if (longitud_palabra > 7 && pb2 > pb1) {
                        int margin = ancho_alto + 10;
                        int y1 = margin * pb1;
                        int z1 = Math.round(outMetrics.widthPixels) - 40 - y1;
                        int z2 = z1 / 2;
                        int z3 = z2 + 5;
                        if (spacePosition.get(0) == position) {
                            parms.setMargins(5, 5, z3, 5);
                            holder.button.setLayoutParams(parms);
                        }
                        if (position == 0) {
                            parms.setMargins(z3, 5, 5, 5);
                            holder.button.setLayoutParams(parms);
                        }
                    }
                }
            }
            // Three words: pb1, pb2 and pb3 are their lengths, total is the second and third plus
            // one gap cell, and z4 the first and second plus one. The conditions below exclude
            // each other, so exactly one layout block runs.
            if (spacePosition.size() == 2) {
                int pb1 = spacePosition.get(0) + 1;
                int pb2 = spacePosition.get(1) + 1 - pb1;
                int pb3 = longitud_palabra - (spacePosition.get(1) + 1);
                int total = pb2 + pb3 + 1;
                // First word longer than the other two with their gap: it sets the size, and the
                // second word's first cell is pushed right by z3 computed from total.
                if (pb1 > total) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / pb1 - 10;
                    int margin = ancho_alto + 10;
                    int y1 = margin * total;
                    int z1 = Math.round(outMetrics.widthPixels) - 40 - y1;
                    int z2 = z1 / 2;
                    int z3 = z2 + 5;
                    parms.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(parms);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) + 1 == position) {
                        parms.setMargins(z3, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (spacePosition.get(1) == position) {
                        parms.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (respuesta_nivel.length() == position) {
                        parms.setMargins(5, 5, z3, 5);
                        holder.button.setLayoutParams(parms);
                    }
                }
                // First word as long as the rest: cells sized from pb1, with a one-cell gap after
                // the second word.
                if (pb1 == total) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / pb1 - 10;
                    parms.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(parms);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) + 1 == position) {
                        parms.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (spacePosition.get(1) == position) {
                        parms.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (respuesta_nivel.length() == position) {
                        parms.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                    }
                }
                // Words one and two with their gap are longer than the third but no longer than
                // total: cells sized from z4 with a one-cell gap after the first word. Example AB
                // CDE FGHI at 1080 px: 2, 3, 4, total 8, z4 6, side 1040 / 6 - 10 = 163.
                int z4 = pb1 + pb2 + 1;
                if (z4 > pb3 && pb1 < total) {
                    if (z4 <= total) {
                        ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / z4 - 10;
                        parms.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);
                        if (spacePosition.get(0) == position) {
                            parms.setMargins(5, 5, ancho_alto + 10, 5);
                            holder.button.setLayoutParams(parms);
                        }
                    }
                }
                // When z4 exceeds total, cells are sized from total, the first word is padded by
                // z3 on both sides and a one-cell gap follows the second word.
                if (z4 > pb3 && pb1 < total && z4 > total) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / total - 10;
                    int margin = ancho_alto + 10;
                    int y1 = margin * pb1;
                    int z1 = Math.round(outMetrics.widthPixels) - 40 - y1;
                    int z2 = z1 / 2;
                    int z3 = z2 + 5;
                    parms.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(parms);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) == position) {
                        parms.setMargins(5, 5, z3, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (spacePosition.get(1) == position) {
                        parms.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (position == 0) {
                        parms.setMargins(z3, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                    }
                }
                // Third word longest: cells sized from pb3, the first two words with their gap
                // padded as a block by z3, and a one-cell gap after word one.
                if (z4 < pb3) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / pb3 - 10;
                    int margin = ancho_alto + 10;
                    int y1 = margin * z4;
                    int z1 = Math.round(outMetrics.widthPixels) - 40 - y1;
                    int z2 = z1 / 2;
                    int z3 = z2 + 5;
                    parms.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(parms);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (position == 0) {
                        parms.setMargins(z3, 5, 5, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (spacePosition.get(0) == position) {
                        parms.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(parms);
                    }
                    if (spacePosition.get(1) == position) {
                        parms.setMargins(5, 5, z3, 5);
                        holder.button.setLayoutParams(parms);
                    }
                }
                // Third word exactly as long as the first two with their gap: sized from pb3, with
                // a one-cell gap after word one.
                if (z4 == pb3) {
                    ancho_alto = (Math.round(outMetrics.widthPixels) - 40) / pb3 - 10;
                    parms.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(parms);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) == position) {
                        parms.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(parms);
                    }
                }
            }
            holder.button.setPadding(0, 0, 0, 0);
            holder.button.setBackgroundResource(R.drawable.bg_letra_arriba);
            // A slot revealed by a hint, keyed pista_categoria, category, nivel, level, underscore
            // and position, shows green and takes no taps.
            pista = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + position, false);
            if (pista) {
                holder.button.setOnClickListener(null);
                holder.button.setTextColor(getResources().getColor(R.color.green));
            } else {
                holder.button.setTextColor(getResources().getColor(R.color.white));
            }
            holder.button.setTypeface(Typeface.DEFAULT_BOLD);
            holder.button.setAllCaps(true);
            holder.button.setGravity(Gravity.CENTER);
            int tamano_texto = ancho_alto / 2;
            holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano_texto);
            holder.button.setText(String.valueOf(answerCharacter[position]));
            // The delete button gets a new listener on every bind, so the last bound cell's holder
            // is the one captured. It clears every filled slot that is not a hint, returning each
            // letter to the choice cell recorded in posicion_letra_seleccionada, and redraws both
            // lists.
            btn_borrar.setOnClickListener(v -> {
                long timeNow1 = SystemClock.elapsedRealtime();
                if (timeNow1 - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                for (int i = 0; i < respuesta_nivel.length(); i++) {
                    pista = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + i, false);
                    if (!pista) {
                        if (Character.isLetter(answerCharacter[i])) {
                            choicesLetters.set(posicion_letra_seleccionada.get(i), String.valueOf(answerCharacter[i]));
                            notifyItemRemoved(i);
                            notifyItemRangeChanged(i, getItemCount());
                            holder.button.setText("");
                            letraActual = i;
                            // The cleared slot holds ' ', which ComprobarRespuesta reads as empty.
                            user_submit_answer[letraActual] = " ".charAt(0);
                            choicesGridview.setAdapter(recyclerChoicesAdapter);
                            recyclerChoicesAdapter.notifyDataSetChanged();
                            recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                            answerGridview.setAdapter(recyclerAnswersAdapter);
                            recyclerAnswersAdapter.notifyDataSetChanged();
                            // After clearing, letraActual moves to the first slot that holds no
                            // letter.
                            for (int x = 0; x < user_submit_answer.length; x++) {
                                if (!Character.isLetter(user_submit_answer[x])) {
                                    letraActual = x;
                                    break;
                                }
                            }
                        }
                    }
                }
            });
            // The delete listener assigns pista only when clicked, so here pista still holds this
            // position's flag from the bind above.
            if (pista) {
                holder.button.setOnClickListener(null);
            } else {
                // Tapping a filled, non-hint slot returns its letter to its choice cell, blanks
                // the slot and points letraActual at the first empty slot; tapping an empty slot
                // just moves letraActual there.
                holder.button.setOnClickListener(v -> {
                    letraActual = position;
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (holder.button.getText().toString().trim().length() > 0 && !String.valueOf(answerCharacter[position]).equals(" ")) {
                        choicesLetters.set(posicion_letra_seleccionada.get(position), String.valueOf(answerCharacter[position]));
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, getItemCount());
                        choicesGridview.setAdapter(recyclerChoicesAdapter);
                        recyclerChoicesAdapter.notifyDataSetChanged();
                        holder.button.setText(" ");
                        letraActual = position;
                        user_submit_answer[letraActual] = " ".charAt(0);
                        for (int x = 0; x < user_submit_answer.length; x++) {
                            if (!Character.isLetter(user_submit_answer[x])) {
                                letraActual = x;
                                break;
                            }
                        }
                        recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                        answerGridview.setAdapter(recyclerAnswersAdapter);
                        recyclerAnswersAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return answerCharacter.length;
        }
    }

    /**
     * Banner callbacks, and the MaxAdListener ones shared with the rewarded ad, are left empty;
     * loading and showing need no handling here.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    /**
     * Starts the intent from the given activity after logging a fixed call line through Logger.d;
     * a null intent is skipped, and exceptions such as ActivityNotFoundException reach the caller,
     * which the video button relies on.
     */
    public static void safedk_GameTutorialActivity_startActivity(GameTutorialActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/GameTutorialActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Same with an options Bundle, used for the scene transitions.
     */
    public static void safedk_GameTutorialActivity_startActivity(GameTutorialActivity activity, Intent intent, Bundle bundle) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/GameTutorialActivity;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent != null) {
            activity.startActivity(intent, bundle);
        }
    }
}
