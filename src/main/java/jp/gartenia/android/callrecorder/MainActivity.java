/*
 * Main screen of the recorder. On each launch it first writes default values for any missing keys
 * in the shared "call" preferences. If the hitaiou flag is set, it opens Hitaiou and finishes.
 * Otherwise it records fingerprint availability, registers a receiver for system-dialog closes,
 * may start the lock screen, probes audio sources once, makes sure the save directory exists, may
 * start the notification service and builds a two-tab list pager. The source probe runs on an
 * AsyncTask that chains six test methods through the shared recorder and savePath fields, then
 * stores the first source that worked. The delete-all dialog runs its own task that removes
 * unprotected recordings and refreshes the pager through the static adapter.
 */
package jp.gartenia.android.callrecorder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static so the static AllDeleteDialog and its task can reach the adapter; each onCreate that
	 * builds the pager replaces it.
	 */
	private static TabPagerAdapter pagerAdapter;
	SystemDialogReceiver systemDialogReceiver = null;
	private SharedPreferences prefs =null;
	/**
	 * Only carried across recreation by onSaveInstanceState and onRestoreInstanceState.
	 */
	private int currentColor = 0xFF666666;
	/**
	 * Shared by the six source tests in turn; each test creates a fresh recorder and releases it
	 * before calling the next test.
	 */
	MediaRecorder recorder;
	/**
	 * Static and shared; DeleteRecordsTask assigns it and closes it after each use.
	 */
	static SQLiteDatabase database;
	/**
	 * Each source test sets this to the same probe file under save_dir, so onSourceTestsDone
	 * deletes just one file.
	 */
	String savePath = null;
	/**
	 * These flags start true and turn false only when the matching test throws during setup or
	 * start. The number is the record_source value chosen later, e.g. source2Ok belongs to the
	 * VOICE_CALL test and leads to record_source 2.
	 */
	boolean source2Ok = true;
	boolean source3Ok = true;
	boolean source4Ok = true;
	boolean source5Ok = true;
	boolean source6Ok = true;
	boolean source7Ok = true;
	ImageView allDeleteButton;
	/**
	 * Blocks a second delete-all dialog from quick repeated taps; it is cleared 200 ms after a
	 * dialog is shown.
	 */
	boolean dialogOpen = false;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;

	/** 通知サービス動作中 */
	private boolean isServiceRunning() {
		// Returns true as soon as NotifiService is found by class name; hantei is never changed,
		// so the result is false when the service is absent or the lookup throws.
		boolean hantei = false;
		try {
			ActivityManager manager = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.callrecorder.NotifiService"
						.equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return hantei;
	}

	/**
	 * Registered in onCreate for CLOSE_SYSTEM_DIALOGS, so the activity finishes whenever that
	 * broadcast arrives, as it does when the home button is pressed.
	 */
	public class SystemDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.finish();

		}
	}

	/**
	 * First step of the probe chain, run off the UI thread by SourceCheckTask. It tries to record
	 * VOICE_CALL into the probe file, then stores source2 as false on any setup or start failure,
	 * or true otherwise, and calls testMicSource. Each following method repeats this with the next
	 * source and key, so one call runs all six tests in order.
	 */
	public void testCallSource() {
		try {
			savePath = prefs.getString("save_dir", "test") + "/SourceCheck."+"3gp";
			recorder = new MediaRecorder();
			recorder.setOutputFile(savePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			source2Ok = false;
			Editor e1 = prefs.edit();
			e1.putBoolean("source2", false);
			e1.apply();
			e.getStackTrace();
		}
		// After a failed or very short start, stop() throws and is swallowed; reset() is then
		// skipped, but the recorder is still released.
		try {
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			recorder.release();
		}
		// source2Ok is still true only if the first try block finished, so true is written only
		// then and never overwrites a false from the catch.
		if (source2Ok) {
			Editor e1 = prefs.edit();
			e1.putBoolean("source2", true);
			e1.apply();
		}
		testMicSource();

	}
	
	/**
	 * Same steps for MIC with key source3, then continues with testDownlinkSource.
	 */
	public void testMicSource() {
		try {
			savePath = prefs.getString("save_dir", "test") + "/SourceCheck."+"3gp";
			recorder = new MediaRecorder();
			recorder.setOutputFile(savePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			source3Ok = false;
			Editor e1 = prefs.edit();
			e1.putBoolean("source3", false);
			e1.apply();
			e.getStackTrace();
		}
		try {
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			recorder.release();
		}
		if (source3Ok) {
			Editor e1 = prefs.edit();
			e1.putBoolean("source3", true);
			e1.apply();
		}
		testDownlinkSource();
	}
	
	/**
	 * Same steps for VOICE_DOWNLINK with key source4, then continues with testUplinkSource.
	 */
	public void testDownlinkSource() {
		try {
			savePath = prefs.getString("save_dir", "test") + "/SourceCheck."+"3gp";
			recorder = new MediaRecorder();
			recorder.setOutputFile(savePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();

		} catch (Exception e) {
			source4Ok = false;
			Editor e1 = prefs.edit();
			e1.putBoolean("source4", false);
			e1.apply();
			e.getStackTrace();
		}

		try {
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			recorder.release();
		}
		if (source4Ok) {
			Editor e1 = prefs.edit();
			e1.putBoolean("source4", true);
			e1.apply();
		}
		testUplinkSource();
	}
	
	/**
	 * Same steps for VOICE_UPLINK with key source5, then continues with testCommunicationSource.
	 */
	public void testUplinkSource() {
		try {
			savePath = prefs.getString("save_dir", "test") + "/SourceCheck."+"3gp";
			recorder = new MediaRecorder();
			recorder.setOutputFile(savePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();

		} catch (Exception e) {
			source5Ok = false;
			Editor e1 = prefs.edit();
			e1.putBoolean("source5", false);
			e1.apply();
			e.getStackTrace();
		}

		try {
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			recorder.release();
		}
		if (source5Ok) {
			Editor e1 = prefs.edit();
			e1.putBoolean("source5", true);
			e1.apply();
		}
		testCommunicationSource();
	}
	
	/**
	 * Same steps for VOICE_COMMUNICATION with key source6, then continues with
	 * testRecognitionSource.
	 */
	public void testCommunicationSource() {
		try {
			savePath = prefs.getString("save_dir", "test") + "/SourceCheck."+"3gp";
			recorder = new MediaRecorder();
			recorder.setOutputFile(savePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();

		} catch (Exception e) {
			source6Ok = false;
			Editor e1 = prefs.edit();
			e1.putBoolean("source6", false);
			e1.apply();
			e.getStackTrace();
		}

		try {
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			recorder.release();
		}
		if (source6Ok) {
			Editor e1 = prefs.edit();
			e1.putBoolean("source6", true);
			e1.apply();
		}
		testRecognitionSource();
	}
	
	/**
	 * Last test in the chain, VOICE_RECOGNITION with key source7; it calls nothing further, so
	 * control returns to runSourceTests.
	 */
	public void testRecognitionSource() {
		try {
			savePath = prefs.getString("save_dir", "test") + "/SourceCheck."+"3gp";
			recorder = new MediaRecorder();
			recorder.setOutputFile(savePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();

		} catch (Exception e) {
			source7Ok = false;
			Editor e1 = prefs.edit();
			e1.putBoolean("source7", false);
			e1.apply();
			e.getStackTrace();
		}

		try {
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			recorder.release();
		}
		if (source7Ok) {
			Editor e1 = prefs.edit();
			e1.putBoolean("source7", true);
			e1.apply();
		}
	}
	
	/**
	 * 使用可能な録音ソースを順に確認する
	 */
	public class SourceCheckTask extends AsyncTask {
		private MainActivity activity;

		public SourceCheckTask(MainActivity activity) {
			this.activity = activity;
		}

		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread after the whole chain has finished on the background thread,
			// so every sourceNOk field is settled by this point.
			onSourceTestsDone((String) result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The returned empty string only flows on to onPostExecute.
			return runSourceTests((String[]) params);
		}

		protected String runSourceTests(String... urls) {
			testCallSource();
			return "";
		}

		protected void onSourceTestsDone(String result) {
			Editor e = prefs.edit();
			// Written first so later launches skip the probe, even when no source worked.
			e.putBoolean("source_checkzumi", true);
			e.apply();
			// Picks the first working source in test order. For example, if VOICE_CALL fails and
			// MIC works, source2Ok is false and source3Ok is true, so record_source becomes 3. If
			// every test failed, record_source keeps its previous value.
			if (source2Ok) {
				Editor e1 = prefs.edit();
				e1.putInt("record_source", 2);
				e1.apply();
			}else if (source3Ok) {
				Editor e1 = prefs.edit();
				e1.putInt("record_source", 3);
				e1.apply();
			}else if (source4Ok) {
				Editor e1 = prefs.edit();
				e1.putInt("record_source", 4);
				e1.apply();
			}else if (source5Ok) {
				Editor e1 = prefs.edit();
				e1.putInt("record_source", 5);
				e1.apply();
			}else if (source6Ok) {
				Editor e1 = prefs.edit();
				e1.putInt("record_source", 6);
				e1.apply();
			}else if (source7Ok) {
				Editor e1 = prefs.edit();
				e1.putInt("record_source", 7);
				e1.apply();
			}
			
			try {
				File file;
				// All six tests wrote to the same savePath, so this one delete removes the probe
				// file.
				file = new File(savePath);
				file.delete();
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			
			// With no usable source, hitaiou is set, and the next onCreate opens Hitaiou instead
			// of the main screen.
			if (!source2Ok && !source3Ok && !source4Ok && !source5Ok && !source6Ok && !source7Ok) {
				Editor e1 = prefs.edit();
				e1.putBoolean("hitaiou", true);
				e1.apply();
			}
		}
	}
	
	/**
	 * Confirmation dialog for deleting all recordings: button1 only dismisses it, while button2
	 * starts DeleteRecordsTask and then dismisses.
	 */
	@SuppressLint("ValidFragment")
	public static class AllDeleteDialog extends DialogFragment {
		private SharedPreferences prefs =null;
		ArrayList<String> deletedKeys;
		TextView button1;
		TextView button2;
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
	        final Dialog dialog = new Dialog(getActivity());
	        // requestFeature must run before setContentView, otherwise the window rejects it.
	        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        dialog.setContentView(R.layout.dialog_all_delete);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        
	        button1 = (TextView) dialog.findViewById(R.id.dialog_button1);
	        button2 = (TextView) dialog.findViewById(R.id.dialog_button2);
	        
	        button1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AllDeleteDialog.this.dismiss();
				}
	        });
	        button2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new DeleteRecordsTask(AllDeleteDialog.this).execute(new String[]{"Test"});
					AllDeleteDialog.this.dismiss();
				}
	        });
	        return dialog;
	    }
	    
	    /**
	     * An inner class, so it fills and reads the enclosing dialog's deletedKeys.
	     */
	    public class DeleteRecordsTask extends AsyncTask {
	    	private AllDeleteDialog owner;
	    	// Taken while the dialog is attached: dismiss() detaches it before the background work runs.
	    	private Context context = getActivity().getApplicationContext();
	    	
	    	public DeleteRecordsTask(AllDeleteDialog owner) {
	    		this.owner = owner;
	    	}
	        protected void onPreExecute() {}
	        
	        @Override
	        protected void onPostExecute(Object result) {
	            refreshList((String) result);
	        }

			@Override
			protected Object doInBackground(Object... params) {
				return deleteRecords((String[])params);
			}
			
			/**
			 * Reads every row newest first. For each row whose data12 is 0, it collects the data3
			 * value and deletes the file at the data7 path. A second pass then deletes the
			 * matching rows. Rows with any nonzero data12 keep both their file and their row. An
			 * exception skips the remaining steps, and the method still returns an empty string.
			 */
			protected String deleteRecords(String ... urls) {
				try {
					RecordDbHelper helper = new RecordDbHelper(context);
		            database = helper.getWritableDatabase();
		            deletedKeys = new ArrayList<String>();
		            Cursor c = database.query(
		                    "mytable",
		                    new String[] { "_id" , "data1" ,"data2" ,"data3" ,"data4" ,"data5" ,"data6" ,"data7" ,"data8" ,"data9" ,"data10" ,"data11" ,"data12" }, null,
		                    null,
		                    null,
		                    null,
		                    "_id DESC");
		            if (c.moveToFirst()) {
		                // Example: rows (data3=A, data12=0) and (data3=B, data12=1) add only A to
		                // deletedKeys, and only A's file is deleted.
		                for (int i = 0; i < c.getCount(); i++) {
		                    String key = c.getString(c
		                            .getColumnIndex("data3"));
		                    int protectedFlag = c.getInt(c
		                            .getColumnIndex("data12"));
		                    String path = c.getString(c
		                            .getColumnIndex("data7"));
		                    if (protectedFlag == 0) {
		                    	deletedKeys.add(key);
		                    	try {
		    				        new File(path).delete();
		    			        } catch (Exception e) {
		    			            e.getStackTrace();
		    			        }
		                    	
		                    }
		                    c.moveToNext();
		                }
		            }
		            c.close();
		            database.close();
		            if (deletedKeys.size() > 0) {
		    	        for (int j = 0; j < deletedKeys.size(); j++) {
		    	        	// Rows are matched by data3 value here, not by _id, so only unprotected
		    	        	// ones: a kept row may share the value. The shared static database is
		    	        	// reopened and closed for each value.
		    	        	database = helper.getWritableDatabase();
		    				String sql = "delete from mytable where(data3=? and data12=0);";
		    				database.execSQL(sql, new Object[] { deletedKeys.get(j) });
		    				database.close();
		    	        }
		            }
		        } catch (Exception e) {
		        	e.getStackTrace();
		        }
		        return "";
			}
			
			protected void refreshList(String result) {
				try {
					// Notifies only when something was deleted. Because getItemPosition returns
					// POSITION_NONE, this recreates the list fragments. The try absorbs a null
					// deletedKeys if the query failed before it was set.
					if (deletedKeys.size()>0) {
						pagerAdapter.notifyDataSetChanged();
					}
				} catch(Exception e) {
					e.getStackTrace();
				}
			}	
	    }
	    
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
			// Each key is written only when absent, so values already stored survive; all defaults
			// go through one editor and a single apply.
			Editor e = prefs.edit();
			
			if(!prefs.contains("recording_tyuu")) {
			    e.putBoolean("recording_tyuu", false);
			}
			if(!prefs.contains("dousatyuu")) {
			    e.putBoolean("dousatyuu", true);
			}
			if(!prefs.contains("hasshin")) {
			    e.putBoolean("hasshin", false);
			}
			if(!prefs.contains("hasshin_number")) {
			    e.putString("hasshin_number", "00000000000");
			}
			if(!prefs.contains("volume_change_recieve_tyuu")) {
			    e.putBoolean("volume_change_recieve_tyuu", false);
			}
			if(!prefs.contains("tuuti_hyouji")) {
			    e.putBoolean("tuuti_hyouji", false);
			}
			if(!prefs.contains("volume_auto_change")) {
			    e.putBoolean("volume_auto_change", false);
			}
			if(!prefs.contains("volume_auto_change_int")) {
			    e.putInt("volume_auto_change_int", 10);
			}
			if(!prefs.contains("volume_changemae_int")) {
			    e.putInt("volume_changemae_int", 10);
			}
			// The default save directory is CallRecorder under external storage, created here if
			// missing; its path is stored even when mkdirs fails.
			if(!prefs.contains("save_dir")) {
				File mediaStorageDir;
				mediaStorageDir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "CallRecorder/");
				if (!mediaStorageDir.exists()) {
					if (mediaStorageDir.mkdirs()) {
						System.out.println("Success");
					} 
				}
			    e.putString("save_dir", mediaStorageDir.toString());
			}
			if(!prefs.contains("save_format")) {
			    e.putInt("save_format", 1);
			}
			if(!prefs.contains("nisuu_keika_delete")) {
			    e.putBoolean("nisuu_keika_delete", false);
			}
			if(!prefs.contains("nisuu_keika_delete_num")) {
			    e.putInt("nisuu_keika_delete_num", 1);
			}
			if(!prefs.contains("short_delete")) {
			    e.putBoolean("short_delete", false);
			}
			if(!prefs.contains("short_delete_num")) {
			    e.putInt("short_delete_num", 10);
			}
			if(!prefs.contains("save_kensuu")) {
			    e.putInt("save_kensuu", 50);
			}
			if(!prefs.contains("app_lock")) {
			    e.putBoolean("app_lock",false);
			}
			if(!prefs.contains("pattern_set_ok")) {
			    e.putBoolean("pattern_set_ok",false);
			}
			if(!prefs.contains("lock_back_press")) {
			    e.putBoolean("lock_back_press",false);
			}
			if(!prefs.contains("reviewzumi")) {
			    e.putBoolean("reviewzumi",false);
			}
			if(!prefs.contains("reviewtime")) {
			    // Set on the first launch only, so the review check below measures from that
			    // moment.
			    e.putLong("reviewtime",System.currentTimeMillis());
			}
			if(!prefs.contains("hitaiou")) {
			    e.putBoolean("hitaiou",false);
			}
			if(!prefs.contains("lock_feedback")) {
			    e.putBoolean("lock_feedback",false);
			}
			if(!prefs.contains("lock_show_pattern")) {
			    e.putBoolean("lock_show_pattern",true);
			}
			if(!prefs.contains("gaibu_player")) {
			    e.putBoolean("gaibu_player",false);
			}
			if(!prefs.contains("wifi_tyuu_nomi_upload")) {
			    e.putBoolean("wifi_tyuu_nomi_upload",false);
			}
			e.apply();
			
			// When hitaiou is set, the rest of setup is skipped: no layout, receiver or probe,
			// just Hitaiou and finish.
			if (prefs.getBoolean("hitaiou", false)) {
				Intent i = new Intent(getApplicationContext(),Hitaiou.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				MainActivity.this.finish();

			} else {
				// finger_print is written only when the permission is granted, otherwise the
				// stored value stays. NoClassDefFoundError is an Error, so it needs its own catch
				// beside catch Exception.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
			        FingerprintManager fingerPrintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
			        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
			            if (fingerPrintManager.isHardwareDetected() && fingerPrintManager.hasEnrolledFingerprints()) {
			            	//利用可能
			    			Editor e1 = prefs.edit();
			    			e1.putBoolean("finger_print",true);
			    			e1.apply();
			            } else {
			            	//利用不可能
			    			Editor e1 = prefs.edit();
			    			e1.putBoolean("finger_print",false);
			    			e1.apply();
			            }
			        }
					} catch (NoClassDefFoundError e1) {
						e1.getStackTrace();
						Editor e2 = prefs.edit();
		    			e2.putBoolean("finger_print",false);
		    			e2.apply();
					} catch (Exception e3) {
						e3.getStackTrace();
					}
		        }
				
				//システムのホームボタンをコントロールするやつ
				if (systemDialogReceiver == null) {
					systemDialogReceiver = new SystemDialogReceiver();
					IntentFilter localIntentFilter = new IntentFilter();
					localIntentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
					registerReceiver(systemDialogReceiver, localIntentFilter);
				}
				
				//アプリロック
				if (prefs.getBoolean("app_lock",false) && prefs.getBoolean("pattern_set_ok", false)) {
					Intent i = new Intent(getApplicationContext(), LockActivity.class);
			        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        startActivity(i);
			        }
			        
				//録音ソース確認
					if (!prefs.contains("source_checkzumi")) {
						new SourceCheckTask(MainActivity.this).execute(new String[]{"Test"});
					}
				
				//保存ディレクトリチェック
				try {
					File saveDir;
					// Recreates the save directory if it has been removed since the default was
					// stored.
					saveDir = new File(prefs.getString("save_dir", "CallRecorder"));
					if (!saveDir.exists()) {
						if (saveDir.mkdirs()) {
							System.out.println("Success");
						} 
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}

				//通知サービス起動(必要な場合）
				if (prefs.getBoolean("dousatyuu", true) && prefs.getBoolean("tuuti_hyouji", true)) {
				if (!isServiceRunning()) {
					try {					
					// サービス処理
					Intent serviceIntent = new Intent(getApplicationContext(), NotifiService.class);
					startService(serviceIntent);
					} catch (Exception e1) {
						e1.getStackTrace();
					}
				}
				}

				setContentView(R.layout.activity_main);

		        allDeleteButton = (ImageView) findViewById(R.id.all_delete);
		        
		        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		        pager = (ViewPager) findViewById(R.id.pager);
		        // Each onCreate replaces the static adapter, so DeleteRecordsTask notifies the
		        // pager of the latest activity.
		        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		        pager.setAdapter(pagerAdapter);
		        
		        // 2 dp converted to pixels for the screen density; with only two pages, an
		        // offscreen limit of 3 keeps both pages alive.
		        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		        pager.setPageMargin(pageMargin);
		        pager.setOffscreenPageLimit(3);

		        tabStrip.setViewPager(pager);

		        allDeleteButton.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {
		            	if (!dialogOpen) {
		                dialogOpen=true;
		                // Shows the first page before the dialog opens.
		                pager.setCurrentItem(0);
		                AllDeleteDialog newFragment = new AllDeleteDialog();
		        	    newFragment.show(getSupportFragmentManager(), "dialog");
		        	    // dialogOpen blocks taps only for 200 ms after show, not for as long as
		        	    // the dialog stays open.
		        	    new Handler().postDelayed(new Runnable() { public void run() { dialogOpen = false; } }, 200);
		                }
		            }
		        });
		        
		        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		            @Override
		            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		            }

		            @Override
		            public void onPageScrollStateChanged(final int state) {
		            }

		            @Override
		            public void onPageSelected(final int position) {
		            	// The delete button fades out when page 1 is selected and fades back in on
		            	// page 0, each over 200 ms.
		            	if (position == 0) {						
		    				new FadeInAnimation(allDeleteButton).setDuration(200L).animate();
		            	}
		    			if (position == 1) {						
		    				new FadeOutAnimation(allDeleteButton).setDuration(200L).animate();
		            	}
		            }
		        });

				// Review opens only when reviewzumi is false and reviewtime is more than 259200000
				// ms (72 hours) old: a reviewtime set 80 hours ago opens it, one set 10 hours ago
				// does not.
				if (prefs.getBoolean("reviewzumi", false) ||
					prefs.getLong("reviewtime", 0) >= System.currentTimeMillis() - 259200000) {
					//何もしない
				} else {
					//レビュー
					try {
					Intent i = new Intent(this, Review.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					} catch (Exception e1) {
						e1.getStackTrace();
					}
				}
			}

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The restore side reads 0 if this key is missing.
        outState.putInt("currentColor", currentColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentColor = savedInstanceState.getInt("currentColor");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			//システムのホームボタンをコントロールするやつ
			unregisterReceiver(systemDialogReceiver);
			systemDialogReceiver = null;
		} catch(Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//アプリロック関連
		if (prefs.getBoolean("lock_back_press",false)) {
			Editor e = prefs.edit();
			e.putBoolean("lock_back_press",false);
			e.apply();
			MainActivity.this.finish();
		}
	}
	
	public class TabPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Field initializers run in textual order, so resources, title1 and title2 are set before
		 * titles is built; this reads the outer activity's resources, which exist when onCreate
		 * creates the adapter.
		 */
		Resources resources = MainActivity.this.getResources();
		String title1 = resources.getString(R.string.te1);
		String title2 = resources.getString(R.string.te2);
		
		private final String[] titles = {
			    title1,
			    title2
			};


		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new CallListFragment for position 0 or 1; titles has two entries, so
			// getCount returns 2.
			return CallListFragment.newInstance(position);
		}
		
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page fragment,
            // which is how refreshList shows deletions.
            return POSITION_NONE;
        }

	}
}
