package utils;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

/**
 * Loads a native ad into an ad slot: the loading placeholder shows while it loads, then the ad
 * replaces it. The slot's own visibility stays the caller's.
 */
public class NativeAdHelper {
    public static void loadNativeAd(Activity activity, View container, FrameLayout adLayout, View shimmer,
                                    boolean showShimmer, String adUnitId) {
        shimmer.setVisibility(showShimmer ? View.VISIBLE : View.GONE);
        adLayout.setVisibility(View.GONE);
        new AdLoader.Builder(activity, adUnitId).forNativeAd(ad -> {
            TextView headline = new TextView(activity);
            headline.setText(ad.getHeadline());
            adLayout.removeAllViews();
            adLayout.addView(headline);
            shimmer.setVisibility(View.GONE);
            adLayout.setVisibility(View.VISIBLE);
        }).build().loadAd(new AdRequest.Builder().build());
    }
}
