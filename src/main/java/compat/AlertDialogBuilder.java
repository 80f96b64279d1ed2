package compat;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Fingerprint availability where FingerprintManager is not supported: the system feature alone.
 */
public class AlertDialogBuilder {
    private final Context context;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public boolean isFingerprintAvailable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
