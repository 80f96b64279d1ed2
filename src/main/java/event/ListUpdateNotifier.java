package event;

/**
 * Tells the locked-apps list that the app list changed: the listener's {@code onListUpdated()}
 * runs the registered list's {@link AppListListener#onAppListChanged()}.
 */
public class ListUpdateNotifier {
    public interface Listener {
        void onListUpdated();
    }

    private static final ListUpdateNotifier INSTANCE = new ListUpdateNotifier();
    private Listener listener;

    public static ListUpdateNotifier getInstance() {
        return INSTANCE;
    }

    /** Replaces the previously registered list. */
    public void register(AppListListener list) {
        listener = list::onAppListChanged;
    }

    /** Null until a list registers. */
    public Listener getListener() {
        return listener;
    }
}
