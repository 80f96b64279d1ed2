/*
 * Tests the pre-Lollipop lock service under Robolectric and supplies fixtures the activity tests
 * import. prepare() installs two packages with solid-colour icons, locks one, and stores a
 * passcode and pattern. start() runs the service, and front() adds a usage event so the service's
 * polling sees a new foreground app. enter(), draw() and unlock() then act on the overlay the
 * service adds to its window manager. The tests check that window list, the lockShowing field, the
 * static unlocked flag, toasts, vibration, started activities and the foreground notification.
 */
package com.soltara.applock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltara.applock.activity.LockAppNewInstall;
import com.soltara.security.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import locker.android.lockpattern.widget.LockPatternView;
import utils.AppLockUtils;
import utils.BitmapColorUtils;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    /**
     * Public, so the activity tests can statically import the same package, passcode and pattern.
     */
    public static final String APP = "com.example.notes";
    static final String OTHER = "com.example.maps";
    public static final String PASSCODE = "1234";
    /**
     * As draw() maps them, pattern cells are the digits 0 to 8 read row by row across a 3 by 3
     * grid; "0124" is the top row and then the centre.
     */
    public static final String PATTERN = "0124";
    /**
     * Each installed test app gets a 48 px icon filled with this colour, which fixes the
     * icon-derived background at 0xFF207030.
     */
    static final int ICON_COLOR = 0xFF2E7D32;
    /**
     * Static, so timestamps keep rising across tests as well as within one.
     */
    private static long eventTime;
    private Application context;

    /** APP is installed and locked, OTHER installed; passcode and pattern stored; defaults otherwise. */
    public static Application prepare() {
        Application context = RuntimeEnvironment.getApplication();
        // The service keeps these on static fields, so a previous test's unlock or locked package
        // would otherwise carry over.
        AppLockServicePreLoLiPop.unlocked = false;
        AppLockServicePreLoLiPop.lockedPackage = null;
        for (String pkg : new String[]{APP, OTHER}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(context.getPackageManager()).installPackage(info);
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(ICON_COLOR);
            // The package manager shadow returns this bitmap as the app icon; the overlay shows it
            // and the default background takes its colour from it.
            shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(context.getResources(), icon));
        }
        AppLockUtils.setLocked(context, APP, true);
        AppLockUtils.setPasscode(context, PASSCODE);
        set(AppLockUtils.KEY_PATTERN, PATTERN);
        return context;
    }

    public static void set(String key, Object value) {
        SharedPreferences.Editor e = AppLockUtils.prefs(RuntimeEnvironment.getApplication()).edit();
        // The value's runtime type picks the editor method; anything that is not an Integer, Long
        // or Boolean is cast to String and so must be one.
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        // commit() writes synchronously, so the setting is in place before the next poll or opened
        // screen reads it.
        e.commit();
    }

    /** Starts the service as MainActivity does. */
    static AppLockServicePreLoLiPop start() {
        // create() and then startCommand with flags 0 and start id 1 deliver the start action.
        // That action also puts the service in the foreground under notification 999, as the
        // stop-action test checks.
        return Robolectric.buildService(AppLockServicePreLoLiPop.class, new Intent("action_start_notifi"))
                .create().startCommand(0, 1).get();
    }

    /** Brings pkg to the front and lets one poll run. Each event is later than the one before. */
    static void front(String pkg) {
        // Taking the later of the previous time plus one and one second ago keeps events strictly
        // increasing even when two calls fall in the same millisecond, while keeping them close to
        // the current clock.
        eventTime = Math.max(eventTime + 1, System.currentTimeMillis() - 1000);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class))
                .addEvent(pkg, eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle();
    }

    static void idle() {
        // Advances the main looper by 500 ms of simulated time, running whatever the service has
        // scheduled in that span.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static List<View> windows(AppLockServicePreLoLiPop service) {
        // The overlay is added to the service's own window manager, so this shadow list holds the
        // lock windows currently showing.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    public static void enter(View root, String code) {
        Application context = RuntimeEnvironment.getApplication();
        for (char digit : code.toCharArray()) {
            // Each digit key is found by the resource name key_ followed by the digit, so any
            // layout using those ids can be typed on.
            int id = context.getResources().getIdentifier("key_" + digit, "id", context.getPackageName());
            root.findViewById(id).performClick();
        }
    }

    /** Draws cells on the overlay's pattern view, laid out as a 300 px square. */
    public static void draw(View root, String cells) {
        LockPatternView view = root.findViewById(R.id.pattern_view);
        // The view can only place its cells after measure and layout, so it is forced to a 300 px
        // square before any touch.
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (char c : cells.toCharArray()) {
            int cell = c - '0';
            // Cell n sits at column n % 3 and row n / 3 of 100 px cells and is touched at its
            // centre. For example, cell 4 is at (150, 150) and cell 8 at (250, 250). The first
            // event is a down and the rest are moves, all with one timestamp.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, cell % 3 * 100 + 50, cell / 3 * 100 + 50, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // The up event, placed at (0, 0), ends the gesture begun by the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Enters the stored passcode or pattern, whichever the lock type asks for. */
    static void unlock(View root) {
        // Lock type 20 is the pattern lock here; every other value is treated as a passcode lock.
        if (AppLockUtils.getLockType(RuntimeEnvironment.getApplication()) == 20) {
            draw(root, PATTERN);
        } else {
            enter(root, PASSCODE);
        }
    }

    @Before
    public void setUp() {
        context = prepare();
    }

    @Test
    public void pollingCoversOnlyALockedAppUntilTheRightPasscode() {
        AppLockServicePreLoLiPop service = start();
        // OTHER is installed but not locked, so bringing it forward adds no window.
        front(OTHER);
        assertTrue(windows(service).isEmpty());

        front(APP);
        assertEquals(1, windows(service).size());
        // frame_layout holds the pad, and its pad_icon must carry the locked app's icon.
        FrameLayout frame = windows(service).get(0).findViewById(R.id.frame_layout);
        assertNotNull(((ImageView) frame.findViewById(R.id.pad_icon)).getDrawable());
        // A further poll with APP still in front must not add a second overlay.
        idle();
        assertEquals(1, windows(service).size());

        // Bringing this app's own package forward takes the overlay down without any unlock.
        front(context.getPackageName());
        assertTrue(windows(service).isEmpty());

        // Switching back to APP covers it again before the passcode is typed.
        front(APP);
        enter(service.lockLayout, PASSCODE);
        assertTrue(windows(service).isEmpty());
        assertTrue(AppLockServicePreLoLiPop.unlocked);
        // After the unlock, a poll with APP still in front must leave it uncovered.
        idle();
        assertFalse(service.lockShowing);
    }

    @Test
    public void everyPadStyleShowsTheIconAndOpensWithTheRightEntry() {
        AppLockServicePreLoLiPop service = start();
        // Styles 1 to 6 are passcode styles under lock type 10, and 7 to 10 are pattern styles
        // under type 20; each kind is stored under its own key.
        for (int style = 1; style <= 10; style++) {
            set(AppLockUtils.KEY_LOCK_TYPE, style <= 6 ? 10 : 20);
            set(style <= 6 ? AppLockUtils.KEY_PASSCODE_STYLE : AppLockUtils.KEY_PATTERN_STYLE, style);
            // Moving to OTHER and back to APP covers APP again after the previous round's unlock,
            // so each round starts with the overlay showing.
            front(OTHER);
            front(APP);
            assertTrue("style " + style, service.lockShowing);
            assertNotNull(((ImageView) service.lockLayout.findViewById(R.id.pad_icon)).getDrawable());
            unlock(service.lockLayout);
            assertFalse("style " + style, service.lockShowing);
        }
    }

    @Test
    public void wrongEntriesVibrateToastAndKeepTheOverlay() {
        AppLockServicePreLoLiPop service = start();
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        front(APP);
        // Four wrong digits leave the overlay up, show the incorrect-passcode toast and vibrate
        // for a positive duration.
        enter(service.lockLayout, "9999");
        assertTrue(service.lockShowing);
        assertEquals(context.getString(R.string.incorrect_pass), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);

        // With no passcode stored, any four digits are wrong.
        set(AppLockUtils.KEY_PASSCODE, "");
        front(OTHER);
        front(APP);
        // Against the empty passcode the stored 1234 is refused too, giving the second toast.
        enter(service.lockLayout, PASSCODE);
        assertEquals(2, ShadowToast.shownToastCount());

        set(AppLockUtils.KEY_LOCK_TYPE, 20);
        for (int style : new int[]{7, 10}) {
            set(AppLockUtils.KEY_PATTERN_STYLE, style);
            front(OTHER);
            front(APP);
            // A one-cell pattern is refused, so the overlay stays up under both pattern styles
            // tried.
            draw(service.lockLayout, "8");
            assertTrue(service.lockShowing);
        }
        set(AppLockUtils.KEY_PATTERN, "");
        front(OTHER);
        front(APP);
        // With the stored pattern emptied, even the previously correct pattern is refused.
        draw(service.lockLayout, PATTERN);
        assertTrue(service.lockShowing);
        // Five toasts: 9999, 1234 against the empty passcode, the one-cell patterns under styles 7
        // and 10, and the old pattern against the empty one.
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void backgroundIsTheChosenOneOrTheIconColour() {
        AppLockServicePreLoLiPop service = start();
        set(AppLockUtils.KEY_BACKGROUND_INDEX, 3);
        front(APP);
        // Index 3 selects a gradient whose colour is 0xFFC62828.
        assertEquals(0xFFC62828, ((GradientDrawable) service.lockLayout.getBackground()).getColor().getDefaultColor());

        set(AppLockUtils.KEY_BACKGROUND_INDEX, 0);
        // Leaving for OTHER first makes the service cover APP again, now with index 0 in effect.
        front(OTHER);
        front(APP);
        // The icon's colour, each channel rounded down to a multiple of 16.
        assertEquals(0xFF207030, ((ColorDrawable) service.lockLayout.getBackground()).getColor());

        // The most common opaque colour wins; transparent pixels do not count.
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Of 100 pixels, 60 stay transparent; blue fills row 0 (10 pixels) and 0xFFC62828 fills
        // rows 1 to 3 (30 pixels).
        icon.eraseColor(Color.TRANSPARENT);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 4; y++) {
                icon.setPixel(x, y, y == 0 ? Color.BLUE : 0xFFC62828);
            }
        }
        // Red wins 30 to 10, and rounding its channels 0xC6, 0x28 and 0x28 down to multiples of 16
        // gives 0xFFC02020.
        assertEquals(0xFFC02020, BitmapColorUtils.getDominantColor(icon, context));
    }

    @Test
    public void screenOffCoversTheUnlockedAppAgainAndBackGoesHome() {
        AppLockServicePreLoLiPop service = start();
        front(APP);
        unlock(service.lockLayout);
        // The screen-off broadcast covers the just-unlocked app again and clears the static
        // unlocked flag; idleMainLooper() runs the delivery before the checks.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(service.lockShowing);
        assertFalse(AppLockServicePreLoLiPop.unlocked);

        // The back key on the overlay starts the home screen and takes the overlay window away.
        service.lockLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(context).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void newAppOpensThePromptUnlessLockedOrTurnedOff() {
        start();
        // A package-added broadcast for a package that is not locked starts the prompt and passes
        // the package name in install_app.
        install("com.example.new");
        Intent prompt = shadowOf(context).getNextStartedActivity();
        assertEquals(LockAppNewInstall.class.getName(), prompt.getComponent().getClassName());
        assertEquals("com.example.new", prompt.getStringExtra("install_app"));

        // Reinstalling the already locked APP starts nothing, and after KEY_LOCK_NEW_APP is
        // switched off a new package starts nothing either. The single null check below therefore
        // covers both.
        install(APP);
        set(AppLockUtils.KEY_LOCK_NEW_APP, false);
        install("com.example.other");
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    private void install(String pkg) {
        // The package name travels in a package: URI, the form the platform uses for this
        // broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stopActionRemovesTheNotificationAndPollingGoesOn() {
        ServiceController<AppLockServicePreLoLiPop> controller = Robolectric.buildService(
                AppLockServicePreLoLiPop.class, new Intent("action_start_notifi")).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(controller.get());
        // The start action runs the service in the foreground under notification id 999.
        assertEquals(999, shadow.getLastForegroundNotificationId());
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());

        // A second start command with the stop action leaves the foreground and removes the
        // notification. Yet the next front(APP) is still covered, so polling carries on.
        controller.withIntent(new Intent("action_stop_notifi")).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        front(APP);
        assertTrue(controller.get().lockShowing);
    }

    @Test
    public void aStickyRestartPollsAgainAndDestroyTakesTheOverlayAndPollingAway() {
        ServiceController<AppLockServicePreLoLiPop> controller =
                Robolectric.buildService(AppLockServicePreLoLiPop.class).create();
        AppLockServicePreLoLiPop service = controller.get();
        // Calling onStartCommand directly with a null intent and START_FLAG_RETRY, with no start
        // action, still starts polling.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        front(APP);
        assertEquals(1, windows(service).size());

        // destroy() removes the overlay, and a later front(APP) adds none, so polling ends with
        // the service.
        controller.destroy();
        assertTrue(windows(service).isEmpty());
        front(APP);
        assertTrue(windows(service).isEmpty());
    }
}
