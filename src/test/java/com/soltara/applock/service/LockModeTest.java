/*
 * Runs every relock-mode test twice, once with the passcode pad and once with the pattern pad,
 * using the shared helpers in AppLockServiceTest. Before each test, setUp prepares the context and
 * stores the lock type. Each test then picks a mode, starts the service, brings APP to the front
 * and unlocks it. It then checks the stored per-app flags and whether coming back to APP covers it
 * again. lockAndUnlock sets the service field that coveredOnReturn reads, so it must run first in
 * every test.
 */
package com.soltara.applock.service;

import static com.soltara.applock.service.AppLockServiceTest.APP;
import static com.soltara.applock.service.AppLockServiceTest.OTHER;
import static com.soltara.applock.service.AppLockServiceTest.front;
import static com.soltara.applock.service.AppLockServiceTest.idle;
import static com.soltara.applock.service.AppLockServiceTest.set;
import static com.soltara.applock.service.AppLockServiceTest.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collection;

import utils.AppLockUtils;

/** Each relock mode's lock and unlock, with the passcode pad (type 10) and the pattern pad (20). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LockModeTest {
    private final int lockType;
    private Context context;
    private AppLockServicePreLoLiPop service;

    public LockModeTest(int lockType) {
        this.lockType = lockType;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "lock type {0}")
    public static Collection<Object[]> lockTypes() {
        // Each inner array is one constructor argument, so the two rows give two runs of each
        // test.
        return Arrays.asList(new Object[][]{{10}, {20}});
    }

    @Before
    public void setUp() {
        // Tests read the stored per-app values through this context.
        context = AppLockServiceTest.prepare();
        set(AppLockUtils.KEY_LOCK_TYPE, lockType);
    }

    /** Starts the service in the mode, covers APP and unlocks it. */
    private void lockAndUnlock(int mode) {
        set(AppLockUtils.KEY_LOCK_MODE, mode);
        service = AppLockServiceTest.start();
        front(APP);
        assertTrue(service.lockShowing);
        unlock(service.lockLayout);
        assertFalse(service.lockShowing);
        // Idling runs any queued work, so the lock must stay hidden afterwards and not only at the
        // moment of the unlock.
        idle();
        assertFalse(service.lockShowing);
    }

    /**
     * Putting OTHER in front and then APP makes APP count as left and returned to; the result is
     * whether the lock covers it then.
     */
    private boolean coveredOnReturn() {
        front(OTHER);
        front(APP);
        return service.lockShowing;
    }

    @Test
    public void mode3LocksEveryTime() {
        lockAndUnlock(3);
        // Mode 3 stores neither the first-unlock flag nor a last-unlock time, so nothing spares
        // the next visit.
        assertFalse(AppLockUtils.getBoolean(context, "start_first_app" + APP));
        assertEquals(0, AppLockUtils.getLong(context, APP + "time_last"));
        assertTrue(coveredOnReturn());
    }

    @Test
    public void mode2LocksAgainOnceTheIntervalHasPassed() {
        long before = System.currentTimeMillis();
        lockAndUnlock(2);
        assertTrue(AppLockUtils.getLong(context, APP + "time_last") >= before);
        assertFalse(coveredOnReturn());

        set(APP + "time_last", System.currentTimeMillis() - 61000);
        // time_last was just moved 61000 ms into the past, so this return falls after the
        // interval.
        assertTrue(coveredOnReturn());
    }

    @Test
    public void mode1LocksUntilTheFirstUnlockSinceScreenOff() {
        lockAndUnlock(1);
        assertTrue(AppLockUtils.getBoolean(context, "start_first_app" + APP));
        assertFalse(coveredOnReturn());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Running the main looper delivers the screen-off broadcast, which clears the flag.
        ShadowLooper.idleMainLooper();
        assertFalse(AppLockUtils.getBoolean(context, "start_first_app" + APP));
        idle();
        // APP is still in front, so once queued work runs the lock covers it again without a new
        // switch.
        assertTrue(service.lockShowing);
    }
}
