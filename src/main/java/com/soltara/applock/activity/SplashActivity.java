/*
 * Serves as the launch screen. It applies ad and remote-config setup, resolves the premium flag,
 * then opens exactly one next screen. Premium users reach MainActivity about 2 s later, 1 s of
 * posting plus 1 s in scheduleMain. Otherwise a splash ad is requested, and the first of four
 * events leads to IntroActivity one second later: ad dismissal, ad failure, the 8 s timeout, or a
 * load with the remote skip flag set. navigationGuard decides which caller wins. Non-premium users
 * also get a large banner.
 */
package com.soltara.applock.activity;

import ads.AdLoadError;
import ads.SplashAdManager;

import analytics.EventLogger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import billing.PurchaseManager;

import com.soltara.applock.MyApplicationKT;
import com.soltara.security.applock.R;
import com.btbapps.core.AdsConfig;
import com.btbapps.core.AdsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.initialization.InitializationStatus;

import databinding.ActivitySplashBinding;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import utils.LocaleHelper;
import utils.PremiumUtils;
import utils.RemoteConfigValues;

public class SplashActivity extends AppCompatActivity implements SplashAdManager.Listener {
    public static final String TAG = "SplashActivity";

    public ActivitySplashBinding binding;
    public Context baseContext;
    public FrameLayout adContainer;
    /**
     * Set from 0 to 1 by whichever of intro or main is scheduled first, or by onDestroy, so later
     * callbacks or the timeout cannot open a second screen.
     */
    public AtomicInteger navigationGuard = new AtomicInteger(0);
    /**
     * Bound to the main looper, it carries both the timeout and the delayed navigation posts. That
     * is why onDestroy can cancel all of them with one call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The timeout leads only to intro, never to main. Without an ad callback, intro opens about 9
     * s after onCreate: 8000 ms here plus the 1000 ms delay in scheduleIntro.
     */
    public Runnable timeoutRunnable = () -> scheduleIntro();
    public long timeoutMillis = 8000;
    public Boolean shouldSkipAds = false;

    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase == null) {
            return;
        }
        baseContext = newBase;
        super.attachBaseContext(LocaleHelper.INSTANCE.applyLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same relaunch check as IntroActivity: a launcher intent landing on an existing task
        // closes this extra copy.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }

        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        setContentView(binding.root);

        // Ad unit ids go into the AdsConfig singleton before AdsConfig.init runs. The remote
        // config callback later fills in timing values.
        initAds();
        initRemoteConfig();

        if (PurchaseManager.Companion.getInstance().shouldResetPremium()) {
            MyApplicationKT.Companion.setPremium(false);
            PurchaseManager.Companion.getInstance().resetPremium();
            PurchaseManager.Companion.getInstance().savePremiumState();
        }
        MyApplicationKT.Companion.setPremium(PremiumUtils.isPremium(this));
        shouldSkipAds = MyApplicationKT.isPremium();
        if (shouldSkipAds) {
            // The premium path posts no timeout and makes no splash ad request.
            handler.postDelayed(this::scheduleMain, 1000);
        } else {
            // This activity is the listener, so onAdLoaded, onAdFailed or onAdDismissed decide
            // where navigation goes.
            SplashAdManager.Companion.load(getApplicationContext(), this, false);
            handler.postDelayed(timeoutRunnable, timeoutMillis);
        }

        loadBannerAd();

        if (shouldSkipAds) {
            binding.adNotice.setVisibility(View.GONE);
        }

        EventLogger.logEvent("on_screen_splash");
    }

    /**
     * Checks premium on its own, so it returns immediately for premium users.
     */
    public final void loadBannerAd() {
        if (MyApplicationKT.isPremium()) {
            return;
        }

        adContainer = findViewById(R.id.adViewContainer);
        AdView adView = new AdView(this);
        String adUnitId = getString(R.string.admob_banner_id_at_splash);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.LARGE_BANNER);

        // Remove all views và add ad mới
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public final void initAds() {
        AdsConfig adConfig = AdsConfig.getInstance();
        adConfig.bannerAdId = R.string.admob_banner_id;
        adConfig.interstitialAdId = R.string.admob_full_id;
        adConfig.nativeAdId = R.string.admob_native_id;
        adConfig.appOpenAdId = R.string.app_open_admob_id;

        AdsConfig.init(this, false, "YOUR_APP_ID", false, SplashActivity::onAdsInitialized, "YOUR_SDK_KEY"
        );
    }

    public final void initRemoteConfig() {
        AdsConfig.initRemoteConfig(this, R.xml.remote_config_defaults, SplashActivity::configureAdTimings);
    }

    public static Unit onAdsInitialized(InitializationStatus status) {
        return null;
    }

    /**
     * Runs as the remote config callback. It copies three timing values and the option flag into
     * the shared AdsConfig.
     */
    public static Unit configureAdTimings() {
        AdsConfig adConfig = AdsConfig.getInstance();
        adConfig.adTimingFirst = RemoteConfigValues.getAdTimingFirst();
        adConfig.adTimingSecond = RemoteConfigValues.getAdTimingSecond();
        adConfig.adTimingThird = RemoteConfigValues.getAdTimingThird();
        adConfig.adOptionEnabled = RemoteConfigValues.isAdOptionEnabled();
        return null;
    }

    public final void scheduleIntro() {
        // Only the first caller changes the guard from 0 to 1 and posts navigation; later calls do
        // nothing. The open itself still waits 1000 ms.
        if (navigationGuard.compareAndSet(0, 1)) {
            handler.postDelayed(this::openIntro, 1000);
        }
    }

    public final void scheduleMain() {
        if (navigationGuard.compareAndSet(0, 1)) {
            handler.postDelayed(this::openMain, 1000);
        }
    }

    private void openIntro() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
        // Finishing removes the splash, so back from the next screen cannot return here.
        finish();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A recreated splash schedules its own screen, so this one's pending timers and late ad
     * callbacks open none.
     */
    @Override
    protected void onDestroy() {
        // Closes the guard before removing posts, so a callback arriving after this cannot
        // schedule anything.
        navigationGuard.set(1);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Không cho phép thoát khỏi màn hình này.
    }

    public Context getActiveContext() {
        return baseContext != null ? baseContext : this;
    }

    @Override
    public void onAdLoaded(@Nullable SplashAdManager ad) {
        // Cancels the timeout first, so it cannot open intro while the ad is on screen. If
        // navigation was already scheduled, the ad is not shown.
        handler.removeCallbacks(this.timeoutRunnable);
        if (this.navigationGuard.get() != 0) {
            return;
        } else if (RemoteConfigValues.shouldSkipSplashAd()) {
            scheduleIntro();
            return;
        }
        ad.show(this);
    }

    @Override
    public void onAdFailed(@Nullable SplashAdManager ad, @NonNull AdLoadError error) {
        // The timeout remains posted, but the guard set here makes its later scheduleIntro call do
        // nothing.
        AdsTracker.onAdFailed();
        scheduleIntro();
    }

    @Override
    public void onAdDismissed(@Nullable SplashAdManager ad) {
        // Removes the timeout again in case it was re-posted or never cancelled, then moves on to
        // intro.
        handler.removeCallbacks(timeoutRunnable);
        scheduleIntro();
    }
}
