/*
 * Robolectric tests that drive the settings tab of MainActivity and check what each control stores
 * and starts. Each test seeds the "call" preference file if it needs to, builds the activity with
 * start(), and presses rows with tap(). It then checks the stored preferences, the switch images,
 * the dialogs, and the services or activities that were started. The helpers share one application
 * and one main looper: dialog() and tap() idle it, and later() moves its clock forward for actions
 * the screen posts with a delay. HeldRecorder stands in for MediaRecorder so the record-source
 * dialog probes sources against a single microphone.
 */
package jp.gartenia.android.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioSource;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.dropbox.core.android.AuthActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Taken once per test instance, so every preference read, service queue and activity queue
     * below belongs to this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by start(); tests that pause and resume the screen or hand it results go through this
     * controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Runs every AsyncTask's background work inside the execute call, so its result is already
        // posted when the next idle() runs and the assertions never race a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The failing-source set is static and shared with MainScreenTest, so it is emptied here
        // to keep one test's failing sources out of the next.
        MainScreenTest.ProbedRecorder.failing.clear();
        // Uses commit rather than apply, so both flags are on disk before any test builds the
        // activity.
        prefs().edit().putBoolean("source_checkzumi", true).putBoolean("reviewzumi", true).commit();
    }

    private SharedPreferences prefs() {
        // Same file and mode for seeding and for checking, so a value the screen writes on a tap
        // can be read back at once.
        return app.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the settings
        // views exist and show the stored values.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs whatever the activity posted during startup, such as loading the tab, before a test
        // inspects it.
        idle();
    }

    private static void idle() {
        // Runs only tasks that are due now; tasks posted with a delay wait for later().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        // Advances the looper clock by ms and runs tasks due in that span. With 200, a task the
        // screen posts with a 200 ms delay runs; asserting null before this call proves the action
        // was delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A MaterialRippleLayout hands the user's tap to its child, which holds the listener. */
    private static void tap(View root, int id) {
        // Looks the id up under the given root, so a dialog's ids do not clash with the same ids
        // on the main window.
        View v = root.findViewById(id);
        (v instanceof MaterialRippleLayout ? ((ViewGroup) v).getChildAt(0) : v).performClick();
        // Idles after the click so any dialog, toast or delayed post the listener created is
        // queued before the caller checks.
        idle();
    }

    private void tap(int id) {
        tap(main.getWindow().getDecorView(), id);
    }

    private static void tap(Dialog d, int id) {
        tap(d.getWindow().getDecorView(), id);
    }

    /**
     * Idles first so a dialog shown from a posted task exists. If no new dialog was shown, the
     * earlier one is returned, which assertSame uses to prove a tap opened nothing.
     */
    private static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static int img(View v) {
        // The drawable remembers the resource it was loaded from, so a switch's state is compared
        // as a mipmap id rather than pixels.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private int img(int id) {
        return img(main.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String nextStarted() {
        // Takes the intent off the queue, so each call sees the next start; null means nothing
        // else was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void autoRecordAndNotificationSwitchesDriveNotifiService() {
        // Auto record (ripple1) and notification (ripple2) both steer NotifiService; the order of
        // taps below walks every on/off pair.
        start();
        ShadowApplication sa = shadowOf(app);
        String service = NotifiService.class.getName();
        // With auto record on by default, turning notification on starts the service.
        tap(R.id.ripple2);
        assertTrue(prefs().getBoolean("tuuti_hyouji", false));
        assertEquals(R.mipmap.onswitch, img(R.id.dousa_onoff2));
        assertEquals(service, sa.getNextStartedService().getComponent().getClassName());
        // Turning auto record off stops the service even though notification is still on.
        tap(R.id.ripple1);
        assertFalse(prefs().getBoolean("dousatyuu", true));
        assertEquals(R.mipmap.offswitch2, img(R.id.dousa_onoff1));
        assertEquals(service, sa.getNextStoppedService().getComponent().getClassName());
        // Notification off stops it again.
        tap(R.id.ripple2);
        assertFalse(prefs().getBoolean("tuuti_hyouji", true));
        assertEquals(R.mipmap.offswitch, img(R.id.dousa_onoff2));
        assertEquals(service, sa.getNextStoppedService().getComponent().getClassName());
        // Notification on while auto record is off starts nothing, so the service depends on both
        // switches.
        tap(R.id.ripple2);
        assertNull("auto record is off", sa.getNextStartedService());
        // Auto record back on starts the service, because notification is on again.
        tap(R.id.ripple1);
        assertTrue(prefs().getBoolean("dousatyuu", false));
        assertEquals(R.mipmap.onswitch2, img(R.id.dousa_onoff1));
        assertEquals(service, sa.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void outsidePlayerSwitchShowsNoticeWhenTurnedOn() {
        start();
        // Only turning the switch on shows the notice.
        tap(R.id.ripple16);
        assertTrue(prefs().getBoolean("gaibu_player", false));
        assertEquals(R.mipmap.onswitch, img(R.id.dousa_onoff16));
        Dialog notice = dialog();
        assertTrue(notice.isShowing());
        tap(notice, R.id.dialog_button2);
        assertFalse(notice.isShowing());
        // Turning it off changes the stored value and the image, and the latest dialog is still
        // the first notice, so no new one was shown.
        tap(R.id.ripple16);
        assertFalse(prefs().getBoolean("gaibu_player", true));
        assertEquals(R.mipmap.offswitch, img(R.id.dousa_onoff16));
        assertSame(notice, dialog());
    }

    @Test
    public void autoVolumeSwitchOpensVolumeDialogThatSavesEachMove() {
        start();
        // Turning auto volume on opens the volume dialog at once.
        tap(R.id.ripple3);
        assertTrue(prefs().getBoolean("volume_auto_change", false));
        assertEquals(R.mipmap.onswitch, img(R.id.dousa_onoff3));
        Dialog d = dialog();
        SeekBar bar = d.findViewById(R.id.seekbar);
        TextView level = d.findViewById(R.id.volume_text);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The bar spans the music stream's full range, and with nothing stored it starts at 10.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(10, bar.getProgress());
        assertEquals("10", level.getText().toString());
        // Every move is saved and shown while the dialog is open; button1 only closes it.
        bar.setProgress(4);
        assertEquals(4, prefs().getInt("volume_auto_change_int", 0));
        assertEquals("4", level.getText().toString());
        tap(d, R.id.button1);
        assertFalse(d.isShowing());
        // Turning the switch off opens no dialog.
        tap(R.id.ripple3);
        assertFalse(prefs().getBoolean("volume_auto_change", true));
        assertEquals(R.mipmap.offswitch, img(R.id.dousa_onoff3));
        assertSame(d, dialog());
    }

    @Test
    public void saveFolderPickKeepsOnlyAWritableFolder() {
        start();
        // The folder row opens the file picker for a result, starting at the external storage
        // root.
        tap(R.id.ripple4);
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The fragment's own request code is in the low 16 bits; the activity hands the result back to it.
        assertEquals(0, pick.requestCode & 0xffff);
        assertEquals(1, pick.intent.getIntExtra("nononsense.intent.MODE", 0));
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(root, pick.intent.getStringExtra("nononsense.intent.START_PATH"));
        File dir = new File(root, "Calls");
        // mkdirs returns true only if the folder did not exist yet, so the folder is fresh for
        // this test.
        assertTrue(dir.mkdirs());
        // A pick arrives as a file URI in the result's data.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        assertEquals(dir.getPath(), prefs().getString("save_dir", null));
        assertEquals(dir.getPath(), text(R.id.ripple4_text));
        // No Check.txt remains in the chosen folder after the pick is accepted.
        assertFalse(new File(dir, "Check.txt").exists());

        // Each pick answers one start of the picker.
        File missing = new File(dir, "gone/deeper");
        tap(R.id.ripple4);
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        // A refused pick shows te700, and the saved folder and label keep the last accepted one.
        assertEquals(main.getString(R.string.te700), ShadowToast.getTextOfLatestToast());
        assertEquals(dir.getPath(), prefs().getString("save_dir", null));
        assertEquals(dir.getPath(), text(R.id.ripple4_text));
        tap(R.id.ripple4);
        pick = shadow.getNextStartedActivityForResult();
        // A canceled pick has no data and leaves the setting alone.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(dir.getPath(), prefs().getString("save_dir", null));
    }

    /** As on a phone, a stop right after start throws, and the microphone stays held until reset or release. */
    @Implements(MediaRecorder.class)
    public static class HeldRecorder extends MainScreenTest.ProbedRecorder {
        /**
         * The recorder holding the microphone, or null when it is free. It is static so that all
         * recorders the app creates share it, and the test clears it first because it outlives a
         * test.
         */
        static Object mic;

        @Implementation
        @Override
        protected void start() {
            // A second recorder cannot start while another holds the microphone.
            if (mic != null) {
                throw new IllegalStateException("microphone in use");
            }
            // The microphone is taken only after the parent's start returns, so a start that
            // throws there leaves it free.
            super.start();
            mic = this;
        }

        @Implementation
        @Override
        protected void stop() {
            // Stop never releases anything, so only reset or release can free the microphone for
            // the next probe.
            throw new RuntimeException("stop failed");
        }

        @Implementation
        @Override
        protected void reset() {
            // Only the owning recorder frees the microphone; a reset on any other recorder leaves
            // the owner in place.
            mic = mic == this ? null : mic;
            super.reset();
        }

        @Implementation
        @Override
        protected void release() {
            // Same rule as reset: release frees the microphone only for its owner.
            mic = mic == this ? null : mic;
            super.release();
        }
    }

    @Test
    @Config(shadows = HeldRecorder.class)
    public void recordSourceDialogHidesSourcesThatFailToRecord() {
        // Clears any holder left in the static field from an earlier test.
        HeldRecorder.mic = null;
        MainScreenTest.ProbedRecorder.failing.add(AudioSource.VOICE_CALL);
        MainScreenTest.ProbedRecorder.failing.add(AudioSource.VOICE_DOWNLINK);
        // A stored source of 3 should keep radio 3 on after probing.
        prefs().edit().putInt("record_source", 3).commit();
        start();
        // Opening the dialog probes each source, and because of the inline executor the probing
        // finishes within the tap.
        tap(R.id.ripple5);
        Dialog d = dialog();
        // The progress bar is hidden once the dialog is read, so probing has ended.
        assertEquals(View.GONE, d.findViewById(R.id.progressBar1).getVisibility());
        int[] rows = {R.id.ripple2, R.id.ripple3, R.id.ripple4, R.id.ripple5, R.id.ripple6, R.id.ripple7};
        // Rows 2 and 4 are hidden and the rest are shown. Because HeldRecorder's stop throws and
        // keeps the microphone, every shown row after the first could be probed only if the app
        // reset or released the recorder that came before it.
        int[] shown = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + (i + 2), shown[i], d.findViewById(rows[i]).getVisibility());
        }
        // The stored source still has its radio on.
        assertEquals(R.mipmap.radio_on, img(d.findViewById(R.id.radio_img3)));
    }

    /**
     * Opens the row's dialog once per choice: the radio of the value stored before is on, and
     * the choice stores its value, sets the row's label and closes the dialog 200 ms later.
     */
    private void chooseEach(int row, int label, String key, int[] rows, int[] radios, int[] values, int[] texts) {
        // The values run in the same order as the rows, radios and label texts, and all four
        // arrays have length n.
        int n = values.length;
        // Stores the last value first, so on round 0 the last radio is the one on.
        prefs().edit().putInt(key, values[n - 1]).commit();
        // Builds the screen after seeding, so the first dialog reflects that value.
        start();
        for (int i = 0; i < n; i++) {
            tap(row);
            Dialog d = dialog();
            for (int j = 0; j < n; j++) {
                // The radio on is the value chosen in the previous round. With n = 6, round 0
                // expects radio 5 and round 1 expects radio 0.
                assertEquals(key + " " + values[j], j == (i + n - 1) % n ? R.mipmap.radio_on : R.mipmap.radio_off,
                        img(d.findViewById(radios[j])));
            }
            // Choosing a row saves its value and sets the label within the tap.
            tap(d, rows[i]);
            assertEquals(values[i], prefs().getInt(key, 0));
            assertEquals(main.getString(texts[i]), text(label));
            // The chosen radio turns on before the dialog goes away.
            assertEquals(R.mipmap.radio_on, img(d.findViewById(radios[i])));
            // The dialog closes 200 ms after the choice, not at once.
            later(200);
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void recordSourceDialogSavesEachSource() {
        // Six sources, 2 to 7, each with its own radio and label text.
        chooseEach(R.id.ripple5, R.id.ripple5_text, "record_source",
                new int[] {R.id.ripple2, R.id.ripple3, R.id.ripple4, R.id.ripple5, R.id.ripple6, R.id.ripple7},
                new int[] {R.id.radio_img2, R.id.radio_img3, R.id.radio_img4, R.id.radio_img5, R.id.radio_img6, R.id.radio_img7},
                new int[] {2, 3, 4, 5, 6, 7},
                new int[] {R.string.te31, R.string.te32, R.string.te33, R.string.te36, R.string.te37, R.string.te38});
    }

    @Test
    public void saveFormatDialogSavesEachFormat() {
        // Five formats; value 2 has no row, so the arrays skip it.
        chooseEach(R.id.ripple6, R.id.ripple6_text, "save_format",
                new int[] {R.id.ripple1, R.id.ripple3, R.id.ripple4, R.id.ripple5, R.id.ripple6},
                new int[] {R.id.radio_img1, R.id.radio_img3, R.id.radio_img4, R.id.radio_img5, R.id.radio_img6},
                new int[] {1, 3, 4, 5, 6},
                new int[] {R.string.te40, R.string.te42, R.string.te43, R.string.te44, R.string.te45});
    }

    @Test
    public void saveCountDialogSavesEachCount() {
        // Five counts, from 10 up to 200.
        chooseEach(R.id.ripple10, R.id.ripple10_text, "save_kensuu",
                new int[] {R.id.ripple0, R.id.ripple1, R.id.ripple2, R.id.ripple3, R.id.ripple4},
                new int[] {R.id.radio_img0, R.id.radio_img1, R.id.radio_img2, R.id.radio_img3, R.id.radio_img4},
                new int[] {10, 25, 50, 100, 200},
                new int[] {R.string.te51_2, R.string.te52, R.string.te53, R.string.te54, R.string.te55});
    }

    /** Switch on -> picker dialog saved by OK; switch off; on again -> picker saved by a cancel. */
    private void purgeRow(int row, int sw, int label, String key, int min, int max, int first, int unit) {
        // Turning the switch on saves it and opens the number picker.
        tap(row);
        assertTrue(prefs().getBoolean(key, false));
        assertEquals(R.mipmap.onswitch, img(sw));
        Dialog d = dialog();
        NumberPicker picker = d.findViewById(R.id.numberPicker);
        assertEquals(min, picker.getMinValue());
        assertEquals(max, picker.getMaxValue());
        // first is the picker's value when nothing is saved yet.
        assertEquals(first, picker.getValue());
        // The picker is not saved on each move; OK saves it.
        picker.setValue(max);
        tap(d, R.id.button1);
        assertFalse(d.isShowing());
        assertEquals(max, prefs().getInt(key + "_num", 0));
        // The label is the number followed by the unit text; with max 90 it reads "90" plus te48.
        assertEquals(max + main.getString(unit), text(label));
        tap(row);
        assertFalse(prefs().getBoolean(key, true));
        assertEquals(R.mipmap.offswitch, img(sw));
        // Turning the switch off opens no dialog.
        assertSame(d, dialog());
        tap(row);
        d = dialog();
        picker = d.findViewById(R.id.numberPicker);
        // The dialog reopens at the value saved before.
        assertEquals(max, picker.getValue());
        picker.setValue(min);
        // Cancelling also saves the picker's current value, here the minimum.
        d.cancel();
        idle();
        assertEquals(min, prefs().getInt(key + "_num", 0));
        assertEquals(min + main.getString(unit), text(label));
    }

    @Test
    public void purgeSwitchesOpenPickersSavedByOkAndByCancel() {
        start();
        // The first purge row goes from 1 to 90 and starts at 1.
        purgeRow(R.id.ripple8, R.id.dousa_onoff8, R.id.ripple8_text, "nisuu_keika_delete", 1, 90, 1, R.string.te48);
        // The second goes from 5 to 60 and starts at 10.
        purgeRow(R.id.ripple9, R.id.dousa_onoff9, R.id.ripple9_text, "short_delete", 5, 60, 10, R.string.te49);
    }

    @Test
    public void appLockSwitchAsksForPatternAndLockDialogSavesOptions() {
        start();
        // Turning lock on starts LockSettingActivity at once and also opens the lock options
        // dialog.
        tap(R.id.ripple11);
        assertTrue(prefs().getBoolean("app_lock", false));
        assertEquals(R.mipmap.onswitch, img(R.id.dousa_onoff11));
        assertEquals(LockSettingActivity.class.getName(), nextStarted());
        Dialog d = dialog();
        // In the options dialog, feedback starts off and show-pattern starts on.
        assertEquals(R.mipmap.offswitch, img(d.findViewById(R.id.dousa_onoff2)));
        assertEquals(R.mipmap.onswitch, img(d.findViewById(R.id.dousa_onoff3)));
        tap(d, R.id.ripple2);
        assertTrue(prefs().getBoolean("lock_feedback", false));
        assertEquals(R.mipmap.onswitch, img(d.findViewById(R.id.dousa_onoff2)));
        tap(d, R.id.ripple3);
        assertFalse(prefs().getBoolean("lock_show_pattern", true));
        assertEquals(R.mipmap.offswitch, img(d.findViewById(R.id.dousa_onoff3)));
        // The dialog's pattern row starts LockSettingActivity again, but only after 200 ms.
        tap(d, R.id.ripple1);
        assertNull(nextStarted());
        later(200);
        assertEquals(LockSettingActivity.class.getName(), nextStarted());
        tap(d, R.id.button1);
        assertFalse(d.isShowing());
    }

    @Test
    public void lockTurnsOffOnResumeWithoutPattern() {
        start();
        tap(R.id.ripple11);
        // With no pattern_set_ok, resuming turns the lock back off, so a lock is never left on
        // without a pattern.
        controller.pause().resume();
        assertFalse(prefs().getBoolean("app_lock", true));
        assertEquals(R.mipmap.offswitch, img(R.id.dousa_onoff11));
        prefs().edit().putBoolean("pattern_set_ok", true).commit();
        // Drops the start queued by the first tap, so the next check sees only the new one.
        shadowOf(app).clearNextStartedActivities();
        tap(R.id.ripple11);
        // With a pattern already set, turning lock on starts no pattern activity.
        assertNull("a pattern is set", nextStarted());
        // The lock survives a resume once a pattern is set.
        controller.pause().resume();
        assertTrue(prefs().getBoolean("app_lock", false));
        assertEquals(R.mipmap.onswitch, img(R.id.dousa_onoff11));
        // Turning it off needs no pattern and takes effect at once.
        tap(R.id.ripple11);
        assertFalse(prefs().getBoolean("app_lock", true));
        assertEquals(R.mipmap.offswitch, img(R.id.dousa_onoff11));
    }

    @Test
    public void shareRateAndFeedbackStartTheirIntents() {
        start();
        ShadowApplication sa = shadowOf(app);
        String appName = main.getString(R.string.app_name);
        // Share, rate and feedback all start their intents only after 200 ms.
        tap(R.id.ripple12);
        assertNull(sa.getNextStartedActivity());
        later(200);
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.te4), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps a plain-text send whose text is the app name, a newline, and the app's
        // store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(appName + "\nhttps://play.google.com/store/apps/details?id=jp.gartenia.android.callrecorder",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        tap(R.id.ripple13);
        later(200);
        Intent rate = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens a store search by publisher.
        assertEquals("market://search?q=pub:Example Publisher", rate.getData().toString());

        tap(R.id.ripple14);
        later(200);
        // Feedback also goes through a chooser, with te89 as its title.
        chooser = sa.getNextStartedActivity();
        assertEquals(main.getString(R.string.te89), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(appName, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is two blank lines, te88 followed by the device model, then the API level
        // and the app version, each on its own line.
        assertEquals("\n\n" + main.getString(R.string.te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT
                + "\nApp Version: 1.0\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Plays the Dropbox sign-in: AuthActivity opens the web sign-in, then either receives the
     * redirect a signed-in account sends back (db-APP_KEY://1/connect with the token and the
     * state it sent) or is returned to without one.
     */
    private void signIn(Intent start, String token) {
        // The start intent from the screen is passed unchanged, so AuthActivity sees the same
        // extras the app set.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        idle();
        // AuthActivity first opens the web sign-in, whose URL carries the state the redirect must
        // echo.
        Uri web = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("www.dropbox.com", web.getHost());
        // A non-null token stands for a completed sign-in.
        if (token != null) {
            // The redirect carries the token as the secret parameter and returns the same state
            // the web sign-in was given.
            auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + main.getString(R.string.APP_KEY)
                    + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token + "&uid=42&state="
                    + web.getQueryParameter("state"))));
        } else {
            // With no token, returning to AuthActivity without a redirect stands for a sign-in the
            // user abandoned.
            auth.pause().resume();
        }
        // In both cases AuthActivity finishes.
        assertTrue(auth.get().isFinishing());
        // MainActivity takes up the outcome on resume; the token is saved or left out only after
        // this.
        controller.pause().resume();
        idle();
    }

    @Test
    public void cloudDialogLinksThroughDropboxSignInAndUnlinks() {
        start();
        tap(R.id.ripple17);
        Dialog d = dialog();
        // The link switch is off when no token is stored.
        View link = d.findViewById(R.id.dousa_onoff1);
        assertEquals(R.mipmap.offswitch, img(link));
        tap(d, R.id.ripple1);
        // The link row acts after 200 ms, like the other delayed rows.
        later(200);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
        signIn(start, "TOKEN1");
        assertEquals("TOKEN1", prefs().getString("access-token", null));
        assertEquals(R.mipmap.onswitch, img(link));

        // Tapping while linked unlinks: the token is removed and no sign-in starts.
        tap(d, R.id.ripple1);
        later(200);
        assertFalse(prefs().contains("access-token"));
        assertEquals(R.mipmap.offswitch, img(link));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Resuming after an unlink does not link again.
        controller.pause().resume();
        idle();
        assertFalse(prefs().contains("access-token"));
        assertEquals(R.mipmap.offswitch, img(link));

        tap(d, R.id.ripple1);
        later(200);
        // An abandoned sign-in leaves the cloud unlinked.
        signIn(shadowOf(app).getNextStartedActivity(), null);
        assertFalse(prefs().contains("access-token"));
        assertEquals(R.mipmap.offswitch, img(link));

        View wifi = d.findViewById(R.id.dousa_onoff10);
        // The Wi-Fi-only upload switch toggles its own preference in the same dialog.
        tap(d, R.id.ripple10);
        assertTrue(prefs().getBoolean("wifi_tyuu_nomi_upload", false));
        assertEquals(R.mipmap.onswitch, img(wifi));
        tap(d, R.id.ripple10);
        assertFalse(prefs().getBoolean("wifi_tyuu_nomi_upload", true));
        assertEquals(R.mipmap.offswitch, img(wifi));
    }

    private void addExclusion(String number) {
        // Writes straight into the table the exclusion row counts, before or while the screen is
        // running.
        SQLiteDatabase db = new ExclusionDbHelper(app).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("data1", "Name " + number);
        v.put("data2", number);
        v.put("data3", 0);
        db.insert("mytable", null, v);
        // Closed so the screen's own reads see the committed row.
        db.close();
    }

    @Test
    public void exclusionRowCountsEntriesAndOpensTheList() {
        addExclusion("0311112222");
        addExclusion("0900001111");
        start();
        // The row's label is the number of stored exclusions.
        assertEquals("2", text(R.id.ripple7_text));
        addExclusion("0120000000");
        // The count is read again on resume, so an added row shows without rebuilding the screen.
        controller.pause().resume();
        assertEquals("3", text(R.id.ripple7_text));
        shadowOf(app).clearNextStartedActivities();
        // The list opens 150 ms after the tap, not at once.
        tap(R.id.ripple7);
        assertNull(nextStarted());
        later(150);
        assertEquals(Main2Activity.class.getName(), nextStarted());
    }

    @Test
    public void tabShowsStoredSettings() {
        String dir = new File(Environment.getExternalStorageDirectory(), "Rec").getPath();
        // Every value is seeded before start(), so the tab is built from these rather than from
        // defaults.
        prefs().edit().putString("save_dir", dir).putInt("record_source", 7).putInt("save_format", 6)
                .putInt("nisuu_keika_delete_num", 30).putInt("short_delete_num", 20).putInt("save_kensuu", 200)
                .putBoolean("dousatyuu", false).putBoolean("tuuti_hyouji", true).putBoolean("volume_auto_change", true)
                .putBoolean("nisuu_keika_delete", true).putBoolean("short_delete", true)
                .putBoolean("gaibu_player", true).commit();
        start();
        assertEquals(dir, text(R.id.ripple4_text));
        assertEquals(main.getString(R.string.te38), text(R.id.ripple5_text));
        assertEquals(main.getString(R.string.te45), text(R.id.ripple6_text));
        assertEquals("30" + main.getString(R.string.te48), text(R.id.ripple8_text));
        assertEquals("20" + main.getString(R.string.te49), text(R.id.ripple9_text));
        assertEquals("200", text(R.id.ripple10_text));
        // No exclusion rows were added, so the count reads 0.
        assertEquals("0", text(R.id.ripple7_text));
        // Auto record off uses offswitch2, which differs from the offswitch image the other
        // switches use.
        assertEquals(R.mipmap.offswitch2, img(R.id.dousa_onoff1));
        int[] on = {R.id.dousa_onoff2, R.id.dousa_onoff3, R.id.dousa_onoff8, R.id.dousa_onoff9, R.id.dousa_onoff16};
        for (int id : on) {
            assertEquals(R.mipmap.onswitch, img(id));
        }
        // app_lock was not seeded, so the lock switch shows off.
        assertEquals(R.mipmap.offswitch, img(R.id.dousa_onoff11));
    }
}
