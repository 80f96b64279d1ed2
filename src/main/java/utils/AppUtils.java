package utils;

import analytics.EventLogger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class AppUtils {
    /**
     * The package of the current home launcher, or null when none resolves.
     */
    public static String getHomePackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null ? info.activityInfo.packageName : null;
    }

    /**
     * Records that the user has left the intro.
     */
    public static void onIntroFinished(Context context) {
        EventLogger.logEvent("intro_finished");
    }
}
