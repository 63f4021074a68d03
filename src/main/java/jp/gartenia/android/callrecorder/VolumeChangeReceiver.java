/*
 * Broadcast receiver that, for the volume-changed action only, sets a boolean flag in the "call"
 * preferences for another component to read.
 */
package jp.gartenia.android.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;

/**
 * Marks an outside volume change, so that the player's volume bar follows it on its next tick.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
			Editor e = context.getSharedPreferences("call", Context.MODE_MULTI_PROCESS).edit();
			e.putBoolean("volume_change_recieve_tyuu", true);
			// apply stores the flag in the background, so onReceive returns without waiting on
			// disk.
			e.apply();
		}
	}

}
