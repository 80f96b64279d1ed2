package utils;

import android.content.Context;

/**
 * The stored premium state; not premium unless stored.
 */
public class PremiumUtils {
    public static final String KEY_PREMIUM = "premium";

    public static boolean isPremium(Context context) {
        return AppLockUtils.prefs(context).getBoolean(KEY_PREMIUM, false);
    }
}
