/*
 * Runs the app's launch screen. It animates the splash text, starts the sound, shop, push, ad and
 * Firebase services, and performs one-time data tasks before choosing the next screen. onCreate
 * first builds the shared preferences editor and views in getInit; the purchase check,
 * install-date and local migration steps then write through that editor. For a signed-in user,
 * onCreate also moves the legacy database node, refreshes the streamer flag and settles the
 * previous month's crown ranking. Only after the Remote Config fetch completes does lanzarSplash
 * schedule the text changes and, 4.5 seconds later, show a version warning dialog or open the
 * main, login or offline screen.
 */
package com.cysavo.apps.adivinalarima;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.firebase.client.Firebase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Launch activity. Its fields carry state between the asynchronous callbacks started in onCreate
 * and the delayed steps that lanzarSplash posts on the shared handler.
 */
public class SplashActivity extends Activity {

    private TextView textSplash;
    private Animation ltr;
    /**
     * Holds the localized month name chosen by the twelve month checks in FechaInstalacion; it is
     * used only to build the install date string there.
     */
    private String nombre_mes;
    /**
     * The Remote Config values from here to url_boton are read in the last delayed step of
     * lanzarSplash. advertencia_version is compared with versionName and replaces YYY in the
     * warning text.
     */
    private String advertencia_version;
    private String titulo_advertencia;
    private String texto_advertencia;
    private String texto_boton;
    private String url_boton;
    private FirebaseUser user;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Whether the version warning is switched on remotely. It stays false until the 4.5 second
     * step overwrites it.
     */
    private boolean advertencia = false;
    /**
     * When true, the warning button lets the user continue into the app. When false, the button
     * opens url_boton instead and the user cannot get past the dialog.
     */
    private boolean advertencia_jugar = true;
    /**
     * Parallel lists filled by ComprobarGanadores. Index k of Uid and index k of Coronas describe
     * the same user, and after reversal the highest crown count comes first.
     */
    private ArrayList<String> Uid;
    private ArrayList<Integer> Coronas;
    /**
     * Compared with the remote 'version' key. An equal value suppresses the warning dialog even
     * when the warning is enabled.
     */
    private final String versionName = "2.0.1";
    /**
     * Preferences and the single editor are created in getInit. Every method here that writes
     * preferences goes through this one editor, so getInit must run before any of them.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * One handler carries every delayed splash step, so onBackPressed can cancel all pending steps
     * with a single removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    public SplashActivity() {
        // Reads the signed-in user when the activity object is built, before onCreate. onCreate
        // uses this value to decide whether the per-user database tasks run; the routing step
        // reads the user again before navigating.
        this.user = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Configures Remote Config and starts the fetch whose completion drives the whole splash
     * sequence. Nothing else calls lanzarSplash.
     */
    public void CargarDatosRemotos() {
        this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A fetch within 1800 seconds (30 minutes) of the last successful one is served from
        // cached values instead of the network.
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(1800)
                        .build();
        this.mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults from the XML resource cover keys that were never fetched or are absent on the
        // server, so the getBoolean and getString calls in lanzarSplash always have a value to
        // return.
        this.mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The complete listener fires on success and on failure alike, so the splash continues
        // even offline. Passing the activity scopes the listener to this activity's lifecycle.
        this.mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> this.lanzarSplash());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fullscreen is set before the layout is inflated so the splash covers the status bar from
        // the first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // The sound manager is instantiated first because the dialog and exit buttons below play
        // click sounds through it.
        SoundPoolManager.Instanciar(this);
        ShopManager.Instanciar(this, this);
        Firebase.setAndroidContext(this);
        // Verbose OneSignal messages go to the log; the second argument turns off on-screen alert
        // popups.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        // getInit must come first because it creates preferences, editor and textSplash.
        // VerificarCompras, FechaInstalacion, Cambio202 and the delayed steps of lanzarSplash all
        // depend on them.
        getInit();
        VerificarCompras();
        // FechaInstalacion runs before Cambio202. If a date is still stored under the old
        // preference key, Cambio202 moves it over afterwards and it replaces the date written
        // here.
        FechaInstalacion();
        CargarDatosRemotos();

        // The three database tasks build paths from the uid, so they run only when a user was
        // signed in at construction time.
        if (this.user != null) {
            ComprobarGanadores();
            Cambio20();
            ComprobarStreamer();
        }

        // Needs no user and runs on every launch. Once the old keys are gone it finds nothing to
        // move and applies an empty batch.
        Cambio202();

        // Initialize the AppLovin SDK
        AppLovinSdk.getInstance( this.getApplicationContext() ).setMediationProvider( "max" );
        // The listener body is empty, so nothing in the splash waits for ad initialization before
        // routing.
        AppLovinSdk.initializeSdk( this.getApplicationContext(), new AppLovinSdk.SdkInitializationListener() {

            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
            }
        } );

    }

    /**
     * Moves values from the old pref_* keys to the db_us_* keys in local preferences, deleting
     * each old key after it is copied. Strings move when present. Integers move only when greater
     * than zero, because getInt's default of 0 cannot be told apart from a stored 0; a stored 0
     * therefore stays under its old key. All changes are collected in the shared editor and
     * written together.
     */
    private void Cambio202() {
        String nombre = this.preferences.getString(this.getString(R.string.pref_nombre), null);
        if (nombre != null) {
            this.editor.putString(this.getString(R.string.db_us_nombre), nombre);
            this.editor.remove(this.getString(R.string.pref_nombre));
        }
        int cambio_de_nombre = this.preferences.getInt(this.getString(R.string.pref_cambio_de_nombre), 0);
        if (cambio_de_nombre > 0) {
            this.editor.putInt(this.getString(R.string.db_us_cambio_de_nombre), cambio_de_nombre);
            this.editor.remove(this.getString(R.string.pref_cambio_de_nombre));
        }
        String imagen = this.preferences.getString(this.getString(R.string.pref_imagen), null);
        if (imagen != null) {
            this.editor.putString(this.getString(R.string.db_us_imagen), imagen);
            this.editor.remove(this.getString(R.string.pref_imagen));
        }
        String email = this.preferences.getString(this.getString(R.string.pref_email), null);
        if (email != null) {
            this.editor.putString(this.getString(R.string.db_us_email), email);
            this.editor.remove(this.getString(R.string.pref_email));
        }
        String bandera = this.preferences.getString(this.getString(R.string.pref_bandera), null);
        if (bandera != null) {
            this.editor.putString(this.getString(R.string.db_us_bandera), bandera);
            this.editor.remove(this.getString(R.string.pref_bandera));
        }
        int iniciar_sesion = this.preferences.getInt(this.getString(R.string.pref_iniciar_sesion), 0);
        if (iniciar_sesion > 0) {
            this.editor.putInt(this.getString(R.string.db_us_iniciar_sesion), iniciar_sesion);
            this.editor.remove(this.getString(R.string.pref_iniciar_sesion));
        }
        int niveles_completados = this.preferences.getInt(this.getString(R.string.pref_niveles_completados), 0);
        if (niveles_completados > 0) {
            this.editor.putInt(this.getString(R.string.db_us_niveles_completados), niveles_completados);
            this.editor.remove(this.getString(R.string.pref_niveles_completados));
        }
        int niveles_completados_conpistas = this.preferences.getInt(this.getString(R.string.pref_niveles_completados_conpistas), 0);
        if (niveles_completados_conpistas > 0) {
            this.editor.putInt(this.getString(R.string.db_us_niveles_completados_conpistas), niveles_completados_conpistas);
            this.editor.remove(this.getString(R.string.pref_niveles_completados_conpistas));
        }
        int niveles_completados_sinpistas = this.preferences.getInt(this.getString(R.string.pref_niveles_completados_sinpistas), 0);
        if (niveles_completados_sinpistas > 0) {
            this.editor.putInt(this.getString(R.string.db_us_niveles_completados_sinpistas), niveles_completados_sinpistas);
            this.editor.remove(this.getString(R.string.pref_niveles_completados_sinpistas));
        }
        int segundos_totales = this.preferences.getInt(this.getString(R.string.pref_segundos_totales), 0);
        if (segundos_totales > 0) {
            this.editor.putInt(this.getString(R.string.db_us_segundos_totales), segundos_totales);
            this.editor.remove(this.getString(R.string.pref_segundos_totales));
        }
        int podio_oro = this.preferences.getInt(this.getString(R.string.pref_podio_oro), 0);
        if (podio_oro > 0) {
            this.editor.putInt(this.getString(R.string.db_us_podio_oro), podio_oro);
            this.editor.remove(this.getString(R.string.pref_podio_oro));
        }
        int podio_plata = this.preferences.getInt(this.getString(R.string.pref_podio_plata), 0);
        if (podio_plata > 0) {
            this.editor.putInt(this.getString(R.string.db_us_podio_plata), podio_plata);
            this.editor.remove(this.getString(R.string.pref_podio_plata));
        }
        int podio_bronce = this.preferences.getInt(this.getString(R.string.pref_podio_bronce), 0);
        if (podio_bronce > 0) {
            this.editor.putInt(this.getString(R.string.db_us_podio_bronce), podio_bronce);
            this.editor.remove(this.getString(R.string.pref_podio_bronce));
        }
        int monedas = this.preferences.getInt(this.getString(R.string.pref_monedas), 0);
        if (monedas > 0) {
            this.editor.putInt(this.getString(R.string.db_us_monedas), monedas);
            this.editor.remove(this.getString(R.string.pref_monedas));
        }
        int coronas = this.preferences.getInt(this.getString(R.string.pref_coronas), 0);
        if (coronas > 0) {
            this.editor.putInt(this.getString(R.string.db_us_coronas), coronas);
            this.editor.remove(this.getString(R.string.pref_coronas));
        }
        String logros_reclamados = this.preferences.getString(this.getString(R.string.pref_logros_reclamados), null);
        if (logros_reclamados != null) {
            this.editor.putString(this.getString(R.string.db_us_logros_reclamados), logros_reclamados);
            this.editor.remove(this.getString(R.string.pref_logros_reclamados));
        }
        // If present, this overwrites any install date FechaInstalacion wrote moments earlier, so
        // the older recorded date survives the migration.
        String fecha_instalacion = this.preferences.getString(this.getString(R.string.pref_fecha_instalacion), null);
        if (fecha_instalacion != null) {
            this.editor.putString(this.getString(R.string.db_us_fecha_instalacion), fecha_instalacion);
            this.editor.remove(this.getString(R.string.pref_fecha_instalacion));
        }
        int x3 = this.preferences.getInt(this.getString(R.string.pref_multiplica_x3), 0);
        if (x3 > 0) {
            this.editor.putInt(this.getString(R.string.db_us_multiplica_x3), x3);
            this.editor.remove(this.getString(R.string.pref_multiplica_x3));
        }
        int tutorial = this.preferences.getInt(this.getString(R.string.pref_tutorial), 0);
        if (tutorial > 0) {
            this.editor.putInt(this.getString(R.string.db_us_tutorial), tutorial);
            this.editor.remove(this.getString(R.string.pref_tutorial));
        }
        // A single apply commits every put and remove above, asynchronously. If anything throws
        // before this line, none of the moves are saved.
        this.editor.apply();
    }

    /**
     * Reads once whether this user's streamer node exists in the database and mirrors the answer
     * into the local 'streamer' boolean.
     */
    private void ComprobarStreamer() {
        DatabaseReference db_users = FirebaseDatabase.getInstance().getReference(this.getString(R.string.db_us_users) + "/" + this.user.getUid() + "/" + this.getString(R.string.db_us_streamer));
        db_users.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    editor.putBoolean("streamer", true);
                    editor.apply();
                } else if (preferences.getBoolean("streamer", false)) {
                    editor.putBoolean("streamer", false);
                    editor.apply();
                }
            }

            // On a read error the local flag keeps its previous value.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Moves a signed-in user's data from the legacy 'Usuarios/<uid>' node to the newer users,
     * achievements and progress nodes. Each legacy field is removed after it is copied, and the
     * whole legacy node is removed at the end. If the legacy node is absent, every exists check
     * fails and only the category loop and the final removal run.
     */
    private void Cambio20() {
        DatabaseReference db_logros = FirebaseDatabase.getInstance().getReference(this.getString(R.string.db_ac_achievements) + "/" + this.user.getUid());
        DatabaseReference db_users = FirebaseDatabase.getInstance().getReference("Usuarios/" + this.user.getUid());
        final DatabaseReference db_users2 = FirebaseDatabase.getInstance().getReference(this.getString(R.string.db_us_users) + "/" + this.user.getUid());
        final DatabaseReference db_progress = FirebaseDatabase.getInstance().getReference(this.getString(R.string.db_pr_progress) + "/" + this.user.getUid());
        // The node is read once. All writes inside the callback are fired without waiting for
        // completion, and no write result is checked.
        db_users.addListenerForSingleValueEvent(new ValueEventListener() {

            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_nombre)).exists()) {
                    String nombre = snapshot.child(SplashActivity.this.getString(R.string.pref_nombre)).getValue(String.class);
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_nombre)).setValue(nombre);
                    db_users.child(SplashActivity.this.getString(R.string.pref_nombre)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_cambio_de_nombre)).exists()) {
                    // Numeric fields are read as whatever type the database holds, turned into
                    // text with String.valueOf, and passed through ConvertStringToInt. The new
                    // node therefore gets an int value whatever type the legacy value had.
                    int Cdn = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_cambio_de_nombre)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_cambio_de_nombre)).setValue(Cdn);
                    db_users.child(SplashActivity.this.getString(R.string.pref_cambio_de_nombre)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_imagen)).exists()) {
                    String imagen = snapshot.child(SplashActivity.this.getString(R.string.pref_imagen)).getValue(String.class);
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_imagen)).setValue(imagen);
                    db_users.child(SplashActivity.this.getString(R.string.pref_imagen)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_email)).exists()) {
                    String email = snapshot.child(SplashActivity.this.getString(R.string.pref_email)).getValue(String.class);
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_email)).setValue(email);
                    db_users.child(SplashActivity.this.getString(R.string.pref_email)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_bandera)).exists()) {
                    String bandera = snapshot.child(SplashActivity.this.getString(R.string.pref_bandera)).getValue(String.class);
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_bandera)).setValue(bandera);
                    db_users.child(SplashActivity.this.getString(R.string.pref_bandera)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_iniciar_sesion)).exists()) {
                    int isesion = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_iniciar_sesion)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_iniciar_sesion)).setValue(isesion);
                    db_users.child(SplashActivity.this.getString(R.string.pref_iniciar_sesion)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_niveles_completados)).exists()) {
                    int ncompletados = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_niveles_completados)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_niveles_completados)).setValue(ncompletados);
                    db_users.child(SplashActivity.this.getString(R.string.pref_niveles_completados)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_niveles_completados_conpistas)).exists()) {
                    int ncompletados = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_niveles_completados_conpistas)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_niveles_completados_conpistas)).setValue(ncompletados);
                    db_users.child(SplashActivity.this.getString(R.string.pref_niveles_completados_conpistas)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_niveles_completados_sinpistas)).exists()) {
                    int ncompletados = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_niveles_completados_sinpistas)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_niveles_completados_sinpistas)).setValue(ncompletados);
                    db_users.child(SplashActivity.this.getString(R.string.pref_niveles_completados_sinpistas)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_segundos_totales)).exists()) {
                    int sgtotales = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_segundos_totales)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_segundos_totales)).setValue(sgtotales);
                    db_users.child(SplashActivity.this.getString(R.string.pref_segundos_totales)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_podio_oro)).exists()) {
                    int podio = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_podio_oro)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_podio_oro)).setValue(podio);
                    db_users.child(SplashActivity.this.getString(R.string.pref_podio_oro)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_podio_plata)).exists()) {
                    int podio = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_podio_plata)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_podio_plata)).setValue(podio);
                    db_users.child(SplashActivity.this.getString(R.string.pref_podio_plata)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_podio_bronce)).exists()) {
                    int podio = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_podio_bronce)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_podio_bronce)).setValue(podio);
                    db_users.child(SplashActivity.this.getString(R.string.pref_podio_bronce)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_monedas)).exists()) {
                    int monedas = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_monedas)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_monedas)).setValue(monedas);
                    db_users.child(SplashActivity.this.getString(R.string.pref_monedas)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_coronas)).exists()) {
                    int coronas = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_coronas)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_coronas)).setValue(coronas);
                    db_users.child(SplashActivity.this.getString(R.string.pref_coronas)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_logros_reclamados)).exists()) {
                    String lreclamado = snapshot.child(SplashActivity.this.getString(R.string.pref_logros_reclamados)).getValue(String.class);
                    // Claimed achievements are written to the achievements/<uid> node itself, not
                    // to a child of the users node, replacing whatever that node held.
                    db_logros.setValue(lreclamado);
                    db_users.child(SplashActivity.this.getString(R.string.pref_logros_reclamados)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_fecha_instalacion)).exists()) {
                    String fecha_instalacion = snapshot.child(SplashActivity.this.getString(R.string.pref_fecha_instalacion)).getValue(String.class);
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_fecha_instalacion)).setValue(fecha_instalacion);
                    db_users.child(SplashActivity.this.getString(R.string.pref_fecha_instalacion)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_multiplica_x3)).exists()) {
                    int multiplicar = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_multiplica_x3)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_multiplica_x3)).setValue(multiplicar);
                    db_users.child(SplashActivity.this.getString(R.string.pref_multiplica_x3)).removeValue();
                }
                if (snapshot.child(SplashActivity.this.getString(R.string.pref_tutorial)).exists()) {
                    int tutorial = ConvertStringToInt.StringToInt(String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_tutorial)).getValue()));
                    db_users2.child(SplashActivity.this.getString(R.string.db_us_tutorial)).setValue(tutorial);
                    db_users.child(SplashActivity.this.getString(R.string.pref_tutorial)).removeValue();
                }
                // The number of progress entries to copy is the length of the Remote Config
                // 'Categories' JSON array. The fetch started in onCreate may still be running, so
                // this reads whatever values are active at this moment.
                String categorias = FirebaseRemoteConfig.getInstance().getString("Categories");
                try {
                    JSONArray json = new JSONArray(categorias);
                    for (int i = 0; i < json.length(); i++) {
                        // For example, with a three-entry array, progress entries 0, 1 and 2 are
                        // checked. A legacy entry at index 3 or above is not copied and is deleted
                        // along with the legacy node below.
                        if (snapshot.child(SplashActivity.this.getString(R.string.pref_progreso)).child(String.valueOf(i)).exists()) {
                            String niveles_completados = String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_progreso)).child(String.valueOf(i)).child(SplashActivity.this.getString(R.string.pref_niveles_completados)).getValue());
                            String coronas_conseguidas = String.valueOf(snapshot.child(SplashActivity.this.getString(R.string.pref_progreso)).child(String.valueOf(i)).child(SplashActivity.this.getString(R.string.pref_coronas_conseguidas)).getValue());
                            // Both progress values are written as text from String.valueOf, so a
                            // missing legacy child is stored as the string "null".
                            db_progress.child(String.valueOf(i)).child(SplashActivity.this.getString(R.string.db_pr_niveles_completados)).setValue(niveles_completados);
                            db_progress.child(String.valueOf(i)).child(SplashActivity.this.getString(R.string.db_pr_coronas_conseguidas)).setValue(coronas_conseguidas);
                            db_users.child(SplashActivity.this.getString(R.string.pref_progreso)).child(String.valueOf(i)).removeValue();
                        }
                    }
                } catch (JSONException e) {
                    // If 'Categories' is not valid JSON, the method returns before the final
                    // removal. The legacy node keeps its progress data for a later launch, but the
                    // fields moved above are already gone from it.
                    e.printStackTrace();
                    return;
                }
                // Deletes the entire legacy node, including any children the steps above did not
                // copy.
                db_users.removeValue();
            }

            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Schedules three steps on the shared handler, timed from the moment the Remote Config fetch
     * completes: the second splash text at 1.5 s, the third at 3 s, and the routing decision at
     * 4.5 s. Each text change replays the same ltr animation.
     */
    void lanzarSplash() {
        handler.postDelayed(() -> {
            this.textSplash.setText(SplashActivity.this.getString(R.string.texto_2_splash));
            SplashActivity.this.textSplash.startAnimation(SplashActivity.this.ltr);
        }, 1500);

        handler.postDelayed(() -> {
            this.textSplash.setText(SplashActivity.this.getString(R.string.texto_3_splash));
            this.textSplash.startAnimation(SplashActivity.this.ltr);
        }, 3000);

        handler.postDelayed(() -> {
            // These values come from whatever Remote Config has activated, or from the XML
            // defaults for keys never activated.
            this.advertencia = this.mFirebaseRemoteConfig.getBoolean("activado");
            this.advertencia_jugar = this.mFirebaseRemoteConfig.getBoolean("jugar");
            this.titulo_advertencia = this.mFirebaseRemoteConfig.getString("titulo");
            this.texto_advertencia = this.mFirebaseRemoteConfig.getString("texto");
            this.texto_boton = this.mFirebaseRemoteConfig.getString("boton");
            this.url_boton = this.mFirebaseRemoteConfig.getString("url");
            this.advertencia_version = this.mFirebaseRemoteConfig.getString("version");
            // The warning is skipped when it is off or when the remote version equals versionName.
            // For example, a remote 'version' of 2.0.1 goes straight to routing, while any other
            // text shows the dialog.
            if (!SplashActivity.this.advertencia || SplashActivity.this.versionName
                    .equals(SplashActivity.this.advertencia_version)) {
                if (SplashActivity.this.isOnline()) {
                    // Reads the current user again instead of trusting the value from
                    // construction, since sign-in state can change in the meantime.
                    SplashActivity.this.user = FirebaseAuth.getInstance().getCurrentUser();

                    if (SplashActivity.this.user != null) {
                        IrInicio();
                    } else {
                        IrLogin();
                    }

                } else {
                    IrSinInternet();
                }
            } else {
                // Hides the splash content so that only the dialog is visible.
                SplashActivity.this
                        .findViewById(R.id.todo_splash).setVisibility(View.GONE);

                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_advertencia);
                // Because the dialog is not cancelable, back presses and outside taps do not
                // dismiss it; its button is the only way forward.
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                TextView title = dialog.findViewById(R.id.titulo_advertencia);
                title.setText(SplashActivity.this.titulo_advertencia);

                TextView text = dialog.findViewById(R.id.texto_advertencia);
                // Fills the placeholders in the remote text: XXX becomes the installed versionName
                // and YYY the remote version. For example, 'XXX to YYY' reads '2.0.1 to ' followed
                // by the remote value.
                String texto_final =
                        texto_advertencia.replace("XXX", SplashActivity.this.versionName)
                                .replace("YYY", SplashActivity.this.advertencia_version);
                // The text is parsed as HTML, so markup such as bold or line-break tags in the
                // remote string is rendered.
                text.setText(Html.fromHtml(texto_final));

                TextView boton = dialog.findViewById(R.id.btn_advertencia);
                // Both branches set the same remote button label; only the click action differs.
                if (SplashActivity.this.advertencia_jugar) {

                    boton.setText(SplashActivity.this.texto_boton);
                    boton.setOnClickListener(view -> {
                        SoundPoolManager.Reproducir("clic_sonido");

                        if (SplashActivity.this.isOnline()) {
                            // This uses the user field from construction, because this branch does
                            // not repeat the refresh done in the non-warning path above.
                            if (user != null) {
                                IrInicio();
                            } else {
                                IrLogin();
                            }
                        } else {
                            IrSinInternet();
                        }
                    });

                } else {

                    boton.setText(SplashActivity.this.texto_boton);
                    boton.setOnClickListener(view -> {
                        SoundPoolManager.Reproducir("clic_sonido");
                        // Opens url_boton in whichever app handles the view intent. The dialog is
                        // not dismissed, so it is still shown when the user returns.
                        Uri uri = Uri.parse(SplashActivity.this.url_boton);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        SplashActivity.this.startActivity(intent);
                    });
                }

                Window window = dialog.getWindow();
                // Width, height and fullscreen are set on the dialog window before show, so the
                // dialog spans the screen width and keeps the status bar hidden.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.show();
            }
        }, 4500);
    }

    /**
     * Creates the shared preferences and editor, gives the splash text the custom font and starts
     * its first left-to-right animation. The same Animation object is reused by the later text
     * steps.
     */
    void getInit() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = this.preferences.edit();
        this.textSplash = findViewById(R.id.texto_splash_0);
        Typeface myFont = ResourcesCompat.getFont(this, R.font.avedisplay);
        this.textSplash.setTypeface(myFont);
        this.ltr = AnimationUtils.loadAnimation(this, R.anim.left_to_right_fade);
        this.textSplash.startAnimation(this.ltr);
    }

    /**
     * Records the install date once, as '<day> <month name> <year>' with a localized month name,
     * and only when the db_us_fecha_instalacion key holds nothing yet. For example, day 5 in the
     * March branch gives '5', a space, the mes_marzo string, a space and the year.
     */
    void FechaInstalacion() {
        Calendar calendar = Calendar.getInstance();
        int dia = calendar.get(Calendar.DAY_OF_MONTH);
        int mes = calendar.get(Calendar.MONTH);
        int ano = calendar.get(Calendar.YEAR);

        // Calendar.MONTH counts from zero, so the month is matched against the Calendar constants
        // rather than the numbers 1 to 12.
        if (mes == Calendar.JANUARY) {
            this.nombre_mes = getString(R.string.mes_enero);
        }
        if (mes == Calendar.FEBRUARY) {
            this.nombre_mes = getString(R.string.mes_febrero);
        }
        if (mes == Calendar.MARCH) {
            this.nombre_mes = getString(R.string.mes_marzo);
        }
        if (mes == Calendar.APRIL) {
            this.nombre_mes = getString(R.string.mes_abril);
        }
        if (mes == Calendar.MAY) {
            this.nombre_mes = getString(R.string.mes_mayo);
        }
        if (mes == Calendar.JUNE) {
            this.nombre_mes = getString(R.string.mes_junio);
        }
        if (mes == Calendar.JULY) {
            this.nombre_mes = getString(R.string.mes_julio);
        }
        if (mes == Calendar.AUGUST) {
            this.nombre_mes = getString(R.string.mes_agosto);
        }
        if (mes == Calendar.SEPTEMBER) {
            this.nombre_mes = getString(R.string.mes_septiembre);
        }
        if (mes == Calendar.OCTOBER) {
            this.nombre_mes = getString(R.string.mes_octubre);
        }
        if (mes == Calendar.NOVEMBER) {
            this.nombre_mes = getString(R.string.mes_noviembre);
        }
        if (mes == Calendar.DECEMBER) {
            this.nombre_mes = getString(R.string.mes_diciembre);
        }
        if (this.preferences.getString(this.getString(R.string.db_us_fecha_instalacion), "")
                .equals("")) {
            String fecha_completa =
                    dia + " " + this.nombre_mes + " " + ano;
            this.editor.putString(this.getString(R.string.db_us_fecha_instalacion), fecha_completa);
            // apply queues an asynchronous write, then commit writes the same pending state
            // synchronously on this thread.
            this.editor.apply();
            this.editor.commit();
        }
    }

    /**
     * Opens the main screen with a scene transition on API 21 and above, and with a plain start on
     * older versions.
     */
    void IrInicio() {
        Intent siguientePantalla = new Intent(this, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(siguientePantalla,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(siguientePantalla);
        }
    }

    /**
     * Same launch pattern as IrInicio, but for the login screen, used when no user is signed in.
     */
    void IrLogin() {
        Intent siguientePantalla = new Intent(this, LoginActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(siguientePantalla,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(siguientePantalla);
        }
    }

    /**
     * Same launch pattern as IrInicio, but for the offline screen, used when isOnline reports no
     * network.
     */
    void IrSinInternet() {
        Intent sinInternet = new Intent(this, SinInternetActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(sinInternet,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(sinInternet);
        }
    }

    /**
     * Queries owned in-app purchases through Play Billing and stores in pref_quitar_anuncios
     * whether the ad-removal product is among them.
     */
    void VerificarCompras() {
        final BillingClient finalBillingClient =
                BillingClient.newBuilder(this)
                        .enablePendingPurchases()
                        .setListener((billingResult, list) -> {
                        })
                        .build();
        finalBillingClient.startConnection(new BillingClientStateListener() {
            public void onBillingServiceDisconnected() {
            }

            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // When billing setup does not report OK, the query is skipped and the stored flag
                // keeps its previous value.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    finalBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            ((billingResult1, list) -> {
                                // An empty list of owned purchases leaves the ad-removal flag
                                // false.
                                if (list.size() == 0) {
                                    SplashActivity.this.editor.putBoolean(
                                            SplashActivity.this.getString(R.string.pref_quitar_anuncios),
                                            false);
                                } else {
                                    SplashActivity.this.editor.putBoolean(
                                            SplashActivity.this.getString(R.string.pref_quitar_anuncios),
                                            false);
                                    // The flag starts false and becomes true only when some
                                    // purchase's first product id equals cia_pack_0. Any further
                                    // products within the same purchase are not checked.
                                    for (Purchase purchase : list) {
                                        if (purchase.getProducts().get(0)
                                                .equals(
                                                        SplashActivity.this.getString(R.string.cia_pack_0))) {
                                            SplashActivity.this.editor.putBoolean(
                                                    SplashActivity.this.getString(R.string.pref_quitar_anuncios),
                                                    true);
                                        }
                                    }
                                }
                                // The flag is written once per query result, after every purchase
                                // has been examined.
                                SplashActivity.this.editor.apply();
                            }));
                }
            }
        });
    }

    /**
     * Back does not leave the splash directly; it opens a non-cancelable exit dialog instead.
     */
    @Override
    public void onBackPressed() {

        SoundPoolManager.Reproducir("clic_sonido");

        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(R.string.dialogo_salir)
                .setCancelable(false)
                .setPositiveButton(R.string.salir_si, (dialogInterface, i) -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    // Cancels every pending splash step so the routing step cannot open a new
                    // screen after the app has closed.
                    handler.removeCallbacksAndMessages(null);
                    // Closes this activity and every activity below it in the same task.
                    finishAffinity();
                })

                .setNegativeButton(R.string.salir_no, (dialogInterface, i) -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                })

                .show();
    }

    /**
     * Returns true when there is an active network that is connected or still connecting. It does
     * not test whether that network actually reaches the internet.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Awards the previous month's podium once. If the Ranking node lacks a 'ranking_<month>'
     * marker, it ranks every user by that month's crown field and gives the top three a podium
     * count and coins. It also sets each user's crown field from two months back to 0, then sets
     * the new marker and removes the old one.
     */
    void ComprobarGanadores() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the year back as needed, so in January mes_anterior is 11 and
        // dos_meses_antes is 10; in March they are 1 and 0.
        calendar.add(Calendar.MONTH, -1);
        final int mes_anterior = calendar.get(Calendar.MONTH);
        calendar.add(Calendar.MONTH, -1);
        final int dos_meses_antes = calendar.get(Calendar.MONTH);
        final DatabaseReference db_users = FirebaseDatabase.getInstance().getReference(this.getString(R.string.db_us_users));
        final DatabaseReference db_ranking = FirebaseDatabase.getInstance().getReference("Ranking");

        db_ranking.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.child("ranking_" + mes_anterior).exists()) {
                    // Sorts users by the child whose name is db_us_coronas followed by the month
                    // number. In ascending order, Firebase lists users without that child first,
                    // so after the reversal below they end up last.
                    db_users.orderByChild(String.valueOf(SplashActivity.this.getString(R.string.db_us_coronas)) + mes_anterior).addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(@NonNull DataSnapshot snapshot2) {
                            SplashActivity.this.Uid = new ArrayList<>();
                            SplashActivity.this.Coronas = new ArrayList<>();

                            // Every user is loaded, not just a top slice. While collecting the ids
                            // and crown counts, the loop also writes 0 into each user's crown
                            // field for two months back.
                            for (DataSnapshot usuarios : snapshot2.getChildren()) {
                                SplashActivity.this.Uid.add(usuarios.getKey());
                                SplashActivity.this.Coronas.add(usuarios.child(SplashActivity.this.getString(R.string.db_us_coronas) + mes_anterior).getValue(Integer.class));
                                usuarios.child(SplashActivity.this.getString(R.string.db_us_coronas) + dos_meses_antes).getRef().setValue(0);
                            }
                            // Results come in ascending order; reverse so the top users come first
                            Collections.reverse(SplashActivity.this.Uid);
                            Collections.reverse(SplashActivity.this.Coronas);
                            // The podium needs three users
                            if (SplashActivity.this.Uid.size() < 3) {
                                return;
                            }

                            // Gold adds 1 to the podium count and sets coins to the
                            // config_monedas_oro preference (3000 if unset) plus the user's
                            // current coins, so 500 coins become 3500. Silver and bronze below
                            // follow the same pattern with defaults of 2000 and 1000.
                            int oro = ConvertStringToInt.StringToInt(
                                    String.valueOf(snapshot2.child(SplashActivity.this.Uid.get(0)).child(SplashActivity.this.getString(R.string.db_us_podio_oro)).getValue())) + 1;
                            db_users.child(String.valueOf(SplashActivity.this.Uid.get(0))).child(SplashActivity.this.getString(R.string.db_us_podio_oro)).setValue(oro);
                            int monedas_oro = SplashActivity.this.preferences.getInt("config_monedas_oro", 3000) +
                                    ConvertStringToInt.StringToInt(String.valueOf(snapshot2.child(SplashActivity.this.Uid.get(0)).child(SplashActivity.this.getString(R.string.db_us_monedas)).getValue()));
                            db_users.child(String.valueOf(SplashActivity.this.Uid.get(0))).child(SplashActivity.this.getString(R.string.db_us_monedas)).setValue(monedas_oro);

                            int plata = ConvertStringToInt.StringToInt(
                                    String.valueOf(snapshot2.child(SplashActivity.this.Uid.get(1)).child(SplashActivity.this.getString(R.string.db_us_podio_plata)).getValue())) + 1;
                            db_users.child(String.valueOf(SplashActivity.this.Uid.get(1))).child(SplashActivity.this.getString(R.string.db_us_podio_plata)).setValue(plata);
                            int monedas_plata = SplashActivity.this.preferences.getInt("config_monedas_plata", 2000) +
                                    ConvertStringToInt.StringToInt(String.valueOf(snapshot2.child(SplashActivity.this.Uid.get(1)).child(SplashActivity.this.getString(R.string.db_us_monedas)).getValue()));
                            db_users.child(String.valueOf(SplashActivity.this.Uid.get(1))).child(SplashActivity.this.getString(R.string.db_us_monedas)).setValue(monedas_plata);

                            int bronce = ConvertStringToInt.StringToInt(
                                    String.valueOf(snapshot2.child(SplashActivity.this.Uid.get(2)).child(SplashActivity.this.getString(R.string.db_us_podio_bronce)).getValue())) + 1;
                            db_users.child(String.valueOf(SplashActivity.this.Uid.get(2))).child(SplashActivity.this.getString(R.string.db_us_podio_bronce)).setValue(bronce);
                            int monedas_bronce = SplashActivity.this.preferences.getInt("config_monedas_bronce", 1000) +
                                    ConvertStringToInt.StringToInt(String.valueOf(snapshot2.child(SplashActivity.this.Uid.get(2)).child(SplashActivity.this.getString(R.string.db_us_monedas)).getValue()));
                            db_users.child(String.valueOf(SplashActivity.this.Uid.get(2))).child(SplashActivity.this.getString(R.string.db_us_monedas)).setValue(monedas_bronce);
                        }

                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });

                    // The marker is set right after the query is registered, not when it
                    // completes. A later launch therefore will not retry the award, even if the
                    // query fails or finds fewer than three users.
                    db_ranking.child("ranking_" + mes_anterior).setValue(true);
                    db_ranking.child("ranking_" + dos_meses_antes).removeValue();
                }
            }

            // If the Ranking read fails, the whole check is skipped until the next launch.
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the SoundPoolManager.Instanciar call made in onCreate.
        SoundPoolManager.Limpiar();
    }
}
