/*
 * Drives the app's start, offline, exit-confirmation, guest, Google and Facebook sign-in flows end
 * to end under Robolectric, then checks the screens, dialogs, shared preferences and Firebase
 * paths they leave behind. Private helpers build a One Tap token, find the uid a credential maps
 * to, seed database paths and device progress, cut the network, and walk from the splash to the
 * login screen before answering the provider's sign-in result. Each test first seeds server or
 * device state, then runs the user's taps and waits, then asserts the outcome. The waits are tied
 * to the splash's timing: three 1500 ms text steps, so 4500 ms reaches its routing decision.
 */
package com.cysavo.apps.adivinalarima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.cysavo.apps.adivinalarima.functions.Country;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: start, offline screen and sign-in, run as a user runs them. */
public class SignInJobsTest extends AppTest {

    /** A Google ID token as One Tap returns it (a JWT): the sign-in stand-in reads its sub, name and email. */
    private static final String ANA = jwt("{\"sub\":\"ana\",\"name\":\"Ana Rima\",\"email\":\"ana@correo.example\"}");

    private static String jwt(String claims) {
        // Builds a three-part token: a URL-safe, unpadded Base64 "{}" header, the Base64 of the
        // given claims JSON, and a fixed literal signature segment. Only the middle part carries
        // data, so tokens for different players differ only in their claims.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{}".getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".firma";
    }

    /** The uid the Auth stand-in gives this credential (signed out again afterwards). */
    private static String uid(AuthCredential credential) {
        // Signs in directly, outside the app, so a test can seed data under users/<uid> and
        // Usuarios/<uid> before the app reaches them. Signing out again leaves the app to start
        // signed out, which login() needs in order to be routed to the login screen; idle(0) runs
        // whatever the sign-out queued.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(credential);
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        idle(0);
        return uid;
    }

    private static void put(String path, Object value) {
        // The write is queued without waiting for completion; tests rely on the app reading these
        // paths later in the same looper-driven run.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, which sends the splash to
        // SinInternetActivity even for a signed-in player.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void local(int coronas, int monedas, int niveles) {
        // commit() writes synchronously, so the values are in place before the next activity reads
        // them.
        prefs().edit().putInt(string(R.string.db_us_coronas), coronas).putInt(string(R.string.db_us_monedas), monedas)
                .putInt(string(R.string.db_us_niveles_completados), niveles).commit();
    }

    private static int pref(int key) {
        // The -1 default tells a missing key apart from a stored 0.
        return prefs().getInt(string(key), -1);
    }

    /** The login screen as the app reaches it: the splash hands over to it. */
    private static LoginActivity login() {
        // Waits the full 4500 ms so the splash finishes its three text steps and starts its next
        // screen, then checks that this is the login screen. It only works while no player is
        // signed in and the network is up, otherwise the splash routes to MainActivity or
        // SinInternetActivity instead.
        SplashActivity splash = launch(SplashActivity.class);
        idle(4500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return launch(LoginActivity.class, next);
    }

    /** Taps the Google button and answers the One Tap screen it opens (null token: the player closes it). */
    private static void google(LoginActivity login, String idToken) {
        // The tap must start the One Tap intent; its result is then fed back as if that screen had
        // answered. A null token gives RESULT_CANCELED with no data, and any other token gives
        // RESULT_OK carrying it as the ID-token extra.
        tap(login.findViewById(R.id.btnGoogle));
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(SignInClient.ACTION_SIGN_IN, request.getAction());
        shadowOf(login).receiveResult(request, idToken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                idToken == null ? null : new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, idToken));
        // Lets the sign-in tasks and database reads started by the result run before the caller
        // asserts.
        idle(0);
    }

    /** Taps the Facebook button and answers the Facebook login screen (null token: the player cancels). */
    private static void facebook(LoginActivity login, String accessToken) {
        // Same pattern as google(): the captured LoginManager intent is answered with
        // RESULT_CANCELED and no data, or with RESULT_OK and the access token as an extra.
        tap(login.findViewById(R.id.btnFacebook));
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());
        shadowOf(login).receiveResult(request, accessToken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                accessToken == null ? null : new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, accessToken));
        idle(0);
    }

    private static void back(Activity activity) {
        // A full press of down then up: an Activity runs its back handling on the release of a
        // tracked back key, so sending only the down event would not trigger it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with that id or the view is not a TextView, which makes
        // a wrong layout fail the test at once.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void splashAnimatesThenRoutesByAccountAndNetwork() {
        SplashActivity splash = launch(SplashActivity.class);
        TextView texto = splash.findViewById(R.id.texto_splash_0);
        // The splash text moves one step every 1500 ms: second text at 1500, third at 3000,
        // routing at 4500.
        idle(1500);
        assertEquals(string(R.string.texto_2_splash), texto.getText().toString());
        idle(1500);
        assertEquals(string(R.string.texto_3_splash), texto.getText().toString());
        idle(1500);
        assertEquals("LoginActivity", nextScreen(splash));

        // With a signed-in player the same 4500 ms wait routes to MainActivity instead of login.
        signIn(ANA);
        splash = launch(SplashActivity.class);
        idle(4500);
        assertEquals("MainActivity", nextScreen(splash));

        // Offline is checked after sign-in, so no network wins over an existing account.
        offline();
        splash = launch(SplashActivity.class);
        idle(4500);
        assertEquals("SinInternetActivity", nextScreen(splash));
    }

    @Test
    public void updateWarningContinuesOrOpensTheStore() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        // The Remote Config values are set after launch but before the 4500 ms wait, so they are
        // in force when the splash decides whether to warn.
        remote("activado", "true");
        remote("jugar", "true");
        idle(4500);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // While the warning is up the splash content is hidden and no next screen starts until the
        // button is pressed.
        assertEquals(View.GONE, splash.findViewById(R.id.todo_splash).getVisibility());
        assertEquals("¡Nueva versión disponible!", text(popup, R.id.titulo_advertencia));
        assertEquals("Tienes la versión 2.0.1 y ya puedes descargar la 2.0.2. Actualiza para seguir jugando con las rimas nuevas.",
                text(popup, R.id.texto_advertencia));
        assertEquals("ACTUALIZAR", text(popup, R.id.btn_advertencia));
        assertNull(nextScreen(splash));
        // With "jugar" also true the warning's button lets the player continue to the login screen
        // rather than opening the store.
        tap(popup.findViewById(R.id.btn_advertencia));
        assertEquals("LoginActivity", nextScreen(splash));

        splash = launch(SplashActivity.class);
        // Without "jugar" the same button opens the store page in a VIEW intent instead of
        // continuing.
        remote("activado", "true");
        idle(4500);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_advertencia));
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.example/apps/adivina-la-rima", store.getDataString());

        // The warning names another version only: on 2.0.1 itself the app goes on.
        splash = launch(SplashActivity.class);
        remote("activado", "true");
        // A configured version equal to the installed one shows no warning.
        remote("version", "2.0.1");
        idle(4500);
        assertEquals("LoginActivity", nextScreen(splash));
    }

    @Test
    public void backAsksBeforeLeaving() {
        offline();
        // Offline is set first; each screen then shows the same exit question. The negative button
        // keeps the screen open, and a second back with the positive button finishes it.
        Activity[] screens = {launch(SplashActivity.class), launch(SinInternetActivity.class), launch(LoginActivity.class)};
        for (Activity screen : screens) {
            back(screen);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(string(R.string.dialogo_salir), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertFalse(screen.isFinishing());
            back(screen);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void leavingFromTheSplashStartsNoScreen() {
        SplashActivity splash = launch(SplashActivity.class);
        back(splash);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The full routing delay passes after confirming the exit, yet no screen may start:
        // leaving must stop the splash's pending hand-over.
        idle(4500);
        assertTrue(splash.isFinishing());
        assertNull(nextScreen(splash));
    }

    @Test
    public void retryStartsTheSplashAgain() {
        offline();
        SplashActivity splash = launch(SplashActivity.class);
        idle(4500);
        // The offline splash's own started intent is used, so the retry screen is opened exactly
        // as the splash opened it.
        SinInternetActivity sinInternet = launch(SinInternetActivity.class, shadowOf(splash).getNextStartedActivity());
        tap(sinInternet.findViewById(R.id.boton_reintentar));
        assertEquals("SplashActivity", nextScreen(sinInternet));
        assertTrue(sinInternet.isFinishing());
    }

    @Test
    public void guestPlaysWithALocalPlayerMadeOnce() {
        LoginActivity login = login();
        View seguir = login.findViewById(R.id.textContinue);
        // The continue link turns visible at exactly 3000 ms: still invisible at 2900, visible 100
        // ms later.
        idle(2900);
        assertEquals(View.INVISIBLE, seguir.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, seguir.getVisibility());

        // "Sí" (sign in after all) stays on the login screen.
        tap(seguir);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.dialogo_continuar_login), shadowOf(ask).getMessage().toString());
        // The positive answer means "sign in after all": no screen starts and no guest name is
        // stored.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(nextScreen(login));
        assertEquals("", prefs().getString(string(R.string.db_us_nombre), ""));

        tap(seguir);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("MainActivity", nextScreen(login));
        String nombre = prefs().getString(string(R.string.db_us_nombre), "");
        // The guest profile: name is "player" plus ten uppercase hex digits, avatar is av_0
        // through av_48 (the regex allows 0-9, 10-39 and 40-48), flag is the device country, and
        // sin_iniciar marks the player as not signed in.
        assertTrue(nombre, nombre.matches("player[0-9A-F]{10}"));
        assertTrue(prefs().getString(string(R.string.db_us_imagen), "").matches("av_([0-9]|[1-3][0-9]|4[0-8])"));
        assertEquals(Country.getPais(login), prefs().getString(string(R.string.db_us_bandera), ""));
        assertTrue(prefs().getBoolean("sin_iniciar", false));

        // Continuing as a guest a second time keeps the stored name, so the local player is
        // created once only.
        login = login();
        idle(3000);
        tap(login.findViewById(R.id.textContinue));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("MainActivity", nextScreen(login));
        assertEquals(nombre, prefs().getString(string(R.string.db_us_nombre), ""));
    }

    @Test
    public void googleSignInMakesANewRecordFromThisDevice() {
        // The device has 4 crowns, 30 coins, 2 levels, category 0 progress "1,2" and claimed
        // achievements "aa", and the server has no record, so the new server record is built from
        // this device.
        local(4, 30, 2);
        prefs().edit().putString(string(R.string.pref_progreso) + "_0", "1,2").putString(string(R.string.db_us_logros_reclamados), "aa").commit();
        LoginActivity login = login();
        google(login, ANA);
        assertEquals("MainActivity", nextScreen(login));
        String me = "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/";
        // Name and email come from the token's claims, and the provider is recorded as "Google".
        // Whole numbers come back from the database as Long, hence 4L and so on.
        assertEquals("Ana Rima", db(me + "nombre"));
        assertEquals("ana@correo.example", db(me + "email"));
        assertEquals("Google", db(me + "inicio_con"));
        assertEquals(4L, db(me + "coronas"));
        assertEquals(30L, db(me + "monedas"));
        assertEquals(2L, db(me + "niveles_completados"));
        assertEquals(1L, db(me + "iniciar_sesion"));
        assertEquals(Country.getPais(login), db(me + "bandera"));
        assertTrue(((String) db(me + "imagen")).matches("av_[0-9]+"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Progress is stored per category under progress/<uid>/<category>, and claimed
        // achievements as one string under achievements/<uid>.
        assertEquals("1,2", db("progress/" + uid + "/0/niveles_completados"));
        assertEquals("aa", db("achievements/" + uid));
        assertEquals("Ana Rima", prefs().getString(string(R.string.db_us_nombre), ""));
        assertEquals(1, pref(R.string.db_us_iniciar_sesion));
    }

    @Test
    public void emptyDeviceTakesTheServerProgressThenEqualProgressGoesOn() {
        // Seeds a full server record, one category of progress and achievements while the device
        // holds nothing. An empty device takes the server side with no question asked.
        String uid = uid(GoogleAuthProvider.getCredential(ANA, null));
        put("users/" + uid + "/nombre", "Ana del servidor");
        put("users/" + uid + "/imagen", "av_3");
        put("users/" + uid + "/coronas", 7);
        put("users/" + uid + "/monedas", 120);
        put("users/" + uid + "/niveles_completados", 5);
        put("progress/" + uid + "/1/niveles_completados", "1,2,3");
        put("progress/" + uid + "/1/coronas_conseguidas", "3,3,1");
        put("achievements/" + uid, "aa,ab");
        LoginActivity login = login();
        google(login, ANA);
        assertEquals("MainActivity", nextScreen(login));
        assertEquals(7, pref(R.string.db_us_coronas));
        assertEquals(120, pref(R.string.db_us_monedas));
        assertEquals(5, pref(R.string.db_us_niveles_completados));
        assertEquals("Ana del servidor", prefs().getString(string(R.string.db_us_nombre), ""));
        assertEquals("av_3", prefs().getString(string(R.string.db_us_imagen), ""));
        // Per-category preference keys are the base key plus "_" and the category number, here
        // category 1.
        assertEquals("1,2,3", prefs().getString(string(R.string.pref_progreso) + "_1", ""));
        assertEquals("3,3,1", prefs().getString(string(R.string.pref_coronas_conseguidas) + "_1", ""));
        assertEquals("aa,ab", prefs().getString(string(R.string.db_us_logros_reclamados), ""));

        // Signing in again on this device: both sides agree, so no question is asked.
        FirebaseAuth.getInstance().signOut();
        login = login();
        google(login, ANA);
        assertEquals("MainActivity", nextScreen(login));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void differentProgressAsksAndKeepsThisDevice() {
        String uid = uid(GoogleAuthProvider.getCredential(ANA, null));
        put("users/" + uid + "/coronas", 7);
        put("users/" + uid + "/monedas", 120);
        put("users/" + uid + "/niveles_completados", 5);
        // Only the crown count sits in the old Usuarios record; it must still be gone after the
        // choice.
        put("Usuarios/" + uid + "/pref_coronas", 1);
        // Server 7 crowns, 120 coins, 5 levels against device 2, 40, 1 differ, so the popup holds
        // the flow on the login screen, with the banner ad hidden.
        local(2, 40, 1);
        LoginActivity login = login();
        google(login, ANA);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNull(nextScreen(login));
        assertEquals(View.GONE, login.findViewById(R.id.ad_view_banner).getVisibility());
        assertEquals("5 " + string(R.string.niveles_completados), text(popup, R.id.AntNiveles));
        assertEquals("120 " + string(R.string.monedas), text(popup, R.id.AntMonedas));
        assertEquals("7 " + string(R.string.coronas), text(popup, R.id.AntCoronas));
        // Labels switch to the singular string for a count of 1, as in "1 nivel_completado" next
        // to "5 niveles_completados".
        assertEquals("1 " + string(R.string.nivel_completado), text(popup, R.id.ActNiveles));
        assertEquals("40 " + string(R.string.monedas), text(popup, R.id.ActMonedas));
        assertEquals("2 " + string(R.string.coronas), text(popup, R.id.ActCoronas));

        View actual = popup.findViewById(R.id.clProgresoActual);
        assertTrue("both choices fit the popup", actual.isShown() && actual.getHeight() > 0);
        // Choosing this device's progress overwrites the server counts with 2, 40 and 1, writes
        // the token's name, and removes the old Usuarios record; the device keeps its own values.
        tap(actual);
        assertFalse(popup.isShowing());
        assertEquals("MainActivity", nextScreen(login));
        assertEquals(2L, db("users/" + uid + "/coronas"));
        assertEquals(40L, db("users/" + uid + "/monedas"));
        assertEquals(1L, db("users/" + uid + "/niveles_completados"));
        assertEquals("Ana Rima", db("users/" + uid + "/nombre"));
        assertNull(db("Usuarios/" + uid));
        assertEquals(2, pref(R.string.db_us_coronas));
    }

    @Test
    public void facebookSignInAsksAndKeepsTheServerProgress() {
        // The same access token given later to the Facebook screen maps to this uid, so the seeded
        // server data belongs to the player who signs in.
        String uid = uid(FacebookAuthProvider.getCredential("token-de-facebook"));
        put("users/" + uid + "/coronas", 7);
        put("users/" + uid + "/monedas", 120);
        put("users/" + uid + "/niveles_completados", 5);
        put("progress/" + uid + "/0/niveles_completados", "1,2");
        local(2, 40, 1);
        LoginActivity login = login();
        facebook(login, "token-de-facebook");
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("7 " + string(R.string.coronas), text(popup, R.id.AntCoronas));

        // The choice reads the activity's user field, which the Facebook path now sets itself.
        tap(popup.findViewById(R.id.clProgresoAnterior));
        assertFalse(popup.isShowing());
        assertEquals("MainActivity", nextScreen(login));
        assertEquals(7, pref(R.string.db_us_coronas));
        assertEquals(120, pref(R.string.db_us_monedas));
        assertEquals(5, pref(R.string.db_us_niveles_completados));
        assertEquals("1,2", prefs().getString(string(R.string.pref_progreso) + "_0", ""));
        assertEquals(7L, db("users/" + uid + "/coronas"));
    }

    @Test
    public void oldUsuariosRecordIsMigrated() {
        String ana = uid(GoogleAuthProvider.getCredential(ANA, null));
        // Old-format record: top-level keys carry a pref_ prefix, and progress sits under
        // pref_progreso/<category> with prefixed field names.
        put("Usuarios/" + ana + "/pref_nombre", "Ana de antes");
        put("Usuarios/" + ana + "/pref_coronas", 6);
        put("Usuarios/" + ana + "/pref_monedas", 50);
        put("Usuarios/" + ana + "/pref_niveles_completados", 3);
        put("Usuarios/" + ana + "/pref_progreso/0/pref_niveles_completados", "1,2,3");
        put("Usuarios/" + ana + "/pref_progreso/0/pref_coronas_conseguidas", "2,2,2");
        LoginActivity login = login();
        google(login, ANA);
        assertEquals("MainActivity", nextScreen(login));
        // The device is empty, so the migrated values are taken. The migration moves each field to
        // users/<uid> or progress/<uid>/<category> without the prefix and deletes the Usuarios
        // node.
        assertEquals(6, pref(R.string.db_us_coronas));
        assertEquals(50, pref(R.string.db_us_monedas));
        assertEquals(3, pref(R.string.db_us_niveles_completados));
        assertEquals("Ana de antes", prefs().getString(string(R.string.db_us_nombre), ""));
        assertEquals("1,2,3", prefs().getString(string(R.string.pref_progreso) + "_0", ""));
        assertEquals(6L, db("users/" + ana + "/coronas"));
        assertEquals("Ana de antes", db("users/" + ana + "/nombre"));
        assertEquals("2,2,2", db("progress/" + ana + "/0/coronas_conseguidas"));
        assertNull(db("Usuarios/" + ana));

        // An old record that matches this device (now 6 crowns, 50 coins, 3 levels) goes straight on.
        String beto = jwt("{\"sub\":\"beto\"}");
        // A token with only a sub claim; its old record holds 6, 50 and 3, which equal what the
        // device took from the previous sign-in, so no question is asked.
        String uid = uid(GoogleAuthProvider.getCredential(beto, null));
        put("Usuarios/" + uid + "/pref_coronas", 6);
        put("Usuarios/" + uid + "/pref_monedas", 50);
        put("Usuarios/" + uid + "/pref_niveles_completados", 3);
        login = login();
        google(login, beto);
        assertEquals("MainActivity", nextScreen(login));
        assertNull(ShadowDialog.getLatestDialog());

        // One that differs asks; keeping the server's progress migrates it.
        String carla = jwt("{\"sub\":\"carla\"}");
        uid = uid(GoogleAuthProvider.getCredential(carla, null));
        // 9 crowns and 1 coin differ from the device's 6 and 50, so the popup appears; a count of
        // 1 uses the singular coin string.
        put("Usuarios/" + uid + "/pref_coronas", 9);
        put("Usuarios/" + uid + "/pref_monedas", 1);
        FirebaseAuth.getInstance().signOut();
        login = login();
        google(login, carla);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("9 " + string(R.string.coronas), text(popup, R.id.AntCoronas));
        assertEquals("1 " + string(R.string.moneda), text(popup, R.id.AntMonedas));
        // Keeping the server's progress both fills the device with 9 crowns and completes the
        // migration, leaving users/<uid> at 9 and no Usuarios node.
        tap(popup.findViewById(R.id.clProgresoAnterior));
        assertEquals("MainActivity", nextScreen(login));
        assertEquals(9, pref(R.string.db_us_coronas));
        assertEquals(9L, db("users/" + uid + "/coronas"));
        assertNull(db("Usuarios/" + uid));
    }

    @Test
    public void splashKeepsOldProgressItCannotMigrate() throws Exception {
        String ana = signIn(ANA).getUid();
        put("Usuarios/" + ana + "/pref_coronas", 6);
        put("Usuarios/" + ana + "/pref_progreso/0/pref_niveles_completados", "1,2,3");
        put("Usuarios/" + ana + "/pref_progreso/0/pref_coronas_conseguidas", "2,2,2");
        // The splash of a signed-in player migrates the old record; Remote Config has no Categories
        // (set over the defaults the splash puts in force, before the record is read).
        Robolectric.buildActivity(SplashActivity.class).create();
        remote("Categories", "");
        idle(0);
        // With no categories known, top-level fields move to users/<uid> and pref_coronas is
        // deleted, but category progress stays under Usuarios and nothing appears under
        // progress/<uid>.
        assertEquals(6L, db("users/" + ana + "/coronas"));
        assertNull(db("Usuarios/" + ana + "/pref_coronas"));
        assertNull(db("progress/" + ana));
        assertEquals("1,2,3", db("Usuarios/" + ana + "/pref_progreso/0/pref_niveles_completados"));
        assertEquals("2,2,2", db("Usuarios/" + ana + "/pref_progreso/0/pref_coronas_conseguidas"));

        // With the categories readable the next start migrates the progress too.
        launch(SplashActivity.class);
        assertEquals("1,2,3", db("progress/" + ana + "/0/niveles_completados"));
        assertEquals("2,2,2", db("progress/" + ana + "/0/coronas_conseguidas"));
        assertNull(db("Usuarios/" + ana));
    }

    @Test
    public void lastMonthsWinnersArePaidOnce() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        // Calendar months are numbered from 0, so the key holds last month's number: if last month
        // was March, mes is 2 and the field is "coronas2"; in January it is December, 11.
        int mes = calendar.get(Calendar.MONTH);
        String ana = signIn(ANA).getUid();
        put("users/" + ana + "/coronas" + mes, 30);
        put("users/" + ana + "/monedas", 100);
        // Four players' crowns for that month are seeded at 30, 20, 10 and 5; the third already
        // has 2 bronze podiums.
        put("users/beto/coronas" + mes, 20);
        put("users/carla/coronas" + mes, 10);
        put("users/carla/podio_bronce", 2);
        put("users/dani/coronas" + mes, 5);
        // The node the month's first start used to leave behind.
        put("Ranking/" + mes + "/ranking_" + mes, true);
        // Two full starts check that running the payout again does not pay twice.
        for (int inicio = 0; inicio < 2; inicio++) {
            launch(SplashActivity.class);
            idle(4500);
        }
        // First place gets a gold podium and 3000 coins (100 becomes 3100), second a silver podium
        // and 2000, third bronze 2 to 3 and 1000 coins, and fourth nothing.
        assertEquals(1L, db("users/" + ana + "/podio_oro"));
        assertEquals(3100L, db("users/" + ana + "/monedas"));
        assertEquals(1L, db("users/beto/podio_plata"));
        assertEquals(2000L, db("users/beto/monedas"));
        assertEquals(3L, db("users/carla/podio_bronce"));
        assertEquals(1000L, db("users/carla/monedas"));
        assertNull(db("users/dani/monedas"));
    }

    @Test
    public void cancelledSignInStaysOnTheLoginScreen() {
        LoginActivity login = login();
        // Cancelling either provider's screen leaves no signed-in user, no new screen, no dialog
        // and the login screen still open.
        google(login, null);
        facebook(login, null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(login));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());
    }

    @Test
    public void termsOpenThePrivacyPage() {
        LoginActivity login = login();
        tap(login.findViewById(R.id.textCondiciones));
        // The terms text opens a VIEW intent for the privacy-policy URL string resource.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(string(R.string.politica_privacidad_url), page.getDataString());
    }
}
