/*
 * Drives the intro through to passcode setup. It waits 2000 ms, clicks Next three times, then
 * types each code and presses OK. A confirmation that differs from the first entry stores nothing
 * and opens nothing. A matching pair stores the passcode, starts MainActivity and finishes the
 * intro.
 */
package fragment;

import static com.soltara.applock.activity.Launcher.idle;
import static com.soltara.applock.activity.Launcher.openIntro;
import static com.soltara.applock.activity.Launcher.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltara.applock.activity.IntroActivity;
import com.soltara.applock.activity.MainActivity;
import com.soltara.security.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.AppLockUtils;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
    private IntroActivity intro;

    private void enter(String code) {
        ((TextView) intro.findViewById(R.id.setup_passcode)).setText(code);
        intro.findViewById(R.id.setup_ok).performClick();
    }

    @Test
    public void storesThePasscodeOnceConfirmedAndOpensMain() {
        intro = openIntro();
        idle(2000);
        for (int i = 0; i < 3; i++) {
            intro.binding.btnNext.performClick();
        }
        idle(0);

        // The first entry followed by a differing confirmation is a mismatch.
        enter("1234");
        enter("1243");
        assertNull(AppLockUtils.getPasscode(intro));
        assertNull(started());

        // Setup starts over after the mismatch, so a fresh first entry and confirmation are
        // needed.
        enter("1234");
        enter("1234");
        assertEquals("1234", AppLockUtils.getPasscode(intro));
        // started() gives the intent that was launched, here checked by its target class.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
