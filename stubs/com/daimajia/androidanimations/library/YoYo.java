// Stand-in for the view animations library's player YoYo, written from its callers:
// YoYo.with(Techniques.X).duration(ms).playOn(view) plays X on the view with the platform's
// animators.
package com.daimajia.androidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class YoYo
{
    private final Techniques technique;
    private long duration = 1000;

    private YoYo(Techniques technique)
    {
        this.technique = technique;
    }

    public static YoYo with(Techniques technique)
    {
        return new YoYo(technique);
    }

    /** Sets the duration in milliseconds. */
    public YoYo duration(long ms)
    {
        duration = ms;
        return this;
    }

    /** Plays the animation on the view. */
    public void playOn(View view)
    {
        // This version returns nothing, whereas the library's playOn returns a YoYoString handle
        // that can stop the running animation.
        ViewGroup parent = (ViewGroup) view.getParent();
        int parentWidth = parent != null ? parent.getWidth() : view.getRight();
        int parentHeight = parent != null ? parent.getHeight() : view.getBottom();
        Animator move;
        Animator alpha;
        switch (technique)
        {
            case Pulse:
                move = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.1f, 1f);
                alpha = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.1f, 1f);
                break;
            case SlideInLeft:
                move = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -view.getRight(), 0f);
                alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                break;
            case SlideInRight:
                move = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, parentWidth - view.getLeft(), 0f);
                alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                break;
            case SlideInUp:
                move = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, parentHeight - view.getTop(), 0f);
                alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                break;
            case SlideOutLeft:
                move = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, -view.getRight());
                alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
                break;
            default: // SlideOutRight
                move = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, parentWidth - view.getLeft());
                alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(move, alpha);
        set.setDuration(duration);
        set.start();
    }
}
