/*
 * Handles outgoing-call broadcasts. When dousatyuu is true (also the default if unset), it stores
 * hasshin as true and the number from the PHONE_NUMBER extra into the shared "call" preferences;
 * other actions are ignored.
 */
package jp.gartenia.android.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class OutgoingCallDetectReceiver extends BroadcastReceiver {
	Context context;
	private SharedPreferences prefs =null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			try {
				this.context = context;
				prefs = this.context.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
				// Failures inside the try are caught, and then nothing is written.
				if (prefs.getBoolean("dousatyuu", true)) {
					Editor e = prefs.edit();
					e.putBoolean("hasshin", true);
					e.putString("hasshin_number", intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
					e.apply();
				}

			} catch (Exception e1) {
				e1.getStackTrace();
			}
		}
	}

}
