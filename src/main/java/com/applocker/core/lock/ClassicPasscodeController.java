/*
 * Wraps the inherited passcode pad around the given root; both flags are accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Passcode style 1, on core_passcode_layout_classic. */
public class ClassicPasscodeController extends PasscodeController {
    public ClassicPasscodeController(View root, boolean flag1, boolean flag2) {
        super(root);
    }
}
