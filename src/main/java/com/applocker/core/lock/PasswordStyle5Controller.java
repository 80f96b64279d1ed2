/*
 * Wraps the inherited passcode pad around the given root; its single flag is accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Passcode style 5, on core_pass_layout. */
public class PasswordStyle5Controller extends PasscodeController {
    public PasswordStyle5Controller(View root, boolean flag) {
        super(root);
    }
}
