/*
 * Service shown as an ongoing, high-priority notification with id 111; tapping it opens
 * MainActivity. MainActivity starts it when isServiceRunning cannot find this class by name. Each
 * start rebuilds the notification and enters the foreground again, and onDestroy removes it.
 */
package jp.gartenia.android.callrecorder;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotifiService extends Service {
	Intent intent;
	NotificationCompat.Builder builder;
	private SharedPreferences prefs =null;
			
	public void startNotification() {
        builder = new NotificationCompat.Builder(this);
        builder.setWhen(0L);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.te27));

        builder.setSmallIcon(R.mipmap.icon_notifi);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        // The target intent is built once and reused. With request code 0 and flags 0, later
        // starts get the matching existing PendingIntent rather than a new one.
        if (this.intent == null) {
	        this.intent =  new Intent(getApplicationContext(),MainActivity.class);
	       }
		PendingIntent pi = PendingIntent.getActivity(
				getApplicationContext(),
				0,
				intent,
				0);
        builder.setContentIntent(pi);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);// 通知の優先度
        
        startForeground(111, builder.build());
	}

	@Override
public int onStartCommand(Intent intent, int flags, int startId) {
		prefs = getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
		startNotification();
		return Service.START_NOT_STICKY;
	}

	@Override
public void onCreate() {
		super.onCreate();
	}

	@Override
public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	@Override
public IBinder onBind(Intent intent) {
		return null;
	}
}
