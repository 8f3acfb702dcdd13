package com.cysavo.apps.adivinalarima;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.List;

public class GameActivity extends AppCompatActivity implements
// AppLovin Banner y vídeo recompensa
         MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {

    // Layout
    private RecyclerView answerGridview, choicesGridview;

    // Adapter
    private RecyclerChoicesAdapter recyclerChoicesAdapter; // Adaptador de las letras de abajo
    private RecyclerAnswersAdapter recyclerAnswersAdapter; // Adaptador de las letras de respuesta de arriba

    // Array con las letras de la respuesta correcta
    public  char [] answer;
    // Array con las letras de respuesta del usuario
    private char [] user_submit_answer;
    /**
     * Index of the next answer slot to fill. It stays on the last slot once the answer is full,
     * and otherwise jumps back to the first gap after each tap.
     */
    private int letraActual = 0;

    // Array para conseguir las letras de la respuesta para quitarlas mas adelante
    private final List<String> choicesLetters = new ArrayList<>();
    // Array para conseguir las letras pulsadas de la respuesta en el grid de arriba para devolverlas al grid de abajo
    private List<Integer> posicion_letra_seleccionada = new ArrayList<>();

    // Boolean que nos permite saber si el usuario puede começar a pulsar la PANTALLA de juego
    private boolean poder_pulsar = false;

    // Boolean que nos permite saber si el usuario se ha quedado sin tiempo respondiendo a la adivinanza
    private boolean incorrecto_tiempo = false;

    /**
     * Recomputed on every letter tap. It is true only while every slot of user_submit_answer holds
     * a letter.
     */
    private boolean arriba_completo = true;

    //Botones para usar monedas
    private LinearLayout btn_pista;
    private LinearLayout btn_pedir_ayuda;

    public static class ChoicesAdapterHolder extends RecyclerView.ViewHolder {

        Button button ;

        public ChoicesAdapterHolder(View itemView) {

            super(itemView);
            button =  itemView.findViewById(R.id.choiceItem);

        }
    }

    /**
     * One timestamp shared by both help buttons, so a tap on either blocks the other for 250 ms as
     * well.
     */
    private long mLastClickTime = 0;

    /**
     * Receives the same choicesLetters list that the tap handler edits. Used letters are set to
     * "null" rather than removed, so positions never shift and the indexes stored in
     * posicion_letra_seleccionada stay valid.
     */
    public class RecyclerChoicesAdapter extends RecyclerView.Adapter<ChoicesAdapterHolder> {


        private final List<String> suggestSource;
        private final LayoutInflater mInflater;
        private final Context context;
        private final GameActivity gameActivity;

        public RecyclerChoicesAdapter(List<String> suggestSource, Context context, GameActivity gameActivity) {
            this.suggestSource = suggestSource;
            this.context=context;
            this.gameActivity=gameActivity;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ChoicesAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.item_letra_abajo, parent, false);
            return new ChoicesAdapterHolder(v);
        }

        /**
         * Binding also reattaches the listeners of both help buttons, so every bound item replaces
         * them again with the same behaviour.
         */
        @Override
        public void onBindViewHolder(ChoicesAdapterHolder holder, int position) {
            // Se asignan aquí los eventos de los botones de ayuda
            btn_pista.setOnClickListener(v -> {
                // Debounce: taps less than 250 ms after the previous accepted tap are dropped
                // without a sound.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                if (poder_pulsar){
                    // Diálogo de pista
                    DialogoPista();
                }else{
                    // Toast para esperar
                    ToastEsperar();
                }
            });
            btn_pedir_ayuda.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                if (poder_pulsar) {
                    // Llamada al servidor; la respuesta se ignora
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The handlers are empty and the request is asynchronous, so PedirAyuda runs
                    // at once without waiting for, or depending on, the server's reply.
                    client.get("https://game-server.example/admin/json.php?pisped=1", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }

                    });
                    //Y luego llamada a la función de la ayuda
                    PedirAyuda();
                }else{
                    // Toast para esperar
                    ToastEsperar();
                }
            });

            // Abajo calculamos el tamaño de pantalla del usuario restando algunos pixeles
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Display display = getWindowManager().getDefaultDisplay();

            // DisplayMetrics is a structure describing general information about a display, such as its size, density, and font scaling.
            // To access the DisplayMetrics members
            DisplayMetrics displayMetrics = new DisplayMetrics();

            // Assign the DisplayMetrics objects that obtained from the Device Display.
            // Get display metrics
            display.getMetrics(displayMetrics);

            // El tamaño del boton se tiene que averiguar por los 8 botones de ancho
            int item_width = Math.round(displayMetrics.widthPixels);

            // Se restan 40 px al ancho, se divide entre 8 botones y se quitan 10 px más por botón
            int tamfin = (int) ((item_width - 40) / 8) - 10;

            holder.button.setPadding(0,0,0,0);

            // Left and right margins of 5 px add up to the 10 px taken off each button in tamfin.
            llparams.setMargins(5, 0, 5, 5);
            holder.button.setLayoutParams( llparams );

            // Minimum and exact sizes are both set to tamfin so the button stays square. For a
            // 1080 px wide screen, (1080 - 40) / 8 - 10 = 120 px per side and 60 px text.
            holder.button.setMinimumHeight(tamfin);
            holder.button.setMinimumWidth(tamfin);
            holder.button.setHeight(tamfin);
            holder.button.setWidth(tamfin);
            int TEXTO_TAMANO = tamfin/2;
            holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTO_TAMANO);
            holder.button.setTypeface(Typeface.DEFAULT_BOLD);

            // Solo las letras disponibles (ni "null" ni espacio) se muestran y se pueden pulsar
            if (!suggestSource.get(position).equals("null") && !suggestSource.get(position).equals(" ")) {

                holder.button.setBackgroundResource(R.drawable.bg_letra_abajo);
                holder.button.setTextColor(getResources().getColor(R.color.black));
                holder.button.setAllCaps(true);

                holder.button.setGravity(Gravity.CENTER);
                holder.button.setText(suggestSource.get(position));

                holder.button.setOnClickListener(v -> {
                    // A slot holding 0 or any other non-letter counts as a gap, so one gap is
                    // enough to allow another letter.
                    incorrecto_tiempo = false;
                    arriba_completo = true;
                    for (char c : user_submit_answer) {
                        if (!Character.isLetter(c)) {
                            arriba_completo = false;
                            break;
                        }
                    }

                    // Si arriba ya esta lleno no puedes coger más letras hasta quitar alguna
                    if(arriba_completo) {
                        Toast.makeText(context, "Quita una letra de arriba primero.", Toast.LENGTH_SHORT).show();
                    }else{

                        // Si no esta completo puedes rellenar por lo que cogemos la letra!
                        SoundPoolManager.Reproducir("teclado");

                        // The keyboard sound plays even when input is still locked and only the
                        // toast follows.
                        if (poder_pulsar) {

                            //MODO NORMAL SE VA RELLENANDO DE INICIO A FIN
                            if (letraActual >= 0) {
                                // Letra pulsada
                                char letter_for_user_submit_answer_temp = suggestSource.get(position).charAt(0);

                                // Guardamos la posición de la letra pulsada
                                if (letraActual < posicion_letra_seleccionada.size()) {
                                    // The list is indexed by answer slot and holds the position in
                                    // the lower grid the letter came from. An existing entry is
                                    // overwritten when a slot is refilled after a removal.
                                    posicion_letra_seleccionada.set(letraActual, position);
                                } else {
                                    posicion_letra_seleccionada.add(position);
                                }

                                // Colocamos la letra pulsada en el array de respuesta del usuario (user_submit_answer)
                                user_submit_answer[letraActual] = letter_for_user_submit_answer_temp;

                                // Si letraActual podemos saltar al siguiente es que aun le quedan espacios
                                if ((letraActual + 1) < answer.length) letraActual++;
                                // Moves letraActual to the first empty slot (0 or space), so gaps
                                // left by removed letters are filled before later slots. With no
                                // gap it keeps the value set just above.
                                for (int i = 0; i < user_submit_answer.length; i++) {
                                    // Resto de letras para rellenar como se colocan siempre de inicio a final si se quita una en el proceso dejando deja una vacia la nueva letra debe de ir ahí
                                    if (user_submit_answer[i] == 0 || String.valueOf(user_submit_answer[i]).equals(" ")) {
                                        // Coloca el letraActual siempre al inicio del hueco vacio ( [ ] [ ] [x] [ ]. ---> [ ] [ ] [-] [_]. ---> [ ] [-] [_] [_].
                                        letraActual = i;
                                        break;
                                    }
                                }

                                // Comprobamos la respuesta
                                ComprobarRespuesta();

                                // Creamos el adaptador y lo seteamos al grid de la respuesta para que se vean los cambios hechos
                                // Re-enviamos el array con su valor real
                                recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                                // A new adapter is built on every tap so the upper grid redraws
                                // from the current user_submit_answer contents.
                                answerGridview.setAdapter(recyclerAnswersAdapter);
                                recyclerAnswersAdapter.notifyDataSetChanged();

                                // Esconder las letras escritas (o mejor dicho quitarlas de la lista para no volver a cogerlas, al ir a null ya no se pueden coger xD)
                                choicesLetters.set(position, "null");
                                // Creamos el adaptador y lo seteamos al grid de las letras para que se vean los cambios hechos
                                recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, context, gameActivity);
                                // Rebuilding the lower grid makes the letter just marked "null"
                                // render transparent with no click listener, so it cannot be
                                // picked twice.
                                choicesGridview.setAdapter(recyclerChoicesAdapter);
                                recyclerChoicesAdapter.notifyDataSetChanged();
                            }

                        } else {
                            ToastEsperar();
                        }
                    }

                });
            } else {
                //Quitamos el color de fondo
                holder.button.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public int getItemCount() {

            // Counts "null" and space entries too, so the grid always keeps its original number of
            // cells.
            return suggestSource.size();
        }


    }
}
