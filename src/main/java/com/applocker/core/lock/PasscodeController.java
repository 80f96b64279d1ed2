package com.applocker.core.lock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltara.security.applock.R;

/**
 * Drives a passcode pad inflated from a core_* passcode layout: keys key_0 to key_9 and
 * key_delete, the entry in pad_entry (a password field, so it shows as dots) and the locked app's
 * icon in pad_icon. Once the entry is as long as the stored passcode it is checked and cleared.
 * With no passcode stored, a 4-digit entry is checked, and it is wrong. The styles differ only by
 * their layout.
 */
public class PasscodeController {
    private static final int NO_PASSCODE_LENGTH = 4;
    private static final int[] KEY_IDS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    public interface OnPasscodeListener {
        void onWrongPasscode(String passcode);

        void onCorrectPasscode(String passcode);

        /** The entry after a key press. */
        void onPasscodeChanged(String passcode);

        /** Not fired by these pads: they report through the three methods above. */
        void onStateChanged(int state);
    }

    private final ImageView iconView;
    private final TextView entryView;
    private final StringBuilder entry = new StringBuilder();
    private String passcode;
    private OnPasscodeListener listener;

    /**
     * Both hosts pass true for each style's boolean flags; the pads have no other mode, so the
     * subclasses take the flags and pass on only the root.
     */
    protected PasscodeController(View root) {
        iconView = root.findViewById(R.id.pad_icon);
        entryView = root.findViewById(R.id.pad_entry);
        for (int digit = 0; digit < KEY_IDS.length; digit++) {
            final char key = (char) ('0' + digit);
            root.findViewById(KEY_IDS[digit]).setOnClickListener(v -> press(key));
        }
        root.findViewById(R.id.key_delete).setOnClickListener(v -> deleteLast());
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setOnPasscodeListener(OnPasscodeListener listener) {
        this.listener = listener;
    }

    private void press(char key) {
        entry.append(key);
        changed();
        int length = passcode == null || passcode.isEmpty() ? NO_PASSCODE_LENGTH : passcode.length();
        if (entry.length() < length) {
            return;
        }
        String input = entry.toString();
        entry.setLength(0);
        showEntry();
        if (listener != null) {
            if (input.equals(passcode)) {
                listener.onCorrectPasscode(input);
            } else {
                listener.onWrongPasscode(input);
            }
        }
    }

    private void deleteLast() {
        if (entry.length() > 0) {
            entry.setLength(entry.length() - 1);
            changed();
        }
    }

    private void changed() {
        showEntry();
        if (listener != null) {
            listener.onPasscodeChanged(entry.toString());
        }
    }

    private void showEntry() {
        if (entryView != null) {
            entryView.setText(entry.toString());
        }
    }

    /** Forgets the entry and the listener; the pad reports nothing afterwards. */
    public void destroy() {
        entry.setLength(0);
        listener = null;
    }
}
