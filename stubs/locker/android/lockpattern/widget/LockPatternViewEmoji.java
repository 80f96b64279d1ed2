// Stand-in for locker.android.lockpattern.widget.LockPatternViewEmoji, a pattern-lock library that is
// not served here: the stand-in LockPatternView with a face in each cell.
package locker.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The 3x3 pattern view with a plain face in each cell and a smiling one in each cell reached.
 */
public class LockPatternViewEmoji extends LockPatternView {
    public LockPatternViewEmoji(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawCell(Canvas canvas, float x, float y, boolean reached) {
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius());
        canvas.drawText(reached ? "\uD83D\uDE00" : "\uD83D\uDE10", x, y + radius() / 3, paint);
    }
}
