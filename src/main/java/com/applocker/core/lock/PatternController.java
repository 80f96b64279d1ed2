package com.applocker.core.lock;

import android.view.View;
import android.widget.ImageView;

import com.soltara.security.applock.R;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternViewEmoji;

/**
 * Drives a pattern pad inflated from a core_* pattern layout: the pattern view pattern_view and the
 * locked app's icon in pad_icon. Each drawn pattern (the cells' indexes, e.g. "0124") is compared
 * with the stored one and cleared; with none stored, every pattern is wrong. An emoji pattern view
 * is reported through the emoji methods. The styles differ only by their layout.
 */
public class PatternController {
    public interface OnPatternListener {
        void onWrongPattern(LockPatternView pattern);

        void onWrongEmojiPattern(LockPatternViewEmoji pattern);

        void onCorrectPattern(LockPatternView pattern);

        void onCorrectEmojiPattern(LockPatternViewEmoji pattern);
    }

    private final ImageView iconView;
    private final LockPatternView patternView;
    private String pattern;
    private OnPatternListener listener;

    /**
     * Both hosts pass true for each style's boolean flags; the pads have no other mode, so the
     * subclasses take the flags and pass on only the root.
     */
    protected PatternController(View root) {
        iconView = root.findViewById(R.id.pad_icon);
        patternView = root.findViewById(R.id.pattern_view);
        patternView.setOnPatternDrawnListener(this::check);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    private void check(LockPatternView view, String drawn) {
        view.clearPattern();
        if (listener == null) {
            return;
        }
        boolean right = drawn.equals(pattern);
        if (view instanceof LockPatternViewEmoji) {
            LockPatternViewEmoji emoji = (LockPatternViewEmoji) view;
            if (right) {
                listener.onCorrectEmojiPattern(emoji);
            } else {
                listener.onWrongEmojiPattern(emoji);
            }
        } else if (right) {
            listener.onCorrectPattern(view);
        } else {
            listener.onWrongPattern(view);
        }
    }

    /** Stops listening to the pattern view; the pad reports nothing afterwards. */
    public void destroy() {
        patternView.setOnPatternDrawnListener(null);
        listener = null;
    }
}
