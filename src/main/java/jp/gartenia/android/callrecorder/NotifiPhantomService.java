/*
 * Service that, when started, moves itself into the foreground under an icon-only notification
 * with id 999 at minimum priority, then starts DetectService. START_NOT_STICKY keeps the system
 * from recreating it after a kill, and onDestroy removes the notification.
 */
package jp.gartenia.android.callrecorder;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotifiPhantomService extends Service {
	Intent intent;
	PendingIntent pendingIntent;
	NotificationCompat.Builder builder;
			
	public void startNotification() {
		try {
			builder = null;
			intent = null;
			pendingIntent = null;
		} catch (Exception e) {
			e.getStackTrace();
		}
        builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.mipmap.icon_notifi);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);// 通知の優先度
        builder.setWhen(0L);
        startForeground(999, builder.build());

        // This local intent shadows the field, so the field stays null.
        Intent intent = new Intent(getApplicationContext(),DetectService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	@Override
public int onStartCommand(Intent intent, int flags, int startId) {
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
