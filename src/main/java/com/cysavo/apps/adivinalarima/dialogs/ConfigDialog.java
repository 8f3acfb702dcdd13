/*
 * Shows a full-screen settings screen with a sound toggle, email contact, a store rating link, the
 * privacy policy, update notes, rhyme submission, a coin counter with a shop shortcut, and a
 * progress reset. onCreateView inflates the layout and reads the signed-in Firebase user. getInit
 * then binds the views and creates the three child dialogs, after which each button gets its
 * handler. Child dialogs are shown on the activity's fragment manager and removed by tag when they
 * report back. Settings live in the default shared preferences, and one shared click timestamp
 * debounces most buttons.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.SplashActivity;

public class ConfigDialog extends DialogFragment {

    /**
     * Last accepted tap time, shared by every debounced button on this screen.
     */
    private long mLastClickTime;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private LinearLayout btn_close;
    private ConstraintLayout btn_efectos_sonido;
    private ConstraintLayout btn_reiniciar;
    private ConstraintLayout btn_contactar;
    private ConstraintLayout btn_valorar;
    private ConstraintLayout btn_politica;
    private ConstraintLayout btn_actualizaciones;
    private ConstraintLayout btn_enviar_rima;
    private ImageView img_sonido_on;
    private TextView version, top_monedas;
    private String ver;
    private UpdatesDialog updatesDialog;
    private SendRhymeDialog sendRhymeDialog;
    private CustomListener mListener;
    private LinearLayout btn_monedas;
    private ShopDialog shopDialog;
    private FragmentManager manager;
    /**
     * Context saved in onAttach, used for the toast and the reset confirmation. It is cleared on
     * dismiss.
     */
    private Context fragmentContext;
    private Fragment prev;
    private View v;
    /**
     * The signed-in user, or null. The reset deletes remote data only when this is set.
     */
    private FirebaseUser user;
    private Intent emailIntent;
    private Intent goToMarket;
    private Intent intent;
    private Intent goToPrivacidad;
    private Intent goToMarket2;
    private Uri uri;
    private Uri uri2;
    /**
     * Profile values carried across a reset.
     */
    private String nombre, email, imagen, bandera;

    public interface CustomListener {
        void onMyCustomAction();
    }

    public void setMyCustomListener(CustomListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
    }

    public static ConfigDialog newInstance() {
        return new ConfigDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.popup_config, container);
        user = FirebaseAuth.getInstance().getCurrentUser();

        getInit();

        btn_monedas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundPoolManager.Reproducir("clic_sonido");
                // Same 250 ms guard as the other buttons. The timestamp moves only when a tap is
                // accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (!shopDialog.isAdded()) {
                        shopDialog.show(manager, "ShopDialog");
                    }
                }
            }
        });

        // After the shop closes, its fragment is removed and the coin label is reread from
        // preferences, defaulting to 0.
        shopDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    dismissAllowingStateLoss();
                }
            }
        });

        // Sound counts as on unless "sonidos" is stored as false, so a missing key means on.
        if (preferences.getBoolean("sonidos", true)) {
            img_sonido_on.setImageResource(R.drawable.ic_sonido_on);
        } else {
            img_sonido_on.setImageResource(R.drawable.ic_sonido_off);
        }

        // Flips the stored sound flag and its icon. This button has no debounce, so each tap
        // toggles, and the click sound plays before the flag changes.
        btn_efectos_sonido.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (preferences.getBoolean("sonidos", true)) {
                img_sonido_on.setImageResource(R.drawable.ic_sonido_off);
                editor.putBoolean("sonidos", false);
            } else {
                img_sonido_on.setImageResource(R.drawable.ic_sonido_on);
                editor.putBoolean("sonidos", true);
            }
            editor.apply();
        });

        btn_contactar.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                // ACTION_SENDTO with a mailto URI targets email apps only. If none is installed,
                // startActivity throws ActivityNotFoundException and a toast is shown instead.
                emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + getString(R.string.email)));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(fragmentContext, getString(R.string.error_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_enviar_rima.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (!sendRhymeDialog.isAdded()) {
                        sendRhymeDialog.show(manager, "SendRhymeDialog");
                    }
                }
            }
        });

        // When the rhyme dialog reports back, its fragment is removed from the activity's manager
        // by tag.
        sendRhymeDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("SendRhymeDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        btn_valorar.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                // Tries the store app through the market scheme first. If no app handles it, the
                // code falls back to the store's web page for the same package name.
                uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
                goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    uri2 = Uri.parse("https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName());
                    goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
                    startActivity(goToMarket2);
                }
            }
        });

        btn_actualizaciones.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundPoolManager.Reproducir("clic_sonido");
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Skips the show if this instance is already added, since showing it twice
                    // would throw.
                    if (!updatesDialog.isAdded()) {
                        updatesDialog.show(manager, "UpdatesDialog");
                    }
                }
            }
        });

        // Removes the updates dialog fragment by tag once it reports back.
        updatesDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("UpdatesDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        });

        btn_politica.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                // Opens the privacy policy URL from resources in whatever app handles ACTION_VIEW.
                uri = Uri.parse(getString(R.string.politica_privacidad_url));
                goToPrivacidad = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToPrivacidad);
            }
        });

        btn_reiniciar.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                // The confirmation cannot be cancelled with back or an outside tap, so only its
                // two buttons close it.
                new AlertDialog.Builder(fragmentContext)
                        .setMessage(R.string.msg_reiniciar)
                        .setCancelable(false)
                        .setPositiveButton(R.string.si_reiniciar, (dialog, which) -> {
                            SoundPoolManager.Reproducir("clic_sonido");
                            // The user, progress and achievements nodes under the user id are
                            // deleted only when someone is signed in. removeValue runs
                            // asynchronously and its result is not awaited before the app
                            // restarts.
                            if (user != null) {
                                FirebaseDatabase.getInstance().getReference(getString(R.string.db_us_users) + "/" + user.getUid()).removeValue();
                                FirebaseDatabase.getInstance().getReference(getString(R.string.db_pr_progress) + "/" + user.getUid()).removeValue();
                                FirebaseDatabase.getInstance().getReference(getString(R.string.db_ac_achievements) + "/" + user.getUid()).removeValue();
                            }
                            // The profile values are read before the clear, because the clear
                            // would remove them.
                            nombre = preferences.getString(getString(R.string.db_us_nombre), "");
                            email = preferences.getString(getString(R.string.db_us_email), "");
                            imagen = preferences.getString(getString(R.string.db_us_imagen), "");
                            bandera = preferences.getString(getString(R.string.db_us_bandera), "");
                            // Clears every key in the default preferences, including the sound
                            // flag. The puts below restore the four profile values and set coins
                            // to 0. The clear is applied first, so those puts survive it.
                            PreferenceManager.getDefaultSharedPreferences(fragmentContext).edit().clear().apply();
                            editor.putInt(getString(R.string.db_us_monedas), 0);
                            editor.putString(getString(R.string.db_us_nombre), nombre);
                            editor.putString(getString(R.string.db_us_bandera), bandera);
                            editor.putString(getString(R.string.db_us_email), email);
                            editor.putString(getString(R.string.db_us_imagen), imagen);
                            editor.apply();
                            // Signs out, then starts SplashActivity in a new task that replaces
                            // the old one. finishAffinity closes the current activity stack, so no
                            // screen from before the reset remains.
                            FirebaseAuth.getInstance().signOut();
                            intent = new Intent(requireActivity(), SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            requireActivity().finishAffinity();
                            dismissAllowingStateLoss();
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> SoundPoolManager.Reproducir("clic_sonido"))
                        .show();
            }
        });

        // The "X" placeholder in the version string resource is replaced with the literal 2.0.1.
        ver = getString(R.string.version).replace("X", "2.0.1");
        version.setText(ver);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved here because the click handlers need a context after the view is built. onDismiss
        // clears it.
        fragmentContext = context;
    }


    /**
     * Must run after v is inflated. It creates fresh child dialog instances each time the view is
     * built, so their listeners are attached to these new instances.
     */
    void getInit() {
        mLastClickTime = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();
        manager = requireActivity().getSupportFragmentManager();
        updatesDialog = UpdatesDialog.newInstance();
        sendRhymeDialog = SendRhymeDialog.newInstance();
        shopDialog = ShopDialog.newInstance();
        btn_close = v.findViewById(R.id.btn_close);
        btn_efectos_sonido = v.findViewById(R.id.btn_efectos_sonido);
        btn_reiniciar = v.findViewById(R.id.btn_reiniciar);
        btn_contactar = v.findViewById(R.id.btn_contactar);
        btn_valorar = v.findViewById(R.id.btn_valorar);
        btn_actualizaciones = v.findViewById(R.id.btn_actualizaciones);
        btn_politica = v.findViewById(R.id.btn_politica);
        btn_enviar_rima = v.findViewById(R.id.btn_enviar_rima);
        img_sonido_on = v.findViewById(R.id.img_sonido_on);
        version = v.findViewById(R.id.version);
        top_monedas = v.findViewById(R.id.top_monedas);
        top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        btn_monedas = v.findViewById(R.id.btn_monedas);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        preferences = null;
        editor = null;
        btn_close = null;
        user = null;
        btn_efectos_sonido = null;
        btn_reiniciar = null;
        btn_contactar = null;
        btn_valorar = null;
        btn_politica = null;
        btn_actualizaciones = null;
        btn_enviar_rima = null;
        img_sonido_on = null;
        version = null;
        top_monedas = null;
        updatesDialog = null;
        sendRhymeDialog = null;
        btn_monedas = null;
        shopDialog = null;
        fragmentContext = null;
        v = null;
        goToPrivacidad = null;
        goToMarket2 = null;
        uri2 = null;
        goToMarket = null;
        uri = null;
        intent = null;
        bandera = null;
        imagen = null;
        email = null;
        nombre = null;
        ver = null;
        emailIntent = null;
        mListener = null;
        manager = null;
        prev = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key plays the click and dismisses with state loss allowed, in place of the
        // default cancel.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                SoundPoolManager.Reproducir("clic_sonido");
                dismissAllowingStateLoss();
            }
        };
    }
}
