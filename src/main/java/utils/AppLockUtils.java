package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store: lock states and the lock settings, in one SharedPreferences file.
 */
public class AppLockUtils {
    public static final String PREFS_NAME = "app_lock_prefs";
    /** Followed by the package name; true while that app is locked. */
    public static final String KEY_LOCKED = "locked_";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLocked(Context context, String packageName) {
        return prefs(context).getBoolean(KEY_LOCKED + packageName, false);
    }

    public static void setLocked(Context context, String packageName, boolean locked) {
        prefs(context).edit().putBoolean(KEY_LOCKED + packageName, locked).apply();
    }
}
