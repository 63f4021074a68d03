package jp.gartenia.android.callrecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.gc.materialdesign.views.LayoutRipple;

/**
 * A one-time prompt screen. Both buttons set "reviewzumi", and back is ignored, so the only way
 * out is to pick a button.
 */
public class Review extends FragmentActivity {

	SharedPreferences.Editor prefsEditor;
	LinearLayout layout1 = null;
	LinearLayout layout2 = null;
	com.gc.materialdesign.views.LayoutRipple button1 = null;
	com.gc.materialdesign.views.LayoutRipple button2 = null;
	private SharedPreferences prefs = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.review);

			prefs = getSharedPreferences("call", MODE_PRIVATE | MODE_MULTI_PROCESS);

			// These casts assume the review layout declares these ids as LayoutRipple and
			// LinearLayout. Any setup exception is caught, which leaves the buttons without
			// listeners.
			button1 = (com.gc.materialdesign.views.LayoutRipple) findViewById(R.id.button1);
			button2 = (com.gc.materialdesign.views.LayoutRipple) findViewById(R.id.button2);
			layout1 = (LinearLayout) findViewById(R.id.layout1);
			layout2 = (LinearLayout) findViewById(R.id.layout2);

			button1.setRippleSpeed(120);
			button2.setRippleSpeed(120);

			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prefsEditor = prefs.edit();
					prefsEditor.putBoolean("reviewzumi", true);
					// apply writes in the background, so finish doesn't wait for the write to
					// complete.
					prefsEditor.apply();
					finish();
				}
			});

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prefsEditor = prefs.edit();
					prefsEditor.putBoolean("reviewzumi", true);
					prefsEditor.apply();
					try {
						// If nothing can handle the market URI, the exception is caught and the
						// screen still closes.
						Uri uri = Uri.parse("market://details?id=jp.gartenia.android.callrecorder");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.getStackTrace();
					}
					finish();
				}
			});

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored on this screen
	}

}
