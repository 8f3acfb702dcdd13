/*
 * Shows the current player's profile as a full-screen dialog. The data comes from the default
 * shared preferences, and RankingAdapter.DatosPerfil fills the shared fields from a one-item
 * Ranking list. onAttach stores the context. onCreateView inflates the layout, reads the signed-in
 * Firebase user and calls getInit before it wires any listener, and onViewCreated then fills the
 * data. The nested shop and edit-profile dialogs are shown on the activity's fragment manager and
 * removed by tag when they report closing. onDismiss calls the owner's listener first and then
 * nulls every object field.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.cysavo.apps.adivinalarima.LoginActivity;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.SplashActivity;
import com.cysavo.apps.adivinalarima.adapters.RankingAdapter;
import com.cysavo.apps.adivinalarima.models.Ranking;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The player's own profile in popup_profile, read from the preferences: the fields RankingAdapter
 * shows for another player, plus the e-mail. Signed in, it offers editing the profile and signing
 * out; signed out, signing in. The more icon beside the coins opens the shop.
 */
public class ProfileDialog extends DialogFragment {

    /**
     * One timestamp for every button, so a tap on any button less than 250 ms after the last
     * accepted tap is dropped. getInit resets it to 0 each time the view is created.
     */
    private long mLastClickTime;
    private SharedPreferences preferences;
    private LinearLayout btn_close, btn_editar_perfil, ly_iniciar_sesion, btn_iniciar_sesion;
    private TextView cerrar_sesion, email_usuario, monedas_usuario;
    private ImageView icon_more;
    /**
     * Called once from onDismiss and then cleared, so the owner has to set it again before the
     * next close is reported.
     */
    private CustomListener mListener;
    private ShopDialog shopDialog;
    private EditProfileDialog editProfileDialog;
    private FragmentManager manager;
    /**
     * Captured in onAttach and used as the context for the login Intent and for RankingAdapter. It
     * is nulled on dismiss and set again on the next attach.
     */
    private Context fragmentContext;
    private Fragment prev;
    private View v;
    private FirebaseUser user;
    private Intent intent;

    /**
     * The owner is told the dialog has closed. MainActivity uses this to remove the fragment by
     * its tag.
     */
    public interface CustomListener {
        void onMyCustomAction();
    }

    public void setMyCustomListener(CustomListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before onCreateDialog, so that getTheme there returns
        // full_screen_dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
    }

    public static ProfileDialog newInstance() {
        return new ProfileDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.popup_profile, container);
        // Read once per view creation. A sign-in or sign-out while the dialog is open does not
        // change which buttons are shown.
        user = FirebaseAuth.getInstance().getCurrentUser();

        // Must come first, because the listeners below use the views, preferences, manager and
        // nested dialogs that it assigns.
        getInit();

        // EditProfileDialog writes under the user's uid, so editing and signing out are offered
        // only to a signed-in player, and signing in only to a guest.
        if (user != null) {
            btn_editar_perfil.setVisibility(View.VISIBLE);
            cerrar_sesion.setVisibility(View.VISIBLE);
            email_usuario.setVisibility(View.VISIBLE);
            ly_iniciar_sesion.setVisibility(View.GONE);
            btn_iniciar_sesion.setVisibility(View.GONE);
        } else {
            btn_editar_perfil.setVisibility(View.GONE);
            cerrar_sesion.setVisibility(View.GONE);
            email_usuario.setVisibility(View.GONE);
            ly_iniciar_sesion.setVisibility(View.VISIBLE);
            btn_iniciar_sesion.setVisibility(View.VISIBLE);
        }

        // The click sound plays before the debounce check, so a dropped tap still makes a sound.
        icon_more.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (!shopDialog.isAdded()) {
                shopDialog.show(manager, "ShopDialog");
            }
        });

        // Set on the fresh shop instance from getInit. When the shop closes, it is removed by tag
        // and the coin count is read again from the preferences.
        shopDialog.setMyCustomListener(() -> {
            prev = manager.findFragmentByTag("ShopDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            monedas_usuario.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        });

        btn_editar_perfil.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Set before every show, because EditProfileDialog drops its listener when it closes.
            // It saves name, e-mail and avatar to the preferences first, so they are read again.
            editProfileDialog.setMyCustomListener(() -> {
                prev = manager.findFragmentByTag("EditProfileDialog");
                if (prev != null) {
                    manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                }
                DatosPropios();
            });
            if (!editProfileDialog.isAdded()) {
                editProfileDialog.show(manager, "EditProfileDialog");
            }
        });

        // Opens the login screen the way RankingDialog does.
        btn_iniciar_sesion.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // FLAG_ACTIVITY_CLEAR_TOP makes an existing LoginActivity in the task come forward,
            // and the activities above it are closed.
            intent = new Intent(fragmentContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Scene transitions need API 21 or higher. Older devices start the activity without
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle());
            } else {
                startActivity(intent);
            }
            dismissAllowingStateLoss();
        });

        // Signs out and restarts at SplashActivity as ConfigDialog's reset does; the splash then
        // routes a player with no user to LoginActivity. Local progress is kept.
        cerrar_sesion.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // The sign-out must happen before the restart, so that the splash finds no current
            // user.
            FirebaseAuth.getInstance().signOut();
            intent = new Intent(requireActivity(), SplashActivity.class);
            // NEW_TASK with CLEAR_TASK starts SplashActivity in a fresh task. finishAffinity then
            // also finishes the activities that share this activity's affinity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            requireActivity().finishAffinity();
            dismissAllowingStateLoss();
        });

        btn_close.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Goes through onDismiss, which notifies the owner and releases the fields.
            dismissAllowingStateLoss();
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // RankingAdapter.DatosPerfil looks the fields up on the dialog, which holds the view by now.
        DatosPropios();
    }

    /**
     * Builds the own player's Ranking entry from the preferences, with RankingDialog's defaults,
     * and lets RankingAdapter fill the shared fields. Coins and e-mail are set here.
     */
    private void DatosPropios() {
        // Calendar.MONTH is zero-based, and subtracting a month also rolls the year. In January,
        // mes_actual is 0 and mes_anterior is 11, so the keys read are the crowns key followed by
        // "0" and by "11".
        Calendar cal = Calendar.getInstance();
        int mes_actual = cal.get(Calendar.MONTH);
        cal.add(Calendar.MONTH, -1);
        int mes_anterior = cal.get(Calendar.MONTH);

        Ranking perfil = new Ranking();
        perfil.setNombre(preferences.getString(getString(R.string.db_us_nombre), "Nombre"));
        perfil.setImagen(preferences.getString(getString(R.string.db_us_imagen), "av_1"));
        perfil.setBandera(preferences.getString(getString(R.string.db_us_bandera), "ot"));
        // An install date that was never stored reaches the adapter as an empty string.
        perfil.setFecha(preferences.getString(getString(R.string.db_us_fecha_instalacion), ""));
        perfil.setNiveles_completados(preferences.getInt(getString(R.string.db_us_niveles_completados), 0));
        perfil.setNivelesConPistas(preferences.getInt(getString(R.string.db_us_niveles_completados_conpistas), 0));
        perfil.setNivelesSinPistas(preferences.getInt(getString(R.string.db_us_niveles_completados_sinpistas), 0));
        perfil.setCoronasAnteriores(preferences.getInt(getString(R.string.db_us_coronas) + mes_anterior, 0));
        perfil.setCoronasActuales(preferences.getInt(getString(R.string.db_us_coronas) + mes_actual, 0));
        // The all-time crowns are stored under the bare key, and the monthly counts use the key
        // plus the month number.
        perfil.setCoronasGlobales(preferences.getInt(getString(R.string.db_us_coronas), 0));
        perfil.setSegundos(preferences.getInt(getString(R.string.db_us_segundos_totales), 0));
        perfil.setPodioOro(preferences.getInt(getString(R.string.db_us_podio_oro), 0));
        perfil.setPodioPlata(preferences.getInt(getString(R.string.db_us_podio_plata), 0));
        perfil.setPodioBronce(preferences.getInt(getString(R.string.db_us_podio_bronce), 0));
        ArrayList<Ranking> lista = new ArrayList<>();
        lista.add(perfil);
        // requireDialog throws if the dialog does not exist yet. Index 0 points to the only entry
        // in the list.
        RankingAdapter.DatosPerfil(requireDialog(), 0, fragmentContext, lista);

        // The coins and e-mail fall back to 0 and to blank text when they were never stored.
        monedas_usuario.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        email_usuario.setText(preferences.getString(getString(R.string.db_us_email), ""));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentContext = context;
    }

    /**
     * New shop and edit-profile instances are created on each view creation, so nested dialogs are
     * never reused from one opening to the next.
     */
    void getInit() {
        mLastClickTime = 0;
        // requireActivity throws unless the fragment is attached. This holds from onCreateView
        // onward.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        manager = requireActivity().getSupportFragmentManager();
        shopDialog = ShopDialog.newInstance();
        editProfileDialog = EditProfileDialog.newInstance();
        btn_close = v.findViewById(R.id.btn_close);
        btn_editar_perfil = v.findViewById(R.id.btn_editar_perfil);
        ly_iniciar_sesion = v.findViewById(R.id.ly_iniciar_sesion);
        btn_iniciar_sesion = v.findViewById(R.id.btn_iniciar_sesion);
        cerrar_sesion = v.findViewById(R.id.cerrar_sesion);
        email_usuario = v.findViewById(R.id.email_usuario);
        monedas_usuario = v.findViewById(R.id.monedas_usuario);
        icon_more = v.findViewById(R.id.icon_more);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the fields are nulled, so the owner can still look the fragment
        // up by its tag.
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        preferences = null;
        btn_close = null;
        btn_editar_perfil = null;
        ly_iniciar_sesion = null;
        btn_iniciar_sesion = null;
        cerrar_sesion = null;
        email_usuario = null;
        monedas_usuario = null;
        icon_more = null;
        shopDialog = null;
        editProfileDialog = null;
        fragmentContext = null;
        v = null;
        user = null;
        intent = null;
        mListener = null;
        manager = null;
        prev = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the theme set in onCreate. A back press plays the click sound and dismisses with
        // state loss allowed, instead of the default cancel.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                SoundPoolManager.Reproducir("clic_sonido");
                dismissAllowingStateLoss();
            }
        };
    }
}
