// Stand-in for the pattern lock library's MaterialLockView (shrunken member names kept), written
// from its callers: a 3x3 grid of dots that a finger joins into a pattern.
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
    public static class a
    {
        public final int row;
        public final int column;

        a(int row, int column)
        {
            this.row = row;
            this.column = column;
        }
    }

    /** How the drawn pattern is shown. */
    public enum c
    {
        Correct, Wrong
    }

    /** Pattern listener; every method is empty so callers override only what they need. */
    public static class e
    {
        /** The drawing started. */
        public void a()
        {
        }

        /** The pattern was cleared. */
        public void b()
        {
        }

        /** A cell was added; simplePattern has one character ('1' to '9') per cell. */
        public void a(List<a> pattern, String simplePattern)
        {
        }

        /** The finger lifted with this pattern. */
        public void b(List<a> pattern, String simplePattern)
        {
        }
    }

    private static final int DOT_COLOR = 0xFF9E9E9E;
    private static final int CORRECT_COLOR = 0xFF4CAF50;
    private static final int WRONG_COLOR = 0xFFF44336;

    private final List<a> pattern = new ArrayList<>();
    private final boolean[] used = new boolean[9];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private e listener;
    private c displayMode = c.Correct;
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

    public void setOnPatternListener(e listener)
    {
        this.listener = listener;
    }

    public void setDisplayMode(c mode)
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
    public void a()
    {
        pattern.clear();
        Arrays.fill(used, false);
        displayMode = c.Correct;
        drawing = false;
        invalidate();
        if (listener != null)
        {
            listener.b();
        }
    }

    /** Stops accepting input. */
    public void b()
    {
        inputEnabled = false;
        drawing = false;
        invalidate();
    }

    /** Accepts input again. */
    public void c()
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
            listener.a();
        }
        used[row * 3 + column] = true;
        pattern.add(new a(row, column));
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
            listener.a(new ArrayList<>(pattern), simplePattern());
        }
    }

    private String simplePattern()
    {
        StringBuilder sb = new StringBuilder();
        for (a cell : pattern)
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
                    a();
                }
                displayMode = c.Correct;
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
                    listener.b(new ArrayList<>(pattern), simplePattern());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                a();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float side = Math.min(cellWidth(), cellHeight());
        boolean showPath = !stealth || displayMode == c.Wrong;
        int color = displayMode == c.Wrong ? WRONG_COLOR : CORRECT_COLOR;
        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(side * 0.08f);

        if (showPath && !pattern.isEmpty())
        {
            a prev = pattern.get(0);
            for (int i = 1; i < pattern.size(); i++)
            {
                a cell = pattern.get(i);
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
