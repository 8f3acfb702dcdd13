/*
 * Shows the category menu screen. onCreate makes the window fullscreen and opens
 * SinInternetActivity when there is no network, then binds views and dialogs in getInit and wires
 * debounced buttons that open the ranking, profile, shop and settings dialogs. The category list
 * is parsed from the "Categories" Remote Config JSON into a vertical RecyclerView, and a special
 * category card is filled in when the "active" flag is true. Crown and coin counts come from
 * default SharedPreferences and are re-read in onResume and when the shop dialog closes. The same
 * preferences decide whether the banner ad is loaded.
 */
package com.cysavo.apps.adivinalarima;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.adapters.CategoriesAdapter;
import com.cysavo.apps.adivinalarima.dialogs.ConfigDialog;
import com.cysavo.apps.adivinalarima.dialogs.ProfileDialog;
import com.cysavo.apps.adivinalarima.dialogs.RankingDialog;
import com.cysavo.apps.adivinalarima.dialogs.ShopDialog;
import com.cysavo.apps.adivinalarima.models.Categories;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MaxAdViewAdListener{
  /**
   * Minimum gap in milliseconds between accepted taps. All five buttons share mLastClickTime, so a
   * tap on any button within 250 ms of an accepted tap on another is also dropped.
   */
  private static final long CLICK_TIME_INTERVAL = 250;
  /**
   * Starts at 0 and elapsedRealtime counts from boot, so the first tap passes.
   */
  private long mLastClickTime = 0;
  /**
   * Looked up in getInit whether or not ads are enabled; only createBannerAd registers the
   * listener and starts loading.
   */
  private MaxAdView adViewBanner;
  private SharedPreferences preferences;
  private ArrayList<Categories> mCategoriesList;
  private RecyclerView recyclerView;

  private TextView txtCoronas;
  private TextView txtMonedas;
  private LinearLayout btn_monedas;
  private LinearLayout btn_ranking;
  private ShopDialog shopDialog;
  /**
   * Holds whichever dialog fragment a close listener last found by tag; all four close listeners
   * reuse it.
   */
  private Fragment prev;
  private ProfileDialog profileDialog;
  private FragmentManager manager;
  private RankingDialog rankingDialog;
  private LinearLayout btn_settings;
  private LinearLayout btn_perfil;
  private LinearLayout cl_flecha;
  private ConfigDialog configDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_categories);
    // Starts the offline screen without returning, so the rest of onCreate still runs and this
    // activity stays underneath it.
    if (!isOnline()){ IrSinInternet(); }

    // Must run before anything below, because preferences, every view and every dialog field is
    // null until getInit assigns it.
    getInit();
    // The flag defaults to false, so the banner is created unless the remove-ads preference has
    // been set to true.
    if (!preferences.getBoolean(getString(R.string.pref_quitar_anuncios), false)){
      createBannerAd();
    }

    cl_flecha.setOnClickListener(v -> {
      // Debounce example: an accepted tap at 1000 ms stores 1000, a tap at 1200 ms is ignored (200
      // < 250), and a tap at 1300 ms is accepted.
      if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) { return; }
      mLastClickTime = SystemClock.elapsedRealtime();
      // The overridden onBackPressed also plays the click sound, so this button needs no separate
      // sound call.
      onBackPressed();
    });

    btn_ranking.setOnClickListener(view -> {
      if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) { return; }
      mLastClickTime = SystemClock.elapsedRealtime();
      SoundPoolManager.Reproducir("clic_sonido");
      // The isAdded check stops the same dialog instance from being shown again while it is still
      // attached.
      if (!rankingDialog.isAdded()){ rankingDialog.show(manager, "RankingDialog"); }
    });

    // Listener de mi dialog personalizado
    rankingDialog.setMyCustomListener(() -> {
      // Called by the dialog when it closes; removes the fragment by tag, and
      // commitAllowingStateLoss lets the removal go through even after the activity state was
      // saved.
      prev = manager.findFragmentByTag("RankingDialog");
      if (prev != null) { manager.beginTransaction().remove(prev).commitAllowingStateLoss(); }
    });

    btn_perfil.setOnClickListener(view -> {
      if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) { return; }
      mLastClickTime = SystemClock.elapsedRealtime();
      SoundPoolManager.Reproducir("clic_sonido");
      if (!profileDialog.isAdded()){ profileDialog.show(manager, "ProfileDialog"); }
    });

    // Listener de mi dialog personalizado
    profileDialog.setMyCustomListener(() -> {
      prev = manager.findFragmentByTag("ProfileDialog");
      if (prev != null) { manager.beginTransaction().remove(prev).commitAllowingStateLoss(); }
    });

    btn_monedas.setOnClickListener(view -> {
      if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) { return; }
      mLastClickTime = SystemClock.elapsedRealtime();
      SoundPoolManager.Reproducir("clic_sonido");
      if (!shopDialog.isAdded()){ shopDialog.show(manager, "ShopDialog"); }
    });

    // Listener de mi dialog personalizado
    shopDialog.setMyCustomListener(() -> {
      prev = manager.findFragmentByTag("ShopDialog");
      if (prev != null) { manager.beginTransaction().remove(prev).commitAllowingStateLoss(); }

      // Cargo mis monedas
      txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas),0)));
      // Refreshes both counters right after the shop closes, since a purchase may have changed
      // them.
      txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas),0)));

      // If ads were removed in the shop, the banner is only hidden here; it is still stopped and
      // destroyed in onDestroy.
      if (preferences.getBoolean(getString(R.string.pref_quitar_anuncios),false)){
        adViewBanner.setVisibility(View.GONE);
      }
    });

    btn_settings.setOnClickListener(view -> {
      if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) { return; }
      mLastClickTime = SystemClock.elapsedRealtime();
      SoundPoolManager.Reproducir("clic_sonido");
      if (!configDialog.isAdded()){ configDialog.show(manager, "ConfigDialog"); }
    });

    // Listener de mi dialog personalizado
    configDialog .setMyCustomListener(() -> {
      prev = manager.findFragmentByTag("ConfigDialog");
      if (prev != null) { manager.beginTransaction().remove(prev).commitAllowingStateLoss(); }
    });

    // The list must exist before addItemsFromJSON appends to it.
    mCategoriesList = new ArrayList<>();
    addItemsFromJSON();

    CategoriaEspecial();
  }

  private void createBannerAd() {
    adViewBanner.setListener(this);
    adViewBanner.setVisibility(View.VISIBLE);
    adViewBanner.loadAd();
    adViewBanner.startAutoRefresh();
  }

  private void addItemsFromJSON() {
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    String json = mFirebaseRemoteConfig.getString("Categories");

      try {
        // A parse error ends the loop at the failing entry: if entry 3 lacks "slug", entries 0 to
        // 2 stay in the list and the adapter is still attached with them.
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
          Categories item = new Categories();

          JSONObject jsonObject = jsonArray.getJSONObject(i);
          item.setBandera(jsonObject.getString("bandera"));
          item.setCompeticion(jsonObject.getString("competicion"));
          item.setNombre(jsonObject.getString("nombre"));
          item.setSlug(jsonObject.getString("slug"));

          mCategoriesList.add(item);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      CategoriesAdapter adapter = new CategoriesAdapter(mCategoriesList, this);
      adapter.setHasStableIds(true);

      recyclerView.setAdapter(adapter);
      recyclerView.setItemAnimator(null); // Evita "flickering"

      // Vertical and not reversed, so items appear in the JSON array order.
      LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
      recyclerView.setLayoutManager(llm);
  }

    private void CategoriaEspecial() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // When the flag is false nothing is changed, so the card keeps the visibility it has in
        // the layout.
        boolean activo = mFirebaseRemoteConfig.getBoolean("active");
        if (activo){
          final CardView layCategoria;
          layCategoria = findViewById(R.id.SpecialCategory);
          layCategoria.setVisibility(View.VISIBLE);

          TextView txtCategoria = findViewById(R.id.txtCategoria);
          txtCategoria.setText(mFirebaseRemoteConfig.getString("name"));

          ImageView imagen = findViewById(R.id.imgCategoria);
          String imagenUri = mFirebaseRemoteConfig.getString("image");
          // The image is loaded as a bitmap from the Remote Config URI, without animation, at 0.6
          // of the target view size.
          Glide.with(getApplicationContext())
              .asBitmap()
              .load(Uri.parse(imagenUri))
              .dontAnimate()
              .sizeMultiplier(0.6f)
              .into(imagen);
        }
    }

  void IrSinInternet(){
    Intent intent = new Intent(this, SinInternetActivity.class);
    // Scene transitions exist only from API 21; older versions start the activity without options.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
    } else {
      startActivity(intent);
    }
  }

  public void getInit(){
    adViewBanner = findViewById(R.id.ad_view_banner);
    // Default shared preferences hold the crown and coin counts and the remove-ads flag read
    // throughout this class.
    preferences= PreferenceManager.getDefaultSharedPreferences(this);
    recyclerView = findViewById(R.id.recyclerview);
    cl_flecha = findViewById(R.id.cl_flecha);
    Typeface avedisplay = ResourcesCompat.getFont(this, R.font.avedisplay);
    TextView txtNombreCategorias = findViewById(R.id.nombreCategorias);
    txtNombreCategorias.setTypeface(avedisplay);

    txtCoronas = findViewById(R.id.txtCoronas);
    txtMonedas = findViewById(R.id.txtMonedas);

    manager = getSupportFragmentManager();

    shopDialog = ShopDialog.newInstance();
    btn_monedas = findViewById(R.id.layMonedas);
    btn_settings = findViewById(R.id.cl_settings);
    configDialog = ConfigDialog.newInstance();

    // Sounds are set up here, before any click handler or onBackPressed can call Reproducir.
    SoundPoolManager.Instanciar(this);

    profileDialog = ProfileDialog.newInstance();
    btn_perfil = findViewById(R.id.cl_usuario);

    btn_ranking = findViewById(R.id.layCrowns);
    rankingDialog = RankingDialog.newInstance();
  }

  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns false when there is no active network; a network that is still connecting already
    // counts as online.
    return cm.getActiveNetworkInfo() != null &&
        cm.getActiveNetworkInfo().isConnectedOrConnecting();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Re-reads the counters on every return to this screen so changes made elsewhere show up; a
    // missing value shows 0.
    txtCoronas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_coronas),0)));
    txtMonedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas),0)));
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // Runs the default back handling first, then plays the click sound.
    super.onBackPressed();
    SoundPoolManager.Reproducir("clic_sonido");
  }

  @Override
  protected void onDestroy() {
    // The banner is stopped and destroyed before super.onDestroy, and the field is cleared so no
    // reference to it remains.
    adViewBanner.stopAutoRefresh();
    SpecialsBridge.maxAdViewDestroy(adViewBanner);
    adViewBanner = null;
    super.onDestroy();
  }

  /**
   * The banner ad events are received but ignored; the activity registers itself as listener only
   * in createBannerAd.
   */
  @Override
  public void onAdLoaded(MaxAd ad) {

  }

  @Override
  public void onAdDisplayed(MaxAd ad) {

  }

  @Override
  public void onAdHidden(MaxAd ad) {

  }

  @Override
  public void onAdClicked(MaxAd ad) {

  }

  @Override
  public void onAdLoadFailed(String adUnitId, MaxError error) {

  }

  @Override
  public void onAdDisplayFailed(MaxAd ad, MaxError error) {

  }

  @Override
  public void onAdExpanded(MaxAd ad) {

  }

  @Override
  public void onAdCollapsed(MaxAd ad) {

  }
}
