// Stand-in for AppLovin MAX's banner MaxAdView, inflated from XML with its unit id in the attribute
// maxads:adUnitId (xmlns:maxads="http://schemas.applovin.com/android/1.0"); loadAd tells onAdLoaded.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    public static final String NAMESPACE = "http://schemas.applovin.com/android/1.0";

    private final MaxAd ad;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxAdViewAdListener listener;

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String adUnitId = attrs == null ? null : attrs.getAttributeValue(NAMESPACE, "adUnitId");
        ad = () -> adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    /** No refresh timer here: the loaded banner stays. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        listener = null;
    }
}
