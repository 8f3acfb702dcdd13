/*
 * Renders the same achievement cards as a claimable list. Bind fills the name, icon, reward and
 * progress, then sets the shared "logro_reclamado" preference by looking the item's key up in the
 * stored comma-separated claimed list. When "sinreclamar" is true, claimed rows and rows below
 * their goal collapse, and rows that have reached their goal become tappable claim cards. A tap
 * stores the key, adds the reward to the stored coin total and animates the caller's top_monedas
 * view. For a signed-in Firebase user, the tap also writes both values to the Realtime Database.
 * Otherwise only claimed rows show, painted oro.
 */
package com.cysavo.apps.adivinalarima.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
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
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.models.Achievements;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AchievementsYesAdapter extends RecyclerView.Adapter<AchievementsYesAdapter.MyViewHolder> {

    private final ArrayList<Achievements> mList;
    /**
     * Coin counter supplied by the caller; only the claim animation writes to it.
     */
    private final TextView top_monedas;
    /**
     * Time of the last accepted claim tap in elapsedRealtime milliseconds. It is one field for the
     * whole adapter, so the debounce window covers every row at once.
     */
    long mLastClickTime;

    public AchievementsYesAdapter(ArrayList<Achievements> list, TextView top_monedas) {
        mList = list;
        this.top_monedas = top_monedas;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Rows collapsed below are never made visible again on bind, so holders are kept out of
        // reuse.
        holder.setIsRecyclable(false);

        holder.txtNombre.setText(mList.get(position).getNombre());

        final String imagen_logro = mList.get(position).getIcono();

        // Tries the bundled webp asset first at 60% size. The listener falls back to a remote PNG
        // with the same name.
        Glide.with(holder.context)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/logrosyrangos/" + imagen_logro + ".webp"))
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Bitmap>() {
                    // The retry is posted through the holder's Handler, so it starts after this
                    // failure callback returns.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Fall back to the remote image when the bundled asset is missing
                        holder.handler.postDelayed(() -> {
                            Glide.with(holder.context)
                                    .asBitmap()
                                    .load(Uri.parse("https://cdn.example/logrosyrangos/" + imagen_logro + ".png"))
                                    .dontAnimate()
                                    .format(DecodeFormat.PREFER_RGB_565).sizeMultiplier(0.6f)
                                    .into(holder.imgLogro);
                        }, 1);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .sizeMultiplier(0.6f)
                .into(holder.imgLogro);

        // Every "0" in dl_monedas becomes the reward, for example "+0" with 25 gives "+25".
        String monedas = holder.context.getString(R.string.dl_monedas).replace("0", String.valueOf(mList.get(position).getMonedas()));
        holder.txtMonedas.setText(monedas);

        // Stored progress under getClave(), defaulting to 0, shown as "progress/goal".
        int progreso_num = holder.preferences.getInt(mList.get(position).getClave(), 0);
        String metas_txt = progreso_num + "/" + mList.get(position).getMeta();
        holder.txtMetas.setText(metas_txt);

        // Truncated percentage: 3 of 10 gives 30. Zero progress skips the division.
        int progreso_porcentaje = 0;
        if (progreso_num > 0)
            progreso_porcentaje = (progreso_num * 100) / mList.get(position).getMeta();
        holder.progreso.setProgress(progreso_porcentaje);

        // The flag is reset and then set to true when an entry of the comma-split claimed list
        // equals getKey(). With no stored list, it keeps its last saved value.
        final String logros_us = holder.preferences.getString(holder.context.getString(R.string.db_us_logros_reclamados), null);
        if (logros_us != null) {
            List<String> reclamados = Arrays.asList(holder.preferences.getString(holder.context.getString(R.string.db_us_logros_reclamados), "").split(","));
            ArrayList<String> logros = new ArrayList<>(reclamados);
            holder.editor.putBoolean("logro_reclamado", false);
            holder.editor.apply();
            for (int i = 0; i < logros.size(); i++) {
                if (logros.get(i).equals(mList.get(position).getKey())) {
                    holder.editor.putBoolean("logro_reclamado", true);
                    holder.editor.apply();
                }
            }
        }

        if (holder.preferences.getBoolean("sinreclamar", false)) {
            if (holder.preferences.getBoolean("logro_reclamado", false)) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else if (progreso_num >= mList.get(position).getMeta()) {
                // Goal reached but not yet claimed: the claim button is shown and the whole card
                // takes taps.
                holder.btn_reclamar.setVisibility(View.VISIBLE);
                holder.btn_reclamar.setBackgroundResource(R.drawable.bg_reclamar_on);
                holder.root.setOnClickListener(view -> {
                    // The sound plays before the debounce check, so taps that are then dropped
                    // still play it.
                    SoundPoolManager.Reproducir("sumar_monedas");
                    // Taps within 250 ms of the last accepted one are dropped. For example, taps
                    // at 1000 ms and 1200 ms run the claim once.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Restyles this card as claimed at once. notifyDataSetChanged rebinds every
                    // row on a later layout pass, after the key below has been stored, so the row
                    // then collapses as claimed.
                    holder.porcentaje_progreso.setVisibility(View.GONE);
                    holder.root.setCardBackgroundColor(holder.context.getResources().getColor(R.color.oro));
                    holder.btn_reclamar.setVisibility(View.GONE);
                    holder.btn_ya_reclamado.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();

                    // Reads the claimed list and coin total at tap time. The new total is the
                    // stored coins plus the reward, for example 100 + 25 = 125.
                    final String logros_us1 = holder.preferences.getString(holder.context.getString(R.string.db_us_logros_reclamados), null);
                    int monedas_us = holder.preferences.getInt(holder.context.getString(R.string.db_us_monedas), 0);
                    int monedas_sumadas = monedas_us + mList.get(position).getMonedas();

                    // Appends the key after a comma, or stores it alone when no list exists yet.
                    // "a" plus "b" gives "a,b", the format that bind splits on commas.
                    if (logros_us1 != null) {
                        holder.editor.putString(holder.context.getString(R.string.db_us_logros_reclamados), logros_us1 + "," + mList.get(position).getKey());
                    } else {
                        holder.editor.putString(holder.context.getString(R.string.db_us_logros_reclamados), mList.get(position).getKey());
                    }
                    holder.editor.putInt(holder.context.getString(R.string.db_us_monedas), monedas_sumadas);
                    holder.editor.apply();

                    // Counts top_monedas up from the old total to the new one over 2000 ms, for
                    // example from 100 to 125, writing each animated int.
                    ValueAnimator animacion = ValueAnimator.ofInt(monedas_us, monedas_sumadas);
                    animacion.setDuration(2000);
                    animacion.addUpdateListener(valueAnimator -> top_monedas.setText(String.valueOf(valueAnimator.getAnimatedValue())));
                    animacion.start();

                    // Only a signed-in user gets a remote copy. The whole claimed list goes under
                    // db_ac_achievements/uid, and the new total goes under
                    // db_us_users/uid/db_us_monedas; each overwrites the previous value.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        final String logros_us2 = holder.preferences.getString(holder.context.getString(R.string.db_us_logros_reclamados), "");
                        FirebaseDatabase.getInstance().getReference(holder.context.getString(R.string.db_ac_achievements) + "/" + user.getUid()).setValue(logros_us2);
                        FirebaseDatabase.getInstance().getReference(holder.context.getString(R.string.db_us_users) + "/" + user.getUid() + "/" + holder.context.getString(R.string.db_us_monedas)).setValue(monedas_sumadas);

                        // Sends a GET with recl=1 to the game server. Both callbacks are empty, so
                        // its result and any failure are ignored.
                        new AsyncHttpClient().get("https://game.example/admin/json.php?recl=1", new AsyncHttpResponseHandler() {
                            @Override
                            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable e) {
                            }

                            @Override
                            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                            }
                        });
                    }
                });
            } else {
                // Unclaimed rows below their goal collapse in this mode.
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
        } else {

            // Outside "sinreclamar", claimed rows show as done and the rest collapse. No click
            // handler is attached on this path.
            if (holder.preferences.getBoolean("logro_reclamado", false)) {
                holder.porcentaje_progreso.setVisibility(View.GONE);
                holder.root.setCardBackgroundColor(holder.context.getResources().getColor(R.color.oro));
                holder.btn_reclamar.setVisibility(View.GONE);
                holder.btn_ya_reclamado.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type.
        return position;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the card's views, the Context, the default preferences, one Editor shared by bind and
     * the claim handler, and the Handler used for the icon retry.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imgLogro;
        private final TextView txtMonedas;
        private final TextView txtNombre;
        private final TextView txtMetas;
        private final ProgressBar progreso;
        private final TextView btn_reclamar;
        private final LinearLayout porcentaje_progreso;
        private final TextView btn_ya_reclamado;
        private final Context context;
        private final CardView root;
        private final SharedPreferences preferences;
        private final Handler handler;
        private final SharedPreferences.Editor editor;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgLogro = itemView.findViewById(R.id.imagen_logro);
            root = itemView.findViewById(R.id.rootLayout);
            txtNombre = itemView.findViewById(R.id.nombre_logro);
            txtMonedas = itemView.findViewById(R.id.txt_monedas_logro);
            txtMetas = itemView.findViewById(R.id.meta_logro);
            progreso = itemView.findViewById(R.id.progreso_logro);
            btn_reclamar = itemView.findViewById(R.id.btn_reclamar);
            porcentaje_progreso = itemView.findViewById(R.id.porcentaje_progreso);
            btn_ya_reclamado = itemView.findViewById(R.id.btn_ya_reclamado);
            context = itemView.getContext();
            handler = new Handler();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            editor = preferences.edit();
        }
    }
}
