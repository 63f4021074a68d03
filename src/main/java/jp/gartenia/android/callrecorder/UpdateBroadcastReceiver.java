package jp.gartenia.android.callrecorder;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Applies the same start rule as StartupReceiver, but only for MY_PACKAGE_REPLACED, so
 * NotifiService comes back after the app is updated.
 */
public class UpdateBroadcastReceiver extends BroadcastReceiver {

	private SharedPreferences prefs = null;
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		String myPackageReplacedAction = "android.intent.action.MY_PACKAGE_REPLACED";
		String action = intent.getAction();

		// Set before isNotifiServiceRunning, which reads this field.
		this.context = context;
		prefs = this.context.getSharedPreferences("call", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

		if (myPackageReplacedAction.equals(action)) {

			if (isNotifiServiceRunning()) {
				return;
			}
			try {
				if (!prefs.getBoolean("dousatyuu", true)) {
					return;
				}
				// A missing "tuuti_hyouji" counts as false here, while RecordingService reads it
				// with a default of true.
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
