/*
 * Wraps the inherited passcode pad around the given root; both flags are accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Passcode style 2, on core_passcode_layout. */
public class PasscodeStyle2Controller extends PasscodeController {
    public PasscodeStyle2Controller(View root, boolean flag1, boolean flag2) {
        super(root);
    }
}
