package utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

/**
 * Short feedback for the lock screens: one toast at a time, and a short vibration on a wrong entry.
 */
public class ToastUtils {
    private static final long VIBRATE_MS = 200;
    private static Toast toast;

    public static void showToast(Context context, String message) {
        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastResource(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /** Cancels the toast shown last, if any. */
    public static void cancelToast(Context context) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
