package event;

import callback.AppListUpdater;

/**
 * Tells the all-apps list to pick up the stored locks: {@code getRegistry().refresh()} runs the
 * registered list's {@link AppListUpdater#onMarkStates()}. Before anyone registers it does nothing.
 */
public class LockStateHub {
    public interface Registry {
        void refresh();
    }

    private static final LockStateHub INSTANCE = new LockStateHub();
    private AppListUpdater updater;
    private final Registry registry = () -> {
        if (updater != null) {
            updater.onMarkStates();
        }
    };

    public static LockStateHub getInstance() {
        return INSTANCE;
    }

    /** Replaces the previously registered list. */
    public void register(AppListUpdater updater) {
        this.updater = updater;
    }

    public Registry getRegistry() {
        return registry;
    }
}
