package com.cysavo.apps.adivinalarima;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.functions.ConvertStringToInt;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Game screen for a level; it also receives AppLovin MAX banner, interstitial and rewarded ad
 * callbacks.
 */
public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {
    /**
     * Read once when the activity is created; null when nobody is signed in.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private long mLastClickTime = 0;
    //DIALOGOS
    private Dialog dialogReveal;
    //CONTADORES MONEDAS
    private ValueAnimator animar_monedas;
    //TEXTOS
    private TextView txtMonedas;
    //ARRAYS
    private RecyclerView answerGridview;
    private RecyclerView choicesGridview;
    private RecyclerAnswersAdapter recyclerAnswersAdapter;
    private RecyclerChoicesAdapter recyclerChoicesAdapter;
    //INTEGERS
    private int letraActual = 0;
    private int categoria;
    private int monedas_pista_revelar_una_letra, monedas_pista_quitar_letras, monedas_pista_revelar_respuesta;
    private int nivelActual;
    /**
     * Same length as answer; a non-letter character marks an empty slot.
     */
    private char[] user_submit_answer;
    public char[] answer;
    //DIALOGOS TIENDA
    private ShopDialog shopDialog;
    private Fragment prev;
    private final List<String> choicesLetters = new ArrayList<>();
    /**
     * Indexed by answer position; each entry holds the index of the choice tile used for that
     * position.
     */
    private List<Integer> posicion_letra_seleccionada = new ArrayList<>();
    //SHARED PREFERENCES
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    //BOTONES LAYOUT
    private LinearLayout btn_borrar;
    //MANAGER FRAGMENT
    private FragmentManager manager;
    //Letras Pista Aleatoria
    private String letra1, letra2, letra3;

    /**
     * Builds and shows the hint dialog. Each paid option charges its cost locally and, when signed
     * in, remotely, then applies the hint.
     */
    public void DialogoPista() {
        dialogReveal = new Dialog(this);
        dialogReveal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogReveal.setContentView(R.layout.popup_pistas);
        dialogReveal.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogReveal.setCancelable(true);


        ConstraintLayout revelarLetra = dialogReveal.findViewById(R.id.revelar_una_letra);
        ConstraintLayout quitarInnecesarias = dialogReveal.findViewById(R.id.quitar_letras_innecesarias);
        ConstraintLayout revelarRespuesta = dialogReveal.findViewById(R.id.revelar_la_respuesta);

        // The remove-letters option is offered only once per level.
        if (preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_quitar_letras", false)) {
            quitarInnecesarias.setVisibility(View.GONE);
        }


        revelarRespuesta.setOnClickListener(v -> {
            // One 250 ms debounce shared by all three hint options: a tap on any option within 250
            // ms of the last accepted tap is ignored.
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // Too few coins opens the shop instead of charging. Its listener removes the shop
            // fragment by tag and sets the coin label directly, without the count animation.
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_revelar_respuesta) {
                // Showing an already added fragment throws IllegalStateException, so repeated taps
                // must not call show again.
                if (!shopDialog.isAdded())
                    shopDialog.show(manager, "ShopDialog");
                shopDialog.setMyCustomListener(() -> {
                    if ((prev = manager.findFragmentByTag("ShopDialog")) != null) {
                        // commitAllowingStateLoss lets the removal run even after the activity has
                        // saved its state.
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
            } else {
                // Both totals come from the stored values, not the label. Example: 100 coins and a
                // cost of 30 give a balance of 70, and spent coins grow by 30.
                int monedasActualizadas = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_revelar_respuesta;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_revelar_respuesta;
                int pistas_utilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);
                // Remote totals are written only for a signed-in user; the local preferences are
                // updated either way.
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedasActualizadas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(monedasGastadas);
                }
                editor.putInt(getString(R.string.db_us_monedas), monedasActualizadas);
                // One flag per level, set by all three hint kinds alike.
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), pistas_utilizadas);
                // apply writes to disk in the background but updates the in-memory values at once,
                // so ActualizarMonedas already reads the new balance.
                editor.apply();
                // The hint runs before the coin animation, and the dialog is dismissed last.
                RevelarRespuesta();
                ActualizarMonedas();
                dialogReveal.dismiss();
            }
        });
        quitarInnecesarias.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_quitar_letras) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (!shopDialog.isAdded())
                    shopDialog.show(manager, "ShopDialog");
                shopDialog.setMyCustomListener(() -> {
                    if ((prev = manager.findFragmentByTag("ShopDialog")) != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
            } else {
                int monedasActualizadas = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_quitar_letras;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_quitar_letras;
                int pistas_utilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedasActualizadas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(monedasGastadas);
                }
                editor.putInt(getString(R.string.db_us_monedas), monedasActualizadas);
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), pistas_utilizadas);
                editor.apply();
                QuitarLetrasInnecesarias();
                ActualizarMonedas();
                dialogReveal.dismiss();
            }
        });
        revelarLetra.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (preferences.getInt(getString(R.string.db_us_monedas), 0) < monedas_pista_revelar_una_letra) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (!shopDialog.isAdded())
                    shopDialog.show(manager, "ShopDialog");
                shopDialog.setMyCustomListener(() -> {
                    if ((prev = manager.findFragmentByTag("ShopDialog")) != null) {
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
                });
            } else {
                int monedasActualizadas = preferences.getInt(getString(R.string.db_us_monedas), 0) - monedas_pista_revelar_una_letra;
                int monedasGastadas = preferences.getInt(getString(R.string.db_us_monedas_gastadas), 0) + monedas_pista_revelar_una_letra;
                int pistas_utilizadas = preferences.getInt(getString(R.string.db_us_pistas_utilizadas), 0) + 1;
                editor.putInt(getString(R.string.db_us_monedas_gastadas), monedasGastadas);
                if (user != null) {
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas)).setValue(monedasActualizadas);
                    FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_monedas_gastadas)).setValue(monedasGastadas);
                }
                editor.putInt(getString(R.string.db_us_monedas), monedasActualizadas);
                editor.putBoolean("pista_usada" + categoria + "_" + nivelActual, true);
                editor.putInt(getString(R.string.db_us_pistas_utilizadas), pistas_utilizadas);
                editor.apply();
                LetraAleatoria();
                ActualizarMonedas();
                dialogReveal.dismiss();
            }
        });


        Window window = dialogReveal.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The dialog window is made fullscreen so it hides the status bar while it is open.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // It is shown only when not already showing, so a repeated call does not show it twice.
        if (dialogReveal != null && !dialogReveal.isShowing()) dialogReveal.show();
    }

    void ActualizarMonedas() {
        SoundPoolManager.Reproducir("sumar_monedas");
        // The count animates from the number shown on the label to the stored balance, so the
        // label must hold only a number.
        animar_monedas = ValueAnimator.ofInt(ConvertStringToInt.StringToInt((String) txtMonedas.getText()), preferences.getInt(getString(R.string.db_us_monedas), 0));
        animar_monedas.setDuration(3000); //in milliseconds
        animar_monedas.addUpdateListener(animation -> txtMonedas.setText(animation.getAnimatedValue().toString()));
        animar_monedas.start();
    }

    public void QuitarLetrasInnecesarias() {
        // Report the hint usage to the server; the response is ignored
        String url = "https://hintstats.example/admin/json.php?mongas=" + monedas_pista_quitar_letras + "&pisqui=" + 1;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
        // The erase button's handler runs before the choice tiles are changed.
        btn_borrar.performClick();
        // Matches are replaced with " " rather than removed, so the list keeps its size and the
        // other tiles keep their indices. Every occurrence of letra1, letra2 and letra3 is
        // blanked, and the adapter is rebuilt after each one.
        for (int j = choicesLetters.size() - 1; j >= 0; j--) {
            if (choicesLetters.get(j).equals(letra1)) {
                choicesLetters.remove(j);
                choicesLetters.add(j, " ");
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
            if (choicesLetters.get(j).equals(letra2)) {
                choicesLetters.remove(j);
                choicesLetters.add(j, " ");
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
            if (choicesLetters.get(j).equals(letra3)) {
                choicesLetters.remove(j);
                choicesLetters.add(j, " ");
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
        }
        // This flag hides the remove-letters option the next time DialogoPista opens for this
        // level.
        editor.putBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_quitar_letras", true);
        editor.apply();
    }

    public void LetraAleatoria() {
        // Report the hint usage to the server; the response is ignored
        String url = "https://hintstats.example/admin/json.php?mongas=" + monedas_pista_revelar_una_letra + "&pisletr=" + 1;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
        // The erase button's handler runs before a slot is filled.
        btn_borrar.performClick();
        Random r = new Random();
        // A random slot is drawn and redrawn by recursion until it is not yet a letter, so this
        // ends only while user_submit_answer still has a non-letter slot.
        int rr = r.nextInt(answer.length);
        String letra = String.valueOf(answer[rr]);
        char primerCharAsChar = letra.charAt(0);
        if (!Character.isLetter(user_submit_answer[rr])) {
            user_submit_answer[rr] = primerCharAsChar;
            // One key per revealed slot. Example: category 2, level 5, slot 3 gives
            // "pista_categoria2nivel5_3".
            editor.putBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + rr, true);
            editor.apply();
        } else {
            LetraAleatoria();
        }
        recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, GameActivity.this);
        answerGridview.setAdapter(recyclerAnswersAdapter);
        recyclerAnswersAdapter.notifyDataSetChanged();
        // The search runs from the end and stops at the first tile equal to the revealed letter,
        // so a repeated letter uses up only one tile. That tile's index is stored at slot rr, so
        // posicion_letra_seleccionada needs at least answer.length entries.
        for (int i = choicesLetters.size() - 1; i >= 0; i--) {
            if (choicesLetters.get(i).equals(String.valueOf(user_submit_answer[rr]))) {
                choicesLetters.remove(i);
                choicesLetters.add(i, " ");
                posicion_letra_seleccionada.set(rr, i);
                break;
            } else {
                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, GameActivity.this, this);
                recyclerChoicesAdapter.notifyDataSetChanged();
                choicesGridview.setAdapter(recyclerChoicesAdapter);
            }
        }
        // The cursor moves to the first empty slot; it stays put when every slot holds a letter.
        for (int i = 0; i < user_submit_answer.length; i++) {
            if (!Character.isLetter(user_submit_answer[i])) {
                letraActual = i;
                break;
            }
        }
        ComprobarRespuesta();
    }

    public void RevelarRespuesta() {
        // Report the hint usage to the server; the response is ignored
        String url = "https://hintstats.example/admin/json.php?mongas=" + monedas_pista_revelar_respuesta + "&pisres=" + 1;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
        for (char a : answer) {
            char primerCharAsChar = String.valueOf(a).charAt(0);
            user_submit_answer[letraActual] = primerCharAsChar;
            // letraActual stops at the last index, so writes stay in bounds. Example: with 5
            // letters it ends at 4.
            if ((letraActual + 1 < answer.length)) {
                letraActual = letraActual + 1;
            }
            recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, GameActivity.this);
            answerGridview.setAdapter(recyclerAnswersAdapter);
            recyclerAnswersAdapter.notifyDataSetChanged();
        }
        RespuestaCorrecta("si");
    }
}
