/*
 * Launches the app through its launcher intent and follows the splash screen on simulated time. A
 * free user's splash holds an ad container, shows one ad and then opens the intro. A user whom
 * billing reports as paid skips ads and reaches the main screen after 2 s. Both the ad's
 * completion and a timeout can lead to the intro, and the tests check that it is started exactly
 * once and that a late ad or a replaced splash's ad is not shown.
 */
package com.soltara.applock.activity;

import static com.soltara.applock.activity.Launcher.idle;
import static com.soltara.applock.activity.Launcher.launch;
import static com.soltara.applock.activity.Launcher.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import ads.SplashAdManager;

import billing.PurchaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import utils.AppLockUtils;
import utils.LocaleHelper;
import utils.PremiumUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @After
    public void restoreAdLoadTime() {
        // loadMillis is static and the timeout test raises it to 10 s, so it is set back to 1000
        // ms after each test.
        SplashAdManager.loadMillis = 1000;
    }

    private static int adsShown() {
        // Ads are counted by the log entries under SplashAdManager.TAG, which the tests treat as
        // one entry per ad shown since the log was last cleared.
        return ShadowLog.getLogsForTag(SplashAdManager.TAG).size();
    }

    @Test
    public void freeUserSeesTheAdsThenTheIntro() {
        // A stored premium flag alone does not pass billing's check: billing says unpaid.
        AppLockUtils.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean(PremiumUtils.KEY_PREMIUM, true).apply();
        SplashActivity splash = (SplashActivity) launch();
        assertEquals(View.VISIBLE, splash.binding.adNotice.getVisibility());
        // The container already holds one child before any time passes, so the ad view is added
        // while the splash is being set up.
        assertEquals(1, splash.adContainer.getChildCount());

        idle(2000);
        assertEquals(1, adsShown());
        assertEquals(IntroActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void premiumUserSkipsTheAdsAndReachesMainAfterTwoSeconds() {
        PurchaseManager.Companion.getInstance().markPurchasedForTest();
        SplashActivity splash = (SplashActivity) launch();
        assertEquals(View.GONE, splash.binding.adNotice.getVisibility());
        assertNull(splash.adContainer);

        // Nothing has started at 1.9 s and the main screen has by 2.1 s, so the premium path waits
        // about 2 s and shows no ad.
        idle(1900);
        assertNull(started());
        idle(200);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(0, adsShown());
    }

    @Test
    public void theIntroOpensOnceWhetherTheAdOrTheTimeoutComesFirst() {
        // The ad is dismissed at 1 s and the intro opens at 2 s; the 8 s timeout adds nothing.
        launch();
        idle(10_000);
        assertEquals(IntroActivity.class.getName(), started().getComponent().getClassName());
        // A second started() returning null shows that the timeout did not open the intro a second
        // time.
        assertNull(started());

        // An ad slower than the timeout: the intro opens at 9 s and the late ad is not shown.
        ShadowLog.clear();
        SplashAdManager.loadMillis = 10_000;
        launch();
        // The checks at 8.9 s and 9.1 s bracket the timeout. The extra 2 s then reach 11.1 s, past
        // the 10 s load, and still start nothing.
        idle(8900);
        assertNull(started());
        idle(200);
        assertEquals(IntroActivity.class.getName(), started().getComponent().getClassName());
        idle(2000);
        assertNull(started());
        assertEquals(0, adsShown());

        // A splash recreated while its ad is pending: only the new one shows the ad and opens the intro.
        SplashAdManager.loadMillis = 1000;
        Application app = RuntimeEnvironment.getApplication();
        // recreate() destroys the first splash while its one-second ad is still loading and builds
        // a new one from the same intent.
        Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().recreate();
        idle(10_000);
        assertEquals(IntroActivity.class.getName(), started().getComponent().getClassName());
        assertNull(started());
        assertEquals(1, adsShown());
    }

    @Test
    public void theStoredLanguageIsApplied() {
        AppLockUtils.prefs(RuntimeEnvironment.getApplication()).edit().putString(LocaleHelper.KEY_LANGUAGE, "fr").apply();
        // Storing "fr" under KEY_LANGUAGE before launch makes the launched activity's resources
        // report French as their first locale.
        assertEquals("fr", launch().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
