/*
 * Tests the full-screen lock activity under Robolectric, reusing the service test's fixtures.
 * prepare() installs and locks the app and stores the passcode and pattern, and enter() and draw()
 * press keys or trace cells on the activity's overlay. Each test opens a fresh activity and drives
 * it through that overlay or its fingerprint helper. It then checks the window manager's views,
 * toasts, the static flags on the pre-Lollipop service and the stored preferences.
 */
package com.soltara.applock.activity;

import static com.soltara.applock.service.AppLockServiceTest.APP;
import static com.soltara.applock.service.AppLockServiceTest.PASSCODE;
import static com.soltara.applock.service.AppLockServiceTest.PATTERN;
import static com.soltara.applock.service.AppLockServiceTest.draw;
import static com.soltara.applock.service.AppLockServiceTest.enter;
import static com.soltara.applock.service.AppLockServiceTest.prepare;
import static com.soltara.applock.service.AppLockServiceTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.view.View;

import com.soltara.applock.service.AppLockServicePreLoLiPop;
import com.soltara.applock.view.BackButtonAwareLayout;
import com.soltara.security.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import utils.AppLockUtils;

@RunWith(RobolectricTestRunner.class)
public class AppLockScreenActivityTest {
    private Application context;

    @Before
    public void setUp() {
        context = prepare();
        // Names the package being unlocked; the first test expects this same value stored under
        // KEY_LAST_UNLOCKED after a correct entry.
        AppLockServicePreLoLiPop.lockedPackage = APP;
    }

    private AppLockScreenActivity open() {
        // setup() runs the activity through create, start and resume, so its overlay is already
        // attached when a test begins.
        return Robolectric.buildActivity(AppLockScreenActivity.class).setup().get();
    }

    private static boolean shown(AppLockScreenActivity activity, View overlay) {
        // The overlay counts as shown only while the shadow of the activity's window manager still
        // lists it among its added views.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.windowManager)).getViews().contains(overlay);
    }

    private ShadowFingerprintManager sensor() {
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        // Reporting hardware and one enrolled fingerprint lets the activity offer the fingerprint
        // prompt that the fingerprint tests expect.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    @Test
    public void passcodeAndPatternUnlockAndWrongEntriesAreRefused() {
        AppLockScreenActivity activity = open();
        BackButtonAwareLayout overlay = activity.backButtonLayout;
        assertTrue(shown(activity, overlay));
        enter(overlay, "9999");
        assertEquals(context.getString(R.string.incorrect_pass), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.lockViewAttached);
        // Only the correct passcode finishes the activity, takes the overlay off the window
        // manager, raises the service's static unlocked flag and records APP as the last unlocked
        // package.
        enter(overlay, PASSCODE);
        assertTrue(activity.isFinishing());
        assertFalse(shown(activity, overlay));
        assertTrue(AppLockServicePreLoLiPop.unlocked);
        assertEquals(APP, AppLockUtils.prefs(context).getString(AppLockUtils.KEY_LAST_UNLOCKED, null));

        // The flag is static and was just set by the passcode unlock, so it is cleared first;
        // otherwise the pattern run's final assertion would pass without a pattern unlock.
        AppLockServicePreLoLiPop.unlocked = false;
        set(AppLockUtils.KEY_LOCK_TYPE, 20);
        // With KEY_LOCK_TYPE at 20 the new activity asks for a pattern, which is also how the
        // service test's unlock() helper reads that value.
        activity = open();
        overlay = activity.backButtonLayout;
        draw(overlay, "8");
        // Two toasts in total: the earlier wrong passcode and this one-cell pattern, which is
        // refused like any wrong entry.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(activity.lockViewAttached);
        draw(overlay, PATTERN);
        assertTrue(activity.isFinishing());
        assertTrue(AppLockServicePreLoLiPop.unlocked);
    }

    /** Mode 1 marks the app as opened; mode 2 stamps the unlock time; mode 3 stores neither. */
    @Test
    public void unlockRecordsTheRelockBookkeeping() {
        for (int mode = 1; mode <= 3; mode++) {
            // Both keys are cleared each round so that a value stored in an earlier mode cannot
            // satisfy a later mode's assertion.
            AppLockUtils.prefs(context).edit().remove("start_first_app" + APP).remove(APP + "time_last").commit();
            set(AppLockUtils.KEY_LOCK_MODE, mode);
            enter(open().backButtonLayout, PASSCODE);
            assertEquals(mode == 1, AppLockUtils.getBoolean(context, "start_first_app" + APP));
            // The stamp is checked only for being positive, not for any particular time.
            assertEquals(mode == 2, AppLockUtils.getLong(context, APP + "time_last") > 0);
        }
    }

    @Test
    public void fingerprintPromptUnlocksAndTheIconTogglesToThePad() {
        ShadowFingerprintManager sensor = sensor();
        AppLockScreenActivity activity = open();
        // Runs 300 ms of main-looper work before the prompt's visibility is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.fingerprintPromptView.getVisibility());
        assertEquals(View.INVISIBLE, activity.lockView.getVisibility());

        // The shadow reports a failed match to the activity's callback; the status line shows the
        // failure and, 500 ms later, goes back to the use-finger text.
        sensor.authenticationFails();
        assertEquals(context.getString(R.string.fingerprint_not_recognized), activity.statusText.getText().toString());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(context.getString(R.string.use_finger), activity.statusText.getText().toString());

        // The change-style icon swaps which of the prompt and the pad is visible, so two clicks
        // bring the prompt back.
        View toggle = activity.backButtonLayout.findViewById(R.id.change_style_icon);
        toggle.performClick();
        assertEquals(View.INVISIBLE, activity.fingerprintPromptView.getVisibility());
        assertEquals(View.VISIBLE, activity.lockView.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, activity.fingerprintPromptView.getVisibility());

        // A successful match finishes the activity and sets the static unlocked flag, just as a
        // correct passcode does.
        sensor.authenticationSucceeds();
        assertTrue(activity.isFinishing());
        assertTrue(AppLockServicePreLoLiPop.unlocked);
    }

    @Test
    public void lockoutStaysAndFingerprintOffShowsThePad() {
        sensor();
        AppLockScreenActivity activity = open();
        // The helper's callbacks are called directly rather than through the shadow sensor, so
        // that a lockout error with a chosen code can be delivered.
        activity.fingerprintHelper.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
        assertEquals(context.getString(R.string.too_many_attemts), activity.statusText.getText().toString());
        activity.fingerprintHelper.onAuthenticationFailed();
        // Unlike the plain failure in the test above, after a lockout the not-recognized text is
        // still showing 500 ms later, and the pad stays attached.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(context.getString(R.string.fingerprint_not_recognized), activity.statusText.getText().toString());
        assertTrue(activity.lockViewAttached);

        set(AppLockUtils.KEY_FINGERPRINT_UNLOCK, false);
        // With KEY_FINGERPRINT_UNLOCK off, the sensor is still present, yet the activity opens on
        // the pad and hides both the prompt and the toggle icon.
        activity = open();
        assertEquals(View.VISIBLE, activity.lockView.getVisibility());
        assertEquals(View.INVISIBLE, activity.fingerprintPromptView.getVisibility());
        assertEquals(View.INVISIBLE, activity.backButtonLayout.findViewById(R.id.change_style_icon).getVisibility());
    }

    @Test
    public void backGoesHomeAndBackgroundIsPresetOrIconColour() {
        AppLockScreenActivity activity = open();
        BackButtonAwareLayout overlay = activity.backButtonLayout;
        // With the default background index the overlay is a flat colour taken from the app icon.
        // ICON_COLOR 0xFF2E7D32 has its channels 0x2E, 0x7D and 0x32 rounded down to multiples of
        // 16, giving 0xFF207030.
        assertEquals(0xFF207030, ((ColorDrawable) overlay.getBackground()).getColor());
        // Only the key-up half of the back press is sent, and that is enough to go home, drop the
        // overlay and finish without unlocking.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(context).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
        assertFalse(shown(activity, overlay));
        assertTrue(activity.isFinishing());
        assertFalse(AppLockServicePreLoLiPop.unlocked);

        set(AppLockUtils.KEY_BACKGROUND_INDEX, 3);
        // Background index 3 replaces the icon colour with a gradient drawable whose colour is
        // 0xFFC62828.
        assertEquals(0xFFC62828, ((GradientDrawable) open().backButtonLayout.getBackground()).getColor().getDefaultColor());
    }
}
