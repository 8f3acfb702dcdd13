package com.cysavo.apps.adivinalarima;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The game screen also receives AppLovin MAX ad view, rewarded and load callbacks through the
 * three listener interfaces.
 */
public class GameActivity extends AppCompatActivity implements
        MaxAdViewAdListener,
        MaxRewardedAdListener,
        MaxAdListener {

    private SharedPreferences preferences;
    private char[] user_submit_answer;
    private String respuesta_nivel;
    private int nivelActual;
    private int letraActual = 0;
    private boolean pista, poder_pulsar = false, incorrecto_tiempo = false;
    private final List<String> choicesLetters = new ArrayList<>();
    private List<Integer> posicion_letra_seleccionada = new ArrayList<>();
    private final List<Integer> spacePosition = new ArrayList<>();
    private RecyclerChoicesAdapter recyclerChoicesAdapter;
    private RecyclerAnswersAdapter recyclerAnswersAdapter;
    private RecyclerView choicesGridview, answerGridview;
    private LinearLayout btn_borrar;
    private int ancho_alto, categoria;
    private long mLastClickTime = 0;

	/**
	 * Both holders look up R.id.choiceItem, so each item layout needs a Button with that id.
	 */
	public static class ChoicesAdapterHolder extends RecyclerView.ViewHolder {
        Button button;
        public ChoicesAdapterHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.choiceItem);
        }
    }

    public static class AnswersAdapterHolder extends RecyclerView.ViewHolder {
        Button button;
        public AnswersAdapterHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.choiceItem);
        }
    }

    /**
     * There is one cell per character of answerCharacter, word gaps included, as getItemCount
     * returns its length.
     */
    public class RecyclerAnswersAdapter extends RecyclerView.Adapter<AnswersAdapterHolder> {
        private final LayoutInflater mInflater;
        private final char[] answerCharacter;
        private final Context context;

        public RecyclerAnswersAdapter(char[] answerCharacter, Context context) {
            this.answerCharacter = answerCharacter;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public AnswersAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.item_letra_abajo, parent, false);
            return new AnswersAdapterHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AnswersAdapterHolder holder, int position) {
			// A fresh params object per bind means margins from an earlier binding of a recycled
			// view are not reused when a branch applies it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Sizes come from the full default display width in pixels, not from the
            // RecyclerView's own width.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            int longitud = respuesta_nivel.length();

            // Box size and margins depend on how many words (separated by spaces) the answer has,
            // so that each word fits on its own row and the rows are centred.
            if (spacePosition.size() == 0) {
                // Each cell takes ancho_alto + 10 px (5 px margin on both sides), so n cells fill
                // widthPixels - 40. Answers under 7 letters are still sized as 7 long. At 1080 px,
                // 5 letters give 1040 / 7 - 10 = 138 px and 10 letters give 94 px.
                int anchura = Math.round(outMetrics.widthPixels);

                if (respuesta_nivel.length() >= 7) {
                    ancho_alto = Math.round(anchura - 40) / respuesta_nivel.length() - 10;
                } else {
                    ancho_alto = Math.round(anchura - 40) / 7 - 10;
                }
                params.setMargins(5, 5, 5, 5);
                holder.button.setLayoutParams(params);
                holder.button.setMinimumHeight(ancho_alto);
                holder.button.setMinimumWidth(ancho_alto);
                holder.button.setHeight(ancho_alto);
                holder.button.setWidth(ancho_alto);
            }

            if (spacePosition.size() == 1) {
                // posicionActual is the first word plus its gap cell, and posicionRestante is the
                // second word. "GATOS NEGRO" gives 6 and 5.
                int posicionActual = spacePosition.get(0) + 1;
                int posicionRestante = longitud - posicionActual;

                // Short two-word answers use one size for eight cells and are not centred. Only
                // the gap cell gets an extra box width of right margin.
                if (longitud <= 7) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / 8 - 10;
                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);

                    if (spacePosition.get(0) == position) {
                        params.setMargins(5, 5, 10 + ancho_alto, 5);
                        holder.button.setLayoutParams(params);
                    }
                } else {
                    // The longer of the two rows sets the box size, with a 7-cell floor.
                    if (posicionActual >= posicionRestante) {
                        int anchura = Math.round(outMetrics.widthPixels);
                        if (posicionActual >= 7) {
                            ancho_alto = Math.round(anchura - 40) / posicionActual - 10;
                        } else {
                            ancho_alto = Math.round(anchura - 40) / 7 - 10;
                        }

                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);
                        int resta = (ancho_alto + 10) * posicionActual;
                        // MARGEN is half the width left over after posicionActual cells of
                        // ancho_alto + 10, plus the usual 5 px. For "GATOS NEGRO" at 1080 px the
                        // box is 138, the row is 6 × 148 = 888, and MARGEN is (1040 - 888) / 2 + 5
                        // = 81.
                        int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                        MARGEN = MARGEN + 5;
                        if (position == 0) {
                            params.setMargins(MARGEN, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                        }
                        if (spacePosition.get(0) == position) {
                            params.setMargins(5, 5, MARGEN, 5);
                            holder.button.setLayoutParams(params);
                        }
                    } else {
                        if (posicionRestante >= 7) {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / posicionRestante - 10;
                        } else {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / 7 - 10;
                        }

                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                        holder.button.setMinimumHeight(ancho_alto);
                        holder.button.setMinimumWidth(ancho_alto);
                        holder.button.setHeight(ancho_alto);
                        holder.button.setWidth(ancho_alto);

                        int anchura = Math.round(outMetrics.widthPixels);
                        int resta = (ancho_alto + 10) * posicionRestante;
                        int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                        MARGEN = MARGEN + 5;
                        if (position == 0) {
                            params.setMargins(MARGEN, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                        }
                        if (spacePosition.get(0) == position) {
                            params.setMargins(5, 5, MARGEN, 5);
                            holder.button.setLayoutParams(params);
                        }
                    }
                }

                // This runs exactly when the else branch above ran, that is, when the second word
                // is longer than the first word plus its gap. Its margins overwrite the ones set
                // there. So the first row is centred over its own posicionActual cells, at the box
                // size taken from the second word.
                if (longitud > 7) {
                    if (posicionRestante > posicionActual) {
                        int anchura = Math.round(outMetrics.widthPixels);
                        int resta = (ancho_alto + 10) * posicionActual;
                        int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                        MARGEN = MARGEN + 5;

                        if (spacePosition.get(0) == position) {
                            params.setMargins(5, 5, MARGEN, 5);
                            holder.button.setLayoutParams(params);
                        }
                        if (position == 0) {
                            params.setMargins(MARGEN, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                        }
                    }
                }
            }

            if (spacePosition.size() == 2) {
                // posicionActual counts the first word plus its gap, posicionCentral the second
                // word plus its gap, and posicionFinal the last word. For "SOL DE MAYO" (gaps at 3
                // and 6) they are 4, 3 and 4, with posicionSuma 8 and suma2 8.
                int posicionActual = spacePosition.get(0) + 1;
                int posicionCentral = spacePosition.get(1) + 1 - posicionActual;
                int posicionFinal = longitud - (spacePosition.get(1) + 1);
                int posicionResta = posicionCentral + posicionFinal;
                int posicionSuma = posicionResta + 1;

                // The first word plus its gap outweighs the rest plus one, so it sets the size.
                // Unlike the one-word and one-gap cases there is no 7-cell floor here.
                if (posicionActual > posicionSuma) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionActual - 10;

                    int resta = (ancho_alto + 10) * posicionSuma;
                    int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                    MARGEN = MARGEN + 5;

                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);

                    if (spacePosition.get(0) + 1 == position) {
                        params.setMargins(MARGEN, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (spacePosition.get(1) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (respuesta_nivel.length() == position) {
                        params.setMargins(5, 5, MARGEN, 5);
                        holder.button.setLayoutParams(params);
                    }
                }


                // Here the first row and the remaining words take the same width. Only the second
                // gap gets an extra box width of right margin, and nothing is centred.
                if (posicionActual == posicionSuma) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionActual - 10;
                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (spacePosition.get(0) + 1 == position) {
                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (spacePosition.get(1) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }
                    if (respuesta_nivel.length() == position) {
                        params.setMargins(5, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }
                }

                // These checks are separate ifs, not alternatives to the two above. Whichever
                // matches last overwrites ancho_alto and the margins. suma is the index just past
                // the second gap, and suma2 is one more.
                int suma = posicionCentral + posicionActual;
                int suma2 = suma + 1;
                if (suma2 > posicionFinal) {
                    if (posicionActual < posicionSuma) {
                        // For "SOL DE MAYO" at 1080 px wide, this branch sizes boxes for 8 cells:
                        // 1040 / 8 - 10 = 120 px. The first gap then gets an extra box width of
                        // right margin.
                        if (suma2 <= posicionSuma) {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / suma2 - 10;

                            params.setMargins(5, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                            holder.button.setMinimumHeight(ancho_alto);
                            holder.button.setMinimumWidth(ancho_alto);
                            holder.button.setHeight(ancho_alto);
                            holder.button.setWidth(ancho_alto);

                            if (spacePosition.get(0) == position) {
                                params.setMargins(5, 5, ancho_alto + 10, 5);
                                holder.button.setLayoutParams(params);
                            }

                        }

                        // The second and third words together set the size. MARGEN centres the
                        // first word over posicionActual cells: it goes left of cell 0 and right
                        // of the first gap.
                        if (suma2 > posicionSuma) {
                            int anchura = Math.round(outMetrics.widthPixels);
                            ancho_alto = Math.round(anchura - 40) / posicionSuma - 10;
                            int resta = (ancho_alto + 10) * posicionActual;
                            int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                            MARGEN = MARGEN + 5;

                            params.setMargins(5, 5, 5, 5);
                            holder.button.setLayoutParams(params);
                            holder.button.setMinimumHeight(ancho_alto);
                            holder.button.setMinimumWidth(ancho_alto);
                            holder.button.setHeight(ancho_alto);
                            holder.button.setWidth(ancho_alto);

                            if (spacePosition.get(0) == position) {
                                params.setMargins(5, 5, MARGEN, 5);
                                holder.button.setLayoutParams(params);
                            }
                            if (spacePosition.get(1) == position) {
                                params.setMargins(5, 5, ancho_alto + 10, 5);
                                holder.button.setLayoutParams(params);
                            }
                            if (position == 0) {
                                params.setMargins(MARGEN, 5, 5, 5);
                                holder.button.setLayoutParams(params);
                            }
                        }
                    }
                }

                // The last word is the widest row, so it sets the size. MARGEN centres the first
                // two words (suma2 cells): it goes left of cell 0 and right of the second gap.
                if (suma2 < posicionFinal) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionFinal - 10;
                    int resta = (ancho_alto + 10) * suma2;
                    int MARGEN = (Math.round(anchura - 40) - resta) / 2;
                    MARGEN = MARGEN + 5;

                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);
                    if (position == 0) {
                        params.setMargins(MARGEN, 5, 5, 5);
                        holder.button.setLayoutParams(params);
                    }

                    if (spacePosition.get(0) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }

                    if (spacePosition.get(1) == position) {
                        params.setMargins(5, 5, MARGEN, 5);
                        holder.button.setLayoutParams(params);
                    }


                }

                if (suma2 == posicionFinal) {
                    int anchura = Math.round(outMetrics.widthPixels);
                    ancho_alto = Math.round(anchura - 40) / posicionFinal - 10;

                    params.setMargins(5, 5, 5, 5);
                    holder.button.setLayoutParams(params);
                    holder.button.setMinimumHeight(ancho_alto);
                    holder.button.setMinimumWidth(ancho_alto);
                    holder.button.setHeight(ancho_alto);
                    holder.button.setWidth(ancho_alto);

                    if (spacePosition.get(0) == position) {
                        params.setMargins(5, 5, ancho_alto + 10, 5);
                        holder.button.setLayoutParams(params);
                    }
                }
            }


            // This is reached for any number of gaps. With three or more, no sizing branch ran, so
            // ancho_alto keeps the previous binding's value and the button keeps its inflated
            // layout params.
            holder.button.setPadding(0, 0, 0, 0);
            holder.button.setBackgroundResource(R.drawable.bg_letra_arriba);

            // Letters revealed by a hint are shown in green and cannot be removed.
            pista = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + position, false);

            // pista is a field, rewritten on every bind and inside the clear loop. Hint flags are
            // stored per cell, under a key built from categoria, nivelActual and the cell index.
            if (pista) {
                holder.button.setOnClickListener(null);
                holder.button.setTextColor(getResources().getColor(R.color.green));
            } else {
                holder.button.setTextColor(getResources().getColor(R.color.white));
            }

            holder.button.setTypeface(Typeface.DEFAULT_BOLD);
            holder.button.setAllCaps(true);
            holder.button.setGravity(Gravity.CENTER);
            // Text is half the box size in raw pixels, for example 69 px for a 138 px box.
            // ancho_alto is a field, so this uses whatever the sizing above last stored.
            int fontSize = ancho_alto / 2;
            holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            holder.button.setText(String.valueOf(answerCharacter[position]));


            // Clears every entered letter that was not revealed by a hint.
            btn_borrar.setOnClickListener(view -> {
                // Taps within 250 ms of the last accepted one are ignored. elapsedRealtime is
                // monotonic, so wall-clock changes do not affect this. The listener is replaced on
                // every bind, so the one in effect captures the most recently bound holder.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                incorrecto_tiempo = false;

                // Edits are allowed only while poder_pulsar is set; otherwise the wait message is
                // shown.
                if (poder_pulsar) {
                    for (int i = 0; i < respuesta_nivel.length(); i++) {
                        pista = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + i, false);

                        if (!pista) {
                            if (Character.isLetter(answerCharacter[i])) {
                                // The letter goes back to the choice slot it came from, as
                                // recorded in posicion_letra_seleccionada. The cell is then marked
                                // empty with a space.
                                choicesLetters.set(posicion_letra_seleccionada.get(i), String.valueOf(answerCharacter[i]));
                                notifyItemRemoved(i);
                                notifyItemRangeChanged(i, getItemCount());

                                holder.button.setText("");
                                letraActual = i;
                                user_submit_answer[letraActual] = " ".charAt(0);

                                choicesGridview.setAdapter(recyclerChoicesAdapter);
                                recyclerChoicesAdapter.notifyDataSetChanged();

                                // A new adapter over user_submit_answer makes every cell rebind
                                // and also updates the recyclerAnswersAdapter field.
                                recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                                answerGridview.setAdapter(recyclerAnswersAdapter);
                                recyclerAnswersAdapter.notifyDataSetChanged();

                                // letraActual ends at the first cell not holding a letter, which
                                // is the next one to fill.
                                for (int z = 0; z < user_submit_answer.length; z++) {
                                    if (!Character.isLetter(user_submit_answer[z])) {
                                        letraActual = z;
                                        break;
                                    }
                                }

                            }
                        }
                    }
                } else {
                    ToastEsperar();
                }

            });

            if(pista){
                holder.button.setOnClickListener(null);
            } else{
                // Tapping an entered letter returns it to the choices.
                holder.button.setOnClickListener(view -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (poder_pulsar) {
                                incorrecto_tiempo = false;

                                letraActual = position;
                                // Only a cell that shows text and is not a word gap reacts. Unlike
                                // the clear button, this tap is not debounced.
                                if (holder.button.getText().toString().trim().length() > 0) {
                                    if (!String.valueOf(answerCharacter[position]).equals(" ")) {

                                        choicesLetters.set(posicion_letra_seleccionada.get(position), String.valueOf(answerCharacter[position]));
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, getItemCount());

                                        choicesGridview.setAdapter(recyclerChoicesAdapter);
                                        recyclerChoicesAdapter.notifyDataSetChanged();

                                        holder.button.setText(" ");

                                        letraActual = position;
                                        user_submit_answer[letraActual] = " ".charAt(0);

                                        // As in the clear loop, letraActual moves to the first
                                        // cell that does not hold a letter.
                                        for (int cont = 0; cont < user_submit_answer.length; cont++) {
                                            if (!Character.isLetter(user_submit_answer[cont])) {
                                                letraActual = cont;
                                                break;
                                            }
                                        }

                                        recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, context);
                                        answerGridview.setAdapter(recyclerAnswersAdapter);
                                        recyclerAnswersAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                ToastEsperar();
                            }
                });
            }

            // This is checked after the hint and white colours, so red overrides both. It repeats
            // on every rebind until a clear or a tap sets incorrecto_tiempo back to false.
            if (incorrecto_tiempo) {
                holder.button.setTextColor(getResources().getColor(R.color.red));
                holder.button.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            }

        }

        @Override
        public int getItemCount() {
            return answerCharacter.length;
        }
	}
}
