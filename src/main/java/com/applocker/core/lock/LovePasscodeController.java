/*
 * Wraps the inherited passcode pad around the given root; both flags are accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Passcode style 6, on core_love_layout. */
public class LovePasscodeController extends PasscodeController {
    public LovePasscodeController(View root, boolean flag1, boolean flag2) {
        super(root);
    }
}
