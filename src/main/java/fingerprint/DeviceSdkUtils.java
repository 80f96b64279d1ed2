package fingerprint;

import android.os.Build;

public class DeviceSdkUtils {
    /** FingerprintManager exists from API 23 (M). */
    public static boolean isSupportedSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
