/*
 * Feeds an avatar picker in which each cell shows one avatar, loaded from app assets with a remote
 * fallback. Tapping a cell loads the same avatar into the profile image view passed in from
 * outside and stores its name under the "nueva_foto" preference. It then marks only that index as
 * selected in hashMapSelected and redraws every cell, so the checkmark moves to the tapped avatar.
 * hashMapSelected is indexed like avatares and is filled with false for each avatar when the
 * adapter is built.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;

import java.util.HashMap;
import java.util.List;

public class EditProfileAdapter extends BaseAdapter {

    private final Context context;

    public List<String> avatares;
    /**
     * Selection flag per avatar index; at most one entry is true after a tap.
     */
    public HashMap<Integer, Boolean> hashMapSelected;

    /**
     * Profile image outside the grid that previews the chosen avatar.
     */
    private final ImageView img_avatar;

    public EditProfileAdapter(Context context, List<String> avatares, ImageView img_avatar) {

        this.img_avatar = img_avatar;
        this.context = context;

        hashMapSelected = new HashMap<>();
        this.avatares = avatares;

        for (int i = 0; i < this.avatares.size(); i++) {
            hashMapSelected.put(i, false);
        }

    }

    @Override
    public int getCount() {
        return avatares.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Clears every other index and sets the given one. For example, with 4 avatars and posicion 2
     * the map becomes {0: false, 1: false, 2: true, 3: false}.
     */
    public void makeAllUnselect(int posicion) {
        for (int i = 0; i < this.avatares.size(); i++) {
            if (i != posicion)
                hashMapSelected.put(i, false);
        }
        hashMapSelected.put(posicion, true);
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the recycled cell when one is given and inflates a new one otherwise; listeners
        // and images are set again below on every call.
        if (view == null) {
            assert inflater != null;
            view = inflater.inflate(R.layout.item_avatar, viewGroup, false);
        }

        final String imagen = "file:///android_asset/avatares/" + (this.avatares.get(i)) + ".webp";

        final ImageView imagen_de_perfil = view.findViewById(R.id.imagen_de_perfil);

        RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
                .asBitmap()
                .load((Uri.parse(imagen)))
                .dontAnimate();

        requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // On an asset failure, a remote copy is posted so it starts after this
                        // callback returns; false keeps Glide's normal failure handling.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> Glide.with(context)
                                .asBitmap()
                                .load(Uri.parse("https://media.example/avatares/" + (avatares.get(i)) + ".png"))
                                .dontAnimate()
                                .into(imagen_de_perfil), 1);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imagen_de_perfil);

        view.setOnClickListener(v -> {

            SoundPoolManager.Reproducir("clic_sonido");

            // Loads the tapped avatar into the outside profile image with the same
            // asset-then-remote fallback.
            RequestBuilder<Bitmap> avatarRequest = Glide.with(context)
                    .asBitmap()
                    .load((Uri.parse(imagen)))
                    .dontAnimate();

            avatarRequest.listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                            Handler handler = new Handler();
                            handler.postDelayed(() -> Glide.with(context)
                                    .asBitmap()
                                    .load(Uri.parse("https://media.example/avatares/" + (avatares.get(i)) + ".png"))
                                    .dontAnimate()
                                    .into(img_avatar), 1);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(img_avatar);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("nueva_foto", avatares.get(i)); /*avatar seleccionado*/
            editor.apply();

            makeAllUnselect(i);
            // Redraws all cells so each one re-reads hashMapSelected and shows or hides its
            // checkmark.
            notifyDataSetChanged();

        });

        LinearLayout imagen_ok = view.findViewById(R.id.imagen_ok);

        // Set on every call so a reused cell never keeps a checkmark from its previous avatar; an
        // index with no map entry reads as null and shows none.
        if (Boolean.TRUE.equals(hashMapSelected.get(i))){
            imagen_ok.setVisibility(View.VISIBLE);
        } else {
            imagen_ok.setVisibility(View.GONE);
        }

        return view;
    }
}
