/*
 * Wraps the inherited pattern pad around the given root; both flags are accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Pattern style 8, on core_pattern_layout_modern. */
public class ModernPatternController extends PatternController {
    public ModernPatternController(View root, boolean flag1, boolean flag2) {
        super(root);
    }
}
