package com.cysavo.apps.adivinalarima;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cysavo.apps.adivinalarima.dialogs.AchievementsDialog;
import com.cysavo.apps.adivinalarima.dialogs.ConfigDialog;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.dialogs.RankingDialog;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.safedk.android.internal.special.SpecialsBridge;
import com.safedk.android.utils.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements the three AppLovin MAX listener interfaces itself, so the banner, the interstitial
 * and the rewarded ad all report to the same callbacks. Those callbacks tell the ads apart by
 * comparing the ad unit id with the applovin_interstitial and applovin_reward string resources,
 * and a banner's id matches neither of them.
 */
public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {

    /**
     * Null while the no-ads purchase is active, after a purchase in this session, or after
     * onDestroy; the next-level code checks it for null before showing it.
     */
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Exponent for the load-retry delay in onAdLoadFailed. One counter serves every ad unit and
     * any successful load resets it to 0, so a failure of one unit lengthens the next retry of
     * another.
     */
    private int retryAttempt;
    /**
     * Made visible and set to refresh only by createBannerAd; onDestroy stops the refresh and
     * destroys it.
     */
    private MaxAdView adViewBanner;

    private ConstraintLayout juego_arriba;
    private TextView numero_nivel;
    /**
     * Game areas that onCreate keeps INVISIBLE until the rhyme's audio has been prepared, so the
     * letters cannot be seen before playback starts.
     */
    private LinearLayout letras_arriba, letras_abajo, entre_letras;
    /**
     * choicesGridview shows the shuffled letter tiles and answerGridview shows the answer slots;
     * both use a wrapping, centred FlexboxLayoutManager set in onCreate.
     */
    private RecyclerView choicesGridview, answerGridview;
    /**
     * The clics_ values are local copies of the counters stored under "clics_anuncio",
     * "clics_sin_anuncios" and "clics_valorar", and the n_clics_ values are their Remote Config
     * thresholds; the next-level button compares the two sets to choose between an interstitial, a
     * rating popup or a no-ads popup. categoria is the index of this category in the Categories
     * JSON array.
     */
    private int clics_sin_anuncios, clics_valorar, n_clics_sin_anuncios, n_clics_valorar, categoria;
    // Array para conseguir las letras de la respuesta para quitarlas mas adelante
    private final List<String> choicesLetters = new ArrayList<>();
    /**
     * OriginalAnswer keeps the answer with its spaces, as read from the level JSON, for the
     * completion screen, while CargarNivel strips the spaces from respuesta_nivel. letra1 to
     * letra3 are the decoy letters added to the tiles, and the remove-letters hint looks for them.
     */
    private String OriginalAnswer, nombre_categoria, letra1, letra2, letra3;
    /**
     * Preferences are the local store for coins, crowns, progress and per-level hint flags. A
     * single editor is reused, so every apply or commit writes everything that has been put into
     * it so far.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * ancho_alto is the answer tile size in pixels. It is recomputed while answer tiles bind and
     * is reused for the font size, so its value depends on the last bind. clics_anuncio is the
     * interstitial counter.
     */
    private int clics_anuncio, n_clics_anuncios, ancho_alto;
    /**
     * Buttons of the top bar and the game panel. cl_casa, cl_perfil and cl_flecha_completado are
     * the completion-screen variants shown in place of btn_settings, btn_perfil and cl_flecha.
     */
    private LinearLayout cl_flecha, cl_casa, cl_perfil, btn_pista, btn_perfil, btn_ranking, btn_monedas, btn_settings, btn_borrar;
    /**
     * The nc_ views belong to the completion screen's replay player and the others to the game
     * panel's player. In each pair, vinyl image and GIF, or play and pause button, the code
     * toggles the two so that one of them is visible.
     */
    private ImageView nc_img_vinilo, nc_btn_play, nc_btn_pause, vinyl_img, play_music;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * lambda referenced nowhere else could be collected while still registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * respuesta_nivel is the raw answer from the level JSON until CargarNivel removes its spaces.
     * logro names the achievement whose per-achievement level counter RespuestaCorrecta
     * increments.
     */
    private String respuesta_nivel, logro;

    /**
     * One char per answer slot, in the same order as answer. A fresh array holds '\0' and a
     * cleared slot holds ' '; the code treats a slot as filled when Character.isLetter is true for
     * it.
     */
    private char[] user_submit_answer;

    /**
     * Read once when the activity is created, so a sign-in or sign-out during the activity is not
     * seen here. When it is null, nothing is written to the Realtime Database.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    /**
     * Hint prices and the level reward, read from Remote Config in getInit. nivel_de_volumen is
     * the minimum music-stream volume that ComprobarVolumen asks for before a level loads.
     */
    private int nivel_de_volumen, monedas_pista_quitar_letras, monedas_pista_revelar_una_letra, monedas_completar_nivel, monedas_pista_revelar_respuesta;

    private TextView txtMonedas;
    /**
     * Reassigned for each coin animation. A new animation does not cancel one that is still
     * running, so both can update txtMonedas at the same time.
     */
    private ValueAnimator animar_monedas;

    private ImageView questionImage, pause_music;

    private GifImageView vinyl_gif;

    /**
     * Shared debounce for almost every button: a tap within 250 ms of the last accepted tap on any
     * control is ignored, because all handlers read and write this one field. Code that clicks a
     * button programmatically sets it to 0 first.
     */
    private long mLastClickTime = 0;

    /**
     * The completed-levels preference string split on commas; for example "1,4,7" gives
     * {"1","4","7"}.
     */
    private String[] niveles_completados;

    /**
     * progressDialog covers audio loading. progressDialog2 covers a pending purchase check and is
     * dismissed by the preference listener.
     */
    private ProgressDialog progressDialog, progressDialog2;

    /**
     * Replaced by a new instance on nearly every change. Each instance keeps a reference to
     * choicesLetters itself, so edits to that list show on the next notify or rebind.
     */
    private RecyclerChoicesAdapter recyclerChoicesAdapter; // Adaptador de las letras de abajo

    /**
     * Built first over the blank array from answerFields and afterwards over user_submit_answer,
     * so later edits to that array show after a notify.
     */
    private RecyclerAnswersAdapter recyclerAnswersAdapter; // Adaptador de las letras de respuesta de arriba

    /**
     * Fixed-size view returned by Arrays.asList; Niveles_Completados copies it into an ArrayList.
     */
    private List<String> Completados;

    /**
     * Streams the level's rhyme during play. releaseAudioRima sets it to null, and many handlers
     * test it for null before using it.
     */
    private MediaPlayer audioRima;

    /**
     * mc_nivel names the image file under assets/mcs and its remote copy, and it appears in the
     * level title and in the help message with hyphens turned into spaces. video_nivel is a link
     * whose short-link prefix is stripped to get the id for the video app.
     */
    private String mc_nivel, video_nivel, audio_nivel;

    private RankingDialog rankingDialog;

    /**
     * Index of the level object in the level JSON array. It comes from the "nivel" intent extra,
     * and ComprobarVolumen changes it when moving to another level.
     */
    private int nivelActual;

    /**
     * letraActual is the answer slot that the next tapped tile fills. coronas_ganadas is the
     * stored crown count of an already completed level. siguiente_categoria is chosen just before
     * IraNiveles.
     */
    private int letraActual = 0, coronas_ganadas, siguiente_categoria;

    private ConfigDialog configDialog;

    private ProfileDialog profileDialog;

    private ShopDialog shopDialog;

    private FragmentManager manager;

    /**
     * Holds the fragment found by tag when a dialog reports that it closed, so that fragment can
     * be removed.
     */
    private Fragment prev;

    private TextView txtCoronas;

    /**
     * Raw completed-levels string for this category; it is null until the first level of the
     * category has been completed.
     */
    private String NivelesCompletados;

    /**
     * Replay player on the completion screen, prepared from the same audio URL as audioRima.
     */
    private MediaPlayer audioRimaCompletado;

    /**
     * Completion-screen button that shows a rewarded ad for triple coins. It is hidden once the
     * reward is paid and on levels that were already completed.
     */
    private LinearLayout nc_multiplicar_monedas;

    /**
     * milisegundos_contador_nivel is the countdown length in ms from Remote Config.
     * coronas_conseguidas is the crown score of the level just solved. numero_categorias is the
     * length of the Categories array and is used to wrap round to category 0.
     */
    private int milisegundos_contador_nivel, coronas_conseguidas, numero_categorias;

    private LinearLayout cl_flecha_completado;

    /**
     * dialogSinAnuncios and dialogValorar keep the last instance created and are not set back to
     * null. The ad callbacks and the next-level code therefore read null as "never created in this
     * activity" and otherwise check isShowing.
     */
    private Dialog dialogSinAnuncios, dialogValorar, dialogWrong, dialogoRangoConseguido, dialogReveal;

    private ConstraintLayout cl_completado;

    /**
     * For each answer slot, the index in choicesLetters of the tile that filled it, so clearing
     * the slot can put the letter back in that same tile. CargarNivel fills it with one 0 per
     * letter so that set(i, ...) works for every slot.
     */
    private List<Integer> posicion_letra_seleccionada = new ArrayList<>();

    /**
     * progress1, progressBarCircle and txtNumberProgress show the countdown and stay hidden until
     * the rhyme finishes its first play. ComprobarRespuesta and RespuestaCorrecta also read the
     * label's text back as the number of seconds left.
     */
    private ProgressBar progressBarCircle;

    /**
     * Rebuilt by CargarDatosNivel for each level, and started only when a level's rhyme plays to
     * the end for the first time.
     */
    private CountDownTimer CuentaAtras;

    private TextView txtNumberProgress;

    private LinearLayout progress1;

    /**
     * Letters loaded from R.array.alphabet; the three decoys are drawn from them.
     */
    private String[] alphabet_character;

    private GifImageView nc_gif_vinilo;

    /**
     * Short category id from Categories, sent in the completion stats request.
     */
    private String slug_categoria;

    /**
     * True while the completion screen is shown; onBackPressed then leaves directly instead of
     * asking for confirmation.
     */
    private boolean nivel_completado = false;

    /**
     * Calendar.MONTH is 0-based, so January gives 0. The value is appended to the crowns key to
     * keep one total per month, and it is captured once when the activity is created.
     */
    private final int mes_actual = Calendar.getInstance().get(Calendar.MONTH);

    // Boolean que nos permite saber si el usuario puede começar a pulsar la PANTALLA de juego
    // Boolean que nos permite saber si el usuario se ha quedado sin tiempo respondiendo a la adivinanza
    private boolean poder_pulsar = false, incorrecto_tiempo = false;

    private ConstraintLayout cl_juego;

    /**
     * Parallel lists: entry i of Coronas_Ganadas holds the crowns for the level at entry i of
     * Niveles_Completados, because RespuestaCorrecta appends to both preference strings in the
     * same step.
     */
    ArrayList<String> Coronas_Ganadas, Niveles_Completados;

    /**
     * For each space in the answer, the index of the letter just before it in the space-free
     * answer. The answer adapter uses these indexes to size the tiles and to place gaps between
     * words; CargarNivel has a worked example.
     */
    private final List<Integer> spacePosition = new ArrayList<>();

    /**
     * Recomputed on each tile tap; true when every slot of user_submit_answer holds a letter.
     */
    private boolean arriba_completo = true;

    /**
     * The answer with spaces removed and anything up to the last "/" cut off. ComprobarRespuesta
     * compares the player's letters with it, ignoring case.
     */
    private String correct_answer;

    /**
     * Set when the rhyme is paused because the player left the game (back button or asking for
     * help), so that onResume can start it again. It is cleared when a level loads and when the
     * audio completes.
     */
    private boolean audio_pause = false;

    private AchievementsDialog achievementsDialog;

    private LinearLayout btn_pedir_ayuda;

    // Array con las letras de la respuesta correcta
    public char[] answer;

    /**
     * Scratch flag reused by the answer adapter, both for each bind and inside the clear button's
     * loop.
     */
    private boolean pista;

    /**
     * Builds the screen in a fixed order. getInit first binds views, preferences and Remote Config
     * values; the intent extras then give the category and level; the top-bar buttons and their
     * dialogs are wired; ads are created; the Categories JSON gives the category's name and slug;
     * and ComprobarCompletado finally chooses between the completion screen and a fresh level.
     * Missing extras leave both indexes at 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for the game screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);
        // With no connection the offline activity is started, but setup still runs to the end
        // because nothing returns here.
        if(!isOnline()) {
            IrSinInternet();
        }
        getInit();
        // Without extras, nivelActual and categoria keep their default of 0.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            nivelActual = bundle.getInt("nivel");
            categoria = bundle.getInt("categoria");
        }

        // Gives the com.firebase.client library its Android context before any of its references
        // are made.
        Firebase.setAndroidContext(this);

        // The game areas stay hidden until the audio's prepared callback in CargarDatosNivel shows
        // them.
        juego_arriba.setVisibility(View.INVISIBLE);
        letras_arriba.setVisibility(View.INVISIBLE);
        letras_abajo.setVisibility(View.INVISIBLE);
        entre_letras.setVisibility(View.INVISIBLE);

        // poder_pulsar becomes true once the rhyme has played to the end; until then the back
        // arrow only plays a click and shows the wait toast.
        cl_flecha.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (poder_pulsar) {
                onBackPressed();
            } else {
                SoundPoolManager.Reproducir("clic_sonido");
                ToastEsperar();
            }
        });

        // Before the profile dialog opens, whichever player is playing is paused and its vinyl and
        // play/pause views are switched to the paused state, so the audio does not run behind the
        // dialog. The isAdded check keeps the same fragment instance from being shown twice.
        btn_perfil.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (poder_pulsar) {
                if (audioRimaCompletado != null) {
                    if (audioRimaCompletado.isPlaying()) {
                        nc_img_vinilo.setVisibility(View.VISIBLE);
                        nc_gif_vinilo.setVisibility(View.GONE);
                        nc_btn_play.setVisibility(View.VISIBLE);
                        nc_btn_pause.setVisibility(View.GONE);
                        audioRimaCompletado.pause();
                    }
                }
                if (audioRima != null) {
                    if (audioRima.isPlaying()) {
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        pause_music.setVisibility(View.GONE);
                        audioRima.pause();
                    }
                }
                if (!profileDialog.isAdded()) {
                    profileDialog.show(manager, "ProfileDialog");
                }
            } else {
                ToastEsperar();
            }
        });

        // When the dialog reports that it closed, its fragment is found by tag and removed;
        // commitAllowingStateLoss lets this run even after the activity's state has been saved.
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        // Same pause-then-open pattern as the profile button, here for the ranking dialog.
        btn_ranking.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (poder_pulsar) {
                if (audioRimaCompletado != null) {
                    if (audioRimaCompletado.isPlaying()) {
                        nc_img_vinilo.setVisibility(View.VISIBLE);
                        nc_gif_vinilo.setVisibility(View.GONE);
                        nc_btn_play.setVisibility(View.VISIBLE);
                        nc_btn_pause.setVisibility(View.GONE);
                        audioRimaCompletado.pause();
                    }
                }
                if (audioRima != null) {
                    if (audioRima.isPlaying()) {
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        pause_music.setVisibility(View.GONE);
                        audioRima.pause();
                    }
                }
                if (!rankingDialog.isAdded()) {
                    rankingDialog.show(manager, "RankingDialog");
                }
            } else {
                ToastEsperar();
            }
        });

        rankingDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("RankingDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        // Same pattern for the coin shop.
        btn_monedas.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (poder_pulsar) {
                if (audioRimaCompletado != null) {
                    if (audioRimaCompletado.isPlaying()) {
                        nc_img_vinilo.setVisibility(View.VISIBLE);
                        nc_gif_vinilo.setVisibility(View.GONE);
                        nc_btn_play.setVisibility(View.VISIBLE);
                        nc_btn_pause.setVisibility(View.GONE);
                        audioRimaCompletado.pause();
                    }
                }
                if (audioRima != null) {
                    if (audioRima.isPlaying()) {
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        pause_music.setVisibility(View.GONE);
                        audioRima.pause();
                    }
                }
                if (!shopDialog.isAdded()) {
                    shopDialog.show(manager, "ShopDialog");
                }
            } else {
                ToastEsperar();
            }
        });

        // After the shop closes, the coin label counts over 2 s from the number it shows to the
        // stored total, which a purchase may have raised. If the no-ads flag is now set, the
        // banner is hidden and the interstitial dropped, so the next-level code finds it null and
        // shows no more interstitials. DialogoPista and RespuestaIncorrecta can replace this
        // listener with their own.
        shopDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            // ConvertStringToInt turns the label text back into a number, which is where the
            // animation starts.
            animar_monedas = ValueAnimator.ofInt(ConvertStringToInt.StringToInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
            animar_monedas.setDuration(2000);
            animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
            animar_monedas.start();
            if (preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                adViewBanner.setVisibility(View.GONE);
                interstitialAd = null;
            }
        });

        // Same pattern for the settings dialog.
        btn_settings.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (poder_pulsar) {
                if (audioRimaCompletado != null) {
                    if (audioRimaCompletado.isPlaying()) {
                        nc_img_vinilo.setVisibility(View.VISIBLE);
                        nc_gif_vinilo.setVisibility(View.GONE);
                        nc_btn_play.setVisibility(View.VISIBLE);
                        nc_btn_pause.setVisibility(View.GONE);
                        audioRimaCompletado.pause();
                    }
                }
                if (audioRima != null) {
                    if (audioRima.isPlaying()) {
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        pause_music.setVisibility(View.GONE);
                        audioRima.pause();
                    }
                }
                if (!configDialog.isAdded()) {
                    configDialog.show(manager, "ConfigDialog");
                }
            } else {
                ToastEsperar();
            }
        });

        configDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ConfigDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        // The banner and interstitial are created only when the no-ads purchase is absent. The
        // rewarded ad is created in every case because it pays the triple-coin reward.
        if (!preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
            createBannerAd();
            createInterstitialAd();
        }
        createRewardedAd();

        // The number of tiles changes with each level's answer, so neither list is declared
        // fixed-size.
        choicesGridview.setHasFixedSize(false);
        answerGridview.setHasFixedSize(false);

        // Each RecyclerView gets its own FlexboxLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time. Wrapping with centred items and rows lets
        // the answer adapter's margins split the words onto centred rows.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        choicesGridview.setLayoutManager(flexboxLayoutManager);

        FlexboxLayoutManager flexboxLayoutManager1 = new FlexboxLayoutManager(this);
        flexboxLayoutManager1.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager1.setAlignItems(AlignItems.CENTER);
        flexboxLayoutManager1.setJustifyContent(JustifyContent.CENTER);

        answerGridview.setLayoutManager(flexboxLayoutManager1);

        // Categories is a JSON array of objects. The object at index categoria gives the name
        // shown when the category is completed and the slug sent in stats, and the array's length
        // is used to wrap from the last category to the first.
        String Categories = FirebaseRemoteConfig.getInstance().getString("Categories");

        try {
            JSONArray jsonArray = new JSONArray(Categories);
            JSONObject jsonObject = jsonArray.getJSONObject(categoria);
            nombre_categoria = jsonObject.getString("nombre");
            slug_categoria = jsonObject.getString("slug");
            numero_categorias = jsonArray.length();
        } catch (JSONException e) {
            // A malformed array, or an index past its end, throws JSONException, which ends the
            // activity with a RuntimeException.
            throw new RuntimeException(e);
        }

        // Decides between showing the completion screen and loading the level. The preference
        // listener below is created after this call but is registered only in onResume.
        ComprobarCompletado();

        // Reacts when the "compra_realizada" preference key is written while the activity is
        // resumed: the purchase-check spinner is dismissed, the no-ads state is applied and
        // verificando_compra is cleared. Any other key falls through the switch.
        listener = (sharedPreferences, key) -> {
            switch (key) {
                case "compra_realizada":
                    progressDialog2.dismiss();
                    SinAnunciosComprado();
                    editor.putBoolean("verificando_compra", false);
                    editor.apply();
                    break;
            }
        };
    }

    /**
     * Shows the banner, loads it and turns on auto refresh; onDestroy stops the refresh before
     * destroying the view.
     */
    private void createBannerAd() {
        adViewBanner.setListener(this);
        adViewBanner.setVisibility(View.VISIBLE);
        adViewBanner.loadAd();
        adViewBanner.startAutoRefresh();
    }

    /**
     * Creates the interstitial for the ad unit id in the applovin_interstitial resource. It is
     * loaded again after every close or display failure, so one is ready the next time the cadence
     * calls for it.
     */
    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(getString(R.string.applovin_interstitial), this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    /**
     * Worked delays: the first failure waits 2^1 = 2 s, the third 2^3 = 8 s, and the sixth and
     * later 2^6 = 64 s. A failing banner also raises the counter, although only the interstitial
     * and rewarded units schedule a reload here.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Retry with exponentially growing delays, capped at 64 seconds.
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        if (adUnitId.equals(getString(R.string.applovin_interstitial))) {
            // A purchase or onDestroy may have dropped the interstitial before the retry runs.
            new Handler().postDelayed(() -> { if (interstitialAd != null) interstitialAd.loadAd(); }, delayMillis);
        }

        if (adUnitId.equals(getString(R.string.applovin_reward))) {
            // The rewarded ad is reloaded after the same delay.
            new Handler().postDelayed(() -> rewardedAd.loadAd(), delayMillis);
        }
    }

    /**
     * If the interstitial cannot be shown, the level advances as a close would, unless a rating or
     * no-ads popup has been created, in which case that popup's own button advances. In the
     * rewarded case only the failure is reported; the coins are paid in onUserRewarded, which does
     * not run.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_interstitial))) {
            if (dialogSinAnuncios == null && dialogValorar == null) {
                SiguienteNivel(nivelActual + 1);
            }
            interstitialAd.loadAd();
            Log.d("FALLOAPPLOVIN", "onDisplay:: Interstitial");
        }
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_reward))) {
            Toast.makeText(this, "Ha ocurrido un error al reproducir el vídeo bonificado. 😪", Toast.LENGTH_SHORT).show();
            rewardedAd.loadAd();
            Log.d("FALLOAPPLOVIN", "onDisplay:: Rewarded");
        }
    }

    /**
     * When the interstitial closes, the next level loads if no popup was ever created, or if the
     * no-ads popup exists but is not on screen. While the no-ads popup is showing, its no button
     * moves on instead. A reload follows so the next interstitial is ready.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_interstitial))) {
            if (dialogSinAnuncios == null && dialogValorar == null) {
                SiguienteNivel(nivelActual + 1);
            } else if (dialogSinAnuncios != null) {
                if (!dialogSinAnuncios.isShowing()) {
                    SiguienteNivel(nivelActual + 1);
                }
            }
            interstitialAd.loadAd();
            Log.d("FALLOAPPLOVIN", "Cerrar:: Interstitial");
        }
        // A closed rewarded ad is reloaded so the triple-coin button works on the next completion.
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_reward))) {
            rewardedAd.loadAd();
            Log.d("FALLOAPPLOVIN", "Cerrar:: Interstitial");
        }
    }

    /**
     * MaxRewardedAd.getInstance gives the instance for this ad unit id. This activity is set as
     * its listener here, and again just before showAd, because other screens may set themselves as
     * listener on the same instance.
     */
    void createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance(getString(R.string.applovin_reward), this);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    /**
     * Any successful load, from any unit, resets the backoff counter.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        retryAttempt = 0;
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_interstitial))) {
            Log.d("FALLOAPPLOVIN", "onLoaded:: Interstitial");
        }

    }

    /**
     * Pays the rewarded-ad bonus. RespuestaCorrecta has already added monedas_completar_nivel, so
     * this adds twice that amount and the screen shows three times the base; with a base of 10
     * coins the stored total goes up by 20 here and the label reads 30. The button is hidden so
     * this screen does not offer the bonus again, the multiply counter is raised locally and in
     * the database, a stats request is sent, and the coin label counts up over 2 s.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        int monedas_a_sumar = monedas_completar_nivel * 2,
                total_monedas = monedas_completar_nivel * 3;
        TextView nc_monedas_ganadas = findViewById(R.id.nc_monedas_ganadas);
        nc_monedas_ganadas.setText(String.valueOf(total_monedas));
        nc_multiplicar_monedas.setVisibility(View.INVISIBLE);

        int monedas_antiguas = preferences.getInt(getString(R.string.db_us_monedas), 0);
        int monedas_nuevas = preferences.getInt(getString(R.string.db_us_monedas), 0) + monedas_a_sumar;

        int multiplica_x3 = preferences.getInt(getString(R.string.db_us_multiplica_x3), 0) + 1;

        if (user != null){
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference myRef = database.getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_multiplica_x3));
            myRef.setValue(multiplica_x3);
        }

        // Stats report of the coins added and of one triple reward; the response is ignored.
        String url = "https://game-backend.example/admin/json.php?moncon=" + monedas_a_sumar + "&monjug=" + monedas_a_sumar+"&nivx3=1";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}
        });

        // Local preferences are updated after the remote write has been started; both use the same
        // incremented counter.
        editor.putInt(getString(R.string.db_us_multiplica_x3), multiplica_x3);
        editor.putInt(getString(R.string.db_us_monedas), monedas_nuevas);

        editor.apply();

        SoundPoolManager.Reproducir("sumar_monedas");
        animar_monedas = ValueAnimator.ofInt(monedas_antiguas, monedas_nuevas);
        animar_monedas.setDuration(2000);
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(String.valueOf(animation.getAnimatedValue())));
        animar_monedas.start();
    }

    /**
     * Applies a completed no-ads purchase. Interstitials stop because the field is nulled; the
     * coin label counts from the value stored under "monedas_anteriores" to the one under
     * "monedas_nuevas"; the latter is kept as the new "monedas_anteriores" for the next animation;
     * and the no-ads flag is stored for later screens.
     */
    void SinAnunciosComprado(){
        SoundPoolManager.Reproducir("sumar_monedas");

        interstitialAd = null;

        int monedas_anteriores = preferences.getInt("monedas_anteriores", 0),
                monedas_nuevas = preferences.getInt("monedas_nuevas", 0);

        animar_monedas = ValueAnimator.ofInt(monedas_anteriores, monedas_nuevas);
        animar_monedas.setDuration(2000);
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(String.valueOf(animation.getAnimatedValue())));
        animar_monedas.start();

        editor.putInt("monedas_anteriores", monedas_nuevas);
        editor.putBoolean(getString(R.string.pref_quitar_anuncios),true);
        editor.apply();
    }

    /**
     * Non-cancelable spinner that onResume shows while "verificando_compra" is true; the
     * preference listener dismisses it when "compra_realizada" is written.
     */
    void ProgressDialog2(){
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog2.setCancelable(false);
        progressDialog2.setMessage(getString(R.string.verificando_compra));
        progressDialog2.show();
    }

    /**
     * Looks up nivelActual in this category's completed list. Both preference strings are comma
     * lists in completion order, for example progress "1,4,7" and crowns "3,6,5". For level 4 the
     * match is at index 1, so coronas_ganadas becomes 6 and the completion screen is shown instead
     * of the game.
     */
    public void ComprobarCompletado(){
        NivelesCompletados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, null);

        if (NivelesCompletados != null) {
            niveles_completados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, "").split(",");
            Completados = Arrays.asList(niveles_completados);
            Niveles_Completados = new ArrayList<>(Completados);

            String NivelesConSusCoronas = preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, "");
            List<String> NivelCoronas_String = Arrays.asList(NivelesConSusCoronas.split(","));
            Coronas_Ganadas = new ArrayList<>(NivelCoronas_String);

            // The loop does not stop at a match, so if a level appears twice the crowns of the
            // later entry are used.
            for (int i = 0; i < Niveles_Completados.size(); i++){
                if (ConvertStringToInt.StringToInt(Niveles_Completados.get(i)) == nivelActual){
                    nivel_completado = true;
                    coronas_ganadas = ConvertStringToInt.StringToInt(Coronas_Ganadas.get(i));
                }
            }
        }
        if (nivel_completado) {
            NivelYaCompletado();
        } else {
            CargarDatosNivel();
        }

    }

    /**
     * Prepares a level for play: it resets the screen to its game state, rebuilds the countdown,
     * reads the level object from Remote Config, starts streaming the level's audio and then calls
     * CargarNivel to build the tiles. It also serves for moving to another level through
     * ComprobarVolumen, which is why it cancels the old timer and clears the previous level's
     * fields.
     */
    public void CargarDatosNivel() {
        nivel_completado = false;
        cl_juego.setVisibility(View.GONE);
        cl_completado.setVisibility(View.GONE);
        cl_casa.setVisibility(View.GONE);
        cl_perfil.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.GONE);
        cl_flecha.setVisibility(View.VISIBLE);
        btn_settings.setVisibility(View.VISIBLE);
        btn_perfil.setVisibility(View.VISIBLE);

        // Without this, an earlier level's timer would keep writing to the same countdown label.
        if (CuentaAtras != null){
            CuentaAtras.cancel();
            CuentaAtras = null;
        }

        audio_pause = false;
        poder_pulsar = false;

        // Cleared so that a failed JSON read does not leave the previous level's data in place.
        audio_nivel = "";
        respuesta_nivel = "";
        OriginalAnswer = "";
        mc_nivel = "";
        video_nivel = "";
        logro = "";

        // CargarNivel appends to this list, so it has to start empty for each level.
        spacePosition.clear();

        //Spinner circular e información dentro de él
        CuentaAtras = new CountDownTimer(milisegundos_contador_nivel, 1000) {
            @Override
            public void onTick(long l) {
                progressBarCircle.setProgress(ConvertStringToInt.StringToInt(String.valueOf(l)) / 1000);
                Integer segundos = Math.toIntExact(l / 1000);
                txtNumberProgress.setText(String.valueOf(segundos));

            }

            @Override
            public void onFinish() {
                // The label reaching "0" is what ComprobarRespuesta checks before showing the
                // wrong-answer popup, and in RespuestaCorrecta it is worth one crown.
                txtNumberProgress.setText("0");
            }
        };

        // Both max and progress are the whole countdown in seconds; for example 30 000 ms gives a
        // full ring of 30.
        progressBarCircle.setProgress(milisegundos_contador_nivel / 1000);
        progressBarCircle.setMax(milisegundos_contador_nivel / 1000);

        // Ocultar spinner tiempo restante. Se mostrará al terminar la reproducción
        progress1.setVisibility(View.GONE);
        progressBarCircle.setVisibility(View.GONE);
        txtNumberProgress.setVisibility(View.GONE);


        //Obtener datos del nivel
        boolean streamer = preferences.getBoolean("streamer", false);

        String Json;
        String LevelsRemoteConfig = FirebaseRemoteConfig.getInstance().getString("Levels" + categoria);

        if(streamer) {
            Json = FirebaseRemoteConfig.getInstance().getString("StreamersLevels" + categoria);
        } else {
            Json = LevelsRemoteConfig;
        }

        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(Json);
            // Levels are addressed by their index in the array, so nivelActual is a JSON index.
            JSONObject jsonObject = jsonArray.getJSONObject(nivelActual);

            audio_nivel = jsonObject.getString("audio");
            respuesta_nivel = jsonObject.getString("respuesta");
            mc_nivel = jsonObject.getString("mc");
            logro = jsonObject.getString("logro");
            video_nivel = jsonObject.getString("video");
            OriginalAnswer = respuesta_nivel;

            // Stores the highest valid index, length - 1, which SiguienteNivel uses both as the
            // number of levels and as the point where it wraps.
            editor.putInt("numero_niveles_" + categoria, jsonArray.length() - 1);
            editor.apply();

        } catch (JSONException e) {
            // On a JSON error the fields keep the empty values set above and loading continues.
            e.printStackTrace();
        }
        if (audio_nivel != null) {
            try {
                // The title reads "Nivel <n> / " followed by the image name with hyphens shown as
                // spaces.
                numero_nivel.setText("Nivel " + nivelActual + " / " + mc_nivel.replace("-", " "));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.cargando_audio));
                progressDialog.show();

                //Descarga el audio por streaming
                audioRima = new MediaPlayer();
                audioRima.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioRima.setDataSource(audio_nivel);
                audioRima.prepareAsync();

                //Una vez el audio cargue, comenzará la reproducción de la rima
                audioRima.setOnPreparedListener(mp -> {
                    progressDialog.dismiss();
                    audioRima.start();
                    cl_juego.setVisibility(View.VISIBLE);
                    juego_arriba.setVisibility(View.VISIBLE);
                    letras_arriba.setVisibility(View.VISIBLE);
                    letras_abajo.setVisibility(View.VISIBLE);
                    entre_letras.setVisibility(View.VISIBLE);
                    vinyl_img.setVisibility(View.GONE);
                    vinyl_gif.setVisibility(View.VISIBLE);
                    play_music.setVisibility(View.GONE);
                    ComprobarPistas();
                });

                // A load error closes the screen after a toast; the player is released first so it
                // holds no resources.
                audioRima.setOnErrorListener((mp, what, extra) -> {
                    Toast.makeText(GameActivity.this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                    releaseAudioRima();
                    progressDialog.dismiss();
                    finish();

                    return false;
                });

                // The first full play unlocks the controls through poder_pulsar and shows the
                // countdown ring. The timer starts only if this level has never been heard to the
                // end before; the "_escuchado" flag is stored immediately, so replays and later
                // visits to the level do not start the timer again.
                audioRima.setOnCompletionListener(mp -> {
                    if(!poder_pulsar) {
                        poder_pulsar = true;
                    }
                    audio_pause = false;
                    vinyl_img.setVisibility(View.VISIBLE);
                    vinyl_gif.setVisibility(View.GONE);
                    play_music.setVisibility(View.VISIBLE);
                    progress1.setVisibility(View.VISIBLE);
                    progressBarCircle.setVisibility(View.VISIBLE);
                    txtNumberProgress.setVisibility(View.VISIBLE);
                    pause_music.setVisibility(View.GONE);
                    boolean sonido_reprodujo_boolean = preferences.getBoolean("categoria" + categoria + "nivel" + nivelActual + "_escuchado", false);
                    if (!sonido_reprodujo_boolean) {
                        CuentaAtras.start();

                        editor.putBoolean("categoria" + categoria + "nivel" + nivelActual + "_escuchado", true);
                        editor.apply();
                    }
                });

                //Manejo de botones de reproducción
                play_music.setOnClickListener(view -> {

                    // Reproducir el audio de la rima
                    SoundPoolManager.Reproducir("clic_sonido");
                    if(audioRima != null){
                        audioRima.start();
                    }
                    // The pause handler below is attached each time play is pressed;
                    // setOnClickListener replaces the previous handler, so only one is in place.
                    vinyl_img.setVisibility(View.GONE);
                    vinyl_gif.setVisibility(View.VISIBLE);
                    play_music.setVisibility(View.GONE);
                    pause_music.setVisibility(View.VISIBLE);

                    // Gestiona el botón para pausar la reproducción
                    pause_music.setOnClickListener(v -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        pause_music.setVisibility(View.GONE);
                        play_music.setVisibility(View.VISIBLE);
                        vinyl_img.setVisibility(View.VISIBLE);
                        vinyl_gif.setVisibility(View.GONE);
                        if(audioRima.isPlaying()) {
                            audioRima.pause();
                        }
                    });
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Same end as a load error: the level data cannot change, so loading it again
                // would fail again.
                Toast.makeText(GameActivity.this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                releaseAudioRima();
                progressDialog.dismiss();
                finish();
            }
        }

        // Runs even when the audio setup failed and finish() has already been called.
        CargarNivel();
    }

    /**
     * Sends the player to the offline screen. NEW_TASK together with CLEAR_TASK clears the task
     * before the new screen starts, as the existing comment notes; the Lollipop check only decides
     * whether a scene transition is used.
     */
    void IrSinInternet(){
        Intent intent = new Intent(this, SinInternetActivity.class);
        //Borrar historial
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //Transición de escena
                    safedk_GameActivity_startActivity(this, intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                } else {
                    //Sin transición si la versión de Android es anterior a Android 5.0 Lollipop
                    safedk_GameActivity_startActivity(this, intent);
                }
    }

    /**
     * Binds every view, creates the dialog fragments and reads the numeric Remote Config values,
     * cast from long to int. It has to run before onCreate wires any listener, because those
     * listeners read the fields set here.
     */
    public void getInit() {
        adViewBanner = findViewById(R.id.ad_view_banner);
        alphabet_character = getResources().getStringArray(R.array.alphabet);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        questionImage = findViewById(R.id.questionImage);
        answerGridview = findViewById(R.id.answerGridview);
        choicesGridview = findViewById(R.id.choicesGridview);
        txtCoronas = findViewById(R.id.txtCoronas);
        txtMonedas = findViewById(R.id.txtMonedas);
        progressBarCircle = findViewById(R.id.progressBarCircle);
        txtNumberProgress = findViewById(R.id.text_progress);
        play_music = findViewById(R.id.play_music);
        pause_music = findViewById(R.id.pause_music);
        vinyl_gif = findViewById(R.id.vinyl_gif);
        vinyl_img = findViewById(R.id.vinyl_img);
        progress1 = findViewById(R.id.progress1);
        btn_pista = findViewById(R.id.pista);
        btn_pedir_ayuda = findViewById(R.id.pedir_ayuda);
        manager = getSupportFragmentManager();
        shopDialog = ShopDialog.newInstance();
        btn_monedas = findViewById(R.id.layMonedas);
        btn_settings = findViewById(R.id.cl_settings);
        cl_flecha = findViewById(R.id.cl_flecha);
        juego_arriba = findViewById(R.id.juego_arriba);
        letras_arriba = findViewById(R.id.letras_arriba);
        letras_abajo = findViewById(R.id.letras_abajo);
        entre_letras = findViewById(R.id.entre_letras);
        btn_borrar = findViewById(R.id.borrar);
        progressDialog = new ProgressDialog(this);
        configDialog = ConfigDialog.newInstance();
        achievementsDialog = AchievementsDialog.newInstance();
        numero_nivel = findViewById(R.id.numero_nivel);
        cl_juego = findViewById(R.id.cl_jugar_nivel);
        cl_completado = findViewById(R.id.cl_nivel_completado);
        cl_flecha_completado = findViewById(R.id.cl_flecha_completado);
        cl_casa = findViewById(R.id.cl_casa_completado);
        cl_perfil = findViewById(R.id.cl_usuario_completado);
        progressDialog2 = new ProgressDialog(this);
        // SoundPoolManager is set up here, before any click sound is played.
        SoundPoolManager.Instanciar(this);
        profileDialog = ProfileDialog.newInstance();
        btn_perfil = findViewById(R.id.cl_usuario);
        btn_ranking = findViewById(R.id.layCrowns);
        rankingDialog = RankingDialog.newInstance();

        //FIREBASE Remote Config
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // countdown_level is in milliseconds; the other values are coin amounts, click thresholds
        // and the minimum volume.
        milisegundos_contador_nivel = (int) mFirebaseRemoteConfig.getLong("countdown_level");
        monedas_pista_revelar_respuesta = (int) mFirebaseRemoteConfig.getLong("hint_reveal_answer");
        monedas_pista_quitar_letras = (int) mFirebaseRemoteConfig.getLong("hint_remove_letters");
        monedas_pista_revelar_una_letra = (int) mFirebaseRemoteConfig.getLong("hint_reveal_letter");
        monedas_completar_nivel = (int) mFirebaseRemoteConfig.getLong("coins_level_completed");
        n_clics_anuncios = (int) mFirebaseRemoteConfig.getLong("interstitial_clicks");
        n_clics_sin_anuncios = (int) mFirebaseRemoteConfig.getLong("clicks_without_ads");
        n_clics_valorar = (int) mFirebaseRemoteConfig.getLong("clicks_rate");
        nivel_de_volumen = (int) mFirebaseRemoteConfig.getLong("volumen_level");


        nc_btn_play = findViewById(R.id.nc_play_music);
        nc_btn_pause = findViewById(R.id.nc_pause_music);
        nc_img_vinilo = findViewById(R.id.nc_vinyl_img);
        nc_gif_vinilo = findViewById(R.id.nc_vinyl_gif);
        nc_multiplicar_monedas = findViewById(R.id.nc_multiplicar_monedas);
    }

	/**
	 * Opens the level list for siguiente_categoria, which CategoriaCompletada sets just before
	 * calling this; the caller then finishes this activity.
	 */
	void IraNiveles() {
		Intent intent = new Intent(getApplicationContext(), LevelsActivity.class);
		intent.putExtra("categoria", siguiente_categoria);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
			safedk_GameActivity_startActivity(this, intent, options.toBundle());
		} else {
			safedk_GameActivity_startActivity(this, intent);
		}
	}

	/**
	 * Builds the tiles for the level read by CargarDatosNivel. It shows the picture, records where
	 * the spaces were and strips them, makes answer the char array of correct_answer, sizes the
	 * slot lists to match, and fills choicesLetters with the answer's letters plus three random
	 * decoys, unless the remove-letters hint was bought, then shuffles it. An answer that is null
	 * or a single space makes it run the whole load again.
	 */
	private void CargarNivel() {
		if (respuesta_nivel == null || respuesta_nivel.equals(" ")) {
			CargarDatosNivel();
			return;
		}

		letraActual = 0;

		if (mc_nivel != null) {
			// Load the bundled image first, fall back to the remote copy if it is missing
			Glide.with(getApplicationContext()).asBitmap()
							.load("file:///android_asset/mcs/" + mc_nivel + ".webp")
							.dontAnimate()
							.format(DecodeFormat.PREFER_RGB_565)
							.listener(new RequestListener<Bitmap>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
									// The fallback load is posted to the main thread with a 1 ms
									// delay instead of being started inside Glide's callback.
									// Returning false lets Glide handle the failed request as it
									// normally would.
									Handler handler = new Handler();
									handler.postDelayed(() -> Glide.with(getApplicationContext()).asBitmap()
													.load("https://cdn.example/mcs/" + mc_nivel + ".jpeg")
													.dontAnimate()
													.format(DecodeFormat.PREFER_RGB_565)
													.transform(new RoundedCorners(25))
													.override(1324, 739)
													.into(questionImage), 1);
									return false;
								}

								@Override
								public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
									return false;
								}
							})
							.transform(new RoundedCorners(25))
							.override(1324, 739)
							.into(questionImage);
		}


		// Example: "LA CASA ROJA" has spaces at indexes 2 and 7. The first gives 2 - 0 - 1 = 1,
		// the A of LA; the second gives 7 - 1 - 1 = 5, the last A of CASA in "LACASAROJA".
		// Subtracting the number of spaces already found turns indexes in the spaced string into
		// indexes in the stripped one.
		for (int i = 0; i < respuesta_nivel.length(); i++) {
			if (String.valueOf(respuesta_nivel.charAt(i)).equals(" ")) {

				int c = i - spacePosition.size() - 1;
				spacePosition.add(c);
			}
		}

		respuesta_nivel = respuesta_nivel.replace(" ", "");
		correct_answer = respuesta_nivel;
		// With no "/", lastIndexOf returns -1 and substring(0) keeps the whole string; otherwise
		// only the part after the last "/" is the answer to type.
		correct_answer = correct_answer.substring(correct_answer.lastIndexOf("/") + 1);
		answer = correct_answer.toCharArray();
		// new ArrayList(n) only sets the capacity, so the list stays empty until the loop below
		// adds one 0 per letter; the clear() in between has nothing to remove from this fresh
		// list.
		posicion_letra_seleccionada = new ArrayList<>(answer.length);
		// A new char array holds '\0' in every slot, which counts as empty.
		user_submit_answer = new char[answer.length];

		choicesLetters.clear();
		posicion_letra_seleccionada.clear();

		for (char c : answer) {
			choicesLetters.add(String.valueOf(c));
			posicion_letra_seleccionada.add(0);
		}


		// Decoys are left out once the remove-letters hint has been bought for this level, so its
		// effect lasts through a reload. Each decoy is drawn independently and can repeat another
		// decoy or a letter of the answer.
		boolean BorrarLetras = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_quitar_letras", false);
		if (!BorrarLetras) {
			Random random = new Random();
			letra1 = alphabet_character[random.nextInt(alphabet_character.length)];
			random = new Random();
			letra2 = alphabet_character[random.nextInt(alphabet_character.length)];
			random = new Random();
			letra3 = alphabet_character[random.nextInt(alphabet_character.length)];
			choicesLetters.add(letra1);
			choicesLetters.add(letra2);
			choicesLetters.add(letra3);
		}
		// Shuffling mixes the answer letters with the decoys. After that the positions in
		// choicesLetters stay fixed, because taking a tile replaces it with "null" and removing
		// one replaces it with " " instead of shrinking the list.
		Collections.shuffle(choicesLetters);

		// The first answer adapter shows a blank array rather than user_submit_answer; later
		// changes build adapters over user_submit_answer.
		recyclerAnswersAdapter = new RecyclerAnswersAdapter(answerFields(), this);
		recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, this, this);
		recyclerAnswersAdapter.notifyDataSetChanged();
		recyclerChoicesAdapter.notifyDataSetChanged();

		choicesGridview.setAdapter(recyclerChoicesAdapter);
		answerGridview.setAdapter(recyclerAnswersAdapter);
	}

	/**
	 * Puts back the letters bought with the reveal-letter hint on an earlier visit. For each slot
	 * i flagged "pista_categoria<c>nivel<n>_<i>", the correct letter goes into user_submit_answer,
	 * one matching tile is blanked, that tile's index is recorded for the slot, and letraActual
	 * moves to the first empty slot.
	 */
	public void ComprobarPistas() {
		for (int i = 0; i < respuesta_nivel.length(); i++) {
			boolean comprobar = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + i, false);
			if (comprobar) {
				// answer[i] is already a char; the round trip through String gives the same char
				// back.
				char letra = String.valueOf(answer[i]).charAt(0);

				user_submit_answer[i] = letra;
				recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, this);
				answerGridview.setAdapter(recyclerAnswersAdapter);
				recyclerAnswersAdapter.notifyDataSetChanged();

				// Searching from the end, the first tile equal to the letter is blanked with " "
				// rather than removed, which keeps the indexes of the other tiles valid. The
				// adapters hold this same list object, so the change shows when they rebind.
				for (int j = choicesLetters.size() - 1; j >= 0; j--) {

					if (choicesLetters.get(j).equals(String.valueOf(user_submit_answer[i]))) {
						choicesLetters.remove(j);
						choicesLetters.add(j, " ");
						posicion_letra_seleccionada.set(i, j);
						break;
					} else {
						recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, this, this);
						recyclerChoicesAdapter.notifyDataSetChanged();
						choicesGridview.setAdapter(recyclerChoicesAdapter);
					}
				}

				// The next tapped tile goes into the first slot that does not hold a letter.
				for (int j = 0; j < user_submit_answer.length; j++) {
					if (!Character.isLetter(user_submit_answer[j])) {
						letraActual = j;
						break;
					}
				}
			}
		}
	}

	// Show blank character space answer
	private char[] answerFields()
	{
		// One space per letter of answer, giving the empty slots that show before any tile is
		// tapped.
		char[] ans = new char[answer.length];
		for (int i = 0; i < answer.length; i++) {
			ans[i] = ' ';
		}
		return ans;
	}

	/**
	 * Asks the player to rate the app. A stats request is sent, then a non-cancelable dialog
	 * offers yes and, after 3 s, no. Yes opens the store listing and stores "valorar" so the
	 * next-level cadence stops asking; it leaves the dialog open, and onResume closes it and moves
	 * on when the user returns. No dismisses the dialog and loads the next level.
	 */
	public void PopupValorar() {
		String url = "https://api.example/admin/json.php?mval=1";
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
		});

		dialogValorar = new Dialog(this);
		dialogValorar.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogValorar.setContentView(R.layout.popup_valorar);
		dialogValorar.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogValorar.setCancelable(false);

		TextView btn_si_quiero = dialogValorar.findViewById(R.id.btn_si_quiero);
		TextView btn_no_quiero = dialogValorar.findViewById(R.id.btn_no_quiero);

		btn_si_quiero.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.blink));
		btn_si_quiero.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			SoundPoolManager.Reproducir("clic_sonido");
			// The market: URI opens a store app; if no app handles it, the
			// ActivityNotFoundException leads to the web listing instead.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				safedk_GameActivity_startActivity(this, goToMarket);
			} catch (ActivityNotFoundException e) {
				Uri uri2 = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
				safedk_GameActivity_startActivity(this, new Intent(Intent.ACTION_VIEW, uri2));
			}
			editor.putBoolean("valorar", true).apply();

			// Stats request for a yes answer; the response is ignored.
			String url1 = "https://api.example/admin/json.php?bval=1";
			AsyncHttpClient client1 = new AsyncHttpClient();

			client1.get(url1, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				}
			});
		});

		// The no button appears and gets its listener only after 3000 ms.
		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			btn_no_quiero.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in));
			btn_no_quiero.setVisibility(View.VISIBLE);
			btn_no_quiero.setOnClickListener(v1 -> {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				SoundPoolManager.Reproducir("clic_sonido");
				dialogValorar.dismiss();
				SiguienteNivel(nivelActual + 1);
			});
		}, 3000);

		Window window = dialogValorar.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (dialogValorar != null && !dialogValorar.isShowing())
			dialogValorar.show();
	}

	/**
	 * Shown by SiguienteNivel when every level of the category is completed. The dialog cannot be
	 * dismissed, so its button is the way forward.
	 */
	public void CategoriaCompletada() {
		Dialog dialogCategoriaCompletada = new Dialog(this);
		dialogCategoriaCompletada.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogCategoriaCompletada.setContentView(R.layout.popup_categoria_completada);
		dialogCategoriaCompletada.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogCategoriaCompletada.setCancelable(false);

		String textoCategoria = getString(R.string.texto_categoria_completada);
		// The "###" placeholder in the string resource is replaced by the category name.
		textoCategoria = textoCategoria.replace("###", nombre_categoria);

		TextView btn_siguiente_Categoria = dialogCategoriaCompletada.findViewById(R.id.btn_siguiente_categoria);
		TextView categoriaCompletada = dialogCategoriaCompletada.findViewById(R.id.texto_categoria_completada);
		categoriaCompletada.setText(textoCategoria);

		btn_siguiente_Categoria.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			SoundPoolManager.Reproducir("clic_sonido");
			// Categories wrap around, so numero_categorias - 1 is the last valid index. For example,
			// with numero_categorias = 5, finishing category 4 leads to category 0.
			if (categoria == numero_categorias - 1)
				siguiente_categoria = 0;
			else
				siguiente_categoria = categoria + 1;
			IraNiveles();
			finish();
		});

		Window window = dialogCategoriaCompletada.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (!dialogCategoriaCompletada.isShowing())
			dialogCategoriaCompletada.show();
	}

	/**
	 * Offers the no-ads pack "pack_0". The layout matches the rating popup: a stats request, a
	 * blinking yes button, and a no button after 3 s that loads the next level. The purchase
	 * result arrives later through the "compra_realizada" preference listener.
	 */
	public void PopupSinAnuncios() {

		String url = "https://api.example/admin/json.php?man=1";
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
		});

		dialogSinAnuncios = new Dialog(this);
		dialogSinAnuncios.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogSinAnuncios.setContentView(R.layout.popup_sin_anuncios);
		dialogSinAnuncios.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogSinAnuncios.setCancelable(false);

		TextView btn_si_quiero = dialogSinAnuncios.findViewById(R.id.btn_si_quiero);
		TextView btn_no_quiero = dialogSinAnuncios.findViewById(R.id.btn_no_quiero);

		btn_si_quiero.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.blink));
		btn_si_quiero.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			SoundPoolManager.Reproducir("clic_sonido");
			String url1 = "https://api.example/admin/json.php?ban=1";
			AsyncHttpClient client1 = new AsyncHttpClient();

			client1.get(url1, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				}
			});
			// When a price is stored under "precio_0" the purchase is launched at once; otherwise
			// ShopManager is set up first and the launch waits 1000 ms.
			String price = preferences.getString("precio_0", null);

			if (price != null) {
				ShopManager.lanzarCompra("pack_0", GameActivity.this);
			} else {

				ShopManager.Instanciar(getApplicationContext(), GameActivity.this);

				final Handler handler2 = new Handler();
				handler2.postDelayed(() -> ShopManager.lanzarCompra("pack_0", GameActivity.this), 1000);
			}
		});

		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			btn_no_quiero.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in));
			btn_no_quiero.setVisibility(View.VISIBLE);
			btn_no_quiero.setOnClickListener(v1 -> {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				SoundPoolManager.Reproducir("clic_sonido");
				dialogSinAnuncios.dismiss();
				SiguienteNivel(nivelActual + 1);
			});
		}, 3000);

		Window window = dialogSinAnuncios.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (dialogSinAnuncios != null && !dialogSinAnuncios.isShowing())
			dialogSinAnuncios.show();
	}

    /**
     * Offers three paid hints: reveal the answer, remove the decoys, or reveal one letter. Each
     * option compares the stored coins with its price and opens the shop when they fall short.
     * Otherwise it subtracts the price, adds it to the spent total, counts one more hint, marks
     * "pista_usada" for this level, mirrors the coins to the database for a signed-in user,
     * applies the hint and animates the label. The remove option is hidden once it has been used
     * on this level.
     */
    public void DialogoPista() {
        dialogReveal = new Dialog(this);
        dialogReveal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogReveal.setContentView(R.layout.popup_pistas);
        dialogReveal.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Unlike the other popups, this one can be cancelled with back or a tap outside it.
        dialogReveal.setCancelable(true);


        ConstraintLayout revelarLetra = dialogReveal.findViewById(R.id.revelar_una_letra);
        ConstraintLayout quitarInnecesarias = dialogReveal.findViewById(R.id.quitar_letras_innecesarias);
        ConstraintLayout revelarRespuesta = dialogReveal.findViewById(R.id.revelar_la_respuesta);

        if (preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_quitar_letras", false)) {
            quitarInnecesarias.setVisibility(View.GONE);
        }


        revelarRespuesta.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_revelar_respuesta) {
                if (!shopDialog.isAdded())
                    shopDialog.show(manager, "ShopDialog");
                // Replaces the shop's close listener set in onCreate. From now on, closing the
                // shop only sets the coin label, with no animation and no no-ads handling.
                shopDialog.setMyCustomListener(() -> {
                    if ((prev = manager.findFragmentByTag("ShopDialog")) != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
            } else {
                // Example: 100 coins and a price of 30 leave 70 stored and add 30 to the spent
                // total.
                int monedasActualizadas = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_revelar_respuesta;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_revelar_respuesta;
                int pistas_utilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedasActualizadas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(monedasGastadas);
                }
                editor.putInt(getString(R.string.db_us_monedas), monedasActualizadas);
                // This flag makes RespuestaCorrecta count the level as completed with hints.
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), pistas_utilizadas);
                editor.apply();
                // Completes the level with zero crowns.
                RevelarRespuesta();
                ActualizarMonedas();
                dialogReveal.dismiss();
            }
        });
        quitarInnecesarias.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // In this option the click sound plays only when coins are short; the hint itself
            // plays the coin sound through ActualizarMonedas.
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_quitar_letras) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (!shopDialog.isAdded())
                    shopDialog.show(manager, "ShopDialog");
                shopDialog.setMyCustomListener(() -> {
                    if ((prev = manager.findFragmentByTag("ShopDialog")) != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
            } else {
                int monedasActualizadas = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_quitar_letras;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_quitar_letras;
                int pistas_utilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedasActualizadas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(monedasGastadas);
                }
                editor.putInt(getString(R.string.db_us_monedas), monedasActualizadas);
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), pistas_utilizadas);
                editor.apply();
                // Then removes the three decoys from the tiles.
                QuitarLetrasInnecesarias();
                ActualizarMonedas();
                dialogReveal.dismiss();
            }
        });
        revelarLetra.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_revelar_una_letra) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (!shopDialog.isAdded())
                    shopDialog.show(manager, "ShopDialog");
                shopDialog.setMyCustomListener(() -> {
                    if ((prev = manager.findFragmentByTag("ShopDialog")) != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
            } else {
                int monedasActualizadas = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_revelar_una_letra;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_revelar_una_letra;
                int pistas_utilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedasActualizadas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(monedasGastadas);
                }
                editor.putInt(getString(R.string.db_us_monedas), monedasActualizadas);
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), pistas_utilizadas);
                editor.apply();
                // Then reveals one random empty slot.
                LetraAleatoria();
                ActualizarMonedas();
                dialogReveal.dismiss();
            }
        });


        Window window = dialogReveal.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (dialogReveal != null && !dialogReveal.isShowing()) dialogReveal.show();
    }

    /**
     * Counts the coin label from the number shown to the stored total over 3 s, with the coin
     * sound.
     */
    void ActualizarMonedas() {
        SoundPoolManager.Reproducir("sumar_monedas");
        animar_monedas = ValueAnimator.ofInt(ConvertStringToInt.StringToInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
        animar_monedas.setDuration(3000); //in milliseconds
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
        animar_monedas.start();
    }

    /**
     * Removes the decoys. The player's placed letters are first sent back to their tiles by
     * clicking the clear button, with mLastClickTime set to 0 so the debounce does not swallow the
     * click. Then every tile equal to letra1, letra2 or letra3 is blanked with " ". The flag
     * stored at the end hides the option and makes CargarNivel skip the decoys on a reload.
     */
    public void QuitarLetrasInnecesarias() {
        // Report the hint usage to the server; the response is ignored
        String url = "https://hintstats.example/admin/json.php?mongas=" + monedas_pista_quitar_letras + "&pisqui=" + 1;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
        mLastClickTime = 0;
        // btn_borrar's listener is set while the answer tiles bind, so this click acts only once
        // the answer list has been shown.
        btn_borrar.performClick();
        // Walking from the end, each tile equal to any decoy is replaced with " ", so the list
        // keeps its length and its positions.
        for (int j = choicesLetters.size() - 1; j >= 0; j--) {
            if (choicesLetters.get(j).equals(letra1)) {
                choicesLetters.remove(j);
                choicesLetters.add(j, " ");
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
            if (choicesLetters.get(j).equals(letra2)) {
                choicesLetters.remove(j);
                choicesLetters.add(j, " ");
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
            if (choicesLetters.get(j).equals(letra3)) {
                choicesLetters.remove(j);
                choicesLetters.add(j, " ");
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
        }
        editor.putBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_quitar_letras", true);
        editor.apply();
    }

    /**
     * Reveals the letter of a random empty slot and stores the per-slot flag that ComprobarPistas
     * reads, and that the answer adapter uses to show such letters in green and locked. Placed
     * letters are cleared first, as in QuitarLetrasInnecesarias. Once the tile is taken,
     * ComprobarRespuesta runs, so revealing the last missing letter can complete the level.
     */
    public void LetraAleatoria() {
        // Report the hint usage to the server; the response is ignored
        String url = "https://hintstats.example/admin/json.php?mongas=" + monedas_pista_revelar_una_letra + "&pisletr=" + 1;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
        mLastClickTime = 0;
        btn_borrar.performClick();
        Random r = new Random();
        // A random slot is drawn and redrawn by recursion until it is not yet a letter, so this
        // ends only while user_submit_answer still has a non-letter slot. The call that fills the
        // slot does the rest, so a redrawing call returns at once.
        int posicion = r.nextInt(answer.length);
        String letra = String.valueOf(answer[posicion]);
        char primerCharAsChar = letra.charAt(0);
        if (!Character.isLetter(user_submit_answer[posicion])) {
            user_submit_answer[posicion] = primerCharAsChar;
            editor.putBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + posicion, true);
            editor.apply();
        } else {
            LetraAleatoria();
            return;
        }
        // The answer adapter is rebuilt over user_submit_answer so the revealed letter shows.
        recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, GameActivity.this);
        answerGridview.setAdapter(recyclerAnswersAdapter);
        recyclerAnswersAdapter.notifyDataSetChanged();
        // The search runs from the end and stops at the first tile equal to the revealed letter,
        // so a repeated letter uses up only one tile. That tile's index is stored at slot posicion, so
        // posicion_letra_seleccionada needs at least answer.length entries.
        for (int i = choicesLetters.size() - 1; i >= 0; i--) {
            if (choicesLetters.get(i).equals(String.valueOf(user_submit_answer[posicion]))) {
                choicesLetters.remove(i);
                choicesLetters.add(i, " ");
                posicion_letra_seleccionada.set(posicion, i);
                recyclerChoicesAdapter.notifyDataSetChanged();
                break;
            } else {
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
        }
        // letraActual moves to the first slot without a letter.
        for (int i = 0; i < user_submit_answer.length; i++) {
            if (!Character.isLetter(user_submit_answer[i])) {
                letraActual = i;
                break;
            }
        }
        ComprobarRespuesta();
    }

    /**
     * Fills every slot with its correct letter and completes the level with "si", which gives zero
     * crowns. letraActual steps through the slots and stays on the last index at the end of the
     * loop; the adapter is rebuilt on each step.
     */
    public void RevelarRespuesta() {
        // Report the hint usage to the server; the response is ignored
        String url = "https://hintstats.example/admin/json.php?mongas=" + monedas_pista_revelar_respuesta + "&pisres=" + 1;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
        letraActual = 0;
        for (char a : answer) {
            char primerCharAsChar = String.valueOf(a).charAt(0);
            user_submit_answer[letraActual] = primerCharAsChar;
            if ((letraActual + 1 < answer.length)) {
                letraActual = letraActual + 1;
            }
            recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, GameActivity.this);
            answerGridview.setAdapter(recyclerAnswersAdapter);
            recyclerAnswersAdapter.notifyDataSetChanged();
        }
        RespuestaCorrecta("si");
    }

    /**
     * Records a solved level and turns the game panel into the completion screen. anuncio "si",
     * passed by the reveal-answer hint, gives zero crowns; any other value takes the crowns from
     * the seconds left. The level and its crowns are appended to the progress strings; coins,
     * crowns, monthly crowns, level counts and seconds are added in preferences and mirrored to
     * the database for a signed-in user; stats are reported; and the completion controls, the rank
     * progress and the next-level cadence are wired.
     */
    public void RespuestaCorrecta(String anuncio) {
        nivel_completado = true;
        cl_juego.setVisibility(View.GONE);
        cl_completado.setVisibility(View.VISIBLE);
        if (audioRima != null) {
            vinyl_img.setVisibility(View.VISIBLE);
            vinyl_gif.setVisibility(View.GONE);
            play_music.setVisibility(View.VISIBLE);
            // The game-panel player is released here; the completion screen prepares its own
            // player further down.
            releaseAudioRima();
        }

        SoundPoolManager.Reproducir("correcto");

        if (CuentaAtras != null) {
            CuentaAtras.cancel();
        }
        // The seconds left are read back from the countdown label's text.
        int progreso = ConvertStringToInt.StringToInt(String.valueOf(txtNumberProgress.getText()));
        if (anuncio.equals("si")) {
            coronas_conseguidas = 0;
        } else {
            // Crown table: 20 s or more left gives 6, 15–19 gives 5, 10–14 gives 4, 5–9 gives 3,
            // 1–4 gives 2 and 0 gives 1. For example, 17 s left gives 5 crowns.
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
        // Per-achievement counter: one more level completed for this level's logro.
        int dbus_nivelcompletado_porlogro = preferences.getInt(getString(R.string.db_us_niveles_completados) + "_" + logro, 0);
        editor.putInt(getString(R.string.db_us_niveles_completados) + "_" + logro, ++dbus_nivelcompletado_porlogro);
        // Both strings get the new entry appended in the same step. For level 7 with 5 crowns,
        // progress "1,4" and crowns "3,6" become "1,4,7" and "3,6,5", which keeps them aligned for
        // ComprobarCompletado.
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

        // Monthly crowns are stored under the crowns key with the 0-based month appended, so March
        // uses the suffix 2.
        int coronas_mes = preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0) + coronas_conseguidas;
        editor.putInt(getString(R.string.db_us_coronas) + mes_actual, coronas_mes);

        int dbus_niveles_completados_totales = preferences.getInt(getString(R.string.db_us_niveles_completados), 0);
        dbus_niveles_completados_totales++;
        editor.putInt(getString(R.string.db_us_niveles_completados), dbus_niveles_completados_totales);
        // The level counts as completed with hints if any hint was paid for on it, including one
        // bought from the wrong-answer popup.
        if (preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false)) {
            int dbus_niveles_conpistas = preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0);
            dbus_niveles_conpistas++;
            editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), dbus_niveles_conpistas);
        } else {
            int dbus_niveles_sinpistas = preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0);
            dbus_niveles_sinpistas++;
            editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), dbus_niveles_sinpistas);
        }
        // Seconds spent are the countdown seconds minus one, minus the seconds left. With a 30 000
        // ms countdown and 12 s left, this adds 30 - 1 - 12 = 17 to the local total, while the
        // stats request below sends 30 - 12 = 18.
        int segundos_nivel_db_us = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel) - 1)) - progreso;
        int segundostotales = preferences.getInt(getString(R.string.db_us_segundos_totales), 0) + segundos_nivel_db_us;
        editor.putInt(getString(R.string.db_us_segundos_totales), segundostotales);
        // apply() queues the write, and commit() then writes synchronously; the database values
        // below are read back from preferences.
        editor.apply();
        editor.commit();

        // Two database trees are written: the one named by db_pr_progress, under the user id and
        // category, gets the two comma lists, and the one named by db_us_users gets the totals.
        // Each value is read back from preferences, so the database receives the numbers that were
        // just stored.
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

            int segundostotales_para_db = preferences.getInt(getString(R.string.db_us_segundos_totales), 0);
            mDatabase2.child(getString(R.string.db_us_segundos_totales)).setValue(segundostotales_para_db);
        }

        // The stats request carries the coins, whether hints were used, the category slug, the
        // crowns and the seconds; its response is ignored.
        int segundos_admin = ConvertStringToInt.StringToInt(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milisegundos_contador_nivel))) - progreso;
        String pistas_usadas = preferences.getBoolean("pista_usada" + categoria + "_" + nivelActual, false) ? "&nivconp=1" : "&nivsinp=1";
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

        // Both labels count from their shown value to the stored total over 2 s. Integer.parseInt
        // needs each label to hold plain digits, which is what the animations and onResume write.
        animar_monedas = ValueAnimator.ofInt(Integer.parseInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
        animar_monedas.setDuration(2000);
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
        animar_monedas.start();

        ValueAnimator animar_coronas = ValueAnimator.ofInt(Integer.parseInt((String) txtCoronas.getText()), preferences.getInt(getString(R.string.db_us_coronas), 0));
        animar_coronas.setDuration(2000);
        animar_coronas.addUpdateListener(animation -> txtCoronas.setText(animation.getAnimatedValue().toString()));
        animar_coronas.start();

        // The completion screen swaps the back arrow, settings and profile buttons for variants
        // whose handlers release the replay player before leaving.
        cl_flecha.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.VISIBLE);
        cl_flecha_completado.setOnClickListener(v -> {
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
            // Home goes to the main screen, with a scene transition where supported, and finishes
            // this activity.
            Intent intent = new Intent(this, MainActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
                safedk_GameActivity_startActivity(this, intent, options.toBundle());
            } else {
                safedk_GameActivity_startActivity(this, intent);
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
            if (!profileDialog.isAdded()) {
                profileDialog.show(manager, "ProfileDialog");
            }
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
        // Replaces the profile dialog listener set in onCreate with the same removal code.
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        TextView nivel_completado = findViewById(R.id.nc_nivel_completado);
        nivel_completado.setText(getString(R.string.jg_nivel_completado).replace("###", String.valueOf(nivelActual)));

        ImageView c1 = findViewById(R.id.corona_1);
        ImageView c2 = findViewById(R.id.corona_2);
        ImageView c3 = findViewById(R.id.corona_3);
        ImageView c4 = findViewById(R.id.corona_4);
        ImageView c5 = findViewById(R.id.corona_5);
        ImageView c6 = findViewById(R.id.corona_6);

        // Of the six crown icons, the first coronas_conseguidas are lit and the rest dimmed.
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

        ImageView nc_imagen_nivel = findViewById(R.id.nc_imagen_nivel);
        // Same bundled-then-remote image loading as in CargarNivel, at the completion screen's
        // smaller size.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load("file:///android_asset/mcs/" + mc_nivel + ".webp")
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Handler handler = new Handler();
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

        // The replay player gets its play handler only once it is prepared, so taps before then do
        // nothing. On an error, the player is released and a fresh one is prepared from the same
        // URL, retrying without the user's help; if setDataSource fails there, the error becomes a
        // RuntimeException.
        try {
            audioRimaCompletado = new MediaPlayer();
            audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioRimaCompletado.setDataSource(audio_nivel);
            audioRimaCompletado.prepareAsync();
            audioRimaCompletado.setOnPreparedListener(mp -> {
                nc_btn_play.setOnClickListener(view -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    audioRimaCompletado.start();

                    nc_img_vinilo.setVisibility(View.GONE);
                    nc_gif_vinilo.setVisibility(View.VISIBLE);
                    nc_btn_play.setVisibility(View.GONE);
                    nc_btn_pause.setVisibility(View.VISIBLE);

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
        // Opens the level's video: the short-link prefix is stripped to get the id for the video
        // app's URI scheme, and the full link is opened instead when no app handles that scheme.
        // The stats request is sent before the debounce check.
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
            try {
                safedk_GameActivity_startActivity(this, youtube);
            }
            catch (ActivityNotFoundException ex) {
                safedk_GameActivity_startActivity(this, web);
            }
        });

        // This local variable hides the field of the same name; both refer to the same view. The
        // button shows a rewarded ad when one is loaded and does nothing otherwise; the bonus is
        // paid in onUserRewarded.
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
            if (rewardedAd.isReady()) {
                // Any shop opened before made itself the listener of the shared instance.
                rewardedAd.setListener(this);
                rewardedAd.showAd();
            }
        });

        // Rank progress comes from the Ranks JSON. Each entry has a name, totales (the total
        // number of completed levels at which the rank starts) and niveles (used as the size of
        // the step up to that rank). The player's completed-level total places them between two
        // ranks.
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

        // At or past the last rank's total, the progress bar is hidden. When the total equals that
        // value exactly, this completion has just reached the top rank, so the rank popup is
        // shown.
        if (dbus_niveles_completados >= ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(rangoNombre.size() - 1)))) {
            rangos.setVisibility(View.GONE);
            if (dbus_niveles_completados == ConvertStringToInt.StringToInt(String.valueOf(rangoTotales.get(rangoNombre.size() - 1)))) {
                // The rank popup loads the rank image twice, into the screen's next-rank view and
                // into the popup, each time from assets with the remote PNG as fallback. The file
                // name is "rg_" plus the rank name with spaces turned into underscores.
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

                // Claim opens the achievements dialog and closes the popup half a second later.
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

                // When the achievements dialog closes, both labels are set from preferences, since
                // claiming may have changed the crowns and coins.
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
            // Finds the rank i for which totales[i] <= done < totales[i+1], and shows it together
            // with the next rank. Example: totales 0, 10, 25, niveles of rank 2 = 15 and done = 14
            // give i = 1, 4 levels into the step, a bar of 4 * 100 / 15 = 26 and the text "4/15".
            // Math.max keeps the divisor at least 1.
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
        // Next-level cadence. Three stored counters start at 1 and go up by one per tap:
        // clics_anuncio toward n_clics_anuncios (interstitial), clics_sin_anuncios toward
        // n_clics_sin_anuncios (no-ads popup) and clics_valorar toward n_clics_valorar (rating
        // popup). Reaching a threshold resets that counter to 1 and brings up its ad or popup;
        // otherwise the next level loads at once.
        TextView btn_siguiente_nivel = findViewById(R.id.btn_siguiente_nivel);
        btn_siguiente_nivel.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // The replay player is released before leaving the screen.
            releaseAudioRimaCompletado();

            nc_img_vinilo.setVisibility(View.VISIBLE);
            nc_gif_vinilo.setVisibility(View.GONE);
            nc_btn_play.setVisibility(View.VISIBLE);
            nc_btn_pause.setVisibility(View.GONE);

            // Each counter defaults to 1 when it has never been stored.
            clics_anuncio = preferences.getInt("clics_anuncio", 1);
            clics_sin_anuncios = preferences.getInt("clics_sin_anuncios", 1);
            clics_valorar = preferences.getInt("clics_valorar", 1);

            // A stored counter above 3, 6 or 10 is set back to 1 in preferences; the local copies
            // read above keep their old values for the rest of this tap.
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

            // Every counter below its threshold: all three go up and the next level loads. With
            // thresholds 3, 6 and 10, stored values 2, 4 and 7 become 3, 5 and 8.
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
                // Rating turn, which happens only while the user has not rated: the rating counter
                // goes back to 1 and the other two go up. If neither of those has reached its
                // threshold, the rating popup appears after 250 ms and its no button loads the
                // next level; otherwise both reset and the interstitial path runs instead of the
                // popup.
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

                    if (clics_anuncio < n_clics_anuncios && clics_sin_anuncios < n_clics_sin_anuncios) {
                        Handler handler = new Handler();
                        handler.postDelayed(GameActivity.this::PopupValorar, 250);
                    } else {
                        clics_anuncio = 1;
                        clics_sin_anuncios = 1;
                        editor.putInt("clics_anuncio", clics_anuncio);
                        editor.putInt("clics_sin_anuncios", clics_sin_anuncios);
                        editor.apply();
                        // The interstitial is shown only when it is loaded and ads are not
                        // removed; its close or display failure then loads the next level.
                        // Otherwise the level loads now, unless a popup created earlier is on
                        // screen: when either popup has been created, the level advances if one of
                        // them is not showing.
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
                    }
                } else if (clics_anuncio == n_clics_anuncios && clics_sin_anuncios < n_clics_sin_anuncios && !preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                    // Interstitial turn: clics_anuncio has reached its threshold before the no-ads
                    // counter and ads are not removed. With thresholds 3, 6 and 10, stored values
                    // 3, 4 and 5 become 1, 5 and 6, and the interstitial is shown.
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
                    // Interstitial and no-ads counters both at their thresholds: both reset and
                    // the rating counter goes up, then the interstitial or the next level follows.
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

                    // 250 ms later the no-ads popup opens on top; onAdHidden skips advancing while
                    // that popup is showing.
                    Handler handler = new Handler();
                    handler.postDelayed(GameActivity.this::PopupSinAnuncios, 250);
                } else {
                    // Any other combination, such as a reached threshold with ads removed, adds
                    // one tap to each counter and loads the next level.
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

        // Feedback on the level: a like, or a dislike with one of four reasons. The
        // "nivel_valorado_" flag for this category and level hides both buttons on later visits,
        // and it is set on the first tap of either button.
        ConstraintLayout off_dislike = findViewById(R.id.off_dislike);
        ConstraintLayout on_dislike = findViewById(R.id.on_dislike);
        LinearLayout btn_like = findViewById(R.id.btn_like);
        LinearLayout btn_dislike = findViewById(R.id.btn_dislike);
        TextView texto_gracias = findViewById(R.id.texto_gracias);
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
            String url_like = "https://api.example/admin/json.php?opil=" + categoria + "_" + nivelActual;
            AsyncHttpClient client_like = new AsyncHttpClient();
            client_like.get(url_like, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        });

        // Dislike stores the flag at once and opens the reasons panel; each reason closes the
        // panel, shows the thanks text and sends its own value in the request.
        btn_dislike.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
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
                String url_error_respuesta = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_respuesta";
                AsyncHttpClient client_error_respuesta = new AsyncHttpClient();
                client_error_respuesta.get(url_error_respuesta, new AsyncHttpResponseHandler() {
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
                String url_error_audio = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_audio";
                AsyncHttpClient client_error_audio = new AsyncHttpClient();
                client_error_audio.get(url_error_audio, new AsyncHttpResponseHandler() {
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
                String url_rima_repetida = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=rima_repetida";
                AsyncHttpClient client_rima_repetida = new AsyncHttpClient();
                client_rima_repetida.get(url_rima_repetida, new AsyncHttpResponseHandler() {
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
                String url_no_me_gusta = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=no_me_gusta";
                AsyncHttpClient client_no_me_gusta = new AsyncHttpClient();
                client_no_me_gusta.get(url_no_me_gusta, new AsyncHttpResponseHandler() {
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

    /**
     * Shows the completion screen for a level that is already in the progress list, without
     * awarding anything again. It rereads the level object, loads the image and the replay audio,
     * shows the stored crowns and hides the rank progress and the triple-coin button. Its next
     * button goes straight to SiguienteNivel without the ad cadence. poder_pulsar is set so the
     * top-bar buttons respond immediately.
     */
    public void NivelYaCompletado() {
        poder_pulsar = true;
        cl_juego.setVisibility(View.GONE);
        cl_completado.setVisibility(View.VISIBLE);

        boolean streamer = preferences.getBoolean("streamer", false);

        String LevelsRemoteConfig = FirebaseRemoteConfig.getInstance().getString("Levels" + categoria);

        try {
            JSONObject nivel;
            if(streamer) {
                JSONArray json1 = new JSONArray(FirebaseRemoteConfig.getInstance().getString("StreamersLevels" + categoria));
                nivel = json1.getJSONObject(nivelActual);
                // Stores the highest index, as CargarDatosNivel does, so SiguienteNivel has a
                // level count even when no level was played in this activity.
                editor.putInt("numero_niveles_" + categoria, json1.length() - 1);
            } else {
                JSONArray json2 = new JSONArray(LevelsRemoteConfig);
                nivel = json2.getJSONObject(nivelActual);
                editor.putInt("numero_niveles_" + categoria, json2.length() - 1);
            }
            editor.apply();

            audio_nivel = nivel.getString("audio");
            respuesta_nivel = nivel.getString("respuesta");
            mc_nivel = nivel.getString("mc");
            logro = nivel.getString("logro");
            video_nivel = nivel.getString("video");

            OriginalAnswer = respuesta_nivel;

        } catch (JSONException e) {
            // Without the level's data there is nothing to show: the screen closes as on a load
            // error.
            e.printStackTrace();
            Toast.makeText(this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ImageView imagen_nivel = findViewById(R.id.nc_imagen_nivel);
        Glide.with(getApplicationContext())
                .asBitmap()
                .load("file:///android_asset/mcs/" + mc_nivel + ".webp")
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Not bundled in the assets: fall back to the remote image
                        Handler handler = new Handler();
                        handler.postDelayed(() -> Glide.with(getApplicationContext())
                                .asBitmap()
                                .load("https://cdn.example/mcs/" + mc_nivel + ".jpeg")
                                .format(DecodeFormat.PREFER_RGB_565)
                                .dontAnimate()
                                .transform(new RoundedCorners(20))
                                .override(600, 335)
                                .into(imagen_nivel), 1);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .transform(new RoundedCorners(20))
                .override(600, 335)
                .into(imagen_nivel);

        try {
            audioRimaCompletado = new MediaPlayer();
            audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioRimaCompletado.setDataSource(audio_nivel);
            audioRimaCompletado.prepareAsync();
            // The play handler is attached only once the player is prepared.
            audioRimaCompletado.setOnPreparedListener(mp -> nc_btn_play.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                audioRimaCompletado.start();
                nc_img_vinilo.setVisibility(View.GONE);
                nc_gif_vinilo.setVisibility(View.VISIBLE);
                nc_btn_play.setVisibility(View.GONE);
                nc_btn_pause.setVisibility(View.VISIBLE);
                nc_btn_pause.setOnClickListener(v1 -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (audioRimaCompletado.isPlaying()) {
                        audioRimaCompletado.pause();
                    }
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                });
            }));
            // An error releases the player and prepares a fresh one from the same URL.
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
            audioRimaCompletado.setOnCompletionListener(mp -> {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                nc_btn_pause.setVisibility(View.GONE);
            });
        } catch(Exception e){
            e.printStackTrace();
        }

        TextView respuesta_correcta = findViewById(R.id.nc_respuesta_correcta);
        respuesta_correcta.setText(OriginalAnswer);

        LinearLayout play_rima = findViewById(R.id.nc_rima_completa);
        // Pauses the replay first, then opens the video in the app, or the web link when no app
        // handles the URI.
        play_rima.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SoundPoolManager.Reproducir("clic_sonido");

            if (audioRimaCompletado != null) {
                if (audioRimaCompletado.isPlaying()) {
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                    audioRimaCompletado.pause();
                }
            }
            String yt_video = video_nivel.replace("https://youtu.be/", "");
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + yt_video));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(video_nivel));
            try {
                safedk_GameActivity_startActivity(this, appIntent);
            } catch (ActivityNotFoundException ex) {
                safedk_GameActivity_startActivity(this, webIntent);
            }
        });

        ImageView corona_1 = findViewById(R.id.corona_1);
        ImageView corona_2 = findViewById(R.id.corona_2);
        ImageView corona_3 = findViewById(R.id.corona_3);
        ImageView corona_4 = findViewById(R.id.corona_4);
        ImageView corona_5 = findViewById(R.id.corona_5);
        ImageView corona_6 = findViewById(R.id.corona_6);

        // Crown icons for the stored count. For 0, or for any value outside 1–6, the icons keep
        // whatever the layout or an earlier call set.
        switch (coronas_ganadas) {
            case 6:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona);
                corona_5.setImageResource(R.drawable.ic_corona);
                corona_6.setImageResource(R.drawable.ic_corona);
                break;
            case 5:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona);
                corona_5.setImageResource(R.drawable.ic_corona);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 4:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 3:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona_off);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 2:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona_off);
                corona_4.setImageResource(R.drawable.ic_corona_off);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 1:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona_off);
                corona_3.setImageResource(R.drawable.ic_corona_off);
                corona_4.setImageResource(R.drawable.ic_corona_off);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
        }

        cl_flecha.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.VISIBLE);
        cl_flecha_completado.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            finish();
        });

        btn_settings.setVisibility(View.GONE);
        btn_perfil.setVisibility(View.GONE);
        cl_perfil.setVisibility(View.VISIBLE);
        cl_perfil.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null) {
                if (audioRimaCompletado.isPlaying()) {
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                    audioRimaCompletado.pause();
                }
            }
            if (!profileDialog.isAdded()) profileDialog.show(manager, "ProfileDialog");
        });
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) manager.beginTransaction().remove(prev).commitAllowingStateLoss();
        });

        cl_casa.setVisibility(View.VISIBLE);
        cl_casa.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            Intent intent = new Intent(GameActivity.this, MainActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(GameActivity.this);
                safedk_GameActivity_startActivity(GameActivity.this, intent, options.toBundle());
            } else {
                safedk_GameActivity_startActivity(GameActivity.this, intent);
            }
            finish();
        });

        TextView nc_nivel_completado = findViewById(R.id.nc_nivel_completado);
        nc_nivel_completado.setText(getString(R.string.jg_nivel_completado).replace("###", String.valueOf(nivelActual)));

        // No bonus is offered for a level that was already completed.
        nc_multiplicar_monedas.setVisibility(View.GONE);

        ImageView img_rango1 = findViewById(R.id.img_rango_1);
        TextView txt_rango1 = findViewById(R.id.txt_rango_1);
        ImageView img_rango2 = findViewById(R.id.img_rango_2);
        TextView txt_rango2 = findViewById(R.id.txt_rango_2);
        TextView txt_niveles = findViewById(R.id.txt_niveles);
        ProgressBar rango_progreso = findViewById(R.id.rango_progreso);

        // Rank progress is hidden here; it is shown only right after a completion.
        img_rango1.setVisibility(View.GONE);
        img_rango2.setVisibility(View.GONE);
        txt_rango1.setVisibility(View.GONE);
        txt_rango2.setVisibility(View.GONE);
        txt_niveles.setVisibility(View.GONE);
        rango_progreso.setVisibility(View.GONE);

        TextView btn_siguiente_nivel = findViewById(R.id.btn_siguiente_nivel);

        // Here the next level loads directly, with no ad or popup.
        btn_siguiente_nivel.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            nc_img_vinilo.setVisibility(View.VISIBLE);
            nc_gif_vinilo.setVisibility(View.GONE);
            nc_btn_play.setVisibility(View.VISIBLE);
            nc_btn_pause.setVisibility(View.GONE);
            SiguienteNivel(nivelActual + 1);
        });

        ConstraintLayout off_dislike = findViewById(R.id.off_dislike);
        ConstraintLayout on_dislike = findViewById(R.id.on_dislike);

        LinearLayout btn_like = findViewById(R.id.btn_like);
        LinearLayout btn_dislike = findViewById(R.id.btn_dislike);
        TextView texto_gracias = findViewById(R.id.texto_gracias);

        // Same like and dislike handling as on a fresh completion.
        boolean nivel_ya_valorado = preferences.getBoolean("nivel_valorado_" + categoria + "_" + nivelActual, false);

        if(nivel_ya_valorado){
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);
        } else {
            btn_like.setVisibility(View.VISIBLE);
            btn_dislike.setVisibility(View.VISIBLE);
            texto_gracias.setVisibility(View.GONE);
        }

        btn_like.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();

            SoundPoolManager.Reproducir("clic_sonido");
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);

            String url_like = "https://api.example/admin/json.php?opil=" + categoria + "_" + nivelActual;
            AsyncHttpClient client_like = new AsyncHttpClient();
            client_like.get(url_like, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        });

        btn_dislike.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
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

            error_respuesta.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_error_respuesta = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_respuesta";
                AsyncHttpClient client_error_respuesta = new AsyncHttpClient();
                client_error_respuesta.get(url_error_respuesta, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
            error_audio.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_error_audio = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_audio";
                AsyncHttpClient client_error_audio = new AsyncHttpClient();
                client_error_audio.get(url_error_audio, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
            rima_repetida.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_rima_repetida = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=rima_repetida";
                AsyncHttpClient client_rima_repetida = new AsyncHttpClient();
                client_rima_repetida.get(url_rima_repetida, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
            no_me_gusta.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_no_me_gusta = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=no_me_gusta";
                AsyncHttpClient client_no_me_gusta = new AsyncHttpClient();
                client_no_me_gusta.get(url_no_me_gusta, new AsyncHttpResponseHandler() {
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

    /**
     * Loads level n only when the music-stream volume is at least the Remote Config minimum.
     * Otherwise an alert asks the player to turn it up, and its retry button runs
     * ComprobarVolumen2, which repeats the check with a second message until the volume is high
     * enough.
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
     * Same check as ComprobarVolumen with the dialog_volumen_2 message; it calls itself again on
     * each retry.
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
     * Chooses and loads the next playable level at or after n. Both players are released, the
     * completed list is reloaded, and the highest stored index is used as the level count. Past
     * that count the search wraps to 1; when the number of completed entries equals it, the
     * category-completed popup is shown; a completed n is skipped by trying n + 1; otherwise the
     * unlock rule below decides between loading n and skipping it.
     */
    void SiguienteNivel(int n) {

        releaseAudioRima();
        releaseAudioRimaCompletado();

        if ((NivelesCompletados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, null)) != null) {
            niveles_completados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, "").split(",");
            Completados = Arrays.asList(niveles_completados);
            Niveles_Completados = new ArrayList<>(Completados);
        }

        // The level count comes from preferences, stored by CargarDatosNivel and NivelYaCompletado.
        int NumeroDeNiveles = preferences.getInt("numero_niveles_" + categoria, 0);

        // Wrapping starts again at 1, so this path does not reach level 0.
        if (n > NumeroDeNiveles) {
            SiguienteNivel(1);
        } else {
            // Niveles_Completados is the list loaded by the last read of the progress string in
            // this activity.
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
                    // NumeroDeNiveles / 3 is integer division, so Math.round receives an int and
                    // changes nothing; with 20 levels, i runs from 0 to 6.
                    int repeticiones = Math.round(NumeroDeNiveles / 3);
                    for (int i = 0; i <= repeticiones; i++) {

                        // Each block of three completed levels opens three more; levels past the limit need to be unlocked
                        if (Niveles_Completados.size() == (i * 3) || Niveles_Completados.size() == (i * 3 + 1) || Niveles_Completados.size() == (i * 3 + 2)) {
                            // The pass with i = completed / 3 is the one that applies. Five
                            // completed levels give i = 1 and limite = 10, so levels below 10 load
                            // freely, while level 10 or above needs its
                            // "nivel_desbloqueado_<c>_<n>" flag or is skipped. Every further three
                            // completions raise the limit by three.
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
     * Handles a full but wrong answer after the countdown has reached 0. It sends a stats request,
     * closes any earlier copy of the popup, plays the wrong sound, pauses the rhyme and shows a
     * non-cancelable choice between trying again and paying to reveal the answer.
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
        dialogWrong.setCancelable(false);

        ConstraintLayout reintentar = dialogWrong.findViewById(R.id.reintentar);
        ConstraintLayout revelar_la_respuesta = dialogWrong.findViewById(R.id.revelar_la_respuesta);

        reintentar.setOnClickListener(v -> {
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

                // Same payment steps as the reveal option in DialogoPista.
                int monedasRestantes = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_revelar_respuesta;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_revelar_respuesta;
                int PistasUtilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;

                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);

                if (user != null) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas));
                    ref.setValue(monedasRestantes);
                    DatabaseReference ref2 = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas));
                    ref2.setValue(monedasGastadas);
                }

                editor.putInt(getString(R.string.db_us_monedas), monedasRestantes);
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
     * Treats a network that is connected or still connecting as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Purchase results written while the activity is paused are not seen by the listener; onResume
     * reopens the spinner if verificando_compra is still true.
     */
    @Override
    protected void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(listener);

    }

    /**
     * Brings the screen up to date after any absence. The listener is registered again, both
     * labels are read from preferences, the purchase spinner reopens while a check is pending, a
     * rating popup left open by the store visit is closed and the next level loaded, and a rhyme
     * paused by leaving is restarted with its views switched back to playing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(listener);
        txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
        txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));

        if (preferences.getBoolean("verificando_compra", false)) {
            ProgressDialog2();
        }

        // A rating popup that is still showing means the user went to the store from it; on return
        // it is closed and the next level is loaded.
        if (dialogValorar != null && dialogValorar.isShowing()) {
            dialogValorar.dismiss();
            SiguienteNivel(nivelActual + 1);
        }

        // Only a rhyme paused by leaving is restarted; one that the player paused with the pause
        // button stays paused.
        if (audioRima != null && !audioRima.isPlaying()) {
            if (audio_pause) {
                audioRima.start();
                vinyl_img.setVisibility(View.GONE);
                vinyl_gif.setVisibility(View.VISIBLE);
                play_music.setVisibility(View.GONE);
                pause_music.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Shown when a control is tapped before the rhyme has played to the end once.
     */
    public void ToastEsperar() {
        Toast.makeText(getApplicationContext(), "Espera a que termine el audio para pulsar...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares a help request through a messaging app. The message is the help text resource with
     * "XXX" replaced by the image name in upper case, followed by the link from URLayuda. The
     * intent is limited to one package through setPackage, and a toast appears if nothing handles
     * it. The rhyme is paused with audio_pause set, so onResume plays it again on return.
     */
    public void PedirAyuda() {
        String url_imagen = URLayuda(categoria, nivelActual);
        // For example, "el-poeta" becomes "EL POETA".
        String clean = mc_nivel.replace("-", " ").toUpperCase(Locale.ROOT);
        String cambio_nombre = getString(R.string.texto_ayuda_whatsapp).replace("XXX", clean);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, cambio_nombre + url_imagen);
        try {
            GameActivity.safedk_GameActivity_startActivity(this, Intent.createChooser(sendIntent, "Compartir con"));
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

    /**
     * Runs after every change to the slots but acts only once all of them are filled. The test
     * uses the URL-encoded form of Arrays.toString: {'L', '\0', 'A'} gives "[L, \0, A]", encoded
     * as "%5BL%2C+%00%2C+A%5D", which contains "%00%"; a cleared middle slot ' ' between ", "
     * separators encodes as "%2C++%2C", which contains "++".
     */
    public void ComprobarRespuesta() {

        String url = null;
        try {
            url = URLEncoder.encode(Arrays.toString(user_submit_answer), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only check once every slot of the answer has been filled
        if (!url.contains("%00%") && !url.contains("++")) {
            StringBuilder builder = new StringBuilder();
            for (char letra : user_submit_answer)
                builder.append(letra);
            // A match, ignoring case, resets user_submit_answer to a fresh array and completes the
            // level with crowns. A miss after the countdown shows "0" opens the wrong-answer
            // popup. A miss with time left only plays the wrong sound and sets incorrecto_tiempo,
            // so the rebind below paints the slots red and shakes them.
            if (builder.toString().equalsIgnoreCase(correct_answer)) {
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

    /**
     * On the completion screen, back releases the replay player and leaves at once. During play it
     * pauses the rhyme, sets audio_pause and asks for confirmation: yes releases the player and
     * closes the screen; no resumes the rhyme only if it had not yet played to the end once.
     */
    @Override
    public void onBackPressed() {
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
        // Layout of the result: base + "/" + lowercase + digit + uppercase + categoria + uppercase
        // + digit + lowercase + nivel + lowercase + "_" + two digits + "/". For example, categoria
        // 2 and nivel 15 could give "/k4M2T7p15r_08/" after the base. Each letter string has 25
        // characters and each digit string 10, matching the nextInt bounds.
        Random random = new Random();
        String url_imagen_original = "https://quiz-site.example";
        String random_categoria = "0123456789";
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

    /**
     * Releases both players and the banner before the activity goes away, and nulls the banner and
     * interstitial references.
     */
    @Override
    protected void onDestroy() {
        releaseAudioRima();
        releaseAudioRimaCompletado();
        adViewBanner.stopAutoRefresh();
        SpecialsBridge.maxAdViewDestroy(adViewBanner);
        adViewBanner = null;
        interstitialAd = null;
        super.onDestroy();
    }

    /**
     * Stops the rhyme if it is playing, releases it and sets the field to null, which other code
     * tests before use. Any exception, such as one from calling isPlaying on a player in an error
     * state, is printed, and the field is then left as it was.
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
     * Same release steps for the completion screen's replay player.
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
     * The remaining listener callbacks need no action here.
     */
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
     * Holds the tile button of item_letra_abajo; the answer slots use the same item layout as the
     * choice tiles.
     */
    public static class AnswersAdapterHolder extends RecyclerView.ViewHolder {
        Button button;

        public AnswersAdapterHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.choiceItem);
        }
    }

    /**
     * Starts an activity through a wrapper that first logs the call with the SafeDK logger; when
     * the intent is null it returns without starting anything.
     */
    public static void safedk_GameActivity_startActivity(GameActivity gameActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {return;}
        gameActivity.startActivity(intent);
    }

    /**
     * Same wrapper with an options bundle, used for scene transitions.
     */
    public static void safedk_GameActivity_startActivity(GameActivity gameActivity, Intent intent, Bundle bundle) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/GameActivity;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null) {return;}
        gameActivity.startActivity(intent,bundle);
    }

	/**
	 * Same holder shape for the choice tiles.
	 */
	public static class ChoicesAdapterHolder extends RecyclerView.ViewHolder {
        Button button;
        public ChoicesAdapterHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.choiceItem);
        }
    }

    /**
     * Adapter for the answer slots. As an inner class it reads and writes activity state directly:
     * respuesta_nivel and spacePosition for sizing, ancho_alto, choicesLetters and
     * posicion_letra_seleccionada when letters go back, and user_submit_answer. It keeps the array
     * it was given, and most call sites pass user_submit_answer itself.
     */
    public class RecyclerAnswersAdapter extends RecyclerView.Adapter<AnswersAdapterHolder> {
        private final LayoutInflater mInflater;
        private final char[] answerCharacter;
        private final Context context;

        public RecyclerAnswersAdapter(char[] answerCharacter, Context context) {
            this.answerCharacter = answerCharacter;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public AnswersAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.item_letra_abajo, parent, false);
            return new AnswersAdapterHolder(itemView);
        }

        /**
         * Sizes each slot from the screen width and the answer's word layout, shows hint letters
         * in green and locks them, and wires taps that return letters to the choices. It also
         * reassigns the shared clear button's listener on every bind.
         */
        @Override
        public void onBindViewHolder(@NonNull AnswersAdapterHolder holder, int position) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // After CargarNivel, respuesta_nivel has no spaces, so this is the number of letters.
            int longitud = respuesta_nivel.length();

            // Box size and margins depend on how many words (separated by spaces) the answer has,
            // so that each word fits on its own row and the rows are centred.
            if (spacePosition.size() == 0) {
                // One word: at least 7 columns. At 1080 px wide, 5 letters give (1080 - 40) / 7 -
                // 10 = 138 px and 12 letters give 1040 / 12 - 10 = 76 px; each tile has 5 px
                // margins on every side.
                int anchura = Math.round(outMetrics.widthPixels);

                if (respuesta_nivel.length() >= 7) {
                    ancho_alto = Math.round(anchura - 40) / respuesta_nivel.length() - 10;
                } else {
                    ancho_alto = Math.round(anchura - 40) / 7 - 10;
                }
                params.setMargins(5, 5, 5, 5);
                holder.button.setLayoutParams(params);
                holder.button.setMinimumHeight(ancho_alto);
                holder.button.setMinimumWidth(ancho_alto);
                holder.button.setHeight(ancho_alto);
                holder.button.setWidth(ancho_alto);
            }

            if (spacePosition.size() == 1) {
                // Two words: posicionActual is the length of the first word and posicionRestante
                // the length of the second.
                int posicionActual = spacePosition.get(0) + 1;
                int posicionRestante = longitud - posicionActual;

                // Up to 7 letters: 8 columns, and the first word's last tile gets a right margin
                // of one tile plus its gap, which leaves a blank space between the words.
                if (longitud <= 7) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / 8 - 10;
                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);

                    if (spacePosition.get(0) == position) {
                        params.setMargins(5, 5, 10 + ancho_alto, 5);
                        holder.button.setLayoutParams(params);
                    }
                } else {
                    // First word as long as or longer than the second: tiles are sized for it,
                    // with at least 7 columns, and it is centred with equal outer margins. At 1080
                    // px with words of 7 and 3 letters: tile 1040 / 7 - 10 = 138, row 148 * 7 =
                    // 1036, and MARGEN (1040 - 1036) / 2 + 5 = 7 on the left of the first tile and
                    // the right of the first word's last tile.
                    if (posicionActual >= posicionRestante) {
                        int anchura = Math.round(outMetrics.widthPixels);
                        if (posicionActual >= 7) {
                            ancho_alto = Math.round(anchura - 40) / posicionActual - 10;
                        } else {
                            ancho_alto = Math.round(anchura - 40) / 7 - 10;
                        }

                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);
                        int resta = (ancho_alto + 10) * posicionActual;
                        int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                        MARGEN = MARGEN + 5;
                        if (position == 0) {
                            params.setMargins(MARGEN, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                        }
                        if (spacePosition.get(0) == position) {
                            params.setMargins(5, 5, MARGEN, 5);
                            holder.button.setLayoutParams(params);
                        }
                    } else {
                        // Second word longer: tiles are sized for it, and the margins set here are
                        // replaced by the block below, which centres the first word.
                        if (posicionRestante >= 7) {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / posicionRestante - 10;
                        } else {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / 7 - 10;
                        }

                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);

                        int anchura = Math.round(outMetrics.widthPixels);
                        int resta = (ancho_alto + 10) * posicionRestante;
                        int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                        MARGEN = MARGEN + 5;
                        if (position == 0) {
                            params.setMargins(MARGEN, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                        }
                        if (spacePosition.get(0) == position) {
                            params.setMargins(5, 5, MARGEN, 5);
                            holder.button.setLayoutParams(params);
                        }
                    }
                }

                // With the second word longer, the first word is centred on its own row. At 1080
                // px with 3 and 9 letters: tile 1040 / 9 - 10 = 105, row 115 * 3 = 345, MARGEN
                // (1040 - 345) / 2 + 5 = 352. That fills about the whole width computed here, so a
                // tile of the second word no longer fits beside it and the flex layout moves that
                // word to the next row.
                if (longitud > 7) {
                    if (posicionRestante > posicionActual) {
                        int anchura = Math.round(outMetrics.widthPixels);
                        int resta = (ancho_alto + 10) * posicionActual;
                        int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                        MARGEN = MARGEN + 5;

                        if (spacePosition.get(0) == position) {
                            params.setMargins(5, 5, MARGEN, 5);
                            holder.button.setLayoutParams(params);
                        }
                        if (position == 0) {
                            params.setMargins(MARGEN, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                        }
                    }
                }
            }

            // Three words: posicionActual, posicionCentral and posicionFinal are the word lengths,
            // and posicionSuma is the second and third words with a one-tile gap. The branches
            // compare the first word with that pair, and the first two words plus a gap (suma2)
            // with the third, to decide which group fills a row and which row is centred.
            if (spacePosition.size() == 2) {
                int posicionActual = spacePosition.get(0) + 1;
                int posicionCentral = spacePosition.get(1) + 1 - posicionActual;
                int posicionFinal = longitud - (spacePosition.get(1) + 1);
                int posicionResta = posicionCentral + posicionFinal;
                int posicionSuma = posicionResta + 1;

                // First word longest: it fills a row, and words two and three share the next row,
                // centred. At 1080 px with 9, 2 and 3 letters: tile 1040 / 9 - 10 = 105, pair 6 *
                // 115 = 690, MARGEN (1040 - 690) / 2 + 5 = 180 on the second word's first tile and
                // on the last tile, with a one-tile gap after the second word.
                if (posicionActual > posicionSuma) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionActual - 10;

                    int resta = (ancho_alto + 10) * posicionSuma;
                    int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                    MARGEN = MARGEN + 5;

                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);

                    if (spacePosition.get(0) + 1 == position) {
                        params.setMargins(MARGEN, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (spacePosition.get(1) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (respuesta_nivel.length() - 1 == position) {
                        params.setMargins(5, 5, MARGEN, 5);
                        holder.button.setLayoutParams(params);
                    }
                }


                // First word as long as the pair: both rows have the same width, so no centring
                // margin is set, only the gap after the second word.
                if (posicionActual == posicionSuma) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionActual - 10;
                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) + 1 == position) {
                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (spacePosition.get(1) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (respuesta_nivel.length() == position) {
                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }
                }

                // suma2 counts the first two words plus a gap; it is compared with the third
                // word's length below.
                int suma = posicionCentral + posicionActual;
                int suma2 = suma + 1;
                // First two words longer than the third, with the first word shorter than the pair
                // of words two and three. If suma2 is not longer than that pair, tiles are sized
                // for suma2 with a gap after the first word. If it is longer, tiles are sized for
                // the pair, the first word is centred alone, and words two and three share the
                // next row.
                if (suma2 > posicionFinal) {
                    if (posicionActual < posicionSuma) {
                        if (suma2 <= posicionSuma) {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / suma2 - 10;

                            params.setMargins(5, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                            holder.button.setMinimumHeight(ancho_alto);
                            holder.button.setMinimumWidth(ancho_alto);
                            holder.button.setHeight(ancho_alto);
                            holder.button.setWidth(ancho_alto);

                            if (spacePosition.get(0) == position) {
                                params.setMargins(5, 5, ancho_alto + 10, 5);
                                holder.button.setLayoutParams(params);
                            }

                        }

                        if (suma2 > posicionSuma) {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / posicionSuma - 10;
                            int resta = (ancho_alto + 10) * posicionActual;
                            int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                            MARGEN = MARGEN + 5;

                            params.setMargins(5, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                            holder.button.setMinimumHeight(ancho_alto);
                            holder.button.setMinimumWidth(ancho_alto);
                            holder.button.setHeight(ancho_alto);
                            holder.button.setWidth(ancho_alto);

                            if (spacePosition.get(0) == position) {
                                params.setMargins(5, 5, MARGEN, 5);
                                holder.button.setLayoutParams(params);
                            }
                            if (spacePosition.get(1) == position) {
                                params.setMargins(5, 5, ancho_alto + 10, 5);
                                holder.button.setLayoutParams(params);
                            }
                            if (position == 0) {
                                params.setMargins(MARGEN, 5, 5, 5);
                                holder.button.setLayoutParams(params);
                            }
                        }
                    }
                }

                // Third word longest: tiles are sized for it, and the first two words with their
                // gap are centred on the row above it, with the left margin on the first tile, a
                // gap after the first word and the right margin after the second word.
                if (suma2 < posicionFinal) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionFinal - 10;
                    int resta = (ancho_alto + 10) * suma2;
                    int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                    MARGEN = MARGEN + 5;

                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (position == 0) {
                        params.setMargins(MARGEN, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }

                    if (spacePosition.get(0) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }

                    if (spacePosition.get(1) == position) {
                        params.setMargins(5, 5, MARGEN, 5);
                        holder.button.setLayoutParams(params);
                    }


                }

                // First two words with their gap exactly as long as the third: both rows are full
                // width, so only the gap after the first word is set.
                if (suma2 == posicionFinal) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionFinal - 10;

                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);

                    if (spacePosition.get(0) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }
                }
            }


            // Answers of one to three words have a sizing rule above; with more words, ancho_alto
            // keeps its last value, which the font size below also uses. Zero padding lets the
            // letter fill the square.
            holder.button.setPadding(0, 0, 0, 0);
            holder.button.setBackgroundResource(R.drawable.bg_letra_arriba);

            // Letters revealed by a hint are shown in green and cannot be removed.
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
            // The font is half the tile size in pixels; for example, 69 px on a 138 px tile.
            int fontSize = ancho_alto / 2;
            holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            // Slots not yet filled hold ' ' or '\0'.
            holder.button.setText(String.valueOf(answerCharacter[position]));


            // Clears every entered letter that was not revealed by a hint.
            btn_borrar.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                incorrecto_tiempo = false;

                // For each slot that holds a letter and is not locked by a hint, the letter goes
                // back into the tile recorded in posicion_letra_seleccionada, where taking it had
                // left "null"; the slot becomes ' ' and both grids are rebuilt. letraActual ends
                // on the first empty slot, so new letters fill from the start.
                if (poder_pulsar) {
                    for (int i = 0; i < respuesta_nivel.length(); i++) {
                        pista = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + i, false);

                        if (!pista) {
                            if (Character.isLetter(answerCharacter[i])) {
                                choicesLetters.set(posicion_letra_seleccionada.get(i), String.valueOf(answerCharacter[i]));
                                notifyItemRemoved(i);
                                notifyItemRangeChanged(i, getItemCount());

                                holder.button.setText("");
                                letraActual = i;
                                user_submit_answer[letraActual] = " ".charAt(0);

                                choicesGridview.setAdapter(recyclerChoicesAdapter);
                                recyclerChoicesAdapter.notifyDataSetChanged();

                                recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                                answerGridview.setAdapter(recyclerAnswersAdapter);
                                recyclerAnswersAdapter.notifyDataSetChanged();

                                for (int z = 0; z < user_submit_answer.length; z++) {
                                    if (!Character.isLetter(user_submit_answer[z])) {
                                        letraActual = z;
                                        break;
                                    }
                                }

                            }
                        }
                    }
                } else {
                    ToastEsperar();
                }

            });

            if(pista){
                holder.button.setOnClickListener(null);
            } else{
                // Tapping an entered letter returns it to the choices.
                holder.button.setOnClickListener(view -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (poder_pulsar) {
                                incorrecto_tiempo = false;

                                // A tap on a filled slot returns its letter to the tile recorded
                                // for that slot, blanks the slot and moves letraActual to the
                                // first empty slot, which may come before this one.
                                letraActual = position;
                                if (holder.button.getText().toString().trim().length() > 0) {
                                    if (!String.valueOf(answerCharacter[position]).equals(" ")) {

                                        choicesLetters.set(posicion_letra_seleccionada.get(position), String.valueOf(answerCharacter[position]));
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, getItemCount());

                                        choicesGridview.setAdapter(recyclerChoicesAdapter);
                                        recyclerChoicesAdapter.notifyDataSetChanged();

                                        holder.button.setText(" ");

                                        letraActual = position;
                                        user_submit_answer[letraActual] = " ".charAt(0);

                                        for (int cont = 0; cont < user_submit_answer.length; cont++) {
                                            if (!Character.isLetter(user_submit_answer[cont])) {
                                                letraActual = cont;
                                                break;
                                            }
                                        }

                                        recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                                        answerGridview.setAdapter(recyclerAnswersAdapter);
                                        recyclerAnswersAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                ToastEsperar();
                            }
                });
            }

            // Set by ComprobarRespuesta on a wrong full answer and cleared by any tap on a tile or
            // on the clear button, so the red shake lasts until the player changes something.
            if (incorrecto_tiempo) {
                holder.button.setTextColor(getResources().getColor(R.color.red));
                holder.button.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            }

        }

        /**
         * One slot per char of the given array, which is answer.length for every array built in
         * this activity.
         */
        @Override
        public int getItemCount() {
            return answerCharacter.length;
        }
	}

    /**
     * Adapter for the choice tiles, built over choicesLetters itself. An entry of "null" is a tile
     * already taken and " " is one removed by a hint; both draw as an empty space that ignores
     * taps, so every tile keeps its position.
     */
    public class RecyclerChoicesAdapter extends RecyclerView.Adapter<ChoicesAdapterHolder> {


        private final List<String> suggestSource;
        private final LayoutInflater mInflater;
        private final Context context;
        private final GameActivity gameActivity;

        public RecyclerChoicesAdapter(List<String> suggestSource, Context context, GameActivity gameActivity) {
            this.suggestSource = suggestSource;
            this.context=context;
            this.gameActivity=gameActivity;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ChoicesAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.item_letra_abajo, parent, false);
            return new ChoicesAdapterHolder(v);
        }

        /**
         * Also reassigns the hint and help buttons' listeners on each bind, so those buttons have
         * no listener until the first tile has been bound. The tile size comes from splitting the
         * screen width into 8 columns.
         */
        @Override
        public void onBindViewHolder(ChoicesAdapterHolder holder, int position) {
            // Se asignan aquí los eventos de los botones de ayuda
            btn_pista.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                if (poder_pulsar){
                    // Diálogo de pista
                    DialogoPista();
                }else{
                    // Toast para esperar
                    ToastEsperar();
                }
            });
            btn_pedir_ayuda.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                if (poder_pulsar) {
                    // Llamada al servidor; la respuesta se ignora
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.get("https://game-server.example/admin/json.php?pisped=1", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }

                    });
                    //Y luego llamada a la función de la ayuda
                    PedirAyuda();
                }else{
                    // Toast para esperar
                    ToastEsperar();
                }
            });

            // Abajo calculamos el tamaño de pantalla del usuario restando algunos pixeles
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Display display = getWindowManager().getDefaultDisplay();

            // DisplayMetrics is a structure describing general information about a display, such as its size, density, and font scaling.
            // To access the DisplayMetrics members
            DisplayMetrics displayMetrics = new DisplayMetrics();

            // Assign the DisplayMetrics objects that obtained from the Device Display.
            // Get display metrics
            display.getMetrics(displayMetrics);

            // El tamaño del boton se tiene que averiguar por los 8 botones de ancho
            int anchura = Math.round(displayMetrics.widthPixels);

            // Se restan 40 px al ancho, se divide entre 8 botones y se quitan 10 px más por botón
            int tamfin = (anchura - 40) / 8 - 10;

            // At 1080 px wide the tile is 1040 / 8 - 10 = 120 px, with 60 px text.
            holder.button.setPadding(0,0,0,0);

            llparams.setMargins(5, 0, 5, 5);
            holder.button.setLayoutParams( llparams );

            holder.button.setMinimumHeight(tamfin);
            holder.button.setMinimumWidth(tamfin);
            holder.button.setHeight(tamfin);
            holder.button.setWidth(tamfin);
            int TEXTO_TAMANO = tamfin/2;
            holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTO_TAMANO);
            holder.button.setTypeface(Typeface.DEFAULT_BOLD);

            // Solo las letras disponibles (ni "null" ni espacio) se muestran y se pueden pulsar
            if (!suggestSource.get(position).equals("null") && !suggestSource.get(position).equals(" ")) {

                holder.button.setBackgroundResource(R.drawable.bg_letra_abajo);
                holder.button.setTextColor(getResources().getColor(R.color.black));
                holder.button.setAllCaps(true);

                holder.button.setGravity(Gravity.CENTER);
                holder.button.setText(suggestSource.get(position));

                // Taking a tile is refused while every slot holds a letter, and until the rhyme
                // has played once it is ignored after the key sound. Otherwise the letter goes
                // into slot letraActual, the tile's index is recorded for that slot, letraActual
                // moves to the first empty slot, the answer is checked and the tile becomes
                // "null".
                holder.button.setOnClickListener(v -> {
                    incorrecto_tiempo = false;
                    arriba_completo = true;
                    for (char c : user_submit_answer) {
                        if (!Character.isLetter(c)) {
                            arriba_completo = false;
                            break;
                        }
                    }

                    // Si arriba ya esta lleno no puedes coger más letras hasta quitar alguna
                    if(arriba_completo) {
                        Toast.makeText(context, "Quita una letra de arriba primero.", Toast.LENGTH_SHORT).show();
                    }else{

                        // Si no esta completo puedes rellenar por lo que cogemos la letra!
                        SoundPoolManager.Reproducir("teclado");

                        // Until the rhyme has played to the end once, letters cannot be placed.
                        if (poder_pulsar) {

                            //MODO NORMAL SE VA RELLENANDO DE INICIO A FIN
                            if (letraActual >= 0) {
                                // Letra pulsada
                                char letter_for_user_submit_answer_temp = suggestSource.get(position).charAt(0);

                                // Guardamos la posición de la letra pulsada
                                if (letraActual < posicion_letra_seleccionada.size()) {
                                    posicion_letra_seleccionada.set(letraActual, position);
                                } else {
                                    posicion_letra_seleccionada.add(position);
                                }

                                // Colocamos la letra pulsada en el array de respuesta del usuario (user_submit_answer)
                                user_submit_answer[letraActual] = letter_for_user_submit_answer_temp;

                                // Si letraActual podemos saltar al siguiente es que aun le quedan espacios
                                if ((letraActual + 1) < answer.length) letraActual++;
                                for (int i = 0; i < user_submit_answer.length; i++) {
                                    // Resto de letras para rellenar como se colocan siempre de inicio a final si se quita una en el proceso dejando deja una vacia la nueva letra debe de ir ahí
                                    if (user_submit_answer[i] == 0 || String.valueOf(user_submit_answer[i]).equals(" ")) {
                                        // Coloca el letraActual siempre al inicio del hueco vacio ( [ ] [ ] [x] [ ]. ---> [ ] [ ] [-] [_]. ---> [ ] [-] [_] [_].
                                        letraActual = i;
                                        break;
                                    }
                                }

                                // Comprobamos la respuesta
                                ComprobarRespuesta();

                                // Creamos el adaptador y lo seteamos al grid de la respuesta para que se vean los cambios hechos
                                // Re-enviamos el array con su valor real
                                recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                                // ComprobarRespuesta has already run at this point. On a correct
                                // answer it replaced user_submit_answer with a blank array, which
                                // is what this rebuilt adapter shows on the now hidden game panel.
                                answerGridview.setAdapter(recyclerAnswersAdapter);
                                recyclerAnswersAdapter.notifyDataSetChanged();

                                // Esconder las letras escritas (o mejor dicho quitarlas de la lista para no volver a cogerlas, al ir a null ya no se pueden coger xD)
                                choicesLetters.set(position, "null");
                                // Creamos el adaptador y lo seteamos al grid de las letras para que se vean los cambios hechos
                                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, context, gameActivity);
                                // The rebuilt choices adapter draws the taken tile, now "null", as
                                // an empty space.
                                choicesGridview.setAdapter(recyclerChoicesAdapter);
                                recyclerChoicesAdapter.notifyDataSetChanged();
                            }

                        } else {
                            ToastEsperar();
                        }
                    }

                });
            } else {
                //Quitamos el color de fondo
                holder.button.setBackgroundColor(Color.TRANSPARENT);
                // Empty tiles keep their place in the grid but show nothing and ignore taps.
                holder.button.setText("");
                holder.button.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {

            // The count includes taken and removed tiles, so positions stay stable.
            return suggestSource.size();
        }


    }
}
