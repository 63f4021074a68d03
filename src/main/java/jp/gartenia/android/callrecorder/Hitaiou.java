/*
 * Activity that only shows the hitaiou layout, with the window's title bar removed.
 */
package jp.gartenia.android.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Shown instead of the main screen when no audio source could record ("hitaiou" is set).
 */
public class Hitaiou extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hitaiou);
	}

}
