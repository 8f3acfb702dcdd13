// Stand-in for the part AppLovin MAX's interstitial and rewarded ads share: loadAd makes the ad ready and tells
// onAdLoaded; showAd tells onAdDisplayed, and once the ad has been on screen for SHOWN_MILLIS, what the kind of
// ad adds, then onAdHidden (ready again after loadAd).
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class FullscreenAd {
    final MaxAd ad;
    MaxAdListener listener;
    private boolean ready;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** How long an ad stays on screen, as an ad's length does on a device. */
    private static final long SHOWN_MILLIS = 5000;

    FullscreenAd(String adUnitId) {
        ad = () -> adUnitId;
    }

    public void loadAd() {
        main.post(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) return;
        ready = false;
        main.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        main.postDelayed(() -> {
            if (listener == null) return;
            watched();
            listener.onAdHidden(ad);
        }, SHOWN_MILLIS);
    }

    void watched() {
    }
}
