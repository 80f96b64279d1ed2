/*
 * Wraps the inherited pattern pad around the given root; its single flag is accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Pattern style 9, on core_passcode_layout_style. */
public class StylePatternController extends PatternController {
    public StylePatternController(View root, boolean flag) {
        super(root);
    }
}
