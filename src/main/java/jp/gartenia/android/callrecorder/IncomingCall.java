/*
 * Turns phone-state broadcasts into start and stop calls for RecordingService, using the shared
 * "call" preferences as state between events. On going off-hook, "recording_tyuu" is set and
 * recording starts. The number passed depends on "hasshin": when it is false, the number comes
 * from the listener, or "bangounashi" when that is empty. When it is true, the number comes from
 * "hasshin_number". On returning to idle, both flags are cleared and RecordingService is stopped.
 */
package jp.gartenia.android.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers a fresh CallStateListener on each broadcast while "dousatyuu" is true, after taking the
 * previous one off, so one listener hears each state change. A missing key counts as true.
 */
public class IncomingCall extends BroadcastReceiver 
{
	private Context context;
	private SharedPreferences prefs=null;
	/**
	 * Static so that a listener registered during an earlier broadcast can still be unregistered
	 * when a later receiver instance handles the next one.
	 */
	private static PhoneStateListener listener=null;

	@Override
    public void onReceive(Context context, Intent intent)
    {

		this.context = context;

		// Multi-process mode makes the read pick up values written by other processes.
		prefs=this.context.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);

		if(prefs.getBoolean("dousatyuu",true))//動作中であること
		{
			try
			{
				//着信を検知
				Object telephony = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				if(listener!=null)
				{
					((TelephonyManager)telephony).listen(listener, PhoneStateListener.LISTEN_NONE);
				}
				listener=new CallStateListener();
				((TelephonyManager)telephony).listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			catch(Exception e){}
		}
    }

	//通話時の状態情報を取得するクラス
	private class CallStateListener extends PhoneStateListener
	{

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Re-read on every state change, so switching "dousatyuu" off after registration
			// silences an already registered listener.
			prefs=context.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);

			if(prefs.getBoolean("dousatyuu",true))//動作中であること
			{
				switch(state)
				{
		        	case TelephonyManager.CALL_STATE_IDLE:

		        		// Acts only if an off-hook event set the flag, so an idle state with no
		        		// call in progress stops nothing. Clearing "hasshin" here makes the next
		        		// call default to the incoming branch.
		        		if(prefs.getBoolean("recording_tyuu",false))
		        		{
			        		SharedPreferences.Editor editor = prefs.edit();
			        		editor.putBoolean("recording_tyuu",false);
			       			editor.putBoolean("hasshin",false);
			       			editor.apply();

			            	context.stopService(new Intent(context.getApplicationContext(), RecordingService.class));
		        		}

		        		break;

		            case TelephonyManager.CALL_STATE_OFFHOOK:

		            	   // The flag is written before any start, so repeated OFFHOOK events
		            	   // during one call do not start a second recording.
		            	   if(! prefs.getBoolean("recording_tyuu",false))//重複起動避け
		            	   {
		            		   SharedPreferences.Editor editor = prefs.edit();
		                       editor.putBoolean("recording_tyuu", true);
		                       editor.apply();

		            		   if(! prefs.getBoolean("hasshin",false))//受信
		            		   {
		            			   Intent serviceIntent;

		            			   if(incomingNumber!=null)
		            			   {
		            				   if(! incomingNumber.equals(""))
		            				   {
		            					   serviceIntent = new Intent(context.getApplicationContext(), RecordingService.class);

		                    		        serviceIntent.putExtra("callNumber",incomingNumber);

		                    		        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		                    		        context.startService(serviceIntent);
		            				   }
		            			   }

		            			   // Leaves the switch once a non-empty number was sent. For
		            			   // example, a null or "" incomingNumber skips both blocks and
		            			   // falls through to start with "bangounashi".
		            			   if(incomingNumber!=null)
		            			   {
		            				   if(! incomingNumber.equals(""))
		            				   {
		            					   break;
		            				   }
		            			   }

		            			   serviceIntent = new Intent(context.getApplicationContext(), RecordingService.class);

		            		       serviceIntent.putExtra("callNumber","bangounashi");

		            		       serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            		       context.startService(serviceIntent);

		                           break;
		            		   }

		            		   //発信

		            		   Intent serviceIntent = new Intent(context.getApplicationContext(), RecordingService.class);

		            		   // The outgoing number is taken from preferences, with "00000000000"
		            		   // used when the key is absent.
		            		   serviceIntent.putExtra("callNumber",prefs.getString("hasshin_number","00000000000"));

		            		   serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            		   context.startService(serviceIntent);
		            	   }

		                   break;

		                   default: break;
		         }
			}
	   }
	}
}
