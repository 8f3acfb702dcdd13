/*
 * Shows a list of Ranking entries as rows and opens a full-screen profile popup when a row is
 * tapped. onBindViewHolder reads the "rk" preference to choose which crown count to print and
 * whether to hide the coin reward. It loads the avatar, flag and rank images from bundled assets,
 * falling back to a remote PNG, and marks the first three positions with a trophy and a coin
 * reward read from Firebase Remote Config. A tap passes a shared 250 ms debounce into VerPerfil,
 * which builds the dialog, hides the own-account controls and leaves the stat fields to the static
 * DatosPerfil.
 */
package com.cysavo.apps.adivinalarima.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.functions.Rank;
import com.cysavo.apps.adivinalarima.models.Ranking;

import java.util.ArrayList;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.MyViewHolder> {

    /**
     * Rows are read from this list by adapter position; the constructor keeps the list it is
     * given, not a copy, so the row count follows its size.
     */
    private final ArrayList<Ranking> mList;
    /**
     * Time of the last accepted row tap, in SystemClock.elapsedRealtime milliseconds; there is one
     * value for the whole adapter, so taps on different rows share the same debounce window.
     */
    private long mLastClickTime = 0;

    public RankingAdapter(ArrayList<Ranking> list) {
        mList = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params of item_ranking are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking, parent, false);
        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // The holder is kept out of reuse, so the visibility changes made below for the top three
        // rows and for the coin layout never carry over to another position.
        holder.setIsRecyclable(false);

        //Nombre de usuario
        String nombre = mList.get(position).getNombre();
        // The name goes through Html.fromHtml, so markup inside it is rendered as styled text
        // instead of shown literally.
        holder.nombre.setText(Html.fromHtml(nombre));

        int coronasActuales = 0;
        int coronasAnteriores = 0;
        int coronasGlobales = 0;

        // Only the count that matches the "rk" value is read and the other two stay 0; if the key
        // is missing, the default "" matches none of them, so every row prints "Coronas: 0".
        if (holder.preferences.getString("rk", "").equals("actual"))
            coronasActuales = mList.get(position).getCoronasActuales();

        if (holder.preferences.getString("rk", "").equals("anterior"))
            coronasAnteriores = mList.get(position).getCoronasAnteriores();

        if (holder.preferences.getString("rk", "").equals("global"))
            coronasGlobales = mList.get(position).getCoronasGlobales();

        //Coronas
        int coronas = coronasActuales;

        // coronas starts as the current-month count and is replaced when rk is "anterior" or
        // "global"; for example, rk "anterior" with 12 previous crowns prints "Coronas: 12".
        if (holder.preferences.getString("rk","").equals("anterior") )
            coronas = coronasAnteriores;

        if (holder.preferences.getString("rk","").equals("global") )
            coronas = coronasGlobales;

        holder.coronas.setText("Coronas: "+ coronas);


        //Imagen de perfil de usuario desde Url
        final String avatar = mList.get(position).getImagen();
        // The avatar is first loaded from the app's assets as avatares/<imagen>.webp and cropped
        // to a circle.
        Glide.with(holder.context)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/avatares/" + avatar + ".webp"))
                .dontAnimate()
                .circleCrop()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // When the asset is missing, the remote PNG with the same name is loaded
                        // into the same ImageView. Posting it through a Handler starts that load
                        // after this callback has returned, because Glide does not allow a new
                        // load to start from inside a request listener. The fallback image is not
                        // circle-cropped.
                        new Handler().postDelayed(() -> Glide.with(holder.context)
                                .asBitmap()
                                .load(Uri.parse("https://assets.example/avatares/" + avatar + ".png"))
                                .dontAnimate()
                                .into(holder.imagen),1);

                        // Returning false lets Glide continue with its normal failure handling for
                        // the first request.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false leaves Glide to put the bitmap into the view as usual.
                        return false;
                    }
                })
                .into(holder.imagen);


        //Imagen de la Bandera desde Url
        final String bandera = mList.get(position).getBandera();
        // The flag uses the same asset-then-remote scheme as the avatar, under banderas/.
        Glide.with(holder.context)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/banderas/" + bandera + ".webp"))
                .dontAnimate()
                .circleCrop()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        new Handler().postDelayed(() -> Glide.with(holder.context)
                                .asBitmap()
                                .load(Uri.parse("https://assets.example/banderas/" + bandera + ".png"))
                                .dontAnimate()
                                .into(holder.bandera),1);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.bandera);


        //Imagen del rango
        final String rango = Rank.getRango(mList.get(position).getNiveles_completados());
        // The rank name comes from Rank.getRango applied to the completed levels; unlike the
        // avatar and flag, this image is not circle-cropped.
        Glide.with(holder.context)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/logrosyrangos/" + rango + ".webp"))
                .dontAnimate()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        new Handler().postDelayed(() -> Glide.with(holder.context)
                                .asBitmap()
                                .load(Uri.parse("https://assets.example/logrosyrangos/" + rango + ".png"))
                                .dontAnimate()
                                .into(holder.rango),1);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.rango);


        //Posición en el ranking
        holder.posicion.setText("#"+ (position + 1));

        // Positions are zero-based, so position 0 is shown as "#1". For the first three rows the
        // number is hidden and replaced by a gold, silver or bronze cup, plus the coin reward read
        // from the Remote Config keys rk_oro, rk_plata and rk_bronce.
        if ((position + 1 ) == 1) {
            holder.posicion.setVisibility(View.INVISIBLE);
            holder.trofeo.setImageResource(R.drawable.ic_copa_oro);
            holder.trofeo_posicion.setVisibility(View.VISIBLE);
            holder.monedas_posicion.setText(String.valueOf(FirebaseRemoteConfig.getInstance().getLong("rk_oro")));
        }

        if ((position + 1 ) == 2) {
            holder.posicion.setVisibility(View.INVISIBLE);
            holder.trofeo.setImageResource(R.drawable.ic_copa_plata);
            holder.trofeo_posicion.setVisibility(View.VISIBLE);
            holder.monedas_posicion.setText(String.valueOf(FirebaseRemoteConfig.getInstance().getLong("rk_plata")));
        }

        if ((position + 1 ) == 3) {
            holder.posicion.setVisibility(View.INVISIBLE);
            holder.trofeo.setImageResource(R.drawable.ic_copa_bronce);
            holder.trofeo_posicion.setVisibility(View.VISIBLE);
            holder.monedas_posicion.setText(String.valueOf(FirebaseRemoteConfig.getInstance().getLong("rk_bronce")));
        }


        // Here the default is "global", so when no "rk" is stored the coin reward layout is
        // hidden. In the global ranking no row shows a reward, including the top three.
        if (holder.preferences.getString("rk","global").equals("global")) {
            holder.layout_monedas.setVisibility(View.GONE);
        }


        // The click sound plays on every tap, but the profile opens only if at least 250 ms have
        // passed since the last accepted tap; taps at 1000 ms and 1200 ms open one popup, since
        // 200 < 250.
        holder.btn_root.setOnClickListener(v -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            // position is the value captured when this row was bound.
            VerPerfil(position, holder.context, mList);
        });
    }


    /**
     * Builds the profile popup for the player at pos in listaRanking; ctx must be able to host a
     * Dialog, and the row's view context is what gets passed in.
     */
    private void VerPerfil(final int pos, final Context ctx, final ArrayList<Ranking> listaRanking) {

        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.popup_profile);

        final TextView txt_perfil = dialog.findViewById(R.id.txt_perfil);
        // The title is the posicion string followed by the one-based rank; for example, pos 4
        // appends "5".
        txt_perfil.setText(ctx.getString(R.string.posicion)+ (pos+1));

        //Ocultamos botón Editar Perfil
        final LinearLayout btn_editar_perfil = dialog.findViewById(R.id.btn_editar_perfil);
        // The editing, session and email controls of the shared popup_profile layout are hidden,
        // because this popup shows another player's profile.
        btn_editar_perfil.setVisibility(View.GONE);

        //Ocultamos botón Cerrar Sesión y Layout Iniciar Sesión
        final TextView cerrar_sesion = dialog.findViewById(R.id.cerrar_sesion);
        final LinearLayout ly_iniciar_sesion = dialog.findViewById(R.id.ly_iniciar_sesion);
        final LinearLayout btn_iniciar_sesion = dialog.findViewById(R.id.btn_iniciar_sesion);

        cerrar_sesion.setVisibility(View.GONE);
        ly_iniciar_sesion.setVisibility(View.GONE);
        btn_iniciar_sesion.setVisibility(View.GONE);

        //Ocultamos Email
        final TextView email = dialog.findViewById(R.id.email_usuario);
        email.setVisibility(View.GONE);

        //Monedas del usuario
        final int monedas = listaRanking.get(pos).getMonedas();
        TextView tv_monedas = dialog.findViewById(R.id.monedas_usuario);
        // When the player has zero or negative coins, the layout's default text stays in place.
        if (monedas > 0) tv_monedas.setText(String.valueOf(monedas));

        //Desactivamos botón More en el apartado de monedas
        ImageView icon_more = dialog.findViewById(R.id.icon_more);
        // With icon_more removed, the coin count gets wrap-content size and a right margin of 40
        // px to keep its spacing.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins (0,0,40,0);
        tv_monedas.setLayoutParams(params1);

        icon_more.setVisibility(View.GONE);

        // The remaining stats are filled before the window is sized and shown.
        DatosPerfil(dialog, pos, ctx, listaRanking);

        //Botón cerrar
        final LinearLayout botonCerrar = dialog.findViewById(R.id.btn_close);
        botonCerrar.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            // Each tap builds a new Dialog, so dismissing it leaves nothing to reuse.
            dialog.dismiss();
        });

        final ConstraintLayout view = dialog.findViewById(R.id.rootLayout);
        // setPadding takes pixels, so this adds 10 px on each side.
        view.setPadding(10,10,10,10);

        Window window = dialog.getWindow();
        // The window is sized to match its parent and flagged fullscreen, which hides the status
        // bar while the popup is open; this is done after setContentView and before show.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.show();
    }


    /**
     * Fills the profile fields shared by every profile popup (crowns, avatar, name, flag, rank,
     * level and time stats, install date and podium) from the player at pos. ProfileDialog uses it
     * for the own player.
     */
    public static void DatosPerfil(final Dialog dialog, final int pos, final Context ctx, final ArrayList<Ranking> listaRanking) {
        //Coronas globales
        final int coronas_globales = listaRanking.get(pos).getCoronasGlobales();
        TextView tv_coronas = dialog.findViewById(R.id.coronas_usuario);
        // Total crowns are written as they are, even when the value is 0.
        tv_coronas.setText(String.valueOf(coronas_globales));

        //Imagen de perfil de usuario
        String fotoPerfil = listaRanking.get(pos).getImagen();
        // A null or empty image name falls back to avatar av_1.
        if (fotoPerfil == null || fotoPerfil.equals("")) fotoPerfil = "av_1";

        //Imagen de perfil de usuario desde Url
        final ImageView imagen_perfil = dialog.findViewById(R.id.imagen_perfil);
        // The name is copied into a final local so the fallback lambda can capture it.
        final String finalFotoPerfil = fotoPerfil;
        Glide.with(ctx)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/avatares/" + fotoPerfil + ".webp"))
                .dontAnimate()
                .circleCrop()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // This is the same deferred remote-PNG fallback as in onBindViewHolder,
                        // aimed at the popup's ImageView.
                        new Handler().postDelayed(() -> Glide.with(ctx)
                                .asBitmap()
                                .load(Uri.parse("https://assets.example/avatares/" + finalFotoPerfil + ".png"))
                                .dontAnimate()
                                .into(imagen_perfil),1);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imagen_perfil);


        //Nombre de usuario
        String nombre = listaRanking.get(pos).getNombre();
        TextView tv_nombre = dialog.findViewById(R.id.nombre_perfil);
        // Unlike the row, the popup sets the name as plain text, without Html.fromHtml.
        tv_nombre.setText(nombre);


        //Imagen de la Bandera desde Url
        final String bandera = listaRanking.get(pos).getBandera();
        final ImageView bandera_usuario = dialog.findViewById(R.id.bandera_usuario);
        Glide.with(ctx)
                .asBitmap()
                .load(Uri.parse("file:///android_asset/banderas/" + bandera + ".webp"))
                .dontAnimate()
                .circleCrop()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        new Handler().postDelayed(() -> Glide.with(ctx)
                                .asBitmap()
                                .load(Uri.parse("https://assets.example/banderas/" + bandera + ".png"))
                                .dontAnimate()
                                .into(bandera_usuario),1);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(bandera_usuario);


        //Rangos
        final int niveles_completados = listaRanking.get(pos).getNiveles_completados();
        final ImageView rango_usuario = dialog.findViewById(R.id.rango_usuario);
        // A player with no completed levels gets no rank image, so the layout's default image
        // remains.
        if (niveles_completados > 0) {
            Glide.with(ctx)
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/logrosyrangos/" + Rank.getRango(niveles_completados) + ".webp"))
                    .dontAnimate()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                            new Handler().postDelayed(() -> Glide.with(ctx)
                                    .asBitmap()
                                    .load(Uri.parse("https://assets.example/logrosyrangos/" + Rank.getRango(niveles_completados) + ".png"))
                                    .dontAnimate()
                                    .into(rango_usuario),1);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(rango_usuario);
        }


        //Niveles completados
        final TextView niveles_ok = dialog.findViewById(R.id.niveles_completados);
        // Each of these counters is written only when it is positive, so a zero leaves whatever
        // the layout already shows.
        if (niveles_completados > 0) {
            niveles_ok.setText(String.valueOf(niveles_completados));
        }

        //Niveles Sin Pistas
        final int niveles_sinPistas = listaRanking.get(pos).getNivelesSinPistas();
        final TextView n_sinPistas = dialog.findViewById(R.id.n_sinpistas);
        if (niveles_sinPistas > 0) {
            n_sinPistas.setText(String.valueOf(niveles_sinPistas));
        }

        //Niveles Con Pistas
        final int niveles_conPistas = listaRanking.get(pos).getNivelesConPistas();
        final TextView n_conPistas = dialog.findViewById(R.id.n_conpistas);
        if (niveles_conPistas > 0) {
            n_conPistas.setText(String.valueOf(niveles_conPistas));
        }

        //Coronas Totales
        final TextView n_coronas = dialog.findViewById(R.id.n_coronas);
        if (coronas_globales > 0) {
            n_coronas.setText(String.valueOf(coronas_globales));
        }

        //Coronas Mes anterior
        final int coronas_mesantes = listaRanking.get(pos).getCoronasAnteriores();
        final TextView n_coronas_mesantes = dialog.findViewById(R.id.n_coronas_mesantes);
        if (coronas_mesantes > 0) {
            n_coronas_mesantes.setText(String.valueOf(coronas_mesantes));
        }

        //Coronas Este Mes
        final int coronas_estemes = listaRanking.get(pos).getCoronasActuales();
        final TextView n_coronas_estemes = dialog.findViewById(R.id.n_coronas_estemes);
        if (coronas_estemes > 0) {
            n_coronas_estemes.setText(String.valueOf(coronas_estemes));
        }

        //Tiempo Medio por Pantalla
        int segundos_totales = listaRanking.get(pos).getSegundos();
        final TextView n_tiempomedio = dialog.findViewById(R.id.n_tiempomedio);
        // The average seconds per level uses integer division, and the guard keeps the divisor
        // from being zero; 250 seconds over 10 levels gives 25. Every '0' character in the
        // dp_segundos string is replaced by that number.
        if (segundos_totales > 0 && niveles_completados > 0) {
            int tiempo_medio = segundos_totales/niveles_completados;
            n_tiempomedio.setText(ctx.getString(R.string.dp_segundos).replace("0",String.valueOf(tiempo_medio)));
        }

        //Fecha de instalación
        String fecha_instalacion = listaRanking.get(pos).getFecha();
        final TextView n_instalacion = dialog.findViewById(R.id.n_instalacion);
        // The install date string is shown as stored, with no formatting.
        n_instalacion.setText(fecha_instalacion);

        //Podio Oro
        final int podioOro = listaRanking.get(pos).getPodioOro();
        //Podio Plata
        final int podioPlata = listaRanking.get(pos).getPodioPlata();
        //Podio Bronce
        final int podioBronce = listaRanking.get(pos).getPodioBronce();

        final TextView podio_1 = dialog.findViewById(R.id.podio_1);
        final TextView podio_2 = dialog.findViewById(R.id.podio_2);
        final TextView podio_3 = dialog.findViewById(R.id.podio_3);

        // The podium counts are always written, zeros included.
        podio_1.setText(String.valueOf(podioOro));
        podio_2.setText(String.valueOf(podioPlata));
        podio_3.setText(String.valueOf(podioBronce));
    }


    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView never hands a
        // row a holder that was created for another position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply the positions.
        return position;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * Looks up each row view once and keeps the row's context and default SharedPreferences, which
     * onBindViewHolder reads for the "rk" setting.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView nombre, coronas, posicion;
        private final ImageView imagen, bandera, rango, trofeo;
        private final TextView monedas_posicion;
        private final LinearLayout layout_monedas, trofeo_posicion;
        private final CardView btn_root;

        private final Context context;
        private final SharedPreferences preferences;

        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            nombre = itemView.findViewById(R.id.nombre);
            coronas = itemView.findViewById(R.id.coronas);
            imagen = itemView.findViewById(R.id.imgRanking);
            bandera = itemView.findViewById(R.id.bandera);
            rango = itemView.findViewById(R.id.rango);

            posicion = itemView.findViewById(R.id.posicion);
            trofeo = itemView.findViewById(R.id.trofeo);
            trofeo_posicion = itemView.findViewById(R.id.trofeo_posicion);
            monedas_posicion = itemView.findViewById(R.id.monedas_posicion);

            layout_monedas = itemView.findViewById(R.id.layout_monedas);
            // btn_root is the CardView with id rootLayout, so the whole row acts as the tap
            // target.
            btn_root = itemView.findViewById(R.id.rootLayout);
        }
    }
}
