package com.cysavo.apps.adivinalarima;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.dialogs.AchievementsDialog;
import com.cysavo.apps.adivinalarima.dialogs.ConfigDialog;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.dialogs.RankingDialog;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {
    private int categoria, nivelActual, milisegundos_contador_nivel, monedas_completar_nivel, coronas_ganadas, monedas_pista_revelar_respuesta, monedas_pista_quitar_letras, monedas_pista_revelar_una_letra, n_clics_anuncios, n_clics_sin_anuncios, n_clics_valorar, nivel_de_volumen;
    private TextView txtCoronas, txtMonedas, numero_nivel, txtNumberProgress;
    private RecyclerView answerGridview, choicesGridview;
    private ConstraintLayout juego_arriba;
    private CountDownTimer CuentaAtras;
    private String respuesta_nivel, OriginalAnswer, mc_nivel, audio_nivel, video_nivel, logro;
    private AchievementsDialog achievementsDialog;
    private ConstraintLayout cl_juego, cl_completado;
    private SharedPreferences preferences;
    private final List<Integer> spacePosition = new ArrayList<>();
    private LinearLayout btn_settings, btn_perfil, btn_borrar, btn_ranking, btn_monedas, btn_pista, btn_pedir_ayuda, entre_letras, letras_abajo, letras_arriba, cl_flecha, cl_flecha_completado, cl_casa, cl_perfil;
    private String[] alphabet_character, niveles_completados;
    private ProgressDialog progressDialog, progressDialog2;
    private ProgressBar progressBarCircle;
    private LinearLayout progress1;
    private ImageView pause_music, play_music, questionImage;
    private GifImageView vinyl_gif;
    private ImageView vinyl_img;
    private MediaPlayer audioRima;
    private SharedPreferences.Editor editor;
    private ProfileDialog profileDialog;
    private RankingDialog rankingDialog;
    private FragmentManager manager;
    private boolean audio_pause = false;
    private MaxAdView adViewBanner;
    private MaxInterstitialAd interstitialAd;
    private ValueAnimator animar_monedas;
    private ConfigDialog configDialog;
    private GifImageView nc_gif_vinilo;
    private ImageView nc_btn_play, nc_btn_pause, nc_img_vinilo;
    private LinearLayout nc_multiplicar_monedas;

    private boolean poder_pulsar = false;
    private boolean nivel_completado = false;
    private String NivelesCompletados;
    private List<String> Completados;
    ArrayList<String> Niveles_Completados;
    ArrayList<String> Coronas_Ganadas;
    private ShopDialog shopDialog;

    // Get user ID
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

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

        String url = "https://game-backend.example/admin/json.php?moncon=" + monedas_a_sumar + "&monjug=" + monedas_a_sumar+"&nivx3=1";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}
        });

        editor.putInt(getString(R.string.db_us_multiplica_x3), multiplica_x3);
        editor.putInt(getString(R.string.db_us_monedas), monedas_nuevas);

        editor.apply();

        SoundPoolManager.Reproducir("sumar_monedas");
        animar_monedas = ValueAnimator.ofInt(monedas_antiguas, monedas_nuevas);
    }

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

    void ProgressDialog2(){
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog2.setCancelable(false);
        progressDialog2.setMessage(getString(R.string.verificando_compra));
        progressDialog2.show();
    }

    public void ComprobarCompletado(){
        NivelesCompletados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, null);

        if (NivelesCompletados != null) {
            niveles_completados = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, "").split(",");
            Completados = Arrays.asList(niveles_completados);
            Niveles_Completados = new ArrayList<>(Completados);

            String NivelesConSusCoronas = preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + categoria, "");
            List<String> NivelCoronas_String = Arrays.asList(NivelesConSusCoronas.split(","));
            Coronas_Ganadas = new ArrayList<>(NivelCoronas_String);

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

        if (CuentaAtras != null){
            CuentaAtras = null;
        }

        audio_pause = false;
        poder_pulsar = false;

        audio_nivel = "";
        respuesta_nivel = "";
        OriginalAnswer = "";
        mc_nivel = "";
        video_nivel = "";
        logro = "";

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
                txtNumberProgress.setText("0");
            }
        };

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
            JSONObject jsonObject = jsonArray.getJSONObject(nivelActual);

            audio_nivel = jsonObject.getString("audio");
            respuesta_nivel = jsonObject.getString("respuesta");
            mc_nivel = jsonObject.getString("mc");
            logro = jsonObject.getString("logro");
            video_nivel = jsonObject.getString("video");
            OriginalAnswer = respuesta_nivel;

            editor.putInt("numero_niveles_" + categoria, jsonArray.length());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (audio_nivel != null) {
            try {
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

                audioRima.setOnErrorListener((mp, what, extra) -> {
                    Toast.makeText(GameActivity.this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                    releaseAudioRima();
                    progressDialog.dismiss();
                    finish();

                    return false;
                });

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
                    vinyl_img.setVisibility(View.GONE);
                    vinyl_gif.setVisibility(View.VISIBLE);
                    play_music.setVisibility(View.GONE);
                    pause_music.setVisibility(View.VISIBLE);

                    // Gestiona el botón para pausar la reproducción
                    pause_music.setOnClickListener(view12 -> {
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
                CargarDatosNivel();
            }
        }

        CargarNivel();
    }

    void IrSinInternet(){
        Intent intent = new Intent(this, SinInternetActivity.class);
        //Borrar historial
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //Transición de escena
                    safedk_GameActivity_startActivity_9e0593fb207d3282288ca696188e02c0(this, intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                } else {
                    //Sin transición si la versión de Android es anterior a Android 5.0 Lollipop
                    safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, intent);
                }
    }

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
        SoundPoolManager.Instanciar(this);
        profileDialog = ProfileDialog.newInstance();
        btn_perfil = findViewById(R.id.cl_usuario);
        btn_ranking = findViewById(R.id.layCrowns);
        rankingDialog = RankingDialog.newInstance();

        //FIREBASE Remote Config
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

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
}
