package utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The app's one settings store: lock states and the lock settings, in one SharedPreferences file.
 * Only the passcode is set by a screen; the other settings keep the defaults below.
 */
public class AppLockUtils {
    public static final String PREFS_NAME = "app_lock_prefs";
    /** Followed by the package name; true while that app is locked. */
    public static final String KEY_LOCKED = "locked_";
    /** 10 = passcode lock, 20 = pattern lock. */
    public static final String KEY_LOCK_TYPE = "lock_type";
    /** Passcode pad style, 1 to 6. */
    public static final String KEY_PASSCODE_STYLE = "passcode_style";
    /** Pattern pad style, 7 to 10. */
    public static final String KEY_PATTERN_STYLE = "pattern_style";
    public static final String KEY_PASSCODE = "passcode";
    /** The pattern as the drawn cells' indexes, 0 to 8, e.g. "0124". */
    public static final String KEY_PATTERN = "pattern";
    /** Relock mode: 1 until the first unlock since screen off, 2 after the interval, 3 every time. */
    public static final String KEY_LOCK_MODE = "lock_mode";
    public static final String KEY_LOCK_INTERVAL = "lock_interval";
    /** 0 tints the lock screen with the app icon's colour; 1 to 11 pick a preset background. */
    public static final String KEY_BACKGROUND_INDEX = "background_index";
    public static final String KEY_FINGERPRINT_UNLOCK = "fingerprint_unlock";
    public static final String KEY_LOCK_NEW_APP = "lock_new_app";
    public static final String KEY_SYSTEM_APP_COUNT = "system_app_count";
    public static final String KEY_LAST_UNLOCKED = "last_unlocked_app";
    /** Prefix of the relock mode 1 flags, followed by the package name. */
    public static final String FIRST_APP_PREFIX = "start_first_app";
    public static final String KEY_START_APP_STATES = "key_list_state_start_app";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLocked(Context context, String packageName) {
        return prefs(context).getBoolean(KEY_LOCKED + packageName, false);
    }

    public static void setLocked(Context context, String packageName, boolean locked) {
        prefs(context).edit().putBoolean(KEY_LOCKED + packageName, locked).apply();
    }

    public static boolean isUnlocked(Context context, String packageName) {
        return !isLocked(context, packageName);
    }

    public static void setUnlocked(Context context, String packageName, boolean unlocked) {
        setLocked(context, packageName, !unlocked);
    }

    public static int getLockType(Context context) {
        return prefs(context).getInt(KEY_LOCK_TYPE, 10);
    }

    public static int getPasscodeStyle(Context context) {
        return prefs(context).getInt(KEY_PASSCODE_STYLE, 1);
    }

    public static int getPatternStyle(Context context) {
        return prefs(context).getInt(KEY_PATTERN_STYLE, 7);
    }

    public static String getPasscode(Context context) {
        return prefs(context).getString(KEY_PASSCODE, null);
    }

    public static void setPasscode(Context context, String passcode) {
        prefs(context).edit().putString(KEY_PASSCODE, passcode).apply();
    }

    public static String getPattern(Context context) {
        return prefs(context).getString(KEY_PATTERN, null);
    }

    public static int getLockMode(Context context) {
        return prefs(context).getInt(KEY_LOCK_MODE, 3);
    }

    public static long getLockInterval(Context context) {
        return prefs(context).getLong(KEY_LOCK_INTERVAL, 60000L);
    }

    public static int getBackgroundIndex(Context context) {
        return prefs(context).getInt(KEY_BACKGROUND_INDEX, 0);
    }

    public static boolean isFingerprintUnlockEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FINGERPRINT_UNLOCK, true);
    }

    public static boolean isLockNewAppEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LOCK_NEW_APP, true);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** 0 when nothing is stored under the key. */
    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static Set<String> getStringSet(Context context, String key) {
        return prefs(context).getStringSet(key, null);
    }

    public static void saveStartAppStates(Context context, Set<String> states) {
        prefs(context).edit().putStringSet(KEY_START_APP_STATES, states).apply();
    }

    public static void saveSystemAppCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_SYSTEM_APP_COUNT, count).apply();
    }

    /** Forgets which apps were opened since the last screen off (relock mode 1). */
    public static void clearFirstAppFlags(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(FIRST_APP_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Records the app the lock screen was last passed for. */
    public static void onAppUnlocked(String packageName, Context context) {
        prefs(context).edit().putString(KEY_LAST_UNLOCKED, packageName).apply();
    }
}
