package fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * What FingerprintHelper reports to the lock screen.
 */
public interface FingerprintCallback {
    /**
     * result is FingerprintHelper.RESULT_NOT_RECOGNIZED, or RESULT_ERROR with the sensor's error
     * code (7 is FingerprintManager.FINGERPRINT_ERROR_LOCKOUT).
     */
    void onFingerprintResult(int errorCode, int result, String errorMessage);

    void onAuthenticated(FingerprintManager.CryptoObject cryptoObject);

    void onCancel();

    void onDeviceNotSupported();

    void onNotRegistered();
}
