/*
 * Decides on each start command whether to run in the foreground or to start NotifiPhantomService
 * first. When NotifiPhantomService is found among the running services, the service posts a
 * minimum-priority notification, enters foreground mode and stops NotifiPhantomService. Otherwise
 * it starts NotifiPhantomService, unless this instance is already in the foreground. So a first
 * start command launches NotifiPhantomService, and a later one that finds it running completes the
 * switch to foreground.
 */
package jp.gartenia.android.callrecorder;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class DetectService extends Service
{
	NotificationCompat.Builder builder;

	Intent serviceIntent;

	PendingIntent pendingIntent;

	private SharedPreferences prefs = null;

	/**
	 * Set just before entering foreground mode. While it is true, onStartCommand stops starting
	 * NotifiPhantomService. It is held per instance and is not saved anywhere.
	 */
	boolean foregroundActive = false;

	public void startForegroundMode()
	{
		try
		{
			builder = null;

			serviceIntent = null;

			pendingIntent = null;
		}
		catch(Exception e)
		{
			e.getStackTrace();
		}

		builder = new NotificationCompat.Builder(this);

		//通知バーに常駐
		builder.setSmallIcon(R.mipmap.icon_notifi);

		builder.setPriority(Notification.PRIORITY_MIN);

		builder.setWhen(0L);

		// Id 999 binds this notification to the service. stopForeground(true) in onDestroy removes
		// it again.
		startForeground(999, builder.build());

		try
		{
			stopService(new Intent(getApplicationContext(), NotifiPhantomService.class));
		}
		catch(Exception e)
		{
			e.getStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		prefs = getSharedPreferences("call", MODE_MULTI_PROCESS);

		// イレギュラー対応
		if(isPhantomServiceRunning())
		{
			foregroundActive = true;

			startForegroundMode();
		}
		else
		{
			// それ以外は NotifiPhantomService を起動する
			if(! foregroundActive)
			{
				try
				{
					startService(new Intent(getApplicationContext(), NotifiPhantomService.class));
				}
				catch(Exception e)
				{
					e.getStackTrace();
				}
			}
		}

		// Not sticky, so the system will not recreate this service after killing it unless another
		// start command arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private boolean isPhantomServiceRunning()
	{
		boolean result = false;

		try
		{
			ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

			// Integer.MAX_VALUE asks for every running service, and matching is by fully qualified
			// class name.
			for(ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE))
			{
				if(service.service.getClassName().equals("jp.gartenia.android.callrecorder.NotifiPhantomService"))
				{
					result = true;

					break;
				}
			}
		}
		catch(Exception e)
		{
			e.getStackTrace();
			// Any failure counts as not running, so onStartCommand takes the branch that starts
			// NotifiPhantomService.
			result = false;
		}

		return result;
	}
}
