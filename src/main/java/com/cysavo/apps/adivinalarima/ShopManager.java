/*
 * Sells five in-app packs through Google Play Billing and credits the buyer with coins. The
 * constructor builds a billing client whose purchase listener sends each returned purchase to
 * verificarCompra, then connects. Once setup succeeds, verProductos fetches the five products,
 * caches price, name and description in shared preferences and keeps each ProductDetails in a
 * static field. lanzarCompra reads those static fields, so it can start a purchase only after the
 * product query has returned. A verified purchase updates the local coin count, the user's node in
 * Firebase Realtime Database and a remote admin endpoint, with coin amounts taken from Firebase
 * Remote Config.
 */
package com.cysavo.apps.adivinalarima;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

/**
 * Single instance kept in a static field. The billing client and product details are static too,
 * so the static lanzarCompra works through whichever instance was built last.
 */
public class ShopManager {
    private static ShopManager instance;
    /**
     * Read once when the instance is built. If no user is signed in at that moment, MonedasDB and
     * PrimeraCompra skip their Firebase writes for this instance's whole life.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private static BillingClient billingClient;
    /**
     * Filled by verProductos and null until the product query succeeds; lanzarCompra does nothing
     * for a pack whose field is still null.
     */
    static ProductDetails product_0;
    static ProductDetails product_1;
    static ProductDetails product_2;
    static ProductDetails product_3;
    static ProductDetails product_4;
    private final SharedPreferences preferences;
    /**
     * One editor shared by every callback, so values put in one callback are saved by whichever
     * apply or commit runs next.
     */
    private final SharedPreferences.Editor editor;

    private ShopManager(Context context, Activity activity) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        // Called by the billing library when a purchase flow ends. On OK with a list,
        // verificando_compra is set before each purchase is verified; any other result, such as a
        // user cancel, clears it.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener((billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    editor.putBoolean("verificando_compra", true);
                    editor.apply();
                    verificarCompra(purchase, context, activity);
                }
            } else {
                editor.putBoolean("verificando_compra", false);
                editor.apply();
            }
        }).build();

        // Starting the connection here is what triggers the product query once setup succeeds.
        conectarGPlayBilling(context, activity);
    }

    /**
     * Always builds a fresh instance, even if one exists, so a second call replaces the static
     * billing client and connects again.
     */
    public static void Instanciar(Context context, Activity activity) {
        if (instance != null) {
            instance = null;
        }
        instance = new ShopManager(context, activity);
    }

    /**
     * On setup OK the product list is fetched; any other setup result stops here. A lost service
     * connection starts a new connection with the same context and activity, which queries
     * products again on success.
     */
    private void conectarGPlayBilling(final Context context, final  Activity activity) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    verProductos(context, activity);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {  // Reintentar conectar...
                conectarGPlayBilling(context, activity);
            }

        });
    }

    /**
     * Asks Play for the five one-time products whose IDs come from the string resources cia_pack_0
     * to cia_pack_4; the answer is handled on the given activity's UI thread.
     */
    private void verProductos(final Context context, final Activity activity) {
        // Lista de productos a mostrar
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.getString(R.string.cia_pack_0))
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.getString(R.string.cia_pack_1))
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.getString(R.string.cia_pack_2))
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.getString(R.string.cia_pack_3))
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(context.getString(R.string.cia_pack_4))
                        .setProductType(BillingClient.ProductType.INAPP).build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, prodDetailsList) -> {
            // check billingResult
            // process returned productDetailsList
            activity.runOnUiThread(() -> {
                // On a non-OK result nothing is stored and the static product fields keep their
                // previous values, null on first run.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Each product is matched to its index by ID, so packs returned in any order
                    // land on the right keys: the product with ID cia_pack_2 writes precio_2,
                    // nombre_2 and descripcion_2 and sets product_2. An ID matching none of the
                    // five is skipped.
                    for (ProductDetails product : prodDetailsList) {
                        if (product.getProductId().equals(context.getString(R.string.cia_pack_0))) {
                            // requireNonNull throws NullPointerException if the product has no
                            // one-time purchase offer, which ends the loop before the remaining
                            // products.
                            editor.putString("precio_0", Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                            editor.putString("nombre_0", product.getName());
                            editor.putString("descripcion_0", product.getDescription());
                            product_0 = product;
                        } else if (product.getProductId().equals(context.getString(R.string.cia_pack_1))) {
                            editor.putString("precio_1", Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                            editor.putString("nombre_1", product.getName());
                            editor.putString("descripcion_1", product.getDescription());
                            product_1 = product;
                        } else if (product.getProductId().equals(context.getString(R.string.cia_pack_2))) {
                            editor.putString("precio_2", Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                            editor.putString("nombre_2", product.getName());
                            editor.putString("descripcion_2", product.getDescription());
                            product_2 = product;
                        } else if (product.getProductId().equals(context.getString(R.string.cia_pack_3))) {
                            editor.putString("precio_3", Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                            editor.putString("nombre_3", product.getName());
                            editor.putString("descripcion_3", product.getDescription());
                            product_3 = product;
                        } else if (product.getProductId().equals(context.getString(R.string.cia_pack_4))) {
                            editor.putString("precio_4", Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                            editor.putString("nombre_4", product.getName());
                            editor.putString("descripcion_4", product.getDescription());
                            product_4 = product;
                        }
                        // Saved once per product inside the loop; apply writes in the background
                        // while commit writes to disk synchronously on the UI thread.
                        editor.apply();
                        editor.commit();
                    }
                }
            });
        });
    }

    /**
     * Maps the names pack_0 to pack_4 to the cached ProductDetails and opens Play's purchase sheet
     * over the given activity. An unknown name, or a pack whose details have not loaded yet,
     * leaves productType null and nothing is launched; a null name throws NullPointerException in
     * the switch. The outcome arrives later in the purchase listener set in the constructor.
     */
    public static void lanzarCompra(String nombre, Activity activity) {
        ProductDetails productType = null;
        switch (nombre) {
            case "pack_0":
                productType = product_0;
                break;
            case "pack_1":
                productType = product_1;
                break;
            case "pack_2":
                productType = product_2;
                break;
            case "pack_3":
                productType = product_3;
                break;
            case "pack_4":
                productType = product_4;
                break;
        }

        if (productType != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productType).build()
            );

            BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();

            // Launch the billing flow
            billingClient.launchBillingFlow(activity, params);
        }
    }

    /**
     * Grants coins for one purchase. Only purchases in the PURCHASED state are handled, so pending
     * ones get nothing here, and only the first product ID of the purchase decides which pack it
     * is.
     */
    private void verificarCompra(final Purchase compra, final Context context, final Activity activity) {
        // Remote Config supplies the coin amount per pack, read as a long under coins_pack_N and
        // cast to int.
        final FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();

        if (compra.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {  // Producto comprado
            // Pack 0 is handled as a non-consumable: it is acknowledged rather than consumed, and
            // it also turns on the remove-ads preference.
            if (compra.getProducts().get(0).equals(context.getString(R.string.cia_pack_0))) {  // Quitar anuncios
                // An already acknowledged pack 0 purchase grants nothing, so its coins are added
                // only once.
                if (!compra.isAcknowledged()) {  // Producto no chequeado
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(compra.getPurchaseToken())
                                    .build();
                    // Unlike the consume branch, this callback is not moved to the UI thread.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {  // ok
                            int monedas_compra = (int) instance.getLong("coins_pack_0");
                            int monedas_anteriores = preferences.getInt(context.getString(R.string.db_us_monedas), 0);
                            // For example, 50 stored coins and coins_pack_0 set to 100 give 150,
                            // which goes to Firebase and to shared preferences, with 50 and 150
                            // also kept under monedas_anteriores and monedas_nuevas.
                            int monedas_nuevas = monedas_anteriores + monedas_compra;
                            MonedasDB(monedas_nuevas, context);
                            PrimeraCompra(context);
                            // Reports the pack with the granted amount passed as both the purchase
                            // and the consumption count.
                            UpdateAdmin(context.getString(R.string.db_ad_compras_pack_0), monedas_compra, monedas_compra);
                            editor.putBoolean(context.getString(R.string.pref_quitar_anuncios), true);
                            editor.putInt(context.getString(R.string.db_us_primera_compra), 1);
                            editor.putInt(context.getString(R.string.db_us_monedas), monedas_nuevas);
                            editor.putString("compra_realizada", compra.getPurchaseToken());
                            editor.putInt("monedas_anteriores", monedas_anteriores);
                            editor.putInt("monedas_nuevas", monedas_nuevas);
                            editor.apply();
                            editor.commit();
                        }
                    });
                }
            } else {  // Cualquier otro producto (consumible)
                // Packs 1 to 4 are consumed so they can be bought again; coins are granted only
                // after Play confirms the consumption.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(compra.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        activity.runOnUiThread(() -> {
                            // The branches differ only in the pack index used for the compared ID,
                            // the coins_pack_N key and the admin pack name. A consumed purchase
                            // whose ID matches none of them is used up without coins.
                            if (compra.getProducts().get(0).equals(context.getString(R.string.cia_pack_1))) {  // Pack 1
                                int monedas_compra = (int) instance.getLong("coins_pack_1");
                                int monedas_anteriores = preferences.getInt(context.getString(R.string.db_us_monedas), 0);
                                int monedas_nuevas = monedas_anteriores + monedas_compra;
                                MonedasDB(monedas_nuevas, context);
                                PrimeraCompra(context);
                                UpdateAdmin(context.getString(R.string.db_ad_compras_pack_1), monedas_compra, monedas_compra);
                                editor.putInt(context.getString(R.string.db_us_monedas), monedas_nuevas);
                                editor.putInt(context.getString(R.string.db_us_primera_compra), 1);
                                editor.putString("compra_realizada", compra.getPurchaseToken());
                                editor.putInt("monedas_anteriores", monedas_anteriores);
                                editor.putInt("monedas_nuevas", monedas_nuevas);
                                editor.apply();
                                editor.commit();
                            } else if (compra.getProducts().get(0).equals(context.getString(R.string.cia_pack_2))) {  // Pack 2
                                int monedas_compra = (int) instance.getLong("coins_pack_2");
                                int monedas_anteriores = preferences.getInt(context.getString(R.string.db_us_monedas), 0);
                                // Reads the same stored value as monedas_anteriores, so the result
                                // equals monedas_anteriores plus monedas_compra.
                                int monedas_nuevas = preferences.getInt(context.getString(R.string.db_us_monedas), 0) + monedas_compra;
                                MonedasDB(monedas_nuevas, context);
                                PrimeraCompra(context);
                                UpdateAdmin(context.getString(R.string.db_ad_compras_pack_2), monedas_compra, monedas_compra);
                                editor.putInt(context.getString(R.string.db_us_monedas), monedas_nuevas);
                                editor.putInt(context.getString(R.string.db_us_primera_compra), 1);
                                editor.putString("compra_realizada", compra.getPurchaseToken());
                                editor.putInt("monedas_anteriores", monedas_anteriores);
                                editor.putInt("monedas_nuevas", monedas_nuevas);
                                editor.apply();
                                editor.commit();
                            } else if (compra.getProducts().get(0).equals(context.getString(R.string.cia_pack_3))) {        // Pack 3
                                int monedas_compra = (int) instance.getLong("coins_pack_3");
                                int monedas_anteriores = preferences.getInt(context.getString(R.string.db_us_monedas), 0);
                                int monedas_nuevas = preferences.getInt(context.getString(R.string.db_us_monedas), 0) + monedas_compra;
                                MonedasDB(monedas_nuevas, context);
                                PrimeraCompra(context);
                                UpdateAdmin(context.getString(R.string.db_ad_compras_pack_3), monedas_compra, monedas_compra);
                                editor.putInt(context.getString(R.string.db_us_monedas), monedas_nuevas);
                                editor.putInt(context.getString(R.string.db_us_primera_compra), 1);
                                editor.putString("compra_realizada", compra.getPurchaseToken());
                                editor.putInt("monedas_anteriores", monedas_anteriores);
                                editor.putInt("monedas_nuevas", monedas_nuevas);
                                editor.apply();
                                editor.commit();
                            } else if (compra.getProducts().get(0).equals(context.getString(R.string.cia_pack_4))) {        // Pack 4
                                int monedas_compra = (int) instance.getLong("coins_pack_4");
                                int monedas_anteriores = preferences.getInt(context.getString(R.string.db_us_monedas), 0);
                                int monedas_nuevas = preferences.getInt(context.getString(R.string.db_us_monedas), 0) + monedas_compra;
                                MonedasDB(monedas_nuevas, context);
                                PrimeraCompra(context);
                                UpdateAdmin(context.getString(R.string.db_ad_compras_pack_4), monedas_compra, monedas_compra);
                                editor.putInt(context.getString(R.string.db_us_monedas), monedas_nuevas);
                                editor.putInt(context.getString(R.string.db_us_primera_compra), 1);
                                editor.putString("compra_realizada", compra.getPurchaseToken());
                                editor.putInt("monedas_anteriores", monedas_anteriores);
                                editor.putInt("monedas_nuevas", monedas_nuevas);
                                editor.apply();
                                editor.commit();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Overwrites the user's coin total in Realtime Database at a path joined from two string
     * resources and the user's uid. The sum comes from the local count, so whatever value was
     * stored remotely is replaced.
     */
    private void MonedasDB(final int monedas, final Context context) {
        if (user != null) {
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(context.getString(R.string.db_us_users) + "/" + user.getUid() + "/" + context.getString(R.string.db_us_monedas));
            databaseReference.setValue(monedas);
        }
    }

    /**
     * Sets the user's first-purchase flag in Realtime Database to 1; later purchases write the
     * same value again.
     */
    private void PrimeraCompra(final Context context) {
        if (user != null) {
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(context.getString(R.string.db_us_users) + "/" + user.getUid() + "/" + context.getString(R.string.db_us_primera_compra));
            databaseReference.setValue(1);
        }
    }

    /**
     * Reports a pack sale to the admin endpoint with one GET request. The query always starts with
     * moncom, then adds moncon only when positive and com only for a non-empty pack: pack P with
     * 100 and 100 gives moncom=100&moncon=100&com=P, while an empty pack with 0 and 0 gives just
     * moncom=0.
     */
    private void UpdateAdmin(String pack, int moneda_compra, int moneda_consumo) {
        String com = "", moncom = "", moncon = "";
        String url = "https://app-admin.example/admin/json.php?";
        String pac = pack;
        if (!pac.equals("")) {
            com = "&com=" + pac;
        }
        if (moneda_compra > 0) {  // moncom = monedas que se le dieron al usuario por la compra del pack
            moncom = "moncom=" + moneda_compra;
        } else {
            moncom = "moncom=0";
        }
        if (moneda_consumo > 0) {
            moncon = "&moncon=" + moneda_consumo;
        }
        url += moncom + moncon + com;

        AsyncHttpClient http = new AsyncHttpClient();
        // Both handlers are empty, so the request is not retried and its outcome has no effect on
        // coins already granted.
        http.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // success
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // fail
            }
        });
    }
}
