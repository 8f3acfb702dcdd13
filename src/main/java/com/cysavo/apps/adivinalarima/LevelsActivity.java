/*
 * Shows one category's levels in a three-column grid, locks cells beyond the player's progress,
 * sells unlocks for coins and opens the game for a chosen level. onCreate runs getInit and reads
 * the category extra. CargarNiveles then turns the remote-config JSON into mLevelsList, and
 * CargarCompletadosyNombre loads the completed levels from preferences. On every bind
 * LevelsAdapter reads numero_completados, NivelesCompletados and the
 * "nivel_desbloqueado_<categoria>_<n>" flags, and a tap leads to ComprobarVolumen, which starts
 * the game, or to NivelBloqueado, the purchase dialog. Purchases write preferences, the Firebase
 * user node and a server counter, then ActualizarMonedas animates the coin label.
 */
package com.cysavo.apps.adivinalarima;

import android.annotation.SuppressLint;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.dialogs.ConfigDialog;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.dialogs.RankingDialog;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.models.Levels;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.safedk.android.internal.special.SpecialsBridge;
import com.safedk.android.utils.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MaxAdViewAdListener so the banner reports its events to this activity; every callback
 * below is empty, so no banner event changes the screen.
 */
public class LevelsActivity extends AppCompatActivity implements MaxAdViewAdListener {
    private RecyclerView recyclerView;
    private ArrayList<Levels> mLevelsList;
    private LevelsAdapter myRecyclerViewAdapter;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private LinearLayout btn_perfil, btn_monedas, btn_settings, btn_ranking, cl_flecha;
    private ProfileDialog profileDialog;
    private ShopDialog shopDialog;
    private ConfigDialog configDialog;
    private RankingDialog rankingDialog;
    private TextView txtCoronas, txtMonedas, nombreCategoria;

    private FragmentManager manager;
    private Fragment prev;

    /**
     * Category id from the "categoria" extra, left at 0 when the intent has no extras; it keys the
     * remote-config entry, the progress string, the category name and the unlock flags.
     */
    private int categoria;
    /**
     * Minimum music-stream volume needed before a level opens, read from "config_nivel_de_volumen"
     * with a default of 3.
     */
    private int nivel_de_volumen;

    /**
     * Signed-in user, captured once when the activity is constructed; when it is null, purchases
     * skip the Firebase writes but are still saved locally and reported to the server.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    /**
     * Number of comma-separated entries in this category's progress string; together with the
     * unlock flags it decides how many cells are visible, in steps of three.
     */
    private int numero_completados;
    /**
     * Completed level numbers as strings, 1-based; the adapter parses each one to mark gold cells.
     */
    private ArrayList<String> NivelesCompletados;
    /**
     * Levels from the first hidden one up to the tapped one, rebuilt on each cell tap and passed
     * by reference to NivelBloqueado, which removes already unlocked entries from it.
     */
    private List<String> NivelesAtras;

    /**
     * Coin price of unlocking one level, read from "config_desbloquear_un_nivel" with a default of
     * 500; bulk prices are multiples of it before the discount.
     */
    private int desbloquear_un_nivel;

    private Dialog dialogoNivelBloqueado;
    private Dialog dialogoNivelBloqueadoOK;

    /**
     * Highest visible level number, 3 * (numero_completados / 3) + 6, assigned only in the click
     * handler's branch for three or more completed levels.
     */
    private int niveles_visibles;

    private String nombre_categoria;

    private MaxAdView adViewBanner;

    /**
     * Shared by every button and grid cell: a tap within 250 ms of the last accepted tap is
     * ignored, whichever control received it.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen; the level dialogs set the same flag on their own
        // windows.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_levels);

        // When offline, the no-internet screen starts with a cleared task, but onCreate does not
        // return, so the setup below still runs.
        if(!isOnline()){
            IrSinInternet();
        }

        // Must run first, because it assigns the preferences, dialogs, banner view and buttons
        // that every following step dereferences.
        getInit();

        // The banner loads only while the remove-ads preference is false; otherwise it is left as
        // the layout declares it.
        if(!preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
            createBannerAd();
        }

        //Obtenermos la categoria elegida en la actividad anterior y mostramos sus niveles
        Bundle extras = getIntent().getExtras();
        // Read before CargarNiveles and CargarCompletadosyNombre, since both build their keys from
        // categoria.
        if(extras != null){
            categoria = extras.getInt("categoria");
        }

        //Si se pulsa el botón para volver a la actividad anterior
        cl_flecha.setOnClickListener(v -> {
            // Debounce against the shared mLastClickTime; the same 250 ms check guards every
            // listener in this activity.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            onBackPressed();
        });

        //Mostrar el diálogo con la información del perfil
        btn_perfil.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // The isAdded check keeps the same DialogFragment instance from being shown a second
            // time while it is already attached.
            if(!profileDialog.isAdded()) {
                profileDialog.show(manager, "ProfileDialog");
            }
        });

        //Cerrar el diálogo
        profileDialog.setMyCustomListener(() -> {
            // Close callback: removes the fragment by its tag with commitAllowingStateLoss, so
            // closing still works after the activity state has been saved.
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        //Mostrar el diálogo con los ítems de la tienda
        btn_monedas.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if(!shopDialog.isAdded()) {
                shopDialog.show(manager, "ShopDialog");
            }
        });

        //Cerrar el diálogo
        shopDialog.setMyCustomListener(() -> {
            // Besides removing the dialog, it re-reads crowns and coins from preferences, since a
            // purchase in the shop may have changed them.
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
            txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));

            // A remove-ads purchase made in the shop hides the banner at once, without waiting for
            // the activity to be recreated.
            if(preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                adViewBanner.setVisibility(View.GONE);
            }
        });

        //Mostrar el diálogo ajustes de configuración
        btn_settings.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if(!configDialog.isAdded()) {
                configDialog.show(manager, "ConfigDialog");
            }
        });

        //Cerrar el diálogo ajustes de configuración
        configDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ConfigDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        //Mostrar el ranking de usuarios con más coronas de por todo el mundo
        btn_ranking.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if(!rankingDialog.isAdded()) {
                rankingDialog.show(manager, "RankingDialog");
            }
        });

        //Cerrar el diálogo
        rankingDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("RankingDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        //Cargamos en el RecyclerView los niveles
        CargarNiveles();

        //Cargamos el nombre de la categoria, que lo obtenemos de las preferencias, y los niveles completados
        CargarCompletadosyNombre();
    }
    /**
     * Starts SinInternetActivity with NEW_TASK and CLEAR_TASK, which clears the current task
     * including this activity; on Lollipop and later a scene transition is passed as options.
     */
    void IrSinInternet(){
        Intent i = new Intent(this, SinInternetActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            safedk_LevelsActivity_startActivity(this, i,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        }else{
            safedk_LevelsActivity_startActivity(this, i);
        }
    }

    /***
     * Muestra el banner de AppLovin, solicita la carga del anuncio y activa su recarga automática
     */
    private void createBannerAd() {
        //Escuchar los eventos del anuncio
        adViewBanner.setListener(this);
        //Mostrar el banner y solicitar la carga del anuncio
        adViewBanner.setVisibility(View.VISIBLE);
        // Requests the first ad, then lets the banner refresh itself; onDestroy stops that
        // refresh.
        adViewBanner.loadAd();
        adViewBanner.startAutoRefresh();
    }

    /**
     * Binds views, preferences and dialog instances and reads the volume and price settings; it
     * sets no listeners, which onCreate adds afterwards.
     */
    void getInit(){
        adViewBanner = findViewById(R.id.ad_view_banner);

        //TextView con el nombre de la categoria
        nombreCategoria = findViewById(R.id.nombreCategoria);

        //Nos preparamos para guardar datos del juego
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor serves the whole activity; each purchase stages several puts on it and
        // commits them with a single apply.
        editor = preferences.edit();

        //Botón para volver a la actividad anterior
        cl_flecha = findViewById(R.id.cl_flecha);
        Typeface font = ResourcesCompat.getFont(this, R.font.avedisplay);
        nombreCategoria.setTypeface(font);

        //Monedas y coronas
        txtCoronas = findViewById(R.id.txtCoronas);
        txtMonedas = findViewById(R.id.txtMonedas);

        //Preparar el diálogo de la tienda
        manager = getSupportFragmentManager();
        shopDialog = ShopDialog.newInstance();
        btn_monedas = findViewById(R.id.layMonedas);

        //Preparar el diálogo de ajustes
        btn_settings = findViewById(R.id.cl_settings);
        configDialog = ConfigDialog.newInstance();

        //El RecyclerView donde mostraremos los niveles de una categoria
        recyclerView = findViewById(R.id.recyclerview);

        // The sound pool has to be prepared here, before any Reproducir call in the listeners and
        // dialogs.
        SoundPoolManager.Instanciar(this);

        //Preparar el diálogo del perfil
        profileDialog = ProfileDialog.newInstance();
        btn_perfil = findViewById(R.id.cl_usuario);

        //Preparar el diálogo del ranking de usuarios con más coronas
        btn_ranking = findViewById(R.id.layCrowns);
        rankingDialog = RankingDialog.newInstance();

        nivel_de_volumen = preferences.getInt("config_nivel_de_volumen", 3);
        desbloquear_un_nivel = preferences.getInt("config_desbloquear_un_nivel", 500);

        //Lista de niveles del RecyclerView
        mLevelsList = new ArrayList<>();
    }

    /**
     * Splits the progress string stored under "<pref_progreso>_<categoria>", a comma list such as
     * "1,2,5", into NivelesCompletados and its count, so "1,2,5" gives numero_completados = 3. It
     * then shows the category name stored under "nombre_categoria_<categoria>".
     */
    void CargarCompletadosyNombre(){
        if(!preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, "").equals("")) {
            String[] partes = preferences.getString(getString(R.string.pref_progreso) + "_" + categoria, "").split(",");
            numero_completados = partes.length;

            List<String> lista = Arrays.asList(partes);
            NivelesCompletados = new ArrayList<>(lista);
        }else{
            numero_completados = 0;

            // "".split(",") returns one empty string, so the list is cleared afterwards to leave
            // it truly empty, matching the count of 0.
            List<String> lista = Arrays.asList("".split(","));

            NivelesCompletados = new ArrayList<>(lista);
            NivelesCompletados.clear();
        }

        // Falls back to "CATEGORÍA" when no name has been saved for this category.
        nombre_categoria = preferences.getString("nombre_categoria_" + categoria, "CATEGORÍA");
        nombreCategoria.setText(nombre_categoria);
    }

    @SuppressLint("SetTextI18n")
    void CargarNiveles(){
        // The "streamer" preference switches the source from "Levels<categoria>" to
        // "StreamersLevels<categoria>"; NivelDesbloqueadoOk picks the key the same way, so both
        // read the same array.
        boolean streamer = preferences.getBoolean("streamer", false);
        String stringJson = FirebaseRemoteConfig.getInstance().getString("Levels" + categoria);
        if(streamer) {
            stringJson = FirebaseRemoteConfig.getInstance().getString("StreamersLevels" + categoria);
        }
        JSONArray array;
        try {
            array = new JSONArray(stringJson);
            // Starts at index 1, so JSON element 0 is skipped and adapter position i holds element
            // i + 1, which is level number i + 1; NivelDesbloqueadoOk relies on this when it reads
            // element n for level n.
            for (int n = 1; n < array.length(); n++) {
                Levels levels = new Levels();
                JSONObject object = array.getJSONObject(n);
                levels.setAudio(object.getString("audio"));
                levels.setCompeticion(object.getString("competicion"));
                levels.setLogro(object.getString("logro"));
                levels.setMc(object.getString("mc"));
                levels.setRespuesta(object.getString("respuesta"));
                levels.setVideo(object.getString("video"));
                mLevelsList.add(levels);
            }
        } catch (JSONException e) {
            // A malformed array or a missing field stops parsing here; levels already added stay
            // in the list, and the adapter is still created, possibly with no items.
            e.printStackTrace();
        }

        myRecyclerViewAdapter = new LevelsAdapter(mLevelsList);

        // Stable ids come from getItemId, which returns the position itself.
        myRecyclerViewAdapter.setHasStableIds(true);
        recyclerView.setAdapter(myRecyclerViewAdapter);
        // With no item animator, the notifyDataSetChanged calls after a purchase redraw cells
        // without change animations.
        recyclerView.setItemAnimator(null);

        // Three columns, matching the steps of three levels that the adapter's lock rules work in.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
    }
    /**
     * Opens level n only if the music-stream volume is at least nivel_de_volumen; otherwise it
     * shows a dialog whose retry button hands over to ComprobarVolumen2.
     */
    public void ComprobarVolumen(int n) {
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < nivel_de_volumen) { //si el volumen está muy bajito
            new AlertDialog.Builder(LevelsActivity.this, R.style.AlertDialogStyle)
                    .setMessage(R.string.dialog_volumen)
                    .setPositiveButton(R.string.btn_reintentar, (dialog, id) -> {
                        ComprobarVolumen2(n);
                    }).show();
        }else {
            Intent i;
            // A tutorial value of 0 sends the player to GameTutorialActivity instead of
            // GameActivity; both receive the level number and the category as extras.
            if(preferences.getInt(getString(R.string.db_us_tutorial), 0) == 0) {
                i = new Intent(getApplicationContext(), GameTutorialActivity.class);
            }else{
                i = new Intent(getApplicationContext(), GameActivity.class);
            }
            i.putExtra("nivel", n);
            i.putExtra("categoria", categoria);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                safedk_LevelsActivity_startActivity(this, i,
                        ActivityOptions.makeSceneTransitionAnimation(LevelsActivity.this).toBundle());
            }else{
                safedk_LevelsActivity_startActivity(this, i);
            }
        }
    }
    /**
     * Same check and launch as ComprobarVolumen but with a second message; its retry button calls
     * this method again, so the dialog reappears until the volume is high enough or the player
     * cancels it.
     */
    public void ComprobarVolumen2(int n) {
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < nivel_de_volumen) { //si el volumen está muy bajito
            new AlertDialog.Builder(LevelsActivity.this, R.style.AlertDialogStyle)
                    .setMessage(R.string.dialog_volumen_2)
                    .setPositiveButton(R.string.btn_reintentar, (dialog, id) -> {
                        ComprobarVolumen2(n);
                    }).show();
        }else {
            Intent i;
            if(preferences.getInt(getString(R.string.db_us_tutorial), 0) == 0) {
                i = new Intent(getApplicationContext(), GameTutorialActivity.class);
            }else{
                i = new Intent(getApplicationContext(), GameActivity.class);
            }
            i.putExtra("nivel", n);
            i.putExtra("categoria", categoria);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                safedk_LevelsActivity_startActivity(this, i,
                        ActivityOptions.makeSceneTransitionAnimation(LevelsActivity.this).toBundle());
            }else{
                safedk_LevelsActivity_startActivity(this, i);
            }
        }
    }
    /**
     * True for a network that is connected or still connecting; false when there is no active
     * network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnectedOrConnecting()));
    }

    /*----------- DIÁLOGO PARA MOSTRAR MENSAJE DE NIVEL BLOQUEADO -----------*/
    @SuppressLint("SetTextI18n")
    void NivelBloqueado(int quedan, int nivel, List<String> nivelesatras) {
        // Builds a new title-less dialog on each call, with a transparent window background so the
        // layout's own shape shows. quedan is how many more levels must be completed, nivel is the
        // tapped level, and nivelesatras lists the hidden levels up to it.
        dialogoNivelBloqueado = new Dialog(LevelsActivity.this);
        dialogoNivelBloqueado.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoNivelBloqueado.setContentView(R.layout.popup_nivel_bloqueado);
        dialogoNivelBloqueado.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView nivel_bloqueado = dialogoNivelBloqueado.findViewById(R.id.nivel_bloqueado);
        TextView texto_nivel_bloqueado = dialogoNivelBloqueado.findViewById(R.id.texto_nivel_bloqueado);
        ConstraintLayout desbloquear_nivel = dialogoNivelBloqueado.findViewById(R.id.desbloquear_nivel);

        // The title reads "<txt_nivel> <nivel> <txt_bloqueado>".
        nivel_bloqueado.setText(getString(R.string.txt_nivel) + " " + nivel + " " + getString(R.string.txt_bloqueado));

        //--------------------------------------------------------------------------------------------------------------------

        if(quedan == 1) {
            // quedan == 1 picks the singular text and any other value the plural one; the category
            // name comes from nombre_categoria, so CargarCompletadosyNombre must have run first.
            texto_nivel_bloqueado.setText(getString(R.string.txt_esta_bloqueado) + " " + quedan + " " + getString(R.string.txt_un_nivel) + " " + nombre_categoria + " " + getString(R.string.txt_con_monedas));
        }else {
            texto_nivel_bloqueado.setText(getString(R.string.txt_esta_bloqueado) + " " + quedan + " " + getString(R.string.txt_varios_niveles) + " " + nombre_categoria + " " + getString(R.string.txt_con_monedas));
        }

        //--------------------------------------------------------------------------------------------------------------------

        desbloquear_nivel.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // Without enough coins for one unlock the shop opens instead, and its close callback
            // is replaced with one that refreshes the counters and hides the banner after a
            // remove-ads purchase.
            if(preferences.getInt(getString(R.string.db_us_monedas), 0) < desbloquear_un_nivel) {
                if(!shopDialog.isAdded()) {
                    shopDialog.show(manager, "ShopDialog");
                }
                shopDialog.setMyCustomListener(() -> {
                    prev = manager.findFragmentByTag("ShopDialog");
                    if (prev != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                    if(preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                        adViewBanner.setVisibility(View.GONE);
                    }
                });
            }else {
                // Example with the default price of 500 and a balance of 1200: monedas becomes 700
                // and the spent total grows by 500.
                int monedas = preferences.getInt(getString(R.string.db_us_monedas), 0) - desbloquear_un_nivel;
                int gastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + desbloquear_un_nivel;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), gastadas);
                // The Firebase node "<db_us_users>/<uid>/…" receives the new balance and spent
                // total only when a user is signed in.
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(gastadas);
                }
                String nivelesQueda = "&desb1=1";
                // Reports the amount spent and one unlocked level to the game server; both
                // response handlers are empty, so the purchase goes ahead whatever the server
                // answers.
                String insert = "https://game-server.example/admin/json.php?mongas=" + desbloquear_un_nivel + nivelesQueda;
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(insert, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });

                // Only the tapped level gets its unlock flag here; the other levels in
                // nivelesatras get none. The flag, balance and spent total are committed together
                // by the apply below.
                editor.putBoolean("nivel_desbloqueado_" + categoria + "_" + nivel, true);
                editor.putInt(getString(R.string.db_us_monedas), monedas);
                editor.apply();

                NivelDesbloqueadoOk(nivel);
                // ActualizarMonedas animates from the label's current text to the balance just
                // applied, so the label must not be updated before this call.
                ActualizarMonedas();
                dialogoNivelBloqueado.dismiss();
            }
        });

        //--------------------------------------------------------------------------------------------------------------------

        TextView texto_mas_niveles = dialogoNivelBloqueado.findViewById(R.id.texto_mas_niveles);
        TextView texto_boton_niveles = dialogoNivelBloqueado.findViewById(R.id.texto_boton_niveles);
        TextView precio_sin_oferta = dialogoNivelBloqueado.findViewById(R.id.precio_sin_oferta);
        TextView precio_con_oferta = dialogoNivelBloqueado.findViewById(R.id.precio_con_oferta);
        ConstraintLayout desbloquear_varios_niveles = dialogoNivelBloqueado.findViewById(R.id.desbloquear_varios_niveles);

        // Removes levels that already carry an unlock flag. Walking backwards keeps the indices of
        // unchecked entries valid after each removal, and the removal changes the caller's
        // NivelesAtras list too.
        if(nivelesatras.size() > 0) {
            for(int n = nivelesatras.size() - 1; n >= 0; n--) {
                if(preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + nivelesatras.get(n), false)) {
                    nivelesatras.remove(n);
                }
            }
            // The bulk offer is shown only when at least two locked levels remain.
            if(nivelesatras.size() > 1) {
                int numero = nivelesatras.size();
                int precio = desbloquear_un_nivel * numero;

                int porcentaje;
                // The discount grows with the count: up to 5 levels 5%, up to 10 10%, up to 15
                // 15%, up to 20 20%, more than 20 25%. For example, 4 levels at 500 cost 2000,
                // minus 100, for an offer of 1900; integer division drops any fraction.
                if(nivelesatras.size() <= 5) {
                    porcentaje = 5;

                }else if(nivelesatras.size() <= 10) {
                    porcentaje = 10;

                }else if(nivelesatras.size() <= 15) {
                    porcentaje = 15;

                }else if(nivelesatras.size() <= 20) {
                    porcentaje = 20;

                }else{
                    porcentaje = 25;

                }

                int descuento = precio * porcentaje / 100;
                int conOferta = precio - descuento;

                if(nivelesatras.size() == 2) {
                    texto_mas_niveles.setText(getString(R.string.txt_desbloquea_tambien_1));
                }else{
                    // Every "0" character in the resource text is replaced by numero - 1, the
                    // number of levels besides the tapped one; with 4 levels it becomes 3.
                    texto_mas_niveles.setText(getString(R.string.txt_desbloquea_tambien_2).replace("0", String.valueOf(numero-1)));
                }
                texto_boton_niveles.setText(getString(R.string.txt_desbloquea_boton_1) + " " + numero + " " + getString(R.string.txt_desbloquea_boton_2));

                precio_sin_oferta.setText(String.valueOf(precio));
                // setPaintFlags replaces the view's paint flags with strike-through alone, which
                // crosses out the full price beside the offer.
                precio_sin_oferta.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                precio_con_oferta.setText(String.valueOf(conOferta));

                desbloquear_varios_niveles.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SoundPoolManager.Reproducir("clic_sonido");
                    // The balance is compared with the discounted price conOferta, not with the
                    // full price.
                    if(preferences.getInt(getString(R.string.db_us_monedas), 0) < conOferta) {
                        if(!shopDialog.isAdded()) {
                            shopDialog.show(manager, "ShopDialog");
                        }
                        shopDialog.setMyCustomListener(() -> {
                            prev = manager.findFragmentByTag("ShopDialog");
                            if (prev != null) {
                                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                            }
                            txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
                            txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                            if(preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
                                adViewBanner.setVisibility(View.GONE);
                            }
                        });
                    }else {
                        int monedas = preferences.getInt(getString(R.string.db_us_monedas), 0) - conOferta;
                        int gastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + conOferta;
                        editor.putInt(getString(R.string.db_us_monedas_gastadas), gastadas);
                        if (user != null) {
                            FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedas);
                            FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(gastadas);
                        }
                        // Reports the discounted amount and the number of levels bought to the
                        // server; both response handlers are empty.
                        String nivelesQueda = "&desb2=" + numero;
                        String insert = "https://game-server.example/admin/json.php?mongas=" + conOferta + nivelesQueda;
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(insert, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            }
                        });
                        SoundPoolManager.Reproducir("correcto");

                        // Every level left in nivelesatras gets its unlock flag, and the flags and
                        // the new balance go out in one apply.
                        for(int n = nivelesatras.size() - 1; n >= 0; n--) {
                            editor.putBoolean("nivel_desbloqueado_" + categoria + "_" + nivelesatras.get(n), true);
                        }
                        editor.putInt(getString(R.string.db_us_monedas), monedas);
                        editor.apply();

                        ActualizarMonedas();
                        // Redraws the grid so the new flags show; unlike a single unlock, no
                        // success dialog opens.
                        myRecyclerViewAdapter.notifyDataSetChanged();
                        dialogoNivelBloqueado.dismiss();
                    }
                });

            }else{
                // With one level left the bulk section is hidden; with an empty list this block is
                // skipped, and the section keeps its layout state with no click listener.
                texto_mas_niveles.setVisibility(View.GONE);
                desbloquear_varios_niveles.setVisibility(View.GONE);
            }
        }

        //--------------------------------------------------------------------------------------------------------------------
        Window window = dialogoNivelBloqueado.getWindow();
        // Full-width, content-height window with the fullscreen flag, matching the activity.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialogoNivelBloqueado.show();
    }
    /**
     * Success dialog for level n: it plays a sound, shows the number and the level's image, and
     * offers to play the level at once or to close.
     */
    void NivelDesbloqueadoOk(int n) {
        SoundPoolManager.Reproducir("correcto");

        dialogoNivelBloqueadoOK = new Dialog(LevelsActivity.this);
        dialogoNivelBloqueadoOK.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoNivelBloqueadoOK.setContentView(R.layout.popup_nivel_bloqueado_ok);
        dialogoNivelBloqueadoOK.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView numero = dialogoNivelBloqueadoOK.findViewById(R.id.numeroNivel);
        ImageView imagen = dialogoNivelBloqueadoOK.findViewById(R.id.imgLevel);
        ConstraintLayout jugarNivel = dialogoNivelBloqueadoOK.findViewById(R.id.btn_jugar);
        LinearLayout cerrar = dialogoNivelBloqueadoOK.findViewById(R.id.btn_close);

        numero.setText(String.valueOf(n));

        // Same key choice as CargarNiveles; element n is level n because CargarNiveles skipped
        // element 0.
        String stringJson = FirebaseRemoteConfig.getInstance().getString((preferences.getBoolean("streamer", false) ? "StreamersLevels" : "Levels") + categoria);
        JSONArray array;
        try {
            array = new JSONArray(stringJson);
            // A missing element or "mc" field throws a JSONException, caught below, which leaves
            // the image empty while the rest of the dialog still works.
            JSONObject itemObj = array.getJSONObject(n);
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/mcs/" + itemObj.getString("mc") + ".webp"))
                    .dontAnimate()
                    .transform(new CenterCrop(), new RoundedCorners(20))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // When the bundled webp asset fails to load, a remote png request is
                            // posted 1 ms later, so it starts outside this failure callback; a
                            // JSONException there is rethrown unchecked. Returning false lets
                            // Glide run its own failure handling for the first request.
                            new Handler().postDelayed(() -> {
                                try {
                                    Glide.with(getApplicationContext())
                                            .asBitmap()
                                            .load(Uri.parse("https://media-cdn.example/mcs/" + itemObj.getString("mc") + ".png"))
                                            .dontAnimate()
                                            .transform(new CenterCrop(), new RoundedCorners(20))
                                            .into(imagen);
                                } catch (JSONException e2) {
                                    throw new RuntimeException(e2);
                                }
                            }, 1);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imagen);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //--------------------------------------------------------------------------------------------------------------------

        jugarNivel.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Runs the volume check, which may show its own dialog, and then closes this one.
            ComprobarVolumen(n);
            dialogoNivelBloqueadoOK.dismiss();
        });

        //--------------------------------------------------------------------------------------------------------------------

        cerrar.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Closing redraws the grid so the newly unlocked cell shows its image.
            myRecyclerViewAdapter.notifyDataSetChanged();
            dialogoNivelBloqueadoOK.dismiss();
        });

        //--------------------------------------------------------------------------------------------------------------------
        Window window = dialogoNivelBloqueadoOK.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialogoNivelBloqueadoOK.show();
    }

    /*----------- CICLO DE VIDA DE LA ACTIVIDAD -----------*/

    @Override
    protected void onPause() {
        super.onPause();

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();

        // Counters are re-read on every resume, since the game and the shop may have changed them.
        txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas), 0)));
        txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        // Binding happens on the next layout pass, after this method returns, so the cells read
        // the progress that CargarCompletadosyNombre loads just below.
        myRecyclerViewAdapter.notifyDataSetChanged();
        CargarCompletadosyNombre();
    }

    /**
     * Plays a sound and counts txtMonedas from its current number to the stored balance over 3000
     * ms. The label's text is cast to String and parsed as an int, so it must hold plain digits.
     */
    void ActualizarMonedas(){
        SoundPoolManager.Reproducir("sumar_monedas");
        ValueAnimator animator;
        animator = ValueAnimator.ofInt(Integer.parseInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
        animator.setDuration(3000);
        animator.addUpdateListener(valueAnimator -> txtMonedas.setText(animator.getAnimatedValue().toString()));
        animator.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        // The sound plays after super.onBackPressed, which may already have started finishing the
        // activity.
        super.onBackPressed();
        SoundPoolManager.Reproducir("clic_sonido");
      }

    @Override
    protected void onDestroy() {
        // Stops the refresh and destroys the banner before the activity goes away, then drops the
        // reference.
        adViewBanner.stopAutoRefresh();
        SpecialsBridge.maxAdViewDestroy(adViewBanner);
        adViewBanner = null;
        super.onDestroy();

    }

    /**
     * Logs the call, returns without action for a null intent, and otherwise starts the activity
     * with no options.
     */
    public static void safedk_LevelsActivity_startActivity(LevelsActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/LevelsActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as the one-argument version, but passes the options bundle, which carries the scene
     * transition here.
     */
    public static void safedk_LevelsActivity_startActivity(LevelsActivity activity,
            Intent intent, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cysavo/apps/adivinalarima/LevelsActivity;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent, options);
    }

    /**
     * Banner callbacks, all empty, so load and display failures go unreported on this screen.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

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

    /*----------- ADAPTADOR DE LA LISTA DE NIVELES DE UNA CATEGORIA -----------*/

    public class LevelsAdapter extends RecyclerView.Adapter<LevelsAdapter.nivViewholder> {
        /**
         * Shares the activity's mLevelsList instance, so items are read straight from it.
         */
        private final ArrayList<Levels> mList;

        public LevelsAdapter(ArrayList<Levels> list){
            this.mList = list;
        }

        @NonNull
        @Override
        public nivViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nivel, parent, false);
            return new nivViewholder(root);
        }

        @SuppressLint({"RecyclerView", "SetTextI18n"})
        @Override
        public void onBindViewHolder(@NonNull nivViewholder holder, int i) {
            // Holders are not recycled, and getItemViewType gives every position its own type, so
            // a cell's views are not reused for another level; the resets below still clear any
            // earlier state.
            holder.setIsRecyclable(false);

            holder.imgNivel.setImageBitmap(null);
            holder.NivelCompletado.setVisibility(View.GONE);
            holder.numeroNivel.setVisibility(View.VISIBLE);

            // level is the 1-based number shown on the cell; img is the level's "mc" value, used
            // as the image file name.
            String level = String.valueOf(i + 1);
            String img = mList.get(i).getMc();

            // Visibility rule: the first 3 * (numero_completados / 3) + 6 levels show their image,
            // and later ones a padlock. Fewer than 3 completed gives 6 visible levels; 7 completed
            // gives 12.
            if(numero_completados < 3) {
                if(i + 1 > 6) {
                    holder.numeroNivel.setVisibility(View.GONE);
                    holder.NivelCompletado.setVisibility(View.GONE);
                    Glide.with(holder.context)
                            .asBitmap()
                            .load(R.drawable.ic_candado)
                            .dontAnimate()
                            .transform(new CenterCrop(), new RoundedCorners(20))
                            .into(holder.imgNivel);
                }else {
                    Glide.with(holder.context)
                            .asBitmap()
                            .load(Uri.parse("file:///android_asset/mcs/" + img + ".webp"))
                            .dontAnimate()
                            .transform(new CenterCrop(), new RoundedCorners(20))
                            .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            // If the bundled webp asset fails, a remote jpeg
                                            // without the crop and rounding transform is requested
                                            // 1 ms later; returning false keeps Glide's own
                                            // failure handling.
                                            new Handler().postDelayed(() -> Glide.with(holder.context)
                                                    .asBitmap()
                                                    .load(Uri.parse("https://media-cdn.example/mcs/" + img + ".jpeg"))
                                                    .dontAnimate()
                                                    .into(holder.imgNivel), 1);
                                            return false;
                                        }
                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                            .into(holder.imgNivel);
                }
            }else{
                // Finds o = numero_completados / 3 by testing the three counts of each group, and
                // only that pass changes the cell. If numero_completados lies beyond the last
                // group the loop covers, no pass matches and the cell keeps its reset state with
                // no image.
                for(int o = 0; o < getItemCount() / 3 + 1; o++) {
                    if(numero_completados == 3 * o || numero_completados == 3 * o + 1 || numero_completados == 3 * o + 2) {
                        if(i + 1 > 3 * o + 6) {
                            holder.numeroNivel.setVisibility(View.GONE);
                            holder.NivelCompletado.setVisibility(View.GONE);
                            Glide.with(holder.context)
                                    .asBitmap()
                                    .load(R.drawable.ic_candado)
                                    .dontAnimate()
                                    .transform(new CenterCrop(), new RoundedCorners(20))
                                    .into(holder.imgNivel);
                        }else {
                            Glide.with(holder.context)
                                    .asBitmap()
                                    .load(Uri.parse("file:///android_asset/mcs/" + img + ".webp"))
                                    .dontAnimate()
                                    .transform(new CenterCrop(), new RoundedCorners(20))
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            new Handler().postDelayed(() -> Glide.with(holder.context)
                                                    .asBitmap()
                                                    .load(Uri.parse("https://media-cdn.example/mcs/" + img + ".jpeg"))
                                                    .dontAnimate()
                                                    .into(holder.imgNivel), 1);
                                            return false;
                                        }
                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(holder.imgNivel);
                        }
                    }
                }
            }
            // A purchased unlock flag, or having completed as many levels as the list holds,
            // overrides the padlock: the image is loaded again and the number is shown.
            if(preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + (i + 1), false) || numero_completados == getItemCount()) {
                Glide.with(holder.context)
                        .asBitmap()
                        .load(Uri.parse("file:///android_asset/mcs/" + img + ".webp"))
                        .dontAnimate()
                        .transform(new CenterCrop(), new RoundedCorners(20))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                new Handler().postDelayed(() -> Glide.with(holder.context)
                                        .asBitmap()
                                        .load(Uri.parse("https://media-cdn.example/mcs/" + img + ".jpeg"))
                                        .dontAnimate()
                                        .into(holder.imgNivel), 1);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(holder.imgNivel);
                holder.numeroNivel.setText(String.valueOf(i));
                holder.numeroNivel.setVisibility(View.VISIBLE);
                holder.NivelCompletado.setVisibility(View.GONE);
            }

            // Completed cells turn gold and show the check mark instead of the number; each entry
            // goes through Integer.parseInt, so the progress string must hold only numbers.
            for(int n = 0; n < NivelesCompletados.size(); n++) {
                if ((i + 1) == Integer.parseInt(NivelesCompletados.get(n))) {
                    holder.root.setCardBackgroundColor(getResources().getColor(R.color.oro));
                    holder.NivelCompletado.setVisibility(View.VISIBLE);
                    holder.numeroNivel.setVisibility(View.GONE);
                }
            }

            // Runs after every branch above, so the label ends as the 1-based level number,
            // whether or not it is visible.
            holder.numeroNivel.setText(level);

            // The click rule mirrors the bind rule: visible or unlocked levels go to
            // ComprobarVolumen, and hidden locked ones go to NivelBloqueado with the number of
            // completions still needed.
            holder.root.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");

                NivelesAtras = new ArrayList<>();
                // With fewer than 3 completed, levels 1 to 6 open directly; levels 7 to 9 need 3 -
                // numero_completados more completions, and NivelesAtras holds 7 up to the tapped
                // level.
                if(numero_completados < 3) {
                    int n = i + 1;
                    if(n <= 6) {
                        ComprobarVolumen(n);
                    }else if(n <= 9) {
                        int quedan = 3 - numero_completados;
                        for(int o = 7; o <= n; o++) {
                            NivelesAtras.add(String.valueOf(o));
                        }
                        if(!preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false) && NivelesAtras.size() > 0) {
                            NivelBloqueado(quedan, n, NivelesAtras);
                        }
                        if(preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false)) {
                            ComprobarVolumen(n);
                        }
                    }else{
                        // For level 10 and above with fewer than 3 completed, the pass for o = 0
                        // fills NivelesAtras from 7 to n, and the pass whose group 3o+1..3o+3
                        // contains n computes quedan.
                        for(int o = 0; o < getItemCount() / 3 + 1; o++) {
                            if(numero_completados == 3 * o || numero_completados == 3 * o + 1 || numero_completados == 3 * o + 2) {
                                for(int m = 3 * o + 7; m <= n; m++) {
                                    NivelesAtras.add(String.valueOf(m));
                                }
                            }
                            if(n == 3 * o + 1 || n == 3 * o + 2 || n == 3 * o + 3) {
                                // quedan = 3o - 3 - numero_completados. For example, level 10 (o =
                                // 3) with 1 completed needs 6 - 1 = 5 more, since 6 completions
                                // make 12 levels visible.
                                int quedan = 3 * o - 3 - numero_completados;
                                if(!preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false) && NivelesAtras.size() > 0) {
                                    NivelBloqueado(quedan, n, NivelesAtras);
                                }
                                if(preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false)) {
                                    ComprobarVolumen(n);
                                }
                            }
                        }
                    }
                }else{
                    // With three or more completed, the pass for o = numero_completados / 3 sets
                    // niveles_visibles, fills NivelesAtras from the first hidden level to n, and
                    // opens n if it is visible or unlocked.
                    for(int o = 0; o < getItemCount() / 3 + 1; o++) {
                        if(numero_completados == 3 * o || numero_completados == 3 * o + 1 || numero_completados == 3 * o + 2) {
                             niveles_visibles = 3 * o + 6;
                            int n = i + 1;
                            for(int m = 3 * o + 7; m <= n; m++) {
                                NivelesAtras.add(String.valueOf(m));
                            }
                            if(n <= niveles_visibles) {
                                ComprobarVolumen(n);
                            }else{
                                if (preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false)) {
                                    ComprobarVolumen(n);
                                }
                            }
                        }
                        int n = i + 1;
                        if(n == 3 * o + 1 || n == 3 * o + 2 || n == 3 * o + 3) {
                            // Example: 7 completed gives 12 visible levels; tapping 14 (o = 4)
                            // lists 13 and 14, and quedan = 12 - 3 - 7 = 2. A hidden level's group
                            // comes after the progress group in the loop, so niveles_visibles is
                            // already set when this test runs.
                            int quedan = 3 * o - 3 - numero_completados;
                            if(n > niveles_visibles && !preferences.getBoolean("nivel_desbloqueado_" + categoria + "_" + n, false) && NivelesAtras.size() > 0) {
                                NivelBloqueado(quedan, n, NivelesAtras);
                            }
                        }
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, matching setHasStableIds in CargarNiveles; ids only
            // identify the same level while the list order stays unchanged.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds the card, check-mark layout, number label, image and context of one cell, looked
         * up once when the holder is created.
         */
        class nivViewholder extends RecyclerView.ViewHolder {
            private final CardView root;
            private final LinearLayout NivelCompletado;
            private final TextView numeroNivel;
            private final ImageView imgNivel;
            private final Context context;

            public nivViewholder(@NonNull View itemView) {
                super(itemView);

                root = itemView.findViewById(R.id.rootLayout);
                imgNivel = itemView.findViewById(R.id.imgLevel);
                NivelCompletado = itemView.findViewById(R.id.isDone);
                numeroNivel = itemView.findViewById(R.id.numeroNivel);

                context = itemView.getContext();
            }
        }
    }
}
