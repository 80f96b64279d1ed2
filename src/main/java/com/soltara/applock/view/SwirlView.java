package com.soltara.applock.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soltara.security.applock.R;

/**
 * The fingerprint icon of the lock screen, in one of two states: ON (ready, green) or ERROR (red).
 */
public class SwirlView extends ImageView {
    public enum State { ON, ERROR }

    public SwirlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_fingerprint_white_24dp);
        setState(State.ON);
    }

    public void setState(State state) {
        setColorFilter(state == State.ERROR ? Color.RED : Color.GREEN, PorterDuff.Mode.SRC_IN);
    }

    /** The change is shown at once; animate is not used. */
    public void setState(State state, boolean animate) {
        setState(state);
    }
}
