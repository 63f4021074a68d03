// Stand-in for the material design library's ProgressBarCircularIndeterminate, written from its
// callers: the platform's indeterminate circular ProgressBar.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar
{
    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs)
    {
        // The library's class is a custom drawn view, not a ProgressBar.
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
