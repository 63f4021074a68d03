/*
 * Robolectric tests for Main2Activity's exclusion list: entries live in ExclusionDbHelper's
 * mytable as data1 (the shown name) and data2 (the number) and are listed in listView0. The plus2
 * menu switches to a contacts list in listView, whose check marks follow the stored entries. Phone
 * contacts come from a fake provider registered under the contacts authority. All AsyncTask work
 * is queued on a paused executor, so each test chooses when loads and writes run; flush runs
 * everything queued and then drains the main looper.
 */
package jp.gartenia.android.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExclusionListTest {

    /** Phones as the contacts provider gives them: Bob twice, names in no order. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows come back in this order; the screen shows them sorted ignoring case, with Bob
         * listed once, under his later number 223.
         */
        static final String[][] ROWS = {{"Bob", "222"}, {"alice", "111"}, {"Bob", "223"}, {"Carol", "333"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection the query is the full listing of names and numbers; with one it
            // is a per-name lookup returning only the number column for rows whose name equals
            // args[0] ignoring case.
            MatrixCursor c = new MatrixCursor(projection != null ? projection
                    : new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            for (String[] r : ROWS) {
                if (args == null || r[0].equalsIgnoreCase(args[0])) {
                    c.addRow(projection != null ? new Object[]{r[1]} : r);
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Contacts that refuse to be read (no permission) or hold the load at its first lookup. */
    public static class HeldContacts extends Contacts {
        /**
         * Static because Robolectric builds the provider instance; tests set these fields on the
         * class.
         */
        static boolean refused;
        /**
         * reached starts at zero, so nothing is held until a test arms it; go must be set whenever
         * reached is above zero.
         */
        static CountDownLatch reached = new CountDownLatch(0), go;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (refused) {
                throw new SecurityException("READ_CONTACTS");
            }
            // Only per-name lookups are held, and only the first, since countDown drops reached to
            // zero.
            if (args != null && reached.getCount() > 0) {
                reached.countDown();
                try {
                    // Blocks the thread running the load, not the test, until the test counts go
                    // down.
                    go.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() {
        // Every AsyncTask the activity starts is queued on tasks instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Queries the activity makes to the contacts authority reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private void insert(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("data1", key);
        v.put("data2", value);
        v.put("data3", 1);
        try (ExclusionDbHelper h = new ExclusionDbHelper(app)) {
            h.getWritableDatabase().insert("mytable", null, v);
        }
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        try (ExclusionDbHelper h = new ExclusionDbHelper(app);
             Cursor c = h.getReadableDatabase().rawQuery("select data1, data2 from mytable order by _id", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + "=" + c.getString(1));
            }
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void flush() {
        tasks.runAll();
        idle();
    }

    private Main2Activity start() {
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // setup runs the activity through resume, which queues the loads; flush completes them.
        flush();
        return a;
    }

    private static ListView list(Main2Activity a, int id) {
        ListView l = (ListView) a.findViewById(id);
        // A ListView creates child views only after measure and layout; 2000 px of height leaves
        // room for every row in these tests.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 2000);
        return l;
    }

    /** The texts each shown row of the list carries: "text1=text2", with "+" for a check mark. */
    private static List<String> shown(Main2Activity a, int id) {
        ListView l = list(a, id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            View row = l.getChildAt(i);
            ImageView check = row.findViewById(R.id.check);
            // The check image is identified by the mipmap it was created from.
            String mark = check != null && shadowOf(check.getDrawable()).getCreatedFromResId() == R.mipmap.check_on ? "+" : "";
            out.add(mark + ((TextView) row.findViewById(R.id.text1)).getText() + "="
                    + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return out;
    }

    /** Taps the row with a finger: down and up at the centre of the row view the list holds. */
    private static void tapRow(Main2Activity a, int id, int position) {
        tap(list(a, id).getChildAt(position));
    }

    private static void tap(View row) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The same down and up time and position make a tap, not a long press.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        }
        // ListView delivers the item click from a posted runnable, so the looper is advanced by a
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int visibility(Main2Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static Dialog add(Main2Activity a, String text) {
        // Opens the add dialog, types the text and taps its OK button (dialog_button2); the dialog
        // is returned so the caller can see whether it closed.
        shadowOf(a).clickMenuItem(R.id.plus);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_text)).setText(text);
        tap(d.findViewById(R.id.dialog_button2));
        return d;
    }

    @Test
    public void entriesSortedByKeyAndEmptyView() {
        assertEquals(View.VISIBLE, visibility(start(), R.id.empty_layout));

        insert("bob", "090-1");
        insert("Carl", "090-2");
        insert("Alice", "090-3");
        Main2Activity a = start();
        // Entries are sorted by data1 ignoring case, so bob comes between Alice and Carl.
        assertEquals(List.of("Alice=090-3", "bob=090-1", "Carl=090-2"), shown(a, R.id.listView0));
        assertEquals(View.GONE, visibility(a, R.id.empty_layout));
    }

    @Test
    public void addByNumber() {
        insert("555", "555");
        Main2Activity a = start();

        // An empty entry keeps the dialog open and shows no toast.
        Dialog d = add(a, "");
        assertTrue(d.isShowing());
        assertNull(ShadowToast.getLatestToast());

        // A number already stored is refused with te65, and the dialog closes.
        assertFalse(add(a, "555").isShowing());
        assertEquals(app.getString(R.string.te65), ShadowToast.getTextOfLatestToast());

        assertFalse(add(a, "123").isShowing());
        assertEquals(app.getString(R.string.te64), ShadowToast.getTextOfLatestToast());
        // A new number is stored with itself as the name and is appended after the existing
        // entries, both in the table and on screen.
        assertEquals(List.of("555=555", "123=123"), rows());
        assertEquals(List.of("555=555", "123=123"), shown(a, R.id.listView0));
    }

    @Test
    public void contactsModeChecksAddAndRemoveEntries() {
        insert("Carol", "333");
        Main2Activity a = start();
        shadowOf(a).clickMenuItem(R.id.plus2);
        assertEquals(View.VISIBLE, visibility(a, R.id.listView));
        assertEquals(View.GONE, visibility(a, R.id.listView0));
        // Carol=333 is checked because it matches the stored entry.
        assertEquals(List.of("alice=111", "Bob=223", "+Carol=333"), shown(a, R.id.listView));

        // Tapping an unchecked contact queues its insertion; flush runs it.
        tapRow(a, R.id.listView, 0);
        flush();
        // The new row takes the contact's name and number; listView0 is sorted again, so alice
        // comes before Carol.
        assertEquals(List.of("Carol=333", "alice=111"), rows());
        assertEquals(List.of("+alice=111", "Bob=223", "+Carol=333"), shown(a, R.id.listView));
        assertEquals(List.of("alice=111", "Carol=333"), shown(a, R.id.listView0));

        // Tapping a checked contact removes its entry.
        tapRow(a, R.id.listView, 2);
        flush();
        assertEquals(List.of("alice=111"), rows());
        assertEquals(List.of("+alice=111", "Bob=223", "Carol=333"), shown(a, R.id.listView));
        assertEquals(List.of("alice=111"), shown(a, R.id.listView0));
    }

    @Test
    public void deleteWaitsForContactsThenRemovesEntry() throws Exception {
        insert("Carol", "333");
        // Built without flush: runNext runs only the first queued task and leaves the rest
        // pending, which the delete below waits on.
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        tasks.runNext();
        idle();
        // Tapping an entry opens its delete dialog.
        tapRow(a, R.id.listView0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d.findViewById(R.id.dialog_button2));
        tap(d.findViewById(R.id.dialog_button2));
        awaitTick();
        // The dialog polls on a Timer; after one tick the row is still there because the contacts
        // load is pending.
        assertEquals(List.of("Carol=333"), rows());

        flush();
        // Once the load has run, the delete happens on a later tick; up to 100 ticks are allowed.
        for (int i = 0; i < 100 && !rows().isEmpty(); i++) {
            awaitTick();
        }
        assertEquals(List.of(), rows());
        assertFalse(d.isShowing());
        assertEquals(List.of(), shown(a, R.id.listView0));
        assertEquals(View.VISIBLE, visibility(a, R.id.empty_layout));
        shadowOf(a).clickMenuItem(R.id.plus2);
        // The deleted contact shows unchecked again.
        assertEquals(List.of("alice=111", "Bob=223", "Carol=333"), shown(a, R.id.listView));
        idle();
        Thread.sleep(300); // a second OK tap leaves no timer polling on
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void addWhileContactsLoadKeepsThemAndUnreadableContactsShowEmpty() throws Exception {
        // HeldContacts replaces the provider; arming reached and go holds the first per-name
        // lookup.
        Robolectric.setupContentProvider(HeldContacts.class, ContactsContract.AUTHORITY);
        HeldContacts.reached = new CountDownLatch(1);
        HeldContacts.go = new CountDownLatch(1);
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The first task runs here; the second would block in the provider, so it runs on its own
        // thread.
        tasks.runNext();
        Thread load = new Thread(tasks::runNext);
        load.start();
        // Waits up to 10 s for the load to be inside its held lookup before adding.
        assertTrue(HeldContacts.reached.await(10, TimeUnit.SECONDS));
        add(a, "123");
        HeldContacts.go.countDown();
        // Joining before idle lets the finished load deliver its result on the main looper.
        load.join();
        idle();
        shadowOf(a).clickMenuItem(R.id.plus2);
        // Adding an entry mid-load still leaves every contact listed.
        assertEquals(List.of("alice=111", "Bob=223", "Carol=333"), shown(a, R.id.listView));

        // A SecurityException from the provider must leave the contacts list empty with
        // renraku_empty_layout shown.
        HeldContacts.refused = true;
        Main2Activity b = start();
        shadowOf(b).clickMenuItem(R.id.plus2);
        assertEquals(List.of(), shown(b, R.id.listView));
        assertEquals(View.VISIBLE, visibility(b, R.id.renraku_empty_layout));
        // The field is static, so it is reset for later tests.
        HeldContacts.refused = false;
    }

    /** Waits (bounded) for the delete dialog's Timer to post a tick, then runs it. */
    private static void awaitTick() throws InterruptedException {
        // Up to 500 sleeps of 2 ms, about 1 s, wait for the Timer thread to post; idle then runs
        // whatever arrived.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(2);
        }
        idle();
    }

    @Test
    public void homeAndBackLeaveContactsModeElseFinish() {
        Main2Activity a = start();
        shadowOf(a).clickMenuItem(R.id.plus2);
        ViewGroup bar = (ViewGroup) a.findViewById(R.id.toolbar);
        View home = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The toolbar's navigation button is the ImageButton among its children.
            if (bar.getChildAt(i) instanceof ImageButton) {
                home = bar.getChildAt(i);
            }
        }
        home.performClick();
        assertEquals(View.GONE, visibility(a, R.id.listView));
        assertEquals(View.VISIBLE, visibility(a, R.id.listView0));
        assertEquals(View.VISIBLE, visibility(a, R.id.empty_layout));
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(R.id.plus2);
        a.onBackPressed();
        assertEquals(View.GONE, visibility(a, R.id.listView));
        assertFalse(a.isFinishing());
        home.performClick();
        assertTrue(a.isFinishing());

        Main2Activity b = start();
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }
}
