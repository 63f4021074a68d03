// Stand-in for the support library's ShareCompat (shrunken name android.support.v4.b.at), written from its callers.
package android.support.v4.b;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class at {
    /** ShareCompat.IntentBuilder: an ACTION_SEND intent started through a chooser. */
    public static class a {
        private final Activity activity;
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence chooserTitle;

        private a(Activity activity) {
            this.activity = activity;
        }

        /** from(Activity). */
        public static a a(Activity activity) {
            return new a(activity);
        }

        /** Chooser title. */
        public a a(CharSequence title) {
            chooserTitle = title;
            return this;
        }

        /** Text. */
        public a b(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /** Type. */
        public a a(String type) {
            intent.setType(type);
            return this;
        }

        /** Stream. */
        public a a(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        /** Starts the chooser. */
        public void c() {
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        }
    }
}
