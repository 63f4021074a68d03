// Stand-in for the view fade library's fade-in (shrunken name com.b.a.c), written from its
// callers: new c(view).a(ms).a() makes the view visible and fades it in.
package com.b.a;

import android.animation.ObjectAnimator;
import android.view.View;

public class c
{
    private final View view;
    private long duration = 300;

    public c(View view)
    {
        this.view = view;
    }

    /** Sets the duration in milliseconds. */
    public c a(long ms)
    {
        duration = ms;
        return this;
    }

    /** Starts the fade in. */
    public void a()
    {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        fade.setDuration(duration);
        fade.setAutoCancel(true);
        fade.start();
    }
}
