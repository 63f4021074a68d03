package jp.gartenia.android.callrecorder;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts NotifiService on this broadcast, unless it is already running, "dousatyuu" is false or
 * "tuuti_hyouji" is false.
 */
public class StartupReceiver extends BroadcastReceiver {

	Context context=null;
	private SharedPreferences prefs = null;

	@Override
	public void onReceive(Context context,Intent intent) {

		try {
			
			// This has to be stored before isNotifiServiceRunning runs, because that method reads
			// the field.
			this.context=context;

			prefs = this.context.getSharedPreferences("call", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

			if(isNotifiServiceRunning()){
				return;
			}

			try {

				// The defaults differ. A missing "dousatyuu" counts as true, but a missing
				// "tuuti_hyouji" counts as false.
				if (!prefs.getBoolean("dousatyuu", true)) {
					return;
				}
				if (!prefs.getBoolean("tuuti_hyouji", false)) {
					return;
				}

				try {
					Intent notifiIntent = new Intent(this.context.getApplicationContext(), NotifiService.class);
					this.context.startService(notifiIntent);
				} catch (Exception e) {
					e.getStackTrace();
				}

			} catch (Exception e) {
				e.getStackTrace();
			}

		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	private boolean isNotifiServiceRunning() {
		boolean isRunning = false;
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.callrecorder.NotifiService".equals(service.service.getClassName())) {
					isRunning = true;
					break;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return isRunning;
	}

}
