// Stand-in for the support library's AppCompatActivity (shrunken name android.support.v7.a.d), written from its callers.
package android.support.v7.a;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class d extends FragmentActivity {
    /** setSupportActionBar: the toolbar becomes the action bar (the theme must have none). */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar. */
    public a f() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}
