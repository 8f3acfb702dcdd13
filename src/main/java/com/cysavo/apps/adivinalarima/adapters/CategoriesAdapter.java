/*
 * Shows one card per category, each with a category image and a flag from app assets, falling back
 * to a remote copy when an asset fails to load. Each bind reads the category's level list from
 * Firebase Remote Config and saved progress from shared preferences, then fills in the count,
 * percentage and progress bar. Three later steps can each override that look: a completed state, a
 * locked or countdown state driven by a start-time key, and a sign-in lock for signed-out users.
 * Each of those steps also sets which screen a tap opens, so their order in onBindViewHolder
 * decides the final card.
 */
package com.cysavo.apps.adivinalarima.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.LevelsActivity;
import com.cysavo.apps.adivinalarima.LoginActivity;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.models.Categories;
import com.cysavo.apps.adivinalarima.models.Levels;
import com.safedk.android.utils.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.catViewholder> {

    /**
     * Category rows in adapter order; a row's index is also the number used in its Remote Config
     * keys and preference keys.
     */
    private final ArrayList<Categories> mList;
    /**
     * Hosting screen, used for scene-transition options and to stop countdowns once it is
     * destroyed.
     */
    private final Activity activity;

    public CategoriesAdapter(ArrayList<Categories> mList, Activity activity) {
        this.mList = mList;
        this.activity = activity;
    }

    /**
     * Time of the last accepted card tap, shared by every card, so two taps on any cards within
     * 250 ms open only one screen.
     */
    long mLastClickTime;

    @NonNull
    @Override
    public catViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated without attaching; RecyclerView attaches the card itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categorie, parent, false);
        return new catViewholder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull catViewholder holder, int position) {

        // Holders never go back to the recycle pool, so each holder's level list, click listeners
        // and running countdown stay tied to the position that bound them. A countdown from an
        // earlier bind of this holder stops here.
        holder.setIsRecyclable(false);
        if (holder.cuenta_atras != null) {
            holder.cuenta_atras.cancel();
        }

        // The category's image name builds both the asset path and the remote fallback path.
        final String imagen = mList.get(position).getCompeticion();

        // Glide loads the bundled asset first; a failed load takes the fallback in the listener
        // below.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(holder.adapterContext)
                .asBitmap()
                .load((Uri.parse("file:///android_asset/categorias/" + imagen + ".webp")))
                .dontAnimate();

        requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // The remote load is posted with a 1 ms delay, so it starts after the
                        // failed request's callback returns and not inside it.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> Glide.with(holder.adapterContext)
                                .asBitmap()
                                .load(Uri.parse("https://media.example/categorias/" + imagen + ".png"))
                                .dontAnimate()
                                .into(holder.imagen), 1);
                        // Returning false leaves Glide's own failure handling for the first
                        // request in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .sizeMultiplier(0.6f)
                .into(holder.imagen);

        final String bandera = mList.get(position).getBandera();

        // Same asset-then-remote pattern for the flag, cropped to a circle.
        requestBuilder = Glide.with(holder.adapterContext)
                .asBitmap()
                .load((Uri.parse("file:///android_asset/banderas/" + bandera + ".webp")))
                .dontAnimate()
                .circleCrop();

        requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        Handler handler = new Handler();
                        handler.postDelayed(() -> Glide.with(holder.adapterContext)
                                .asBitmap()
                                .load(Uri.parse("https://media.example/banderas/" + bandera + ".png"))
                                .dontAnimate()
                                .into(holder.imagen_bandera), 1);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .sizeMultiplier(0.6f)
                .into(holder.imagen_bandera);

        holder.nombre.setText(mList.get(position).getNombre());

        // Saves each category's name under its position, one key per card, on every bind.
        holder.editor.putString("nombre_categoria_" + holder.getBindingAdapterPosition(), mList.get(position).getNombre());
        holder.editor.apply();

        holder.root.setOnClickListener(v -> {

            // Debounce: a tap less than 250 ms after the last accepted one on any card is dropped.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SoundPoolManager.Reproducir("clic_sonido");

            Intent intent = new Intent(holder.adapterContext, LevelsActivity.class);
            // The screen that opens learns which category from this index, captured at bind time.
            intent.putExtra("categoria", position);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
                safedk_Context_startActivity(holder.adapterContext, intent, options.toBundle());
            } else {
                safedk_Context_startActivity(holder.adapterContext, intent);
            }

        });

        /*valores extraidos de Firebase Remote Config (niveles de cada categoria)*/
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The value is a JSON array of level objects; a missing key or unparsable text leaves the
        // level list empty, so the card is treated as unavailable below.
        String valores = mFirebaseRemoteConfig.getString("Levels" + position);

        try {
            JSONArray jsonarray = new JSONArray(valores);
            // Starts at index 1, so the first array element never becomes a level; an array of 11
            // elements yields 10 levels.
            for (int i = 1; i < (jsonarray.length()); i++) {
                Levels items_firebase = new Levels();
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                // Each field is read with getString, so a level missing any of the six keys throws
                // and ends the loop, keeping only the levels added before it.
                items_firebase.setAudio(jsonobject.getString("audio"));
                items_firebase.setCompeticion(jsonobject.getString("competicion"));
                items_firebase.setLogro(jsonobject.getString("logro"));
                items_firebase.setMc(jsonobject.getString("mc"));
                items_firebase.setRespuesta(jsonobject.getString("respuesta"));
                items_firebase.setVideo(jsonobject.getString("video"));
                holder.mLevelsList.add(items_firebase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Progress is a comma-separated list stored per position; its entry count is the number of
        // levels done, for example "0,1,2" gives 3.
        String valor_share_preferences = holder.preferences.getString(holder.adapterContext.getString(R.string.pref_progreso) + "_" + holder.getBindingAdapterPosition(), "");
        int niv = 0;
        if (!valor_share_preferences.equals("")) {
            assert valor_share_preferences != null;
            niv = valor_share_preferences.split(",").length;
        }

        int total_niveles = holder.mLevelsList.size();

        holder.txt_niveles.setText(niv + "/" + total_niveles);

        int parcial = 0;

        if (total_niveles > 0) {
            // Integer percentage, rounded down: 3 of 10 gives 30, 2 of 3 gives 66. The
            // total-of-zero guard avoids dividing by zero.
            parcial = (niv * 100) / total_niveles;
        }

        holder.porcentaje.setText(parcial + "%");

        holder.progreso_cat.setProgress(parcial);

        /*juego completo*/
        final boolean completo = total_niveles == niv;
        if (completo) {
            holder.root.setCardBackgroundColor(holder.adapterContext.getResources().getColor(R.color.bg_cat_done));
            holder.progreso_cat.setVisibility(View.GONE);
        }

        /*no disponible o proximamente*/
        String fecha_inicio = mFirebaseRemoteConfig.getString("Levels" + position + "count");

        // Locked look: grey card, padlock, upcoming-text area shown, counts hidden, and no click
        // action.
        if (total_niveles == 0 || !fecha_inicio.equals("")) {
            holder.root.setCardBackgroundColor(holder.adapterContext.getResources().getColor(R.color.gris_2));
            holder.porcentaje.setVisibility(View.GONE);
            holder.icono_candado.setVisibility(View.VISIBLE);
            holder.txt_niveles.setVisibility(View.GONE);
            holder.texto_prox.setVisibility(View.VISIBLE);
            holder.nombre.setTextColor(Color.parseColor("#ffffff"));
            holder.progreso_cat.setVisibility(View.GONE);

            holder.root.setOnClickListener(null);

            if (!fecha_inicio.equals("")) {

                Calendar calendario = Calendar.getInstance();

                //"dd-MM-yyyy HH:mm"
                DateFormat formateador = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                Date fecha = null;
                try {
                    fecha = formateador.parse(fecha_inicio);
                } catch (ParseException e) {
                    // A start time that doesn't match the pattern leaves fecha null, so the
                    // countdown below starts from 0 and opens the card at once.
                    e.printStackTrace();
                }

                long fecha_ms = 0;
                if (fecha != null) {
                    fecha_ms = fecha.getTime();
                }

                // Duration is the start time minus now, ticking each second; a start time already
                // past gives a non-positive duration, so the timer finishes almost at once and
                // onFinish unlocks the card.
                holder.cuenta_atras = new CountDownTimer(fecha_ms - calendario.getTimeInMillis(), 1000) {

                    @SuppressLint({"SetTextI18n", "DefaultLocale"})
                    public void onTick(long millisUntilFinished) {

                        // Once the screen is gone the countdown stops and lets go of its card.
                        if (activity.isDestroyed()) {
                            cancel();
                            return;
                        }

                        // Splits the remaining time into days, hours, minutes and seconds by
                        // subtracting each whole unit in turn. For example, 93,784,000 ms gives 1
                        // day, leaving 7,384,000 ms, then 2 hours, leaving 184,000 ms, then 3
                        // minutes, leaving 4,000 ms, which shows as "1d 2h 3m 4s".
                        long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        millisUntilFinished -= TimeUnit.DAYS.toMillis(days);

                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);

                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                        millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);

                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                        String countdown_text = "Disponible en: " + days + "d " + hours + "h " + minutes + "m " + seconds + "s";
                        holder.texto_prox.setText(countdown_text);

                    }

                    @SuppressLint("SetTextI18n")
                    public void onFinish() {

                        // A signed-out user still has to sign in for this card, as the bind
                        // decides below: the login look and click stay.
                        if (FirebaseAuth.getInstance().getCurrentUser() == null && position >= 1) {
                            holder.texto_prox.setText("Inicia sesión para poder jugar...");
                            return;
                        }

                        // Restores the unlocked look (the done one for a completed category) and
                        // reinstalls the debounced click listener.
                        holder.root.setCardBackgroundColor(holder.adapterContext.getResources().getColor(completo ? R.color.bg_cat_done : R.color.gris_1));
                        holder.porcentaje.setVisibility(View.VISIBLE);
                        holder.icono_candado.setVisibility(View.GONE);
                        holder.txt_niveles.setVisibility(View.VISIBLE);
                        holder.texto_prox.setVisibility(View.GONE);
                        holder.nombre.setTextColor(Color.parseColor("#000000"));
                        holder.progreso_cat.setVisibility(completo ? View.GONE : View.VISIBLE);

                        // Same 250 ms debounce as the bind-time listener, but the category index
                        // is read from the holder when tapped.
                        holder.root.setOnClickListener(v -> {

                            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            SoundPoolManager.Reproducir("clic_sonido");

                            Intent intent = new Intent(holder.adapterContext, LevelsActivity.class);
                            intent.putExtra("categoria", holder.getBindingAdapterPosition());

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
                                safedk_Context_startActivity(holder.adapterContext, intent, options.toBundle());
                            } else {
                                safedk_Context_startActivity(holder.adapterContext, intent);
                            }

                        });

                    }

                }.start();

            }

        }

        /*pantalla login*/
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Runs last, so for a signed-out user it replaces the look and click set above on every
        // card except the first, and tapping opens the sign-in screen instead of the levels.
        if (firebaseUser == null && position >= 1) {

            holder.root.setCardBackgroundColor(holder.adapterContext.getResources().getColor(R.color.gris_2));
            holder.porcentaje.setVisibility(View.GONE);
            holder.icono_candado.setVisibility(View.VISIBLE);
            holder.txt_niveles.setVisibility(View.GONE);
            holder.texto_prox.setVisibility(View.VISIBLE);
            holder.texto_prox.setText("Inicia sesión para poder jugar...");
            holder.nombre.setTextColor(Color.parseColor("#ffffff"));
            holder.progreso_cat.setVisibility(View.GONE);

            holder.root.setOnClickListener(v -> {

                Intent intent = new Intent(holder.adapterContext, LoginActivity.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
                    safedk_Context_startActivity(holder.adapterContext, intent, options.toBundle());
                } else {
                    safedk_Context_startActivity(holder.adapterContext, intent);
                }

            });

        }
    }

    /*lanza la actividad con opciones, registrando la llamada*/
    public static void safedk_Context_startActivity(Context context, Intent intent, Bundle bundle) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent, bundle);
    }

    /*lanza la actividad, registrando la llamada*/
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the card's views and its context, a preferences editor reused for the name writes,
     * and the level list that the bind fills from Remote Config.
     */
    static class catViewholder extends RecyclerView.ViewHolder {
        private final CardView root;
        private final ImageView imagen;
        private final ImageView imagen_bandera;
        private final TextView nombre;
        private final TextView txt_niveles;
        private final TextView porcentaje;
        private final ProgressBar progreso_cat;
        private final ImageView icono_candado;
        private final TextView texto_prox;

        /**
         * The card's own context, used for Glide, resources, preferences and starting screens.
         */
        private final Context adapterContext;

        private final SharedPreferences preferences;
        private final SharedPreferences.Editor editor;

        /**
         * Filled by onBindViewHolder; its size is the total level count shown on the card.
         */
        private final ArrayList<Levels> mLevelsList;

        // The countdown to the card's start time, if its bind started one.
        private CountDownTimer cuenta_atras;

        public catViewholder(@NonNull View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.rootLayout);
            imagen = itemView.findViewById(R.id.imgCategoria);
            imagen_bandera = itemView.findViewById(R.id.imgBandera);
            nombre = itemView.findViewById(R.id.txtCategoria);
            txt_niveles = itemView.findViewById(R.id.txtNiveles);
            porcentaje = itemView.findViewById(R.id.txtPorcentaje);
            progreso_cat = itemView.findViewById(R.id.progreso_categoria);
            icono_candado = itemView.findViewById(R.id.icono_candado);
            texto_prox = itemView.findViewById(R.id.txtProximamente);

            adapterContext = itemView.getContext();

            preferences = PreferenceManager.getDefaultSharedPreferences(adapterContext);
            editor = preferences.edit();

            mLevelsList = new ArrayList<>();
        }
    }
}
