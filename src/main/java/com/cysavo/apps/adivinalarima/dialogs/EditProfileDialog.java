/*
 * Shows a full-screen profile editor where the player picks an avatar from a grid, edits their
 * name and email, and sees their coin count, with a shop dialog opened from the coin button.
 * onAttach keeps the context, and onCreateView calls getInit to load the default
 * SharedPreferences, then fills the views from stored values and wires the buttons. Saving
 * compares each field with its stored value and writes changes both to preferences and to the
 * Firebase Realtime Database under the user's uid. A name change also emails the admin. The dialog
 * closes after a two-second spinner, and onDismiss notifies the listener, cancels pending Handler
 * work and drops every reference.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.nedim.maildroidx.MaildroidX;
import co.nedim.maildroidx.MaildroidXType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.adapters.EditProfileAdapter;
import com.cysavo.apps.adivinalarima.functions.StringFormatter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Click handlers share mLastClickTime, so a tap within 250 ms of the last accepted tap is ignored;
 * the back button skips this check.
 */
public class EditProfileDialog extends DialogFragment{

    /**
     * Fired once from onDismiss and then set to null there, so a caller must set it again each
     * time the dialog is shown.
     */
    private CustomListener mListener;
    public void setMyCustomListener(CustomListener listener) {
        mListener = listener;
    }

    private GridView gridView;
    private EditProfileAdapter adaptador;
    private SharedPreferences preferences;
    private FirebaseUser user;
    private SharedPreferences.Editor editor;
    private ProgressDialog progressDialog;
    private FragmentManager manager;
    private Fragment prev;
    private ImageView editar_foto_perfil;
    private TextView top_monedas, btn_guardar_cambios;
    private LinearLayout btn_monedas, btn_close;
    private ShopDialog shopDialog;
    private Context fragmentContext;
    private List<String> Avatares;
    /**
     * The ed_ values are snapshots of preferences taken when the view is built; the anterior/nuevo
     * pairs are filled only when saving.
     */
    private String ed_nombre, ed_email, ed_imagen, nombre_nuevo, nombre_anterior, email_anterior, email_nuevo;
    private EditText nombre, nombre2, email, email2;
    /**
     * Reset to 0 in getInit; elapsedRealtime counts from boot, so the first tap passes the 250 ms
     * check.
     */
    private long mLastClickTime;
    private Handler handler;
    private String uid;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTheme() later returns this full_screen_dialog theme, so the Dialog built in
        // onCreateDialog uses it.
        setStyle(STYLE_NO_TITLE, R.style.full_screen_dialog);
    }

    public static EditProfileDialog newInstance() {
        return new EditProfileDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup_edit_profile, container);

        user = FirebaseAuth.getInstance().getCurrentUser();
        // Must run before anything below, because preferences, editor, manager, shopDialog and
        // handler are created inside getInit.
        getInit();

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A minimum fetch interval of 0 lets fetches skip the cache; the settings are applied
        // asynchronously, and getString returns whatever values are currently activated.
        configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(0)
                        .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        gridView = rootView.findViewById(R.id.gridview);

        // Splits on commas and drops spaces around them, so "a , b,c" becomes [a, b, c];
        // Arrays.asList gives a fixed-size list.
        Avatares  = Arrays.asList(mFirebaseRemoteConfig.getString("Avatars").split("\\s*,\\s*"));

        editar_foto_perfil = rootView.findViewById(R.id.editar_imagen_perfil);
        // The adapter gets the header ImageView as well as the avatar names.
        adaptador = new EditProfileAdapter(fragmentContext, Avatares, editar_foto_perfil);
        gridView.setAdapter(adaptador);

        top_monedas = rootView.findViewById(R.id.top_monedas);
        btn_monedas = rootView.findViewById(R.id.btn_monedas);
        btn_close = rootView.findViewById(R.id.btn_close);

        ed_imagen = preferences.getString(getString(R.string.db_us_imagen),null);
        ed_nombre = preferences.getString(getString(R.string.db_us_nombre),null);
        ed_email = preferences.getString(getString(R.string.db_us_email),null);
        nombre = rootView.findViewById(R.id.editar_nombre);
        nombre2 = rootView.findViewById(R.id.editar_nombre2);
        email = rootView.findViewById(R.id.editar_email);
        email2 = rootView.findViewById(R.id.editar_email2);
        btn_guardar_cambios = rootView.findViewById(R.id.guardar_cambios);

        // Falls back to 0 when no coin count is stored.
        top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));

        btn_monedas.setOnClickListener(v -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            //Llamo el ShopDialog
            if (!shopDialog.isAdded()) {
                shopDialog.show(manager, "ShopDialog");
            }
        });
        // Called by the shop when it finishes: it removes the shop by tag, allowing state loss,
        // and re-reads the coin count, since a purchase may have changed it.
        shopDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        });

        btn_close.setOnClickListener(v -> {
            SoundPoolManager.Reproducir("clic_sonido");

            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            dismissAllowingStateLoss();
        });

        //Coloco la imagen en el imageview del header
        if(ed_imagen != null) {
            Glide.with(fragmentContext)
                    .asBitmap()
                    .load(Uri.parse("file:///android_asset/avatares/" + ed_imagen + ".webp"))
                    .dontAnimate()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(final GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            handler = new Handler();
                            handler.postDelayed(() -> Glide.with(fragmentContext)
                                    .asBitmap()
                                    .load(Uri.parse("https://cdn.example/avatares/" + ed_imagen + ".png"))
                                    .dontAnimate()
                                    .into(editar_foto_perfil), 1);
                            // Returning false lets Glide carry on with its normal failure handling
                            // for the first request.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(editar_foto_perfil);
        }

        //objetenión datos del usuario
        if(ed_nombre != null) {
            // Both fields get the same text: nombre is the real input, and nombre2 is the
            // clickable copy that stands in for it until editing is unlocked.
            nombre.setText(ed_nombre, TextView.BufferType.EDITABLE);
        }
        if(ed_nombre != null) {
            nombre2.setText(ed_nombre, TextView.BufferType.EDITABLE);
        }
        // The save path sets this flag to 1 after a name change, so once it is set the copy only
        // shows a message and the name stays locked.
        if(preferences.getInt(getString(R.string.db_us_cambio_de_nombre), 0) > 0) {
            nombre2.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                new AlertDialog.Builder(fragmentContext, R.style.AlertDialogStyle)
                        .setMessage(R.string.dp_ya_cambio_nombre)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dp_aceptar, (dialog, which) -> {
                            SoundPoolManager.Reproducir("clic_sonido");
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                        }
            ).show(); });
        }else {
            // On first use, accepting the message hides the copy, focuses nombre and enables it.
            nombre2.setOnClickListener(v -> {
                SoundPoolManager.Reproducir("clic_sonido");
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                new AlertDialog.Builder(fragmentContext, R.style.AlertDialogStyle)
                        .setMessage(R.string.dp_mensaje_nombre)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dp_aceptar, (dialog, which) -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    //Escondo EditText que simula el nombre de usuario
                    nombre2.setVisibility(View.GONE);

                    //se hace focus en el EditText del nombre de usuario
                    nombre.requestFocus();

                    //se habilita la posibilidad de editar el nombre de usuario
                    nombre.setEnabled(true);

                }
        ).show(); });
        }
        if(ed_email != null) {
            email.setText(ed_email, TextView.BufferType.EDITABLE);
        }
        if(ed_email != null) {
            email2.setText(ed_email, TextView.BufferType.EDITABLE);
        }
        // Unlike the name, the email has no one-time lock; the same hide, focus and enable
        // sequence runs on every visit.
        email2.setOnClickListener(v -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            new AlertDialog.Builder(fragmentContext, R.style.AlertDialogStyle)
                    .setMessage(R.string.dp_mensaje_email)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dp_aceptar, (dialog, which) -> {
                    SoundPoolManager.Reproducir("clic_sonido");
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    //Escondo EditText que simula el email
                    email2.setVisibility(View.GONE);

                    //se hace focus en el EditText del email
                    email.requestFocus();

                    //se habilita la posibilidad de editar el email
                    email.setEnabled(true);

            }
        ).show(); });

        btn_guardar_cambios.setOnClickListener(v -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Get nombre
            nombre_anterior = preferences.getString(getString(R.string.db_us_nombre),"");
            nombre_nuevo = nombre.getText().toString();

            // The admin email goes out before the writes; the flag is then set to 1 both locally
            // and in the database, which locks the name the next time the dialog opens.
            if (!nombre_anterior.equals(nombre_nuevo)) {
                //Correo al admin informando del cambio
                EnviarEmail(nombre_anterior, nombre_nuevo);

                editor.putString(getString(R.string.db_us_nombre), nombre_nuevo);
                // Database path is users node / uid / field key, with each part taken from string
                // resources; user.getUid() is read here without a null check.
                FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_nombre)).setValue(nombre_nuevo);
                editor.putInt(getString(R.string.db_us_cambio_de_nombre), 1);
                FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_cambio_de_nombre)).setValue(1);
            }

            // Get email
            email_anterior = preferences.getString(getString(R.string.db_us_email),"");
            email_nuevo = email.getText().toString();
            // An email change is only stored; no notification is sent.
            if (!email_anterior.equals(email_nuevo)) {

                editor.putString(getString(R.string.db_us_email), email_nuevo);
                FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_email)).setValue(email_nuevo);
            }

            // Get foto de perfil
            String imagen = preferences.getString("nueva_foto","");
            editor.putString(getString(R.string.db_us_imagen), imagen);
            editor.apply();
            editor.commit();
            FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid() + "/" + getString(R.string.db_us_imagen)).setValue(imagen);

            //Popup informando que se está actualizando el perfil
            progressDialog = new ProgressDialog(fragmentContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.dp_actualizando_perfil));
            progressDialog.show();
            handler.postDelayed(() -> {
                progressDialog.dismiss();
                dismissAllowingStateLoss();
            }, 2000);
        });

        return rootView;
    }

    /**
     * Builds an HTML message to the admin with the uid, the old and new names and the database
     * path of the name, then sends it with MaildroidX. Failures are only logged, and success does
     * nothing.
     */
    void EnviarEmail(String nombreanterior, String nombrenuevo){
        uid = user.getUid();

        MaildroidX.Builder uBuilder = new MaildroidX.Builder()
                .smtp("mail.example")
                .smtpUsername("contact@mail.example")
                .smtpPassword("SMTP_PASSWORD")
                .port("465")
                .smtpAuthentication(true)
                .type(MaildroidXType.HTML)
                .to("contact@mail.example")
                .from("contact@mail.example")
                .subject("⚠️Cambio de nombre")
                .body(Objects.requireNonNull(StringFormatter.convertStringToUTF8("El usuario <strong>" + uid + "</strong> ha cambiado de nombre." + "<br><br>" + "Nombre anterior: <strong>" + nombreanterior + "</strong><br><br>" + "Nuevo nombre: <strong>" + nombrenuevo +
                        "</strong><br><br>" + "Para modificar: <strong>" + "https://rtdb.example/Usuarios/" + uid + "/datos/nombre</strong>")))
                .onCompleteCallback(new MaildroidX.onCompleteCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        Log.d("MaildroidX", "FAIL " + errorMessage);

                    }

                    @Override
                    public long getTimeout() {
                        // Timeout given to MaildroidX, in milliseconds.
                        return 3000;
                    }
                });

        uBuilder.mail();
    }

    /**
     * Called from onCreateView on each showing, so a new ShopDialog and a new Handler are made
     * every time the view is built.
     */
    void getInit(){
        mLastClickTime = 0;
        //Defino las siguientes variables para obtener las preferencias
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        editor = preferences.edit();
        // Seeds "nueva_foto" with the current avatar so that a save without a new pick writes the
        // same image back.
        editor.putString("nueva_foto", preferences.getString(getString(R.string.db_us_imagen),null));
        editor.apply();

        //Creo el fragment manager para ser usado en los distintios popups
        manager = requireActivity().getSupportFragmentManager();

        //Coloco el pop para comprar en la tienda
        shopDialog = ShopDialog.newInstance();

        handler = new Handler();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for Glide, the adapter and the alert dialogs; cleared in onDismiss.
        fragmentContext = context;
    }

    /**
     * Callback with no arguments that the host uses to learn the dialog has closed.
     */
    public interface CustomListener {
        void onMyCustomAction();
    }

    /**
     * Runs the listener before the references are cleared. removeCallbacksAndMessages(null) drops
     * any delayed close or Glide retry still queued on the current handler.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        gridView = null;
        adaptador = null;
        preferences = null;
        user = null;
        editor = null;
        progressDialog = null;
        manager = null;
        prev = null;
        editar_foto_perfil = null;
        top_monedas = null;
        btn_guardar_cambios = null;
        btn_monedas = null;
        btn_close = null;
        shopDialog = null;
        rootView = null;
        fragmentContext = null;
        Avatares = null;
        ed_nombre = null;
        ed_email = null;
        ed_imagen = null;
        nombre_nuevo = null;
        nombre_anterior = null;
        email_anterior = null;
        email_nuevo = null;
        nombre = null;
        nombre2 = null;
        email = null;
        email2 = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        uid = null;
        mListener = null;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides back so that it plays the click sound and dismisses allowing state loss, which
        // also leads to onDismiss.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                //Llamas el boton back del celular
                SoundPoolManager.Reproducir("clic_sonido");
                dismissAllowingStateLoss();
            }
        };
    }

    //remote config
    FirebaseRemoteConfigSettings configSettings;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
}
