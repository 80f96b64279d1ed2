package callback;

/** The all-apps list's side of the hubs: it rebuilds its lock flags from the store. */
public interface AppListUpdater {
    /** Drops the lock flags the store no longer holds. */
    void onResetStates();

    /** Picks up the locks the store holds. */
    void onMarkStates();
}
