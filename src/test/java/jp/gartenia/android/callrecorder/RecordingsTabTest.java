/*
 * Covers the recordings tab: list rendering with day headers and contact lookups, pull-to-refresh,
 * age-based purging, the player dialog and its actions, and delete-all. Its static helpers are
 * also imported by MainScreenTest. addRow writes a recording file and its database row in the
 * layout the service uses. startMain runs AsyncTasks inline and idles the looper, so the list is
 * already loaded when it returns. row, tap and openPlayer reach through the StickyListHeaders and
 * ripple wrappers as a touch would. The Contacts provider answers contact queries so that ALICE
 * resolves to a name and a photo while other numbers stay unknown.
 */
package jp.gartenia.android.callrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTabTest {
    static final String ALICE = "0311112222";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The preference file named call, the same one LockTest and MainScreenTest seed and
        // inspect.
        return app().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
    }

    static void idle() {
        // Runs every task already due on the paused main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inserts a recording row (as RecordingService does) with its file; returns the file. */
    static File addRow(String number, long time, int direction, int protectedFlag) throws Exception {
        // The 14-digit yyyyMMddHHmmss key names the file and goes into data3.
        String key = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
        File file = new File(app().getFilesDir(), "Call_" + key + ".3gp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1126 zero bytes is about 1.1 KB (1126 / 1024 ≈ 1.10), which matches the size text
            // written to data10.
            out.write(new byte[1126]);
        }
        ContentValues v = new ContentValues();
        // Column layout: data1 holds the day with slashes, data3 the key, data4 HH:mm, data5 the
        // number, data6 the direction, data7 the path, data8 the day key, data9 the duration text,
        // data11 epoch ms and data12 the protected flag; data2 is left empty.
        v.put("data1", new SimpleDateFormat("yyyy'/'MM'/'dd").format(new Date(time)));
        v.put("data2", "");
        v.put("data3", key);
        v.put("data4", new SimpleDateFormat("HH':'mm").format(new Date(time)));
        v.put("data5", number);
        v.put("data6", direction);
        v.put("data7", file.getPath());
        v.put("data8", new SimpleDateFormat("yyyyMMdd").format(new Date(time)));
        // The fixed duration of 2 min 5 s equals 125,000 ms, the length the player test gives its
        // media.
        v.put("data9", "00:02:05");
        v.put("data10", "1.1 KB");
        v.put("data11", time);
        v.put("data12", protectedFlag);
        // The database is closed once the insert is done, so the activity opens its own connection
        // afterwards.
        try (SQLiteDatabase db = new RecordDbHelper(app()).getWritableDatabase()) {
            db.insert("mytable", null, v);
        }
        return file;
    }

    static MainActivity startMain() {
        // AsyncTask work runs synchronously on the calling thread, so the list load completes
        // during setup and the idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static StickyListHeadersListView list(MainActivity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.listView);
    }

    /** The row view at a list position (the list is laid out on the screen). */
    static View row(MainActivity activity, int position) {
        // getListChildAt counts on-screen children, so positions are screen positions; each
        // WrapperView holds one row plus an optional sticky header, and getItem returns the row.
        return ((WrapperView) list(activity).getListChildAt(position)).getItem();
    }

    static void tap(View ripple) {
        ((MaterialRippleLayout) ripple).getChildView().performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The contacts of these tests: Alice with a photo. */
    public static class Contacts extends ExclusionListTest.Contacts {
        /** A step the user takes while the list loads: runs once, at the next lookup. */
        static Runnable duringLookup;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // duringLookup is read and cleared before it runs, so the step runs only once even if
            // it leads to further lookups.
            Runnable step = duringLookup;
            duringLookup = null;
            if (step != null) {
                step.run();
            }
            MatrixCursor c = new MatrixCursor(projection);
            // Photo queries get one 4×4 PNG blob. A lookup whose last path segment is ALICE gets
            // id 7, plus the name Alice when two columns are asked for. Every other query gets an
            // empty cursor of the requested columns.
            if (uri.getPath().endsWith("/photo")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                c.addRow(new Object[] {png.toByteArray()});
            } else if (ALICE.equals(uri.getLastPathSegment())) {
                c.addRow(projection.length == 1 ? new Object[] {7L} : new Object[] {7L, "Alice"});
            }
            return c;
        }
    }

    static long at(String dateTime) throws Exception {
        // The default time zone is used both here and in addRow's formatters, so shown times equal
        // the input text.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime).getTime();
    }

    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static long query(String sql, String... args) {
        // longForQuery returns the first column of the first row, such as a count or a data12
        // flag.
        return DatabaseUtils.longForQuery(new RecordDbHelper(app()).getReadableDatabase(), sql, args);
    }

    /** Taps the row as the user does (after the 500 ms double-tap guard) and returns the player. */
    static Dialog openPlayer(MainActivity activity, int position) {
        // Waiting 500 ms first keeps this tap from being taken as a repeat of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(row(activity, position).findViewById(R.id.set));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the player's Timer thread post its ticks until the condition holds (bounded). */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void listShowsRowsNewestFirstUnderDateHeadersWithContacts() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Three rows on two days, inserted out of order; the list must show newest first: 10:05,
        // then 10:00 on the same day, then the earlier day.
        addRow("0900000000", at("2024-05-08 09:00"), 0, 1);
        addRow(ALICE, at("2024-05-10 10:00"), 1, 0);
        addRow("0800000000", at("2024-05-10 10:05"), 0, 0);
        MainActivity activity = startMain();
        StickyListHeadersListView list = list(activity);
        // All three rows fit on screen, so the child count equals the row count.
        assertEquals(3, list.getListChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        WrapperView first = (WrapperView) list.getListChildAt(0);
        WrapperView third = (WrapperView) list.getListChildAt(2);
        // Only the first row of each day carries a header; the second row shares its day with the
        // first.
        assertEquals("May 10 , 2024", text(first.getHeader(), R.id.header_textview));
        assertFalse(((WrapperView) list.getListChildAt(1)).hasHeader());
        assertEquals("May 08 , 2024", text(third.getHeader(), R.id.header_textview));

        View unknown = row(activity, 0), alice = row(activity, 1);
        assertEquals("0800000000", text(unknown, R.id.text10));
        assertEquals("10:05", text(unknown, R.id.text13));
        // An unknown number gets the placeholder picture and shows the number in text10, while a
        // contact shows its name there, the number in text11 and its own photo.
        assertEquals(R.mipmap.picture, icon(unknown, R.id.image));
        // Direction 0 shows the incoming icon and 1 the outgoing icon; data12 = 1 shows hogo_img.
        assertEquals(R.mipmap.incoming, icon(unknown, R.id.call_img));
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.hogo_img).getVisibility());
        assertEquals("Alice", text(alice, R.id.text10));
        assertEquals(ALICE, text(alice, R.id.text11));
        assertNotEquals(R.mipmap.picture, icon(alice, R.id.image));
        assertEquals(R.mipmap.outgoing, icon(alice, R.id.call_img));
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.hogo_img).getVisibility());
    }

    @Test
    public void emptyViewThenPullToRefreshLoadsNewRows() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Built by hand rather than with startMain, so the controller can be paused and resumed
        // during the load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        View empty = activity.findViewById(R.id.empty_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        addRow(ALICE, at("2024-05-10 10:00"), 0, 0);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefresh);
        // The user leaves and comes back while the list loads: the tabs resume and reassign the
        // shared database field meanwhile. The load closes its own database, not theirs.
        SQLiteDatabase[] shared = new SQLiteDatabase[1];
        Contacts.duringLookup = () -> {
            shared[0] = CallListFragment.sqlDatabase;
            controller.pause().resume();
        };
        long t = SystemClock.uptimeMillis();
        // A down at y = 20 followed by moves to y = 400 drags far enough that releasing starts the
        // spinner's move into refresh position.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
        }
        // The spinner's move into place ends on a drawn frame, and that starts the refresh. The
        // host draws no frames, so the test draws the spinner through its animation and past it.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // The spinner is whichever child has an animation attached; the content child has none.
        View spinner = pull.getChildAt(pull.getChildAt(0).getAnimation() != null ? 0 : 1);
        // Frames at +0, +500 and +1000 ms run the animation to its end and one frame past it.
        for (long frame : new long[] {t, t + 500, t + 1000}) {
            drawChild.invoke(pull, canvas, spinner, frame);
        }
        idle();
        assertFalse(shared[0].isOpen());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list(activity).getListChildCount());
        assertEquals(ALICE, text(row(activity, 0), R.id.text11));
        // The refresh ends with the spinner stopped.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void elapsedDaysPurgeSparesProtectedAndRecentRows() throws Exception {
        // Rows older than 30 days are purged unless they are protected.
        prefs().edit().putBoolean("nisuu_keika_delete", true).putInt("nisuu_keika_delete_num", 30).commit();
        long now = System.currentTimeMillis();
        // The 31-day unprotected row is deleted with its file, while the protected 31-day row and
        // the 29-day row stay.
        File old = addRow("1", now - 31 * DAY, 0, 0);
        File kept = addRow("2", now - 31 * DAY - 60000, 0, 1);
        File recent = addRow("3", now - 29 * DAY, 0, 0);
        MainActivity activity = startMain();
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertTrue(recent.exists());
        // Both the table and the list hold the two survivors, newest first.
        assertEquals(2, query("select count(*) from mytable"));
        assertEquals(2, list(activity).getListChildCount());
        assertEquals("3", text(row(activity, 0), R.id.text11));
        assertEquals("2", text(row(activity, 1), R.id.text11));
    }

    @Test
    public void playerPlaysMovesSeekBarFollowsVolumeAndRestoresIt() throws Exception {
        // Every media source reports 125,000 ms, which matches data9.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Automatic playback volume 3 against a starting volume of 7 makes both the change and its
        // restore visible.
        prefs().edit().putBoolean("volume_auto_change", true).putInt("volume_auto_change_int", 3).commit();
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        addRow(ALICE, at("2024-05-10 10:00"), 1, 1);
        MainActivity activity = startMain();
        Dialog player = openPlayer(activity, 0);
        View v = player.findViewById(R.id.dialog_zentai);
        assertEquals("May 10 , 2024", text(v, R.id.header_textview));
        assertEquals(ALICE, text(v, R.id.text11));
        assertEquals("10:00", text(v, R.id.text13));
        assertEquals("00:02:05", text(v, R.id.text14));
        assertEquals("1.1 KB", text(v, R.id.text15));
        assertEquals(R.mipmap.outgoing, icon(v, R.id.call_img));
        assertEquals(View.VISIBLE, v.findViewById(R.id.hogo_img).getVisibility());

        tap(v.findViewById(R.id.ripple1));
        assertEquals(app().getString(R.string.te8), text(v, R.id.text1));
        SeekBar seek = v.findViewById(R.id.seekbar), volume = v.findViewById(R.id.seekbar2);
        // The seek bar counts in 50 ms units: 125,000 / 50 = 2500.
        assertEquals(2500, seek.getMax());
        // Playback and the volume change start 400 ms after the tap, and the previous volume of 7
        // is saved in volume_changemae_int.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, prefs().getInt("volume_changemae_int", 0));
        // After 75 s of playback, progress reaches 75,000 / 50 = 1500, shown as 00:01:15; waitFor
        // lets the Timer thread post its ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        assertTrue(waitFor(() -> seek.getProgress() == 1500));
        assertEquals("00:01:15", text(v, R.id.saisei_position_text0));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // The volume broadcast makes the player read the new stream volume into its volume bar.
        app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertTrue(waitFor(() -> volume.getProgress() == 9));

        // Stopping resets the seek bar to 0, restores the saved 7 rather than the 9 set meanwhile,
        // and clears the static timer.
        tap(v.findViewById(R.id.ripple1));
        assertEquals(app().getString(R.string.te3), text(v, R.id.text1));
        assertEquals(0, seek.getProgress());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, volume.getProgress());
        assertNull(CallListFragment.positionTimer);

        // Stop, or close the player, within the 400 ms before playback starts.
        tap(v.findViewById(R.id.ripple1));
        // The second tap stops before the delayed start, so after 400 ms the volume is still 7.
        tap(v.findViewById(R.id.ripple1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(v.findViewById(R.id.ripple1));
        // Closing the dialog within that same window has the same effect.
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playerHandsRecordingToOutsideApps() throws Exception {
        // gaibu_player sends playback to a chooser instead of the built-in player.
        prefs().edit().putBoolean("gaibu_player", true).commit();
        File file = addRow(ALICE, at("2024-05-10 10:00"), 1, 0);
        MainActivity activity = startMain();
        Dialog player = openPlayer(activity, 0);
        tap(player.findViewById(R.id.ripple1));
        Intent view = chooserTarget();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("audio/*", view.getType());
        assertEquals(app().getString(R.string.te3), text(player.findViewById(R.id.dialog_zentai), R.id.text1));

        // ripple2 shares the file with ACTION_SEND; its text holds te10 followed by the number,
        // and the player closes.
        tap(player.findViewById(R.id.ripple2));
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app().getString(R.string.te10) + ")\n" + ALICE));
        assertFalse(player.isShowing());

        player = openPlayer(activity, 0);
        // ripple3 closes the player and starts a dial to the number within 200 ms.
        tap(player.findViewById(R.id.ripple3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + ALICE), dial.getData());
        assertFalse(player.isShowing());
    }

    static Intent chooserTarget() {
        // Reads the next started activity, checks that it is a chooser, and returns the intent it
        // offers.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void playerExcludesProtectsAndDeletesRecordings() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        addRow(ALICE, at("2024-05-10 10:00"), 1, 0);
        File other = addRow("0800000000", at("2024-05-10 10:05"), 0, 0);
        MainActivity activity = startMain();
        // Position 1 is Alice's older row. The first ripple4 tap gives te64 and the second gives
        // te65, and afterwards the exclusion table holds a single row with the name, the number
        // and 1.
        for (int te : new int[] {R.string.te64, R.string.te65}) {
            tap(openPlayer(activity, 1).findViewById(R.id.ripple4));
            assertEquals(app().getString(te), ShadowToast.getTextOfLatestToast());
        }
        try (Cursor c = new ExclusionDbHelper(app()).getReadableDatabase().query("mytable",
                new String[] {"data1", "data2", "data3"}, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Alice|" + ALICE + "|1", c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        }

        // ripple6 toggles protection, first to 1 and then back to 0, and each change shows both in
        // data12 and in the row's hogo_img.
        for (int flag : new int[] {1, 0}) {
            Dialog player = openPlayer(activity, 1);
            tap(player.findViewById(R.id.ripple6));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertFalse(player.isShowing());
            assertEquals(flag, query("select data12 from mytable where data5=?", ALICE));
            assertEquals(flag == 1 ? View.VISIBLE : View.INVISIBLE,
                    row(activity, 1).findViewById(R.id.hogo_img).getVisibility());
        }

        // Position 0 is the newer, unknown row; ripple5 opens a confirm dialog, and its
        // dialog_button2 deletes the row and its file.
        tap(openPlayer(activity, 0).findViewById(R.id.ripple5));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick();
        idle();
        assertFalse(other.exists());
        assertEquals(1, query("select count(*) from mytable"));
        assertEquals(1, list(activity).getListChildCount());
        assertEquals("Alice", text(row(activity, 0), R.id.text10));
    }

    @Test
    public void allDeleteRemovesUnprotectedRowsAndFiles() throws Exception {
        File kept = addRow("1", at("2024-05-08 09:00"), 0, 1);
        File gone1 = addRow("2", at("2024-05-10 10:00"), 0, 0);
        File gone2 = addRow("3", at("2024-05-10 10:05"), 1, 0);
        addRow("4", at("2024-05-10 10:10"), 0, 0);
        // Two rows now share one data3 key, one protected and one not; only the protected one may
        // survive.
        try (SQLiteDatabase db = new RecordDbHelper(app()).getWritableDatabase()) {
            db.execSQL("update mytable set data3 = 20240508090000 where data5 = '4'"); // the kept row's key
        }
        MainActivity activity = startMain();
        // dialog_button1 closes the dialog without deleting, as the count of 4 checked before the
        // second round shows, while dialog_button2 deletes every unprotected row and its file.
        for (int button : new int[] {R.id.dialog_button1, R.id.dialog_button2}) {
            // Waits 200 ms before each click, as a user would between taps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            activity.findViewById(R.id.all_delete).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(4, query("select count(*) from mytable"));
            dialog.findViewById(button).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
        assertFalse(gone1.exists());
        assertFalse(gone2.exists());
        assertTrue(kept.exists());
        assertEquals(1, query("select count(*) from mytable"));
        assertEquals(1, list(activity).getListChildCount());
        assertEquals("1", text(row(activity, 0), R.id.text11));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.hogo_img).getVisibility());
    }
}
