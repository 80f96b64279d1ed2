// Stand-in for Google Mobile Ads' (AdMob) nativead.NativeAd: a test ad with a headline only.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public String getHeadline() {
        return "Test ad";
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
