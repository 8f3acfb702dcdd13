/*
 * Robolectric tests that open each header dialog from MainActivity, and in one case from
 * GameActivity, by tapping as a user would. Each test then checks the dialog's views, the
 * preferences, database values, started intents, played sounds and received mails. Every test
 * begins from AppTest's setup. Preferences are seeded with player() and the player signs in before
 * launch, because the screens read both as they start. A dialog fragment is found by its tag with
 * shown(), its views are read with in() and text(), and in()'s callers choose the view type. Work
 * that finishes off the main thread, such as sending mail, is waited for with until().
 */
package com.cysavo.apps.adivinalarima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Profile, edit profile, ranking, shop, settings and achievements, opened from the header buttons. */
@Config(qualifiers = "w360dp-h1000dp")
public class DialogJobsTest extends AppTest {

    /** The uid the Auth stand-in gives this token; the ranking files on the server stand-in hold it. */
    static final String TOKEN = "jugador-prueba", UID = "a00afd670d739824cd4bbf0cdf37";

    /**
     * Uses commit rather than apply so the values are already written when the next launch reads
     * them. The numbers are the ones the profile, shop and reward tests assert against, for
     * example 1234 coins as the starting total.
     */
    static void player() {
        prefs().edit().putString("nombre", "Rimador").putString("email", "rimador@mail.example")
                .putString("imagen", "av_7").putString("bandera", "es").putInt("monedas", 1234)
                .putInt("coronas", 300).putInt("niveles_completados", 7).commit();
    }

    /**
     * Gives null unless the fragment exists and its dialog is both created and showing, so
     * assertNull also passes for a fragment that was dismissed but still lingers in the manager.
     */
    static DialogFragment shown(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T in(DialogFragment dialog, int id) {
        // The cast is unchecked, so a view of the wrong type only fails at the caller's
        // assignment, with a ClassCastException; requireDialog throws if the fragment has no
        // dialog.
        return (T) dialog.requireDialog().findViewById(id);
    }

    static String text(View view) {
        // Any view passed here must be a TextView or one of its subclasses such as EditText or
        // Button.
        return ((TextView) view).getText().toString();
    }

    /** Lets the mail go out on MaildroidX's thread, and its answer reach the main thread, until done (10 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, and idles the main looper each round so callbacks
        // posted from the mail thread run. It returns quietly on timeout, so the caller's
        // assertion is what fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(0);
        }
    }

    /** Subject and body of each mail the mail server stand-in has received (reached by reflection: it may run in another sandbox's class loader). */
    static List<String> mails() {
        List<String> mails = new ArrayList<>();
        // The server object is found through a system property and used only by reflection,
        // because its class may come from another class loader. An absent property gives a null
        // server and a NullPointerException.
        Object server = System.getProperties().get("gameserver.mail");
        try {
            // Each entry is joined as subject, newline, body, so startsWith(subject + "\n") checks
            // the whole subject and contains checks the body.
            for (Object mail : (Object[]) server.getClass().getMethod("getReceivedMessages").invoke(server))
                mails.add(mail.getClass().getMethod("getSubject").invoke(mail) + "\n" + mail.getClass().getMethod("getContent").invoke(mail));
        } catch (ReflectiveOperationException e) {
            // A missing method or failed call becomes an AssertionError, which fails the test
            // instead of being skipped.
            throw new AssertionError(e);
        }
        return mails;
    }

    /** The app's sound pool, to tell which sounds played. */
    static ShadowSoundPool pool() {
        // Reads the private static soundPool field of SoundPoolManager, so it sees the pool of the
        // current test's app, the one AppTest's setup rebuilds.
        return shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundPoolManager.class, "soundPool"));
    }

    static List<String> names(RecyclerView list) {
        // Lets the list lay out first. Only attached child views are read, not every adapter item,
        // so rows scrolled out of view are missing.
        idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i).findViewById(R.id.nombre)));
        return names;
    }

    // ---------------------------------------------------------------- Profile

    @Test
    public void profileShowsThePlayerAndLeadsToEditShopAndSignOut() {
        // Preferences and sign-in come before launch, so the header and the profile show this
        // player as signed in.
        player();
        signIn(TOKEN);
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.cl_usuario));
        DialogFragment profile = shown(main, "ProfileDialog");
        assertNotNull(profile);
        assertEquals("Rimador", text(in(profile, R.id.nombre_perfil)));
        assertEquals("rimador@mail.example", text(in(profile, R.id.email_usuario)));
        assertEquals("1234", text(in(profile, R.id.monedas_usuario)));
        assertEquals("300", text(in(profile, R.id.coronas_usuario)));
        assertEquals("7", text(in(profile, R.id.niveles_completados)));
        for (int id : new int[]{R.id.imagen_perfil, R.id.bandera_usuario, R.id.rango_usuario})
            assertNotNull(((ImageView) in(profile, id)).getDrawable());
        // When signed in, the sign-in block of the profile is hidden.
        assertEquals(View.GONE, in(profile, R.id.ly_iniciar_sesion).getVisibility());

        tap(in(profile, R.id.icon_more));
        DialogFragment shop = shown(main, "ShopDialog");
        assertNotNull(shop);
        // Closing the shop leaves the profile open underneath, so its buttons can still be tapped.
        tap(in(shop, R.id.btn_close));
        tap(in(profile, R.id.btn_editar_perfil));
        DialogFragment edit = shown(main, "EditProfileDialog");
        assertNotNull(edit);
        tap(in(edit, R.id.btn_close));

        // Signing out clears Firebase Auth and starts the splash, while the locally stored name
        // stays.
        tap(in(profile, R.id.cerrar_sesion));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("SplashActivity", nextScreen(main));
        assertEquals("Rimador", prefs().getString("nombre", null));
    }

    @Test
    public void signedOutProfileOffersSignInInsteadOfEditing() {
        // No signIn here, so the profile must treat the player as signed out even though
        // preferences hold a name.
        player();
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.cl_usuario));
        DialogFragment profile = shown(main, "ProfileDialog");
        assertEquals(View.GONE, in(profile, R.id.btn_editar_perfil).getVisibility());
        assertEquals(View.GONE, in(profile, R.id.cerrar_sesion).getVisibility());
        tap(in(profile, R.id.btn_iniciar_sesion));
        assertEquals("LoginActivity", nextScreen(main));
        // Leaving for the login screen also dismisses the profile.
        assertNull(shown(main, "ProfileDialog"));
    }

    // ---------------------------------------------------------------- Edit profile

    static AlertDialog alertAfterTap(View view) {
        // Relies on the tap opening a dialog: the latest dialog is taken as the one just shown.
        tap(view);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        return alert;
    }

    @Test
    public void editProfileSavesAvatarNameAndEmailAndTheNameChangesOnlyOnce() throws Exception {
        // The path runs from profile to edit profile, then through avatar, name and email, to
        // save, and then a second edit attempt.
        player();
        signIn(TOKEN);
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.cl_usuario));
        DialogFragment profile = shown(main, "ProfileDialog");
        tap(in(profile, R.id.btn_editar_perfil));
        DialogFragment edit = shown(main, "EditProfileDialog");

        GridView grid = in(edit, R.id.gridview);
        // The grid needs a layout pass before getChildAt returns cells; the fourth cell maps to
        // the avatar av_3 checked below.
        idle(100);
        tap(grid.getChildAt(3));
        // The name field stays locked until the player accepts this warning.
        AlertDialog alert = alertAfterTap(in(edit, R.id.editar_nombre2));
        assertEquals(string(R.string.dp_mensaje_nombre), shadowOf(alert).getMessage().toString());
        tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        EditText nombre = in(edit, R.id.editar_nombre);
        assertTrue(nombre.isEnabled());
        nombre.setText("Rimador Nuevo");
        tap(alertAfterTap(in(edit, R.id.editar_email2)).getButton(DialogInterface.BUTTON_POSITIVE));
        ((EditText) in(edit, R.id.editar_email)).setText("nuevo@mail.example");
        tap(in(edit, R.id.guardar_cambios));
        // Gives the save 2.1 s to write and to dismiss the edit dialog before the results are
        // checked.
        idle(2100);

        assertNull(shown(main, "EditProfileDialog"));
        assertEquals("Rimador Nuevo", prefs().getString("nombre", null));
        assertEquals("nuevo@mail.example", prefs().getString("email", null));
        assertEquals("av_3", prefs().getString("imagen", null));
        // cambio_de_nombre counts name changes; once it is 1, the next attempt is refused below.
        // The database returns it as a Long, hence 1L.
        assertEquals(1, prefs().getInt("cambio_de_nombre", 0));
        assertEquals("Rimador Nuevo", db("users/" + UID + "/nombre"));
        assertEquals("nuevo@mail.example", db("users/" + UID + "/email"));
        assertEquals("av_3", db("users/" + UID + "/imagen"));
        assertEquals(1L, db("users/" + UID + "/cambio_de_nombre"));
        // The profile underneath refreshes its texts after the save, without being reopened.
        assertEquals("Rimador Nuevo", text(in(profile, R.id.nombre_perfil)));
        assertEquals("nuevo@mail.example", text(in(profile, R.id.email_usuario)));
        // The admin is told of the new name by mail.
        until(() -> mails().stream().anyMatch(m -> m.contains("Nuevo nombre: <strong>Rimador Nuevo")));
        assertTrue(mails().stream().anyMatch(m -> m.startsWith("⚠️Cambio de nombre\n") && m.contains(UID)));
        // Nothing may be logged under the mail library's tag, which would mean the send reported a
        // problem.
        assertTrue(ShadowLog.getLogsForTag("MaildroidX").isEmpty());

        tap(in(profile, R.id.btn_editar_perfil));
        edit = shown(main, "EditProfileDialog");
        alert = alertAfterTap(in(edit, R.id.editar_nombre2));
        // A second edit gets the already-changed message, and the name field stays disabled after
        // it is accepted.
        assertEquals(string(R.string.dp_ya_cambio_nombre), shadowOf(alert).getMessage().toString());
        tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(((EditText) in(edit, R.id.editar_nombre)).isEnabled());
    }

    // ---------------------------------------------------------------- Ranking

    @Test
    public void rankingListsTheThreeTabsWithTheOwnPositionAndARowOpensItsProfile() {
        // Tapping the crowns counter opens the ranking with the current month's tab selected.
        player();
        signIn(TOKEN);
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.layCrowns));
        DialogFragment ranking = shown(main, "RankingDialog");
        RecyclerView list = in(ranking, R.id.recyclerview);
        TextView posicion = in(ranking, R.id.posicionMio);
        View trofeo = in(ranking, R.id.trofeo_posicion_mio);

        // This month: the player is second by this month's crowns, with the silver cup and its reward.
        assertEquals(List.of("Lucía", "Prueba", "Mateo", "Sofía", "Player"), names(list));
        // On a podium place the numeric position is hidden and the cup is shown, with its coin
        // reward in monedas_mias.
        assertEquals(View.INVISIBLE, posicion.getVisibility());
        assertEquals(View.VISIBLE, trofeo.getVisibility());
        assertEquals("2000", text(in(ranking, R.id.monedas_mias)));
        TextView cuenta = in(ranking, R.id.txt_actualizar_ranking);
        String antes = text(cuenta);
        // The countdown text is the label followed by days, hours, minutes and seconds. One second
        // later it must differ, which shows the timer ticks.
        assertTrue(antes, antes.matches(string(R.string.txt_actualizar_ranking) + " \\d+d \\d+h \\d+m \\d+s"));
        idle(1000);
        assertFalse(antes.equals(text(cuenta)));

        // Last month: absent from the file.
        tap(in(ranking, R.id.btn_mes_anterior));
        // When the player is not in the previous month's list, the position shows "+50" and no
        // cup.
        assertEquals(List.of("Mateo", "Lucía", "Sofía"), names(list));
        assertEquals("+50", text(posicion));
        assertEquals(View.VISIBLE, posicion.getVisibility());
        assertEquals(View.GONE, trofeo.getVisibility());

        // All time: fourth by total crowns.
        tap(in(ranking, R.id.btn_general));
        // The all-time tab reorders the same players by total crowns; the player sits fourth and
        // the position shows "#4".
        assertEquals(List.of("Carmen", "Lucía", "Diego", "Prueba", "Mateo", "Sofía"), names(list));
        assertEquals("#4", text(posicion));
        assertEquals(View.VISIBLE, posicion.getVisibility());
        assertEquals(View.GONE, trofeo.getVisibility());
        assertEquals("Coronas: 300", text(in(ranking, R.id.coronasMio)));

        // The third row opens a profile dialog for that player, built without the edit button.
        tap(list.getChildAt(2).findViewById(R.id.rootLayout));
        Dialog perfil = ShadowDialog.getLatestDialog();
        assertTrue(perfil.isShowing());
        assertEquals("Diego", text(perfil.findViewById(R.id.nombre_perfil)));
        assertEquals("380", text(perfil.findViewById(R.id.coronas_usuario)));
        assertEquals(View.GONE, perfil.findViewById(R.id.btn_editar_perfil).getVisibility());
    }

    @Test
    public void signedOutRankingOffersSignIn() {
        // Without sign-in, the player's own position block is replaced by a sign-in offer.
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.layCrowns));
        DialogFragment ranking = shown(main, "RankingDialog");
        assertEquals(View.GONE, in(ranking, R.id.mi_posicion).getVisibility());
        assertEquals(View.VISIBLE, in(ranking, R.id.sin_sesion).getVisibility());
        // At the countdown's cut-off (next midnight UTC) the list reloads 5 s later.
        ((CountDownTimer) ReflectionHelpers.getField(ranking, "cuenta_atras")).onFinish();
        assertEquals(View.GONE, in(ranking, R.id.recyclerview).getVisibility());
        idle(5000);
        assertEquals(View.VISIBLE, in(ranking, R.id.recyclerview).getVisibility());
        // Five rows are loaded for the current month, the same count as in the signed-in test.
        assertEquals(5, ((RecyclerView) in(ranking, R.id.recyclerview)).getAdapter().getItemCount());
        // Closed within those 5 s, the dialog reloads nothing.
        ((CountDownTimer) ReflectionHelpers.getField(ranking, "cuenta_atras")).onFinish();
        // Tapping sign-in closes the dialog before the 5 s reload fires; idling past it must
        // neither crash nor reopen anything.
        tap(in(ranking, R.id.btn_iniciar_sesion));
        idle(5000);
        assertEquals("LoginActivity", nextScreen(main));
        assertNull(shown(main, "RankingDialog"));
    }

    // ---------------------------------------------------------------- Shop

    @Test
    public void shopPacksGoThroughTheBillingStandInWhichSellsNothing() {
        // Only the paid packs are tapped; the billing flow ends without a purchase.
        player();
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.layMonedas));
        DialogFragment shop = shown(main, "ShopDialog");
        // Gives the shop 1.1 s of main-thread time before any pack is tapped.
        idle(1100);
        for (int id : new int[]{R.id.btn_pack_0, R.id.btn_pack_1, R.id.btn_pack_4}) tap(in(shop, id));
        // The flow was launched and ended unpaid: verifying stopped, nothing bought or granted.
        assertFalse(prefs().getBoolean("verificando_compra", true));
        assertNull(prefs().getString("compra_realizada", null));
        assertEquals(1234, prefs().getInt("monedas", 0));
        assertFalse(prefs().getBoolean(string(R.string.pref_quitar_anuncios), false));
        assertEquals("1234", text(in(shop, R.id.top_monedas)));
    }

    /** A media store that keeps no picture, as on a device where the app may not write to it. */
    public static class SinFotos extends ContentProvider {
        /**
         * Every method returns null or 0, so an insert gives back no Uri and the app has to share
         * with no picture.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columnas, String filtro, String[] args, String orden) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues valores) { return null; }
        @Override public int delete(Uri uri, String filtro, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues valores, String filtro, String[] args) { return 0; }
    }

    @Test
    public void shopOneTimeRewardsOpenTheirTargetAndGrantTheirCoinsOnce() {
        player();
        signIn(TOKEN);
        // The WhatsApp share goes without its picture, which the media store refuses.
        Robolectric.setupContentProvider(SinFotos.class, MediaStore.AUTHORITY);
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.layMonedas));
        DialogFragment shop = shown(main, "ShopDialog");
        // The rating target is the store URI built from the app's own package name.
        String tienda = "market://details?id=" + main.getPackageName();
        // Each row holds the button id, the expected target, the preference flag, and the coins
        // granted. The target is a package for the messaging share and a data URI for the others.
        Object[][] rewards = {
                {R.id.btn_juego_1, "https://play.example/apps/sopa-rimada", "Sopa_Rimada", 300},
                {R.id.btn_juego_2, "https://play.example/apps/palabra-oculta", "Palabra_Oculta", 300},
                {R.id.btn_juego_3, "https://play.example/apps/verso-veloz", "Verso_Veloz", 300},
                {R.id.btn_valorar, tienda, "valorar", 200},
                {R.id.btn_whatsapp, "com.whatsapp", "whatsapp", 200},
                {R.id.btn_instagram, string(R.string.instagram), "instagram", 200},
                {R.id.btn_tiktok, string(R.string.tiktok), "tiktok", 200}};
        // Running total starting from player()'s 1234; after all seven rewards it is 1234 + 3×300
        // + 4×200 = 2934.
        int monedas = 1234;
        for (Object[] reward : rewards) {
            View button = in(shop, (int) reward[0]);
            tap(button);
            Intent target = shadowOf(main).getNextStartedActivity();
            // The share is wrapped in a chooser, so the real intent is read from EXTRA_INTENT. It
            // must carry no EXTRA_STREAM, since the media store stored no picture.
            if (reward[2].equals("whatsapp")) {
                target = target.getParcelableExtra(Intent.EXTRA_INTENT);
                assertNull(target.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            assertEquals(reward[1], reward[2].equals("whatsapp") ? target.getPackage() : target.getDataString());
            // The coins and the one-time flag land about 1 s after the tap, and the button hides
            // about 2 s after that.
            idle(1000);
            monedas += (int) reward[3];
            assertEquals(monedas, prefs().getInt("monedas", 0));
            assertTrue(prefs().getBoolean((String) reward[2], false));
            idle(2000);
            assertEquals(View.GONE, button.getVisibility());
            // A second tap on a claimed reward must start nothing.
            tap(button);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // The database holds the same total as a Long.
        assertEquals((long) monedas, db("users/" + UID + "/monedas"));
        tap(in(shop, R.id.btn_close));
        // Reopened, the shop hides every claimed reward from its stored flag, and no coins are
        // granted a second time.
        tap(main.findViewById(R.id.layMonedas));
        shop = shown(main, "ShopDialog");
        for (Object[] reward : rewards) assertEquals(View.GONE, in(shop, (int) reward[0]).getVisibility());
        assertEquals(monedas, prefs().getInt("monedas", 0));
    }

    @Test
    public void rewardedVideoGrantsItsCoinsCountsThemUpAndStartsTheWait() {
        player();
        MainActivity main = launch(MainActivity.class);
        tap(main.findViewById(R.id.layMonedas));
        DialogFragment shop = shown(main, "ShopDialog");
        // Clears earlier sounds, so wasResourcePlayed below sees only the coin count-up.
        pool().clearPlayed();
        tap(in(shop, R.id.btn_video));
        idle(5000);
        // The video grants 200 coins: 1234 + 200 = 1434.
        assertEquals(1434, prefs().getInt("monedas", 0));
        long espera = prefs().getLong("proximo_video", 0) - System.currentTimeMillis();
        // proximo_video is a wall-clock time about 30 minutes ahead. The lower bound leaves room
        // for time spent between storing it and this check.
        assertTrue(String.valueOf(espera), espera > 29 * 60_000 && espera <= 30 * 60_000);
        // The counter counted up (with its sound) from the old total to the new.
        idle(2100);
        assertTrue(pool().wasResourcePlayed(R.raw.win_coins));
        assertEquals("1434", text(in(shop, R.id.top_monedas)));
        // After the count-up, monedas_anteriores equals the new total, so the next count starts
        // from 1434.
        assertEquals(1434, prefs().getInt("monedas_anteriores", 0));
        assertEquals(View.VISIBLE, in(shop, R.id.esperar).getVisibility());
        assertTrue(text(in(shop, R.id.contador)).matches("\\d\\d:\\d\\d"));
        // While waiting, the video button has no click listener, and the wait shows as mm:ss.
        assertFalse(in(shop, R.id.btn_video).hasOnClickListeners());
    }

    @Test
    public void shopVideoStaysAfterAPauseAndTheClosedShopTakesNoAdEvents() {
        player();
        // The controller is kept so the activity can be sent through the background-and-back
        // lifecycle.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        MainActivity main = screen.get();
        tap(main.findViewById(R.id.layMonedas));
        ShopDialog shop = (ShopDialog) shown(main, "ShopDialog");
        // Away to another app and back, with the video loaded: a tap still shows it.
        screen.pause().stop().restart().start().resume();
        idle(0);
        tap(in(shop, R.id.btn_video));
        idle(5000);
        assertEquals(1434, prefs().getInt("monedas", 0));

        // A load fails and is retried later; the shop closes before then, and a load ends after that
        // (the SDK's, or one another screen started): neither reaches the closed shop.
        shop.onAdLoadFailed(string(R.string.applovin_reward), new MaxError() {
        });
        tap(in(shop, R.id.btn_close));
        // Another load on the shared rewarded-ad instance for the same unit ends after the shop
        // has closed.
        MaxRewardedAd.getInstance(string(R.string.applovin_reward), main).loadAd();
        // Idles 64 s to run past any retry delay; the test passes only if neither event reopens or
        // touches the closed shop.
        idle(64_000);
        assertNull(shown(main, "ShopDialog"));
    }

    // ---------------------------------------------------------------- Settings

    static DialogFragment settings(MainActivity main) {
        // Opens settings from the header and gives back the dialog only if it is showing.
        tap(main.findViewById(R.id.cl_settings));
        return shown(main, "ConfigDialog");
    }

    @Test
    public void soundSwitchTurnsTheAppsSoundsOffAndOn() {
        MainActivity main = launch(MainActivity.class);
        DialogFragment config = settings(main);
        ShadowSoundPool sonido = pool();
        View interruptor = in(config, R.id.btn_efectos_sonido);
        // Sounds start on, so the first tap clicks and turns them off, the second is silent and
        // turns them on, and the third clicks again.
        for (boolean suena : new boolean[]{true, false, true}) {
            // Each tap clicks (or not) as the switch stands, then flips it.
            sonido.clearPlayed();
            tap(interruptor);
            assertEquals(suena, sonido.wasResourcePlayed(R.raw.clic_arriba));
            assertEquals(!suena, prefs().getBoolean("sonidos", true));
        }
    }

    @Test
    public void settingsLinksOpenTheirTargetsAndTheUpdatesAndRhymeDialogs() throws Exception {
        MainActivity main = launch(MainActivity.class);
        DialogFragment config = settings(main);
        tap(in(config, R.id.btn_contactar));
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Contact opens a SENDTO intent addressed to the app's email string.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + string(R.string.email), mail.getDataString());
        tap(in(config, R.id.btn_valorar));
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        tap(in(config, R.id.btn_politica));
        assertEquals(string(R.string.politica_privacidad_url), shadowOf(main).getNextStartedActivity().getDataString());

        tap(in(config, R.id.btn_actualizaciones));
        DialogFragment updates = shown(main, "UpdatesDialog");
        RecyclerView changelog = in(updates, R.id.recyclerview);
        idle(100);
        // The changelog shows three entries from the Remote Config defaults, newest first.
        assertEquals(3, changelog.getAdapter().getItemCount());
        assertEquals("15 de Marzo de 2023", text(changelog.getChildAt(0).findViewById(R.id.tv_date)));
        assertTrue(text(changelog.getChildAt(0).findViewById(R.id.tv_changes)).startsWith("Versión 2.0.1"));
        tap(in(updates, R.id.btn_close));
        assertNull(shown(main, "UpdatesDialog"));

        tap(in(config, R.id.btn_enviar_rima));
        DialogFragment rhyme = shown(main, "SendRhymeDialog");
        tap(in(rhyme, R.id.btn_enviar));
        // An empty rhyme is refused with a toast, and the dialog stays open.
        assertEquals(string(R.string.rima_vacia), ShadowToast.getTextOfLatestToast());
        ((EditText) in(rhyme, R.id.texto_rima)).setText("Con el micro en la mano suelto rimas sin freno");
        ((EditText) in(rhyme, R.id.respuesta_rima)).setText("FRENO");
        // A filled rhyme closes the dialog at once, while the mail is still on its way.
        tap(in(rhyme, R.id.btn_enviar));
        assertNull(shown(main, "SendRhymeDialog"));
        // The rhyme and its answer reach the game's mail server, and the player is told.
        until(() -> string(R.string.rima_enviada).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.rima_enviada), ShadowToast.getTextOfLatestToast());
        assertTrue(mails().stream().anyMatch(m -> m.startsWith("🎤 Nueva rima\n")
                && m.contains("Rima: <strong>Con el micro en la mano suelto rimas sin freno</strong>") && m.contains("Respuesta: <strong>FRENO</strong>")));
        // Sending a rhyme leaves the settings dialog open.
        assertNotNull(shown(main, "ConfigDialog"));
    }

    @Test
    public void resetAsksThenClearsProgressHereAndInTheDatabaseSignsOutAndRestarts() {
        player();
        // Seeds one progress entry, a sound setting and a claimed list, so the reset can be seen
        // to remove them.
        prefs().edit().putString(string(R.string.pref_progreso) + "_0", "1,2").putBoolean("sonidos", false)
                .putString(string(R.string.db_us_logros_reclamados), "pv1").commit();
        signIn(TOKEN);
        // Writes to the user, progress and achievements nodes, so the reset can be seen to delete
        // all three.
        for (String node : new String[]{"users/", "progress/", "achievements/"})
            FirebaseDatabase.getInstance().getReference(node + UID).setValue("datos");
        MainActivity main = launch(MainActivity.class);
        DialogFragment config = settings(main);

        tap(in(config, R.id.btn_reiniciar));
        Dialog pregunta = ShadowDialog.getLatestDialog();
        assertTrue(pregunta.isShowing());
        // The negative button cancels: progress and sign-in are both untouched.
        tap(((androidx.appcompat.app.AlertDialog) pregunta).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("1,2", prefs().getString(string(R.string.pref_progreso) + "_0", null));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        tap(in(config, R.id.btn_reiniciar));
        pregunta = ShadowDialog.getLatestDialog();
        tap(((androidx.appcompat.app.AlertDialog) pregunta).getButton(DialogInterface.BUTTON_POSITIVE));
        // After a confirmed reset only these five keys remain: coins are set back to 0, and name,
        // email, avatar and flag are kept.
        assertEquals(Set.of("monedas", "nombre", "email", "imagen", "bandera"), prefs().getAll().keySet());
        assertEquals(0, prefs().getInt("monedas", -1));
        assertEquals("Rimador", prefs().getString("nombre", null));
        for (String node : new String[]{"users/", "progress/", "achievements/"}) assertNull(db(node + UID));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is started as a new task with the old task cleared, and main finishes, so
        // nothing from before the reset can be returned to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------- Achievements

    /** The rows a player sees, by achievement name. */
    static Map<String, View> rows(RecyclerView list) {
        // Rows of the other tab may still be attached but hidden or of zero height, so only
        // visible rows with a height count. The LinkedHashMap keeps screen order.
        idle(100);
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE && row.getHeight() > 0) rows.put(text(row.findViewById(R.id.nombre_logro)), row);
        }
        return rows;
    }

    @Test
    public void achievementsFromTheRankPopupClaimAReachedOneOnceAndMoveItToClaimed() {
        // One level short of the last rank: solving level 1 shows the rank-reached popup.
        player();
        // With 14 levels done, solving one more reaches the next rank, which shows the rank popup.
        prefs().edit().putInt("niveles_completados", 14).commit();
        signIn(TOKEN);
        String audio = "https://audio.example/rimas/primeros-versos/1.mp3";
        // Registers the level's audio URL with a 1000 ms duration, so the player can prepare it
        // without any network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 10));
        GameActivity game = launch(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("categoria", 0).putExtra("nivel", 1));
        // Gives the level 1.5 s to load and to prepare its audio before letters are tapped.
        idle(1500);
        RecyclerView letras = game.findViewById(R.id.choicesGridview);
        // For each letter of the answer, taps the first tile showing it; when the last letter goes
        // in, the level is solved.
        for (char letra : "RELOJ".toCharArray()) {
            idle(100);
            for (int i = 0; i < letras.getChildCount(); i++) {
                TextView ficha = letras.getChildAt(i).findViewById(R.id.choiceItem);
                if (text(ficha).equals(String.valueOf(letra))) {
                    tap(ficha);
                    break;
                }
            }
        }
        // The latest dialog is the rank popup, and its claim button opens the achievements dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_reclamar));
        DialogFragment logros = shown(game, "AchievementsDialog");
        RecyclerView list = in(logros, R.id.recyclerview);
        // Coin count after the level's own reward, the base for the +50 check.
        int monedas = prefs().getInt("monedas", 0);

        // Unclaimed: the two reached ones can be claimed, the rest show their progress.
        String pv1 = "Completa 1 nivel de Primeros versos", tot10 = "Completa 10 niveles";
        Map<String, View> rows = rows(list);
        assertEquals(List.of(pv1, tot10), new ArrayList<>(rows.keySet()).subList(0, 2));
        assertEquals(View.VISIBLE, rows.get(pv1).findViewById(R.id.btn_reclamar).getVisibility());
        assertEquals(View.VISIBLE, rows.get(tot10).findViewById(R.id.btn_reclamar).getVisibility());
        // Progress is 1 of 5 levels, so the bar shows 1 × 100 / 5 = 20.
        assertEquals("1/5", text(rows.get("Completa los 5 niveles de Primeros versos").findViewById(R.id.meta_logro)));
        assertEquals(20, ((ProgressBar) rows.get("Completa los 5 niveles de Primeros versos").findViewById(R.id.progreso_logro)).getProgress());
        assertEquals("+50", text(rows.get(pv1).findViewById(R.id.txt_monedas_logro)));

        // Tapping the reached row claims it: 50 coins, and pv1 is recorded both in preferences and
        // in the database.
        tap(rows.get(pv1).findViewById(R.id.rootLayout));
        // Claimed, the row leaves the unclaimed tab at once: there is nothing left to tap.
        assertFalse(rows(list).containsKey(pv1));
        assertEquals(monedas + 50, prefs().getInt("monedas", 0));
        assertEquals("pv1", prefs().getString("logros_reclamados", null));
        assertEquals("pv1", db("achievements/" + UID));
        assertEquals((long) monedas + 50, db("users/" + UID + "/monedas"));
        // The coin counter in the dialog reaches the new total after its 2.1 s count-up.
        idle(2100);
        assertEquals(String.valueOf(monedas + 50), text(in(logros, R.id.top_monedas)));
        assertTrue(rows(list).containsKey(tot10));

        // The claimed tab lists only pv1, with its already-claimed mark.
        tap(in(logros, R.id.btn_reclamados));
        rows = rows(list);
        assertEquals(List.of(pv1), new ArrayList<>(rows.keySet()));
        assertEquals(View.VISIBLE, rows.get(pv1).findViewById(R.id.btn_ya_reclamado).getVisibility());
        // Tapping a claimed row grants nothing, and coins stay at the +50 total.
        tap(rows.get(pv1).findViewById(R.id.rootLayout));
        tap(in(logros, R.id.btn_sinreclamar));
        assertFalse(rows(list).containsKey(pv1));
        assertEquals(monedas + 50, prefs().getInt("monedas", 0));
    }
}
