/*
 * Exercises the app's start-up path: the Main0 permission gate, MainActivity's first-run
 * preference defaults and audio-source probing, and the screens it sends the user to (Hitaiou, the
 * lock screen, Review). A MediaRecorder shadow makes chosen audio sources throw on start, so
 * probing results are set by each test, and setUp empties that set before every test. Helpers
 * imported from RecordingsTabTest supply the application, the preference file, looper idling and
 * startMain. nextActivity drains the queue of started activities. answer confirms the explanation
 * dialog and then replays the system's reply to the permission request.
 */
package jp.gartenia.android.callrecorder;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static jp.gartenia.android.callrecorder.RecordingsTabTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.ProbedRecorder.class)
public class MainScreenTest {
    /** A phone whose recorder fails to start for the audio sources listed in {@code failing}. */
    @Implements(MediaRecorder.class)
    public static class ProbedRecorder extends ShadowMediaRecorder {
        /**
         * The set is static because Robolectric creates shadow instances itself, so it is shared
         * by every recorder and every test, which is why setUp replaces it.
         */
        static Set<Integer> failing = new HashSet<>();

        @Implementation
        @Override
        protected void start() {
            // getAudioSource returns the MediaRecorder.AudioSource value the app set before
            // calling start; a listed source throws as a failing device would.
            if (failing.contains(getAudioSource())) {
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    @Before
    public void setUp() {
        // A fresh set for each test keeps failures listed by an earlier test from carrying into
        // this one.
        ProbedRecorder.failing = new HashSet<>();
    }

    /** The latest activity the app started by class (the permission request has none). */
    static String nextActivity() {
        // Takes queued start intents one at a time, skipping those with no component, such as the
        // permission request, and returns the first explicit one, or null once the queue is empty.
        // Every intent read is consumed, so a later call sees only starts that were not read yet.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    static Main0 startMain0() {
        return Robolectric.buildActivity(Main0.class).setup().get();
    }

    /** Dismisses the te102 explanation and answers the system request that follows. */
    static PermissionsRequest answer(Main0 main0, String... granted) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms that the dialog shown is the te102 explanation before pressing its positive
        // button.
        assertEquals(app().getString(R.string.te102), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the permission request is recorded before it
        // is read.
        idle();
        PermissionsRequest request = shadowOf(main0).getLastRequestedPermission();
        // Builds the result array the system would return: GRANTED for each requested name that
        // appears in granted, DENIED for the rest. Granted names are also granted on the shadow
        // application, so later permission checks agree with this reply.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean yes = java.util.Arrays.asList(granted).contains(request.requestedPermissions[i]);
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (yes) {
                shadowOf(app()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // Robolectric delivers no result by itself, so the callback is invoked directly with the
        // request's own code and names.
        main0.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    @Test
    public void permissionGateAsksForMissingOnesAndStartsMainWhenAllGranted() {
        // READ_CONTACTS is already held, so the request must list only the three still missing, in
        // this order.
        shadowOf(app()).grantPermissions(READ_CONTACTS);
        Main0 main0 = startMain0();
        // Nothing is requested before the explanation dialog is confirmed.
        assertNull(shadowOf(main0).getLastRequestedPermission());
        PermissionsRequest request = answer(main0, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE},
                request.requestedPermissions);
        assertEquals(MainActivity.class.getName(), nextActivity());
        assertTrue(main0.isFinishing());
        assertTrue(prefs().getBoolean("syokai_permission_zumi", false));
    }

    @Test
    public void permissionGateFirstLaunchWithAllGrantedStartsMain() {
        shadowOf(app()).grantPermissions(READ_CONTACTS, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE);
        Main0 main0 = startMain0();
        // With every permission held, no dialog appears and Main0 forwards to MainActivity at
        // once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), nextActivity());
        assertTrue(main0.isFinishing());
    }

    @Test
    public void permissionGateDeniedThenAskedAgainThenSentToSettings() {
        Main0 main0 = startMain0();
        // Leaving RECORD_AUDIO denied shows te103, finishes the gate and starts nothing.
        answer(main0, READ_CONTACTS, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        assertEquals(app().getString(R.string.te103), ShadowToast.getTextOfLatestToast());
        assertTrue(main0.isFinishing());
        assertNull(nextActivity());

        PackageManager pm = app().getPackageManager();
        // When a rationale may be shown, the next launch asks only for the one permission still
        // denied.
        shadowOf(pm).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        main0 = startMain0();
        assertArrayEquals(new String[] {RECORD_AUDIO}, answer(main0).requestedPermissions);

        // With the rationale refused, the gate shows te104 and, when confirmed, opens this app's
        // details settings instead of requesting again; it stays open.
        shadowOf(pm).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        main0 = startMain0();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.te104), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), settings.getData());
        assertNull(shadowOf(main0).getLastRequestedPermission());
        assertFalse(main0.isFinishing());
    }

    @Test
    public void firstStartWritesDefaultsProbesSourcesAndShowsTwoTabs() {
        // Two sources are made to fail on start, so the probe has mixed results to record.
        ProbedRecorder.failing.add(MediaRecorder.AudioSource.VOICE_CALL);
        ProbedRecorder.failing.add(MediaRecorder.AudioSource.MIC);
        // A save_kensuu value set beforehand must survive the first-run defaults.
        prefs().edit().putInt("save_kensuu", 100).commit();
        MainActivity activity = startMain();
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("dousatyuu", false));
        assertFalse(p.getBoolean("tuuti_hyouji", true));
        assertEquals(1, p.getInt("save_format", 0));
        assertEquals(100, p.getInt("save_kensuu", 0));
        assertFalse(p.getBoolean("source2", true));
        assertFalse(p.getBoolean("source3", true));
        assertTrue(p.getBoolean("source4", false));
        assertTrue(p.getBoolean("source7", false));
        assertEquals(4, p.getInt("record_source", 0));
        assertTrue(p.getBoolean("source_checkzumi", false));
        assertFalse(p.getBoolean("hitaiou", true));
        assertTrue(new File(p.getString("save_dir", "")).isDirectory());
        // No NotifiService is started, because tuuti_hyouji defaults to false.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(nextActivity());
        assertFalse(activity.isFinishing());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // PagerSlidingTabStrip keeps its tab views inside its first child; both sides are
        // upper-cased, so a strip that capitalises titles still matches.
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            assertEquals(app().getString(i == 0 ? R.string.te1 : R.string.te2).toUpperCase(),
                    ((TextView) tabs.getChildAt(i)).getText().toString().toUpperCase());
        }
        assertNotNull(activity.findViewById(R.id.listView));
        assertNotNull(activity.findViewById(R.id.dousa_onoff1));
    }

    @Test
    public void notifiServiceStartsWhenRecordingAndNotifyingUnlessRunning() {
        // dousatyuu defaults to true, so turning on tuuti_hyouji makes the first launch start
        // NotifiService.
        prefs().edit().putBoolean("tuuti_hyouji", true).commit();
        startMain();
        assertEquals(NotifiService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Once the service is reported as running, a launch starts nothing; a later launch with
        // dousatyuu false and no service running also starts nothing. The final null therefore
        // covers both launches, because the first start was already consumed above.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), NotifiService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        startMain();
        prefs().edit().putBoolean("dousatyuu", false).commit();
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        startMain();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void noWorkingSourceSetsHitaiouAndTheListLoadOpensIt() {
        // Sources 1 to 7 all fail to start.
        for (int s = 1; s <= 7; s++) {
            ProbedRecorder.failing.add(s);
        }
        MainActivity activity = startMain();
        assertTrue(prefs().getBoolean("hitaiou", false));
        // No record_source is written when nothing works, and Hitaiou replaces the main screen.
        assertFalse(prefs().contains("record_source"));
        assertEquals(Hitaiou.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hitaiouOpensInsteadOfTheMainScreen() {
        prefs().edit().putBoolean("hitaiou", true).commit();
        MainActivity activity = startMain();
        assertEquals(Hitaiou.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
        // With hitaiou already set, main finishes before building its pager and skips the probe,
        // so source_checkzumi is never written.
        assertNull(activity.findViewById(R.id.pager));
        assertFalse(prefs().contains("source_checkzumi"));
    }

    @Test
    public void appLockShowsLockScreenAndBackThereClosesMain() {
        // app_lock alone starts no lock screen; pattern_set_ok is needed as well.
        prefs().edit().putBoolean("app_lock", true).commit();
        startMain();
        assertNull(nextActivity());

        prefs().edit().putBoolean("app_lock", true).putBoolean("pattern_set_ok", true).commit();
        // The controller is kept so main can be paused and resumed after the lock screen's back
        // press.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LockActivity.class.getName(), nextActivity());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        // On resume, main finds lock_back_press set, finishes, and clears the flag.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        assertFalse(prefs().getBoolean("lock_back_press", true));
    }

    @Test
    public void reviewAfterThreeDaysUntilEitherButtonIsPressed() {
        // reviewtime is a past time in ms. Two days ago is too soon, while three days plus one
        // minute (3 × 86,400,000 + 60,000 ms) opens Review, so the threshold lies between the two.
        long now = System.currentTimeMillis();
        prefs().edit().putLong("reviewtime", now - 2 * DAY).commit();
        startMain();
        assertNull(nextActivity());
        prefs().edit().putLong("reviewtime", now - 3 * DAY - 60000).commit();
        startMain();
        assertEquals(Review.class.getName(), nextActivity());

        Review review = Robolectric.buildActivity(Review.class).setup().get();
        // Back does nothing on Review; only its buttons close it, and either one sets reviewzumi,
        // after which launches no longer open it.
        review.onBackPressed();
        assertFalse(review.isFinishing());
        review.findViewById(R.id.button1).performClick();
        assertTrue(review.isFinishing());
        assertTrue(prefs().getBoolean("reviewzumi", false));
        startMain();
        assertNull(nextActivity());

        prefs().edit().putBoolean("reviewzumi", false).commit();
        review = Robolectric.buildActivity(Review.class).setup().get();
        review.findViewById(R.id.button2).performClick();
        assertTrue(review.isFinishing());
        assertTrue(prefs().getBoolean("reviewzumi", false));
        // button2 also opens the store page for this package with ACTION_VIEW.
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.gartenia.android.callrecorder", market.getDataString());
    }

    @Test
    public void closeSystemDialogsFinishesMainAndClosesPlayer() throws Exception {
        // One row is added so there is a recording to open the player on.
        addRow(ALICE, at("2024-05-10 10:00"), 0, 0);
        MainActivity activity = startMain();
        Dialog player = openPlayer(activity, 0);
        assertTrue(player.isShowing());
        // The close-system-dialogs broadcast finishes main and also dismisses its open player.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(player.isShowing());
    }
}
