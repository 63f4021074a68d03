// Stand-in for the support library's FragmentActivity, written from its callers.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.b.r;

public class FragmentActivity extends Activity {
    private r fragments;

    /** The activity's fragment manager (shrunken name of getSupportFragmentManager). */
    public r e() {
        if (fragments == null) {
            fragments = new r(getFragmentManager());
        }
        return fragments;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The platform fragments behind the stand-ins cannot be rebuilt without their wrappers,
        // so they are not restored; the activity's onCreate builds its pages again.
        outState.remove("android:fragments");
    }
}
