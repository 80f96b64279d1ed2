/*
 * Drives the intro screen reached through the splash. Its Next button appears only after a delay
 * and pages through three slides, hiding the native ad container on the middle one. The first-open
 * preference decides both the starting slide and where the last click leads. On a first open that
 * click shows the setup fragment and clears the flag; otherwise it opens the main screen.
 */
package com.soltara.applock.activity;

import static com.soltara.applock.activity.Launcher.idle;
import static com.soltara.applock.activity.Launcher.openIntro;
import static com.soltara.applock.activity.Launcher.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.soltara.security.applock.R;

import databinding.ActivityIntroBinding;
import fragment.SetupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void nextAppearsAfterTheDelayAndWalksTheSlidesToTheSetup() {
        IntroActivity intro = openIntro();
        ActivityIntroBinding binding = intro.binding;
        assertEquals(View.INVISIBLE, binding.btnNext.getVisibility());
        idle(2000);
        assertEquals(View.VISIBLE, binding.btnNext.getVisibility());
        assertEquals(View.VISIBLE, binding.nativeAdLayout.getVisibility());

        binding.btnNext.performClick();
        assertEquals(1, binding.viewPager.getCurrentItem());
        // The ad container is hidden on the middle slide and shown again on the last one.
        assertEquals(View.INVISIBLE, binding.nativeAdContainer.getVisibility());
        binding.btnNext.performClick();
        assertEquals(2, binding.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, binding.nativeAdContainer.getVisibility());

        // On a first open, the click on the last slide stays in this activity: it shows
        // SetupFragment in my_fragment, clears the first-open flag and starts no other activity.
        // idle(0) runs whatever is already queued on the main looper before the fragment is looked
        // up.
        binding.btnNext.performClick();
        idle(0);
        assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.my_fragment) instanceof SetupFragment);
        assertFalse(AppPreferences.INSTANCE.isFirstOpen(intro));
        assertNull(started());
    }

    @Test
    public void laterOpensStartOnTheLastSlideAndLeaveForMain() {
        // With the first open already done, the intro starts on the last slide. One Next click,
        // once the button shows after 2 s, starts MainActivity and finishes without adding the
        // setup fragment.
        AppPreferences.INSTANCE.setFirstOpen(RuntimeEnvironment.getApplication(), false);
        IntroActivity intro = openIntro();
        assertEquals(2, intro.binding.viewPager.getCurrentItem());

        idle(2000);
        intro.binding.btnNext.performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertNull(intro.getSupportFragmentManager().findFragmentById(R.id.my_fragment));
    }
}
