/*
 * Robolectric tests that drive the call recorder through broadcasts, the TelephonyManager listener
 * it registers, and service controllers. They then check the "call" preferences, the queue of
 * started and stopped services, the shadowed MediaRecorder and the rows RecordDbHelper keeps in
 * mytable. Each test starts from fresh preferences with save_dir pointing into the app's files
 * dir. A call is simulated by start(), which runs RecordingService's start command, and end(),
 * which writes the file, registers its length with the media player shadow and destroys the
 * service so that it stores its row.
 */
package jp.gartenia.android.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaRecorder.OutputFormat;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import dropboxstub.DropboxRouting;
import dropboxstub.DropboxStubServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    /**
     * Both actions must behave alike, so the boot tests loop over them.
     */
    private static final String[] BOOT_ACTIONS = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Save directory written to preferences in setUp; expected recording paths are built from it.
     */
    private final File dir = new File(app.getFilesDir(), "rec");
    private final TelephonyManager phone = app.getSystemService(TelephonyManager.class);

    @Before
    public void setUp() {
        // commit, not apply, so the value is on disk before any receiver or service reads it.
        prefs().edit().putString("save_dir", dir.getPath()).commit();
        // Every file descriptor the media player is given maps to the key "recording", so end()
        // can register a length without knowing which file the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is drained before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Each call takes one intent off the started-service queue; null means the queue is empty.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void assertRecording(String number) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), intent.getComponent().getClassName());
        assertEquals(number, intent.getStringExtra("callNumber"));
        // Exactly one start is allowed: any second queued intent, such as a NotifiService start,
        // fails here.
        assertNull(nextStarted());
    }

    private void running(Class<?>... services) {
        // Replaces the ActivityManager's running-service list, which the app's boot and hand-off
        // logic reads; calling with no classes clears it.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    private ServiceController<RecordingService> start(String number) {
        Intent intent = new Intent(app, RecordingService.class).putExtra("callNumber", number);
        // Runs onCreate, then one onStartCommand with flags 0 and start id 1, as the system would
        // for startService.
        return Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
    }

    /** Plays the recorder's part (the file's bytes and the length the player reads), then ends the call. */
    private File end(ServiceController<RecordingService> call, int millis, int bytes) throws Exception {
        // filePath is where the service told the recorder to write; the shadow recorder creates no
        // file, so the bytes are written here.
        File file = new File(call.get().filePath);
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // A varying pattern (0, 31, 62, … wrapped to a byte) makes a byte-for-byte upload
            // comparison meaningful.
            data[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), data);
        // MediaInfo(duration, preparation delay): the player the app opens on the file reports
        // millis as its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("recording"), new ShadowMediaPlayer.MediaInfo(millis, 0));
        // onDestroy is where the service stops recording and then stores, deletes or uploads the
        // file.
        call.destroy();
        return file;
    }

    private List<ContentValues> rows() {
        List<ContentValues> rows = new ArrayList<>();
        try (SQLiteDatabase db = new RecordDbHelper(app).getReadableDatabase();
                Cursor c = db.query("mytable", null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The app reads the wall clock once a text: the text must be the one of a moment in [before, after]. */
    private static void assertClock(String pattern, long before, long after, String actual) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Accepting either end keeps the test stable when a second or minute rolls over between
        // the two reads: for HH:mm with before 12:00:59.9 and after 12:01:00.1, both "12:00" and
        // "12:01" pass.
        assertTrue(actual, actual.equals(f.format(new Date(before))) || actual.equals(f.format(new Date(after))));
    }

    @Test
    public void outgoingCallStoresNumberOnlyWhileActive() {
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0312345678");
        prefs().edit().putBoolean("dousatyuu", false).commit();
        broadcast(call);
        // contains, not getBoolean, so even a stored false would fail.
        assertFalse(prefs().contains("hasshin") || prefs().contains("hasshin_number"));
        prefs().edit().putBoolean("dousatyuu", true).commit();
        broadcast(call);
        assertTrue(prefs().getBoolean("hasshin", false));
        assertEquals("0312345678", prefs().getString("hasshin_number", null));
    }

    @Test
    public void offhookRecordsIncomingCallAndIdleStopsIt() {
        // The first phone-state broadcast makes the app register its listener; the test then calls
        // that listener directly, as the framework would.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0312345678");
        assertRecording("0312345678");
        assertTrue(prefs().getBoolean("recording_tyuu", false));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // A second OFFHOOK while a recording is flagged starts nothing.
        assertNull(nextStarted());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("recording_tyuu", true));
    }

    @Test
    public void offhookNumberRules() {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertRecording("bangounashi");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertRecording("bangounashi");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0120000111"));
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0999");
        assertRecording("0120000111");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(prefs().getBoolean("hasshin", true));
        // Reads Robolectric's private registration map to check that every phone-state broadcast
        // reused the one listener.
        assertEquals(1, ReflectionHelpers.<Map<?, ?>>getField(shadowOf(phone), "phoneStateRegistrations").size());

        prefs().edit().putBoolean("dousatyuu", false).commit();
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(nextStarted());
    }

    @Test
    public void startRecordsCallToDatedFile() {
        long before = System.currentTimeMillis();
        ShadowMediaRecorder recorder = shadowOf(start("0312345678").get().recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Quoted parts of the pattern are literal, so only the timestamp between Call_ and .3gp is
        // formatted from the clock.
        assertClock("'" + dir.getPath() + "/Call_'yyyyMMdd_HHmmss'.3gp'", before, System.currentTimeMillis(),
                recorder.getOutputPath());
        assertTrue(dir.isDirectory());
        // With tuuti_hyouji unset, starting a recording starts no NotifiService.
        assertNull(nextStarted());
    }

    @Test
    public void formatAndSourceFollowSettings() {
        // Each triple is the save_format value, the expected output format and the expected
        // encoder; extensions lines up with it by index.
        int[][] formats = {{1, OutputFormat.THREE_GPP, AudioEncoder.AMR_NB}, {3, OutputFormat.AMR_NB, AudioEncoder.AMR_NB},
            {4, OutputFormat.AMR_WB, AudioEncoder.AMR_WB}, {5, OutputFormat.DEFAULT, AudioEncoder.DEFAULT},
            {6, OutputFormat.MPEG_4, AudioEncoder.AMR_NB}};
        String[] extensions = {".3gp", ".amr", ".amr", ".wav", ".mp4"};
        int[] sources = {AudioSource.VOICE_CALL, AudioSource.MIC, AudioSource.VOICE_DOWNLINK, AudioSource.VOICE_UPLINK,
            AudioSource.VOICE_COMMUNICATION, AudioSource.VOICE_RECOGNITION};
        for (int i = 0; i < sources.length; i++) {
            int[] f = formats[i % formats.length];
            // record_source values 2 to 7 map to sources[0..5]; formats cycle with i % 5, so i = 5
            // (source 7, VOICE_RECOGNITION) pairs with format 1 and .3gp again.
            prefs().edit().putInt("record_source", i + 2).putInt("save_format", f[0]).commit();
            ShadowMediaRecorder recorder = shadowOf(start("1").get().recorder);
            assertEquals(sources[i], recorder.getAudioSource());
            assertEquals(f[1], recorder.getOutputFormat());
            assertEquals(f[2], recorder.getAudioEncoder());
            assertTrue(recorder.getOutputPath().endsWith(extensions[i % formats.length]));
        }
    }

    @Test
    public void limitRemovesOldestUnprotectedRecordingOrSkipsTheCall() throws Exception {
        // save_kensuu is the row limit: with three rows already stored, starting a call must free
        // one slot first.
        prefs().edit().putInt("save_kensuu", 3).commit();
        File[] files = new File[3];
        try (SQLiteDatabase db = new RecordDbHelper(app).getWritableDatabase()) {
            for (int i = 0; i < 3; i++) {
                files[i] = new File(app.getFilesDir(), "old" + i);
                files[i].createNewFile();
                ContentValues row = new ContentValues();
                // Every data column gets a value; only data3 (ascending with i), data7 (the file)
                // and data12 differ.
                for (int k = 1; k <= 12; k++) {
                    row.put("data" + k, "0");
                }
                row.put("data3", "2020010100000" + i);
                row.put("data7", files[i].getPath());
                // data12 = 1 marks old0 as protected, so old1 is the oldest row that may go.
                row.put("data12", i == 0 ? 1 : 0);
                db.insert("mytable", null, row);
            }
        }
        assertNotNull(start("1").get().recorder);
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(files[1].exists());
        List<ContentValues> rows = rows();
        assertEquals(2, rows.size());
        // The survivors are old0 and old2, in that order.
        assertEquals("20200101000002", rows.get(1).getAsString("data3"));

        prefs().edit().putInt("save_kensuu", 2).commit();
        try (SQLiteDatabase db = new RecordDbHelper(app).getWritableDatabase()) {
            // With a limit of 2 and every row protected, no slot can be freed, so the call is
            // skipped: there is no recorder, and destroying the service stores no row.
            db.execSQL("update mytable set data12 = 1");
        }
        ServiceController<RecordingService> call = start("1");
        assertNull(call.get().recorder);
        call.destroy();
        assertEquals(2, rows().size());
        assertTrue(files[2].exists());
    }

    @Test
    public void excludedNumberIsNotRecorded() {
        ContentValues entry = new ContentValues();
        entry.put("data1", "Someone");
        entry.put("data2", "03-1234-5678");
        entry.put("data3", 0);
        try (SQLiteDatabase db = new ExclusionDbHelper(app).getWritableDatabase()) {
            db.insert("mytable", null, entry);
        }
        ServiceController<RecordingService> call = start("0312345678");
        assertNull(call.get().recorder);
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
        call.destroy();
        assertTrue(rows().isEmpty());
        assertNotNull(start("0398765432").get().recorder);
    }

    @Test
    public void notificationShownDuringCallWhenHidden() throws Exception {
        // With tuuti_hyouji false, a call starts NotifiService for its length; running() lists it
        // as running so that end() stops it.
        prefs().edit().putBoolean("tuuti_hyouji", false).commit();
        ServiceController<RecordingService> call = start("1");
        assertEquals(NotifiService.class.getName(), nextStarted());
        running(NotifiService.class);
        end(call, 5000, 10);
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void endStoresTheCallsRow() throws Exception {
        // hasshin true marks the call as outgoing, which shows as data6 = 1.
        prefs().edit().putBoolean("hasshin", true).commit();
        long before = System.currentTimeMillis();
        ServiceController<RecordingService> call = start("0312345678");
        long after = System.currentTimeMillis();
        // 3,725,000 ms is 1 h 2 min 5 s, giving "01:02:05"; 1126 bytes is 1126 / 1024 ≈ 1.0996 KB,
        // shown with one decimal as "1.1 KB".
        File file = end(call, 3_725_000, 1126);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(call.get().recorder).getState());
        List<ContentValues> rows = rows();
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        long time = row.getAsLong("data11");
        // data11 holds the start time in epoch millis, taken between before and after.
        assertTrue(before <= time && time <= after);
        assertClock("yyyy/MM/dd", before, after, row.getAsString("data1"));
        assertClock("MMM dd , yyy", before, after, row.getAsString("data2"));
        assertClock("yyyyMMddHHmmss", before, after, row.getAsString("data3"));
        assertClock("HH:mm", before, after, row.getAsString("data4"));
        assertEquals("0312345678", row.getAsString("data5"));
        assertEquals(1, (int) row.getAsInteger("data6"));
        // The same clock reading also names the file, so data7 equals the path end() wrote.
        assertClock("'" + dir.getPath() + "/Call_'yyyyMMdd_HHmmss'.3gp'", before, after, row.getAsString("data7"));
        assertEquals(file.getPath(), row.getAsString("data7"));
        assertClock("yyyyMMdd", before, after, row.getAsString("data8"));
        assertEquals("01:02:05", row.getAsString("data9"));
        assertEquals("1.1 KB", row.getAsString("data10"));
        assertEquals(0, (int) row.getAsInteger("data12"));
    }

    @Test
    public void durationTextsAndUnknownNumber() throws Exception {
        // Each length gets 999 ms extra, which must be dropped, not rounded: 5,999 ms shows
        // "00:00:05", and 40,271 s is 11 h 11 min 11 s.
        int[] seconds = {5, 42, 130, 605, 754, 3725, 4350, 36000, 40271};
        String[] texts = {"00:00:05", "00:00:42", "00:02:10", "00:10:05", "00:12:34", "01:02:05", "01:12:30", "10:00:00",
            "11:11:11"};
        for (int s : seconds) {
            end(start("bangounashi"), s * 1000 + 999, 0);
        }
        List<ContentValues> rows = rows();
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], rows.get(i).getAsString("data9"));
            // "bangounashi" is stored as the te14 text, data6 is 0 without hasshin, and an empty
            // file gives "0.0 KB".
            assertEquals(app.getString(R.string.te14), rows.get(i).getAsString("data5"));
            assertEquals(0, (int) rows.get(i).getAsInteger("data6"));
            assertEquals("0.0 KB", rows.get(i).getAsString("data10"));
        }
    }

    @Test
    public void shortRecordingsDeletedWhenSet() throws Exception {
        // short_delete_num is a threshold in seconds: 29,999 ms is under 30 s, so its file and row
        // are removed, while exactly 30,000 ms is kept.
        prefs().edit().putBoolean("short_delete", true).putInt("short_delete_num", 30).commit();
        assertFalse(end(start("1"), 29_999, 10).exists());
        assertTrue(rows().isEmpty());
        assertTrue(end(start("1"), 30_000, 10).exists());
        assertEquals(1, rows().size());
    }

    @Test
    public void recordingUploadedWhenLinked() throws Exception {
        File cloud = new File(app.getCacheDir(), "dropbox");
        // The stub keeps each upload as a plain file under cloud, under the uploaded file's name.
        DropboxStubServer server = new DropboxStubServer(cloud);
        server.start();
        try {
            DropboxRouting.install(server.port());
            // Runs AsyncTasks on the calling thread, so the upload ends before destroy returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            prefs().edit().putString("access-token", "test-token").commit();
            File file = end(start("1"), 5000, 300);
            File uploaded = new File(cloud, file.getName());
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(uploaded.toPath()));
            // Emptying the folder lets the next check prove that nothing new arrived.
            assertTrue(uploaded.delete());
            assertEquals(0, cloud.list().length);

            // wifi_tyuu_nomi_upload limits uploads to when Wi-Fi is enabled: with Wi-Fi disabled
            // nothing is uploaded, and with it enabled uploads resume.
            prefs().edit().putBoolean("wifi_tyuu_nomi_upload", true).commit();
            WifiManager wifi = app.getSystemService(WifiManager.class);
            shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
            end(start("1"), 5000, 300);
            assertEquals(0, cloud.list().length);
            shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
            assertTrue(new File(cloud, end(start("1"), 5000, 300).getName()).exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void notificationOpensMainActivity() throws Exception {
        // create then startCommand brings the service to the foreground, so its notification is
        // the last foreground one.
        NotifiService service = Robolectric.buildService(NotifiService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.te27), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootAndUpdateStartNotification() {
        prefs().edit().putBoolean("tuuti_hyouji", true).commit();
        for (String action : BOOT_ACTIONS) {
            broadcast(new Intent(action));
            assertEquals(NotifiService.class.getName(), nextStarted());
            assertNull(nextStarted());
        }
    }

    @Test
    public void bootAndUpdateRules() {
        for (String action : BOOT_ACTIONS) {
            prefs().edit().remove("tuuti_hyouji").commit();
            broadcast(new Intent(action));
            prefs().edit().putBoolean("tuuti_hyouji", false).commit();
            broadcast(new Intent(action));
            prefs().edit().putBoolean("tuuti_hyouji", true).putBoolean("dousatyuu", false).commit();
            broadcast(new Intent(action));
            prefs().edit().putBoolean("dousatyuu", true).commit();
            running(NotifiService.class);
            broadcast(new Intent(action));
            // Starts queue until they are read, so this one check covers all four broadcasts of
            // the action.
            assertNull(action, nextStarted());
            // Clears the running list so that the next action starts with nothing running.
            running();
        }
    }

    @Test
    public void detectAndPhantomHandOff() {
        ServiceController<DetectService> detect = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        assertEquals(NotifiPhantomService.class.getName(), nextStarted());
        NotifiPhantomService phantom = Robolectric.buildService(NotifiPhantomService.class).create().startCommand(0, 1).get();
        assertEquals(999, shadowOf(phantom).getLastForegroundNotificationId());
        assertEquals(DetectService.class.getName(), nextStarted());

        running(NotifiPhantomService.class);
        // Start ids 2 and 3 mimic later startService calls to the same live service.
        detect.startCommand(0, 2);
        assertEquals(999, shadowOf(detect.get()).getLastForegroundNotificationId());
        assertEquals(NotifiPhantomService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        running();
        detect.startCommand(0, 3);
        assertNull(nextStarted());
    }
}
