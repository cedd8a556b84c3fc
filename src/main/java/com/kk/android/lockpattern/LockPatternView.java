/*
 * Draws the grid and collects a pattern from touch. onTouchEvent passes each touch point to
 * track(), which finds the dot under it with cellAt() and records it with addCell(); when the
 * finger lifts, the listener gets a copy of the dots in the order they were joined. onDraw paints
 * the dots, the lines between the joined ones and, while drawing, a line to the finger; the
 * display mode colours the path, and stealth mode hides it. The pattern stays shown until
 * clearPattern() is called, by a caller or by the next touch.
 */
package com.kk.android.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the user joins dots by touch. Cells are numbered 0..8 row by row.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(List<Integer> pattern);
    }

    public enum DisplayMode {CORRECT, WRONG}

    /**
     * The cells in the order joined. selected mirrors this list per cell so that no dot is joined
     * twice.
     */
    private final List<Integer> pattern = new ArrayList<>();
    private final boolean[] selected = new boolean[9];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.CORRECT;
    private boolean stealthMode;
    private boolean inputEnabled = true;
    /**
     * The last touch point, which is the loose end of the line while drawing is true.
     */
    private float touchX, touchY;
    private boolean drawing;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 9; i++) selected[i] = false;
        displayMode = DisplayMode.CORRECT;
        drawing = false;
        invalidate();
    }

    private float cellWidth() {
        // One third of the area inside the padding.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    public float getCenterX(int column) {
        // For example, with a width of 300 and no padding, cells are 100 wide and column 2 is
        // centred at 250.
        return getPaddingLeft() + cellWidth() * column + cellWidth() / 2f;
    }

    public float getCenterY(int row) {
        return getPaddingTop() + cellHeight() * row + cellHeight() / 2f;
    }

    private float hitRadius() {
        // A touch must come within 35% of the smaller cell side of a dot's centre; the rest of the
        // cell selects nothing.
        return Math.min(cellWidth(), cellHeight()) * 0.35f;
    }

    private int cellAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            // Cell i sits in column i % 3 and row i / 3.
            float dx = x - getCenterX(i % 3), dy = y - getCenterY(i / 3);
            if (dx * dx + dy * dy <= hitRadius() * hitRadius()) return i;
        }
        return -1;
    }

    private void addCell(int cell) {
        if (!pattern.isEmpty()) {
            // a dot passed over on a straight line between two dots is joined too
            int last = pattern.get(pattern.size() - 1);
            int rowSum = last / 3 + cell / 3, colSum = last % 3 + cell % 3;
            // Two dots have a dot midway between them only when both the row sum and the column
            // sum are even: from 0 to 8 the middle is 4, from 0 to 2 it is 1, and from 0 to 5
            // there is none.
            if (rowSum % 2 == 0 && colSum % 2 == 0) {
                int middle = rowSum / 2 * 3 + colSum / 2;
                // The middle dot is added before the new cell, keeping the order of the stroke,
                // and only if it is not joined yet.
                if (middle != last && middle != cell && !selected[middle]) {
                    selected[middle] = true;
                    pattern.add(middle);
                }
            }
        }
        selected[cell] = true;
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false while input is off, so the touch is not consumed.
        if (!inputEnabled || !isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts a new pattern and falls through, so the first touch point can
                // already select a dot.
                clearPattern();
                drawing = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                // A move event can carry several batched points; tracking each of them keeps a
                // fast swipe from skipping dots.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    track(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                track(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                track(event.getX(), event.getY());
                drawing = false;
                invalidate();
                if (!pattern.isEmpty() && listener != null) {
                    // The listener gets a copy, so later clearing of this view does not change the
                    // list it holds. An empty pattern is not reported.
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return false;
    }

    private void track(float x, float y) {
        touchX = x;
        touchY = y;
        int cell = cellAt(x, y);
        if (cell >= 0 && !selected[cell]) addCell(cell);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stealth mode hides the selection and the lines, except in WRONG mode, where the mistake
        // is shown.
        boolean showPath = !stealthMode || displayMode == DisplayMode.WRONG;
        int pathColor = displayMode == DisplayMode.WRONG ? 0xFFE53935 : 0xFF4FC3F7;
        // Dots have a radius of 8% of the smaller cell side; selected dots are drawn twice as big,
        // and lines are as thick as a plain dot's radius. For cells 100 wide, that gives 8, 16 and
        // 8.
        float dotRadius = Math.min(cellWidth(), cellHeight()) * 0.08f;
        for (int i = 0; i < 9; i++) {
            dotPaint.setColor(selected[i] && showPath ? pathColor : Color.WHITE);
            canvas.drawCircle(getCenterX(i % 3), getCenterY(i / 3), selected[i] && showPath ? dotRadius * 2 : dotRadius, dotPaint);
        }
        if (!showPath || pattern.isEmpty()) return;
        path.rewind();
        for (int i = 0; i < pattern.size(); i++) {
            float x = getCenterX(pattern.get(i) % 3), y = getCenterY(pattern.get(i) / 3);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        if (drawing) path.lineTo(touchX, touchY);
        linePaint.setColor(pathColor);
        linePaint.setStrokeWidth(dotRadius);
        canvas.drawPath(path, linePaint);
    }

    /**
     * The pattern as the characters '1'..'9' (cell number + 1), the form kept in EXTRA_PATTERN.
     */
    public static char[] patternToChars(List<Integer> pattern) {
        char[] chars = new char[pattern.size()];
        // Cell n becomes the character '1' + n, so the pattern 0, 4, 8 becomes "159".
        for (int i = 0; i < chars.length; i++) chars[i] = (char) ('1' + pattern.get(i));
        return chars;
    }
}
