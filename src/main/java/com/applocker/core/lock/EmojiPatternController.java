package com.applocker.core.lock;

import android.view.View;

/** Pattern style 10, with faces, on core_pattern_layout_emoji. */
public class EmojiPatternController extends PatternController {
    public EmojiPatternController(View root, boolean flag) {
        super(root);
    }
}
