/*
 * Drives the pattern-lock setting screen and the lock screen under Robolectric by drawing touch
 * strokes on the pattern view, then checks the title, the stored preferences, the colour of the
 * drawn path and the fingerprint icon. The helpers share no state. draw lays the view out once if
 * it has no size and replays a stroke. pathColor renders the view onto a throwaway canvas and
 * reads the paint of the first line drawn. finger reads which mipmap the fingerprint image was
 * loaded from. Tests advance the paused main looper with idleFor, so delayed resets and finishes
 * run at exact, repeatable times.
 */
package jp.gartenia.android.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Both fields point at the preference file named call, which the activities read and write, so
     * tests can seed it before a launch and inspect it afterwards.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);

    private static void idleFor(long ms) {
        // Runs only the main-looper tasks that fall due within ms of the paused clock, so a test
        // can stop just before or just after a delayed step, for example at 499 ms and then at 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws through the cells (1-9, row by row) with a finger: down, moves, up at their centres. */
    private static void draw(Activity a, int... cells) {
        View v = a.findViewById(R.id.pattern);
        // A view that was never laid out has zero width, which would put every cell centre at 0;
        // forcing a 300×300 layout makes each cell 100 px square.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 300, 300);
        }
        long t = SystemClock.uptimeMillis();
        // The loop runs cells.length + 1 times: DOWN at the first cell, MOVE at each following
        // cell, and a final UP that repeats the last cell. For 1,2,3 this gives DOWN at 1, MOVE at
        // 2, MOVE at 3 and UP at 3.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // With c = cell − 1, the column is c % 3 and the row is c / 3, so cell 6 (c = 5) lands
            // at x = 2.5 × 100 = 250 and y = 1.5 × 100 = 150; event times step 1 ms apart from a
            // shared down time.
            MotionEvent e = MotionEvent.obtain(t, t + i, action,
                    (c % 3 + 0.5f) * v.getWidth() / 3, (c / 3 + 0.5f) * v.getHeight() / 3, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.text1)).getText().toString();
    }

    /** The pattern's drawn path colour, 0 when no path is drawn. */
    private static int pathColor(Activity a) {
        View v = a.findViewById(R.id.pattern);
        // ShadowCanvas records drawLine calls rather than pixels, so the paint of the first
        // recorded line gives the path colour, and no recorded line means no path.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas c = shadowOf(canvas);
        return c.getLinePaintHistoryCount() == 0 ? 0 : c.getDrawnLine(0).paint.getColor();
    }

    private static int finger(Activity a) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, which tests
        // compare against R.mipmap values.
        return shadowOf(((ImageView) a.findViewById(R.id.finger_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void patternSetupTooShortConfirmMismatchResetSave() {
        Activity a = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        // A three-cell stroke is refused with te73, and no first entry is kept.
        draw(a, 1, 2, 3);
        assertEquals(app.getString(R.string.te73), title(a));
        // Each wait lets the delayed step that follows a stroke run before the next stroke is
        // drawn.
        idleFor(500);

        // A four-cell stroke is taken as the first entry, and the reset link appears.
        draw(a, 1, 2, 3, 6);
        assertEquals(app.getString(R.string.te74), title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset_text).getVisibility());
        idleFor(500);
        // A different second stroke is a mismatch and shows te75.
        draw(a, 1, 2, 3, 5);
        assertEquals(app.getString(R.string.te75), title(a));
        idleFor(500);

        // Reset returns to the te70 prompt, and the link is hidden again by 200 ms later.
        a.findViewById(R.id.reset_text).performClick();
        assertEquals(app.getString(R.string.te70), title(a));
        idleFor(200);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.reset_text).getVisibility());
        draw(a, 7, 8, 9, 6);
        assertEquals(app.getString(R.string.te74), title(a));
        // Nothing is stored until a second, matching stroke confirms the first.
        assertFalse(prefs.contains("pattern"));
        idleFor(500);

        draw(a, 7, 8, 9, 6);
        // The pattern is stored as the cell digits in the order they were drawn.
        assertEquals("7896", prefs.getString("pattern", ""));
        assertTrue(prefs.getBoolean("pattern_set_ok", false));
        assertFalse(a.isFinishing());
        // After saving, the screen stays open for a while and is finishing by 1400 ms.
        idleFor(1400);
        assertTrue(a.isFinishing());
    }

    @Test
    public void unlockByPatternWrongIsClearedAfter500ms() {
        prefs.edit().putString("pattern", "1235").commit();
        Activity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        draw(a, 1, 2, 3);
        // A stroke that is too short is drawn in the same colour that the wrong stroke keeps
        // below.
        assertEquals(0xFFF44336, pathColor(a));
        draw(a, 1, 2, 3, 5);
        assertFalse(a.isFinishing());
        // The wrong path stays drawn at 499 ms and is gone at exactly 500 ms, when no line is
        // drawn and pathColor returns 0.
        idleFor(499);
        assertEquals(0xFFF44336, pathColor(a));
        idleFor(1);
        assertEquals(0, pathColor(a));

        draw(a, 1, 2, 3, 5);
        // Drawing the stored pattern unlocks the screen and finishes it.
        assertTrue(a.isFinishing());
    }

    @Test
    public void unlockByFingerprint() {
        prefs.edit().putString("pattern", "1235").putBoolean("finger_print", true).commit();
        // Hardware and one enrolled fingerprint are set on the shadow before the activity is
        // built, and finger_img then shows as visible with finger1.
        ShadowFingerprintManager fp = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        Activity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.finger_img).getVisibility());
        assertEquals(R.mipmap.finger1, finger(a));

        // A failed read shows finger3 for one second, then returns to finger1 and leaves the
        // screen open.
        fp.authenticationFails();
        assertEquals(R.mipmap.finger3, finger(a));
        idleFor(1000);
        assertEquals(R.mipmap.finger1, finger(a));
        assertFalse(a.isFinishing());

        // A successful read shows finger2 and finishes the lock screen.
        fp.authenticationSucceeds();
        assertEquals(R.mipmap.finger2, finger(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backLeavesTheLockAndTellsMain() {
        Activity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        a.onBackPressed();
        // Back sets lock_back_press; MainScreenTest shows the main screen finishing on its next
        // resume and clearing this flag.
        assertTrue(prefs.getBoolean("lock_back_press", false));
        assertTrue(a.isFinishing());
    }
}
