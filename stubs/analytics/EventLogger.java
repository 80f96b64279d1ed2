// Stand-in for the app's analytics logger: writes the event to the log.
package analytics;

import android.util.Log;

public class EventLogger {
    public static void logEvent(String event) {
        Log.i("EventLogger", event);
    }
}
