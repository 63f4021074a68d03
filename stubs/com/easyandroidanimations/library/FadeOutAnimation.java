// Stand-in for the view fade library's FadeOutAnimation, written from its callers:
// new FadeOutAnimation(view).setDuration(ms).animate() fades the view out and leaves it INVISIBLE.
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class FadeOutAnimation
{
    private final View view;
    private long duration = 300;

    public FadeOutAnimation(View view)
    {
        this.view = view;
    }

    /** Sets the duration in milliseconds. */
    public FadeOutAnimation setDuration(long ms)
    {
        duration = ms;
        return this;
    }

    /** Starts the fade out; at the end the view is INVISIBLE with its alpha restored. */
    public void animate()
    {
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        fade.setDuration(duration);
        // A later fade on the same view cancels this one, and then the view is left to it.
        fade.setAutoCancel(true);
        fade.addListener(new AnimatorListenerAdapter()
        {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation)
            {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!cancelled)
                {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1f);
                }
            }
        });
        fade.start();
    }
}
