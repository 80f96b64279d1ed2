package event;

import android.view.View;

/** The locked-apps list's reload handler. */
public interface ViewClickListener {
    void onReloadClicked(View v);
}
