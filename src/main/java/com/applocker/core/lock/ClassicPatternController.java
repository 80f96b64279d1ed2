/*
 * Wraps the inherited pattern pad around the given root; both flags are accepted but dropped.
 */
package com.applocker.core.lock;

import android.view.View;

/** Pattern style 7, on core_pattern_layout_classic. */
public class ClassicPatternController extends PatternController {
    public ClassicPatternController(View root, boolean flag1, boolean flag2) {
        super(root);
    }
}
