/*
 * Robolectric tests that drive the app's home list, the levels grid, a level in play and the
 * tutorial by tapping their views and then checking texts, visibility, dialogs, started intents,
 * shared preferences and database values. The setup method registers a 3 s clip for every level's
 * audio in categories 0 to 2, marks the tutorial as seen and sets the music volume, so each test
 * starts from the same state unless it overrides these first. The static helpers find and tap
 * letter tiles, bind list items off screen, read grid contents, count crowns and parse countdowns.
 * Several tests rely on helpers from AppTest such as launch, idle, tap, prefs, remote, signIn and
 * db.
 */
package com.cysavo.apps.adivinalarima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 8: home (MainActivity), levels, playing a level (GameActivity) and the tutorial, through the app's own screens. */
public class GameJobsTest extends AppTest {

    /** The host's part: every level's rhyme streams as a 3 s clip that is ready after 100 ms; the music volume is 7 of 15. */
    @Before
    public void rhymes() throws Exception {
        // Only categories 0, 1 and 2 get clips, so a level in any other category has no media info
        // registered for its audio.
        for (int cat = 0; cat < 3; cat++) {
            // Each category's levels come from the Remote Config string "Levels" plus the category
            // number. If it is not a JSON array the constructor throws, and the setup fails.
            JSONArray levels = new JSONArray(FirebaseRemoteConfig.getInstance().getString("Levels" + cat));
            // The loop starts at index 1, so the object at index 0 of each array gets no clip.
            // Every later entry's "audio" value is registered as a 3000 ms clip that is prepared
            // after 100 ms.
            for (int n = 1; n < levels.length(); n++)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(levels.getJSONObject(n).getString("audio")), new MediaInfo(3000, 100));
        }
        // With this preference at 1, tapping a level opens GameActivity. The volume test sets it
        // to 0 and sees GameTutorialActivity open instead. The volume of 7 on the next line is
        // high enough that no volume warning appears, while a volume of 1 brings one up.
        prefs().edit().putInt(string(R.string.db_us_tutorial), 1).commit();
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Opens a level as LevelsActivity does and listens to its rhyme to the end. */
    static GameActivity play(int categoria, int nivel) {
        // The intent carries the same "nivel" and "categoria" extras that assertStarted checks on
        // the intents the levels screen starts.
        GameActivity game = launch(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("nivel", nivel).putExtra("categoria", categoria));
        // The 3200 ms cover the 100 ms preparation and the 3000 ms clip, with 100 ms to spare, so
        // the game's buttons are enabled when this returns.
        idle(3200);
        return game;
    }

    /** Taps the letter tiles that spell the word. */
    static void spell(AppCompatActivity game, String word) {
        // Only children attached to the RecyclerView are searched, unlike item(), which binds any
        // position.
        RecyclerView tiles = game.findViewById(R.id.choicesGridview);
        // Letters are looked up one at a time, in the word's order. For each one, the first
        // attached tile whose text is exactly that letter is tapped, so a repeated letter takes
        // whichever matching tile comes first at that moment.
        for (char c : word.toCharArray()) {
            View tile = null;
            for (int i = 0; i < tiles.getChildCount() && tile == null; i++) {
                TextView b = tiles.getChildAt(i).findViewById(R.id.choiceItem);
                if (b.getText().toString().equals(String.valueOf(c))) tile = b;
            }
            // This fails with a message naming the letter when no tile shows it, for example after
            // unneeded letters have been removed.
            assertNotNull("tile " + c, tile);
            tap(tile);
        }
    }

    /** The list's item at a position, bound through the list's adapter (whether or not it is on screen). */
    static View item(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is new and is never attached to the list. Changes the app makes later are
        // therefore not seen through this view, and a test must call item() again to see them, as
        // the unlock test does after paying.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** What a grid of letters shows ("_" for an empty cell). */
    static String cells(RecyclerView grid) {
        StringBuilder shown = new StringBuilder();
        // All of the adapter's items are read, not just the attached children. For a five-cell
        // answer where only R and E have been tapped, the result is "RE___".
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            String text = text(item(grid, i), R.id.choiceItem).trim();
            shown.append(text.isEmpty() ? "_" : text);
        }
        return shown.toString();
    }

    /** Category 0 with ten levels, so that levels 7 to 10 start locked. */
    static void tenLevels() throws Exception {
        // The existing levels of category 0 are read first. Home shows them as "x/5", so there are
        // five levels after the entry at index 0.
        JSONArray levels = new JSONArray(FirebaseRemoteConfig.getInstance().getString("Levels0"));
        // Entries 1 to 5 are appended again, so an array of length 6 grows to 11 and the grid
        // counts 10 levels.
        for (int n = 1; n <= 5; n++) levels.put(levels.getJSONObject(n));
        // This has to run before the levels screen is launched, because that screen only sees the
        // value once it has been written back under the same key.
        remote("Levels0", levels.toString());
    }

    static LevelsActivity levels(int categoria) {
        return launch(LevelsActivity.class, new Intent(RuntimeEnvironment.getApplication(), LevelsActivity.class).putExtra("categoria", categoria));
    }

    static void assertStarted(android.app.Activity from, Class<?> screen, String extra, int value) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so consecutive calls
        // check the screens in the order they were started. If nothing was started, next is null
        // and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail, unless the expected value is itself -1.
        assertEquals(value, next.getIntExtra(extra, -1));
    }

    static String text(Object from, int id) {
        return ((TextView) view(from, id)).getText().toString();
    }

    static View view(Object from, int id) {
        // A View or a Dialog is searched directly. Any other object is cast to Activity, and a
        // different type throws ClassCastException.
        if (from instanceof View) return ((View) from).findViewById(id);
        return from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((android.app.Activity) from).findViewById(id);
    }

    static boolean shown(Object from, int id) {
        // INVISIBLE and GONE both count as not shown.
        return view(from, id).getVisibility() == View.VISIBLE;
    }

    /** Whether Glide has put a picture in the view (it decodes off the main thread: up to 5 s). */
    static boolean loaded(ImageView view) throws InterruptedException {
        // It polls up to 250 times with a 20 ms sleep each time, which gives the 5 s bound.
        // idle(0) is called between polls so that the picture, once decoded, can reach the view.
        for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        return view.getDrawable() != null;
    }

    static int crowns(AppCompatActivity game) {
        int on = 0;
        // A crown counts only when its drawable was created from ic_corona. A level solved with
        // more than 20 s left gives 6, and a level saved with "4" crowns gives 4.
        for (int id : new int[]{R.id.corona_1, R.id.corona_2, R.id.corona_3, R.id.corona_4, R.id.corona_5, R.id.corona_6})
            if (shadowOf(((ImageView) game.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_corona) on++;
        return on;
    }

    /** The countdown shows the 30 s of the level and goes down. */
    static void assertCountsDown(AppCompatActivity screen) {
        // The number is read before the visibility check, so a text that is not a number fails
        // here first. The range 28 to 30 allows for up to two seconds already gone from the 30 s.
        int left = Integer.parseInt(text(screen, R.id.text_progress));
        assertTrue(shown(screen, R.id.text_progress) && left >= 28 && left <= 30);
        // After 2000 ms the shown value must be strictly lower than before, which proves the
        // countdown is running and not just showing a number.
        idle(2000);
        assertTrue(Integer.parseInt(text(screen, R.id.text_progress)) < left);
    }

    /** The minutes a category card's countdown shows. */
    static long minutesLeft(View card) {
        String countdown = text(card, R.id.txtProximamente);
        // The whole text must match. Seconds are matched but ignored, so the result is in whole
        // minutes.
        Matcher left = Pattern.compile("Disponible en: (\\d+)d (\\d+)h (\\d+)m \\d+s").matcher(countdown);
        assertTrue(countdown, left.matches());
        // Days, hours and minutes are turned into minutes. "Disponible en: 1d 2h 3m 4s" gives
        // (1*24+2)*60+3 = 1563.
        return (Long.parseLong(left.group(1)) * 24 + Long.parseLong(left.group(2))) * 60 + Long.parseLong(left.group(3));
    }

    static int coins() {
        // With no stored value this gives 0, which is what later totals such as 60 coins after the
        // triple reward are counted from.
        return prefs().getInt(string(R.string.db_us_monedas), 0);
    }

    // ---- home ----------------------------------------------------------------------------------

    @Test
    public void homeListsTheCategoriesAndLetsGuestsPlayOnlyTheFirst() throws Exception {
        // A progress of "1,2" means two of the category's five levels are done, which is why the
        // card shows "2/5" and "40%". The coins and crowns set here are what the header should
        // show.
        prefs().edit().putString("pref_progreso_0", "1,2").putInt(string(R.string.db_us_monedas), 120)
                .putInt(string(R.string.db_us_coronas), 7).commit();
        MainActivity home = launch(MainActivity.class);
        RecyclerView list = home.findViewById(R.id.recyclerview);
        // The cards are the attached children at positions 0 and 1. No one is signed in yet, which
        // is why the second card asks the user to sign in.
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Primeros versos", text(first, R.id.txtCategoria));
        assertEquals("2/5", text(first, R.id.txtNiveles));
        assertEquals("40%", text(first, R.id.txtPorcentaje));
        assertTrue(loaded(first.findViewById(R.id.imgCategoria)) && loaded(first.findViewById(R.id.imgBandera)));
        assertEquals("Inicia sesión para poder jugar...", text(second, R.id.txtProximamente));
        assertEquals("120", text(home, R.id.txtMonedas));
        assertEquals("7", text(home, R.id.txtCoronas));
        // The special category that Remote Config turns on.
        assertTrue(shown(home, R.id.SpecialCategory));
        // findViewById on the activity returns the first match in its hierarchy. This assertion
        // expects that match to be the special category's title, not a list card's.
        assertEquals("Especial: rimas de verano", text(home, R.id.txtCategoria));
        assertTrue(loaded(home.findViewById(R.id.imgCategoria)));

        // Signed out, the second card leads to the login screen, while the first card still opens
        // category 0.
        tap(second);
        assertEquals("LoginActivity", nextScreen(home));
        tap(first);
        assertStarted(home, LevelsActivity.class, "categoria", 0);

        // After signing in, a freshly launched home shows category 1's own progress and opens it.
        signIn("jugador");
        home = launch(MainActivity.class);
        second = ((RecyclerView) home.findViewById(R.id.recyclerview)).getChildAt(1);
        assertEquals("0/5", text(second, R.id.txtNiveles));
        tap(second);
        assertStarted(home, LevelsActivity.class, "categoria", 1);
    }

    @Test
    public void categoryWithAStartTimeCountsDownAndStaysClosed() throws Exception {
        // Tomorrow at 12:30, on the 24-hour clock.
        Calendar start = Calendar.getInstance();
        // The start is one day ahead at 12:30. It is formatted as dd-MM-yyyy HH:mm, the pattern
        // the next test breaks on purpose.
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 30);
        remote("Levels0count", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(start.getTime()));
        // The controller is kept so that the screen can be paused, stopped and destroyed at the
        // end of the test.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        MainActivity home = screen.get();
        RecyclerView list = home.findViewById(R.id.recyclerview);
        View first = list.getChildAt(0);
        String countdown = text(first, R.id.txtProximamente);
        // Expected minutes are (start − now) / 60000, with a tolerance of 1 minute. If now is
        // 10:00, tomorrow at 12:30 is 26.5 h away, which is 1590 minutes. The countdown text is
        // given as the failure message.
        assertEquals(countdown, (start.getTimeInMillis() - System.currentTimeMillis()) / 60000, minutesLeft(first), 1);
        assertTrue(shown(first, R.id.icono_candado));
        // After one more second the text must have changed, which shows that the card is ticking
        // by the second.
        idle(1000);
        assertNotEquals(countdown, text(first, R.id.txtProximamente));
        // A card that is still counting down is locked, so tapping it starts nothing.
        tap(first);
        assertNull(nextScreen(home));

        // Bound again for a start a day later, the card counts down to that one alone.
        start.add(Calendar.DAY_OF_MONTH, 1);
        remote("Levels0count", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(start.getTime()));
        // The same holder is bound again for position 0 with the later start. A ticker left over
        // from the first start would write times about 1440 minutes lower.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(first), 0);
        // Ten checks 100 ms apart catch any write from an older ticker within that second.
        for (int i = 0; i < 10; i++) {
            idle(100);
            assertEquals((start.getTimeInMillis() - System.currentTimeMillis()) / 60000, minutesLeft(first), 1);
        }
        // Once the screen is gone, its countdown stops.
        screen.pause().stop().destroy();
        // The text is read after destroy. Two seconds later it must be unchanged.
        countdown = text(first, R.id.txtProximamente);
        idle(2000);
        assertEquals(countdown, text(first, R.id.txtProximamente));
    }

    @Test
    public void passedOrUnreadableStartTimesOpenOnlyWhatTheUserMayPlay() throws Exception {
        // Category 0's start time is not on the pattern; category 1 opens within two minutes.
        remote("Levels0count", "01/05/2030 10:00");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 2);
        remote("Levels1count", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(start.getTime()));
        MainActivity home = launch(MainActivity.class);
        RecyclerView list = home.findViewById(R.id.recyclerview);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // 150 000 ms is 2.5 minutes, which is past category 1's start two minutes ahead.
        idle(150_000);
        // Signed out, the card whose time has passed still asks to sign in.
        assertEquals("Inicia sesión para poder jugar...", text(second, R.id.txtProximamente));
        tap(second);
        assertEquals("LoginActivity", nextScreen(home));
        // The card whose start time cannot be read is open.
        tap(first);
        assertStarted(home, LevelsActivity.class, "categoria", 0);
    }

    @Test
    public void homeHeaderButtonsOpenTheirDialogs() {
        MainActivity home = launch(MainActivity.class);
        // The two arrays are paired by index: each header button must add the dialog fragment with
        // the tag at the same position.
        int[] buttons = {R.id.layCrowns, R.id.cl_usuario, R.id.layMonedas, R.id.cl_settings};
        String[] dialogs = {"RankingDialog", "ProfileDialog", "ShopDialog", "ConfigDialog"};
        for (int i = 0; i < buttons.length; i++) {
            tap(home.findViewById(buttons[i]));
            Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(dialogs[i]);
            assertTrue(dialogs[i], dialog != null && dialog.isAdded());
        }
    }

    // ---- levels --------------------------------------------------------------------------------

    @Test
    public void levelsGridLocksLevelsAndUnlocksOneForCoins() throws Exception {
        // The extended data must be in place before the levels screen is launched.
        tenLevels();
        FirebaseUser user = signIn("jugador");
        // There are 600 coins against a unit price of 500, so one level can be bought and 100
        // coins are left.
        prefs().edit().putString("pref_progreso_0", "1,2").putInt(string(R.string.db_us_monedas), 600).commit();
        LevelsActivity screen = levels(0);
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        assertEquals(10, grid.getAdapter().getItemCount());
        for (int i = 0; i < 10; i++) {
            View cell = item(grid, i);
            // With progress "1,2", cells 0 and 1 are done and cells 2 to 5 (levels 3 to 6) are
            // open. Cells 6 to 9 show the padlock.
            assertEquals("done " + (i + 1), i < 2, shown(cell, R.id.isDone));
            // Locked levels show the padlock instead of their number.
            assertEquals("open " + (i + 1), i >= 2 && i < 6, shown(cell, R.id.numeroNivel));
        }

        // Index 7 is level 8, which is locked, so a dialog asking to unlock it appears.
        tap(item(grid, 7));
        Dialog locked = ShadowDialog.getLatestDialog();
        assertEquals("Nivel 8 bloqueado", text(locked, R.id.nivel_bloqueado));
        tap(locked.findViewById(R.id.desbloquear_nivel));
        // 600 − 500 leaves 100 coins. The 500 are also added to the coins-spent counter, the
        // unlock flag is stored under "nivel_desbloqueado_0_8", and the new balance reaches the
        // user's database node.
        assertEquals(100, coins());
        assertEquals(500, prefs().getInt(string(R.string.db_us_monedas_gastadas), 0));
        assertTrue(prefs().getBoolean("nivel_desbloqueado_0_8", false));
        assertEquals(100L, db("users/" + user.getUid() + "/monedas"));
        // item() binds again, so this sees the new state. The latest dialog is now the one for an
        // open level 8, and its play button starts GameActivity with nivel 8.
        assertTrue(shown(item(grid, 7), R.id.numeroNivel));
        Dialog unlocked = ShadowDialog.getLatestDialog();
        assertEquals("8", text(unlocked, R.id.numeroNivel));
        tap(unlocked.findViewById(R.id.btn_jugar));
        assertStarted(screen, GameActivity.class, "nivel", 8);
    }

    @Test
    public void lockedLevelsUnlockTogetherAtADiscountOrOpenTheShop() throws Exception {
        tenLevels();
        // No progress is set, so levels 7 to 10 are locked here. 900 coins are fewer than the
        // bundle price.
        prefs().edit().putInt(string(R.string.db_us_monedas), 900).commit();
        LevelsActivity screen = levels(0);
        // Index 8 is level 9. The dialog offers levels 7 to 9 together: 3 × 500 = 1500, less 5 % =
        // 1425.
        tap(item(screen.findViewById(R.id.recyclerview), 8));
        Dialog locked = ShadowDialog.getLatestDialog();
        // Levels 7 to 9 for 3 x 500 coins, 5 % off.
        assertEquals("1500", text(locked, R.id.precio_sin_oferta));
        assertEquals("1425", text(locked, R.id.precio_con_oferta));
        // With 900 < 1425 coins, the shop opens and no coins are taken.
        tap(locked.findViewById(R.id.desbloquear_varios_niveles));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ShopDialog"));
        assertEquals(900, coins());

        // The same dialog is tapped again after the balance changes, so the price is checked
        // against coins at tap time. 2000 − 1425 leaves 575.
        prefs().edit().putInt(string(R.string.db_us_monedas), 2000).commit();
        tap(locked.findViewById(R.id.desbloquear_varios_niveles));
        assertEquals(575, coins());
        // Levels 7, 8 and 9 are unlocked and level 10, outside the bundle, stays locked.
        for (int n = 7; n <= 10; n++) assertEquals(n < 10, prefs().getBoolean("nivel_desbloqueado_0_" + n, false));
        assertFalse(locked.isShowing());
    }

    @Test
    public void levelWaitsForTheVolumeAndOpensTheTutorialFirst() {
        // The tutorial is marked as not seen, so the first level must go through the tutorial
        // screen.
        prefs().edit().putInt(string(R.string.db_us_tutorial), 0).commit();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A volume of 1 makes the level tap show the volume warning instead of starting a screen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        LevelsActivity screen = levels(0);
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        tap(item(grid, 0));
        AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.dialog_volumen), shadowOf(low).getMessage().toString());
        // Accepting while the volume is still 1 starts nothing.
        low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(nextScreen(screen));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // After the volume is raised, the positive button of the latest alert starts
        // GameTutorialActivity for level 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertStarted(screen, GameTutorialActivity.class, "nivel", 1);

        // Once the tutorial is marked as seen, level 2 opens GameActivity directly.
        prefs().edit().putInt(string(R.string.db_us_tutorial), 1).commit();
        tap(item(grid, 1));
        assertStarted(screen, GameActivity.class, "nivel", 2);
    }

    // ---- playing a level -----------------------------------------------------------------------

    @Test
    public void playingLevelSolvesItAndSavesTheProgress() {
        FirebaseUser user = signIn("jugador");
        prefs().edit().putInt(string(R.string.db_us_monedas), 10).putInt(string(R.string.db_us_coronas), 3).commit();
        // The level is launched without play() so that the loading dialog and the playing state
        // can be checked before the clip ends.
        GameActivity game = launch(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("nivel", 1).putExtra("categoria", 0));
        assertEquals("Nivel 1 / mc luna", text(game, R.id.numero_nivel));
        assertEquals(string(R.string.cargando_audio), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // 150 ms is past the 100 ms preparation, so the rhyme is playing.
        idle(150);
        // The rhyme plays; the buttons wait for it to end.
        assertTrue(shown(game, R.id.vinyl_gif));
        assertFalse(shown(game, R.id.play_music));
        // The hint button only shows a toast while the audio plays.
        tap(game.findViewById(R.id.pista));
        assertEquals("Espera a que termine el audio para pulsar...", ShadowToast.getTextOfLatestToast());
        // This reaches the end of the 3000 ms clip, and the play button comes back.
        idle(3000);
        assertTrue(shown(game, R.id.play_music));
        assertCountsDown(game);
        tap(game.findViewById(R.id.play_music));
        assertTrue(shown(game, R.id.pause_music) && shown(game, R.id.vinyl_gif));
        tap(game.findViewById(R.id.pause_music));
        assertTrue(shown(game, R.id.play_music) && !shown(game, R.id.vinyl_gif));

        RecyclerView answer = game.findViewById(R.id.answerGridview), tiles = game.findViewById(R.id.choicesGridview);
        // The two cells filled by "RE" are followed by three blanks. Clearing empties every cell
        // and leaves eight tiles showing letters.
        spell(game, "RE");
        assertEquals("RE___", cells(answer));
        tap(game.findViewById(R.id.borrar));
        assertEquals("_____", cells(answer));
        assertEquals(8, cells(tiles).replace("_", "").length());
        // The correct word completes the level at once.
        spell(game, "RELOJ");

        // The completion panel: 6 crowns with more than 20 s left, the level's 20 coins.
        assertTrue(shown(game, R.id.cl_nivel_completado));
        assertFalse(shown(game, R.id.cl_jugar_nivel));
        assertEquals("¡Nivel 1 completado!", text(game, R.id.nc_nivel_completado));
        assertEquals(6, crowns(game));
        assertEquals("20", text(game, R.id.nc_monedas_ganadas));
        assertEquals("RELOJ", text(game, R.id.nc_respuesta_correcta));
        // After 2100 ms the header totals are updated: 10 + 20 = 30 coins and 3 + 6 = 9 crowns.
        idle(2100);
        assertEquals("30", text(game, R.id.txtMonedas));
        assertEquals("9", text(game, R.id.txtCoronas));
        // Progress and crowns are saved per category as comma lists, here holding only level 1.
        // The same values are mirrored in the database under the user's nodes.
        assertEquals("1", prefs().getString("pref_progreso_0", null));
        assertEquals("6", prefs().getString("pref_coronas_conseguidas_0", null));
        assertEquals(30, coins());
        String me = "users/" + user.getUid() + "/";
        assertEquals(30L, db(me + "monedas"));
        assertEquals(9L, db(me + "coronas"));
        assertEquals("1", db("progress/" + user.getUid() + "/0/niveles_completados"));
        // The database keeps the same total of seconds played as the phone.
        assertEquals((long) prefs().getInt(string(R.string.db_us_segundos_totales), -1), db(me + "segundos_totales"));

        // The first level completed reaches the rank "Aprendiz": the popup leads to the achievements.
        assertEquals("Aprendiz", text(game, R.id.txt_rango_1));
        // The rank panel shows "0/2", and the popup's claim button opens the achievements dialog.
        // The popup is closed within 500 ms.
        assertEquals("0/2", text(game, R.id.txt_niveles));
        Dialog rank = ShadowDialog.getLatestDialog();
        assertEquals("Aprendiz", text(rank, R.id.nombre_rango));
        tap(rank.findViewById(R.id.btn_reclamar));
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("AchievementsDialog"));
        idle(500);
        assertFalse(rank.isShowing());
    }

    @Test
    public void completionPanelRatesTheLevelOpensTheVideoTriplesCoinsAndGoesOn() {
        GameActivity game = play(0, 1);
        spell(game, "RELOJ");
        // Liking replaces the buttons with a thank-you text and records the rating under
        // "nivel_valorado_0_1".
        tap(game.findViewById(R.id.btn_like));
        assertTrue(shown(game, R.id.texto_gracias));
        assertFalse(shown(game, R.id.btn_like));
        assertTrue(prefs().getBoolean("nivel_valorado_0_1", false));

        // The full-rhyme button starts a view intent whose data is the level's video link behind a
        // scheme prefix.
        tap(game.findViewById(R.id.nc_rima_completa));
        Intent video = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:https://video.example/primeros-versos-1", video.getDataString());

        // Coins x3: the rewarded video (5 s) adds twice the level's coins and the counter counts up to them.
        idle(2100);
        tap(game.findViewById(R.id.nc_multiplicar_monedas));
        idle(7100);
        assertEquals("60", text(game, R.id.nc_monedas_ganadas));
        assertEquals(60, coins());
        assertEquals("60", text(game, R.id.txtMonedas));
        assertEquals(1, prefs().getInt(string(R.string.db_us_multiplica_x3), 0));
        // The triple button is hidden after use, and the completion panel stays.
        assertFalse(shown(game, R.id.nc_multiplicar_monedas));
        assertTrue(shown(game, R.id.cl_nivel_completado));

        // Every third "next level" shows an interstitial first; the next level loads when it closes.
        prefs().edit().putInt("clics_anuncio", 3).commit();
        tap(game.findViewById(R.id.btn_siguiente_nivel));
        assertEquals(1, prefs().getInt("clics_anuncio", 0));
        assertTrue(shown(game, R.id.cl_nivel_completado));
        idle(5000);
        assertFalse(shown(game, R.id.cl_nivel_completado));
        assertEquals("Nivel 2 / rima fina", text(game, R.id.numero_nivel));
    }

    @Test
    public void x3RewardReachesTheGameAfterTheShopWasOpen() {
        GameActivity game = play(0, 1);
        // With no coins, the reveal-answer hint opens the shop instead of paying. The shop is
        // closed and the hints dialog is dismissed before the level is played.
        tap(game.findViewById(R.id.pista));
        Dialog hints = ShadowDialog.getLatestDialog();
        tap(hints.findViewById(R.id.revelar_la_respuesta));
        tap(game.getSupportFragmentManager().findFragmentByTag("ShopDialog").getView().findViewById(R.id.btn_close));
        hints.dismiss();
        idle(500);
        spell(game, "RELOJ");
        // The triple reward still pays 0 + 20 + 40 = 60 and updates the header and the counter
        // after the shop was opened and closed.
        idle(2100);
        tap(game.findViewById(R.id.nc_multiplicar_monedas));
        idle(7100);
        assertEquals(60, coins());
        assertEquals("60", text(game, R.id.txtMonedas));
        assertEquals(1, prefs().getInt(string(R.string.db_us_multiplica_x3), 0));
    }

    @Test
    public void decliningTheNoAdsPopupAfterTheInterstitialMovesOnOneLevel() {
        GameActivity game = play(0, 1);
        spell(game, "RELOJ");
        // Both counters are set, so the next tap shows the interstitial and then the no-ads popup.
        prefs().edit().putInt("clics_anuncio", 3).putInt("clics_sin_anuncios", 6).commit();
        tap(game.findViewById(R.id.btn_siguiente_nivel));
        // The interstitial (5 s) closes over the no-ads popup: the level waits for the player's choice.
        idle(5000);
        assertTrue(shown(game, R.id.cl_nivel_completado));
        Dialog popup = null;
        // Among the dialogs shown, the last one still open that has a "no quiero" button is taken.
        // If there is none, popup stays null and the tap throws.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.btn_no_quiero) != null) popup = d;
        tap(popup.findViewById(R.id.btn_no_quiero));
        assertFalse(popup.isShowing());
        // Declining the popup moves exactly one level on.
        assertEquals("Nivel 2 / rima fina", text(game, R.id.numero_nivel));
    }

    @Test
    public void hintsClearAFullRowFirst() {
        prefs().edit().putInt(string(R.string.db_us_monedas), 200).commit();
        GameActivity game = play(0, 1);
        // "JOLER" fills all five cells with a wrong order.
        spell(game, "JOLER");
        tap(game.findViewById(R.id.pista));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.revelar_una_letra));
        // A letter costs 25 coins (200 → 175). Four blanks are left, so the full row was cleared
        // before one letter was placed.
        assertEquals(175, coins());
        assertEquals(4, cells(game.findViewById(R.id.answerGridview)).chars().filter(c -> c == '_').count());
    }

    @Test
    public void wrongAnswerAtTimeOutOffersRetryOrTheAnswer() {
        prefs().edit().putInt(string(R.string.db_us_monedas), 300).commit();
        GameActivity game = play(0, 1);
        // 31 000 ms run past the 30 s countdown, which then shows 0.
        idle(31000);
        assertEquals("0", text(game, R.id.text_progress));
        // A wrong full answer after time-out shows a dialog with a retry button. Retrying closes
        // it.
        spell(game, "JOLER");
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertNotNull(wrong.findViewById(R.id.reintentar));
        tap(wrong.findViewById(R.id.reintentar));
        assertFalse(wrong.isShowing());

        // The cells are cleared before spelling again, since the earlier wrong letters are still
        // in place.
        tap(game.findViewById(R.id.borrar));
        spell(game, "JOLER");
        wrong = ShadowDialog.getLatestDialog();
        assertTrue(wrong.isShowing());
        tap(wrong.findViewById(R.id.revelar_la_respuesta));
        // The answer is revealed for 100 coins and the level ends without crowns (its 20 coins are paid).
        assertEquals(220, coins());
        assertEquals(1, prefs().getInt(string(R.string.db_us_pistas_utilizadas), 0));
        assertEquals("RELOJ", cells(game.findViewById(R.id.answerGridview)));
        assertTrue(shown(game, R.id.cl_nivel_completado));
        assertEquals(0, crowns(game));
        assertEquals("0", prefs().getString("pref_coronas_conseguidas_0", null));
    }

    @Test
    public void hintsCostCoinsOrOpenTheShopAndHelpIsShared() {
        // 60 coins cover one letter (25) but then not the removal of letters (50).
        prefs().edit().putInt(string(R.string.db_us_monedas), 60).commit();
        GameActivity game = play(0, 1);
        RecyclerView answer = game.findViewById(R.id.answerGridview), tiles = game.findViewById(R.id.choicesGridview);

        tap(game.findViewById(R.id.pedir_ayuda));
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the share intent. Its text must contain the level's title in capitals
        // and the site link.
        String message = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("MC LUNA") && message.contains("https://quiz-site.example/"));

        tap(game.findViewById(R.id.pista));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.revelar_una_letra));
        assertEquals(35, coins());
        // Each revealed letter must match the answer at the same index and be stored under
        // "pista_categoria0nivel1_" plus that index.
        String revealed = cells(answer);
        assertEquals(4, revealed.chars().filter(c -> c == '_').count());
        for (int i = 0; i < 5; i++)
            if (revealed.charAt(i) != '_') {
                assertEquals("RELOJ".charAt(i), revealed.charAt(i));
                assertTrue(prefs().getBoolean("pista_categoria0nivel1_" + i, false));
            }

        // 35 coins are too few to remove the letters: the shop opens; the player buys coins.
        tap(game.findViewById(R.id.pista));
        // With 35 coins against the 50 needed, the shop opens and nothing is charged.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.quitar_letras_innecesarias));
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("ShopDialog"));
        assertEquals(35, coins());
        prefs().edit().putInt(string(R.string.db_us_monedas), 200).commit();

        tap(game.findViewById(R.id.pista));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.quitar_letras_innecesarias));
        // 200 − 50 leaves 150. The remaining tiles hold only letters of RELOJ, and the removal
        // option is hidden afterwards.
        assertEquals(150, coins());
        assertTrue(cells(tiles).replace("_", "").matches("[RELOJ]*"));
        tap(game.findViewById(R.id.pista));
        Dialog hints = ShadowDialog.getLatestDialog();
        assertFalse(shown(hints, R.id.quitar_letras_innecesarias));
        tap(hints.findViewById(R.id.revelar_la_respuesta));
        // 150 − 100 + 20 = 70. The three paid hints are counted: the letter, the removal and the
        // answer. The attempt that opened the shop is not counted.
        assertEquals(70, coins());
        assertEquals("RELOJ", cells(answer));
        assertTrue(shown(game, R.id.cl_nivel_completado));
        assertEquals(3, prefs().getInt(string(R.string.db_us_pistas_utilizadas), 0));
    }

    @Test
    public void lastLevelOfTheLastCategoryLeadsToTheFirstCategory() {
        // Levels 1 to 4 of category 2 are saved as done, so solving level 5 completes that
        // category.
        prefs().edit().putString("pref_progreso_2", "1,2,3,4").putString("pref_coronas_conseguidas_2", "6,6,6,6").commit();
        GameActivity game = play(2, 5);
        spell(game, "CORONA");
        tap(game.findViewById(R.id.btn_siguiente_nivel));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("¡Enhorabuena! Has completado todos los niveles de Gran final.", text(done, R.id.texto_categoria_completada));
        // The next-category button from category 2 starts the levels screen for category 0 and
        // finishes the game.
        tap(done.findViewById(R.id.btn_siguiente_categoria));
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("categoria", -1));
        assertTrue(game.isFinishing());
    }

    @Test
    public void completedLevelOpensItsCompletedView() {
        // A level saved as done with 4 crowns opens on its completed view, without the triple
        // offer.
        prefs().edit().putString("pref_progreso_0", "1").putString("pref_coronas_conseguidas_0", "4").commit();
        GameActivity game = play(0, 1);
        assertTrue(shown(game, R.id.cl_nivel_completado));
        assertFalse(shown(game, R.id.cl_jugar_nivel));
        assertEquals(4, crowns(game));
        assertEquals("RELOJ", text(game, R.id.nc_respuesta_correcta));
        assertFalse(shown(game, R.id.nc_multiplicar_monedas));
        // A dislike opens the reasons panel. Picking the audio error thanks the player and records
        // the rating.
        tap(game.findViewById(R.id.btn_dislike));
        assertTrue(shown(game, R.id.on_dislike));
        tap(game.findViewById(R.id.error_audio));
        assertTrue(shown(game, R.id.texto_gracias));
        assertTrue(prefs().getBoolean("nivel_valorado_0_1", false));
        tap(game.findViewById(R.id.btn_siguiente_nivel));
        assertEquals("Nivel 2 / rima fina", text(game, R.id.numero_nivel));
    }

    /** A level that the category's data lacks ends in the load error, whether it is open or completed. */
    @Test
    public void levelMissingFromTheDataClosesWithTheLoadError() {
        // Level 99 is not in category 0's data. The same error toast and finish are expected
        // whether the level is open or saved as completed.
        GameActivity open = play(0, 99);
        assertEquals("Ha ocurrido un error al cargar el audio de la rima...", ShadowToast.getTextOfLatestToast());
        assertTrue(open.isFinishing());
        // The toast is reset so that the second check cannot pass on the first toast.
        ShadowToast.reset();
        prefs().edit().putString("pref_progreso_0", "99").putString("pref_coronas_conseguidas_0", "4").commit();
        GameActivity completed = play(0, 99);
        assertEquals("Ha ocurrido un error al cargar el audio de la rima...", ShadowToast.getTextOfLatestToast());
        assertTrue(completed.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingTheLevel() {
        // The level is launched directly, and 1000 ms falls inside the clip, so the rhyme is
        // playing when back is pressed.
        GameActivity game = launch(GameActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("nivel", 1).putExtra("categoria", 0));
        idle(1000);
        game.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.dialogo_salir_juego), shadowOf(ask).getMessage().toString());
        // Back pauses the rhyme. The negative button resumes it and keeps the screen, while the
        // positive one finishes it.
        assertFalse(shown(game, R.id.vinyl_gif));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(shown(game, R.id.vinyl_gif));
        assertFalse(game.isFinishing());
        game.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void verifiedPurchaseClosesTheCheckingSpinner() {
        // The checking flag makes the game show the spinner with the verificando_compra message on
        // launch.
        prefs().edit().putBoolean("verificando_compra", true).commit();
        GameActivity game = play(0, 1);
        ProgressDialog checking = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && string(R.string.verificando_compra).equals(shadowOf((ProgressDialog) d).getMessage().toString()))
                checking = (ProgressDialog) d;
        // If no such spinner was found, checking is null and this throws.
        assertTrue(checking.isShowing());
        // An interstitial that failed to load is retried 2 s later, after the purchase has dropped it.
        game.onAdLoadFailed(string(R.string.applovin_interstitial), null);
        // ShopManager reports a verified purchase by writing its token.
        prefs().edit().putInt("monedas_nuevas", 500).putString("compra_realizada", "token").commit();
        // 2100 ms cover the 2 s retry. The spinner closes, the flag is cleared and the header
        // shows the 500 new coins.
        idle(2100);
        assertFalse(checking.isShowing());
        assertFalse(prefs().getBoolean("verificando_compra", true));
        assertEquals("500", text(game, R.id.txtMonedas));
    }

    // ---- tutorial ------------------------------------------------------------------------------

    /** A rhyme that the player cannot read ends the tutorial with the load error (a device throws on preparing it). */
    @Test
    public void tutorialRhymeThatCannotBeReadClosesWithTheLoadError() throws Exception {
        // Only level 1 of category 0 is made to fail: preparing its audio throws an IOException.
        prefs().edit().putInt(string(R.string.db_us_tutorial), 0).commit();
        String audio = new JSONArray(FirebaseRemoteConfig.getInstance().getString("Levels0")).getJSONObject(1).getString("audio");
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new java.io.IOException("unreachable"));
        // The ASSERT behaviour makes any player call in an invalid state throw. The error path
        // must therefore not touch the failed player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        GameTutorialActivity tuto = launch(GameTutorialActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameTutorialActivity.class)
                .putExtra("nivel", 1).putExtra("categoria", 0));
        // The welcome dialog's continue button starts the rhyme, which leads to the error toast
        // and the finish.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_continuar));
        assertEquals("Ha ocurrido un error al cargar el audio de la rima...", ShadowToast.getTextOfLatestToast());
        assertTrue(tuto.isFinishing());
    }

    @Test
    public void tutorialGuidesTheFirstLevelAndEndsOnHome() {
        FirebaseUser user = signIn("novata");
        prefs().edit().putInt(string(R.string.db_us_tutorial), 0).commit();
        GameTutorialActivity tuto = launch(GameTutorialActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameTutorialActivity.class)
                .putExtra("nivel", 1).putExtra("categoria", 0));
        Dialog step = ShadowDialog.getLatestDialog();
        assertEquals("¡Bienvenido!", text(step, R.id.tuto_encabezado));
        // Continuing hides the step dialog while the rhyme plays. After 3200 ms the same dialog
        // comes back with the second heading.
        tap(step.findViewById(R.id.btn_continuar));
        assertFalse(step.isShowing());
        idle(3200);
        assertTrue(step.isShowing());
        assertEquals(string(R.string.tuto_encabezado_2), text(step, R.id.tuto_encabezado));
        tap(step.findViewById(R.id.btn_continuar));
        // The pointing finger and the lower letters guide the first tap, and the countdown runs as
        // in a level.
        assertTrue(shown(tuto, R.id.dedo_apuntando) && shown(tuto, R.id.letras_abajo));
        assertCountsDown(tuto);

        // Only the tile of the next letter answers: the tiles come in the answer's order.
        RecyclerView tiles = tuto.findViewById(R.id.choicesGridview);
        // Tapping the tile at index 1 first fills nothing. Taps at indexes 0 to 4 in order then
        // spell the answer.
        tap(tiles.getChildAt(1).findViewById(R.id.choiceItem));
        assertEquals("_____", cells(tuto.findViewById(R.id.answerGridview)));
        for (int i = 0; i < 5; i++) tap(tiles.getChildAt(i).findViewById(R.id.choiceItem));
        assertEquals(string(R.string.tuto_encabezado_3), text(step, R.id.tuto_encabezado));
        tap(step.findViewById(R.id.btn_continuar));
        assertTrue(shown(tuto, R.id.cl_nivel_completado));
        // Finishing marks the tutorial as seen and saves level 1 with 6 crowns, like a normal
        // level.
        assertEquals(1, prefs().getInt(string(R.string.db_us_tutorial), 0));
        assertEquals("1", prefs().getString("pref_progreso_0", null));
        assertEquals("6", prefs().getString("pref_coronas_conseguidas_0", null));
        assertEquals((long) prefs().getInt(string(R.string.db_us_segundos_totales), -1), db("users/" + user.getUid() + "/segundos_totales"));
        idle(2100);
        // The shop is opened and closed before the triple reward, which still pays 20 + 40 = 60.
        tap(tuto.findViewById(R.id.layMonedas));
        tap(tuto.getSupportFragmentManager().findFragmentByTag("ShopDialog").getView().findViewById(R.id.btn_close));
        idle(500);
        tap(tuto.findViewById(R.id.nc_multiplicar_monedas));
        idle(7100);
        assertEquals(String.valueOf(coins()), text(tuto, R.id.txtMonedas));
        assertEquals(60, coins());

        // Going to the next level shows the fourth step, and continuing from it returns to home
        // and finishes the tutorial.
        tap(tuto.findViewById(R.id.btn_siguiente_nivel));
        step = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.tuto_encabezado_4), text(step, R.id.tuto_encabezado));
        tap(step.findViewById(R.id.btn_continuar));
        assertEquals("MainActivity", nextScreen(tuto));
        assertTrue(tuto.isFinishing());
    }
}
