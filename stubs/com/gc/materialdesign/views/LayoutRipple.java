// Stand-in for the material design library's LayoutRipple, written from its callers:
// a clickable RelativeLayout that draws a growing translucent circle from the touch point.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** How many tenths of a dp the ripple's radius grows per frame. */
    private int rippleSpeed = 100;

    private float rippleX;
    private float rippleY;
    private float radius = -1;

    public LayoutRipple(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClickable(true);
        setWillNotDraw(false);
        paint.setColor(0x33000000);
    }

    public void setRippleSpeed(int speed)
    {
        rippleSpeed = speed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled())
        {
            rippleX = event.getX();
            rippleY = event.getY();
            radius = 0;
            postInvalidateOnAnimation();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (radius < 0)
        {
            return;
        }
        canvas.drawCircle(rippleX, rippleY, radius, paint);
        float maxRadius = (float) Math.hypot(getWidth(), getHeight());
        radius += rippleSpeed / 10f * getResources().getDisplayMetrics().density;
        if (radius > maxRadius)
        {
            radius = -1;
        }
        postInvalidateOnAnimation();
    }
}
