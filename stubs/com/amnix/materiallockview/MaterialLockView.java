// Stand-in for the pattern lock library's MaterialLockView with its Cell, DisplayMode and
// OnPatternListener, written from its callers: a 3x3 grid of dots that a finger joins into a pattern.
package com.amnix.materiallockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterialLockView extends View
{
    /** One cell of the grid. */
    public static class Cell
    {
        public final int row;
        public final int column;

        Cell(int row, int column)
        {
            this.row = row;
            this.column = column;
        }
    }

    /** How the drawn pattern is shown. */
    public enum DisplayMode
    {
        Correct, Wrong
    }

    /** Pattern listener; every method is empty so callers override only what they need. */
    public static class OnPatternListener
    {
        /** The drawing started. */
        public void onPatternStart()
        {
        }

        /** The pattern was cleared. */
        public void onPatternCleared()
        {
        }

        /** A cell was added; simplePattern has one character ('1' to '9') per cell. */
        public void onPatternCellAdded(List<Cell> pattern, String simplePattern)
        {
        }

        /** The finger lifted with this pattern. */
        public void onPatternDetected(List<Cell> pattern, String simplePattern)
        {
        }
    }

    private static final int DOT_COLOR = 0xFF9E9E9E;
    private static final int CORRECT_COLOR = 0xFF4CAF50;
    private static final int WRONG_COLOR = 0xFFF44336;

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[] used = new boolean[9];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean stealth;
    private boolean tactile = true;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float fingerX;
    private float fingerY;

    public MaterialLockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        dotPaint.setColor(DOT_COLOR);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener)
    {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode)
    {
        displayMode = mode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode)
    {
        stealth = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled)
    {
        tactile = enabled;
    }

    /** Clears the pattern. */
    public void clearPattern()
    {
        pattern.clear();
        Arrays.fill(used, false);
        displayMode = DisplayMode.Correct;
        drawing = false;
        invalidate();
        if (listener != null)
        {
            listener.onPatternCleared();
        }
    }

    /** Stops accepting input. */
    public void disableInput()
    {
        inputEnabled = false;
        drawing = false;
        invalidate();
    }

    /** Accepts input again. */
    public void enableInput()
    {
        inputEnabled = true;
    }

    private float cellWidth()
    {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight()
    {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column)
    {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row)
    {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** A cell is hit when the touch is within 40% of the smaller cell side from its centre. */
    private void addCellAt(float x, float y)
    {
        if (cellWidth() <= 0 || cellHeight() <= 0)
        {
            return;
        }
        int column = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - getPaddingTop()) / cellHeight());
        if (x < getPaddingLeft() || y < getPaddingTop() || column > 2 || row > 2 || used[row * 3 + column])
        {
            return;
        }
        float reach = 0.4f * Math.min(cellWidth(), cellHeight());
        if (Math.hypot(x - centerX(column), y - centerY(row)) > reach)
        {
            return;
        }
        if (pattern.isEmpty() && listener != null)
        {
            listener.onPatternStart();
        }
        used[row * 3 + column] = true;
        pattern.add(new Cell(row, column));
        if (tactile)
        {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
            {
                vibrator.vibrate(30);
            }
        }
        if (listener != null)
        {
            listener.onPatternCellAdded(new ArrayList<>(pattern), simplePattern());
        }
    }

    private String simplePattern()
    {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern)
        {
            sb.append((char) ('1' + cell.row * 3 + cell.column));
        }
        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!inputEnabled || !isEnabled())
        {
            return false;
        }
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (!pattern.isEmpty())
                {
                    clearPattern();
                }
                displayMode = DisplayMode.Correct;
                drawing = true;
                fingerX = event.getX();
                fingerY = event.getY();
                addCellAt(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                fingerX = event.getX();
                fingerY = event.getY();
                addCellAt(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                drawing = false;
                invalidate();
                if (!pattern.isEmpty() && listener != null)
                {
                    listener.onPatternDetected(new ArrayList<>(pattern), simplePattern());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float side = Math.min(cellWidth(), cellHeight());
        boolean showPath = !stealth || displayMode == DisplayMode.Wrong;
        int color = displayMode == DisplayMode.Wrong ? WRONG_COLOR : CORRECT_COLOR;
        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(side * 0.08f);

        if (showPath && !pattern.isEmpty())
        {
            Cell prev = pattern.get(0);
            for (int i = 1; i < pattern.size(); i++)
            {
                Cell cell = pattern.get(i);
                canvas.drawLine(centerX(prev.column), centerY(prev.row),
                        centerX(cell.column), centerY(cell.row), pathPaint);
                prev = cell;
            }
            if (drawing)
            {
                canvas.drawLine(centerX(prev.column), centerY(prev.row), fingerX, fingerY, pathPaint);
            }
        }

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                boolean picked = showPath && used[row * 3 + column];
                dotPaint.setColor(picked ? color : DOT_COLOR);
                canvas.drawCircle(centerX(column), centerY(row), side * (picked ? 0.12f : 0.08f), dotPaint);
            }
        }
    }
}
