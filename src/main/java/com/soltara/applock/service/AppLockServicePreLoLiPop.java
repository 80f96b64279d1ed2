/*
 * Runs as a sticky started service that checks the foreground app on the main thread and, when a
 * protected app comes to the front, covers the screen with a full-screen overlay added through
 * WindowManager. The overlay is built from one of several passcode or pattern controllers, chosen
 * by stored style settings. The poll loop, the controllers' unlock callbacks and the screen-off
 * receiver all share currentPackage, lastPackage, lockedPackage, unlocked and lockShowing, and
 * read them to decide when to show or remove the overlay. Lock modes 1, 2 and 3 from AppLockUtils
 * decide when an app is locked again, using per-package flags and timestamps that a successful
 * unlock writes. A second receiver watches app installs and can open a prompt for the new app.
 */
package com.soltara.applock.service;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.applocker.core.lock.ClassicPasscodeController;
import com.applocker.core.lock.ClassicPatternController;
import com.applocker.core.lock.EmojiPatternController;
import com.applocker.core.lock.LovePasscodeController;
import com.applocker.core.lock.ModernPatternController;
import com.applocker.core.lock.PasscodeController;
import com.applocker.core.lock.PasscodeStyle2Controller;
import com.applocker.core.lock.PasscodeStyle3Controller;
import com.applocker.core.lock.PasswordStyle4Controller;
import com.applocker.core.lock.PasswordStyle5Controller;
import com.applocker.core.lock.PatternController;
import com.applocker.core.lock.StylePatternController;
import utils.BitmapColorUtils;
import utils.ToastUtils;
import com.applocker.core.util.LogUtils;
import com.applocker.core.util.NotificationUtils;
import utils.AppLockUtils;
import com.soltara.applock.activity.LockAppNewInstall;
import com.soltara.applock.view.BackButtonAwareLayout;
import com.soltara.security.applock.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternViewEmoji;

public class AppLockServicePreLoLiPop extends Service {
    public static final String TAG = "AppLockService";
    /**
     * Message code passed from packageAddedReceiver to packageHandler; the handler ignores every
     * other code.
     */
    public static final int PACKAGE_ADDED_MSG = 1048581;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * View of the current lock controller, placed inside lockLayout's frame; setupPasscodeLock or
     * setupPatternLock sets it on each show.
     */
    public View lockView;

    /**
     * True from just before windowManager.addView until removeLockView, so showLockScreen never
     * adds a second overlay and removeLockView never removes a window that is not attached.
     */
    public boolean lockShowing;
    public ActivityManager activityManager;
    public Handler pollHandler;
    /**
     * Holds the previous round's currentPackage, so mode 2 can tell the round in which the
     * foreground app switched from later rounds on the same app.
     */
    public String lastPackage;
    public String currentPackage;
    public String selectedPackage = "";
    /**
     * Window root attached to WindowManager; it is non-null only while the overlay is showing.
     */
    public BackButtonAwareLayout lockLayout;
    public BroadcastReceiver screenReceiver;
    /**
     * Forwards each install to packageHandler as a message, so the check and any activity start
     * happen on the handler's thread rather than inside onReceive.
     */
    public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                return;
            }
            Message msg = packageHandler.obtainMessage(PACKAGE_ADDED_MSG);
            Bundle bundle = new Bundle();
            // The data URI of an install looks like package:com.example.app, and its
            // scheme-specific part is the bare package name com.example.app.
            bundle.putString("PackageName", intent.getData().getEncodedSchemeSpecificPart());
            msg.setData(bundle);
            msg.sendToTarget();
        }
    };
    /**
     * Built in a field initializer without an explicit Looper, so it binds to the looper of the
     * thread that constructs the service.
     */
    public Handler packageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == PACKAGE_ADDED_MSG) {
                String packageName = msg.getData().getString("PackageName");
                // Offers the prompt only when the new package is not already locked and the
                // lock-new-app setting is on.
                if (!AppLockUtils.isLocked(getApplicationContext(), packageName) &&
                        AppLockUtils.isLockNewAppEnabled(getApplicationContext())) {
                    Intent intent = LockAppNewInstall.newIntent(getApplicationContext());
                    intent.putExtra("install_app", packageName);
                    getApplicationContext().startActivity(intent);
                }
            }
        }
    };

    /**
     * Static package whose lock screen was last shown; the unlock callbacks and the screen-off
     * receiver use it to pick which package's flag or timestamp to read and write.
     */
    public static String lockedPackage;
    /**
     * Backgrounds indexed by AppLockUtils.getBackgroundIndex; showLockScreen reads this array only
     * for index 1 or above, so the stored index must stay below 12.
     */
    public int[] backgroundResIds = new int[]{

            R.drawable.background_gradent,
            R.drawable.s2,
            R.drawable.s3,
            R.drawable.s4,
            R.drawable.s5,
            R.drawable.s6,
            R.drawable.s7,
            R.drawable.s8,
            R.drawable.s9,
            R.drawable.s10,
            R.drawable.s11,
            R.drawable.s12
    };
    /**
     * Static; set true after a correct entry and set back to false when the foreground app
     * changes, when this app comes to the front, or when the screen goes off and the overlay is
     * shown again.
     */
    public static boolean unlocked;
    /**
     * Pattern for locking
     */
    public PatternController patternController;
    /**
     * Passcode for locking
     */
    public PasscodeController passcodeController;


    public View rootView = null;

    /**
     * The "package" data scheme is needed because PACKAGE_ADDED broadcasts carry a package: URI,
     * and a filter without a data scheme would not match them.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, filter);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "onCreate");


        // Created on the service's main thread, so every poll round and every overlay add or
        // remove runs on that thread.
        this.pollHandler = new Handler();
        this.activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Full-screen TYPE_PHONE overlay that does not take focus, with a translucent pixel format
        // so the layout's own background decides what shows through.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Screen on and off broadcasts are only delivered to receivers registered at runtime, so
        // this receiver is registered here and not in the manifest.
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
        // Registered only after the window fields are set, since a PACKAGE_ADDED or screen event
        // can arrive right away.
        registerPackageReceiver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (packageAddedReceiver != null) {
            unregisterReceiver(packageAddedReceiver);
        }
        if (passcodeController != null) {
            passcodeController.destroy();
        }
        if (patternController != null) {
            patternController.destroy();
        }
        // A null token removes every pending callback, which ends the self-reposting poll loop.
        pollHandler.removeCallbacksAndMessages(null);
        // Detaches the overlay so the window is not left on screen after the service stops.
        removeLockView();

    }

    private void startForegroundNotification() {
        // A fixed id of 999 means repeated calls replace the same notification instead of adding
        // new ones.
        startForeground(999, NotificationUtils.buildForegroundNotification(getApplicationContext()));
    }



    /**
     * Clears lockLayout and rootView so the next showLockScreen inflates a fresh overlay; it does
     * nothing when the overlay is not showing.
     */
    private void removeLockView() {
        if (windowManager != null && lockLayout != null && lockShowing) {
            windowManager.removeView(lockLayout);
            lockLayout = null;
            rootView = null;
            lockShowing = false;
        }
    }

    /**
     * Draws the drawable at its intrinsic width and height into an ARGB_8888 bitmap, which
     * showLockScreen passes on for dominant-colour sampling.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        return bitmap;
    }

    /**
     * Picks the layout and controller for passcode styles 1 to 6; styles 2 and 3 share one layout,
     * and so do styles 4 and 5.
     */
    private void setupPasscodeLock(Drawable icon) {

        LayoutInflater inflater = LayoutInflater.from(this);
        int type = AppLockUtils.getPasscodeStyle(this);
        switch (type) {
            case 1:
                rootView = inflater.inflate(R.layout.core_passcode_layout_classic, null);
                passcodeController = new ClassicPasscodeController(rootView, true, true);
                break;
            case 2:
                rootView = inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new PasscodeStyle2Controller(rootView, true, true);
                break;
            case 3:
                rootView = inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new PasscodeStyle3Controller(rootView, true, true);
                break;
            case 4:
                rootView = inflater.inflate(R.layout.core_pass_layout, null);
                passcodeController = new PasswordStyle4Controller(rootView, true, true);
                break;
            case 5:
                rootView = inflater.inflate(R.layout.core_pass_layout, null);
                passcodeController = new PasswordStyle5Controller(rootView, true);
                break;
            case 6:
                rootView = inflater.inflate(R.layout.core_love_layout, null);
                passcodeController = new LovePasscodeController(rootView, true, true);
                break;
        }

        // The app's icon is set only when the chosen layout has an icon view.
        if (passcodeController.getIconView() != null && icon != null)
            passcodeController.getIconView().setImageDrawable(icon);
        // The stored passcode is read again on each show, so a changed passcode takes effect at
        // the next lock.
        passcodeController.setPasscode(AppLockUtils.getPasscode(this));

        passcodeController.setOnPasscodeListener(new PasscodeController.OnPasscodeListener() {
            @Override
            public void onWrongPasscode(String pass) {
                // A wrong entry only vibrates and shows a toast; the overlay stays up.
                ToastUtils.vibrate(getApplicationContext());
                ToastUtils.showToast(getApplicationContext(), getString(R.string.incorrect_pass));
            }

            @Override
            public void onCorrectPasscode(String pass) {
                // save first app lock
                saveFirstAppFlag();
                saveLastUnlockTime();
                unlocked = true;
                removeLockView();

            }

            @Override
            public void onPasscodeChanged(String str) {

            }

            @Override
            public void onStateChanged(int status) {
            }
        });


        // Every passcode style runs in portrait, matching the orientation set in onCreate.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        lockView = rootView;

    }

    /**
     * Picks the layout and controller for pattern styles 7 to 10; style 9 uses the style passcode
     * layout with StylePatternController, and style 10 uses the emoji widgets.
     */
    private void setupPatternLock(Drawable icon) {

        LayoutInflater inflater = LayoutInflater.from(this);
        int type = AppLockUtils.getPatternStyle(this);

        LogUtils.log("STTYLEE " + type);
        switch (type) {
            case 7: //pattern1
                rootView = inflater.inflate(R.layout.core_pattern_layout_classic, null);
                patternController = new ClassicPatternController(rootView, true, true);
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 8: //pattern2
                rootView = inflater.inflate(R.layout.core_pattern_layout_modern, null);
                patternController = new ModernPatternController(rootView, true, true);
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 10: //pattern commic
                rootView = inflater.inflate(R.layout.core_pattern_layout_emoji, null);
                patternController = new EmojiPatternController(rootView, true);
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case 9: //pattern3
                rootView = inflater.inflate(R.layout.core_passcode_layout_style, null);
                patternController = new StylePatternController(rootView, true);
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }

        LogUtils.log("ICONNNNNNNN Pattern " + patternController.getIconView() + "  " + icon);
        if (patternController.getIconView() != null && icon != null)
            patternController.getIconView().setImageDrawable(icon);
        // The stored pattern is loaded on each show, just as the passcode is.
        patternController.setPattern(AppLockUtils.getPattern(this));

        patternController.setOnPatternListener(new PatternController.OnPatternListener() {
            @Override
            public void onWrongPattern(LockPatternView pattern) {
                // When the controller passes a null view, nothing happens: no feedback and no
                // unlock.
                if (pattern != null) {
                    ToastUtils.vibrate(getApplicationContext());
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.incorrect_pass));
                }

            }

            // Same feedback as onWrongPattern, for the emoji widget used by style 10.
            @Override
            public void onWrongEmojiPattern(LockPatternViewEmoji pattern) {
                if (pattern != null) {
                    ToastUtils.vibrate(getApplicationContext());
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.incorrect_pass));
                }
            }

            @Override
            public void onCorrectPattern(LockPatternView pattern) {
                // Same unlock steps as the passcode path; the null check means a null view never
                // unlocks.
                if (pattern != null) {
                    // save first app lock
                    saveFirstAppFlag();
                    saveLastUnlockTime();
                    unlocked = true;
                    removeLockView();
                }
            }

            @Override
            public void onCorrectEmojiPattern(LockPatternViewEmoji pattern) {
                if (pattern != null) {
                    // save first app lock
                    saveFirstAppFlag();
                    saveLastUnlockTime();
                    unlocked = true;
                    removeLockView();
                }
            }


        });
        lockView = rootView;
    }

    /**
     * Below Lollipop it takes the top activity of the most recent task; from Lollipop on it asks
     * the usage-events query. It returns "" or null when the app cannot be found, and the poll
     * loop treats both as empty.
     */
    private String getForegroundPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> tasks = this.activityManager.getRunningTasks(1);
            ComponentName cn = tasks.get(0).topActivity;
            if (cn != null) {
                return cn.getPackageName();
            }
            return "";
        }
        return queryForegroundPackage((UsageStatsManager) getSystemService("usagestats"));
    }

    /**
     * Each round reads the foreground package, updates the package and unlock state, then lets the
     * current lock mode decide whether to call showLockScreen.
     */
    private void startPolling() {
        this.pollHandler.post(new Runnable() {
            public void run() {
                String currentPackage = AppLockServicePreLoLiPop.this.getForegroundPackage();
                if (!TextUtils.isEmpty(currentPackage)) {
                    // When this app is in front, the overlay is removed and unlocked is cleared,
                    // so leaving this app for a locked app asks for the code again.
                    if (currentPackage.equals(AppLockServicePreLoLiPop.this.getPackageName())) {

                        if (lockShowing) {
                            removeLockView();
                        }

                        unlocked = false;
                    } else {

                        // lastPackage takes the old currentPackage every round, before any change
                        // below, which is the comparison mode 2 depends on.
                        AppLockServicePreLoLiPop.this.lastPackage = AppLockServicePreLoLiPop.this.currentPackage;

                        // A new foreground package drops any overlay and clears unlocked, so an
                        // unlock for one app never carries over to another.
                        if (TextUtils.isEmpty(AppLockServicePreLoLiPop.this.currentPackage) || !AppLockServicePreLoLiPop.this.currentPackage.equals(currentPackage)) {
                            // current app changed, need to lock again
                            AppLockServicePreLoLiPop.this.currentPackage = currentPackage;
                            if (lockShowing) {
                                removeLockView();
                            }
                            unlocked = false;
                        }
                        switch (AppLockUtils.getLockMode(getApplicationContext())) {
                            case 3: {
                                // lock every time.
                                if (!unlocked) {
                                    // Mode 3 locks whenever unlocked is false; since a package
                                    // switch clears unlocked, every entry into a locked app asks
                                    // again.
                                    if (AppLockUtils.isLocked(getApplicationContext(), currentPackage)) {
                                        lockedPackage = currentPackage;
                                        showLockScreen();
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // lock again once the interval since the last unlock has passed
                                if (!unlocked) {
                                    // For example, with an interval of 60000 ms, a last unlock at
                                    // 100000 and a clock of 170000, the gap of 70000 is more than
                                    // 60000, so the app locks. A stored time of 0 (never unlocked)
                                    // locks at once.
                                    long lockedInterval = AppLockUtils.getLockInterval(getApplicationContext());
                                    long lastUnlockedTime = AppLockUtils.getLong(getApplicationContext(), currentPackage + "time_last");
                                    long clockTime = System.currentTimeMillis();


                                    if (AppLockUtils.isLocked(getApplicationContext(), currentPackage)) {
                                        // The lastPackage check limits mode 2 to the round in
                                        // which the switch happened; later rounds on the same app
                                        // have currentPackage equal to lastPackage and skip it.
                                        if (((clockTime - lastUnlockedTime) > lockedInterval || lastUnlockedTime == 0) && !AppLockServicePreLoLiPop.this.currentPackage.equals(AppLockServicePreLoLiPop.this.lastPackage)) {

                                            lockedPackage = currentPackage;
                                            showLockScreen();

                                        }
                                    }

                                }

                                break;
                            }
                            case 1: {
                                // Lock first app.
                                if (!unlocked) {
                                    // The key is "start_first_app" plus the package.
                                    // saveFirstAppFlag sets it after an unlock and the screen-off
                                    // receiver clears it, so each locked app asks once per
                                    // screen-on period.
                                    String key = "start_first_app" + currentPackage;
                                    boolean startFirst = AppLockUtils.getBoolean(getApplicationContext(), key);
                                    if (AppLockUtils.isLocked(getApplicationContext(), currentPackage)) {
                                        if (!startFirst) {
                                            // not start app yet.
                                            lockedPackage = currentPackage;
                                            showLockScreen();
                                        }
                                    }

                                }
                                break;
                            }
                        }
                    }

                }
                // The round reposts itself 500 ms later even when no package was found; only
                // removeCallbacksAndMessages in onDestroy ends the loop.
                AppLockServicePreLoLiPop.this.pollHandler.postDelayed(this, 500);
            }
        });
    }

    /**
     * Scans the running-services list for an entry whose class name matches this class.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppLockServicePreLoLiPop.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the home screen and then removes the overlay. unlocked stays false, so coming back to
     * the locked app asks again.
     */
    private void goHome() {

        LogUtils.logDebug("xxxxxxxxxx", "onBackPressed");
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        removeLockView();
    }

    /**
     * Does nothing if the overlay is already showing. It builds the lock view for lockedPackage;
     * if that package cannot be found, the exception is printed and no overlay is shown.
     */
    private void showLockScreen() {
        if (this.windowManager != null && !this.lockShowing) {
            LayoutInflater inflater = LayoutInflater.from(this);
            BackButtonAwareLayout rootView = (BackButtonAwareLayout) inflater.inflate(R.layout.lockscreen_layout, null);
            FrameLayout frameLayout = rootView.findViewById(R.id.frame_layout);
            try {
                // The icon is fetched first so that both the controller's icon view and the
                // background colour can use it.
                Drawable icon = getPackageManager().getApplicationIcon(lockedPackage);
                // 10: passcode lock, 20: pattern lock
                switch (AppLockUtils.getLockType(AppLockServicePreLoLiPop.this)) {
                    case 10:
                        setupPasscodeLock(icon);
                        break;
                    case 20:
                        setupPatternLock(icon);
                        break;
                }

                LogUtils.log("LOCKKKKKKKKKKKKK " + windowManager + " " + lockView);

                // lockView comes from the setup call above; lock types other than 10 and 20 do not
                // set it here.
                if (lockView != null) {
                    // lockShowing is set before the window is added, so a poll round that runs
                    // while the overlay is going up cannot start a second one.
                    lockShowing = true;
                    frameLayout.addView(lockView);
                    lockLayout = rootView;

                    // The back button sends the user home instead of dismissing the lock.
                    rootView.setBackButtonListener(() -> {
                        goHome();
                    });
                    windowManager.addView(lockLayout, layoutParams);

                    Bitmap bitmap = drawableToBitmap(icon);
                    // A stored index of 1 or above picks a preset background; index 0 uses the
                    // icon's dominant colour.
                    if (AppLockUtils.getBackgroundIndex(AppLockServicePreLoLiPop.this) >= 1) {
                        rootView.setBackground(getResources().getDrawable(backgroundResIds[AppLockUtils.getBackgroundIndex(AppLockServicePreLoLiPop.this)]));
                    } else if (bitmap == null) {
                        rootView.setBackgroundResource(R.drawable.background_gradent);
                    } else {
                        int color = BitmapColorUtils.getDominantColor(bitmap, getApplicationContext());

                        LogUtils.logInfo("xxxxxxxx", "color: " + color);
                        rootView.setBackgroundColor(color);
                    }


                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * In mode 1 only, marks lockedPackage as already unlocked for this screen-on period; this
     * app's own package is never marked.
     */
    private void saveFirstAppFlag() {

        int mode = AppLockUtils.getLockMode(getApplicationContext());
        if (mode == 1 && !lockedPackage.equals(getPackageName())) {
            String key = "start_first_app" + lockedPackage;
            AppLockUtils.putBoolean(getApplicationContext(), key, true);
        }
    }


    /**
     * In mode 2 only, stores the unlock time once the previous interval has run out. For example,
     * with an interval of 60000, a stored 100000 and an unlock at 130000, the gap of 30000 is too
     * short, so the time stays 100000 and marks the start of the window rather than the latest
     * unlock.
     */
    private void saveLastUnlockTime() {

        long lockInterval = AppLockUtils.getLockInterval(getApplicationContext());
        long lastUnlockedTime = AppLockUtils.getLong(getApplicationContext(), lockedPackage + "time_last");
        long clockTime = System.currentTimeMillis();

        int mode = AppLockUtils.getLockMode(getApplicationContext());
        if (mode == 2 && !lockedPackage.equals(getPackageName()) && (clockTime - lastUnlockedTime) > lockInterval) {
            AppLockUtils.putLong(getApplicationContext(), lockedPackage + "time_last", System.currentTimeMillis());
        }
    }

    /**
     * Rebuilds the overlay only for pattern style 8 under lock type 20, while the current package
     * is locked and not unlocked; remove comes first because showLockScreen does nothing while
     * lockShowing is true.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (AppLockUtils.isLocked(getApplicationContext(), currentPackage)) {
            if (!unlocked) {
                if (AppLockUtils.getPatternStyle(AppLockServicePreLoLiPop.this) == 8 &&
                        AppLockUtils.getLockType(AppLockServicePreLoLiPop.this) == 20
                ) {
                    removeLockView();
                    showLockScreen();

                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as with a sticky restart, starts polling again but not the notification.
        startPolling();
        if (intent != null) {
            // The notification is started before the action is checked, so action_stop_notifi
            // removes it again right after.
            startForegroundNotification();
            if (intent.getAction().equals("action_stop_notifi")) {
                stopForeground(true);
            } else if (intent.getAction().equals("action_start_notifi")) {
                startForegroundNotification();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart comes with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the package of the most recent move-to-foreground event, or null; any exception from
     * the query is printed and also gives null.
     */
    public String queryForegroundPackage(UsageStatsManager usageStatsManager) {
        String foregroundPackage = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                long start = System.currentTimeMillis();
                // Looks back 10 s, and the last MOVE_TO_FOREGROUND event wins. With
                // no such event in the window the result is null and that poll round does nothing.
                UsageEvents queryEvent = usageStatsManager.queryEvents(start - 10000, start);
                UsageEvents.Event event = new UsageEvents.Event();
                while (queryEvent.hasNextEvent()) {
                    queryEvent.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        foregroundPackage = event.getPackageName();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return foregroundPackage;
    }

    /**
     * An inner class, so it can use the service's context, its fields and showLockScreen.
     */
    public final class ScreenReceiver extends BroadcastReceiver {
        public ScreenReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on is only logged; locking again happens at screen off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(AppLockServicePreLoLiPop.TAG, "Screen ON");
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // At screen off, any app the user had unlocked that is still locked gets its
                // overlay back, so the lock is already on screen when the display wakes.
                switch (AppLockUtils.getLockMode(getApplicationContext())) {
                    case 1:
                        // reset timer for first app lock.
                        AppLockUtils.clearFirstAppFlags(getApplicationContext());

                        // the app still locked, but screen is off, need to lock again
                        if (unlocked) {
                            if (AppLockUtils.isLocked(getApplicationContext(), lockedPackage)) {
                                showLockScreen();
                                // unlocked is cleared after the overlay is shown; the next poll
                                // round finds the overlay showing, so its own showLockScreen call
                                // does nothing.
                                unlocked = false;
                            }
                        }
                        break;
                    case 2:
                        if (unlocked) {
                            // Mode 2 shows the lock again at screen off without changing the
                            // stored unlock time.
                            if (AppLockUtils.isLocked(getApplicationContext(), lockedPackage)) {
                                showLockScreen();
                                unlocked = false;
                            }
                        }
                        break;
                    case 3:
                        // the app still locked, but screen is off, need to lock again
                        if (unlocked) {
                            // Mode 3 does the same as mode 2 here; the difference between them
                            // lies in the poll loop.
                            if (AppLockUtils.isLocked(getApplicationContext(), lockedPackage)) {
                                showLockScreen();
                                unlocked = false;
                            }
                        }
                        break;
                }
            }
        }
    }
}
