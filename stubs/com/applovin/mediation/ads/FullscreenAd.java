// Stand-in for the part AppLovin MAX's interstitial and rewarded ads share: loadAd makes the ad ready and tells
// onAdLoaded; showAd tells onAdDisplayed, what the kind of ad adds, then onAdHidden (ready again after loadAd).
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
            if (listener == null) return;
            listener.onAdDisplayed(ad);
            watched();
            listener.onAdHidden(ad);
        });
    }

    void watched() {
    }
}
