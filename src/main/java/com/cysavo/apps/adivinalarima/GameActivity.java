package com.cysavo.apps.adivinalarima;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.firebase.client.Firebase;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.dialogs.AchievementsDialog;
import com.cysavo.apps.adivinalarima.dialogs.ConfigDialog;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.dialogs.RankingDialog;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Game screen for one level. A single set of ad callbacks serves the banner, interstitial and
 * rewarded ads, and each callback tells them apart by comparing ad unit ids.
 */
public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private int retryAttempt;
    private MaxAdView adViewBanner;

    private ConstraintLayout juego_arriba;
    private TextView numero_nivel;
    private LinearLayout letras_arriba, letras_abajo, entre_letras;
    private RecyclerView choicesGridview, answerGridview;
    private int clics_sin_anuncios, clics_valorar, n_clics_sin_anuncios, n_clics_valorar, categoria;
    private final List<String> choicesLetters = new ArrayList<>();
    private String OriginalAnswer, nombre_categoria, letra1, letra2, letra3;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private int clics_anuncio, n_clics_anuncios, ancho_alto;
    private LinearLayout cl_flecha, cl_casa, cl_perfil, btn_pista, btn_perfil, btn_ranking, btn_monedas, btn_settings, btn_borrar;
    private ImageView nc_img_vinilo, nc_btn_play, nc_btn_pause, vinyl_img, play_music;

    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    private String respuesta_nivel, logro;

    private char[] user_submit_answer;

    /**
     * The user is read once, when the activity is constructed. A later sign-in during this
     * activity's life is not reflected here.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    private int nivel_de_volumen, monedas_pista_quitar_letras, monedas_pista_revelar_una_letra, monedas_completar_nivel, monedas_pista_revelar_respuesta;

    private TextView txtMonedas;
    private ValueAnimator animar_monedas;

    private ImageView questionImage, pause_music;

    private GifImageView vinyl_gif;

    /**
     * One timestamp is shared by all buttons. A tap on any button within 250 ms of a tap on
     * another is ignored.
     */
    private long mLastClickTime = 0;

    private String[] niveles_completados;

    private ProgressDialog progressDialog, progressDialog2;

    private RecyclerChoicesAdapter recyclerChoicesAdapter;

    private RecyclerAnswersAdapter recyclerAnswersAdapter;

    private List<String> Completados;

    private MediaPlayer audioRima;

    private String mc_nivel, video_nivel, audio_nivel;

    private RankingDialog rankingDialog;

    private int nivelActual;

    private int letraActual = 0, coronas_ganadas, siguiente_categoria;

    private ConfigDialog configDialog;

    private ProfileDialog profileDialog;

    private ShopDialog shopDialog;

    private FragmentManager manager;

    private Fragment prev;

    private TextView txtCoronas;

    private String NivelesCompletados;

    private MediaPlayer audioRimaCompletado;

    private LinearLayout nc_multiplicar_monedas;

    private int milisegundos_contador_nivel, coronas_conseguidas, numero_categorias;

    private LinearLayout cl_flecha_completado;

    private Dialog dialogSinAnuncios, dialogValorar, dialogWrong, dialogoRangoConseguido, dialogReveal;

    private ConstraintLayout cl_completado;

    private List<Integer> posicion_letra_seleccionada = new ArrayList<>();

    private ProgressBar progressBarCircle;

    private CountDownTimer CuentaAtras;

    private TextView txtNumberProgress;

    private LinearLayout progress1;

    private String[] alphabet_character;

    private GifImageView nc_gif_vinilo;

    private String slug_categoria;

    private boolean nivel_completado = false;

    /**
     * The month is fixed at construction time, so it does not change while the activity stays
     * open.
     */
    private final int mes_actual = Calendar.getInstance().get(Calendar.MONTH);

    private boolean poder_pulsar = false, incorrecto_tiempo = false;

    private ConstraintLayout cl_juego;

    ArrayList<String> Coronas_Ganadas, Niveles_Completados;

    private final List<Integer> spacePosition = new ArrayList<>();

    private boolean arriba_completo = true;

    private String correct_answer;

    private boolean audio_pause = false;

    private AchievementsDialog achievementsDialog;

    private LinearLayout btn_pedir_ayuda;

    public char[] answer;

    private boolean pista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);
        if(!isOnline()) {
            IrSinInternet();
        }
        getInit();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Without extras, nivelActual and categoria keep their default of 0.
            nivelActual = bundle.getInt("nivel");
            categoria = bundle.getInt("categoria");
        }

        // The legacy Firebase client needs its Android context set before it is used.
        Firebase.setAndroidContext(this);

        juego_arriba.setVisibility(View.INVISIBLE);
        letras_arriba.setVisibility(View.INVISIBLE);
        letras_abajo.setVisibility(View.INVISIBLE);
        entre_letras.setVisibility(View.INVISIBLE);

        cl_flecha.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Until poder_pulsar is true, navigation is refused and the user gets a wait message
            // instead.
            if (poder_pulsar) {
                onBackPressed();
            } else {
                SoundPoolManager.Reproducir("clic_sonido");
                ToastEsperar();
            }
        });

        btn_perfil.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (poder_pulsar) {
                // Both players are paused before a dialog opens. The vinyl image and play button
                // are swapped back in so the visible state matches the paused audio.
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
                // Showing a DialogFragment that is already added throws, so a repeated open is
                // skipped.
                if (!profileDialog.isAdded()) {
                    profileDialog.show(manager, "ProfileDialog");
                }
            } else {
                ToastEsperar();
            }
        });

        // When the dialog reports it is done, it is removed by its tag. commitAllowingStateLoss
        // keeps the removal from throwing if the activity state has already been saved.
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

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

        shopDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            // Animates the coin counter over 2 s from the number currently displayed to the stored
            // balance, for example from 120 to 170. The cast requires the TextView text to be a
            // plain String.
            animar_monedas = ValueAnimator.ofInt(ConvertStringToInt.StringToInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
            animar_monedas.setDuration(2000);
            animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
            animar_monedas.start();
            // After the no-ads purchase, the banner is hidden and the interstitial reference is
            // dropped, so no interstitial can be shown afterwards.
            if (preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                adViewBanner.setVisibility(View.GONE);
                interstitialAd = null;
            }
        });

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

        // Banner and interstitial are created only when no-ads has not been bought. Rewarded ads
        // are always created because the player chooses to watch them.
        if (!preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
            createBannerAd();
            createInterstitialAd();
        }
        createRewardedAd();

        // Both lists change their item count between levels, so they are not declared fixed-size.
        choicesGridview.setHasFixedSize(false);
        answerGridview.setHasFixedSize(false);

        // A LayoutManager can be attached to only one RecyclerView. The second list therefore gets
        // its own identically configured instance.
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

        // categoria indexes into the remote-config JSON array. Malformed JSON, an out-of-range
        // index or a missing "nombre" or "slug" key ends onCreate with a RuntimeException.
        String Categories = FirebaseRemoteConfig.getInstance().getString("Categories");

        try {
            JSONArray jsonArray = new JSONArray(Categories);
            JSONObject jsonObject = jsonArray.getJSONObject(categoria);
            nombre_categoria = jsonObject.getString("nombre");
            slug_categoria = jsonObject.getString("slug");
            // The category count is kept so later steps know where the category list ends.
            numero_categorias = jsonArray.length();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ComprobarCompletado();

        // Only the "compra_realizada" key is handled. It closes the progress dialog, applies the
        // purchase and clears the "verificando_compra" flag so the purchase is not verified again.
        listener = (sharedPreferences, key) -> {
            switch (key) {
                case "compra_realizada":
                    progressDialog.dismiss();
                    SinAnunciosComprado();
                    editor.putBoolean("verificando_compra", false);
                    editor.apply();
                    break;
            }
        };
    }

    private void createBannerAd() {
        adViewBanner.setListener(this);
        adViewBanner.setVisibility(View.VISIBLE);
        adViewBanner.loadAd();
        adViewBanner.startAutoRefresh();
    }

    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(getString(R.string.applovin_interstitial), this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Retry with exponentially growing delays, capped at 64 seconds.
        retryAttempt++;
        // Worked delays: attempt 1 waits 2 s, attempt 3 waits 8 s, and attempt 6 or later waits 64
        // s. One counter serves every ad unit, so failures from different units add to the same
        // delay.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // Banner failures also reach this method because the banner uses this listener. They raise
        // retryAttempt, but no reload is posted for them here.
        if (adUnitId.equals(getString(R.string.applovin_interstitial))) {
            new Handler().postDelayed(() -> interstitialAd.loadAd(), delayMillis);
        }

        if (adUnitId.equals(getString(R.string.applovin_reward))) {
            new Handler().postDelayed(() -> rewardedAd.loadAd(), delayMillis);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_interstitial))) {
            // Uses the same dialog rule as onAdHidden, so a failed interstitial does not block
            // progress when no dialog is pending.
            if (dialogSinAnuncios == null && dialogValorar == null) {
                SiguienteNivel(nivelActual + 1);
            }
            interstitialAd.loadAd();
            Log.d("FALLOAPPLOVIN", "onDisplay:: Interstitial");
        }
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_reward))) {
            // A failed rewarded video grants nothing. The user is told, and a new ad is loaded.
            Toast.makeText(this, "Ha ocurrido un error al reproducir el vídeo bonificado. 😪", Toast.LENGTH_SHORT).show();
            rewardedAd.loadAd();
            Log.d("FALLOAPPLOVIN", "onDisplay:: Rewarded");
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_interstitial))) {
            // Advance to the next level only when neither dialog exists. If the no-ads dialog
            // exists and is still showing, the level is not advanced here. If only the rating
            // dialog exists, neither branch advances.
            if (dialogSinAnuncios == null && dialogValorar == null) {
                SiguienteNivel(nivelActual + 1);
            } else if (dialogSinAnuncios != null) {
                if (!dialogSinAnuncios.isShowing()) {
                    SiguienteNivel(nivelActual + 1);
                }
            }
            // Reload right after the interstitial closes so another one is ready for the next
            // level change.
            interstitialAd.loadAd();
            Log.d("FALLOAPPLOVIN", "Cerrar:: Interstitial");
        }
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_reward))) {
            rewardedAd.loadAd();
            Log.d("FALLOAPPLOVIN", "Cerrar:: Interstitial");
        }
    }

    void createRewardedAd() {
        // getInstance returns the shared rewarded instance for this unit id, so its listener is
        // replaced by this activity's.
        rewardedAd = MaxRewardedAd.getInstance(getString(R.string.applovin_reward), this);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Any successful load resets the shared counter. A loaded interstitial therefore also
        // shortens the next rewarded retry delay.
        retryAttempt = 0;
        if (Objects.equals(ad.getAdUnitId(), getString(R.string.applovin_interstitial))) {
            Log.d("FALLOAPPLOVIN", "onLoaded:: Interstitial");
        }

    }

}
