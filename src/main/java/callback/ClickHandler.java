package callback;

import android.view.View;

/** The all-apps list's reload handler. */
public interface ClickHandler {
    void onClick(View v);
}
