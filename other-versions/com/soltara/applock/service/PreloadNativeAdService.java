package com.soltara.applock.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.adsdk.nativead.NativeAdCache;
import com.soltara.security.applock.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

/**
 * Runs on the IntentService worker thread and posts a request for up to AD_COUNT native ads to the
 * main thread; each one that loads is added to the shared NativeAdCache.
 */
public class PreloadNativeAdService extends IntentService {
    public static final int AD_COUNT = 3;

    public PreloadNativeAdService() {
        super("PreloadNativeAd Service");
    }

    @Override
    public void onHandleIntent(@NonNull Intent intent) {

        AdRequest adRequest = new AdRequest.Builder().build();

        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.admob_native_id))
                .forUnifiedNativeAd(nativeAd -> {
                    NativeAdCache.getInstance().addAd(nativeAd);
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {

                    }
                }).build();

        // The ad SDK loads only on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> adLoader.loadAds(adRequest, AD_COUNT));


    }
}
