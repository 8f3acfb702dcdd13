/*
 * Runs the game's sign-in screen. The player signs in with Google One Tap or Facebook through
 * Firebase Authentication, or after a three-second delay continues without an account. Every
 * successful sign-in ends in UpdatedUser, which reads the player's Firebase Realtime Database
 * record, first under the db_us_users tree and then under the Usuarios tree, and compares its
 * crowns, coins and completed levels with the values in the default SharedPreferences. When the
 * device is empty it copies the record down, moving Usuarios fields into db_us_users as it goes;
 * when neither tree has a record it uploads the local values; when totals match it goes straight
 * on; otherwise ShowPopup lets the player keep either side. The fields user, loginBy and
 * base_nueva carry state between the sign-in callbacks, UpdatedUser and the popup, and most paths
 * end in IrInicio, which replaces this task with MainActivity.
 */
package com.cysavo.apps.adivinalarima;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.cysavo.apps.adivinalarima.functions.Country;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.safedk.android.internal.special.SpecialsBridge;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AppLovin MAX banner listener only so that createBannerAd can register the
 * activity itself, and each of the eight callbacks below is empty. All sign-in and sync state
 * lives in fields, because the Firebase, Google and Facebook callbacks reach this activity
 * asynchronously and must share what earlier steps found.
 */
public class LoginActivity extends AppCompatActivity implements MaxAdViewAdListener {

    //Un 'MaxAdView' es una vista (view) y podemos ponerla en el xml con el Attribute preestablecidos por AppLovin.
    private MaxAdView adViewBanner;

    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime, shared by every button on
     * this screen and in the popup. A handler ignores a tap that arrives less than 250 ms after
     * it. For example, a tap at 10000 ms is accepted and stored, and a tap at 10200 ms on any
     * other button is dropped. elapsedRealtime counts from boot, so changing the wall clock cannot
     * block taps.
     */
    private long mLastClickTime = 0;
    /**
     * Request code that onActivityResult compares against to recognise a One Tap result delivered
     * through the older activity-result route. The flow that IniciarConGoogle starts reports
     * through loginResultHandler instead.
     */
    private static final int REQ_ONE_TAP = 9002;

    /**
     * Signed-in Firebase account as last seen by this activity. It is written by the auth state
     * listener and by each successful credential sign-in, and ShowPopup and both of its click
     * handlers read it to build database paths. UpdatedUser does not read this field; it asks
     * mAuth directly.
     */
    private FirebaseUser user;
    /**
     * Firebase Authentication entry point, assigned at the end of onCreate. Every sign-in path and
     * UpdatedUser go through it, and onStart relies on onCreate having run first.
     */
    private FirebaseAuth mAuth;
    /**
     * Listener that only copies the current Firebase user into the user field. It is attached in
     * onStart and detached in onStop, so changes made while the activity is stopped are not
     * observed.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * One Tap client, created again on each Google button press. loginResultHandler and
     * onActivityResult read it to decode the returned intent, so a result can only be decoded
     * after IniciarConGoogle has run at least once.
     */
    private SignInClient oneTapClient;

    /**
     * Facebook SDK callback manager. onActivityResult passes every result to it so that the
     * callback registered in onCreate receives the login outcome.
     */
    private CallbackManager mCallbackManager;
    /**
     * Clickable layouts that act as the two sign-in buttons, looked up in getInit and wired in
     * onCreate.
     */
    private LinearLayout btnGoogle, btnFacebook;

    /**
     * Random 32-character upper-case hexadecimal id, made once per activity instance in getInit.
     * Only its last ten characters are used, as the suffix of a generated guest name.
     */
    private String unique_id;
    /**
     * Single Dialog reused for the progress-choice popup. ShowPopup sets its layout again each
     * time it runs.
     */
    private Dialog myDialog;
    /**
     * Spinner dialog shown while a Facebook token is exchanged for a Firebase session.
     * handleFacebookAccessToken configures it, shows it and dismisses it.
     */
    private ProgressDialog progressDialog;
    private static final String TAG = "Firebase";

    /**
     * Provider chosen by the last button press, either "Google" or "Facebook", and null until a
     * sign-in button is pressed. UpdatedUser stores it as the inicio_con value of a brand-new
     * record and maps it to the provider code of the stats request.
     */
    private String loginBy;
    /**
     * True when UpdatedUser found the player's record under the db_us_users tree, false when it
     * found it under the Usuarios tree. ShowPopup reads it to pick which tree supplies the
     * previous totals and which branch the keep-previous button follows, so it must be set before
     * ShowPopup is called.
     */
    private boolean base_nueva;

    /**
     * btnContinue and textLogin are found in getInit. AntNiveles, AntMonedas and AntCoronas are
     * looked up again each time ShowPopup runs and are filled from that method's database reads.
     */
    private TextView btnContinue, textLogin, AntNiveles, AntMonedas, AntCoronas;


    /**
     * Intercepts Back with a confirmation dialog instead of leaving. The dialog cannot be
     * cancelled by tapping outside or pressing Back, so the player must answer it. The positive
     * button finishes this activity and every activity below it in the task through
     * finishAffinity; the negative button only plays the click sound. super.onBackPressed is not
     * called here, so Back by itself does not close the screen.
     */
    @Override
    public void onBackPressed() {
        // The sound plays before the dialog appears, and each button plays it again when pressed.
        SoundPoolManager.Reproducir("clic_sonido");
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(R.string.dialogo_salir)
                .setCancelable(false)
                .setPositiveButton(R.string.salir_si, (dialog, id) -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    finishAffinity();
                })
                .setNegativeButton(R.string.salir_no, (dialog, id) -> SoundPoolManager.Reproducir("clic_sonido"))
                .show();
    }

    /**
     * Attaches the auth state listener each time the activity becomes visible. mAuth is assigned
     * in onCreate, which runs before onStart, so it is non-null here; the matching removal is in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart. mAuthListener is assigned in onCreate, so it is set whenever the
        // activity reaches onStop.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Receives results launched through the older startActivityForResult route. The Facebook
     * callback manager must see every result first, because that is how the Facebook login screen
     * reports back and triggers handleFacebookAccessToken. Only after super has run is the One Tap
     * request code checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // Repeats the work of loginResultHandler for a result tagged with REQ_ONE_TAP: decode the
        // credential, exchange its Google ID token for a Firebase session, then run UpdatedUser.
        // Unlike the launcher it does not check resultCode; failures to decode arrive as the
        // ApiException handled below.
        if (requestCode == REQ_ONE_TAP) {
            try {
                // getSignInCredentialFromIntent throws ApiException when the intent carries no
                // usable credential. That exception is caught by the switch below.
                SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                String idToken = credential.getGoogleIdToken();
                // A null token means the returned credential is not a Google account, for example
                // a saved password, which the request built in IniciarConGoogle also allows. That
                // case is silently ignored.
                if (idToken != null) {
                    // Got an ID token from Google. Use it to authenticate with Firebase.
                    AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                    // Exchanges the Google ID token for a Firebase session. The listener is bound
                    // to the activity, so it is removed if the activity stops before the task
                    // finishes, and the sign-in result is then not handled here.
                    mAuth.signInWithCredential(firebaseCredential)
                            .addOnCompleteListener(this, task -> {
                                if (task.isSuccessful()) {
                                    // Sign in success, update UI with the signed-in user's information
                                    Log.d(TAG, "signInWithCredential:success");
                                    // The field is refreshed before UpdatedUser because ShowPopup,
                                    // which UpdatedUser may open, builds its paths from this
                                    // field.
                                    user = mAuth.getCurrentUser();
                                    UpdatedUser();
                                } else {
                                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                                }
                            });
                }
            } catch (ApiException e) {
                // Every failure is only logged. The player gets no message and stays on this
                // screen, free to press a button again.
                switch (e.getStatusCode()) {
                    case CommonStatusCodes.CANCELED:
                        Log.d(TAG, "One-tap dialog was closed.");
                        break;
                    case CommonStatusCodes.NETWORK_ERROR:
                        Log.d(TAG, "One-tap encountered a network error.");
                        break;
                    default:
                        Log.d(TAG, "Couldn't get credential from result." + e.getLocalizedMessage());
                        break;
                }
            }
        }
    }

    /**
     * Starts Google One Tap sign-in. The request asks for both saved passwords and Google ID
     * tokens. Its ID-token part names the web client id from resources, so the token can be
     * exchanged with Firebase. Filtering by authorized accounts is off, so every Google account on
     * the device is offered, not only ones used before. Auto-select lets a single eligible
     * credential return without a chooser tap. The result arrives in loginResultHandler.
     */
    private void IniciarConGoogle() {
        oneTapClient = Identity.getSignInClient(this);
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(getString(R.string.default_web_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .setAutoSelectEnabled(true)
                .build();
        // beginSignIn is asynchronous. On success, the returned pending intent's IntentSender is
        // wrapped in an IntentSenderRequest and launched through the activity-result launcher. On
        // failure the message is only logged and the player stays on this screen. Both listeners
        // are bound to the activity.
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(LoginActivity.this, result -> {
                    IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build();
                    loginResultHandler.launch(intentSenderRequest);
                })
                .addOnFailureListener(LoginActivity.this, e -> {
                    Log.d(TAG, e.getLocalizedMessage());
                });
    }

    /**
     * Activity-result launcher for the One Tap pending intent. It is created as a field
     * initializer because registerForActivityResult must be called before the activity reaches the
     * started state. A cancelled or failed chooser does nothing, and an undecodable intent only
     * prints its stack trace. A valid Google ID token is exchanged with Firebase and followed by
     * UpdatedUser, as in onActivityResult.
     */
    private final ActivityResultLauncher<IntentSenderRequest> loginResultHandler = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // The if has no braces: the whole try statement is its body, so nothing below runs
                // for a result other than RESULT_OK.
                if (result.getResultCode() == RESULT_OK)
                    try {
                        // Decoding uses the client created by the most recent IniciarConGoogle
                        // call, which is the one that produced this pending intent.
                        SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(result.getData());
                        String idToken = credential.getGoogleIdToken();
                        // Password credentials carry no Google ID token and are ignored here as
                        // well.
                        if (idToken != null) {
                            // Got an ID token from Google. Use it to authenticate with Firebase.
                            AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                            mAuth.signInWithCredential(firebaseCredential)
                                    .addOnCompleteListener(LoginActivity.this, task -> {
                                        if (task.isSuccessful()) {
                                            // Sign in success, update UI with the signed-in user's information
                                            Log.d(TAG, "signInWithCredential:success");
                                            // The field is set first so that the popup path inside
                                            // UpdatedUser sees the new account.
                                            user = mAuth.getCurrentUser();
                                            UpdatedUser();
                                        } else {
                                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                                        }
                                    });
                        }
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
            });


    /**
     * Order matters here. The window is made full screen and the layout inflated before getInit
     * looks up views, and every later step uses those views. Firebase Auth and its listener are
     * set up last, still before onStart attaches the listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // Reset for this instance. UpdatedUser sets it again before any popup is shown.
        base_nueva = false;
        getInit();

        // With no connection, the no-internet activity is started and clears this task. onCreate
        // does not return there, so it still wires the buttons and the banner. isOnline only looks
        // at the active network, so a connected network without internet access passes.
        if (!isOnline()) {
            IrSinInternet();
        }
        // This editor is captured by the continue dialog below and committed there. Nothing is
        // written to it in onCreate itself.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // The reward shown comes from config_monedas_login, defaulting to 250 when that key was
        // never stored. The "###" placeholder in text_login is replaced with it, so with the
        // default the text shows 250 in that spot. Only the label changes; no coins are granted
        // here.
        int monedas_login = preferences.getInt("config_monedas_login", 250);
        textLogin.setText(getString(R.string.text_login).replace("###", String.valueOf(monedas_login)));

        //region Facebook SignIn
        mCallbackManager = CallbackManager.Factory.create();
        // Registers the Facebook login outcome handler once per activity. On success the access
        // token goes to handleFacebookAccessToken; cancellation and errors are only logged, and
        // the player stays on this screen.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook:onSuccess:" + loginResult);
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook:onError", error);
            }
        });
        //endregion
        btnFacebook.setOnClickListener(v -> {
            // Debounce shared with the other buttons through mLastClickTime: a press within 250 ms
            // of the last accepted one is dropped.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SoundPoolManager.Reproducir("clic_sonido");
            // loginBy is recorded before the login flow starts so that UpdatedUser can later store
            // and report the provider. The requested read permissions are the public profile and
            // the email address.
            loginBy = "Facebook";
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        });

        btnGoogle.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SoundPoolManager.Reproducir("clic_sonido");
            // Same order as the Facebook button: remember the provider, then start One Tap.
            loginBy = "Google";
            IniciarConGoogle();
        });

        // The Handler uses the looper of the thread running onCreate, the main thread. After 3000
        // ms the continue button fades in on the UI thread and only then gets its click listener,
        // so before that the option is hidden and cannot be tapped.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            btnContinue.startAnimation(fadeIn);
            btnContinue.setVisibility(View.VISIBLE);
            btnContinue.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The confirmation dialog built next cannot be cancelled. Its positive button
                // (salir_si_juego) only plays the click sound and keeps the player here. Its
                // negative button (salir_no) is the one that continues without signing in.
                SoundPoolManager.Reproducir("clic_sonido");

                //region Dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setMessage(R.string.dialogo_continuar_login)
                        .setCancelable(false)
                        .setPositiveButton(R.string.salir_si_juego, (dialog, id) -> SoundPoolManager.Reproducir("clic_sonido"))
                        .setNegativeButton(R.string.salir_no, (dialog, id) -> {
                            // Continue-without-account path: record the first such continue, give
                            // the player a local profile if none exists, commit all of it with one
                            // apply, then open MainActivity.
                            SoundPoolManager.Reproducir("clic_sonido");

                            // sin_iniciar marks that the player continued without signing in and
                            // that this has not yet been reported together with a sign-in. The
                            // first time, a GET request with us_si=1 is sent and the flag is set.
                            // UpdatedUser later reads the flag, appends it to its own stats
                            // request and clears it. Both response handlers are empty, so the
                            // outcome of the request is not checked.
                            if (!preferences.getBoolean("sin_iniciar", false)) {
                                String us_si = "https://juego.example/admin/json.php?us_si=1";
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.get(us_si, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    }
                                });
                                editor.putBoolean("sin_iniciar", true);
                            }

                            // A profile is generated only when no name is stored, so a returning
                            // guest keeps name, avatar and flag. The name is "player" plus
                            // unique_id from index 22, which is its last ten characters; an id
                            // ending in 0A1B2C3D4E gives player0A1B2C3D4E. nextInt(49) returns 0
                            // to 48, so the avatar is one of av_0 to av_48. The flag comes from
                            // Country.getPais.
                            if (preferences.getString(getString(R.string.db_us_nombre), "").equals("")) {
                                editor.putString(getString(R.string.db_us_nombre), "player" + unique_id.substring(22));
                                Random r = new Random();
                                int avatars = 49;
                                int i = r.nextInt(avatars);
                                editor.putString(getString(R.string.db_us_imagen), "av_" + i);
                                editor.putString(getString(R.string.db_us_bandera), Country.getPais(this.getApplicationContext()));
                            }

                            // One apply commits both the sin_iniciar flag and any generated
                            // profile before IrInicio clears this task. apply updates the
                            // in-memory preferences at once, so MainActivity reads the new values.
                            editor.apply();

                            IrInicio();

                        });
                // The dialog is created and shown inside the delayed click handler, so each
                // accepted tap on continue builds a new one.
                final AlertDialog dialog = alertDialog.create();
                dialog.show();
                //endregion
            });
        }, 3000);


        //region Anuncios Ad Unit ID
        if (!preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)) {
            // The banner is loaded only when the pref_quitar_anuncios flag is not set. With the
            // flag set, the view is left as the layout defines it, but onDestroy still tears it
            // down.
            createBannerAd();
        }
        //endregion



        //region Google SignIn
        mAuth = FirebaseAuth.getInstance();
        // mAuth is assigned only here, at the end of onCreate, so nothing earlier in onCreate may
        // touch it; the button handlers that use it run later. The listener keeps the user field
        // in step with Firebase between onStart and onStop.
        mAuthListener = firebaseAuth -> user = firebaseAuth.getCurrentUser();
        //endregion
    }

    /**
     * Turns a Facebook access token into a Firebase session. A spinner that cannot be cancelled is
     * shown first. On success the user field is refreshed and UpdatedUser starts; on failure a
     * short toast appears. In both cases the spinner is then dismissed. On success the dismiss
     * follows the call to UpdatedUser directly, so the spinner is gone while UpdatedUser's
     * database reads are still pending.
     */
    void handleFacebookAccessToken(AccessToken token) {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.iniciando_sesion));
        progressDialog.show();

        Log.d(TAG, "handleFacebookAccessToken:" + token);

        // The Facebook token string becomes a Firebase credential. The completion listener is tied
        // to the activity and is dropped if the activity stops first.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInWithCredential:success");
                        // As on the Google paths, the field is set before UpdatedUser because
                        // ShowPopup and both of its click handlers read this field, not mAuth.
                        user = mAuth.getCurrentUser();
                        UpdatedUser();
                        progressDialog.dismiss();
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:failure", task.getException());
                        // The failure is logged with its exception and reported with a short
                        // toast. The player stays here and can try again.
                        Toast.makeText(LoginActivity.this, getString(R.string.error_autentificacion), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Starts the banner. The activity is set as listener before loadAd so that no callback is
     * missed, the view is made visible, and automatic refresh begins; onDestroy stops that
     * refresh.
     */
    private void createBannerAd() {
        adViewBanner.setListener(this);
        adViewBanner.loadAd();
        adViewBanner.setVisibility(View.VISIBLE);
        adViewBanner.startAutoRefresh();
    }


    /**
     * None of the banner callbacks does anything: loads, failures and clicks are neither logged
     * nor retried here, and reloading is left to the SDK's auto-refresh.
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

    /**
     * Opens MainActivity as the root of a fresh task. FLAG_ACTIVITY_NEW_TASK together with
     * FLAG_ACTIVITY_CLEAR_TASK removes this login activity and everything else in the task, so
     * Back from MainActivity cannot return here. Many asynchronous callbacks in this class end by
     * calling it.
     */
    void IrInicio() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The scene-transition options bundle needs API 21 or later; older devices get a plain
        // start with the same flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
            startActivity(intent, options);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Same launch pattern as IrInicio, but for SinInternetActivity. Clearing the task means the
     * login screen is not left behind when there is no network.
     */
    void IrSinInternet() {
        Intent intent = new Intent(this, SinInternetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
            startActivity(intent, options);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Stops banner refresh and destroys the view through SpecialsBridge before super.onDestroy,
     * then drops the reference. It runs whether or not createBannerAd was called; adViewBanner was
     * found in getInit, which onCreate always calls.
     */
    @Override
    protected void onDestroy()
    {
        adViewBanner.stopAutoRefresh();
        // Destroy Ad View
        SpecialsBridge.maxAdViewDestroy( adViewBanner );
        adViewBanner = null;

        super.onDestroy();
    }

    /**
     * Looks up the views and prepares per-instance state, so it must run after setContentView and
     * before any listener is attached. That state is a fresh unique_id, the reusable popup Dialog
     * and the Facebook spinner. The terms text is rendered from HTML in resources. Tapping it,
     * subject to the shared 250 ms debounce, opens the privacy-policy address from resources with
     * ACTION_VIEW.
     */
    void getInit() {
        adViewBanner = findViewById(R.id.ad_view_banner);
        unique_id = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase(); //32 Hex Characters (0-9,A-F)

        textLogin = findViewById(R.id.textLogin);
        btnGoogle = findViewById(R.id.btnGoogle);
        btnFacebook = findViewById(R.id.btnFacebook);
        btnContinue = findViewById(R.id.textContinue);

        myDialog = new Dialog(this);
        progressDialog = new ProgressDialog(this);

        TextView textView = findViewById(R.id.textCondiciones);
        textView.setText(Html.fromHtml(getString(R.string.texto_condiciones)));
        textView.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");

            Uri uri = Uri.parse(getString(R.string.politica_privacidad_url));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
    }

    /**
     * Reconciles the signed-in player's progress and sends two stats requests. It reads the
     * db_us_users record once and picks one of three cases. If the device has nothing yet, remote
     * values are copied into preferences; if totals agree, MainActivity opens; if they differ,
     * ShowPopup asks. When that record is missing, the Usuarios record gets the same three cases,
     * with each field moved into db_us_users. When both are missing, a new record is written from
     * local data. Nothing happens without a current Firebase user.
     */
    void UpdatedUser() {
        // This local shadows the user field and is taken straight from mAuth, so it is current
        // even if the field lags behind the auth listener. The nested callbacks capture it.
        final FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            // The path is the db_us_users resource plus the Firebase uid. db_user is also the
            // target of every migrated and uploaded field below.
            final DatabaseReference db_user = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid());
            // A single-value read: the listener fires once with the current data and is then
            // removed, so later changes to the record do not trigger it again.
            db_user.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot ds) {// Si esta en la base nueva
                    // Preferences come from the application context. This one editor is shared by
                    // the synchronous copy below and by the progress callback nested in case 1,
                    // which applies it again when its data arrives.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();

                    //1-Existe en base 'nueva'.
                    if (ds.exists()) {
                        // Set before any branch can open ShowPopup, which then reads the previous
                        // totals from this tree.
                        base_nueva = true;

                        // These three totals decide the case. Each value is turned into text with
                        // String.valueOf and parsed by ConvertStringToInt.StringToInt, so a number
                        // stored as a string or as a number compares the same. A missing child
                        // reaches the parser as the text "null".
                        int dsdb_us_coronas, dsdb_us_niveles_completados, dsdb_us_monedas;
                        dsdb_us_coronas = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas)).getValue()));
                        dsdb_us_niveles_completados = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados)).getValue()));
                        dsdb_us_monedas = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_monedas)).getValue()));

                        // Case 1 applies only when local crowns, coins and completed levels are
                        // all zero or below; absent keys read as 0. For example, a fresh install
                        // with no stored values copies the record down, while a device holding 1
                        // coin falls through to the equality test. The copy goes field by field,
                        // and a field absent remotely leaves the local value untouched.
                        if (preferences.getInt(getString(R.string.db_us_coronas), 0) <= 0 && preferences.getInt(getString(R.string.db_us_monedas), 0) <= 0 && preferences.getInt(getString(R.string.db_us_niveles_completados), 0) <= 0) {

                            //Datos
                            if (ds.child(getString(R.string.db_us_tutorial)).exists())
                                editor.putInt(getString(R.string.db_us_tutorial), 1);
                            if (ds.child(getString(R.string.db_us_inicio_con)).exists())
                                editor.putString(getString(R.string.db_us_inicio_con), ds.child(getString(R.string.db_us_inicio_con)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_nombre)).exists())
                                editor.putString(getString(R.string.db_us_nombre), ds.child(getString(R.string.db_us_nombre)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_imagen)).exists())
                                editor.putString(getString(R.string.db_us_imagen), ds.child(getString(R.string.db_us_imagen)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_email)).exists())
                                editor.putString(getString(R.string.db_us_email), ds.child(getString(R.string.db_us_email)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_bandera)).exists())
                                editor.putString(getString(R.string.db_us_bandera), ds.child(getString(R.string.db_us_bandera)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_fecha_instalacion)).exists())
                                editor.putString(getString(R.string.db_us_fecha_instalacion), ds.child(getString(R.string.db_us_fecha_instalacion)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_monedas)).exists())
                                editor.putInt(getString(R.string.db_us_monedas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_monedas)).getValue())));
                            if (ds.child(getString(R.string.db_us_coronas)).exists())
                                editor.putInt(getString(R.string.db_us_coronas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas)).getValue())));
                            // Per-index crown counts use the db_us_coronas name followed by 0 to
                            // 11 with no separator, both remotely and locally. Only these twelve
                            // indexes are copied.
                            if (ds.child(getString(R.string.db_us_coronas) + "0").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "0", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "0").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "1").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "1", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "1").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "2").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "2", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "2").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "3").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "3", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "3").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "4").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "4", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "4").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "5").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "5", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "5").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "6").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "6", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "6").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "7").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "7", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "7").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "8").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "8", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "8").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "9").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "9", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "9").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "10").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "10", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "10").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "11").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "11", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "11").getValue())));
                            // Flags such as tutorial at the top, cambio_de_nombre here and
                            // iniciar_sesion below are stored locally as 1 whenever the remote
                            // child exists, whatever value it holds.
                            if (ds.child(getString(R.string.db_us_cambio_de_nombre)).exists())
                                editor.putInt(getString(R.string.db_us_cambio_de_nombre), 1);
                            if (ds.child(getString(R.string.db_us_niveles_completados)).exists())
                                editor.putInt(getString(R.string.db_us_niveles_completados), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados)).getValue())));
                            if (ds.child(getString(R.string.db_us_niveles_completados_conpistas)).exists())
                                editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados_conpistas)).getValue())));
                            if (ds.child(getString(R.string.db_us_niveles_completados_sinpistas)).exists())
                                editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados_sinpistas)).getValue())));
                            if (ds.child(getString(R.string.db_us_podio_oro)).exists())
                                editor.putInt(getString(R.string.db_us_podio_oro), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_podio_oro)).getValue())));
                            if (ds.child(getString(R.string.db_us_podio_plata)).exists())
                                editor.putInt(getString(R.string.db_us_podio_plata), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_podio_plata)).getValue())));
                            if (ds.child(getString(R.string.db_us_podio_bronce)).exists())
                                editor.putInt(getString(R.string.db_us_podio_bronce), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_podio_bronce)).getValue())));
                            if (ds.child(getString(R.string.db_us_segundos_totales)).exists())
                                editor.putInt(getString(R.string.db_us_segundos_totales), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_segundos_totales)).getValue())));
                            if (ds.child(getString(R.string.db_us_iniciar_sesion)).exists())
                                editor.putInt(getString(R.string.db_us_iniciar_sesion), 1);
                            if (ds.child(getString(R.string.db_us_primera_compra)).exists())
                                editor.putInt(getString(R.string.db_us_primera_compra), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_primera_compra)).getValue())));
                            if (ds.child(getString(R.string.db_us_monedas_gastadas)).exists())
                                editor.putInt(getString(R.string.db_us_monedas_gastadas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_monedas_gastadas)).getValue())));
                            if (ds.child(getString(R.string.db_us_pistas_utilizadas)).exists())
                                editor.putInt(getString(R.string.db_us_pistas_utilizadas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_pistas_utilizadas)).getValue())));
                            if (ds.child(getString(R.string.db_us_multiplica_x3)).exists())
                                editor.putInt(getString(R.string.db_us_multiplica_x3), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_multiplica_x3)).getValue())));
                            // Per-category completed-level counts depend on the Categories value
                            // from Remote Config, a JSON array whose objects each carry a
                            // competicion field. If that value is empty or not a JSON array, the
                            // JSONException is caught and only these per-category counts are
                            // skipped. For an entry with competicion "x", the key is the
                            // db_us_niveles_completados name plus "_x".
                            String categories = FirebaseRemoteConfig.getInstance().getString("Categories");

                            try {
                                JSONArray jsonArray = new JSONArray(categories);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // The remote child name and the local key are built the same
                                    // way, so the count is stored under the name it has in the
                                    // database.
                                    String pref_niveles_completados = getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion");
                                    String db_us_niveles_completados_cat = getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion");
                                    if (ds.child(pref_niveles_completados).exists()) {
                                        editor.putInt(db_us_niveles_completados_cat, ConvertStringToInt.StringToInt(String.valueOf(ds.child(pref_niveles_completados).getValue())));
                                        // apply inside the loop also commits every edit queued on
                                        // this shared editor so far, including the scalar fields
                                        // above.
                                        editor.apply();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            //Progreso por catagoria
                            final DatabaseReference db_progress = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());
                            // Per-category progress lives in a separate tree,
                            // db_pr_progress/<uid>, whose children are keyed by category index.
                            // This read is asynchronous and IrInicio below does not wait for it,
                            // so these preferences are written whenever the data arrives, possibly
                            // after MainActivity has started.
                            db_progress.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot ds) {
                                    if (ds.exists()) {
                                        for (DataSnapshot ds1 : ds.getChildren()) {
                                            // Each child key, the category index, becomes the
                                            // suffix of two string preferences.
                                            // pref_progreso_<key> comes from the child's
                                            // db_pr_niveles_completados value and
                                            // pref_coronas_conseguidas_<key> from its
                                            // db_pr_coronas_conseguidas value; for child 3 both
                                            // keys end in _3. A missing inner child yields null,
                                            // and putString with null removes that preference.
                                            editor.putString(getString(R.string.pref_progreso) + "_" + ds1.getKey(), ds1.child(getString(R.string.db_pr_niveles_completados)).getValue(String.class));
                                            editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + ds1.getKey(), ds1.child(getString(R.string.db_pr_coronas_conseguidas)).getValue(String.class));
                                            editor.apply();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });


                            //Logros
                            DatabaseReference db_ac_achievents = FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid());
                            // Claimed achievements are stored as one string per player in the
                            // db_ac_achievements tree. Like the progress read, this one can finish
                            // after IrInicio has run.
                            db_ac_achievents.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot ds) {
                                    // An absent node stores the empty string, so a device starting
                                    // from the empty state gets no claimed achievements.
                                    String claimedList = "";
                                    if (ds.exists())
                                        claimedList = ds.getValue(String.class);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(getString(R.string.db_us_logros_reclamados), claimedList);
                                    editor.apply();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });

                            // Commits the synchronously copied fields before navigating; the two
                            // reads above add their values later.
                            editor.apply();

                            IrInicio();
                        } //2-La base 'nueva' existe y coincide con los datos locales
                        else if (preferences.getInt(getString(R.string.db_us_coronas), 0) == dsdb_us_coronas && preferences.getInt(getString(R.string.db_us_monedas), 0) == dsdb_us_monedas && preferences.getInt(getString(R.string.db_us_niveles_completados), 0) == dsdb_us_niveles_completados) {
                            // Case 2: all three totals are equal, so nothing is copied in either
                            // direction and MainActivity opens. Other fields may still differ;
                            // only these three are compared.
                            IrInicio();
                        } else //3-La base 'nueva' existe, pero con información distinta a la local.
                        {
                            // Case 3: the totals differ and the device is not empty, so the player
                            // chooses in ShowPopup. The banner is hidden while the popup is up and
                            // is not shown again on this path.
                            ShowPopup();
                            adViewBanner.setVisibility(View.GONE);
                        }
                    } //1-No existe en base 'nueva'
                    else {
                        // No db_us_users record, so the Usuarios tree is searched instead. Its
                        // field names are the pref_ resources, and its crown indexes carry an
                        // underscore: the pref_coronas name plus _3, rather than the db_us_coronas
                        // name plus 3.
                        DatabaseReference db_user_ant = FirebaseDatabase.getInstance().getReference("Usuarios/" + user.getUid());
                        db_user_ant.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot ds) {// Si esta en la base antigua
                                //1-Existe en base 'antigua'.
                                if (ds.exists()) {
                                    // Marks the source as the Usuarios tree, so ShowPopup reads
                                    // the previous totals from it and its keep-previous button
                                    // migrates from it.
                                    base_nueva = false;

                                    //registro existente
                                    int dsgetpref_coronas, dsgetpref_niveles_completados, dsgetpref_monedas;
                                    // Same parsing as for the db_us_users tree, but read from the
                                    // pref_ child names.
                                    dsgetpref_coronas = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas)).getValue()));
                                    dsgetpref_niveles_completados = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados)).getValue()));
                                    dsgetpref_monedas = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_monedas)).getValue()));

                                    // Case 1 for the Usuarios tree uses the same empty-device
                                    // test. Each present field is handled in three steps: stored
                                    // locally under its db_us_ key, written under that key in
                                    // db_user, and removed from the Usuarios record. The database
                                    // writes and removals are issued one field at a time and are
                                    // not awaited.
                                    if (preferences.getInt(getString(R.string.db_us_coronas), 0) <= 0 && preferences.getInt(getString(R.string.db_us_monedas), 0) <= 0 && preferences.getInt(getString(R.string.db_us_niveles_completados), 0) <= 0) {

                                        //Datos
                                        if (ds.child(getString(R.string.pref_tutorial)).exists()) {
                                            // The tutorial flag is normalised to 1 on both sides,
                                            // whatever the old value was.
                                            editor.putInt(getString(R.string.db_us_tutorial), 1);
                                            db_user.child(getString(R.string.db_us_tutorial)).setValue(1);
                                            db_user_ant.child(getString(R.string.pref_tutorial)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_inicio_con)).exists()) {
                                            String str = ds.child(getString(R.string.pref_inicio_con)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_inicio_con), str);
                                            db_user.child(getString(R.string.db_us_inicio_con)).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_inicio_con)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_nombre)).exists()) {
                                            String str = ds.child(getString(R.string.pref_nombre)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_nombre), str);
                                            db_user.child(getString(R.string.db_us_nombre)).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_nombre)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_imagen)).exists()) {
                                            String str = ds.child(getString(R.string.pref_imagen)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_imagen), str);
                                            db_user.child(getString(R.string.db_us_imagen)).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_imagen)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_email)).exists()) {
                                            String str = ds.child(getString(R.string.pref_email)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_email), str);
                                            db_user.child(getString(R.string.db_us_email)).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_email)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_bandera)).exists()) {
                                            String str = ds.child(getString(R.string.pref_bandera)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_bandera), str);
                                            db_user.child(getString(R.string.db_us_bandera)).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_bandera)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_fecha_instalacion)).exists()) {
                                            String str = ds.child(getString(R.string.pref_fecha_instalacion)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_fecha_instalacion), str);
                                            db_user.child(getString(R.string.db_us_fecha_instalacion)).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_fecha_instalacion)).removeValue();
                                        }

                                        // Numeric fields are parsed once, and the same int goes to
                                        // preferences and to db_user, so both sides hold a number
                                        // even when the old record held text.
                                        if (ds.child(getString(R.string.pref_monedas)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_monedas)).getValue()));
                                            editor.putInt(getString(R.string.db_us_monedas), i);
                                            db_user.child(getString(R.string.db_us_monedas)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_monedas)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas)).getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas), i);
                                            db_user.child(getString(R.string.db_us_coronas)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas)).removeValue();
                                        }

                                        // Crown index 0 moves from the pref_coronas name plus "_0"
                                        // to the db_us_coronas name plus "0". Indexes 1 to 11
                                        // below follow the same renaming.
                                        if (ds.child(getString(R.string.pref_coronas) + "_0").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_0").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "0", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "0").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_0").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_1").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_1").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "1", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "1").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_1").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_2").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_2").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "2", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "2").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_2").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_3").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_3").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "3", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "3").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_3").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_4").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_4").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "4", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "4").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_4").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_5").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_5").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "5", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "5").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_5").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_6").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_6").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "6", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "6").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_6").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_7").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_7").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "7", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "7").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_7").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_8").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_8").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "8", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "8").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_8").removeValue();

                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_9").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_9").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "9", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "9").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_9").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_10").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_10").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "10", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "10").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_10").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_coronas) + "_11").exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_11").getValue()));
                                            editor.putInt(getString(R.string.db_us_coronas) + "11", i);
                                            db_user.child(getString(R.string.db_us_coronas) + "11").setValue(i);
                                            db_user_ant.child(getString(R.string.pref_coronas) + "_11").removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_cambio_de_nombre)).exists()) {
                                            editor.putInt(getString(R.string.db_us_cambio_de_nombre), 1);
                                            db_user.child(getString(R.string.db_us_cambio_de_nombre)).setValue(1);
                                            db_user_ant.child(getString(R.string.pref_cambio_de_nombre)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_niveles_completados)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados)).getValue()));
                                            editor.putInt(getString(R.string.db_us_niveles_completados), i);
                                            db_user.child(getString(R.string.db_us_niveles_completados)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_niveles_completados)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_niveles_completados_conpistas)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados_conpistas)).getValue()));
                                            editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), i);
                                            db_user.child(getString(R.string.db_us_niveles_completados_conpistas)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_niveles_completados_conpistas)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_niveles_completados_sinpistas)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados_sinpistas)).getValue()));
                                            editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), i);
                                            db_user.child(getString(R.string.db_us_niveles_completados_sinpistas)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_niveles_completados_sinpistas)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_podio_oro)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_podio_oro)).getValue()));
                                            editor.putInt(getString(R.string.db_us_podio_oro), i);
                                            db_user.child(getString(R.string.db_us_podio_oro)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_podio_oro)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_podio_plata)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_podio_plata)).getValue()));
                                            editor.putInt(getString(R.string.db_us_podio_plata), i);
                                            db_user.child(getString(R.string.db_us_podio_plata)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_podio_plata)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_podio_bronce)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_podio_bronce)).getValue()));
                                            editor.putInt(getString(R.string.db_us_podio_bronce), i);
                                            db_user.child(getString(R.string.db_us_podio_bronce)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_podio_bronce)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_segundos_totales)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_segundos_totales)).getValue()));
                                            editor.putInt(getString(R.string.db_us_segundos_totales), i);
                                            db_user.child(getString(R.string.db_us_segundos_totales)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_segundos_totales)).removeValue();
                                        }

                                        // Unlike the db_us_users copy, which stores 1 whenever
                                        // iniciar_sesion exists, this keeps the parsed old value.
                                        if (ds.child(getString(R.string.pref_iniciar_sesion)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_iniciar_sesion)).getValue()));
                                            editor.putInt(getString(R.string.db_us_iniciar_sesion), i);
                                            db_user.child(getString(R.string.db_us_iniciar_sesion)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_iniciar_sesion)).removeValue();
                                        }

                                        // Claimed achievements do not go into db_user. The string
                                        // is written as the whole db_ac_achievements node for this
                                        // uid, where the other paths read it.
                                        if (ds.child(getString(R.string.pref_logros_reclamados)).exists()) {
                                            String str = ds.child(getString(R.string.pref_logros_reclamados)).getValue(String.class);
                                            editor.putString(getString(R.string.db_us_logros_reclamados), str);
                                            FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid()).setValue(str);
                                            db_user_ant.child(getString(R.string.pref_logros_reclamados)).removeValue();
                                        }

                                        // First purchase is normalised to 1 on both sides, whereas
                                        // the db_us_users copy keeps the parsed value.
                                        if (ds.child(getString(R.string.pref_primera_compra)).exists()) {
                                            editor.putInt(getString(R.string.db_us_primera_compra), 1);
                                            db_user.child(getString(R.string.db_us_primera_compra)).setValue(1);
                                            db_user_ant.child(getString(R.string.pref_primera_compra)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_monedas_gastadas)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_monedas_gastadas)).getValue()));
                                            editor.putInt(getString(R.string.db_us_monedas_gastadas), i);
                                            db_user.child(getString(R.string.db_us_monedas_gastadas)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_monedas_gastadas)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_pistas_utilizadas)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_pistas_utilizadas)).getValue()));
                                            editor.putInt(getString(R.string.db_us_pistas_utilizadas), i);
                                            db_user.child(getString(R.string.db_us_pistas_utilizadas)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_pistas_utilizadas)).removeValue();
                                        }

                                        if (ds.child(getString(R.string.pref_multiplica_x3)).exists()) {
                                            int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_multiplica_x3)).getValue()));
                                            editor.putInt(getString(R.string.db_us_multiplica_x3), i);
                                            db_user.child(getString(R.string.db_us_multiplica_x3)).setValue(i);
                                            db_user_ant.child(getString(R.string.pref_multiplica_x3)).removeValue();
                                        }

                                        // Besides the per-competition counts, this loop moves
                                        // per-category progress. The array position i is the
                                        // category index, so the old child pref_progreso/<i>
                                        // becomes db_pr_progress/<uid>/<i> remotely and
                                        // pref_progreso_<i> locally; for the second entry i is 1.
                                        // A JSONException stops the loop at the failing entry and
                                        // keeps what was moved before it.
                                        String categories = FirebaseRemoteConfig.getInstance().getString("Categories");
                                        try {
                                            JSONArray jsonArray = new JSONArray(categories);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                String pref_niveles_completados = getString(R.string.pref_niveles_completados) + "_" + jsonObject.getString("competicion");
                                                String db_us_niveles_completados_cat = getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion");
                                                if (ds.child(pref_niveles_completados).exists()) {
                                                    int i1 = ConvertStringToInt.StringToInt(String.valueOf(ds.child(pref_niveles_completados).getValue()));
                                                    editor.putInt(db_us_niveles_completados_cat, i1);
                                                    db_user.child(db_us_niveles_completados_cat).setValue(i1);
                                                    db_user_ant.child(pref_niveles_completados).removeValue();
                                                }
                                                String ruta_progreso = getString(R.string.pref_progreso) + "/" + i;

                                                // DataSnapshot.child accepts a slash-separated path,
                                                // so this tests the nested child pref_progreso/i
                                                // inside the old record.
                                                if (ds.child(ruta_progreso).exists()) {
                                                    final String coronas_conseguidas = ds.child(ruta_progreso + "/" + getString(R.string.pref_coronas_conseguidas)).getValue(String.class);
                                                    final String niveles_completados = ds.child(ruta_progreso + "/" + getString(R.string.pref_niveles_completados)).getValue(String.class);
                                                    editor.putString(getString(R.string.pref_progreso) + "_" + i, niveles_completados);
                                                    editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + i, coronas_conseguidas);

                                                    // Both strings are written into the progress tree,
                                                    // then the whole old progress entry for this index
                                                    // is removed.
                                                    final DatabaseReference db_progress = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());
                                                    db_progress.child(String.valueOf(i)).child(getString(R.string.db_pr_niveles_completados)).setValue(niveles_completados);
                                                    db_progress.child(String.valueOf(i)).child(getString(R.string.db_pr_coronas_conseguidas)).setValue(coronas_conseguidas);
                                                    db_user_ant.child(ruta_progreso).removeValue();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // apply commits every local edit of this case at once. The
                                        // database writes were already issued and complete on
                                        // their own.
                                        editor.apply();

                                        IrInicio();
                                    } //2-La base 'antigua' existe y coincide con los datos locales
                                    else if (preferences.getInt(getString(R.string.db_us_coronas), 0) == dsgetpref_coronas && preferences.getInt(getString(R.string.db_us_monedas), 0) == dsgetpref_monedas && preferences.getInt(getString(R.string.db_us_niveles_completados), 0) == dsgetpref_niveles_completados) {
                                        // Case 2 for the Usuarios tree: the totals are equal, so
                                        // the old record is left as it is and MainActivity opens.
                                        IrInicio();
                                    } else //3-La base 'antigua' existe, pero con información distinta a la local.
                                    {
                                        // Case 3: the popup offers the Usuarios values as the
                                        // previous progress.
                                        ShowPopup();
                                        adViewBanner.setVisibility(View.GONE);
                                    }
                                } //1-No existe en base 'antigua'.
                                else {

                                    // No record in either tree, so one is created under
                                    // db_us_users from this device's values. The provider is
                                    // stored only when a sign-in button set loginBy, both remotely
                                    // and locally.
                                    if (loginBy != null) {
                                        db_user.child(getString(R.string.db_us_inicio_con)).setValue(loginBy);
                                    }

                                    if (loginBy != null) {
                                        editor.putString(getString(R.string.db_us_inicio_con), loginBy);
                                    }
                                    // String.valueOf stores the text "null" when the account has
                                    // no display name, both remotely and locally. The email below
                                    // follows the same rule.
                                    db_user.child(getString(R.string.db_us_nombre)).setValue(String.valueOf(user.getDisplayName()));
                                    editor.putString(getString(R.string.db_us_nombre), String.valueOf(user.getDisplayName()));

                                    // nextInt(49) gives 0 to 48 and indexes the comma-separated
                                    // Avatars Remote Config list, which is split on commas with
                                    // any surrounding spaces, so "a, b ,c" becomes a, b and c.
                                    // Every index exists only if the list has at least 49 entries.
                                    Random r = new Random();
                                    int avatars = 49;
                                    int i = r.nextInt(avatars);
                                    List<String> avatarsArray = Arrays.asList(FirebaseRemoteConfig.getInstance().getString("Avatars").split("\\s*,\\s*"));
                                    db_user.child(getString(R.string.db_us_imagen)).setValue(avatarsArray.get(i));
                                    editor.putString(getString(R.string.db_us_imagen), avatarsArray.get(i));

                                    db_user.child(getString(R.string.db_us_email)).setValue(String.valueOf(user.getEmail()));
                                    editor.putString(getString(R.string.db_us_email), String.valueOf(user.getEmail()));

                                    // The country code from Country.getPais is written to both
                                    // sides; getPais is called once for each.
                                    db_user.child(getString(R.string.db_us_bandera)).setValue(Country.getPais(getApplicationContext()));
                                    editor.putString(getString(R.string.db_us_bandera), Country.getPais(getApplicationContext()));
                                    // The install date is taken from preferences, with "-" when
                                    // absent, and is only uploaded. The counts below are uploaded
                                    // with 0 for any missing key, and their local values stay as
                                    // they are.
                                    db_user.child(getString(R.string.db_us_fecha_instalacion)).setValue(preferences.getString(getString(R.string.db_us_fecha_instalacion), "-"));
                                    db_user.child(getString(R.string.db_us_monedas)).setValue(preferences.getInt(getString(R.string.db_us_monedas), 0));


                                    db_user.child(getString(R.string.db_us_coronas)).setValue(preferences.getInt(getString(R.string.db_us_coronas), 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "0").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "0", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "1").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "1", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "2").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "2", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "3").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "3", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "4").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "4", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "5").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "5", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "6").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "6", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "7").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "7", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "8").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "8", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "9").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "9", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "10").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "10", 0));
                                    db_user.child(getString(R.string.db_us_coronas) + "11").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "11", 0));

                                    db_user.child(getString(R.string.db_us_niveles_completados)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados), 0));
                                    db_user.child(getString(R.string.db_us_niveles_completados_conpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0));
                                    db_user.child(getString(R.string.db_us_niveles_completados_sinpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0));
                                    db_user.child(getString(R.string.db_us_segundos_totales)).setValue(preferences.getInt(getString(R.string.db_us_segundos_totales), 0));

                                    // Sign-in is recorded as 1 on both sides for the new record.
                                    db_user.child(getString(R.string.db_us_iniciar_sesion)).setValue(1);
                                    editor.putInt(getString(R.string.db_us_iniciar_sesion), 1);

                                    // The tutorial and first-purchase flags are uploaded only when
                                    // locally 1, so an absent or different value leaves those
                                    // children unset.
                                    if (preferences.getInt(getString(R.string.db_us_primera_compra), 0) == 1) {
                                        db_user.child(getString(R.string.db_us_primera_compra)).setValue(1);
                                    }

                                    if (preferences.getInt(getString(R.string.db_us_tutorial), 0) == 1) {
                                        db_user.child(getString(R.string.db_us_tutorial)).setValue(1);
                                    }

                                    db_user.child(getString(R.string.db_us_monedas_gastadas)).setValue(preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0));
                                    db_user.child(getString(R.string.db_us_pistas_utilizadas)).setValue(preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0));
                                    db_user.child(getString(R.string.db_us_multiplica_x3)).setValue(preferences.getInt(getString(R.string.db_us_multiplica_x3), 0));

                                    // Claimed achievements are uploaded to
                                    // db_ac_achievements/<uid> as one string, empty when none are
                                    // stored.
                                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid()).setValue(preferences.getString(getString(R.string.db_us_logros_reclamados), ""));

                                    final DatabaseReference db_progress = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());

                                    String categories = FirebaseRemoteConfig.getInstance().getString("Categories");
                                    try {
                                        JSONArray jsonArray = new JSONArray(categories);
                                        // For each Categories entry at position i1, the progress
                                        // strings are uploaded with "" for missing keys and the
                                        // competicion count with 0. If Categories does not parse,
                                        // this loop uploads nothing, but IrInicio still runs.
                                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i1);
                                            db_progress.child(String.valueOf(i1)).child(getString(R.string.db_pr_niveles_completados)).setValue(preferences.getString(getString(R.string.pref_progreso) + "_" + i1, ""));
                                            db_progress.child(String.valueOf(i1)).child(getString(R.string.db_pr_coronas_conseguidas)).setValue(preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + i1, ""));
                                            db_user.child(getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion")).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion"), 0));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Only the keys changed locally here are committed:
                                    // inicio_con, name, avatar, email, flag and iniciar_sesion.
                                    // Everything else was only uploaded.
                                    editor.apply();

                                    IrInicio();
                                }
                            }

                            // A cancelled read of the Usuarios tree leaves the player on the login
                            // screen with no message.
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }
                }

                // A cancelled read, such as one refused by the database rules, runs no case at
                // all, so the player stays on this screen without feedback.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

            // The stats requests are sent as soon as UpdatedUser runs, without waiting for the
            // database reads above. This first one reports the country code from Country.getPais,
            // and its response is ignored.
            String pais = "https://juego.example/admin/json.php?us_pa=" + Country.getPais(this.getApplicationContext());
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(pais, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });

            // Maps the provider to the request code: "Google" gives go, "Facebook" gives fa, and
            // any other text also gives go.
            String param_login = loginBy.equals("Google") ? "go" : loginBy.equals("Facebook") ? "fa" : "go";
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            String usurnuevo;
            // Completes the sin_iniciar handshake begun by the continue dialog. When the flag is
            // set, &us_si-=1 is appended and the flag cleared, so the next sign-in after a guest
            // continue carries the marker once.
            if (preferences.getBoolean("sin_iniciar", false)) {
                usurnuevo = "&us_si-=1";
                editor.putBoolean("sin_iniciar", false);
                editor.apply();
            } else {
                usurnuevo = "";
            }
            // For example, a Facebook sign-in after a guest continue sends the query
            // us_fa=1&us_me=1&us_si-=1, and a Google sign-in with the flag clear sends
            // us_go=1&us_me=1. The response is ignored.
            String stats = "https://juego.example/admin/json.php?us_" + param_login + "=1&us_me=1" + usurnuevo;
            client = new AsyncHttpClient();
            client.get(stats, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });


        }
    }

    /**
     * Shows the choice between previous progress, from the database, and current progress, from
     * this device. The previous totals fill in as three asynchronous reads return from the tree
     * base_nueva selects, and each is also kept locally under an _anteriores key. The current
     * totals are shown at once. Keeping current uploads the device data; keeping previous
     * downloads the remote data. Both buttons read the user field, so it must be set before this
     * runs.
     */
    void ShowPopup() {
        // Setting the layout again replaces the views from any earlier call, so the text views are
        // looked up afresh.
        myDialog.setContentView(R.layout.popup_sign_progress);

        AntNiveles = myDialog.findViewById(R.id.AntNiveles);
        AntMonedas = myDialog.findViewById(R.id.AntMonedas);
        AntCoronas = myDialog.findViewById(R.id.AntCoronas);

        // Both references are built but only one is read: the Usuarios tree with the pref_ name
        // when base_nueva is false, otherwise db_us_users with the db_us_ name.
        DatabaseReference db_niveles = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_niveles_completados));
        DatabaseReference db_niveles_ant = FirebaseDatabase.getInstance().getReference("Usuarios/" + user.getUid() + "/" + getString(R.string.pref_niveles_completados));
        (!base_nueva ? db_niveles_ant : db_niveles).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot ds) {
                // Each read callback opens its own editor and applies it, so the three _anteriores
                // values are committed independently, in whatever order the reads finish.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                if (ds.exists()) {
                    // The singular label is used only for exactly 1; 0 and every other value use
                    // the plural. So 1 gives "1 " plus nivel_completado, and 5 gives "5 " plus
                    // niveles_completados. The raw stored value is displayed, not the parsed
                    // number.
                    if (ConvertStringToInt.StringToInt(String.valueOf(ds.getValue())) == 1)
                        AntNiveles.setText(ds.getValue() + " " + getString(R.string.nivel_completado));
                    else
                        AntNiveles.setText(ds.getValue() + " " + getString(R.string.niveles_completados));

                    // The previous count is kept under the db_us_niveles_completados name plus
                    // "_anteriores". When the node is absent nothing is stored and "0" is shown
                    // with the plural label.
                    editor.putInt(getString(R.string.db_us_niveles_completados) + "_anteriores", ConvertStringToInt.StringToInt(String.valueOf(ds.getValue())));
                } else
                    AntNiveles.setText("0 " + getString(R.string.niveles_completados));

                editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // Coins follow the same pattern: the tree is chosen by base_nueva, the singular label is
        // used only for 1, and the previous value is kept under the _anteriores key.
        DatabaseReference db_monedas = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas));
        DatabaseReference db_monedas_ant = FirebaseDatabase.getInstance().getReference("Usuarios/" + user.getUid() + "/" + getString(R.string.pref_monedas));
        (!base_nueva ? db_monedas_ant : db_monedas).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot ds) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                if (ds.exists()) {
                    if (ConvertStringToInt.StringToInt(String.valueOf(ds.getValue())) == 1)
                        AntMonedas.setText(ds.getValue() + " " + getString(R.string.moneda));
                    else
                        AntMonedas.setText(ds.getValue() + " " + getString(R.string.monedas));
                    editor.putInt(getString(R.string.db_us_monedas) + "_anteriores", ConvertStringToInt.StringToInt(String.valueOf(ds.getValue())));
                } else
                    AntMonedas.setText("0 " + getString(R.string.monedas));

                editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // Crowns likewise; the three reads are independent and may fill the popup in any order.
        DatabaseReference db_coronas = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_coronas));
        DatabaseReference db_coronas_ant = FirebaseDatabase.getInstance().getReference("Usuarios/" + user.getUid() + "/" + getString(R.string.pref_coronas));
        (!base_nueva ? db_coronas_ant : db_coronas).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot ds) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                if (ds.exists()) {
                    if (ConvertStringToInt.StringToInt(String.valueOf(ds.getValue())) == 1)
                        AntCoronas.setText(ds.getValue() + " " + getString(R.string.corona));
                    else
                        AntCoronas.setText(ds.getValue() + " " + getString(R.string.coronas));
                    editor.putInt(getString(R.string.db_us_coronas) + "_anteriores", ConvertStringToInt.StringToInt(String.valueOf(ds.getValue())));
                } else
                    AntCoronas.setText("0 " + getString(R.string.coronas));

                editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // This editor is captured by the keep-current handler and applied there.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        TextView ActNiveles = myDialog.findViewById(R.id.ActNiveles);
        // Current totals are read from preferences with 0 for missing keys and labelled with the
        // same singular-for-1 rule.
        int pref_niveles_completados = preferences.getInt(getString(R.string.db_us_niveles_completados), 0);
        if (pref_niveles_completados == 1)
            ActNiveles.setText(preferences.getInt(getString(R.string.db_us_niveles_completados), 0) + " " + getString(R.string.nivel_completado));
        else
            ActNiveles.setText(preferences.getInt(getString(R.string.db_us_niveles_completados), 0) + " " + getString(R.string.niveles_completados));


        TextView ActMonedas = myDialog.findViewById(R.id.ActMonedas);
        int monedas = preferences.getInt(getString(R.string.db_us_monedas), 0);
        if (monedas == 1)
            ActMonedas.setText(preferences.getInt(getString(R.string.db_us_monedas), 0) + " " + getString(R.string.moneda));
        else
            ActMonedas.setText(preferences.getInt(getString(R.string.db_us_monedas), 0) + " " + getString(R.string.monedas));

        TextView ActCoronas = myDialog.findViewById(R.id.ActCoronas);
        int coronas = preferences.getInt(getString(R.string.db_us_coronas), 0);
        if (coronas == 1)
            ActCoronas.setText(preferences.getInt(getString(R.string.db_us_coronas), 0) + " " + getString(R.string.corona));
        else
            ActCoronas.setText(preferences.getInt(getString(R.string.db_us_coronas), 0) + " " + getString(R.string.coronas));


        // The two containers act as the buttons: clProgresoActual keeps this device's data, and
        // clProgresoAnterior keeps the database data.
        ConstraintLayout clProgresoAnterior = myDialog.findViewById(R.id.clProgresoAnterior);
        ConstraintLayout clProgresoActual = myDialog.findViewById(R.id.clProgresoActual);


        // Keep current: the device's values overwrite the db_us_users record field by field, and
        // the whole Usuarios record is deleted. The editor is then applied, the popup dismissed
        // and MainActivity opened. Database writes are issued without waiting for them.
        clProgresoActual.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");

            // Writes always target the db_us_users tree, even when the previous progress came from
            // the Usuarios tree.
            DatabaseReference db_user = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid());

            // Name and email come from the Firebase account, not from preferences. A null display
            // name or email is written as null, which deletes that child in Firebase and removes
            // the key from preferences.
            db_user.child(getString(R.string.db_us_nombre)).setValue(user.getDisplayName());
            editor.putString(getString(R.string.db_us_nombre), user.getDisplayName());
            db_user.child(getString(R.string.db_us_email)).setValue(user.getEmail());
            editor.putString(getString(R.string.db_us_email), user.getEmail());
            // The stored avatar is uploaded, defaulting to av_16 when none is stored; nothing
            // changes locally.
            db_user.child(getString(R.string.db_us_imagen)).setValue(preferences.getString(getString(R.string.db_us_imagen), "av_16"));

            if (preferences.getInt(getString(R.string.db_us_tutorial), 0) == 1) {
                db_user.child(getString(R.string.db_us_tutorial)).setValue(1);
            }

            // The install date is uploaded with "-" as its default, and each count below with 0.
            db_user.child(getString(R.string.db_us_fecha_instalacion)).setValue(preferences.getString(getString(R.string.db_us_fecha_instalacion), "-"));

            db_user.child(getString(R.string.db_us_monedas)).setValue(preferences.getInt(getString(R.string.db_us_monedas), 0));
            db_user.child(getString(R.string.db_us_coronas)).setValue(preferences.getInt(getString(R.string.db_us_coronas), 0));
            db_user.child(getString(R.string.db_us_coronas) + "0").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "0", 0));
            db_user.child(getString(R.string.db_us_coronas) + "1").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "1", 0));
            db_user.child(getString(R.string.db_us_coronas) + "2").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "2", 0));
            db_user.child(getString(R.string.db_us_coronas) + "3").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "3", 0));
            db_user.child(getString(R.string.db_us_coronas) + "4").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "4", 0));
            db_user.child(getString(R.string.db_us_coronas) + "5").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "5", 0));
            db_user.child(getString(R.string.db_us_coronas) + "6").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "6", 0));
            db_user.child(getString(R.string.db_us_coronas) + "7").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "7", 0));
            db_user.child(getString(R.string.db_us_coronas) + "8").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "8", 0));
            db_user.child(getString(R.string.db_us_coronas) + "9").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "9", 0));
            db_user.child(getString(R.string.db_us_coronas) + "10").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "10", 0));
            db_user.child(getString(R.string.db_us_coronas) + "11").setValue(preferences.getInt(getString(R.string.db_us_coronas) + "11", 0));

            db_user.child(getString(R.string.db_us_niveles_completados)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados), 0));
            db_user.child(getString(R.string.db_us_niveles_completados_conpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0));
            db_user.child(getString(R.string.db_us_niveles_completados_sinpistas)).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0));
            db_user.child(getString(R.string.db_us_segundos_totales)).setValue(preferences.getInt(getString(R.string.db_us_segundos_totales), 0));

            // iniciar_sesion is set to 1 on both sides.
            db_user.child(getString(R.string.db_us_iniciar_sesion)).setValue(1);
            editor.putInt(getString(R.string.db_us_iniciar_sesion), 1);

            if (preferences.getInt(getString(R.string.db_us_primera_compra), 0) == 1) {
                db_user.child(getString(R.string.db_us_primera_compra)).setValue(1);
            }

            db_user.child(getString(R.string.db_us_monedas_gastadas)).setValue(preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0));
            db_user.child(getString(R.string.db_us_pistas_utilizadas)).setValue(preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0));
            db_user.child(getString(R.string.db_us_multiplica_x3)).setValue(preferences.getInt(getString(R.string.db_us_multiplica_x3), 0));

            // Claimed achievements are uploaded as one string, empty if none are stored.
            FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid()).setValue(preferences.getString(getString(R.string.db_us_logros_reclamados), ""));


            DatabaseReference db_progress = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());

            // Progress per category index and the per-competition counts are uploaded as when a
            // new record is created. A Categories value that does not parse skips only this loop.
            String categories = FirebaseRemoteConfig.getInstance().getString("Categories");
            try {
                JSONArray jsonArray = new JSONArray(categories);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    db_progress.child(String.valueOf(i)).child(getString(R.string.db_pr_niveles_completados)).setValue(preferences.getString(getString(R.string.pref_progreso) + "_" + i, ""));
                    db_progress.child(String.valueOf(i)).child(getString(R.string.db_pr_coronas_conseguidas)).setValue(preferences.getString(getString(R.string.pref_coronas_conseguidas) + "_" + i, ""));
                    db_user.child(getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion")).setValue(preferences.getInt(getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion"), 0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The Usuarios record is removed whole, so only the db_us_users copy of this player
            // remains.
            FirebaseDatabase.getInstance().getReference("Usuarios/" + user.getUid()).removeValue();

            editor.apply();

            myDialog.dismiss();
            IrInicio();
        });
        // Keep previous: downloads the database values into preferences. With base_nueva true it
        // reads db_us_users. Otherwise it migrates the Usuarios record into db_us_users as case 1
        // does, but without the empty-device test, so local values are overwritten. MainActivity
        // opens only when the read returns an existing record.
        clProgresoAnterior.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");

            DatabaseReference db_user = FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid());
            // Both references are built up front; the Usuarios one is also used inside the
            // migration branch for removals.
            DatabaseReference db_user_ant = FirebaseDatabase.getInstance().getReference("Usuarios/" + user.getUid());
            if (base_nueva) {
                db_user.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot ds) {
                        // A fresh editor from the application context. The outer editor captured
                        // by the keep-current handler is not used here.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();

                        if (ds.exists()) {

                            // Fields are copied only when present remotely, so a field missing
                            // from the record keeps its local value. The inicio_con value is not
                            // copied on this path.
                            if (ds.child(getString(R.string.db_us_nombre)).exists())
                                editor.putString(getString(R.string.db_us_nombre), ds.child(getString(R.string.db_us_nombre)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_imagen)).exists())
                                editor.putString(getString(R.string.db_us_imagen), ds.child(getString(R.string.db_us_imagen)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_email)).exists())
                                editor.putString(getString(R.string.db_us_email), ds.child(getString(R.string.db_us_email)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_bandera)).exists())
                                editor.putString(getString(R.string.db_us_bandera), ds.child(getString(R.string.db_us_bandera)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_fecha_instalacion)).exists())
                                editor.putString(getString(R.string.db_us_fecha_instalacion), ds.child(getString(R.string.db_us_fecha_instalacion)).getValue(String.class));
                            if (ds.child(getString(R.string.db_us_monedas)).exists())
                                editor.putInt(getString(R.string.db_us_monedas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_monedas)).getValue())));
                            if (ds.child(getString(R.string.db_us_coronas)).exists())
                                editor.putInt(getString(R.string.db_us_coronas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas)).getValue())));
                            // Crown indexes 0 to 11 use keys without a separator, as elsewhere in
                            // the db_us_users tree.
                            if (ds.child(getString(R.string.db_us_coronas) + "0").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "0", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "0").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "1").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "1", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "1").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "2").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "2", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "2").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "3").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "3", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "3").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "4").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "4", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "4").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "5").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "5", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "5").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "6").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "6", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "6").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "7").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "7", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "7").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "8").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "8", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "8").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "9").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "9", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "9").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "10").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "10", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "10").getValue())));
                            if (ds.child(getString(R.string.db_us_coronas) + "11").exists())
                                editor.putInt(getString(R.string.db_us_coronas) + "11", ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_coronas) + "11").getValue())));
                            if (ds.child(getString(R.string.db_us_cambio_de_nombre)).exists())
                                editor.putInt(getString(R.string.db_us_cambio_de_nombre), 1);
                            if (ds.child(getString(R.string.db_us_niveles_completados)).exists())
                                editor.putInt(getString(R.string.db_us_niveles_completados), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados)).getValue())));
                            if (ds.child(getString(R.string.db_us_niveles_completados_conpistas)).exists())
                                editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados_conpistas)).getValue())));
                            if (ds.child(getString(R.string.db_us_niveles_completados_sinpistas)).exists())
                                editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_niveles_completados_sinpistas)).getValue())));
                            if (ds.child(getString(R.string.db_us_podio_oro)).exists())
                                editor.putInt(getString(R.string.db_us_podio_oro), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_podio_oro)).getValue())));
                            if (ds.child(getString(R.string.db_us_podio_plata)).exists())
                                editor.putInt(getString(R.string.db_us_podio_plata), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_podio_plata)).getValue())));
                            if (ds.child(getString(R.string.db_us_podio_bronce)).exists())
                                editor.putInt(getString(R.string.db_us_podio_bronce), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_podio_bronce)).getValue())));
                            if (ds.child(getString(R.string.db_us_segundos_totales)).exists())
                                editor.putInt(getString(R.string.db_us_segundos_totales), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_segundos_totales)).getValue())));
                            // iniciar_sesion is set to 1 locally, whatever the record holds.
                            editor.putInt(getString(R.string.db_us_iniciar_sesion), 1);
                            // First purchase keeps the parsed remote value here, while the
                            // tutorial flag below becomes 1 whenever its child exists.
                            if (ds.child(getString(R.string.db_us_primera_compra)).exists())
                                editor.putInt(getString(R.string.db_us_primera_compra), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_primera_compra)).getValue())));
                            if (ds.child(getString(R.string.db_us_monedas_gastadas)).exists())
                                editor.putInt(getString(R.string.db_us_monedas_gastadas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_monedas_gastadas)).getValue())));
                            if (ds.child(getString(R.string.db_us_pistas_utilizadas)).exists())
                                editor.putInt(getString(R.string.db_us_pistas_utilizadas), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_pistas_utilizadas)).getValue())));
                            if (ds.child(getString(R.string.db_us_tutorial)).exists()) {
                                editor.putInt(getString(R.string.db_us_tutorial), 1);
                            }
                            if (ds.child(getString(R.string.db_us_multiplica_x3)).exists())
                                editor.putInt(getString(R.string.db_us_multiplica_x3), ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.db_us_multiplica_x3)).getValue())));
                            // Per-competition counts are copied under the same key name they have
                            // remotely. A Categories value that does not parse skips only these
                            // counts.
                            String categories = FirebaseRemoteConfig.getInstance().getString("Categories");
                            try {
                                JSONArray jsonArray = new JSONArray(categories);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String pref_niveles_completados = getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion");
                                    if (ds.child(pref_niveles_completados).exists()) {
                                        editor.putInt(pref_niveles_completados, ConvertStringToInt.StringToInt(String.valueOf(ds.child(pref_niveles_completados).getValue())));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            final DatabaseReference db_progress = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());
                            // Progress strings per category index are copied when they arrive,
                            // possibly after IrInicio has run. This callback uses its own editor
                            // and applies it once, after the loop.
                            db_progress.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot ds) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (ds.exists()) {
                                        for (DataSnapshot ds1 : ds.getChildren()) {
                                            editor.putString(getString(R.string.pref_progreso) + "_" + ds1.getKey(), ds1.child(getString(R.string.db_pr_niveles_completados)).getValue(String.class));
                                            editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + ds1.getKey(), ds1.child(getString(R.string.db_pr_coronas_conseguidas)).getValue(String.class));
                                        }
                                    }
                                    editor.apply();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });

                            DatabaseReference db_ac_achievents = FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid());
                            db_ac_achievents.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot ds) {
                                    // When the achievements node is absent, the literal list
                                    // "aa,ab" is stored. The empty-device copy in UpdatedUser
                                    // stores "" in the same situation.
                                    String claimedList = ds.exists() ? ds.getValue(String.class) : "aa,ab";
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(getString(R.string.db_us_logros_reclamados), claimedList);
                                    editor.apply();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });

                            // Commits the copied fields before navigating; the progress and
                            // achievements reads commit separately.
                            editor.apply();
                            IrInicio();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            } else {
                // Usuarios branch: the same field-by-field move as case 1 in UpdatedUser, storing
                // locally under the db_us_ key, writing to db_user and removing from Usuarios. It
                // runs even though the device already has progress, so each local value that the
                // old record also holds is replaced.
                db_user_ant.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot ds) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();

                        if (ds.exists()) {

                            // The tutorial flag becomes 1 on both sides whenever the old child
                            // exists.
                            if (ds.child(getString(R.string.pref_tutorial)).exists()) {
                                editor.putInt(getString(R.string.db_us_tutorial), 1);
                                db_user.child(getString(R.string.db_us_tutorial)).setValue(1);
                                db_user_ant.child(getString(R.string.pref_tutorial)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_inicio_con)).exists()) {
                                String str = ds.child(getString(R.string.pref_inicio_con)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_inicio_con), str);
                                db_user.child(getString(R.string.db_us_inicio_con)).setValue(str);
                                db_user_ant.child(getString(R.string.pref_inicio_con)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_nombre)).exists()) {
                                String str = ds.child(getString(R.string.pref_nombre)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_nombre), str);
                                db_user.child(getString(R.string.db_us_nombre)).setValue(str);
                                db_user_ant.child(getString(R.string.pref_nombre)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_imagen)).exists()) {
                                String str = ds.child(getString(R.string.pref_imagen)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_imagen), str);
                                db_user.child(getString(R.string.db_us_imagen)).setValue(str);
                                db_user_ant.child(getString(R.string.pref_imagen)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_email)).exists()) {
                                String str = ds.child(getString(R.string.pref_email)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_email), str);
                                db_user.child(getString(R.string.db_us_email)).setValue(str);
                                db_user_ant.child(getString(R.string.pref_email)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_bandera)).exists()) {
                                String str = ds.child(getString(R.string.pref_bandera)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_bandera), str);
                                db_user.child(getString(R.string.db_us_bandera)).setValue(str);
                                db_user_ant.child(getString(R.string.pref_bandera)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_fecha_instalacion)).exists()) {
                                String str = ds.child(getString(R.string.pref_fecha_instalacion)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_fecha_instalacion), str);
                                db_user.child(getString(R.string.db_us_fecha_instalacion)).setValue(str);
                                db_user_ant.child(getString(R.string.pref_fecha_instalacion)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_monedas)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_monedas)).getValue()));
                                editor.putInt(getString(R.string.db_us_monedas), i);
                                db_user.child(getString(R.string.db_us_monedas)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_monedas)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas)).getValue()));
                                editor.putInt(getString(R.string.db_us_coronas), i);
                                db_user.child(getString(R.string.db_us_coronas)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas)).removeValue();
                            }

                            // Old crown keys carry an underscore before the index and new keys do
                            // not; for example, the pref_coronas name plus _5 becomes the
                            // db_us_coronas name plus 5.
                            if (ds.child(getString(R.string.pref_coronas) + "_0").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_0").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "0", i);
                                db_user.child(getString(R.string.db_us_coronas) + "0").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_0").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_1").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_1").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "1", i);
                                db_user.child(getString(R.string.db_us_coronas) + "1").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_1").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_2").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_2").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "2", i);
                                db_user.child(getString(R.string.db_us_coronas) + "2").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_2").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_3").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_3").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "3", i);
                                db_user.child(getString(R.string.db_us_coronas) + "3").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_3").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_4").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_4").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "4", i);
                                db_user.child(getString(R.string.db_us_coronas) + "4").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_4").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_5").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_5").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "5", i);
                                db_user.child(getString(R.string.db_us_coronas) + "5").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_5").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_6").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_6").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "6", i);
                                db_user.child(getString(R.string.db_us_coronas) + "6").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_6").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_7").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_7").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "7", i);
                                db_user.child(getString(R.string.db_us_coronas) + "7").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_7").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_8").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_8").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "8", i);
                                db_user.child(getString(R.string.db_us_coronas) + "8").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_8").removeValue();

                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_9").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_9").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "9", i);
                                db_user.child(getString(R.string.db_us_coronas) + "9").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_9").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_10").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_10").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "10", i);
                                db_user.child(getString(R.string.db_us_coronas) + "10").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_10").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_coronas) + "_11").exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_coronas) + "_11").getValue()));
                                editor.putInt(getString(R.string.db_us_coronas) + "11", i);
                                db_user.child(getString(R.string.db_us_coronas) + "11").setValue(i);
                                db_user_ant.child(getString(R.string.pref_coronas) + "_11").removeValue();
                            }

                            if (ds.child(getString(R.string.pref_cambio_de_nombre)).exists()) {
                                editor.putInt(getString(R.string.db_us_cambio_de_nombre), 1);
                                db_user.child(getString(R.string.db_us_cambio_de_nombre)).setValue(1);
                                db_user_ant.child(getString(R.string.pref_cambio_de_nombre)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_niveles_completados)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados)).getValue()));
                                editor.putInt(getString(R.string.db_us_niveles_completados), i);
                                db_user.child(getString(R.string.db_us_niveles_completados)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_niveles_completados)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_niveles_completados_conpistas)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados_conpistas)).getValue()));
                                editor.putInt(getString(R.string.db_us_niveles_completados_conpistas), i);
                                db_user.child(getString(R.string.db_us_niveles_completados_conpistas)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_niveles_completados_conpistas)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_niveles_completados_sinpistas)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_niveles_completados_sinpistas)).getValue()));
                                editor.putInt(getString(R.string.db_us_niveles_completados_sinpistas), i);
                                db_user.child(getString(R.string.db_us_niveles_completados_sinpistas)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_niveles_completados_sinpistas)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_podio_oro)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_podio_oro)).getValue()));
                                editor.putInt(getString(R.string.db_us_podio_oro), i);
                                db_user.child(getString(R.string.db_us_podio_oro)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_podio_oro)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_podio_plata)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_podio_plata)).getValue()));
                                editor.putInt(getString(R.string.db_us_podio_plata), i);
                                db_user.child(getString(R.string.db_us_podio_plata)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_podio_plata)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_podio_bronce)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_podio_bronce)).getValue()));
                                editor.putInt(getString(R.string.db_us_podio_bronce), i);
                                db_user.child(getString(R.string.db_us_podio_bronce)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_podio_bronce)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_segundos_totales)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_segundos_totales)).getValue()));
                                editor.putInt(getString(R.string.db_us_segundos_totales), i);
                                db_user.child(getString(R.string.db_us_segundos_totales)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_segundos_totales)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_iniciar_sesion)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_iniciar_sesion)).getValue()));
                                editor.putInt(getString(R.string.db_us_iniciar_sesion), i);
                                db_user.child(getString(R.string.db_us_iniciar_sesion)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_iniciar_sesion)).removeValue();
                            }

                            // Claimed achievements move to the whole db_ac_achievements node for
                            // this uid, not into db_user.
                            if (ds.child(getString(R.string.pref_logros_reclamados)).exists()) {
                                String str = ds.child(getString(R.string.pref_logros_reclamados)).getValue(String.class);
                                editor.putString(getString(R.string.db_us_logros_reclamados), str);
                                FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid()).setValue(str);
                                db_user_ant.child(getString(R.string.pref_logros_reclamados)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_primera_compra)).exists()) {
                                editor.putInt(getString(R.string.db_us_primera_compra), 1);
                                db_user.child(getString(R.string.db_us_primera_compra)).setValue(1);
                                db_user_ant.child(getString(R.string.pref_primera_compra)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_monedas_gastadas)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_monedas_gastadas)).getValue()));
                                editor.putInt(getString(R.string.db_us_monedas_gastadas), i);
                                db_user.child(getString(R.string.db_us_monedas_gastadas)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_monedas_gastadas)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_pistas_utilizadas)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_pistas_utilizadas)).getValue()));
                                editor.putInt(getString(R.string.db_us_pistas_utilizadas), i);
                                db_user.child(getString(R.string.db_us_pistas_utilizadas)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_pistas_utilizadas)).removeValue();
                            }

                            if (ds.child(getString(R.string.pref_multiplica_x3)).exists()) {
                                int i = ConvertStringToInt.StringToInt(String.valueOf(ds.child(getString(R.string.pref_multiplica_x3)).getValue()));
                                editor.putInt(getString(R.string.db_us_multiplica_x3), i);
                                db_user.child(getString(R.string.db_us_multiplica_x3)).setValue(i);
                                db_user_ant.child(getString(R.string.pref_multiplica_x3)).removeValue();
                            }

                            // The category loop moves per-competition counts and pref_progreso/<i>
                            // entries by array position. The order of the Categories entries
                            // therefore decides which category each stored progress entry lands
                            // under.
                            String categories = FirebaseRemoteConfig.getInstance().getString("Categories");
                            try {
                                JSONArray jsonArray = new JSONArray(categories);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String pref_niveles_completados = getString(R.string.pref_niveles_completados) + "_" + jsonObject.getString("competicion");
                                    String db_us_niveles_completados_cat = getString(R.string.db_us_niveles_completados) + "_" + jsonObject.getString("competicion");
                                    if (ds.child(pref_niveles_completados).exists()) {
                                        int i1 = ConvertStringToInt.StringToInt(String.valueOf(ds.child(pref_niveles_completados).getValue()));
                                        editor.putInt(db_us_niveles_completados_cat, i1);
                                        db_user.child(db_us_niveles_completados_cat).setValue(i1);
                                        db_user_ant.child(pref_niveles_completados).removeValue();
                                    }
                                    String ruta_progreso = getString(R.string.pref_progreso) + "/" + i;
                                    if (ds.child(ruta_progreso).exists()) {
                                        final String coronas_conseguidas = ds.child(ruta_progreso + "/" + getString(R.string.pref_coronas_conseguidas)).getValue(String.class);
                                        final String niveles_completados = ds.child(ruta_progreso + "/" + getString(R.string.pref_niveles_completados)).getValue(String.class);
                                        editor.putString(getString(R.string.pref_progreso) + "_" + i, niveles_completados);
                                        editor.putString(getString(R.string.pref_coronas_conseguidas) + "_" + i, coronas_conseguidas);
                                        // Writes go to db_pr_progress/<uid>/<i>, the layout that
                                        // the db_us_users branch reads and the upload paths write.
                                        final DatabaseReference progress = FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid());
                                        progress.child(String.valueOf(i)).child(getString(R.string.db_pr_niveles_completados)).setValue(niveles_completados);
                                        progress.child(String.valueOf(i)).child(getString(R.string.db_pr_coronas_conseguidas)).setValue(coronas_conseguidas);
                                        db_user_ant.child(ruta_progreso).removeValue();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A single apply commits all migrated local values before MainActivity
                            // opens.
                            editor.apply();
                            IrInicio();
                        }
                    }

                    // A cancelled read leaves the popup, already dismissed, closed and the player
                    // on the login screen.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }

            // The popup is dismissed before either read returns, so no dialog is on screen while
            // the database answers.
            myDialog.dismiss();


        });

        // A transparent window background lets only the drawn content of popup_sign_progress show.
        // A Dialog is cancelable by default, so Back closes it without a choice, and the player
        // then stays on the login screen with the banner hidden.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();
    }

    /**
     * Returns true when an active network exists and is connected or still connecting, so a
     * network that is only connecting counts as online. No active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
