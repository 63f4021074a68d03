// Stand-in for the view fade library's FadeInAnimation, written from its callers:
// new FadeInAnimation(view).setDuration(ms).animate() makes the view visible and fades it in.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class FadeInAnimation
{
    private final View view;
    private long duration = 300;

    public FadeInAnimation(View view)
    {
        this.view = view;
    }

    /** Sets the duration in milliseconds. */
    public FadeInAnimation setDuration(long ms)
    {
        duration = ms;
        return this;
    }

    /** Starts the fade in. */
    public void animate()
    {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        fade.setDuration(duration);
        fade.setAutoCancel(true);
        fade.start();
    }
}
