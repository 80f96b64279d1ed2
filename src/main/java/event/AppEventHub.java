package event;

import callback.AppListUpdater;

/**
 * Tells the all-apps list that an app was unlocked elsewhere: {@code getRegistry().notifyChanged()}
 * runs the registered list's {@link AppListUpdater#onResetStates()}. Before anyone registers it
 * does nothing.
 */
public class AppEventHub {
    public interface Registry {
        void notifyChanged();
    }

    private static final AppEventHub INSTANCE = new AppEventHub();
    private AppListUpdater updater;
    private final Registry registry = () -> {
        if (updater != null) {
            updater.onResetStates();
        }
    };

    public static AppEventHub getInstance() {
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
