// Stand-in for the support library's FragmentManager (shrunken name android.support.v4.b.r), written from its callers.
package android.support.v4.b;

import android.app.FragmentManager;

public class r {
    final FragmentManager manager;

    public r(FragmentManager manager) {
        this.manager = manager;
    }
}
