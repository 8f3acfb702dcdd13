/*
 * Shows a changelog that is read from Remote Config each time the view is created. The entries are
 * parsed into Updates items and handed to UpdatesAdapter in a vertical RecyclerView. The close
 * button and a back press both dismiss the dialog. onDismiss then calls the owner's listener and
 * drops the views, adapter and list, so a reopened dialog builds them all again.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.adapters.UpdatesAdapter;
import com.cysavo.apps.adivinalarima.models.Updates;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen changelog. Remote Config "Updates" is a JSON array of {"date", "changes"} objects,
 * listed in that order; unparseable JSON keeps the entries read before the error.
 */
public class UpdatesDialog extends DialogFragment {

    private RecyclerView recyclerView;
    private UpdatesAdapter myRecyclerViewAdapter;
    private ArrayList<Updates> mUpdatesList;
    /**
     * Reset to 0 on each view creation. A tap on close less than 250 ms after the last accepted
     * tap is ignored.
     */
    private long mLastClickTime;
    private LinearLayout btn_close;
    private CustomListener mListener;
    private View v;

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

    public static UpdatesDialog newInstance() {
        return new UpdatesDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.popup_updates, container);
        mLastClickTime = 0;
        btn_close = v.findViewById(R.id.btn_close);
        recyclerView = v.findViewById(R.id.recyclerview);

        // A new list on every view creation, so reopening does not duplicate entries.
        mUpdatesList = new ArrayList<>();
        try {
            // A value that is not a JSON array throws at once, and the list is left empty.
            JSONArray jsonArray = new JSONArray(FirebaseRemoteConfig.getInstance().getString("Updates"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Updates mUpdates = new Updates();
                mUpdates.setDate(jsonObject.getString("date"));
                // getString throws when a key is missing, which stops the loop at that entry. With
                // three entries where the second lacks "changes", only the first is shown.
                mUpdates.setChanges(jsonObject.getString("changes"));
                mUpdatesList.add(mUpdates);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is set even when parsing failed, so an empty list shows a blank screen
        // rather than crashing.
        myRecyclerViewAdapter = new UpdatesAdapter(mUpdatesList);
        recyclerView.setAdapter(myRecyclerViewAdapter);
        // requireContext is safe here because onCreateView only runs while the fragment is
        // attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));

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

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the references are cleared and is then dropped, so the owner
        // must set it again for the next close.
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        recyclerView = null;
        myRecyclerViewAdapter = null;
        mUpdatesList = null;
        btn_close = null;
        v = null;
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A back press plays the click sound and dismisses with state loss allowed, instead of the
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
