/*
 * Runs one fingerprint authentication session and reports it to a FingerprintCallback.
 * startListening checks the sensor and enrolment first, reporting onDeviceNotSupported or
 * onNotRegistered, and otherwise calls authenticate with a fresh CancellationSignal and this
 * object as the platform callback. The signal field serves as the listening flag: it is set only
 * while a session runs and is cleared on success, on error and in stopListening. The platform's
 * results come back through the three overrides, which turn them into FingerprintCallback calls.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens to the fingerprint sensor through the platform FingerprintManager and reports to a
 * FingerprintCallback.
 */
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
    public static final int RESULT_NOT_RECOGNIZED = 456;
    public static final int RESULT_ERROR = 566;

    private final FingerprintManager fingerprintManager;
    private final FingerprintCallback callback;
    /**
     * Non-null only while an authenticate call is running; null means idle.
     */
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Context context, FingerprintCallback callback) {
        this.fingerprintManager = context.getSystemService(FingerprintManager.class);
        this.callback = callback;
    }

    public static FingerprintHelper create(Context context, FingerprintCallback callback) {
        return new FingerprintHelper(context, callback);
    }

    /** Does nothing while already listening. */
    public void startListening() {
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            callback.onDeviceNotSupported();
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            callback.onNotRegistered();
        } else if (cancellationSignal == null) {
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // The field is cleared before cancel(), so the helper counts as idle from that point
            // and a later startListening can begin a new session.
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // A success ends the session, so the field is cleared here too.
        cancellationSignal = null;
        callback.onAuthenticated(result.getCryptoObject());
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger does not end the session: the signal stays set, listening goes on, and
        // the error code slot is 0.
        callback.onFingerprintResult(0, RESULT_NOT_RECOGNIZED, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        cancellationSignal = null;
        // Cancellation goes to onCancel rather than to onFingerprintResult; every other code is
        // passed on as RESULT_ERROR, with the sensor's message as a String.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            callback.onCancel();
        } else {
            callback.onFingerprintResult(errorCode, RESULT_ERROR, String.valueOf(errString));
        }
    }
}
