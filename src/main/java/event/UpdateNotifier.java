package event;

/**
 * Tells the locked-apps list that a lock changed: the listener's {@code onUpdate()} runs the
 * registered list's {@link AppListListener#onUnlockStateChanged()}.
 */
public class UpdateNotifier {
    public interface Listener {
        void onUpdate();
    }

    private static final UpdateNotifier INSTANCE = new UpdateNotifier();
    private Listener listener;

    public static UpdateNotifier getInstance() {
        return INSTANCE;
    }

    /** Replaces the previously registered list. */
    public void register(AppListListener list) {
        listener = list::onUnlockStateChanged;
    }

    /** Null until a list registers. */
    public Listener getListener() {
        return listener;
    }
}
