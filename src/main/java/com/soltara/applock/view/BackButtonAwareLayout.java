package com.soltara.applock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Root of the lock overlay: reports the Back key, which an overlay window has no activity to
 * handle, to its listener.
 */
public class BackButtonAwareLayout extends RelativeLayout {
    private Runnable backButtonListener;

    public BackButtonAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Runs the listener when Back is released. */
    public void setBackButtonListener(Runnable listener) {
        backButtonListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backButtonListener.run();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
