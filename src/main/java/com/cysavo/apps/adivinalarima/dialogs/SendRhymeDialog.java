/*
 * Collects a rhyme and its answer from two text fields and mails them as HTML through MaildroidX.
 * The dialog closes without waiting for the result. The sender is named by the Firebase uid, or
 * "invitado" when no one is signed in, together with the stored player name. onAttach keeps the
 * context for toasts. onDismiss notifies the owner's listener and then clears the fields, so
 * EnviarEmail must read everything it needs before the dismiss.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.nedim.maildroidx.MaildroidX;
import co.nedim.maildroidx.MaildroidXType;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.functions.StringFormatter;

import java.util.Objects;

/**
 * Lets the player propose a rhyme and its answer. It is mailed to the admin the way
 * EditProfileDialog reports a name change, and the result is told with a toast.
 */
public class SendRhymeDialog extends DialogFragment {

    /**
     * One timestamp for both buttons. A tap less than 250 ms after the last accepted tap is
     * dropped, but its sound still plays.
     */
    private long mLastClickTime;
    private SharedPreferences preferences;
    private LinearLayout btn_close;
    private TextView btn_enviar;
    private EditText texto_rima, respuesta_rima;
    private CustomListener mListener;
    private Context fragmentContext;
    private View v;
    private FirebaseUser user;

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

    public static SendRhymeDialog newInstance() {
        return new SendRhymeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.popup_send_rhyme, container);
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Reset on every view creation, so the first tap after reopening is always accepted.
        mLastClickTime = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        btn_close = v.findViewById(R.id.btn_close);
        btn_enviar = v.findViewById(R.id.btn_enviar);
        texto_rima = v.findViewById(R.id.texto_rima);
        respuesta_rima = v.findViewById(R.id.respuesta_rima);

        btn_enviar.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Trimming makes whitespace-only input count as empty. For example, "   " becomes "",
            // the rima_vacia toast is shown and the dialog stays open.
            String rima = texto_rima.getText().toString().trim();
            String respuesta = respuesta_rima.getText().toString().trim();
            if (rima.isEmpty() || respuesta.isEmpty()) {
                Toast.makeText(fragmentContext, getString(R.string.rima_vacia), Toast.LENGTH_SHORT).show();
                return;
            }
            // Must run before the dismiss, because onDismiss nulls the context, user and
            // preferences that EnviarEmail reads.
            EnviarEmail(rima, respuesta);
            dismissAllowingStateLoss();
        });

        btn_close.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            dismissAllowingStateLoss();
        });

        return v;
    }

    /**
     * The dialog closes as the mail leaves, so the result toast uses the application context and
     * is posted to the main thread, whichever thread the callback comes on.
     */
    void EnviarEmail(String rima, String respuesta) {
        // Captured in final locals because the callback can run after onDismiss has nulled
        // fragmentContext.
        final Context appContext = fragmentContext.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // A signed-out player is reported as "invitado" instead of a uid.
        String uid = user != null ? user.getUid() : "invitado";
        String nombre = preferences.getString(getString(R.string.db_us_nombre), "");

        // The name, rhyme and answer pass through htmlEncode, so markup characters are sent as
        // text. For example, "a<b" becomes "a&lt;b". The uid is inserted as it is. requireNonNull
        // throws if convertStringToUTF8 returns null.
        MaildroidX.Builder uBuilder = new MaildroidX.Builder()
                .smtp("mail.example")
                .smtpUsername("contact@mail.example")
                .smtpPassword("SMTP_PASSWORD")
                .port("465")
                .smtpAuthentication(true)
                .type(MaildroidXType.HTML)
                .to("contact@mail.example")
                .from("contact@mail.example")
                .subject("🎤 Nueva rima")
                .body(Objects.requireNonNull(StringFormatter.convertStringToUTF8("El usuario <strong>" + uid + "</strong> (" + TextUtils.htmlEncode(nombre) + ") ha enviado una rima." + "<br><br>" + "Rima: <strong>" + TextUtils.htmlEncode(rima) + "</strong><br><br>" + "Respuesta: <strong>" + TextUtils.htmlEncode(respuesta) + "</strong>")))
                .onCompleteCallback(new MaildroidX.onCompleteCallback() {
                    @Override
                    public void onSuccess() {
                        handler.post(() -> Toast.makeText(appContext, appContext.getString(R.string.rima_enviada), Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        // The library's failure message goes only to the debug log. The player
                        // sees only the generic toast.
                        Log.d("MaildroidX", "FAIL " + errorMessage);
                        handler.post(() -> Toast.makeText(appContext, appContext.getString(R.string.error_enviar_rima), Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public long getTimeout() {
                        // The value MaildroidX is given as its timeout for this send.
                        return 3000;
                    }
                });

        // Starts the send. Success or failure is reported only through the callback above.
        uBuilder.mail();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentContext = context;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the owner before the references are cleared.
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        preferences = null;
        btn_close = null;
        btn_enviar = null;
        texto_rima = null;
        respuesta_rima = null;
        fragmentContext = null;
        v = null;
        user = null;
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A back press plays the click sound and dismisses with state loss allowed, the same as
        // the close button.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                SoundPoolManager.Reproducir("clic_sonido");
                dismissAllowingStateLoss();
            }
        };
    }
}
