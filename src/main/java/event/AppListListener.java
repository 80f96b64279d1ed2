package event;

/** The locked-apps list's side of the hubs: it refreshes from the stored locks. */
public interface AppListListener {
    void onAppListChanged();

    void onUnlockStateChanged();
}
