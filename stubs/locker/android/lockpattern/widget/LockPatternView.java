// Stand-in for locker.android.lockpattern.widget.LockPatternView, a pattern-lock library that is not
// served here: a small 3x3 pattern View, written for the lock pads, that reports the drawn pattern.
package locker.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3x3 grid of cells numbered 0 to 8 row by row. A touch that goes down, moves over cells and
 * comes up draws a pattern, reported as the cells' numbers in the order they were reached ("0124").
 */
public class LockPatternView extends View {
    public interface OnPatternDrawnListener {
        void onPatternDrawn(LockPatternView view, String pattern);
    }

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final StringBuilder cells = new StringBuilder();
    private OnPatternDrawnListener listener;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setOnPatternDrawnListener(OnPatternDrawnListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        cells.setLength(0);
        invalidate();
    }

    private float centerX(int cell) {
        return (cell % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int cell) {
        return (cell / 3 + 0.5f) * getHeight() / 3f;
    }

    /** Radius of a cell's touch circle and its drawing. */
    protected float radius() {
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    /** The cell whose circle holds (x, y), or -1. */
    private int cellAt(float x, float y) {
        for (int cell = 0; cell < 9; cell++) {
            float dx = x - centerX(cell);
            float dy = y - centerY(cell);
            if (dx * dx + dy * dy <= radius() * radius()) {
                return cell;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                // fall through: the down point may start on a cell
            case MotionEvent.ACTION_MOVE:
                int cell = cellAt(event.getX(), event.getY());
                if (cell >= 0 && cells.indexOf(String.valueOf(cell)) < 0) {
                    cells.append(cell);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (cells.length() > 0 && listener != null) {
                    listener.onPatternDrawn(this, cells.toString());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        for (int i = 1; i < cells.length(); i++) {
            int from = cells.charAt(i - 1) - '0';
            int to = cells.charAt(i) - '0';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        for (int cell = 0; cell < 9; cell++) {
            drawCell(canvas, centerX(cell), centerY(cell), cells.indexOf(String.valueOf(cell)) >= 0);
        }
    }

    /** Draws one cell: a white ring, filled yellow once reached. */
    protected void drawCell(Canvas canvas, float x, float y, boolean reached) {
        paint.setStyle(reached ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(reached ? Color.YELLOW : Color.WHITE);
        canvas.drawCircle(x, y, radius() / 2, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
