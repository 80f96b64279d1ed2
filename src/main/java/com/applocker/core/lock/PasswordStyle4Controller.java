/*
 * Wraps the inherited passcode pad around the given root; both flags are accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Passcode style 4, on core_pass_layout. */
public class PasswordStyle4Controller extends PasscodeController {
    public PasswordStyle4Controller(View root, boolean flag1, boolean flag2) {
        super(root);
    }
}
