package com.cysavo.apps.adivinalarima.dialogs;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.LoginActivity;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.adapters.RankingAdapter;
import com.cysavo.apps.adivinalarima.functions.Rank;
import com.cysavo.apps.adivinalarima.models.Ranking;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog with three rankings (current month, previous month, all-time) loaded from
 * JSON, plus the signed-in player's own row built from local preferences. Only one list and one
 * countdown are active at a time.
 */
public class RankingDialog extends DialogFragment {

    /**
     * Holds the single running countdown. Every path that loads a list cancels and nulls it first,
     * because each load assigns a new timer here. A leftover one would keep writing the same text
     * view and, on finishing, reload its own list over the one now shown.
     */
    private CountDownTimer cuenta_atras;
    private String mes, mi_avatar, mi_bandera, mi_rango;
    private RecyclerView recyclerView;
    private TextView nombreMio, coronasMio, posicionMio, tituloRanking, btn_mes_actual, btn_mes_anterior, btn_general, monedasMio, top_monedas;
    private LinearLayout btn_close, btn_iniciar_sesion, trofeoMonedasMio, btn_monedas;
    private ConstraintLayout miPosicion, sin_sesion;
    private View v;
    private ImageView rango_mio, imagenMio, bandera_mia, trofeoMio;
    private final ArrayList<Ranking> mRankingPrevious = new ArrayList<>();
    private final ArrayList<Ranking> mRankingCurrent = new ArrayList<>();
    private final ArrayList<Ranking> mRankingGlobal = new ArrayList<>();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private int mes_elegido, ano;
    private Calendar cal;
    /**
     * Shared by every button, so a tap on any button within 250 ms of the last accepted tap on any
     * other button is ignored.
     */
    private long mLastClickTime;
    private FirebaseUser user;
    private Context fragmentContext;
    private Intent intent;
    private CustomListener mListener;
    private Fragment prev;
    private FragmentManager manager;
    private ShopDialog shopDialog;
    private Handler handler;
    /**
     * Reward amounts from Remote Config, shown only when the player sits in positions 1 to 3 of
     * the list on screen.
     */
    private long monedas_oro, monedas_plata, monedas_bronce;

    /**
     * Called from onDismiss, before the dialog releases its views.
     */
    public interface CustomListener {
        void onMyCustomAction();
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public RankingDialog() {
    }

    public void setMyCustomListener(CustomListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, and the full_screen_dialog style sets the size and look.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
    }

    //Crear una nueva instancia del dialogo.
    public static RankingDialog newInstance() {
        return new RankingDialog();
    }

    @Override
    //Iniciar dialogo desde el RootView
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Definir layout
        v = inflater.inflate(R.layout.popup_ranking, container);

        //Instanciar objetos
        user = FirebaseAuth.getInstance().getCurrentUser();

        //Funcion para iniciar los objetos;
        getInit();

        //Obtener las monedas que se entregan como premio
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Read once per view creation, so values fetched later by Remote Config appear the next
        // time the dialog opens.
        monedas_oro = config.getLong("rk_oro");
        monedas_plata = config.getLong("rk_plata");
        monedas_bronce = config.getLong("rk_bronce");

        // Covers a timer left from an earlier view of this same fragment instance, before
        // RankingActual starts a new one.
        if (cuenta_atras != null) {
            cuenta_atras.cancel();
            cuenta_atras = null;
        }
        //Iniciar la lista con el ranking actual.
        RankingActual();

        //Cargar ranking actual
        btn_mes_actual.setOnClickListener(e->{
            //Boton clic_sonido
            SoundPoolManager.Reproducir("clic_sonido");

            //Para evitar el doble click
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                // The click sound has already played, so a tap ignored here still makes a sound.
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            //Si existe una cuenta atras, ingresamos
            if (cuenta_atras != null) {
                // Must come before RankingActual, which replaces the field without cancelling what
                // it holds.
                cuenta_atras.cancel();
                cuenta_atras = null;
            }
            //Ejecutamos la funcion para cargar el ranking del mes actual
            RankingActual();
            // RankingActual has already set this title, so this call sets the same text again.
            tituloRanking(tituloRanking, "mes_actual");
        });

        //Cargar ranking mes anterior.
        btn_mes_anterior.setOnClickListener(e->{
            //Boton clic_sonido
            SoundPoolManager.Reproducir("clic_sonido");

            //Para evitar el doble click
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            //Si existe una cuenta atras, ingresamos
            if (cuenta_atras != null) {
                cuenta_atras.cancel();
                cuenta_atras = null;
            }
            //Ejecutamos la funcion para cargar el ranking del mes anterior
            RankingAnterior();
            tituloRanking(tituloRanking, "mes_anterior");
        });

        //Funcion para cargar el ranking global.
        btn_general.setOnClickListener(e->{
            //Boton clic_sonido
            SoundPoolManager.Reproducir("clic_sonido");

            //Para evitar el doble click
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            //Si existe una cuenta atras, ingresamos
            if (cuenta_atras != null) {
                cuenta_atras.cancel();
                cuenta_atras = null;
            }
            //Ejecutamos la funcion para cargar el ranking
            RankingGlobal();
            // "general" matches none of the branches in tituloRanking, so this call changes
            // nothing and the title RankingGlobal just set stays.
            tituloRanking(tituloRanking, "general");
        });

        //Definimos los objetos para mostrar las monedas y el boton de la tienda.
        top_monedas = v.findViewById(R.id.top_monedas);
        // preferences is only set inside getInit, so this line must stay after that call.
        top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        btn_monedas = v.findViewById(R.id.btn_monedas);
        btn_monedas.setOnClickListener(e->{
            //Boton clic_sonido
            SoundPoolManager.Reproducir("clic_sonido");

            //Para evitar el doble click
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            //Chequeamos el dialogo
            if (!shopDialog.isAdded()) {
                // Showing a DialogFragment that is already added throws, so a second tap while the
                // shop is open does nothing.
                shopDialog.show(manager, "ShopDialog");
            }
        });
        //Interfaz para actualizar las monedas.
        shopDialog.setMyCustomListener(()->{
            // Runs when the shop reports back. Its fragment is removed by tag and the coin count
            // is read again from preferences, where the shop is expected to have stored the new
            // total.
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        });

        //Funcion para cerrar el dialogo del ranking.
        btn_close.setOnClickListener(e->{
            //Boton clic_sonido
            SoundPoolManager.Reproducir("clic_sonido");

            //Para evitar el doble click
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            //Si existe una cuenta atras, ingresamos
            if (cuenta_atras != null) {
                cuenta_atras.cancel();
                cuenta_atras = null;
            }

            //Cerramos el dialogo.
            dismissAllowingStateLoss();
        });

        //Comprobamos si hay usuario autenticado
        if (user != null) {
            // Picks the own-position panel or the sign-in panel. DatosPropios fills whichever one
            // applies.
            miPosicion.setVisibility(View.VISIBLE);
            sin_sesion.setVisibility(View.GONE);
        } else {
            miPosicion.setVisibility(View.GONE);
            sin_sesion.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Builds the current-month list, sorted by this month's crowns. It also starts a countdown to
     * the next midnight UTC, when the list reloads.
     */
    private void RankingActual() {
        //Reinicio el ranking
        mRankingCurrent.clear();

        //Guardo el modo del ranking en preferencias
        editor.putString("rk", "actual");
        editor.apply();

        //Funcion para elegir el ranking actual
        tituloRanking(tituloRanking, "mes_actual");

        //Ocultar la barra de progreso y mostrar el recyclerView
        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        //Definimos el temporizador
        final TextView texto_temporizador = v.findViewById(R.id.txt_actualizar_ranking);
        texto_temporizador.setText("");

        //Fijamos la zona horaria UTC
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // This changes the default zone for the whole process. Every later Calendar.getInstance
        // here, including the month numbers below, in DatosPropios and in tituloRanking, therefore
        // works in UTC.
        TimeZone.setDefault(tz);
        //Montamos la fecha de corte para actualizar el ranking en la fecha actual
        Calendar cal_corte = Calendar.getInstance();
        // Milliseconds are not reset, so the cut-off keeps the current millisecond. The countdown
        // length then comes out in whole seconds give or take the few milliseconds between the two
        // getInstance calls.
        cal_corte.set(Calendar.HOUR_OF_DAY, 0);
        cal_corte.set(Calendar.MINUTE, 0);
        cal_corte.set(Calendar.SECOND, 0);
        // Next midnight UTC. At 22:30:15 UTC the countdown is 1 h 29 m 45 s.
        cal_corte.add(Calendar.DAY_OF_MONTH, 1);
        //Obtenemos la fecha actual
        Calendar cal_actual = Calendar.getInstance();
        //Montamos el temporizador con la fecha actual menos la de corte.
        cuenta_atras = new CountDownTimer(cal_corte.getTimeInMillis() - cal_actual.getTimeInMillis(), 1000) {
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into units by peeling off whole days, then hours, then
                // minutes. For example, 90,061,000 ms shows as 1d 1h 1m 1s.
                long dias = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                millisUntilFinished -= TimeUnit.DAYS.toMillis(dias);

                long horas = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(horas);

                long minutos = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutos);

                long segundos = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                //Este es el mensaje que se muestra en el temporizador
                String mensaje = fragmentContext.getString(R.string.txt_actualizar_ranking);
                mensaje = mensaje + " " + dias + "d " + horas + "h " + minutos + "m " + segundos + "s";
                texto_temporizador.setText(mensaje);
            }

            // At the cut-off the list is hidden behind the progress bar for 5 s and then rebuilt.
            // The rebuild starts a fresh countdown to the following cut-off.
            public void onFinish() {
                //Si se ejecuta entonces cancelamos
                cuenta_atras.cancel();
                cuenta_atras = null;

                //Actualizar lista con nueva cuenta atras. Y mensaje que avisa del reinicio.
                texto_temporizador.setText(fragmentContext.getString(R.string.actualizando_ranking));
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Posted on the field's Handler, so closing the dialog within the 5 s removes it
                // in onDismiss.
                handler.postDelayed(() -> RankingActual(), 5000);
            }
        }.start();

        final LinearLayout temporizador = v.findViewById(R.id.temporizador);
        temporizador.setVisibility(View.VISIBLE);

        //Pintar los botones del ranking que se muestra.
        btn_mes_actual.setBackgroundResource(R.drawable.bg_btn_actual);
        btn_mes_actual.setTextColor(fragmentContext.getResources().getColor(R.color.blue));
        btn_mes_anterior.setBackgroundResource(R.drawable.bg_toolbar);
        btn_mes_anterior.setTextColor(fragmentContext.getResources().getColor(R.color.white));
        btn_general.setBackgroundResource(R.drawable.bg_toolbar);
        btn_general.setTextColor(fragmentContext.getResources().getColor(R.color.white));

        //Obtenemos los meses para mostrar las coronas de cada mes
        cal = Calendar.getInstance();
        // Calendar.MONTH runs from 0 to 11, so crown keys carry that suffix. In March the current
        // key ends in 2 and the previous one in 1. In January the previous month wraps to 11.
        int mes_actual = cal.get(Calendar.MONTH);
        cal.add(Calendar.MONTH, -1);
        int mes_anterior = cal.get(Calendar.MONTH);

        //Permitimos la peticion de red en el hilo principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Instancio http para hacer una peticion y extraer el archivo json; se cierra con su conexion al terminar
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            //Esta es la direccion del enlace que tenemos que extraer
            HttpGet request = new HttpGet("https://ranking-cdn.example/ranking/actual.json");
            //Extraemos los datos del enlace en forma de http
            HttpResponse response = httpClient.execute(request);
            //Extraemos el contenido del http
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            //Extraemos solo la linea 1 que es la que queremos
            String line = rd.readLine();

            // Only the first line of the body is parsed, so the whole JSON object must arrive on
            // one line. Each top-level key is a player id, and its value holds that player's
            // fields.
            try {
                //Instanciamos JSONOBJECT para poder convertir la linea 1 en una matriz
                JSONObject jsonObject = new JSONObject(line);
                //Inicializamos el iterador de String
                Iterator<String> iterator = jsonObject.keys();
                //Iniciamos el while para recorrer la matriz
                while (iterator.hasNext()) {
                    //Definimos el key como string para ir incrementandola en cada ronda
                    String key = iterator.next();
                    //Extraemos sus valores.
                    JSONObject jsonLista = jsonObject.getJSONObject(key);
                    //Definimos la clase Ranking()
                    Ranking lista = new Ranking();
                    //Obtenemos lo valores de la Clase Ranking y ponemos el key en el objeto.
                    lista.setKey(key);

                    // Field names come from the same string resources used as preference keys, so
                    // renaming a resource changes both at once.
                    if (jsonLista.has(getString(R.string.db_us_nombre))) {
                        lista.setNombre(jsonLista.getString(getString(R.string.db_us_nombre)));
                    } else {
                        // Optional fields get fixed defaults when absent, so missing data never
                        // drops an entry.
                        lista.setNombre("Player");
                    }
                    if (jsonLista.has(getString(R.string.db_us_imagen))) {
                        lista.setImagen(jsonLista.getString(getString(R.string.db_us_imagen)));
                    } else {
                        lista.setImagen("av_42");
                    }
                    if (jsonLista.has(getString(R.string.db_us_bandera))) {
                        lista.setBandera(jsonLista.getString(getString(R.string.db_us_bandera)));
                    } else {
                        lista.setBandera("ot");
                    }
                    if (jsonLista.has(getString(R.string.db_us_fecha_instalacion))) {
                        lista.setFecha(jsonLista.getString(getString(R.string.db_us_fecha_instalacion)));
                    } else {
                        lista.setFecha("6 de Febrero de 2023");
                    }
                    if (jsonLista.has(getString(R.string.db_us_monedas))) {
                        lista.setMonedas(jsonLista.getInt(getString(R.string.db_us_monedas)));
                    } else {
                        lista.setMonedas(0);
                    }
                    // These three fields, and total seconds below, are read without a has() check.
                    // If one is missing, getInt throws, the loop stops, and only the entries added
                    // before it stay in the list.
                    lista.setNiveles_completados(jsonLista.getInt(getString(R.string.db_us_niveles_completados)));
                    lista.setNivelesConPistas(jsonLista.getInt(getString(R.string.db_us_niveles_completados_conpistas)));
                    lista.setNivelesSinPistas(jsonLista.getInt(getString(R.string.db_us_niveles_completados_sinpistas)));

                    // The crown keys carry no year, so a given suffix means that month in
                    // whichever year the data was written.
                    if (jsonLista.has(getString(R.string.db_us_coronas) + mes_anterior)) {
                        lista.setCoronasAnteriores(jsonLista.getInt(getString(R.string.db_us_coronas) + mes_anterior));
                    } else {
                        lista.setCoronasAnteriores(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_coronas) + mes_actual)) {
                        lista.setCoronasActuales(jsonLista.getInt(getString(R.string.db_us_coronas) + mes_actual));
                    } else {
                        lista.setCoronasActuales(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_coronas))) {
                        lista.setCoronasGlobales(jsonLista.getInt(getString(R.string.db_us_coronas)));
                    } else {
                        lista.setCoronasGlobales(0);
                    }
                    lista.setSegundos(jsonLista.getInt(getString(R.string.db_us_segundos_totales)));

                    if (jsonLista.has(getString(R.string.db_us_podio_oro))) {
                        lista.setPodioOro(jsonLista.getInt(getString(R.string.db_us_podio_oro)));
                    } else {
                        lista.setPodioOro(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_podio_plata))) {
                        lista.setPodioPlata(jsonLista.getInt(getString(R.string.db_us_podio_plata)));
                    } else {
                        lista.setPodioPlata(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_podio_bronce))) {
                        lista.setPodioBronce(jsonLista.getInt(getString(R.string.db_us_podio_bronce)));
                    } else {
                        lista.setPodioBronce(0);
                    }

                    //Añadimos los valores a la lista del ranking.
                    mRankingCurrent.add(lista);
                }

            } catch (JSONException e) {
                // A parse error leaves the list with whatever entries were already added. The sort
                // and display below still run on them.
                e.printStackTrace();
            }

        } catch (Exception e) {
            // A failed request or read ends up here with the list still empty, so the dialog shows
            // an empty ranking rather than closing.
            e.printStackTrace();
        }

        //Ordenamos los datos por coronas baja a alta e invertir orden
        Collections.sort(mRankingCurrent, Comparator.comparingInt(Ranking::getCoronasActuales));
        // comparingInt sorts ascending and reverse turns it into highest first. The sort is
        // stable, so players with equal crowns keep their JSON order, and the reverse then flips
        // that order too.
        Collections.reverse(mRankingCurrent);

        //Colocar todos los datos en el adaptador para luego mostrarlo en una lista
        RankingAdapter rankingAdapter = new RankingAdapter(mRankingCurrent);
        rankingAdapter.setHasStableIds(true);
        recyclerView.setAdapter(rankingAdapter);
        recyclerView.setItemAnimator(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Llamamos a los datos propios para mostrar nombre, posicion, coronas, avatar, bandera y rango del jugador
        DatosPropios(mRankingCurrent, "actual");
    }

    //Mes anterior
    private void RankingAnterior() {
        //Reinicio el ranking
        mRankingPrevious.clear();

        //Guardo el modo del ranking en preferencias
        editor.putString("rk", "anterior");
        // Stores which of the three lists is showing, under key rk.
        editor.apply();

        //Funcion para elegir el ranking anterior
        tituloRanking(tituloRanking, "mes_anterior");

        //Instanciamos los objetos necesarios para mostrar el ranking anterior
        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        final TextView texto_temporizador = v.findViewById(R.id.txt_actualizar_ranking);
        texto_temporizador.setText("");

        //Montamos la fecha de corte para actualizar el ranking en la fecha correspondiente
        TimeZone tz = TimeZone.getTimeZone("UTC");
        TimeZone.setDefault(tz);
        // Cut-off for the previous-month list is midnight UTC on the first day of next month, when
        // this month becomes the previous one. On 17 March at 14:00 UTC it is 1 April 00:00.
        Calendar cal_corte = Calendar.getInstance();
        cal_corte.set(Calendar.HOUR_OF_DAY, 0);
        cal_corte.set(Calendar.MINUTE, 0);
        cal_corte.set(Calendar.SECOND, 0);
        // The day is set to 1 before a month is added, so the result is always the first day of
        // the following month.
        cal_corte.set(Calendar.DAY_OF_MONTH, 1);
        cal_corte.add(Calendar.MONTH, 1);
        Calendar cal_actual = Calendar.getInstance();
        cuenta_atras = new CountDownTimer(cal_corte.getTimeInMillis() - cal_actual.getTimeInMillis(), 1000) {
            public void onTick(long millisUntilFinished) {
                long dias = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                millisUntilFinished -= TimeUnit.DAYS.toMillis(dias);

                long horas = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(horas);

                long minutos = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutos);

                long segundos = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                //Mostramos el mensaje de temporizacion
                String mensaje = fragmentContext.getString(R.string.txt_actualizar_ranking);
                mensaje = mensaje + " " + dias + "d " + horas + "h " + minutos + "m " + segundos + "s";
                texto_temporizador.setText(mensaje);
            }

            public void onFinish() {
                //Si termina la cuenta atras ejecutamos esto
                cuenta_atras.cancel();
                cuenta_atras = null;

                //Reiniciamos el ranking y mostramos el mensaje de reinicio.
                texto_temporizador.setText(fragmentContext.getString(R.string.actualizando_ranking));
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> RankingAnterior(), 5000);
            }
        }.start();

        final LinearLayout temporizador = v.findViewById(R.id.temporizador);
        temporizador.setVisibility(View.VISIBLE);

        //Pintar los botones del ranking que se muestra.
        btn_mes_anterior.setBackgroundResource(R.drawable.bg_btn_actual);
        btn_mes_anterior.setTextColor(fragmentContext.getResources().getColor(R.color.blue));
        btn_mes_actual.setBackgroundResource(R.drawable.bg_toolbar);
        btn_mes_actual.setTextColor(fragmentContext.getResources().getColor(R.color.white));
        btn_general.setBackgroundResource(R.drawable.bg_toolbar);
        btn_general.setTextColor(fragmentContext.getResources().getColor(R.color.white));

        //Obtenemos los meses actuales para poder mostrarlo en el recyclerview
        cal = Calendar.getInstance();
        int mes_actual = cal.get(Calendar.MONTH);
        cal.add(Calendar.MONTH, -1);
        int mes_anterior = cal.get(Calendar.MONTH);

        //Permitimos la peticion de red en el hilo principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Descargamos el json con las coronas obtenidas
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpGet request = new HttpGet("https://ranking-cdn.example/ranking/anterior.json");
            HttpResponse response = httpClient.execute(request);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Same one-line, keyed-by-player format as the current-month file. Crowns for both
            // months are read so each entry is complete, but only getCoronasAnteriores orders this
            // list.
            String line = rd.readLine();

            try {
                JSONObject jsonObject = new JSONObject(line);

                Iterator<String> iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject jsonLista = jsonObject.getJSONObject(key);
                    //Definimos la clase Ranking
                    Ranking lista = new Ranking();
                    //Desmontamos los datos recibidos y los ponemos en la clase Ranking
                    lista.setKey(key);

                    if (jsonLista.has(getString(R.string.db_us_nombre))) {
                        lista.setNombre(jsonLista.getString(getString(R.string.db_us_nombre)));
                    } else {
                        lista.setNombre("Player");
                    }
                    if (jsonLista.has(getString(R.string.db_us_imagen))) {
                        lista.setImagen(jsonLista.getString(getString(R.string.db_us_imagen)));
                    } else {
                        lista.setImagen("av_42");
                    }
                    if (jsonLista.has(getString(R.string.db_us_bandera))) {
                        lista.setBandera(jsonLista.getString(getString(R.string.db_us_bandera)));
                    } else {
                        lista.setBandera("ot");
                    }
                    if (jsonLista.has(getString(R.string.db_us_fecha_instalacion))) {
                        lista.setFecha(jsonLista.getString(getString(R.string.db_us_fecha_instalacion)));
                    } else {
                        lista.setFecha("6 de Febrero de 2023");
                    }
                    if (jsonLista.has(getString(R.string.db_us_monedas))) {
                        lista.setMonedas(jsonLista.getInt(getString(R.string.db_us_monedas)));
                    } else {
                        lista.setMonedas(0);
                    }
                    lista.setNiveles_completados(jsonLista.getInt(getString(R.string.db_us_niveles_completados)));
                    lista.setNivelesConPistas(jsonLista.getInt(getString(R.string.db_us_niveles_completados_conpistas)));
                    lista.setNivelesSinPistas(jsonLista.getInt(getString(R.string.db_us_niveles_completados_sinpistas)));

                    if (jsonLista.has(getString(R.string.db_us_coronas) + mes_anterior)) {
                        lista.setCoronasAnteriores(jsonLista.getInt(getString(R.string.db_us_coronas) + mes_anterior));
                    } else {
                        lista.setCoronasAnteriores(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_coronas) + mes_actual)) {
                        lista.setCoronasActuales(jsonLista.getInt(getString(R.string.db_us_coronas) + mes_actual));
                    } else {
                        lista.setCoronasActuales(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_coronas))) {
                        lista.setCoronasGlobales(jsonLista.getInt(getString(R.string.db_us_coronas)));
                    } else {
                        lista.setCoronasGlobales(0);
                    }
                    lista.setSegundos(jsonLista.getInt(getString(R.string.db_us_segundos_totales)));

                    if (jsonLista.has(getString(R.string.db_us_podio_oro))) {
                        lista.setPodioOro(jsonLista.getInt(getString(R.string.db_us_podio_oro)));
                    } else {
                        lista.setPodioOro(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_podio_plata))) {
                        lista.setPodioPlata(jsonLista.getInt(getString(R.string.db_us_podio_plata)));
                    } else {
                        lista.setPodioPlata(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_podio_bronce))) {
                        lista.setPodioBronce(jsonLista.getInt(getString(R.string.db_us_podio_bronce)));
                    } else {
                        lista.setPodioBronce(0);
                    }
                    //Añadimos los valores a la lista del ranking.
                    mRankingPrevious.add(lista);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Ordenamos los datos por coronas baja a alta e invertir orden
        Collections.sort(mRankingPrevious, Comparator.comparingInt(Ranking::getCoronasAnteriores));
        // Highest previous-month crowns first. Ties keep their JSON order reversed, as in the
        // current-month list.
        Collections.reverse(mRankingPrevious);

        //Colocar todos los datos en el adaptador para luego mostrarlo en una lista
        RankingAdapter rankingAdapter = new RankingAdapter(mRankingPrevious);
        rankingAdapter.setHasStableIds(true);
        recyclerView.setAdapter(rankingAdapter);
        recyclerView.setItemAnimator(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Funcion para poner los datos propios del user
        DatosPropios(mRankingPrevious, "anterior");
    }

    //Funcion para mostrar el ranking general.
    private void RankingGlobal() {
        //Reinicio el ranking
        mRankingGlobal.clear();

        //Guardo el modo del ranking en preferencias
        editor.putString("rk", "global");
        // The all-time list also counts down to the next midnight UTC and reloads then.
        editor.apply();

        //Funcion para elegir el ranking global
        tituloRanking(tituloRanking, "global");

        //Instanciamos los objetos para mostrar el ranking.
        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        final TextView texto_temporizador = v.findViewById(R.id.txt_actualizar_ranking);
        texto_temporizador.setText("");

        //Montamos la fecha de corte para actualizar el ranking en la fecha correspondiente
        TimeZone tz = TimeZone.getTimeZone("UTC");
        TimeZone.setDefault(tz);
        Calendar cal_corte = Calendar.getInstance();
        cal_corte.set(Calendar.HOUR_OF_DAY, 0);
        cal_corte.set(Calendar.MINUTE, 0);
        cal_corte.set(Calendar.SECOND, 0);
        cal_corte.add(Calendar.DAY_OF_MONTH, 1);
        Calendar cal_actual = Calendar.getInstance();
        cuenta_atras = new CountDownTimer(cal_corte.getTimeInMillis() - cal_actual.getTimeInMillis(), 1000) {
            public void onTick(long millisUntilFinished) {
                long dias = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                millisUntilFinished -= TimeUnit.DAYS.toMillis(dias);

                long horas = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(horas);

                long minutos = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutos);

                long segundos = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                //Mostramos el mensaje en pantalla para avisar cuando se reinicia
                String mensaje = fragmentContext.getString(R.string.txt_actualizar_ranking);
                mensaje = mensaje + " " + dias + "d " + horas + "h " + minutos + "m " + segundos + "s";
                texto_temporizador.setText(mensaje);
            }

            public void onFinish() {
                //Si se termina la cuenta atras, ejecutamos esto
                cuenta_atras.cancel();
                cuenta_atras = null;

                //Actualizar lista con nueva cuenta atras y mostramos el mensaje.
                texto_temporizador.setText(fragmentContext.getString(R.string.actualizando_ranking));
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> RankingGlobal(), 5000);
            }
        }.start();

        final LinearLayout temporizador = v.findViewById(R.id.temporizador);
        temporizador.setVisibility(View.VISIBLE);

        //Pintar los botones del ranking que se muestra.
        btn_general.setBackgroundResource(R.drawable.bg_btn_actual);
        btn_general.setTextColor(fragmentContext.getResources().getColor(R.color.blue));
        btn_mes_anterior.setBackgroundResource(R.drawable.bg_toolbar);
        btn_mes_anterior.setTextColor(fragmentContext.getResources().getColor(R.color.white));
        btn_mes_actual.setBackgroundResource(R.drawable.bg_toolbar);
        btn_mes_actual.setTextColor(fragmentContext.getResources().getColor(R.color.white));

        //Obtenemos los meses actual y anterior para definir cada columna en su mes correspondiente
        cal = Calendar.getInstance();
        int mes_actual = cal.get(Calendar.MONTH);
        cal.add(Calendar.MONTH, -1);
        int mes_anterior = cal.get(Calendar.MONTH);

        //Permitimos la peticion de red en el hilo principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Descargamos el json con las coronas obtenidas
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpGet request = new HttpGet("https://ranking-cdn.example/ranking/global.json");
            HttpResponse response = httpClient.execute(request);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = rd.readLine();

            try {
                JSONObject jsonObject = new JSONObject(line);

                Iterator<String> iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject jsonLista = jsonObject.getJSONObject(key);
                    //Definimos la clase Ranking
                    Ranking lista = new Ranking();
                    //Desmontamos los datos recibidos y los ponemos en la clase Ranking
                    lista.setKey(key);

                    if (jsonLista.has(getString(R.string.db_us_nombre))) {
                        lista.setNombre(jsonLista.getString(getString(R.string.db_us_nombre)));
                    } else {
                        lista.setNombre("Player");
                    }
                    if (jsonLista.has(getString(R.string.db_us_imagen))) {
                        lista.setImagen(jsonLista.getString(getString(R.string.db_us_imagen)));
                    } else {
                        lista.setImagen("av_42");
                    }
                    if (jsonLista.has(getString(R.string.db_us_bandera))) {
                        lista.setBandera(jsonLista.getString(getString(R.string.db_us_bandera)));
                    } else {
                        lista.setBandera("ot");
                    }
                    if (jsonLista.has(getString(R.string.db_us_fecha_instalacion))) {
                        lista.setFecha(jsonLista.getString(getString(R.string.db_us_fecha_instalacion)));
                    } else {
                        lista.setFecha("6 de Febrero de 2023");
                    }
                    if (jsonLista.has(getString(R.string.db_us_monedas))) {
                        lista.setMonedas(jsonLista.getInt(getString(R.string.db_us_monedas)));
                    } else {
                        lista.setMonedas(0);
                    }
                    lista.setNiveles_completados(jsonLista.getInt(getString(R.string.db_us_niveles_completados)));
                    lista.setNivelesConPistas(jsonLista.getInt(getString(R.string.db_us_niveles_completados_conpistas)));
                    lista.setNivelesSinPistas(jsonLista.getInt(getString(R.string.db_us_niveles_completados_sinpistas)));

                    if (jsonLista.has(getString(R.string.db_us_coronas) + mes_anterior)) {
                        lista.setCoronasAnteriores(jsonLista.getInt(getString(R.string.db_us_coronas) + mes_anterior));
                    } else {
                        lista.setCoronasAnteriores(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_coronas) + mes_actual)) {
                        lista.setCoronasActuales(jsonLista.getInt(getString(R.string.db_us_coronas) + mes_actual));
                    } else {
                        lista.setCoronasActuales(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_coronas))) {
                        lista.setCoronasGlobales(jsonLista.getInt(getString(R.string.db_us_coronas)));
                    } else {
                        lista.setCoronasGlobales(0);
                    }
                    lista.setSegundos(jsonLista.getInt(getString(R.string.db_us_segundos_totales)));

                    if (jsonLista.has(getString(R.string.db_us_podio_oro))) {
                        lista.setPodioOro(jsonLista.getInt(getString(R.string.db_us_podio_oro)));
                    } else {
                        lista.setPodioOro(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_podio_plata))) {
                        lista.setPodioPlata(jsonLista.getInt(getString(R.string.db_us_podio_plata)));
                    } else {
                        lista.setPodioPlata(0);
                    }
                    if (jsonLista.has(getString(R.string.db_us_podio_bronce))) {
                        lista.setPodioBronce(jsonLista.getInt(getString(R.string.db_us_podio_bronce)));
                    } else {
                        lista.setPodioBronce(0);
                    }
                    //Añadimos los valores a la lista del ranking.
                    mRankingGlobal.add(lista);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Ordenamos los datos por coronas baja a alta e invertir orden
        Collections.sort(mRankingGlobal, Comparator.comparingInt(Ranking::getCoronasGlobales));
        // Ordered by the unsuffixed crown field, highest first.
        Collections.reverse(mRankingGlobal);

        //Colocar todos los datos en el adaptador para luego mostrarlo en una lista
        RankingAdapter rankingAdapter = new RankingAdapter(mRankingGlobal);
        rankingAdapter.setHasStableIds(true);
        recyclerView.setAdapter(rankingAdapter);
        recyclerView.setItemAnimator(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Funcion para poner los datos propios del user
        DatosPropios(mRankingGlobal, "global");
    }

    //Funcion para ir al inicio de sesion si no hay usuario autenticado
    private void IrLogin() {
        intent = new Intent(fragmentContext, LoginActivity.class);
        // CLEAR_TOP reuses an existing LoginActivity in the task and removes the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Scene transition options need Lollipop or later. Older devices start the login screen
        // with no transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle());
        } else {
            startActivity(intent);
        }

        //Cerramos el dialogo
        dismissAllowingStateLoss();
    }

    //Funcion para poner los valores del user autenticado dentro del Ranking; aparece una copa si es el #1, #2 o #3.
    private void DatosPropios(ArrayList<Ranking> ranking_temporal, String modo) {
        //Buscamos el ranking del mes para mostrar el mes correspondiente
        cal = Calendar.getInstance();
        // Recomputed here because the crown preference keys use the same 0 to 11 month suffix as
        // the JSON.
        int mes_actual = cal.get(Calendar.MONTH);
        cal.add(Calendar.MONTH, -1);
        int mes_anterior = cal.get(Calendar.MONTH);

        //Comprobamos si el user esta autenticado
        if (user != null) {

            String owner = user.getUid();
            // The panel is shared by the three lists: clear the cup and reward of the last one.
            posicionMio.setVisibility(View.VISIBLE);
            trofeoMonedasMio.setVisibility(View.GONE);
            // 999 is never shown. When the player is absent from the list, "+50" is shown instead.
            int posicion = 999;
            boolean encontrado = false;
            // The loop does not break, so if the same id appeared twice the last match would give
            // the position. JSON object keys are unique, so at most one matches.
            for (int i = 0; i < ranking_temporal.size(); i++) {
                if (ranking_temporal.get(i).getKey().equals(owner)) {
                    // Positions are 1-based list indexes after the sort, so they follow the order
                    // of whichever list was just built.
                    posicion = i + 1;
                    encontrado = true;
                }
            }
            if (encontrado) {
                posicionMio.setText(("#" + posicion));
                // Positions 1 to 3 hide the number and show a cup and the Remote Config reward in
                // its place.
                if (posicion == 1) {
                    posicionMio.setVisibility(View.INVISIBLE);
                    trofeoMonedasMio.setVisibility(View.VISIBLE);
                    trofeoMio.setVisibility(View.VISIBLE);
                    trofeoMio.setImageResource(R.drawable.ic_copa_oro);
                    monedasMio.setText(String.valueOf(monedas_oro));
                }
                if (posicion == 2) {
                    posicionMio.setVisibility(View.INVISIBLE);
                    trofeoMonedasMio.setVisibility(View.VISIBLE);
                    trofeoMio.setVisibility(View.VISIBLE);
                    trofeoMio.setImageResource(R.drawable.ic_copa_plata);
                    monedasMio.setText(String.valueOf(monedas_plata));
                }
                if (posicion == 3) {
                    posicionMio.setVisibility(View.INVISIBLE);
                    trofeoMonedasMio.setVisibility(View.VISIBLE);
                    trofeoMio.setVisibility(View.VISIBLE);
                    trofeoMio.setImageResource(R.drawable.ic_copa_bronce);
                    monedasMio.setText(String.valueOf(monedas_bronce));
                }
            } else {
                posicionMio.setText("+50");
            }

            //Colocamos el nombre del usuario autenticado a través de preferences.
            nombreMio.setText(preferences.getString(getString(R.string.db_us_nombre), "Nombre"));

            //Dependiendo de donde se obtenga el ranking, se validan las coronas
            int coronas_globales = 0;
            // The three values cascade so the one printed always matches the mode. For "actual",
            // globales stays 0, actuales reads key+month, and anteriores copies it. Any other mode
            // string prints 0.
            if (modo.equals("global")) {
                coronas_globales = preferences.getInt(getString(R.string.db_us_coronas), 0);
            }
            int coronas_actuales = coronas_globales;
            if (modo.equals("actual")) {
                coronas_actuales = preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0);
            }
            int coronas_anteriores = coronas_actuales;
            if (modo.equals("anterior")) {
                coronas_anteriores = preferences.getInt(getString(R.string.db_us_coronas) + mes_anterior, 0);
            }
            coronasMio.setText(("Coronas: " + coronas_anteriores));

            //Sacar el avatar de la memoria interna y mostrarlo
            mi_avatar = preferences.getString(getString(R.string.db_us_imagen), "av_1");
            // The bundled asset is tried first, with the remote PNG as a fallback if that fails.
            Glide.with(fragmentContext)
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/avatares/" + mi_avatar + ".webp"))
                    .dontAnimate()
                    .circleCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The fallback load is posted to the handler, so it runs after this
                            // failure callback has returned. onDismiss removes any fallback still
                            // pending.
                            handler.postDelayed(() -> Glide.with(fragmentContext)
                                    .asBitmap()
                                    .load(Uri.parse("https://assets-cdn.example/avatares/" + mi_avatar + ".png"))
                                    .dontAnimate()
                                    .into(imagenMio), 1);
                            // Returning false lets Glide finish its own failure handling for the
                            // first request.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imagenMio);

            //Sacar la bandera de la memoria interna y mostrarlo
            mi_bandera = preferences.getString(getString(R.string.db_us_bandera), "ot");
            Glide.with(fragmentContext)
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/banderas/" + mi_bandera + ".webp"))
                    .dontAnimate()
                    .circleCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            handler.postDelayed(() -> Glide.with(fragmentContext)
                                    .asBitmap()
                                    .load(Uri.parse("https://assets-cdn.example/banderas/" + mi_bandera + ".png"))
                                    .dontAnimate()
                                    .into(bandera_mia), 1);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(bandera_mia);

            //Recuperar el rango a partir de los niveles completados guardados en preferencias.
            int niveles_completados = preferences.getInt(getString(R.string.db_us_niveles_completados), 0);
            // The rank image name depends only on the locally stored count of completed levels.
            mi_rango = Rank.getRango(niveles_completados);

            //Cargo el archivo webp con el nombre de la imagen especificada en las referencias, y lo muestro en la imagen
            Glide.with(fragmentContext)
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/logrosyrangos/" + mi_rango + ".webp"))
                    .dontAnimate()
                    .circleCrop()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            handler.postDelayed(() -> Glide.with(fragmentContext)
                                    .asBitmap()
                                    .load(Uri.parse("https://assets-cdn.example/logrosyrangos/" + mi_rango + ".png"))
                                    .dontAnimate()
                                    .into(rango_mio), 1);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(rango_mio);
        } else {
            //Si no hay usuario autenticado, asignamos el boton para autenticarnos
            btn_iniciar_sesion.setOnClickListener(e->{
                //Boton clic_sonido
                SoundPoolManager.Reproducir("clic_sonido");

                //Para evitar el doble click
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Opening the login screen also closes this dialog.
                IrLogin();
            });
        }

    }

    /**
     * Sets the title for the given mode. "mes_actual" and "mes_anterior" get the month name and
     * year, "global" gets a fixed string, and any other value leaves the title unchanged.
     */
    void tituloRanking(TextView titulo, String modo) {
        //Funcion para poner el titulo con fecha al ranking dependiendo del mes o ranking global
        //Obtenemos el mes actual para obtener el mes
        cal = Calendar.getInstance();
        if (modo.equals("mes_actual")) {
            mes_elegido = cal.get(Calendar.MONTH);
            ano = cal.get(Calendar.YEAR);
        }
        // cal.add rolls the year back as well, so in January the title shows Diciembre with the
        // previous year.
        if (modo.equals("mes_anterior")) {
            cal.add(Calendar.MONTH, -1);
            ano = cal.get(Calendar.YEAR);
            mes_elegido = cal.get(Calendar.MONTH);
        }

        //Definimos el nombre del mes que hemos seleccionado
        if (mes_elegido == 0) {
            // Calendar months are 0-based, so 0 is January. In "global" mode the month and year
            // fields keep their last values, but they are not used there.
            mes = "Enero";
        }
        if (mes_elegido == 1) {
            mes = "Febrero";
        }
        if (mes_elegido == 2) {
            mes = "Marzo";
        }
        if (mes_elegido == 3) {
            mes = "Abril";
        }
        if (mes_elegido == 4) {
            mes = "Mayo";
        }
        if (mes_elegido == 5) {
            mes = "Junio";
        }
        if (mes_elegido == 6) {
            mes = "Julio";
        }
        if (mes_elegido == 7) {
            mes = "Agosto";
        }
        if (mes_elegido == 8) {
            mes = "Septiembre";
        }
        if (mes_elegido == 9) {
            mes = "Octubre";
        }
        if (mes_elegido == 10) {
            mes = "Noviembre";
        }
        if (mes_elegido == 11) {
            mes = "Diciembre";
        }

        //Colocamos el nombre elegido al título para mostrarlo al usuario, dependiendo el modo se pone el nombre sino se coloca directamente el titulo de ranking.
        if (modo.equals("mes_actual")) {
            String texto_titulo = "RANKING (" + mes + " " + ano + ")";
            titulo.setText(texto_titulo);
        }
        if (modo.equals("mes_anterior")) {
            String texto_titulo = "RANKING (" + mes + " " + ano + ")";
            titulo.setText(texto_titulo);
        }
        if (modo.equals("global")) {
            titulo.setText(fragmentContext.getString(R.string.txt_ranking));
        }
    }

    //Función para iniciar las vistas y objetos del dialogo.
    void getInit() {

        // Created on the thread that builds the view, so posted Glide retries run there. It must
        // exist before DatosPropios posts to it.
        handler = new Handler();
        mLastClickTime = 0;
        nombreMio = v.findViewById(R.id.nombreMio);
        coronasMio = v.findViewById(R.id.coronasMio);
        imagenMio = v.findViewById(R.id.imgRankingMio);
        trofeoMio = v.findViewById(R.id.trofeoMio);
        trofeoMonedasMio = v.findViewById(R.id.trofeo_posicion_mio);
        monedasMio = v.findViewById(R.id.monedas_mias);
        posicionMio = v.findViewById(R.id.posicionMio);
        tituloRanking = v.findViewById(R.id.tituloRanking);
        btn_mes_actual = v.findViewById(R.id.btn_mes_actual);
        btn_mes_anterior = v.findViewById(R.id.btn_mes_anterior);
        btn_general = v.findViewById(R.id.btn_general);
        bandera_mia = v.findViewById(R.id.banderaMia);
        rango_mio = v.findViewById(R.id.rangoMio);
        miPosicion = v.findViewById(R.id.mi_posicion);
        recyclerView = v.findViewById(R.id.recyclerview);
        btn_close = v.findViewById(R.id.btn_close);
        // Must be set before any list loads, because each load writes the mode through editor.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        editor = preferences.edit();
        sin_sesion = v.findViewById(R.id.sin_sesion);
        btn_iniciar_sesion = v.findViewById(R.id.btn_iniciar_sesion);
        manager = requireActivity().getSupportFragmentManager();
        shopDialog = ShopDialog.newInstance();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so strings and colours can be read from timer callbacks. onDismiss clears it again.
        this.fragmentContext = context;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener is told before the timer is cancelled and the references are cleared.
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        if (cuenta_atras!= null){
            cuenta_atras.cancel();
            cuenta_atras = null;
        }
        recyclerView = null;
        preferences = null;
        user = null;
        nombreMio = null;
        coronasMio = null;
        posicionMio = null;
        tituloRanking = null;
        btn_mes_actual = null;
        btn_mes_anterior = null;
        btn_general = null;
        monedasMio = null;
        rango_mio = null;
        trofeoMio = null;
        imagenMio = null;
        bandera_mia = null;
        btn_close = null;
        btn_iniciar_sesion = null;
        trofeoMonedasMio = null;
        miPosicion = null;
        sin_sesion = null;
        mes = null;
        top_monedas = null;
        btn_monedas = null;
        shopDialog = null;
        v = null;
        fragmentContext = null;
        // Drops pending Glide fallback loads and list reloads. It must come before the field is
        // nulled on the next line.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        cal = null;
        mi_avatar = null;
        mi_bandera = null;
        mi_rango = null;
        intent = null;
        mListener = null;
        manager = null;
        prev= null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press plays the click sound and goes through dismissAllowingStateLoss, so onDismiss
        // runs the same cleanup as the close button.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                //Boton clic_sonido
                SoundPoolManager.Reproducir("clic_sonido");

                dismissAllowingStateLoss();
            }
        };
    }
}
