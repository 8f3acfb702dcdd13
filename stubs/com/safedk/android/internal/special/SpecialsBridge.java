// Stand-in for SafeDK's SpecialsBridge: destroys a banner as the ad SDK would.
package com.safedk.android.internal.special;

import com.applovin.mediation.ads.MaxAdView;

public class SpecialsBridge {
    public static void maxAdViewDestroy(MaxAdView adView) {
        if (adView != null) adView.destroy();
    }
}
