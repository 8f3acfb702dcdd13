/*
 * A full-screen shop dialog that shows coin packs for purchase and gives one-time coin rewards for
 * opening three promoted games, rating the app, sharing it, opening two social links and watching
 * a rewarded video that then has a cooldown. The coin balance lives in the default
 * SharedPreferences, and every reward also writes "monedas_anteriores" and "monedas_nuevas" so
 * that SumarMonedas can later animate the counter from the old total to the new one. A signed-in
 * user's total is also written to Firebase Realtime Database, and each earned amount is reported
 * by an HTTP GET. Amounts, the games list and the video cooldown come from Firebase Remote Config.
 * onAttach must supply the context before onCreateView runs, getInit must fill the preferences
 * before the ad is created, and onDismiss tears down every listener, timer and pending callback.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.ShopManager;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the listener of the rewarded ad, so the ad callbacks below run on this same
 * object and share its fields and preferences with the click handlers.
 */
public class ShopDialog extends DialogFragment implements MaxRewardedAdListener {

    /**
     * The listener stored here is called once from onDismiss, before the fields are cleared;
     * passing null means no one is told when the shop closes.
     */
    public void setMyCustomListener(CustomListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With STYLE_NO_TITLE and the full_screen_dialog theme the dialog has no title bar, and
        // onCreateDialog reads this theme back through getTheme().
        setStyle(STYLE_NO_TITLE, R.style.full_screen_dialog);
    }


    /**
     * The factory passes no arguments, so all state is built in onCreateView from preferences and
     * Remote Config.
     */
    public static ShopDialog newInstance() {
        return new ShopDialog();
    }

    /**
     * The handler is created in getInit on the thread that runs onCreateView and carries every
     * delayed reward, hide and price poll, so clearing it in onDismiss cancels all of them
     * together.
     */
    private Handler handler;
    /**
     * The editor is created once in getInit and shared by every reward path; each path calls
     * apply() after its puts.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private StrictMode.ThreadPolicy policy;
    private MaxRewardedAd rewardedAd;
    /**
     * One timestamp is shared by every button, so a tap on any button within 250 ms of an accepted
     * tap on any other is ignored.
     */
    private long mLastClickTime;
    private Intent goToMarket;
    /**
     * The count of load failures in a row, used for the backoff in onAdLoadFailed and reset to 0
     * by onAdLoaded.
     */
    private int retryAttempt;
    private Uri uri;
    private Uri uri2;
    private LinearLayout btn_close;
    private ConstraintLayout btn_instagram;
    private ConstraintLayout btn_juego_1;
    private ConstraintLayout btn_juego_2;
    private ConstraintLayout btn_juego_3;
    private ConstraintLayout btn_pack_0;
    private ConstraintLayout btn_pack_1;
    private ConstraintLayout btn_pack_2;
    private ConstraintLayout btn_pack_3;
    private ConstraintLayout btn_pack_4;
    private ConstraintLayout btn_tiktok;
    private ConstraintLayout btn_valorar;
    private ConstraintLayout btn_video;
    private ConstraintLayout btn_whatsapp;
    private ConstraintLayout cl_top;
    private ImageView imagen_juego_1;
    private ImageView imagen_juego_2;
    private ImageView imagen_juego_3;
    private Intent goToMarket2;
    private Intent goToInstagram;
    private Intent goToTikTok;
    /**
     * This listener is registered in onResume and removed in onDismiss; it reacts only to writes
     * of the "compra_realizada" key.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private TextView mone_j1;
    private TextView mone_j2;
    private TextView mone_j3;
    private TextView texto_juego_1;
    private TextView texto_juego_2;
    private TextView texto_juego_3;
    private ValueAnimator animar_monedas;
    private View v;
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach and used by onCreateView, createRewardedAd and the toasts; it is null after
     * onDismiss.
     */
    private Context fragmentContext;
    private String imgBitmapPath;
    private Uri imgBitmapUri;
    private Bitmap imgBitmap;
    private TextView monedas_vi;
    private TextView monedas_val;
    private TextView monedas_what;
    private TextView monedas_insta;
    private TextView monedas_tik;
    /**
     * Only one cooldown countdown is kept: a new one always cancels the old one first, so two
     * timers never write to the counter text at once.
     */
    private CountDownTimer cdt;
    /**
     * These two fields are shared by the rating, share, social, video and SumarMonedas paths, so
     * the last writer wins; the game buttons use locals of the same names instead.
     */
    private int monedas_ahora;
    private int monedas_antes;
    private int monedas_juego_1;
    private int monedas_juego_2;
    private int monedas_juego_3;
    private int monedas_video_tienda;
    private int monedas_valorar;
    private int monedas_instagram;
    private int monedas_tiktok;
    private int monedas_whatsapp;
    private FirebaseUser user;
    private LinearLayout esperar;
    private LinearLayout monedas_video;
    private TextView contador_minutos;
    /**
     * The moment at which the next rewarded video may load, stored as epoch millis under
     * "proximo_video".
     */
    private Date fechasalida;

    private TextView nombre_pack_0;
    private String nombre_0;
    private TextView precio_pack_0;
    private String precio_0;
    private TextView descripcion_pack_0;
    private String descripcion_0;
    private TextView nombre_pack_1;
    private String nombre_1;
    private TextView precio_pack_1;
    private String precio_1;
    private TextView nombre_pack_2;
    private String nombre_2;
    private TextView precio_pack_2;
    private String precio_2;
    private TextView nombre_pack_3;
    private String nombre_3;
    private TextView precio_pack_3;
    private String precio_3;
    private TextView nombre_pack_4;
    private String nombre_4;
    private TextView precio_pack_4;
    private String precio_4;

    private String mj1;
    private String mj2;
    private String mj3;
    private String mv;
    private String mva;
    private String mw;
    private String mi;
    private String mt;

    private ConstraintSet constraintSet;
    private ConstraintLayout.LayoutParams nn;
    private Calendar calendar;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.popup_shop, container);
        // The signed-in user is read once here; signing in or out while the shop is open is not
        // seen, and database writes are skipped whenever this is null.
        user = FirebaseAuth.getInstance().getCurrentUser();
        // getInit has to run first, because createRewardedAd and every preference read below need
        // the preferences and handler it creates.
        getInit();
        createRewardedAd();

        // This lifts StrictMode checks on the calling thread, so disk or network work on the main
        // thread is not flagged, and the policy stays in force after the dialog closes.
        policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        btn_close = v.findViewById(R.id.btn_close);
        btn_tiktok = v.findViewById(R.id.btn_tiktok);
        btn_instagram = v.findViewById(R.id.btn_instagram);
        btn_whatsapp = v.findViewById(R.id.btn_whatsapp);
        btn_valorar = v.findViewById(R.id.btn_valorar);
        btn_video = v.findViewById(R.id.btn_video);
        esperar = v.findViewById(R.id.esperar);
        contador_minutos = v.findViewById(R.id.contador);
        monedas_video = v.findViewById(R.id.monedas_video);

        // The spinner is built here but is only ever dismissed, by the purchase listener below.
        progressDialog = new ProgressDialog(fragmentContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(fragmentContext.getString(R.string.verificando_compra));
        // When a purchase flow writes "compra_realizada", the spinner is closed, SumarMonedas
        // animates any gain already stored as before/after totals, and "verificando_compra" is
        // reset to false.
        listener  = (sharedPreferences, key) -> {
            if (key != null && key.equals("compra_realizada")) {
                progressDialog.dismiss();
                SumarMonedas();
                editor.putBoolean("verificando_compra", false);
                editor.apply();
                editor.commit();
            }
        };

        btn_juego_1 = v.findViewById(R.id.btn_juego_1);
        btn_juego_2 = v.findViewById(R.id.btn_juego_2);
        btn_juego_3 = v.findViewById(R.id.btn_juego_3);
        imagen_juego_1 = v.findViewById(R.id.img_juego_1);
        imagen_juego_2 = v.findViewById(R.id.img_juego_2);
        imagen_juego_3 = v.findViewById(R.id.img_juego_3);
        texto_juego_1 = v.findViewById(R.id.texto_juego_1);
        texto_juego_2 = v.findViewById(R.id.texto_juego_2);
        texto_juego_3 = v.findViewById(R.id.texto_juego_3);

        // A null "precio_0" means the price strings are not stored yet: ShopManager.Instanciar is
        // called and setPrices then checks again every second until the key appears.
        if (preferences.getString("precio_0",null) == null) {
            ShopManager.Instanciar(fragmentContext, requireActivity());
            handler.postDelayed(this::setPrices, 1000);
        }


        btn_pack_0 = v.findViewById(R.id.btn_pack_0);
        cl_top = v.findViewById(R.id.cl_top);
        // The hard-coded texts are used only when no name is stored; prices fall back to an empty
        // string, so a pack shows no price until setPrices fills it.
        nombre_0 = preferences.getString("nombre_0", "PACK PREMIUM");
        nombre_pack_0 = v.findViewById(R.id.txt_pack_0);
        nombre_pack_0.setText(nombre_0);
        precio_pack_0 = v.findViewById(R.id.precio_pack_0);
        precio_0 = preferences.getString("precio_0","");
        precio_pack_0.setText(precio_0);
        descripcion_pack_0 = v.findViewById(R.id.descripcion_pack_0);
        descripcion_0 = preferences.getString("descripcion_0", "SIN ANUNCIOS + 2.000 MONEDAS");
        descripcion_pack_0.setText(descripcion_0);
        btn_pack_0.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            // The click sound plays before the 250 ms check here, so even an ignored double tap is
            // heard.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();


            // The purchase outcome is not returned here; the dialog reacts to it only through the
            // listener on the "compra_realizada" key.
            ShopManager.lanzarCompra("pack_0",requireActivity());
        });

        btn_pack_1 = v.findViewById(R.id.btn_pack_1);
        nombre_pack_1 = v.findViewById(R.id.txt_pack_1);
        nombre_1 = preferences.getString("nombre_1", "500 MONEDAS");
        nombre_pack_1.setText(nombre_1);
        precio_pack_1 = v.findViewById(R.id.precio_pack_1);
        precio_1 = preferences.getString("precio_1","");
        precio_pack_1.setText(precio_1);
        btn_pack_1.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            ShopManager.lanzarCompra("pack_1",requireActivity());
        });

        btn_pack_2 = v.findViewById(R.id.btn_pack_2);
        nombre_pack_2 = v.findViewById(R.id.txt_pack_2);
        nombre_2 = preferences.getString("nombre_2", "3.000 MONEDAS");
        nombre_pack_2.setText(nombre_2);
        precio_pack_2 = v.findViewById(R.id.precio_pack_2);
        precio_2 = preferences.getString("precio_2", "");
        precio_pack_2.setText(precio_2);
        btn_pack_2.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            ShopManager.lanzarCompra("pack_2",requireActivity());
        });

        btn_pack_3 = v.findViewById(R.id.btn_pack_3);
        nombre_pack_3 = v.findViewById(R.id.txt_pack_3);
        nombre_3 = preferences.getString("nombre_3", "15.000 MONEDAS");
        nombre_pack_3.setText(nombre_3);
        precio_pack_3 = v.findViewById(R.id.precio_pack_3);
        precio_3 = preferences.getString("precio_3","");
        precio_pack_3.setText(precio_3);
        btn_pack_3.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            ShopManager.lanzarCompra("pack_3",requireActivity());
        });

        btn_pack_4 = v.findViewById(R.id.btn_pack_4);
        nombre_pack_4 = v.findViewById(R.id.txt_pack_4);
        nombre_4 = preferences.getString("nombre_4", "35.000 MONEDAS");
        nombre_pack_4.setText(nombre_4);
        precio_pack_4 = v.findViewById(R.id.precio_pack_4);
        precio_4 = preferences.getString("precio_4","");
        precio_pack_4.setText(precio_4);
        btn_pack_4.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            ShopManager.lanzarCompra("pack_4",requireActivity());
        });

        //JSON DE GAMES
        String json = FirebaseRemoteConfig.getInstance().getString("Games");
        // The three lists stay the same length, because a game is added only after all three of
        // its fields are read without error.
        ArrayList<String> nombres = new ArrayList<>();
        ArrayList<String> imagenes = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        try {
            // Remote Config gives "Games" as a JSON array of objects with "nombre", "imagen" and
            // "url"; a bad array or a missing field throws and stops the loop, keeping only the
            // games read so far.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String nombre = jsonObject.getString("nombre");
                String imagen = jsonObject.getString("imagen");
                String url = jsonObject.getString("url");
                nombres.add(nombre);
                imagenes.add(imagen);
                urls.add(url);
            }
        } catch (JSONException e) {
            // The error is only logged, and the size check below then decides what is shown.
            e.printStackTrace();
        }

        // Only exactly three games fill the three slots; with two or four entries, for example,
        // all three game buttons are hidden.
        if (nombres.size() == 3){
            //cargamos las imagenes y los nombres de los 3 juegos desde el json de firebase
            Glide.with(fragmentContext).asBitmap()
                    .load(Uri.parse(imagenes.get(0)))
                    .dontAnimate()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .into(imagen_juego_1);
            Glide.with(fragmentContext).asBitmap()
                    .load(Uri.parse(imagenes.get(1)))
                    .dontAnimate()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .into(imagen_juego_2);
            Glide.with(fragmentContext).asBitmap()
                    .load(Uri.parse(imagenes.get(2)))
                    .dontAnimate()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .into(imagen_juego_3);
            texto_juego_1.setText(nombres.get(0));
            mone_j1 = v.findViewById(R.id.monedasj1);
            // Remote Config gives a long, which is cast to int for the coin maths below.
            monedas_juego_1 = (int) FirebaseRemoteConfig.getInstance().getLong("coins_game_1");
            // The "###" placeholder in the label text is replaced by the amount, so an amount of
            // 200 shows the label with 200 in that spot.
            mj1 = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_juego_1));
            mone_j1.setText(mj1);
            texto_juego_2.setText(nombres.get(1));
            mone_j2 = v.findViewById(R.id.monedasj2);
            monedas_juego_2 = (int) FirebaseRemoteConfig.getInstance().getLong("coins_game_2");
            mj2 = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_juego_2));
            mone_j2.setText(mj2);
            texto_juego_3.setText(nombres.get(2));
            mone_j3 = v.findViewById(R.id.monedasj3);
            monedas_juego_3 = (int) FirebaseRemoteConfig.getInstance().getLong("coins_game_3");
            mj3 = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_juego_3));
            mone_j3.setText(mj3);
            // The "already claimed" flag is keyed by the game name with spaces turned to
            // underscores, so "Mi Juego" is stored as "Mi_Juego"; renaming a game in Remote Config
            // makes it claimable again.
            if (preferences.getBoolean(String.valueOf(nombres.get(0)).replace(" ","_"), false)){
                btn_juego_1.setOnClickListener(null);
                btn_juego_1.setVisibility(View.GONE);
            }else{
                btn_juego_1.setOnClickListener(view -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();


                    // The reward is written one second after the tap, while the opened page is
                    // usually in front, so onResume can animate the gain when the user returns;
                    // onDismiss removes a reward still waiting in this delay.
                    handler.postDelayed(() -> {
                        int monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                        // The balance is re-read when the runnable fires rather than at tap time,
                        // so with 500 stored and 100 for the game the new total is 600.
                        int nuevas = monedas_antes + monedas_juego_1;
                        if (user != null) {
                            // The database receives the whole new total, not the amount just
                            // earned.
                            MonedasDB(nuevas);
                        }
                        MonedasConseguidasAdmin(monedas_juego_1);
                        // Setting this flag makes the button hide itself the next time the shop
                        // opens.
                        editor.putBoolean(nombres.get(0).replace(" ","_"), true);
                        editor.putInt(getString(R.string.db_us_monedas), nuevas);
                        // The before/after pair is what SumarMonedas animates between; it then
                        // sets both to the same value so the gain is not shown twice.
                        editor.putInt("monedas_anteriores", monedas_antes);
                        editor.putInt("monedas_nuevas", nuevas);
                        editor.apply();
                    }, 1000);
                    // The game's link is opened with ACTION_VIEW, so the system picks the app that
                    // handles it.
                    uri = Uri.parse(urls.get(0));
                    goToMarket2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket2);
                    // The listener is removed at once so a second tap cannot post a second reward,
                    // and the button is hidden three seconds later.
                    btn_juego_1.setOnClickListener(null);
                    handler.postDelayed(() -> btn_juego_1.setVisibility(View.GONE), 3000);
                });
            }

            if (preferences.getBoolean(nombres.get(1).replace(" ","_"), false)){
                btn_juego_2.setOnClickListener(null);
                btn_juego_2.setVisibility(View.GONE);
            }else {
                btn_juego_2.setOnClickListener(view -> {
                    // Unlike the first game button, this one checks the 250 ms window before
                    // playing the sound, so an ignored tap is silent.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SoundPoolManager.Reproducir("clic_sonido");
                    handler.postDelayed(() -> {
                        int monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                        int nuevas = monedas_antes + monedas_juego_2;
                        if (user != null) {
                            MonedasDB(nuevas);
                        }
                        MonedasConseguidasAdmin(monedas_juego_2);
                        editor.putBoolean(nombres.get(1).replace(" ","_"), true);
                        editor.putInt(getString(R.string.db_us_monedas), nuevas);
                        editor.putInt("monedas_anteriores", monedas_antes);
                        editor.putInt("monedas_nuevas", nuevas);
                        editor.apply();
                    }, 1000);
                    uri = Uri.parse(urls.get(1));
                    goToMarket2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket2);
                    btn_juego_2.setOnClickListener(null);
                    handler.postDelayed(() -> btn_juego_2.setVisibility(View.GONE), 3000);
                });
            }
            if (preferences.getBoolean(nombres.get(2).replace(" ","_"), false)) {
                btn_juego_3.setOnClickListener(null);
                btn_juego_3.setVisibility(View.GONE);
            }else{
                btn_juego_3.setOnClickListener(view -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SoundPoolManager.Reproducir("clic_sonido");
                    handler.postDelayed(() -> {
                        int monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                        int nuevas = monedas_antes + monedas_juego_3;
                        if (user != null) {
                            MonedasDB(nuevas);
                        }
                        MonedasConseguidasAdmin(monedas_juego_3);
                        editor.putBoolean(nombres.get(2).replace(" ","_"), true);
                        editor.putInt(getString(R.string.db_us_monedas), nuevas);
                        editor.putInt("monedas_anteriores", monedas_antes);
                        editor.putInt("monedas_nuevas", nuevas);
                        editor.apply();
                    }, 1000);
                    uri = Uri.parse(urls.get(2));
                    goToMarket2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket2);
                    btn_juego_3.setOnClickListener(null);
                    handler.postDelayed(() -> btn_juego_3.setVisibility(View.GONE), 3000);
                });
            }
        } else {
            // Without the three games from Remote Config their buttons have nothing to show or open.
            btn_juego_1.setVisibility(View.GONE);
            btn_juego_2.setVisibility(View.GONE);
            btn_juego_3.setVisibility(View.GONE);
        }

        TextView top_monedas = v.findViewById(R.id.top_monedas);
        // The starting total is shown at once; the animated count-up happens later, in
        // SumarMonedas.
        top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas),0)));

        btn_close.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // Allowing state loss lets the dialog close even after the activity has saved its
            // state.
            dismissAllowingStateLoss();
        });

        monedas_vi = v.findViewById(R.id.video_200);
        // The video label is always filled in, but the video button only gets its show-ad click
        // from onAdLoaded or onResume.
        monedas_video_tienda = (int) FirebaseRemoteConfig.getInstance().getLong("coins_video");
        mv = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_video_tienda));
        monedas_vi.setText(mv);

        // The rating offer is one-time: once the "valorar" flag is set, the button is hidden each
        // time the shop opens.
        if (preferences.getBoolean("valorar", false)){
            btn_valorar.setOnClickListener(null);
            btn_valorar.setVisibility(View.GONE);
        }else {
            monedas_val = v.findViewById(R.id.valorar_200);
            monedas_valorar = (int) FirebaseRemoteConfig.getInstance().getLong("coins_rate");
            mva = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_valorar));
            monedas_val.setText(mva);
            btn_valorar.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");

                handler.postDelayed(() -> {
                    // These lines write the shared fields, so a reward runnable from another
                    // button firing at the same moment would share them.
                    monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                    monedas_ahora = monedas_antes + monedas_valorar;
                    if (user != null) {
                        MonedasDB(monedas_ahora);
                    }
                    MonedasConseguidasAdmin(monedas_valorar);
                    editor.putBoolean("valorar", true);
                    editor.putInt(getString(R.string.db_us_monedas), monedas_ahora);
                    editor.putInt("monedas_anteriores", monedas_antes);
                    editor.putInt("monedas_nuevas", monedas_ahora);
                    editor.apply();
                }, 1000);

                // The market scheme is tried first; when no app can handle it, the catch below
                // opens the same store page over https.
                uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e1) {
                    uri2 = Uri.parse("https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName());
                    goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
                    startActivity(goToMarket2);
                }

                btn_valorar.setOnClickListener(null);
                handler.postDelayed(() -> btn_valorar.setVisibility(View.GONE), 3000);
            });
        }

        if (preferences.getBoolean("whatsapp", false)){
            btn_whatsapp.setOnClickListener(null);
            btn_whatsapp.setVisibility(View.GONE);
        }else {
            monedas_what = v.findViewById(R.id.whatsapp_200);
            monedas_whatsapp = (int) FirebaseRemoteConfig.getInstance().getLong("coins_whatsapp");
            mw = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_whatsapp));
            monedas_what.setText(mw);
            btn_whatsapp.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                handler.postDelayed(() -> {
                    monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                    monedas_ahora = monedas_antes + monedas_whatsapp;
                    if (user != null) {
                        MonedasDB(monedas_ahora);
                    }
                    MonedasConseguidasAdmin(monedas_whatsapp);
                    editor.putBoolean("whatsapp", true);
                    editor.putInt(getString(R.string.db_us_monedas), monedas_ahora);
                    editor.putInt("monedas_anteriores", monedas_antes);
                    editor.putInt("monedas_nuevas", monedas_ahora);
                    editor.apply();
                }, 1000);


                String shareText = getString(R.string.text_whatsapp);
                String shareUrl = "https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName();
                // The app drawable is decoded and placed in the media store, so the share can
                // attach it as an image URI.
                imgBitmap = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_google_play);
                imgBitmapPath = MediaStore.Images.Media.insertImage(requireActivity().getContentResolver(), imgBitmap, getString(R.string.app_name), null);
                // insertImage gives null when the media store refuses the picture: the text goes alone.
                imgBitmapUri = imgBitmapPath == null ? null : Uri.parse(imgBitmapPath);

                // The send intent is limited to the WhatsApp package, and the chooser around it
                // shows only that target.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_TEXT, shareText + shareUrl);
                share.putExtra(Intent.EXTRA_STREAM, imgBitmapUri);
                // This second setType replaces "text/plain", so the intent goes out as
                // "image/jpeg" carrying both the text and the image.
                share.setType("image/jpeg");
                // The read grant lets the receiving app open the media-store image behind the
                // stream URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                try {
                    // The reward runnable is already posted, so the coins are granted whether or
                    // not the share screen opens.
                    this.startActivity(Intent.createChooser(share, "Compartir con"));
                } catch (ActivityNotFoundException e){
                    // This catch shows a toast instead of crashing when no app can take the share.
                    Toast.makeText(requireActivity(), "No tienes WhatsApp instalado en tu dispositivo.", Toast.LENGTH_SHORT).show();
                }

                btn_whatsapp.setOnClickListener(null);
                handler.postDelayed(() -> btn_whatsapp.setVisibility(View.GONE), 3000);
            });
        }


        if (preferences.getBoolean("instagram", false)){
            btn_instagram.setOnClickListener(null);
            btn_instagram.setVisibility(View.GONE);
        }else {
            monedas_insta = v.findViewById(R.id.instagram_200);
            // Each social button reads its own Remote Config amount and sets its own flag key, but
            // the reward steps are the same as for rating.
            monedas_instagram = (int) FirebaseRemoteConfig.getInstance().getLong("coins_instagram");
            mi = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_instagram));
            monedas_insta.setText(mi);
            btn_instagram.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                handler.postDelayed(() -> {
                    monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                    monedas_ahora = monedas_antes + monedas_instagram;
                    if (user != null) {
                        MonedasDB(monedas_ahora);
                    }
                    MonedasConseguidasAdmin(monedas_instagram);
                    editor.putBoolean("instagram", true);
                    editor.putInt(getString(R.string.db_us_monedas), monedas_ahora);
                    editor.putInt("monedas_anteriores", monedas_antes);
                    editor.putInt("monedas_nuevas", monedas_ahora);
                    editor.apply();
                }, 1000);
                // The link comes from a string resource, so changing the target needs only a
                // resource edit.
                uri = Uri.parse(getString(R.string.instagram));
                goToInstagram = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToInstagram);
                btn_instagram.setOnClickListener(null);
                handler.postDelayed(() -> btn_instagram.setVisibility(View.GONE), 3000);
            });
        }

        if (preferences.getBoolean("tiktok", false)){
            btn_tiktok.setOnClickListener(null);
            btn_tiktok.setVisibility(View.GONE);
        }else {
            monedas_tik = v.findViewById(R.id.tiktok_200);
            // The TikTok amount is read here and used later by the delayed runnable, so it holds
            // the value from when the shop opened.
            monedas_tiktok = (int) FirebaseRemoteConfig.getInstance().getLong("coins_tiktok");
            mt = getString(R.string.xxx_monedas).replace("###", String.valueOf(monedas_tiktok));
            monedas_tik.setText(mt);
            btn_tiktok.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                handler.postDelayed(() -> {
                    monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
                    monedas_ahora = monedas_antes + monedas_tiktok;
                    if (user != null) {
                        MonedasDB(monedas_ahora);
                    }
                    MonedasConseguidasAdmin(monedas_tiktok);
                    editor.putBoolean("tiktok", true);
                    editor.putInt(getString(R.string.db_us_monedas), monedas_ahora);
                    editor.putInt("monedas_anteriores", monedas_antes);
                    editor.putInt("monedas_nuevas", monedas_ahora);
                    editor.apply();
                }, 1000);
                uri = Uri.parse(getString(R.string.tiktok));
                goToTikTok = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToTikTok);
                btn_tiktok.setOnClickListener(null);
                handler.postDelayed(() -> btn_tiktok.setVisibility(View.GONE), 3000);
            });
        }

        return v;
    }

    private void createRewardedAd() {
        // The host context is cast to Activity, so the dialog must be attached to an Activity; the
        // same ad-unit instance is handed back on later calls.
        rewardedAd = MaxRewardedAd.getInstance(fragmentContext.getString(R.string.applovin_reward), (Activity) fragmentContext);
        rewardedAd.setListener(this);
        Date hoy = new Date();
        // A load is asked for only after the cooldown has passed; 0, the default, stands for
        // "never watched" and always passes.
        if (preferences.getLong("proximo_video", 0) <  hoy.getTime()) {
            rewardedAd.loadAd();
        }

    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // The show-ad click is attached only once an ad is loaded; until then the button has no
        // listener or the "loading" toast one.
        btn_video.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // isReady is checked again at tap time, because a loaded ad can stop being ready
            // before the tap.
            if ( rewardedAd.isReady() ){
                rewardedAd.showAd();
            }
        });

        // A good load resets the backoff, so the next failure starts again from a 2-second wait.
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {

        // reintento con espera exponencial (máximo 64 segundos)
        retryAttempt++;
        // The wait doubles with each failure and stops growing at the sixth: 1 → 2 s, 3 → 8 s, 6 →
        // 64 s, 9 → 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        // The cooldown is checked again when the retry runs, since a reward may have started a
        // cooldown during the wait.
        handler.postDelayed(() -> {
            Date hoy = new Date();
            if (preferences.getLong("proximo_video", 0) <  hoy.getTime()) {
                rewardedAd.loadAd();
            }

        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
        // A failed showing grants nothing and loads a new ad, but only if no cooldown is running.
        SoundPoolManager.Reproducir("clic_sonido");

        Date hoy = new Date();
        if (preferences.getLong("proximo_video", 0) <  hoy.getTime()) {
            rewardedAd.loadAd();
        }

    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {
        // This animates whatever before/after totals the reward callback stored; if nothing was
        // rewarded the two are equal and nothing moves.
        SumarMonedas();

        Date fecha_ahora = new Date();
        // A stored time in the future means a cooldown is running: the button loses its click and
        // the countdown takes the place of the coin label.
        if (preferences.getLong("proximo_video", 0) != 0 && preferences.getLong("proximo_video", 0) > fecha_ahora.getTime()){
            btn_video.setOnClickListener(null);
            monedas_video.setVisibility(View.INVISIBLE);
            esperar.setVisibility(View.VISIBLE);
            if (cdt != null) {
                cdt.cancel();
            }
            // The timer runs for the time left, e.g. 30 minutes from the stored time is 1,800,000
            // ms, and ticks once a second.
            cdt = new CountDownTimer(preferences.getLong("proximo_video", 0) - fecha_ahora.getTime(), 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // The minutes are not wrapped at 60: 125,000 ms shows "02:05" and 3,900,000 ms
                    // shows "65:00".
                    String contador = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                    contador_minutos.setText(contador);
                }
                @Override
                public void onFinish() {
                    monedas_video.setVisibility(View.VISIBLE);
                    esperar.setVisibility(View.INVISIBLE);
                    // When the countdown ends only a "loading" toast is attached; the show-ad
                    // click comes back only through onAdLoaded.
                    btn_video.setOnClickListener(v -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        Toast.makeText(fragmentContext, "⌛ El vídeo bonificado se está cargando...  Por favor, inténtalo de nuevo en 5 segundos...", Toast.LENGTH_SHORT).show();
                    });
                }
            }.start();

        }else {
            btn_video.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                Toast.makeText(fragmentContext, "⌛ El vídeo bonificado se está cargando...  Por favor, inténtalo de nuevo en 5 segundos...", Toast.LENGTH_SHORT).show();
            });
        }

        // During a cooldown no ad is loaded here, and once it has passed a new one is asked for at
        // once.
        if (preferences.getLong("proximo_video", 0) <  fecha_ahora.getTime()) {
            rewardedAd.loadAd();
        }
    }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {

        // The amount is read again from Remote Config at reward time, so the granted value can
        // differ from the label shown when the shop opened.
        monedas_video_tienda = (int) FirebaseRemoteConfig.getInstance().getLong("coins_video");
        monedas_antes = preferences.getInt(getString(R.string.db_us_monedas), 0);
        monedas_ahora = monedas_antes + monedas_video_tienda;
        if (user != null) {
            MonedasDB(monedas_ahora);
        }
        MonedasConseguidasAdmin(monedas_video_tienda);

        Date fecha_ahora = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(fecha_ahora);
        // The cooldown length is a Remote Config minute count, e.g. 30 gives an epoch time 30
        // minutes after now.
        calendar.add(Calendar.MINUTE, (int) FirebaseRemoteConfig.getInstance().getLong("minutes_wait_shop"));
        fechasalida = calendar.getTime();
        // Storing the end time lets onResume and onAdHidden rebuild the countdown after the dialog
        // is paused or opened again.
        editor.putLong("proximo_video", fechasalida.getTime());
        editor.putInt(getString(R.string.db_us_monedas), monedas_ahora);
        editor.putInt("monedas_anteriores", monedas_antes);
        editor.putInt("monedas_nuevas", monedas_ahora);
        editor.apply();

    }

    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd) {

    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd) {

    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {

    }

    void getInit() {

        // Resetting to 0 means the first tap always passes the 250 ms check, since elapsed real
        // time is far past that.
        mLastClickTime = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(fragmentContext);
        editor = preferences.edit();
        // A no-argument Handler is tied to the calling thread's looper; called from onCreateView
        // it posts to the main thread, which is where the views are touched.
        handler = new Handler();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered on every resume but removed only in onDismiss, so it stays
        // active while the dialog is paused.
        preferences.registerOnSharedPreferenceChangeListener(listener);

        // When the user comes back from an opened link after the one-second reward has run, this
        // call animates that gain.
        SumarMonedas();

        // With ads removed, the top block is hidden and the pack list is re-pinned so no gap is
        // left where it was.
        if(preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
            cl_top.setVisibility(View.GONE);
            constraintSet = new ConstraintSet();
            constraintSet.clone(btn_pack_1);
            // The txt_tienda view's top is tied to btn_pack_2's bottom with a 20-pixel margin,
            // inside the constraint set cloned from btn_pack_1.
            constraintSet.connect(R.id.txt_tienda, ConstraintSet.TOP,
                    R.id.btn_pack_2, ConstraintSet.BOTTOM, 20);
            constraintSet.applyTo(btn_pack_1);
            nn = (ConstraintLayout.LayoutParams) btn_pack_1.getLayoutParams();
            nn.topMargin = 20;
            btn_pack_1.setLayoutParams(nn);
        }

        Date fecha_ahora = new Date();
        // This repeats the cooldown branch of onAdHidden, so reopening the shop during a cooldown
        // shows the same countdown.
        if (preferences.getLong("proximo_video", 0) != 0 && preferences.getLong("proximo_video", 0) > fecha_ahora.getTime()){
            btn_video.setOnClickListener(null);
            monedas_video.setVisibility(View.INVISIBLE);
            esperar.setVisibility(View.VISIBLE);
            if (cdt != null) {
                cdt.cancel();
            }
            cdt = new CountDownTimer(preferences.getLong("proximo_video", 0) - fecha_ahora.getTime(), 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String contador = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                    contador_minutos.setText(contador);
                }

                @Override
                public void onFinish() {
                    monedas_video.setVisibility(View.VISIBLE);
                    esperar.setVisibility(View.INVISIBLE);
                    btn_video.setOnClickListener(v -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        Toast.makeText(fragmentContext, "⌛ El vídeo bonificado se está cargando...  Por favor, inténtalo de nuevo en 5 segundos...", Toast.LENGTH_SHORT).show();
                    });

                }
            }.start();

        }else if (rewardedAd.isReady()) {
            // A video loaded before the pause keeps its show-ad click: no new load event brings it back.
            onAdLoaded(null);
        }else {
            btn_video.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                Toast.makeText(fragmentContext, "⌛ El vídeo bonificado se está cargando...  Por favor, inténtalo de nuevo en 5 segundos...", Toast.LENGTH_SHORT).show();
            });
        }

    }

    /**
     * The prices are copied from preferences to the five labels; an absent price shows as empty.
     */
    void setPrices() {
        precio_0 = preferences.getString("precio_0","");
        precio_pack_0.setText(precio_0);
        precio_1 = preferences.getString("precio_1","");
        precio_pack_1.setText(precio_1);
        precio_2 = preferences.getString("precio_2","");
        precio_pack_2.setText(precio_2);
        precio_3 = preferences.getString("precio_3","");
        precio_pack_3.setText(precio_3);
        precio_4 = preferences.getString("precio_4","");
        precio_pack_4.setText(precio_4);

        // The poll keeps itself going: while "precio_0" is missing it calls ShopManager.Instanciar
        // again and schedules another check one second later; onDismiss stops it by clearing the
        // handler.
        if (preferences.getString("precio_0",null) == null) {
            ShopManager.Instanciar(fragmentContext, requireActivity());
            handler.postDelayed(this::setPrices, 1000);
        }

    }

    /**
     * The counter is animated from the last shown total to the new one; the two stored keys are
     * the only link between a reward being granted and it being shown.
     */
    private void SumarMonedas(){

        monedas_antes = preferences.getInt("monedas_anteriores", 0);
        monedas_ahora = preferences.getInt("monedas_nuevas", 0);

        TextView top_monedas = v.findViewById(R.id.top_monedas);

        // Only a rise animates; an equal or lower new total leaves the counter as it is.
        if (monedas_ahora > monedas_antes) {
            SoundPoolManager.Reproducir("sumar_monedas");
            // With 100 before and 300 after, the label counts from 100 up to 300 over two seconds.
            ValueAnimator animacion = ValueAnimator.ofInt(monedas_antes,monedas_ahora);
            animacion.setDuration(2000);
            animacion.addUpdateListener(animation -> top_monedas.setText(String.valueOf(animation.getAnimatedValue())));
            animacion.start();

            // Both keys are set to the new total at once, so a later resume or purchase notice
            // finds them equal and does not replay the gain.
            editor.putInt("monedas_anteriores", monedas_ahora);
            editor.putInt("monedas_nuevas", monedas_ahora);
            editor.apply();

        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is kept from here because onCreateView and the ad setup need it before the
        // view exists.
        fragmentContext = context;
    }
    private CustomListener mListener;

    /**
     * The host implements this interface to hear when the shop closes, for example to refresh its
     * own coin display.
     */
    public interface CustomListener{
        void onMyCustomAction();
    }
    @Override
    public void onDismiss(@NonNull DialogInterface dialog)  {
        // The host is told first, while the fields it might rely on are still set.
        if(mListener != null) {
            mListener.onMyCustomAction();
        }
        // Cancelling the countdown stops its ticks from writing to a view that is about to be
        // cleared.
        if (cdt != null) {
            cdt.cancel();
            cdt = null;
        }
        if (animar_monedas != null) {
            animar_monedas.removeAllListeners();
            animar_monedas.removeAllUpdateListeners();
            animar_monedas.cancel();
        }
        // The listener is unregistered while preferences and listener are still set, since both
        // are set to null just below.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        // The rewarded ad is shared: its later load events no longer reach this closed shop.
        rewardedAd.setListener(null);
        // After this the dialog cannot be shown again as it is: onResume would use preferences and
        // rewardedAd, which are now null.
        rewardedAd = null;
        preferences = null;
        editor = null;
        user = null;
        btn_close = null;
        btn_tiktok = null;
        btn_instagram = null;
        btn_whatsapp = null;
        btn_valorar = null;
        btn_video = null;
        btn_juego_1 = null;
        btn_juego_2 = null;
        btn_juego_3 = null;
        btn_pack_1 = null;
        cl_top = null;
        imagen_juego_1 = null;
        imagen_juego_2 = null;
        imagen_juego_3 = null;
        // All pending posts are removed before the handler is cleared, which drops any reward
        // still inside its one-second delay, any delayed hide and the price poll.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        texto_juego_1 = null;
        texto_juego_2 = null;
        texto_juego_3 = null;
        animar_monedas = null;
        v = null;
        progressDialog = null;
        listener = null;
        fragmentContext = null;
        policy = null;
        btn_pack_0 = null;
        nombre_pack_0 = null;
        nombre_0 = null;
        precio_pack_0 = null;
        precio_0 = null;
        descripcion_pack_0 = null;
        descripcion_0 = null;
        nombre_pack_1 = null;
        nombre_1 = null;
        precio_pack_1 = null;
        precio_1 = null;
        btn_pack_2 = null;
        nombre_pack_2 = null;
        nombre_2 = null;
        precio_pack_2 = null;
        precio_2 = null;
        btn_pack_3 = null;
        nombre_pack_3 = null;
        nombre_3 = null;
        precio_pack_3 = null;
        precio_3 = null;
        btn_pack_4 = null;
        nombre_pack_4 = null;
        nombre_4 = null;
        precio_pack_4 = null;
        precio_4 = null;
        mone_j1 = null;
        mj1 = null;
        mone_j2 = null;
        mj2 = null;
        mone_j3 = null;
        mj3 = null;
        uri = null;
        goToMarket2 = null;
        monedas_vi = null;
        mv = null;
        monedas_val = null;
        mva = null;
        goToMarket = null;
        uri2 = null;
        monedas_what = null;
        mw = null;
        imgBitmap = null;
        imgBitmapPath = null;
        imgBitmapUri = null;
        monedas_insta = null;
        mi = null;
        goToInstagram = null;
        monedas_tik = null;
        mt = null;
        goToTikTok = null;
        constraintSet = null;
        nn = null;
        calendar = null;
        fechasalida = null;
        mListener = null;

    }
    /**
     * The caller must make sure user is not null, since its uid is read here without a check.
     */
    private void MonedasDB(int monedas){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The path is built from the users and coins string resources around the user's uid, so
        // the total sits under that user's node.
        DatabaseReference reference = database.getReference(getString(R.string.db_us_users)+ "/" + user.getUid() + "/" + getString(R.string.db_us_monedas));
        // The value written is the whole total and replaces what was stored, so the most recent
        // write from any device wins.
        reference.setValue(monedas);
    }
    private void MonedasConseguidasAdmin(int monedas){
        // The earned amount is passed as the "moncon" query value of a GET request.
        String URL = "https://coins-admin.example/admin/json.php?moncon="+ monedas;
        AsyncHttpClient client = new AsyncHttpClient();
        // Both callbacks are empty, so the request is sent and forgotten and a failure has no
        // effect on the local balance.
        client.get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A plain dialog with this fragment's theme is returned so the back key can be overridden.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // The back key plays the click sound and closes the shop the same way the close
                // button does, which also runs onDismiss.
                SoundPoolManager.Reproducir("clic_sonido");
                dismissAllowingStateLoss();
            }
        };
    }
}
