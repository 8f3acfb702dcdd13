/*
 * Renders achievement cards from a list of Achievements items, adding each item's progress and
 * claimed state from the default SharedPreferences. For each row, onBindViewHolder fills the name,
 * icon, coin reward and progress. It then checks whether the item's key is in the comma-separated
 * claimed list, writes the answer into the shared "logro_reclamado" preference and reads it back
 * straight away. The "sinreclamar" preference picks the mode: when it is true, only rows still
 * below their goal stay visible. Otherwise only claimed rows stay, painted in the oro color. No
 * click handling is attached here.
 */
package com.cysavo.apps.adivinalarima.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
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
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.models.Achievements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AchievementsNoAdapter extends RecyclerView.Adapter<AchievementsNoAdapter.MyViewHolder> {

    /**
     * Stored by reference, not copied; getItemCount and every bind read it directly.
     */
    private final ArrayList<Achievements> mList;

    public AchievementsNoAdapter(ArrayList<Achievements> list) {
        mList = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Bind sets rows to GONE but never back to visible, so holders are kept out of reuse to
        // stop a collapsed row from showing up at another position.
        holder.setIsRecyclable(false);

        holder.txtNombre.setText(mList.get(position).getNombre());

        final String imagen_logro = mList.get(position).getIcono();
        Glide.with(holder.context)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/logrosyrangos/" + imagen_logro + ".webp"))
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Bitmap>() {
                    // On asset failure, the same name is retried as a remote PNG into the same
                    // ImageView. The retry is posted through the holder's Handler, so it starts
                    // after this callback returns rather than from inside it.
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
                        // Returning false lets Glide carry on with its own failure handling for
                        // the first request.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .sizeMultiplier(0.6f)
                .into(holder.imgLogro);

        // Every "0" character in dl_monedas is replaced by the reward, so a template such as "+0"
        // with a reward of 25 reads "+25".
        String monedas = holder.context.getString(R.string.dl_monedas).replace("0", String.valueOf(mList.get(position).getMonedas()));
        holder.txtMonedas.setText(monedas);

        // Progress is an int stored under the item's getClave() key, defaulting to 0. It is shown
        // as "progress/goal", for example "3/10".
        int progreso_num = holder.preferences.getInt(mList.get(position).getClave(), 0);
        String metas_txt = progreso_num + "/" + mList.get(position).getMeta();
        holder.txtMetas.setText(metas_txt);

        // Integer percentage, truncated: 3 of 10 gives 30 and 1 of 3 gives 33. With zero progress
        // the division is skipped and the bar stays at 0.
        int progreso_porcentaje = 0;
        if (progreso_num > 0)
            progreso_porcentaje = (progreso_num * 100) / mList.get(position).getMeta();
        holder.progreso.setProgress(progreso_porcentaje);

        // The scan runs only when a claimed list is stored. Without one, "logro_reclamado" is not
        // reset and keeps whatever value was last saved.
        final String logros_us = holder.preferences.getString(holder.context.getString(R.string.db_us_logros_reclamados), null);
        if (logros_us != null) {
            // Splits the stored string on commas and sets the flag when an entry equals getKey().
            // With "a,b", key "b" sets it and key "c" leaves it false.
            List<String> reclamados = Arrays.asList(holder.preferences.getString(holder.context.getString(R.string.db_us_logros_reclamados), "").split(","));
            ArrayList<String> logros = new ArrayList<>(reclamados);
            holder.editor.putBoolean("logro_reclamado", false);
            for (int i = 0; i < logros.size(); i++) {
                if (logros.get(i).equals(mList.get(position).getKey())) {
                    holder.editor.putBoolean("logro_reclamado", true);
                }
            }
        }
        // Saves the flag before the mode checks below read it back from preferences.
        holder.editor.apply();
        holder.editor.commit();

        // In "sinreclamar" mode, claimed rows and rows whose progress has reached the goal are
        // collapsed, leaving only unfinished achievements.
        if (holder.preferences.getBoolean("sinreclamar", false)) {
            if (holder.preferences.getBoolean("logro_reclamado", false)) {
                // Setting GONE together with zero-size layout params collapses the row so it takes
                // no space in the list.
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else if (progreso_num >= mList.get(position).getMeta()) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
        } else {

            // A claimed row is shown as done: the progress block is hidden, the card is painted
            // oro, and the claim button is replaced by the already-claimed label.
            if (holder.preferences.getBoolean("logro_reclamado", false)) {
                holder.porcentaje_progreso.setVisibility(View.GONE);
                holder.root.setCardBackgroundColor(holder.context.getResources().getColor(R.color.oro));
                holder.btn_reclamar.setVisibility(View.GONE);
                holder.btn_ya_reclamado.setVisibility(View.VISIBLE);
            } else {
                // Unclaimed rows collapse in this mode.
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
        // Returning the position gives every row its own view type.
        return position;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the item_achievement views plus the Context, default preferences, one Editor reused
     * by every bind of this holder, and a Handler.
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
            // The no-argument Handler binds to the looper of the thread that creates the holder.
            // It is used only to post the remote icon retry.
            handler = new Handler();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            editor = preferences.edit();
        }

    }

}
