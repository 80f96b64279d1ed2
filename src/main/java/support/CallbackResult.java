package support;

/**
 * The result type of the ad library callbacks the splash screen passes (they return null).
 */
public final class CallbackResult {
    private CallbackResult() {
    }
}
