package jp.gartenia.android.callrecorder;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartenia.android.callrecorder.dropbox.DropboxClientFactory;
import jp.gartenia.android.callrecorder.dropbox.UploadTask;

/**
 * Records one call per start. onStartCommand prepares and starts the recorder, and onDestroy stops
 * it, stores a row and may upload the file. That is why the per-call state lives in fields.
 */
public class RecordingService extends Service {

	boolean uploadAllowed = false;
	boolean shouldRecord = false;
	private SharedPreferences prefs = null;
	String filePath = null;
	MediaRecorder recorder = null;
	String dateString = null;
	String dateLabel = null;
	String timestamp = null;
	String timeString = null;
	String dayString = null;
	String callNumber = null;
	String fileName = null;
	int direction = 0;
	int durationSec = 0;
	long sizeBytes = 0;
	double sizeKbRaw = 0;
	double sizeKb = 0;
	String durationText = null;
	int hours = 0;
	int minutes = 0;
	int seconds = 0;
	long startTime = 0;
	long recordCount = 0;
	String oldestTimestamp = "test";
	String oldestFilePath = "test";
	boolean skipRecording = false;
	boolean keepFile = true;
	private String accessToken;
	RecordDbHelper recordDbHelper;
	ExclusionDbHelper exclusionDbHelper;
	static SQLiteDatabase database;
	SimpleDateFormat dateDirFormat;
	SimpleDateFormat dateLabelFormat;
	SimpleDateFormat timestampFormat;
	SimpleDateFormat timeFormat;
	SimpleDateFormat dayFormat;
	SimpleDateFormat fileNameFormat;
	java.math.BigDecimal sizeDecimal;
	java.io.File recordedFile;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// MODE_MULTI_PROCESS is used because the receivers and other components read and write the
		// same "call" preferences file.
		prefs = getSharedPreferences("call", MODE_PRIVATE | MODE_MULTI_PROCESS);

		try {
			// The directory is created on every start because the recorder writes straight into
			// it. A failed mkdirs is only printed, and recording still goes ahead.
			java.io.File saveDir = new java.io.File(prefs.getString("save_dir", "test"));

			if (!saveDir.exists()) {
				if (saveDir.mkdirs()) {
					System.out.println("Success");
				}
			}

		} catch (Exception e) {
			e.getStackTrace();
		}

		// This is reset on each start, because onDestroy reads it to decide whether a recorder
		// exists to stop.
		skipRecording = false;

		// The call's number with its dashes removed, as the exclusion list stores it. A sticky
		// restart has no intent and so no number to match.
		String callNumberDigits = null;
		try {
			callNumberDigits = intent.getStringExtra("callNumber").replaceAll("-", "");
		} catch (Exception e) {
			e.getStackTrace();
		}

		exclusionDbHelper = new ExclusionDbHelper(getApplicationContext());
		// database is static and is reused below for the record database, so it must be closed
		// before it is reassigned.
		database = exclusionDbHelper.getReadableDatabase();
		Cursor exclusions = database.query(
				"mytable",
				new String[] { "_id", "data1", "data2", "data3" },
				null,
				null,
				null,
				null,
				"_id DESC");
		if (exclusions.moveToFirst()) {
			for (int i = 0; i < exclusions.getCount(); i++) {
				String excludedNumber = exclusions.getString(exclusions.getColumnIndex("data2")).replaceAll("-", "");
				if (excludedNumber.equals(callNumberDigits)) {
					skipRecording = true;
					break;
				}
				exclusions.moveToNext();
			}
		}
		exclusions.close();
		database.close();

		if (skipRecording) {
			// stopSelf leads to onDestroy, which relies on skipRecording to leave the recorder
			// alone.
			stopSelf();
		}
		if (!skipRecording) {

			try {

				recordDbHelper = new RecordDbHelper(getApplicationContext());
				database = recordDbHelper.getWritableDatabase();
				recordCount = DatabaseUtils.queryNumEntries(database, "mytable");
				// With the default of 50 and 50 stored rows, one row has to be freed before a new
				// recording is made.
				if (recordCount >= prefs.getInt("save_kensuu", 50)) {
					// Limit reached: free a slot by removing the oldest record with data12 == 0 and its file
					shouldRecord = false;
					Cursor c = database.query(
							"mytable",
							new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12" },
							null,
							null,
							null,
							null,
							"_id DESC");
					// Rows come sorted by _id descending, so moveToLast starts at the oldest row
					// and moveToPrevious walks toward newer ones. If no row has data12 == 0,
					// shouldRecord stays false and nothing is recorded.
					if (c.moveToLast()) {
						for (int i = 0; i < c.getCount(); i++) {
							if (c.getInt(c.getColumnIndex("data12")) == 0) {
								shouldRecord = true;
								oldestTimestamp = c.getString(c.getColumnIndex("data3"));
								oldestFilePath = c.getString(c.getColumnIndex("data7"));
								break;
							}
							c.moveToPrevious();
						}
					}
					c.close();
					if (shouldRecord) {
						try {
							// This deletes by data3, the yyyyMMddHHmmss timestamp, so every row
							// stamped in that same second is removed.
							String sql = "delete from mytable where(data3=?);";
							database.execSQL(sql, new Object[] { oldestTimestamp });
						} catch (Exception e) {
							e.getStackTrace();
						}
						try {
							java.io.File file = new java.io.File(oldestFilePath);
							file.delete();
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				} else {
					shouldRecord = true;
				}

				database.close();

			} catch (Exception e) {
				e.getStackTrace();
			}

			// With no slot freed no recorder is made, so onDestroy leaves the call alone as it does
			// for an excluded number.
			skipRecording = !shouldRecord;

			if (shouldRecord) {

				try {
					// On a sticky restart the intent is null. The exception then lands in the
					// catch and stores "bangounashi", which onDestroy replaces with a string
					// resource.
					callNumber = intent.getStringExtra("callNumber");
				} catch (Exception e) {
					callNumber = "bangounashi";
					e.getStackTrace();
				}

				// direction is 1 when "hasshin" is true and 0 otherwise. It is stored as data6.
				if (prefs.getBoolean("hasshin", false) == false) {
					direction = 0;
				}
				if (prefs.getBoolean("hasshin", false)) {
					direction = 1;
				}

				startTime = System.currentTimeMillis();

				// Each format reads the clock separately and uses the default locale and time
				// zone. If a second boundary passes between reads, the values can differ.
				dateDirFormat = new SimpleDateFormat("yyyy'/'MM'/'dd");
				dateString = dateDirFormat.format(new Date(System.currentTimeMillis()));

				dateLabelFormat = new SimpleDateFormat("MMM dd , yyy");
				dateLabel = dateLabelFormat.format(new Date(System.currentTimeMillis()));

				timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				timestamp = timestampFormat.format(new Date(System.currentTimeMillis()));

				timeFormat = new SimpleDateFormat("HH':'mm");
				timeString = timeFormat.format(new Date(System.currentTimeMillis()));

				dayFormat = new SimpleDateFormat("yyyyMMdd");
				dayString = dayFormat.format(new Date(System.currentTimeMillis()));

				// save_format maps 1 to .3gp, 3 and 4 to .amr, 5 to .wav and 6 to .mp4. These
				// cases must stay in step with the encoder block below. Other values leave
				// fileName unchanged.
				if (prefs.getInt("save_format", 1) == 1) {
					fileNameFormat = new SimpleDateFormat("'Call'_yyyyMMdd_HHmmss'.3gp'");
					fileName = fileNameFormat.format(new Date(System.currentTimeMillis()));
				}
				if (prefs.getInt("save_format", 1) == 3) {
					fileNameFormat = new SimpleDateFormat("'Call'_yyyyMMdd_HHmmss'.amr'");
					fileName = fileNameFormat.format(new Date(System.currentTimeMillis()));
				}
				if (prefs.getInt("save_format", 1) == 4) {
					fileNameFormat = new SimpleDateFormat("'Call'_yyyyMMdd_HHmmss'.amr'");
					fileName = fileNameFormat.format(new Date(System.currentTimeMillis()));
				}
				if (prefs.getInt("save_format", 1) == 5) {
					fileNameFormat = new SimpleDateFormat("'Call'_yyyyMMdd_HHmmss'.wav'");
					fileName = fileNameFormat.format(new Date(System.currentTimeMillis()));
				}
				if (prefs.getInt("save_format", 1) == 6) {
					fileNameFormat = new SimpleDateFormat("'Call'_yyyyMMdd_HHmmss'.mp4'");
					fileName = fileNameFormat.format(new Date(System.currentTimeMillis()));
				}

				try {
					// This gives save_dir + "/Call_yyyyMMdd_HHmmss.ext", which also becomes data7
					// and the file deleted when the limit is hit.
					filePath = prefs.getString("save_dir", "test") + "/" + fileName;
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					recorder = new MediaRecorder();
					recorder.setOutputFile(filePath);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {

					// record_source values 2 to 7 select one audio source each. Any other value
					// sets none.
					if (prefs.getInt("record_source", 2) == 2) {
						recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
					}
					if (prefs.getInt("record_source", 2) == 3) {
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					}
					if (prefs.getInt("record_source", 2) == 4) {
						recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
					}
					if (prefs.getInt("record_source", 2) == 5) {
						recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
					}
					if (prefs.getInt("record_source", 2) == 6) {
						recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
					}
					if (prefs.getInt("record_source", 2) == 7) {
						recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
					}

				} catch (Exception e) {
					e.getStackTrace();
				}

				// The output format has to be set before the encoder, and the audio source has to
				// be set before both.
				try {
					if (prefs.getInt("save_format", 1) == 1) {
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					}
					if (prefs.getInt("save_format", 1) == 3) {
						recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					}
					if (prefs.getInt("save_format", 1) == 4) {
						recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
					}
					if (prefs.getInt("save_format", 1) == 5) {
						recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					}
					if (prefs.getInt("save_format", 1) == 6) {
						recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					}
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					// A failed prepare is only printed. start then throws as well, and its
					// catch clears shouldRecord so that onDestroy stores and uploads nothing.
					recorder.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					recorder.start();
				} catch (Throwable t) {
					shouldRecord = false;
					t.printStackTrace();
				}

				// NotifiService is started here only when "tuuti_hyouji" is false and it isn't
				// already running. onDestroy stops it under the same setting.
				if (!prefs.getBoolean("tuuti_hyouji", true) && isNotifiServiceRunning() == false) {
					try {
						Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
						startService(notifiIntent);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			}

		}

		// START_STICKY lets the system restart the service, and it does so with a null intent.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns the length in milliseconds as reported by MediaPlayer, or 0 if the file can't be
	 * opened or prepared.
	 */
	public static int getAudioDuration(File file) {
		int duration = 0;

		try {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try (FileInputStream in = new FileInputStream(file)) {
				mediaPlayer.setDataSource(in.getFD());
				mediaPlayer.prepare();
				duration = mediaPlayer.getDuration();
			} finally {
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		return duration;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// This is skipped when the exclusion check or the record limit ended the start, since no
		// recorder was created.
		if (!skipRecording) {

			try {
				// stop has to come before the duration and size are read, because stopping
				// finalizes the file.
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				recorder.release();
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				prefs = getSharedPreferences("call", MODE_PRIVATE | MODE_MULTI_PROCESS);
				if (!prefs.getBoolean("tuuti_hyouji", true) && isNotifiServiceRunning()) {
					try {
						Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
						stopService(notifiIntent);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				recordedFile = new File(filePath);
				durationSec = getAudioDuration(recordedFile);
				// Integer division truncates, so 9,999 ms becomes 9 s.
				durationSec = durationSec / 1000;
			} catch (Exception e) {
				e.getStackTrace();
			}

			if (!prefs.getBoolean("short_delete", false)) {
				keepFile = true;
			}

			if (prefs.getBoolean("short_delete", false)) {
				// With "short_delete" on and the default of 10, a 9 s recording is deleted and a
				// 10 s one is kept.
				if (durationSec < prefs.getInt("short_delete_num", 10)) {
					keepFile = false;
				} else {
					keepFile = true;
				}
			}

			if (!keepFile || !shouldRecord) {
				try {
					java.io.File file = new java.io.File(filePath);
					file.delete();
				} catch (Exception e) {
					e.getStackTrace();
				}
			}

			if (keepFile && shouldRecord) {

				try {
					// Builds HH:MM:SS with zero padding. For example, 3,725 s is 1 h 2 min 5 s and
					// gives "01:02:05". Ten or more hours print unpadded, so 36,000 s gives
					// "10:00:00".
					if (durationSec < 60) {
						if (durationSec < 10) {
							durationText = "00" + ":" + "00" + ":" + "0" + durationSec;
						}
						if (durationSec >= 10) {
							durationText = "00" + ":" + "00" + ":" + durationSec;
						}
					} else {
						if (durationSec >= 60 && durationSec < 60 * 60) {
							minutes = durationSec / 60;
							seconds = durationSec % 60;
							if (minutes < 10 && seconds < 10) {
								durationText = "00" + ":" + "0" + minutes + ":" + "0" + seconds;
							}
							if (minutes < 10 && seconds >= 10) {
								durationText = "00" + ":" + "0" + minutes + ":" + seconds;
							}
							if (minutes >= 10 && seconds < 10) {
								durationText = "00" + ":" + minutes + ":" + "0" + seconds;
							}
							if (minutes >= 10 && seconds >= 10) {
								durationText = "00" + ":" + minutes + ":" + seconds;
							}
						} else {
							if (durationSec >= 60 * 60) {
								hours = durationSec / 3600;
								minutes = durationSec % 3600 / 60;
								seconds = durationSec % 3600 % 60;

								if (hours < 10) {
									if (minutes < 10 && seconds < 10) {
										durationText = "0" + hours + ":" + "0" + minutes + ":" + "0" + seconds;
									}
									if (minutes < 10 && seconds >= 10) {
										durationText = "0" + hours + ":" + "0" + minutes + ":" + seconds;
									}
									if (minutes >= 10 && seconds < 10) {
										durationText = "0" + hours + ":" + minutes + ":" + "0" + seconds;
									}
									if (minutes >= 10 && seconds >= 10) {
										durationText = "0" + hours + ":" + minutes + ":" + seconds;
									}
								} else {
									if (hours >= 10) {
										if (minutes < 10 && seconds < 10) {
											durationText = hours + ":" + "0" + minutes + ":" + "0" + seconds;
										}
										if (minutes < 10 && seconds >= 10) {
											durationText = hours + ":" + "0" + minutes + ":" + seconds;
										}
										if (minutes >= 10 && seconds < 10) {
											durationText = hours + ":" + minutes + ":" + "0" + seconds;
										}
										if (minutes >= 10 && seconds >= 10) {
											durationText = hours + ":" + minutes + ":" + seconds;
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					durationText = "00:00:00";
					e.getStackTrace();
				}

				try {
					sizeBytes = recordedFile.length();
					// Going through String.valueOf rounds the printed decimal rather than the
					// double's binary expansion. For example, 1,126 bytes is 1.0996 KB and is
					// stored as "1.1 KB".
					sizeKbRaw = sizeBytes / 1024.0;
					sizeDecimal = new java.math.BigDecimal(String.valueOf(sizeKbRaw));
					sizeKb = sizeDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					recordDbHelper = new RecordDbHelper(getApplicationContext());
					database = recordDbHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("data1", dateString);
					values.put("data2", dateLabel);
					values.put("data3", timestamp);
					values.put("data4", timeString);
					if (callNumber.equals("bangounashi")) {
						values.put("data5", getString(R.string.te14));
					} else {
						values.put("data5", callNumber);
					}
					values.put("data6", direction);
					values.put("data7", filePath);
					values.put("data8", dayString);
					values.put("data9", durationText);
					values.put("data10", String.valueOf(sizeKb) + " KB");
					values.put("data11", startTime);
					// New rows get data12 = 0, which makes them eligible for removal when the
					// record limit is reached.
					values.put("data12", 0);
					database.insert("mytable", null, values);
					database.close();
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					
					// Uploading requires a stored "access-token". When "wifi_tyuu_nomi_upload" is
					// set, only the Wi-Fi states ENABLED and ENABLING allow it.
					if (prefs.contains("access-token")) {
						
						if (prefs.getBoolean("wifi_tyuu_nomi_upload", false)) {
							WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							int wifiState = wifiManager.getWifiState();
							switch (wifiState) {
							case WifiManager.WIFI_STATE_ENABLED:
								uploadAllowed = true;
								break;
							case WifiManager.WIFI_STATE_ENABLING:
								uploadAllowed = true;
								break;
							case WifiManager.WIFI_STATE_DISABLING:
								uploadAllowed = false;
								break;
							case WifiManager.WIFI_STATE_DISABLED:
								uploadAllowed = false;
								break;
							case WifiManager.WIFI_STATE_UNKNOWN:
								uploadAllowed = false;
								break;
							}
						} else {
							uploadAllowed = true;
						}
						
						if (uploadAllowed) {
							accessToken = prefs.getString("access-token", null);
							new UploadTask(DropboxClientFactory.createClient(accessToken), recordedFile, getApplicationContext()).execute();
						}
						
					}
					
				} catch (Exception e) {
					e.getStackTrace();
				}
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	public class LocalBinder extends Binder {
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Matching is by the fully qualified class name literal, so moving or renaming NotifiService
	 * means updating this string too.
	 */
	private boolean isNotifiServiceRunning() {
		boolean isRunning = false;
		try {
			ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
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
