package com.cysavo.apps.adivinalarima;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GameActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener, MaxAdListener {
	private String mc_nivel;
	private int nivelActual;
	private String nombre_categoria;
	private int categoria;

	private String respuesta_nivel;
	private String correct_answer;
	private RecyclerAnswersAdapter recyclerAnswersAdapter;
	private RecyclerChoicesAdapter recyclerChoicesAdapter;
	public char[] answer;
	private char[] user_submit_answer;
	private int letraActual = 0;
	private final List<String> choicesLetters = new ArrayList<>();
	private RecyclerView answerGridview;
	private RecyclerView choicesGridview;
	private ImageView questionImage;
	private String[] alphabet_character;
	private String letra1;
	private String letra2;
	private String letra3;
	private List<Integer> posicion_letra_seleccionada = new ArrayList<>();
	private final List<Integer> spacePosition = new ArrayList<>();
	private Dialog dialogSinAnuncios;
	private Dialog dialogValorar;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private long mLastClickTime = 0;
	private int siguiente_categoria;
	private int numero_categorias;

	void IraNiveles() {
		Intent intent = new Intent(getApplicationContext(), LevelsActivity.class);
		intent.putExtra("categoria", siguiente_categoria);
		// Scene transition animations require API 21 or newer, so older devices start the activity
		// without options.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
			safedk_GameActivity_startActivity_9e0593fb207d3282288ca696188e02c0(this, intent, options.toBundle());
		} else {
			safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, intent);
		}
	}

	private void CargarNivel() {
		// A null answer or a single space is handled by CargarDatosNivel, and the method returns
		// so nothing below runs without an answer.
		if (respuesta_nivel == null || respuesta_nivel.equals(" ")) {
			CargarDatosNivel();
			return;
		}

		letraActual = 0;

		if (mc_nivel != null) {
			// Load the bundled image first, fall back to the remote copy if it is missing
			Glide.with(getApplicationContext()).asBitmap()
							.load("file:///android_asset/mcs/" + mc_nivel + ".webp")
							.dontAnimate()
							.format(DecodeFormat.PREFER_RGB_565)
							.listener(new RequestListener<Bitmap>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
									// The remote copy is posted to run after this failure callback
									// returns, instead of being started from inside it.
									Handler handler = new Handler();
									handler.postDelayed(() -> Glide.with(getApplicationContext()).asBitmap()
													.load("https://cdn.example/mcs/" + mc_nivel + ".jpeg")
													.dontAnimate()
													.format(DecodeFormat.PREFER_RGB_565)
													.transform(new RoundedCorners(25))
													.override(1324, 739)
													.into(questionImage), 1);
									// Returning false lets Glide go on with its normal failure
									// handling for the first request.
									return false;
								}

								@Override
								public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
									return false;
								}
							})
							.transform(new RoundedCorners(25))
							.override(1324, 739)
							.into(questionImage);
		}


		for (int i = 0; i < respuesta_nivel.length(); i++) {
			if (String.valueOf(respuesta_nivel.charAt(i)).equals(" ")) {

				// Maps each space to the index of the letter just before it in the space-free
				// answer. Subtracting the spaces already seen does this: for "A B C" the spaces at
				// 1 and 3 give 0 and 1.
				int c = i - spacePosition.size() - 1;
				spacePosition.add(c);
			}
		}

		// Spaces are stripped only after the scan above, because the scan needs the original
		// indices.
		respuesta_nivel = respuesta_nivel.replace(" ", "");
		correct_answer = respuesta_nivel;
		// Keeps only the text after the last "/". With no slash, lastIndexOf gives -1 and the
		// whole string is kept.
		correct_answer = correct_answer.substring(correct_answer.lastIndexOf("/") + 1);
		answer = correct_answer.toCharArray();
		posicion_letra_seleccionada = new ArrayList<>(answer.length);
		user_submit_answer = new char[answer.length];

		choicesLetters.clear();
		posicion_letra_seleccionada.clear();

		// Every answer letter becomes a choice tile, and each answer slot starts pointing at
		// choice 0.
		for (char c : answer) {
			choicesLetters.add(String.valueOf(c));
			posicion_letra_seleccionada.add(0);
		}


		// When the remove-letters hint was bought for this level, no decoy letters are added.
		boolean BorrarLetras = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_quitar_letras", false);
		if (!BorrarLetras) {
			Random random = new Random();
			// The three decoys are drawn independently, so they may repeat each other or match
			// answer letters.
			letra1 = alphabet_character[random.nextInt(alphabet_character.length)];
			random = new Random();
			letra2 = alphabet_character[random.nextInt(alphabet_character.length)];
			random = new Random();
			letra3 = alphabet_character[random.nextInt(alphabet_character.length)];
			choicesLetters.add(letra1);
			choicesLetters.add(letra2);
			choicesLetters.add(letra3);
		}
		// Shuffling after adding the decoys mixes them in with the real letters.
		Collections.shuffle(choicesLetters);

		recyclerAnswersAdapter = new RecyclerAnswersAdapter(answerFields(), this);
		recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, this, this);
		recyclerAnswersAdapter.notifyDataSetChanged();
		recyclerChoicesAdapter.notifyDataSetChanged();

		choicesGridview.setAdapter(recyclerChoicesAdapter);
		answerGridview.setAdapter(recyclerAnswersAdapter);
	}

	public void ComprobarPistas() {
		// Expects CargarNivel to have run already, so respuesta_nivel has no spaces and its length
		// equals answer.length. Each position i has its own hint key.
		for (int i = 0; i < respuesta_nivel.length(); i++) {
			boolean comprobar = preferences.getBoolean("pista_categoria" + categoria + "nivel" + nivelActual + "_" + i, false);
			if (comprobar) {
				char Charactertemp = String.valueOf(answer[i]).charAt(0);

				user_submit_answer[i] = Charactertemp;
				recyclerAnswersAdapter = new RecyclerAnswersAdapter(user_submit_answer, this);
				answerGridview.setAdapter(recyclerAnswersAdapter);
				recyclerAnswersAdapter.notifyDataSetChanged();

				// Searches from the end for a tile with the hinted letter. It blanks that tile in
				// place so the other tiles keep their positions, and records its index so the
				// letter can be given back.
				for (int j = choicesLetters.size() - 1; j >= 0; j--) {

					if (choicesLetters.get(j).equals(String.valueOf(user_submit_answer[i]))) {
						choicesLetters.remove(j);
						choicesLetters.add(j, " ");
						posicion_letra_seleccionada.set(i, j);
						break;
					} else {
						recyclerChoicesAdapter = new RecyclerChoicesAdapter(choicesLetters, this, this);
						recyclerChoicesAdapter.notifyDataSetChanged();
						choicesGridview.setAdapter(recyclerChoicesAdapter);
					}
				}

				// Moves the cursor to the first slot that does not yet hold a letter. If every
				// slot is filled, letraActual stays unchanged.
				for (int j = 0; j < user_submit_answer.length; j++) {
					if (!Character.isLetter(user_submit_answer[j])) {
						letraActual = j;
						break;
					}
				}
			}
		}
	}

	// Show blank character space answer
	private char[] answerFields()
	{
		// One blank per answer letter, so the answer grid starts empty and has the same length as
		// answer.
		char[] ans = new char[answer.length];
		for (int i = 0; i < answer.length; i++) {
			ans[i] = ' ';
		}
		return ans;
	}
	public void PopupValorar() {
		String url = "https://api.example/admin/json.php?mval=1";
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
		});

		dialogValorar = new Dialog(this);
		dialogValorar.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogValorar.setContentView(R.layout.popup_valorar);
		dialogValorar.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogValorar.setCancelable(false);

		TextView del = dialogValorar.findViewById(R.id.btn_si_quiero);
		TextView cancel = dialogValorar.findViewById(R.id.btn_no_quiero);

		del.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.blink));
		del.setOnClickListener(v -> {
			// A 250 ms debounce. mLastClickTime is shared by every button in this activity, so a
			// tap on one button also blocks the others briefly.
			if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			SoundPoolManager.Reproducir("clic_sonido");
			// Tries the store app's market scheme first and falls back to the web page when no
			// activity handles it.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, goToMarket);
			} catch (ActivityNotFoundException e) {
				Uri uri2 = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
				safedk_GameActivity_startActivity_0a7d7f5b7f80f4674fcd588fd8ea29d4(this, new Intent(Intent.ACTION_VIEW, uri2));
			}
			// The flag is saved whichever store intent was launched.
			editor.putBoolean("valorar", true).apply();

			String url1 = "https://api.example/admin/json.php?bval=1";
			AsyncHttpClient client1 = new AsyncHttpClient();

			client1.get(url1, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				}
			});
		});

		// The decline button appears only after 3000 ms. The dialog is not cancelable, so that
		// button is the only way back to the game, and it advances to the next level.
		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			cancel.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in));
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(v1 -> {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				SoundPoolManager.Reproducir("clic_sonido");
				dialogValorar.dismiss();
				SiguienteNivel(nivelActual + 1);
			});
		}, 3000);

		Window window = dialogValorar.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (dialogValorar != null && !dialogValorar.isShowing())
			dialogValorar.show();
	}

	public void CategoriaCompletada() {
		Dialog dialogCategoriaCompletada = new Dialog(this);
		dialogCategoriaCompletada.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogCategoriaCompletada.setContentView(R.layout.popup_categoria_completada);
		dialogCategoriaCompletada.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogCategoriaCompletada.setCancelable(false);

		String textoCategoria = getString(R.string.texto_categoria_completada);
		textoCategoria = textoCategoria.replace("###", nombre_categoria);

		TextView btn_siguiente_Categoria = dialogCategoriaCompletada.findViewById(R.id.btn_siguiente_categoria);
		TextView categoriaCompletada = dialogCategoriaCompletada.findViewById(R.id.texto_categoria_completada);
		categoriaCompletada.setText(textoCategoria);

		btn_siguiente_Categoria.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			SoundPoolManager.Reproducir("clic_sonido");
			// Categories wrap around, so numero_categorias is the last valid index. For example,
			// with numero_categorias = 5, finishing category 5 leads to category 0.
			if (categoria == numero_categorias)
				siguiente_categoria = 0;
			else
				siguiente_categoria = categoria + 1;
			// siguiente_categoria must be set before this call, because IraNiveles puts it in the
			// intent. The activity then closes itself.
			IraNiveles();
			finish();
		});

		Window window = dialogCategoriaCompletada.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (!dialogCategoriaCompletada.isShowing())
			dialogCategoriaCompletada.show();
	}

	public void PopupSinAnuncios() {

		String url = "https://api.example/admin/json.php?man=1";
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
		});

		dialogSinAnuncios = new Dialog(this);
		dialogSinAnuncios.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogSinAnuncios.setContentView(R.layout.popup_sin_anuncios);
		dialogSinAnuncios.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogSinAnuncios.setCancelable(false);

		TextView del = dialogSinAnuncios.findViewById(R.id.btn_si_quiero);
		TextView cancel = dialogSinAnuncios.findViewById(R.id.btn_no_quiero);

		del.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.blink));
		del.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			SoundPoolManager.Reproducir("clic_sonido");
			String url1 = "https://api.example/admin/json.php?ban=1";
			AsyncHttpClient client1 = new AsyncHttpClient();

			client1.get(url1, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				}
			});
			// A stored price is taken to mean the shop is already set up. Otherwise the shop is
			// initialised first, and the purchase starts 1000 ms later.
			String price = preferences.getString("precio_0", null);

			if (price != null) {
				ShopManager.lanzarCompra("pack_0", GameActivity.this);
			} else {

				ShopManager.Instanciar(getApplicationContext(), GameActivity.this);

				final Handler handler2 = new Handler();
				handler2.postDelayed(() -> ShopManager.lanzarCompra("pack_0", GameActivity.this), 1000);
			}
		});

		// The same delayed decline button is used here as in PopupValorar, and declining also
		// moves on to the next level.
		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			cancel.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in));
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(v1 -> {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				SoundPoolManager.Reproducir("clic_sonido");
				dialogSinAnuncios.dismiss();
				SiguienteNivel(nivelActual + 1);
			});
		}, 3000);

		Window window = dialogSinAnuncios.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (dialogSinAnuncios != null && !dialogSinAnuncios.isShowing())
			dialogSinAnuncios.show();
	}

}
