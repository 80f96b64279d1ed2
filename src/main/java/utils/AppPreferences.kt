package utils

import android.content.Context

/**
 * Whether the app is opened for the first time (true until the intro is left once).
 */
object AppPreferences {
    const val KEY_FIRST_OPEN = "first_open"

    fun isFirstOpen(context: Context): Boolean = AppLockUtils.prefs(context).getBoolean(KEY_FIRST_OPEN, true)

    fun setFirstOpen(context: Context, firstOpen: Boolean) {
        AppLockUtils.prefs(context).edit().putBoolean(KEY_FIRST_OPEN, firstOpen).apply()
    }
}
