/*
 * Shows a full-screen achievements list with two tab buttons, a coin counter and a shortcut to the
 * shop. onCreateView inflates the layout and getInit binds the views and preferences.
 * addItemsFromJSON then parses the achievement definitions from the remote config value
 * "Achievements", builds two adapters over the same list and wires the tab buttons. One tab shows
 * a ConcatAdapter of both adapters, the other shows the first adapter alone, and each records the
 * choice as two booleans in the default shared preferences. One click timestamp is shared by every
 * button to drop repeated taps. onDismiss notifies the listener and drops every reference.
 */
package com.cysavo.apps.adivinalarima.dialogs;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.SoundPoolManager;
import com.cysavo.apps.adivinalarima.adapters.AchievementsNoAdapter;
import com.cysavo.apps.adivinalarima.adapters.AchievementsYesAdapter;
import com.cysavo.apps.adivinalarima.models.Achievements;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsDialog extends DialogFragment {

    private RecyclerView recyclerView;
    private AchievementsYesAdapter myRecyclerViewAdapter;
    private AchievementsNoAdapter myRecyclerViewAdapterNo;
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime. All buttons share it, so a
     * tap on one button within 250 ms of an accepted tap on another is also dropped.
     */
    private long mLastClickTime;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private LinearLayout btn_close;
    private TextView top_monedas;
    private ValueAnimator animar_monedas;
    private ArrayList<Achievements> mAchievementsList;
    private FragmentManager manager;
    private ShopDialog shopDialog;
    /**
     * Called from onDismiss before the fields are cleared. It may stay null if no one sets it.
     */
    private CustomListener mListener;
    private LinearLayout btn_monedas;
    private Fragment prev;
    private Handler handler;
    private View v;
    private ConcatAdapter.Config config;
    private TextView btn_reclamados, btn_sinreclamar;
    private ConcatAdapter concatenated;

    public interface CustomListener {
        void onMyCustomAction();
    }

    public void setMyCustomListener(CustomListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style with no title bar. It is set in onCreate so it is in place when
        // onCreateDialog builds the dialog with getTheme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.full_screen_dialog);
    }

    public static AchievementsDialog newInstance() {
        return new AchievementsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getInit reads its views from v, so it must run after this inflation.
        v = inflater.inflate(R.layout.popup_achievements, container);
        getInit();

        recyclerView = v.findViewById(R.id.recyclerview);
        // The list must exist before addItemsFromJSON fills it and hands it to both adapters.
        mAchievementsList = new ArrayList<>();
        addItemsFromJSON();
        // Starts on the tab that shows both adapters, which matches the adapter that
        // addItemsFromJSON installs.
        editor.putBoolean("sinreclamar", true);
        editor.putBoolean("reclamados", false);
        editor.apply();

        btn_monedas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundPoolManager.Reproducir("clic_sonido");
                // Drops a tap that comes within 250 ms of the last accepted one, though the click
                // sound still plays. For example, after a tap accepted at 1000 ms, a tap at 1200
                // ms is dropped (200 < 250) and one at 1260 ms is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Showing an instance that is already added would throw an
                    // IllegalStateException, so a repeat open is skipped.
                    if (!shopDialog.isAdded()) {
                        shopDialog.show(manager, "ShopDialog");
                    }
                }
            }
        });

        // When the shop reports back, its fragment is removed from the activity's manager by tag.
        // The coin label is then reread from preferences, defaulting to 0, so it shows any change
        // made in the shop.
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

        return v;
    }

    /**
     * Builds the list from remote config and sets up the RecyclerView and the tab buttons. A
     * JSONException stops parsing at the failing element, and items already read stay in the list.
     * An empty or malformed string leaves the list empty, but the adapters are still created
     * either way.
     */
    private void addItemsFromJSON() {
        Achievements mAchievements;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String json = mFirebaseRemoteConfig.getString("Achievements");
        try {
            JSONArray jsonArray;
            jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                mAchievements = new Achievements();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                mAchievements.setKey(jsonObject.getString("key"));
                mAchievements.setClave(jsonObject.getString("clave"));
                mAchievements.setIcono(jsonObject.getString("icono"));
                // getInt and getString throw for a missing or mistyped field, which ends the loop
                // at this element.
                mAchievements.setMeta(jsonObject.getInt("meta"));
                mAchievements.setMonedas(jsonObject.getInt("monedas"));
                mAchievements.setNombre(jsonObject.getString("nombre"));
                mAchievementsList.add(mAchievements);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both adapters are given the same list instance. Only the first one also receives the
        // coin label.
        myRecyclerViewAdapter = new AchievementsYesAdapter(mAchievementsList, top_monedas);
        myRecyclerViewAdapterNo = new AchievementsNoAdapter(mAchievementsList);
        // SHARED_STABLE_IDS makes the ConcatAdapter pass each adapter's own ids through unchanged,
        // so ids from the two adapters must not collide. Each adapter must already report stable
        // ids when it is added, which is why the two setHasStableIds calls come before the
        // constructor.
        config = new ConcatAdapter.Config.Builder().setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS).build();
        myRecyclerViewAdapter.setHasStableIds(true);
        myRecyclerViewAdapterNo.setHasStableIds(true);

        concatenated = new ConcatAdapter(config, myRecyclerViewAdapter, myRecyclerViewAdapterNo);
        recyclerView.setAdapter(concatenated);
        // With no item animator, notifyDataSetChanged redraws the rows without change animations.
        recyclerView.setItemAnimator(null);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Selects the combined tab: it highlights this button, resets the other, stores the flags,
        // restores the concatenated adapter and refreshes both adapters.
        btn_sinreclamar.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                btn_sinreclamar.setBackgroundResource(R.drawable.bg_btn_actual);
                btn_sinreclamar.setTextColor(getResources().getColor(R.color.blue));
                btn_reclamados.setBackgroundResource(R.drawable.bg_toolbar);
                btn_reclamados.setTextColor(getResources().getColor(R.color.white));

                editor.putBoolean("sinreclamar", true);
                editor.putBoolean("reclamados", false);
                editor.apply();
                recyclerView.setAdapter(concatenated);
                myRecyclerViewAdapter.notifyDataSetChanged();
                myRecyclerViewAdapterNo.notifyDataSetChanged();
            }
        });

        // Selects the tab that shows only the first adapter, so only that adapter is refreshed.
        btn_reclamados.setOnClickListener(view -> {
            SoundPoolManager.Reproducir("clic_sonido");
            if (SystemClock.elapsedRealtime() - mLastClickTime < 250) {

            } else {
                mLastClickTime = SystemClock.elapsedRealtime();
                btn_reclamados.setBackgroundResource(R.drawable.bg_btn_actual);
                btn_reclamados.setTextColor(getResources().getColor(R.color.blue));
                btn_sinreclamar.setBackgroundResource(R.drawable.bg_toolbar);
                btn_sinreclamar.setTextColor(getResources().getColor(R.color.white));

                editor.putBoolean("sinreclamar", false);
                editor.putBoolean("reclamados", true);
                editor.apply();
                recyclerView.setAdapter(myRecyclerViewAdapter);
                myRecyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Needs v already inflated and the fragment attached, because it calls findViewById on v and
     * calls requireActivity.
     */
    void getInit() {
        handler = new Handler();
        mLastClickTime = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        editor = preferences.edit();
        // The shop dialog is shown on the activity's fragment manager, not on this fragment's
        // child manager.
        manager = requireActivity().getSupportFragmentManager();
        shopDialog = ShopDialog.newInstance();
        btn_sinreclamar = v.findViewById(R.id.btn_sinreclamar);
        btn_reclamados = v.findViewById(R.id.btn_reclamados);
        top_monedas = v.findViewById(R.id.top_monedas);
        top_monedas.setText(String.valueOf(preferences.getInt(getString(R.string.db_us_monedas), 0)));
        btn_monedas = v.findViewById(R.id.btn_monedas);
        btn_close = v.findViewById(R.id.btn_close);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onMyCustomAction();
        }
        if (animar_monedas != null) {
            animar_monedas.removeAllListeners();
            animar_monedas.removeAllUpdateListeners();
            animar_monedas.cancel();
        }
        mAchievementsList.clear();
        mAchievementsList = null;
        myRecyclerViewAdapter = null;
        myRecyclerViewAdapterNo = null;
        recyclerView = null;
        preferences = null;
        editor = null;
        animar_monedas = null;
        top_monedas = null;
        btn_close = null;
        btn_monedas = null;
        shopDialog = null;
        v = null;
        config = null;
        btn_reclamados = null;
        btn_sinreclamar = null;
        concatenated = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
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
