package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class FingerprintSupport {
    /** True when the device has a fingerprint sensor. */
    public static boolean isSupported(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected();
    }

    /** True when the sensor is there and at least one fingerprint is enrolled. */
    public static boolean isEnabled(Context context) {
        return isSupported(context)
                && context.getSystemService(FingerprintManager.class).hasEnrolledFingerprints();
    }
}
