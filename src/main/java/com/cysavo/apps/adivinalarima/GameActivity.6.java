package com.cysavo.apps.adivinalarima;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {
    private SharedPreferences preferences;

    private int categoria, nivelActual;
    private MediaPlayer audioRimaCompletado;

    private boolean poder_pulsar = false;

    private ConstraintLayout cl_juego, cl_completado;
    private LinearLayout cl_casa, cl_perfil, cl_flecha, cl_flecha_completado, btn_perfil, btn_settings, nc_multiplicar_monedas;
    private ImageView nc_img_vinilo, nc_btn_play, nc_btn_pause;
    private GifImageView nc_gif_vinilo;
    /**
     * Shared by every button on this screen. A tap on any button blocks taps on all the others for
     * the next 250 ms, not just repeat taps on the same one.
     */
    private long mLastClickTime = 0;
    private String audio_nivel, respuesta_nivel, mc_nivel, video_nivel, logro, OriginalAnswer;
    private int coronas_ganadas;
    private ProfileDialog profileDialog;
    private FragmentManager manager;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private Fragment prev;

    private SharedPreferences.Editor editor;

    /**
     * Swaps the game layout for the "level completed" layout and wires every control on it. Level
     * data comes from Firebase Remote Config as a JSON array. nivelActual is used directly as the
     * array index.
     */
    public void NivelYaCompletado() {
        poder_pulsar = true;
        cl_juego.setVisibility(View.GONE);
        cl_completado.setVisibility(View.VISIBLE);

        boolean streamer = preferences.getBoolean("streamer", false);

        String categoria1 = FirebaseRemoteConfig.getInstance().getString("Levels" + categoria);

        try {
            JSONObject nivel;
            // Streamer mode reads "StreamersLevels" + categoria instead of "Levels" + categoria.
            // For example, categoria 2 and nivelActual 5 read element 5 of "StreamersLevels2".
            if(streamer) {
                JSONArray json1 = new JSONArray(FirebaseRemoteConfig.getInstance().getString("StreamersLevels" + categoria));
                nivel = json1.getJSONObject(nivelActual);
            } else {
                JSONArray json2 = new JSONArray(categoria1);
                nivel = json2.getJSONObject(nivelActual);
            }

            // getString throws when a key is missing. The later fields are then not assigned here
            // and keep whatever they held before.
            audio_nivel = nivel.getString("audio");
            respuesta_nivel = nivel.getString("respuesta");
            mc_nivel = nivel.getString("mc");
            logro = nivel.getString("logro");
            video_nivel = nivel.getString("video");

            OriginalAnswer = respuesta_nivel;

        } catch (JSONException e) {
            // Parse errors are only logged, and the rest of the screen is still built.
            e.printStackTrace();
        }

        ImageView imagen_nivel = (ImageView) findViewById(R.id.nc_imagen_nivel);
        // Loads the level image from the bundled assets first, scaled to 600x335 with 20 px
        // rounded corners. PREFER_RGB_565 uses 2 bytes per pixel instead of 4, so a 600x335 bitmap
        // takes about 402,000 bytes rather than 804,000.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load("file:///android_asset/mcs/" + mc_nivel + ".webp")
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Not bundled in the assets: fall back to the remote image
                        Handler mHandler = new Handler();
                        // The asset is missing, so the same image is requested from the remote
                        // host as .jpeg, with the same size, corners and format. The request is
                        // posted to a Handler rather than started here, because Glide does not
                        // allow starting a load from inside a RequestListener callback.
                        mHandler.postDelayed(() -> Glide.with(getApplicationContext())
                                .asBitmap()
                                .load("https://cdn.example/mcs/" + mc_nivel + ".jpeg")
                                .format(DecodeFormat.PREFER_RGB_565)
                                .dontAnimate()
                                .transform(new RoundedCorners(20))
                                .override(600, 335)
                                .into(imagen_nivel), 1);
                        // Returning false leaves the failure to Glide's default handling for this
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the bitmap into the view itself.
                        return false;
                    }
                })
                .transform(new RoundedCorners(20))
                .override(600, 335)
                .into(imagen_nivel);

        // The play button only gets its listener once the player is prepared, so it cannot start a
        // player that is still loading.
        try {
            audioRimaCompletado = new MediaPlayer();
            audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioRimaCompletado.setDataSource(audio_nivel);
            audioRimaCompletado.prepareAsync();
            // prepareAsync returns at once, and the prepared callback is posted to this thread's
            // looper, so a listener set right after it still receives the callback.
            audioRimaCompletado.setOnPreparedListener(mp -> nc_btn_play.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                audioRimaCompletado.start();
                nc_img_vinilo.setVisibility(View.GONE);
                nc_gif_vinilo.setVisibility(View.VISIBLE);
                nc_btn_play.setVisibility(View.GONE);
                nc_btn_pause.setVisibility(View.VISIBLE);
                // The pause listener is set again on every play tap, replacing the previous one,
                // so only one is ever active.
                nc_btn_pause.setOnClickListener(v1 -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    // pause() is only valid while the player is started, so it is guarded by
                    // isPlaying.
                    if (audioRimaCompletado.isPlaying()) {
                        audioRimaCompletado.pause();
                    }
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                });
            }));
            // On a load error a toast is shown, and the player is released and rebuilt from the
            // same audio_nivel source.
            audioRimaCompletado.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(this, "Ha ocurrido un error al cargar el audio de la rima...", Toast.LENGTH_SHORT).show();
                releaseAudioRimaCompletado();
                audioRimaCompletado = new MediaPlayer();
                audioRimaCompletado.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    audioRimaCompletado.setDataSource(audio_nivel);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                audioRimaCompletado.prepareAsync();
                return false;
            });
            // Restores the still vinyl and the play button when the rhyme ends.
            audioRimaCompletado.setOnCompletionListener(mp -> {
                nc_img_vinilo.setVisibility(View.VISIBLE);
                nc_gif_vinilo.setVisibility(View.GONE);
                nc_btn_play.setVisibility(View.VISIBLE);
                nc_btn_pause.setVisibility(View.GONE);
            });
        } catch(Exception e){
            // Any setup failure, such as an IOException from setDataSource, is only logged.
            e.printStackTrace();
        }

        TextView respuesta_correcta = (TextView) findViewById(R.id.nc_respuesta_correcta);
        respuesta_correcta.setText(OriginalAnswer);

        LinearLayout play_rima = findViewById(R.id.nc_rima_completa);
        play_rima.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SoundPoolManager.Reproducir("clic_sonido");

            // Pauses the rhyme and resets the vinyl controls before leaving for the video, so the
            // audio does not keep running behind it.
            if (audioRimaCompletado != null) {
                if (audioRimaCompletado.isPlaying()) {
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                    audioRimaCompletado.pause();
                }
            }
            String yt_video = video_nivel.replace("https://youtu.be/", "");
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + yt_video));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(video_nivel));
            // Tries the vnd.youtube: scheme first. If no activity handles it, the full video URL
            // is opened instead.
            try {
                safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, appIntent);
            } catch (ActivityNotFoundException ex) {
                safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, webIntent);
            }
        });

        ImageView corona_1 = (ImageView) findViewById(R.id.corona_1);
        ImageView corona_2 = (ImageView) findViewById(R.id.corona_2);
        ImageView corona_3 = (ImageView) findViewById(R.id.corona_3);
        ImageView corona_4 = (ImageView) findViewById(R.id.corona_4);
        ImageView corona_5 = (ImageView) findViewById(R.id.corona_5);
        ImageView corona_6 = (ImageView) findViewById(R.id.corona_6);

        // Lights the first n crowns and turns the rest off. For example, 4 lights crowns 1 to 4
        // and turns off 5 and 6. A value outside 1 to 6, including 0, changes none of the images.
        switch (coronas_ganadas) {
            case 6:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona);
                corona_5.setImageResource(R.drawable.ic_corona);
                corona_6.setImageResource(R.drawable.ic_corona);
                break;
            case 5:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona);
                corona_5.setImageResource(R.drawable.ic_corona);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 4:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 3:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona);
                corona_4.setImageResource(R.drawable.ic_corona_off);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 2:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona);
                corona_3.setImageResource(R.drawable.ic_corona_off);
                corona_4.setImageResource(R.drawable.ic_corona_off);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
            case 1:
                corona_1.setImageResource(R.drawable.ic_corona);
                corona_2.setImageResource(R.drawable.ic_corona_off);
                corona_3.setImageResource(R.drawable.ic_corona_off);
                corona_4.setImageResource(R.drawable.ic_corona_off);
                corona_5.setImageResource(R.drawable.ic_corona_off);
                corona_6.setImageResource(R.drawable.ic_corona_off);
                break;
        }

        cl_flecha.setVisibility(View.GONE);
        cl_flecha_completado.setVisibility(View.VISIBLE);
        // Releases the player before finishing so the rhyme does not keep playing after the screen
        // closes.
        cl_flecha_completado.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            releaseAudioRimaCompletado();
            finish();
        });

        btn_settings.setVisibility(View.GONE);
        btn_perfil.setVisibility(View.GONE);
        cl_perfil.setVisibility(View.VISIBLE);
        cl_perfil.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            if (audioRimaCompletado != null) {
                if (audioRimaCompletado.isPlaying()) {
                    nc_img_vinilo.setVisibility(View.VISIBLE);
                    nc_gif_vinilo.setVisibility(View.GONE);
                    nc_btn_play.setVisibility(View.VISIBLE);
                    nc_btn_pause.setVisibility(View.GONE);
                    audioRimaCompletado.pause();
                }
            }
            // The isAdded check stops a second tap from showing the same dialog fragment again,
            // which the FragmentManager rejects with an exception.
            if (!profileDialog.isAdded()) profileDialog.show(manager, "ProfileDialog");
        });
        // Removes the dialog by its tag. commitAllowingStateLoss lets the removal go through even
        // after the activity state has been saved, where a plain commit throws.
        profileDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ProfileDialog");
            if (prev != null) manager.beginTransaction().remove(prev).commitAllowingStateLoss();
        });

        cl_casa.setVisibility(View.VISIBLE);
        cl_casa.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // Releases the audio before going home so the old player does not outlive this screen.
            releaseAudioRimaCompletado();
            Intent intent = new Intent(GameActivity.this, MainActivity.class);
            // The scene transition is only used on API 21 and up, where
            // makeSceneTransitionAnimation exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(GameActivity.this);
                safedk_GameActivity_startActivity_9e0593fb207d3282288ca696188e02c0(GameActivity.this, intent, options.toBundle());
            } else {
                safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(GameActivity.this, intent);
            }
            // Finishes this activity so it does not stay below the home screen in the back stack.
            finish();
        });

        TextView nc_nivel_completado = (TextView) findViewById(R.id.nc_nivel_completado);
        // Replaces the "###" placeholder in the string resource with the level number. For
        // example, nivelActual 7 puts "7" in its place.
        nc_nivel_completado.setText(getString(R.string.jg_nivel_completado).replace("###", String.valueOf(nivelActual)));

        nc_multiplicar_monedas.setVisibility(View.GONE);

        ImageView img_rango1 = (ImageView) findViewById(R.id.img_rango_1);
        TextView txt_rango1 = (TextView) findViewById(R.id.txt_rango_1);
        ImageView img_rango2 = (ImageView) findViewById(R.id.img_rango_2);
        TextView txt_rango2 = (TextView) findViewById(R.id.txt_rango_2);
        TextView txt_niveles = (TextView) findViewById(R.id.txt_niveles);
        ProgressBar rango_progreso = (ProgressBar) findViewById(R.id.rango_progreso);

        // The rank and progress widgets are hidden on this screen.
        img_rango1.setVisibility(View.GONE);
        img_rango2.setVisibility(View.GONE);
        txt_rango1.setVisibility(View.GONE);
        txt_rango2.setVisibility(View.GONE);
        txt_niveles.setVisibility(View.GONE);
        rango_progreso.setVisibility(View.GONE);

        TextView btn_siguiente_nivel = (TextView) findViewById(R.id.btn_siguiente_nivel);

        btn_siguiente_nivel.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SoundPoolManager.Reproducir("clic_sonido");
            // Releases the audio and resets the vinyl controls before loading the next level, so
            // the previous rhyme does not carry over.
            releaseAudioRimaCompletado();
            nc_img_vinilo.setVisibility(View.VISIBLE);
            nc_gif_vinilo.setVisibility(View.GONE);
            nc_btn_play.setVisibility(View.VISIBLE);
            nc_btn_pause.setVisibility(View.GONE);
            SiguienteNivel(nivelActual + 1);
        });

        ConstraintLayout off_dislike = findViewById(R.id.off_dislike);
        ConstraintLayout on_dislike = findViewById(R.id.on_dislike);

        LinearLayout btn_like = findViewById(R.id.btn_like);
        LinearLayout btn_dislike = findViewById(R.id.btn_dislike);
        TextView texto_gracias = findViewById(R.id.texto_gracias);

        // The rating key is per category and level. For example, categoria 3 and nivelActual 12
        // give "nivel_valorado_3_12". Once it is set, like and dislike stay hidden on later visits
        // to this level.
        boolean nivel_ya_valorado = preferences.getBoolean("nivel_valorado_" + categoria + "_" + nivelActual, false);

        if(nivel_ya_valorado){
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);
        } else {
            btn_like.setVisibility(View.VISIBLE);
            btn_dislike.setVisibility(View.VISIBLE);
            texto_gracias.setVisibility(View.GONE);
        }

        btn_like.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The level is marked as rated before the request is sent. Both response handlers are
            // empty, so the flag stays set whatever the request returns.
            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();

            SoundPoolManager.Reproducir("clic_sonido");
            btn_like.setVisibility(View.GONE);
            btn_dislike.setVisibility(View.GONE);
            texto_gracias.setVisibility(View.VISIBLE);

            // The query value is the same "<categoria>_<nivelActual>" pair used in the preference
            // key.
            String url_like = "https://api.example/admin/json.php?opil=" + categoria + "_" + nivelActual;
            AsyncHttpClient client_like = new AsyncHttpClient();
            client_like.get(url_like, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        });

        btn_dislike.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1/4 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // A dislike marks the level as rated at once, even if no reason is picked afterwards.
            // Only the reason taps below send a request.
            editor.putBoolean("nivel_valorado_" + categoria + "_" + nivelActual, true);
            editor.apply();

            SoundPoolManager.Reproducir("clic_sonido");
            off_dislike.setVisibility(View.GONE);
            on_dislike.setVisibility(View.VISIBLE);

            TextView error_respuesta = findViewById(R.id.error_respuesta);
            TextView error_audio = findViewById(R.id.error_audio);
            TextView rima_repetida = findViewById(R.id.rima_repetida);
            TextView no_me_gusta = findViewById(R.id.no_me_gusta);

            // Each reason returns to the thank-you state and sends the level pair as opid and the
            // reason name as opidv.
            error_respuesta.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_error_respuesta = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_respuesta";
                AsyncHttpClient client_error_respuesta = new AsyncHttpClient();
                client_error_respuesta.get(url_error_respuesta, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
            // Same flow as the wrong-answer reason, with opidv set to "error_audio".
            error_audio.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_error_audio = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=error_audio";
                AsyncHttpClient client_error_audio = new AsyncHttpClient();
                client_error_audio.get(url_error_audio, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
            // Same flow, with opidv set to "rima_repetida".
            rima_repetida.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_rima_repetida = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=rima_repetida";
                AsyncHttpClient client_rima_repetida = new AsyncHttpClient();
                client_rima_repetida.get(url_rima_repetida, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
            // Same flow, with opidv set to "no_me_gusta".
            no_me_gusta.setOnClickListener(v1 -> {
                // Preventing multiple clicks, using threshold of 1/4 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                SoundPoolManager.Reproducir("clic_sonido");
                on_dislike.setVisibility(View.GONE);
                off_dislike.setVisibility(View.VISIBLE);
                btn_like.setVisibility(View.GONE);
                btn_dislike.setVisibility(View.GONE);
                texto_gracias.setVisibility(View.VISIBLE);

                String url_no_me_gusta = "https://api.example/admin/json.php?opid=" + categoria + "_" + nivelActual + "&opidv=no_me_gusta";
                AsyncHttpClient client_no_me_gusta = new AsyncHttpClient();
                client_no_me_gusta.get(url_no_me_gusta, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            });
        });
    }

}
