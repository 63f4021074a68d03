/*
 * Shows one of two pager tabs for a call-recording app, chosen by the "position" argument: tab 0
 * lists saved recordings and tab 1 shows settings. For tab 0, LoadRecordsTask reads the recordings
 * table on a worker thread. It can first delete expired unprotected records and their files, then
 * looks up contact names and photos and hands a RecordListAdapter to the sticky-header list.
 * Tapping a row copies that record into static fields and opens PlayerDialog, whose buttons play,
 * share, dial, exclude, protect or delete that record. For tab 1, each row toggles or edits a key
 * in the shared preferences file "call", often through a nested DialogFragment that writes the
 * same file and then updates the tab's summary through static TextView fields. These static fields
 * link the list, the player and the dialogs, so a row tap must fill them before PlayerDialog or
 * DeleteDialog reads them, and the latest assignment wins across instances.
 */
package jp.gartenia.android.callrecorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dropbox.core.android.Auth;
import com.gc.materialdesign.views.LayoutRipple;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.nononsenseapps.filepicker.FilePickerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One instance serves one tab. Much of its state is static, so it is shared with the other tab's
 * instance and with the static nested dialogs. Views stored in static fields point at whichever
 * instance assigned them last, and the dialogs write to those views.
 */
public class CallListFragment extends Fragment {
    /**
     * 0 builds the recordings tab and 1 the settings tab in onCreateView; any other value leaves
     * the returned frame empty. It stays 0 when the arguments bundle is missing, because the read
     * in onCreate then throws and is caught.
     */
    private int tabPosition;
    FrameLayout.LayoutParams layoutParams;
    /**
     * Returned from onCreateView; the inflated tab layout is added to it, so the frame's
     * MATCH_PARENT params decide the tab's size.
     */
    FrameLayout rootLayout;
    /**
     * Only the view matching tabPosition is inflated; the other field stays null for this
     * instance.
     */
    View tab1View,tab2View;

    //Tab2
    ImageView autoRecordSwitch, notifySwitch, volumeAutoSwitch, nisuuDeleteSwitch, shortDeleteSwitch, appLockSwitch, externalPlayerSwitch;
    /**
     * The switch images only mirror the preferences. Each click handler reads the current value
     * from prefs, flips it, writes it back and then sets the matching image, so no handler ever
     * reads state from an image.
     */
    MaterialRippleLayout autoRecordRipple, notifyRipple, volumeRipple, saveDirRipple, recordSourceRipple, saveFormatRipple, mainRipple, nisuuDeleteRipple, shortDeleteRipple, saveCountRipple, lockRipple, shareRipple, rateRipple, feedbackRipple, externalPlayerRipple, cloudRipple;
    TextView saveDirText;
    /**
     * Static so the static nested dialogs can update the settings summaries without a fragment
     * reference. They hold the views of the most recently built settings tab and stay null until
     * initSettingsTab has run.
     */
    static TextView saveCountText, recordSourceText, saveFormatText, nisuuDeleteText, shortDeleteText, recordCountText;
    /**
     * Opened in onCreate. Every dialog and handler here reads and writes the same "call" file,
     * which is how a value chosen in a dialog reaches the player, the loader and the tab
     * summaries.
     */
    private SharedPreferences prefs = null;

    //Tab1
    SwipeRefreshLayout refreshLayout;
    /**
     * Set by the pull-to-refresh listener before it starts a reload. updateUi clears it and stops
     * the spinner, so the spinner runs until the reload has finished.
     */
    boolean refreshing = false;

    /**
     * Placeholder shown when the adapter holds no records; static so the static
     * removeCurrentRecord can show it after the last item is removed.
     */
    static LinearLayout emptyLayout;
    /**
     * Photo of the record last tapped, or null when that row had none; PlayerDialog sets it only
     * when it is not null and otherwise keeps the layout's image.
     */
    static Bitmap contactPhoto = null;
    /**
     * Snapshot of the record last tapped in the list. The adapter's click handler fills every
     * field before it shows PlayerDialog. The player, DeleteDialog, the protect handler,
     * removeCurrentRecord and toggleProtectedRecord all read it afterwards. recordKey is the data3
     * value used to find the record both in the table and in the adapter.
     */
    static String recordTitle = null, recordKey = null, contactName = null, phoneNumber = null, callTime = null, durationText = null, sizeText = null, recordPath = null;
    /**
     * Protection state of the selected record, 0 or 1 as stored in data12. PlayerDialog shows the
     * protected icon for 1, and the protect button writes the other value.
     */
    static int protectedFlag = 0;
    /**
     * True when the selected record's direction is 1 and false when it is 0. It picks the
     * direction icon in the player and the label text used when sharing.
     */
    static boolean outgoing = false;
    /**
     * One static handle that each database user reassigns and closes after its work. A handle
     * fetched in one method is therefore no longer usable once another method has run.
     */
    static SQLiteDatabase sqlDatabase;
    /**
     * Helper for the table that the player's save button adds name and number rows to; its row
     * count is what recordCountText shows.
     */
    static ExclusionDbHelper callLogDb;
    /**
     * Rebuilt by loadRecords on every load, newest first because the query orders by _id
     * descending; the adapter is created over this list.
     */
    List<RecordInfo> records = null;
    StickyListHeadersListView recordList = null;
    /**
     * Replaced on every load; static so the static helpers removeCurrentRecord and
     * toggleProtectedRecord can edit the list shown on the recordings tab.
     */
    private static RecordListAdapter recordAdapter = null;
    RecordDbHelper recordDb;
    /**
     * Chosen per load from the default locale. True makes the header text come from the stored
     * data1 column instead of a date formatted from data11.
     */
    boolean japaneseLocale = false;
    /**
     * recordCount is the row count of the recordings table, read in onPreExecute to decide whether
     * to show and later hide the progress views. totalRecordCount is the row count of the
     * ExclusionDbHelper table shown in recordCountText.
     */
    static long recordCount = 0, totalRecordCount = 0;
    /**
     * Feedback mail body, rebuilt on each feedback tap.
     */
    String mailBody = null;
    /**
     * Holds the placeholder string while no contact has been found. lookupContactName overwrites
     * it with a match, and loadRecords compares the returned value with the placeholder before
     * taking the name from this field.
     */
    String lookedUpName = "??????????";
    /**
     * The Dialog of the PlayerDialog shown last, set in its onCreateDialog. Cancelling it from
     * onStop, the receiver or a player button runs PlayerDialog.onCancel, which stops playback. It
     * is null until a player has been opened, and every cancel call is wrapped in try for that
     * case.
     */
    static Dialog playerDialog;
    /**
     * The 50 ms position timer of the current playback. It is static so onStop and the receiver
     * can stop it. Each stop path cancels it and sets it to null, and each play start creates a
     * new one.
     */
    static Timer positionTimer;
    /**
     * Set on an accepted row tap and cleared 500 ms later, so a second tap in that window does not
     * open another PlayerDialog.
     */
    boolean clickLocked = false;
    /**
     * Version name filled by readVersionName. It keeps the last value found, so a failed lookup
     * returns what an earlier call stored.
     */
    static String appVersion = null;
    /**
     * Created and registered once in onCreate, then unregistered and set to null in onDestroy.
     */
    CloseDialogReceiver closeReceiver=null;

    /**
     * The framework re-creates fragments through this no-argument constructor, so the tab index
     * travels in the arguments Bundle set by newInstance, not in constructor parameters.
     */
    public CallListFragment() {
    }

    /**
     * Stores the tab index under "position" in the arguments, which survive re-creation; onCreate
     * reads it back before onCreateView uses it.
     */
    public static CallListFragment newInstance(int position) {
        CallListFragment callListFragment = new CallListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        callListFragment.setArguments(arguments);
        return callListFragment;
    }
    /**
     * Runs each time the fragment returns to the foreground, for instance after
     * LockSettingActivity or the cloud sign-in screen closes, so changes made there show up here.
     */
    @Override
    public void onResume() {
        super.onResume();

        //ロック状態確認
        try {
            // With no confirmed pattern the lock cannot stay enabled, so app_lock is cleared and
            // the switch turned off. This reverts the lock handler's switch-on when
            // LockSettingActivity closes without a pattern. On the recordings-tab instance the
            // switch field is null, so the first call throws and the catch skips the edit.
            if (!prefs.getBoolean("pattern_set_ok", false)) {
                appLockSwitch.setImageResource(R.mipmap.offswitch);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("app_lock", false);
                edit.apply();
            }
        }catch (Exception ex){ex.getStackTrace();}

        //レコード数
        try {
            // Recounts the ExclusionDbHelper table on every resume, so rows added through the
            // player's save button are counted. The helper and handle are replaced each time, and
            // the handle is closed right after the count.
            callLogDb = new ExclusionDbHelper(getActivity().getApplicationContext());
            sqlDatabase = callLogDb.getReadableDatabase();
            totalRecordCount = DatabaseUtils.queryNumEntries(sqlDatabase, "mytable");
            sqlDatabase.close();
            // recordCountText is static, so the recordings-tab instance also writes to the
            // settings-tab view once that tab has been built; before that the call throws and is
            // caught.
            recordCountText.setText(String.valueOf(totalRecordCount));
        }catch (Exception ex){ex.getStackTrace();}
    }
    /**
     * Leaving the screen closes the player. cancel runs PlayerDialog.onCancel, which stops and
     * releases the MediaPlayer and restores a temporarily changed volume.
     */
    @Override
    public void onStop(){
        super.onStop();
        //プレイヤーダイアログを終了
        try {
            // Throws and is caught when no player has been opened yet.
            playerDialog.cancel();
        }catch (Exception ex){ex.getStackTrace();}
        try {
            // The timer is also cancelled here because PlayerDialog.onCancel only cancels it while
            // its playing flag is true.
            if (positionTimer != null) {
                positionTimer.cancel();
                positionTimer = null;
            }
        }catch (Exception ex){ex.getStackTrace();}
    }

    /**
     * Runs before onCreateView, so the preferences and tabPosition are ready when the tab layout
     * is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it since it was last loaded.
        prefs = getActivity().getSharedPreferences("call",Context.MODE_MULTI_PROCESS);

        //タブの種類取得（タブ１か２か）
        try {
            // Missing arguments throw here; the catch leaves tabPosition at 0, the recordings tab.
            tabPosition = getArguments().getInt("position");
        }catch (Exception ex){ex.getStackTrace();}
        //プレイヤーダイアログを閉じるためのレシーバ
        if (closeReceiver == null) {
            // Listens for ACTION_CLOSE_SYSTEM_DIALOGS on the host activity. A receiver is only
            // registered while none is held, and onDestroy unregisters it, so registrations and
            // unregistrations stay paired.
            closeReceiver = new CloseDialogReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getActivity().registerReceiver(closeReceiver, intentFilter);
        }
    }
    /**
     * Builds a frame and adds only the current tab's layout to it. If anything throws, the empty
     * frame is still returned, so the pager always gets a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //タブごとにレイアウトを設定
        try {
            // Both dimensions fill the parent. The tab layout is inflated without a parent below,
            // so this frame is what gives it its full size.
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout = new FrameLayout(getActivity());
            rootLayout.setLayoutParams(layoutParams);

            // initRecordTab looks up its views in tab1View, so it has to run after the inflation
            // on the next line.
            if (tabPosition == 0) {
                // With a null parent the layout's root params are not applied, and the view is
                // attached by addView below.
                tab1View = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab1, null);
                initRecordTab();
                rootLayout.addView(tab1View);
            }

            // initSettingsTab reads its views from tab2View and fills the static summary
            // TextViews, which stay null until a settings tab is built.
            if (tabPosition == 1) {
                tab2View = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab2, null);
                initSettingsTab();
                rootLayout.addView(tab2View);
            }

        }catch (Exception ex){ex.getStackTrace();}
        // Returns the frame even when building the tab failed.
        return rootLayout;
    }

    /**
     * Removes the list item whose key equals recordKey, the record last opened in the player,
     * after DeleteDialog has deleted its table rows. Each item is checked in its own try, so a
     * null recordKey throws for every item and leaves the list unchanged. Afterwards the list is
     * redrawn and the empty placeholder is shown if nothing remains.
     */
    public static void removeCurrentRecord(){
        try{
            // getCount is re-read on each pass, so the bound shrinks as items are removed.
            for (int i = 0; i < recordAdapter.getCount(); i++) {
                try {
                    // Keys come from data3 and are compared with equals, not by identity.
                    if (recordKey.equals(recordAdapter.getItem(i).key)) {
                        recordAdapter.remove(recordAdapter.getItem(i));
                    }
                }catch (Exception ex){ex.getStackTrace();}
            }
            // Redraws even when nothing matched.
            recordAdapter.notifyDataSetChanged();
            // Same visibility rule as updateUi: the placeholder is visible only for an empty
            // adapter.
            if (recordAdapter.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }catch (Exception ex){ex.getStackTrace();}
    }
    //レコード保護状態を反転する
    public static void toggleProtectedRecord(){
        // Flips the protected flag of the item matching recordKey by inserting a new RecordInfo
        // that copies every other field. Example: with items A, B, C and B matching at i = 1, the
        // insert gives A, B', B, C; removing item 2 gives A, B', C, and the loop continues at C.
        // The data12 column in the table is updated by the protect handler before this runs.
        try {
            for (int i = 0; i < recordAdapter.getCount(); i++) {
                try {
                    // Only the item of the record open in the player matches.
                    if (recordKey.equals(recordAdapter.getItem(i).key)) {
                        // The stored flag is 0 for unprotected and 1 for protected; each branch
                        // builds the copy with the other value.
                        int protectedInt = recordAdapter.getItem(i).protectedFlag;
                        if (protectedInt == 0) {
                            recordAdapter.insert(new RecordInfo(recordAdapter.getItem(i).date, recordAdapter.getItem(i).key, recordAdapter.getItem(i).callTime, recordAdapter.getItem(i).number, recordAdapter.getItem(i).name, recordAdapter.getItem(i).direction, recordAdapter.getItem(i).path, recordAdapter.getItem(i).photo, recordAdapter.getItem(i).headerId, recordAdapter.getItem(i).duration, recordAdapter.getItem(i).size, 1), i);
                        }
                        if (protectedInt == 1) {
                            recordAdapter.insert(new RecordInfo(recordAdapter.getItem(i).date, recordAdapter.getItem(i).key, recordAdapter.getItem(i).callTime, recordAdapter.getItem(i).number, recordAdapter.getItem(i).name, recordAdapter.getItem(i).direction, recordAdapter.getItem(i).path, recordAdapter.getItem(i).photo, recordAdapter.getItem(i).headerId, recordAdapter.getItem(i).duration, recordAdapter.getItem(i).size, 0), i);
                        }
                        // After the insert at i the original item sits at i + 1, so removing that
                        // position drops the old copy and keeps the new one at i.
                        recordAdapter.remove(recordAdapter.getItem(i + 1));
                    }
                } catch (Exception ex) {ex.getStackTrace();}
            }
            // One redraw after the loop, so the protected icon of the swapped item updates.
            recordAdapter.notifyDataSetChanged();
        }catch (Exception ex){ex.getStackTrace();}
    }

    /**
     * Binds the recordings-tab views and starts the load. The list is filled later in updateUi,
     * after the background part has finished.
     */
    public void initRecordTab() {
        recordList = (StickyListHeadersListView) tab1View.findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) tab1View.findViewById(R.id.pullToRefresh);
        emptyLayout = (LinearLayout) tab1View.findViewById(R.id.empty_layout);
        // progressBar and progressText are declared at the end of the class; LoadRecordsTask shows
        // and hides them.
        progressBar =(ProgressBarCircularIndeterminate) tab1View.findViewById(R.id.progressBar1);
        progressText = (TextView) tab1View.findViewById(R.id.progress_checking_text);

        //録音レコードを読み込みリストに表示
        LoadRecordsTask loadRecordsTask = new LoadRecordsTask(CallListFragment.this);
        // The array reaches loadRecords as its parameter, which does not read it.
        String[] params = {"Test"};
        // execute returns at once. onPreExecute runs on this thread before it returns, and
        // doInBackground runs on a worker thread.
        loadRecordsTask.execute(params);
    }

    /**
     * Resolves a phone number to a contact display name through the PhoneLookup filter URI. The
     * result is also kept in lookedUpName, and the placeholder string is returned when nothing
     * matches.
     */
    public String lookupContactName(String phoneNumber) {
        // Uri.encode escapes characters such as + and #, so the whole number stays a single path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // Reset first, so a miss does not return the name found for the previous number.
        lookedUpName = "??????????";
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME}, null, null, null);
        try {
            // Takes the first matching row when several contacts share the number.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                lookedUpName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns the same value that was stored in lookedUpName.
        return lookedUpName;
    }

    /**
     * Returns the contact's photo for a number. It falls back to the bundled R.mipmap.picture
     * image when there is no matching contact, no contact URI or no photo stream. loadRecords
     * calls it only after lookupContactName has found a match.
     */
    public Bitmap lookupContactPhoto(String phoneNumber) {
        Bitmap photo;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver cr = getActivity().getContentResolver();
        // The _id of a PhoneLookup row is the contact id, which is what the Contacts URI below
        // needs.
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.Data._ID}, null, null, null);
        // Only the first match is used.
        if (cursor.moveToFirst()) {
            long personId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            Uri person = ContactsContract.Contacts.CONTENT_URI;
            // Appends the id to the Contacts URI to address that single contact.
            Uri contactUri = ContentUris.withAppendedId(person, personId);
            if (contactUri != null) {
                //Contactのphoto用Uriから写真を取得
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
                // openContactPhotoInputStream returns null when the contact has no photo;
                // otherwise the stream is closed after decoding.
                if (in != null) {
                    photo = BitmapFactory.decodeStream(in);
                    try {in.close();}catch (Exception ex){ex.getStackTrace();}
                } else {
                    // Fallback image for a contact without a photo.
                    photo = BitmapFactory.decodeResource(getResources(), R.mipmap.picture);
                }
            } else {
                photo = BitmapFactory.decodeResource(getResources(), R.mipmap.picture);
            }
        } else {
            photo = BitmapFactory.decodeResource(getResources(), R.mipmap.picture);
        }
        // Closed once a photo has been decoded or a fallback chosen.
        cursor.close();
        return photo;
    }

    /**
     * Fills the settings tab from the "call" preferences, then installs one click handler per row.
     * The default passed to each getter must match the default used wherever the same key is read,
     * or a switch shows a state the rest of the code does not act on. dousatyuu and
     * lock_show_pattern default to true; the other switches default to false.
     */
    public void initSettingsTab(){
        autoRecordSwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff1);
        notifySwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff2);
        volumeAutoSwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff3);
        nisuuDeleteSwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff8);
        shortDeleteSwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff9);
        appLockSwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff11);
        externalPlayerSwitch=(ImageView)tab2View.findViewById(R.id.dousa_onoff16);
        autoRecordRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple1);
        notifyRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple2);
        volumeRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple3);
        saveDirRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple4);
        recordSourceRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple5);
        saveFormatRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple6);
        mainRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple7);
        nisuuDeleteRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple8);
        shortDeleteRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple9);
        saveCountRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple10);
        lockRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple11);
        shareRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple12);
        rateRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple13);
        feedbackRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple14);
        externalPlayerRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple16);
        cloudRipple =(MaterialRippleLayout)tab2View.findViewById(R.id.ripple17);
        saveDirText =(TextView) tab2View.findViewById(R.id.ripple4_text);
        recordSourceText =(TextView)tab2View.findViewById(R.id.ripple5_text);
        saveFormatText =(TextView)tab2View.findViewById(R.id.ripple6_text);
        recordCountText =(TextView)tab2View.findViewById(R.id.ripple7_text);
        nisuuDeleteText =(TextView)tab2View.findViewById(R.id.ripple8_text);
        shortDeleteText =(TextView)tab2View.findViewById(R.id.ripple9_text);
        saveCountText =(TextView) tab2View.findViewById(R.id.ripple10_text);

        // Shows the stored directory, or the literal "test" when none has been chosen.
        saveDirText.setText(prefs.getString("save_dir", "test"));
        // Without a stored record_source the layout's own text stays. Values 2 to 7 are the ones
        // RecordSourceDialog writes, each mapped to its own summary string; any other value leaves
        // the text unchanged.
        if (prefs.contains("record_source")){
            if (prefs.getInt("record_source", 2)==2){recordSourceText.setText(getString(R.string.te31));}
            if (prefs.getInt("record_source", 2)==3){recordSourceText.setText(getString(R.string.te32));}
            if (prefs.getInt("record_source", 2)==4){recordSourceText.setText(getString(R.string.te33));}
            if (prefs.getInt("record_source", 2)==5){recordSourceText.setText(getString(R.string.te36));}
            if (prefs.getInt("record_source", 2)==6){recordSourceText.setText(getString(R.string.te37));}
            if (prefs.getInt("record_source", 2)==7){recordSourceText.setText(getString(R.string.te38));}
        }
        // SaveFormatDialog writes only 1, 3, 4, 5 or 6, the values matched here; an absent key
        // counts as 1.
        if (prefs.getInt("save_format",1)==1){saveFormatText.setText(getString(R.string.te40));}
        if (prefs.getInt("save_format",1)==3){saveFormatText.setText(getString(R.string.te42));}
        if (prefs.getInt("save_format",1)==4){saveFormatText.setText(getString(R.string.te43));}
        if (prefs.getInt("save_format",1)==5){saveFormatText.setText(getString(R.string.te44));}
        if (prefs.getInt("save_format",1)==6){saveFormatText.setText(getString(R.string.te45));}
        // Same count as in onResume, done here because recordCountText is only assigned by the
        // lookups above.
        callLogDb = new ExclusionDbHelper(getActivity().getApplicationContext());
        sqlDatabase = callLogDb.getReadableDatabase();
        totalRecordCount = DatabaseUtils.queryNumEntries(sqlDatabase, "mytable");
        sqlDatabase.close();
        recordCountText.setText(String.valueOf(totalRecordCount));
        // A number followed by a unit string. The defaults 1 and 10 equal the initial values of
        // the ElapsedDeleteDialog and ShortDeleteDialog pickers.
        nisuuDeleteText.setText((String.valueOf(prefs.getInt("nisuu_keika_delete_num", 1)))+getString(R.string.te48));
        shortDeleteText.setText((String.valueOf(prefs.getInt("short_delete_num", 10)))+getString(R.string.te49));
        // Shows the bare number; the SaveCountDialog handlers later replace it with the string
        // resource for the chosen count.
        saveCountText.setText(String.valueOf(prefs.getInt("save_kensuu", 50)));

        // Each key is read twice with the same default, so exactly one statement of each pair
        // applies.
        if (prefs.getBoolean("gaibu_player", false)) {externalPlayerSwitch.setImageResource(R.mipmap.onswitch);}
        if (!prefs.getBoolean("gaibu_player", false)) {externalPlayerSwitch.setImageResource(R.mipmap.offswitch);}
        // dousatyuu uses the onswitch2 and offswitch2 images and defaults to true, unlike the
        // other switches.
        if (prefs.getBoolean("dousatyuu",true)) {autoRecordSwitch.setImageResource(R.mipmap.onswitch2);}
        if (!prefs.getBoolean("dousatyuu",true)) {autoRecordSwitch.setImageResource(R.mipmap.offswitch2);}
        if (prefs.getBoolean("tuuti_hyouji",false)) {notifySwitch.setImageResource(R.mipmap.onswitch);}
        if (!prefs.getBoolean("tuuti_hyouji",false)) {notifySwitch.setImageResource(R.mipmap.offswitch);}
        if (prefs.getBoolean("volume_auto_change",false)) {volumeAutoSwitch.setImageResource(R.mipmap.onswitch);}
        if (!prefs.getBoolean("volume_auto_change",false)) {volumeAutoSwitch.setImageResource(R.mipmap.offswitch);}
        if (prefs.getBoolean("nisuu_keika_delete",false)) {nisuuDeleteSwitch.setImageResource(R.mipmap.onswitch);}
        if (!prefs.getBoolean("nisuu_keika_delete",false)) {nisuuDeleteSwitch.setImageResource(R.mipmap.offswitch);}
        if (prefs.getBoolean("short_delete",false)) {shortDeleteSwitch.setImageResource(R.mipmap.onswitch);}
        if (!prefs.getBoolean("short_delete",false)) {shortDeleteSwitch.setImageResource(R.mipmap.offswitch);}
        // app_lock may be turned off again in onResume when no pattern has been confirmed.
        if (prefs.getBoolean("app_lock",false)) {appLockSwitch.setImageResource(R.mipmap.onswitch);}
        if (!prefs.getBoolean("app_lock",false)) {appLockSwitch.setImageResource(R.mipmap.offswitch);}



        //クラウド接続
        cloudRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CloudDialog keeps its own link and Wi-Fi state in the preferences; nothing on
                // this tab changes when it closes.
                CloudDialog cloudDialog = new CloudDialog();
                cloudDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        //外部プレイヤー設定
        externalPlayerRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the external player on also shows NoticeDialog; turning it off shows
                // nothing. PlayerDialog's play button reads gaibu_player on each tap to choose
                // between an ACTION_VIEW chooser and its own MediaPlayer.
                if (!prefs.getBoolean("gaibu_player",false)) {
                    externalPlayerSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("gaibu_player",true);
                    edit.apply();
                    NoticeDialog noticeDialog = new NoticeDialog();
                    noticeDialog.show(getActivity().getSupportFragmentManager(),"dialog");
                } else {
                    externalPlayerSwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("gaibu_player",false);
                    edit.apply();
                }
            }
        });
        //自動録音
        autoRecordRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dousatyuu and tuuti_hyouji together decide whether NotifiService runs. This
                // handler and the notify handler start it only when both are true after the tap.
                // Turning notify off always stops it, and turning this one off stops it when
                // notify is on.
                if (!prefs.getBoolean("dousatyuu",true)) {
                    autoRecordSwitch.setImageResource(R.mipmap.onswitch2);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("dousatyuu",true);
                    edit.apply();
                    // Turning recording back on starts the service only when notify is on; with
                    // notify off these handlers never started it.
                    if (prefs.getBoolean("tuuti_hyouji",false)) {
                        try {
                            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                            getActivity().startService(serviceIntent);
                        }catch (Exception ex){ex.getStackTrace();}
                    }

                } else {
                    autoRecordSwitch.setImageResource(R.mipmap.offswitch2);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("dousatyuu",false);
                    edit.apply();
                    if (prefs.getBoolean("tuuti_hyouji",false)) {
                        try {
                            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                            getActivity().stopService(serviceIntent);
                        }catch (Exception ex){ex.getStackTrace();}
                    }
                }
            }
        });
        // Toggles tuuti_hyouji and keeps NotifiService in step with it, as set out for the
        // auto-record row.
        notifyRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("tuuti_hyouji",false)) {
                    notifySwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("tuuti_hyouji",true);
                    edit.apply();
                    // The service starts only when recording is also on.
                    if (prefs.getBoolean("dousatyuu",true)) {
                        try {
                            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                            getActivity().startService(serviceIntent);
                        }catch (Exception ex){ex.getStackTrace();}
                    }
                } else {
                    notifySwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("tuuti_hyouji",false);
                    edit.apply();
                    // Stops without checking dousatyuu; stopService on a service that is not
                    // running has no effect.
                    try{
                        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                        getActivity().stopService(serviceIntent);
                    }catch (Exception ex){ex.getStackTrace();}
                }
            }
        });
        volumeRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on opens VolumeDialog to choose the level saved as
                // volume_auto_change_int. PlayerDialog sets that level at each playback start and
                // restores the earlier level when playback stops or the player closes.
                if (!prefs.getBoolean("volume_auto_change",false)) {
                    volumeAutoSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("volume_auto_change",true);
                    edit.apply();
                    VolumeDialog volumeDialog = new VolumeDialog();
                    volumeDialog.show(getActivity().getSupportFragmentManager(),"dialog");
                } else {
                    volumeAutoSwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("volume_auto_change",false);
                    edit.apply();
                }
            }
        });
        // Opens the file picker with single selection and folder creation allowed, starting at the
        // external storage root. The chosen path comes back in onActivityResult.
        saveDirRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getContext(), FilePickerActivity.class);
                    intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                    intent.putExtra("nononsense.intent.MODE", 1);
                    intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                    // Request code 0 is the one onActivityResult checks for.
                    startActivityForResult(intent, 0);
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        });
        // SaveCountDialog writes save_kensuu and updates saveCountText itself.
        saveCountRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveCountDialog saveCountDialog = new SaveCountDialog();
                saveCountDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
        // RecordSourceDialog probes each audio source when it opens, then writes record_source and
        // recordSourceText when a row is chosen.
        recordSourceRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordSourceDialog recordSourceDialog = new RecordSourceDialog();
                recordSourceDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
        // SaveFormatDialog writes save_format and updates saveFormatText.
        saveFormatRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveFormatDialog saveFormatDialog = new SaveFormatDialog();
                saveFormatDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
        mainRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 150 ms delay lets the ripple play before Main2Activity opens over it.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(getContext().getApplicationContext(), Main2Activity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }, 150);
            }
        });
        nisuuDeleteRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("nisuu_keika_delete",false)) {
                    nisuuDeleteSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("nisuu_keika_delete",true);
                    edit.apply();
                    // Switching on opens ElapsedDeleteDialog to choose 1 to 90 days. While
                    // nisuu_keika_delete is true, loadRecords deletes unprotected records older
                    // than that on each load.
                    ElapsedDeleteDialog elapsedDeleteDialog= new ElapsedDeleteDialog();
                    elapsedDeleteDialog.show(getActivity().getSupportFragmentManager(),"dialog");
                } else {
                    nisuuDeleteSwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("nisuu_keika_delete",false);
                    edit.apply();
                }
            }
        });
        shortDeleteRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("short_delete",false)) {
                    shortDeleteSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("short_delete",true);
                    edit.apply();
                    // Switching on opens ShortDeleteDialog to choose a value from 5 to 60, saved
                    // as short_delete_num.
                    ShortDeleteDialog shortDeleteDialog = new ShortDeleteDialog();
                    shortDeleteDialog.show(getActivity().getSupportFragmentManager(),"dialog");
                } else {
                    shortDeleteSwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("short_delete",false);
                    edit.apply();
                }
            }
        });
        lockRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("app_lock",false)) {
                    appLockSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("app_lock",true);
                    edit.apply();
                    // When no pattern has been confirmed yet, LockSettingActivity is opened to set
                    // one. onResume turns the switch back off if the user returns without
                    // confirming.
                    if (!prefs.getBoolean("pattern_set_ok", false)) {
                        Intent intent = new Intent(getContext().getApplicationContext(), LockSettingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                    // Shown in both cases, so the feedback and show-pattern options can be set
                    // right after enabling.
                    LockDialog lockDialog = new LockDialog();
                    lockDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    // Turning the lock off leaves pattern_set_ok untouched.
                    appLockSwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("app_lock",false);
                    edit.apply();
                }
            }
        });
        shareRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 200 ms delay lets the ripple finish before the chooser covers the screen; a
                // failure to start it is swallowed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            // The shared text is the app name followed by its store link on the
                            // next line.
                            intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name)+"\nhttps://play.google.com/store/apps/details?id=jp.gartenia.android.callrecorder");
                            intent.setType("text/plain");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(Intent.createChooser(intent, getResources().getText(R.string.te4)));
                        }catch (Exception ex){ex.getStackTrace();}
                    }
                }, 200);
            }
        });
        rateRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The market: scheme needs a store app to handle it; when none exists,
                        // startActivity throws and the catch drops the tap.
                        try {Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }catch (Exception ex) {ex.getStackTrace();}}
                }, 200);
            }
        });
        feedbackRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The version name is read on each tap; when it cannot be found, the
                            // body has no version line.
                            appVersion = readVersionName(getActivity().getApplicationContext());
                            // The body holds a lead-in string, the device model, the API level
                            // and, when known, the app version. It is sent after two blank lines,
                            // leaving room above it.
                            if (appVersion!=null){mailBody = getString(R.string.te88)+Build.MODEL+"\nAPI: "+ Build.VERSION.SDK_INT+"\nApp Version: "+appVersion+"\n";}
                            if (appVersion==null){mailBody=getString(R.string.te88)+Build.MODEL+"\nAPI: "+Build.VERSION.SDK_INT+"\n";}
                            Intent mailIntent = new Intent();
                            mailIntent.setAction(Intent.ACTION_SEND);
                            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                            mailIntent.putExtra(Intent.EXTRA_TEXT,"\n\n"+mailBody);
                            // The message/rfc822 type limits the chooser to apps that handle
                            // e-mail.
                            mailIntent.setType("message/rfc822");
                            startActivity(Intent.createChooser(mailIntent, getResources().getText(R.string.te89)));
                        }catch (Exception ex){ex.getStackTrace();}
                    }
                }, 200);
            }
        });
    }
    /**
     * Looks up this package's versionName through PackageManager and stores it in the static
     * appVersion, which is also the return value. A failed lookup leaves the field as it was,
     * which is null on the first call.
     */
    private static String readVersionName(Context con) {
        PackageManager pm = con.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(con.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        }catch (Exception e){e.getStackTrace();}
        return appVersion;
    }

    /**
     * Receives the folder picked from the save-directory row. The folder is saved only after a
     * test file has been written to it and removed, so this path sets save_dir only to a folder
     * that accepted a write. Otherwise a toast reports the failure and the old value stays.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // Any other result, such as the user backing out, leaves everything unchanged.
            if (resultCode == getActivity().RESULT_OK) {
                // The picker returns a URI whose path is used directly as a file-system path.
                String folderPath = data.getData().getPath();
                String checkFileStr=folderPath+ File.separator+"Check.txt";
                // Reset before each attempt, because the field keeps the previous result.
                writeCheckOk=true;
                try {
                    //保存先のディレクトリに書き込めるかチェック
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(checkFileStr));
                    // Writing "check" in UTF-8 shows that the folder can take a new file; any
                    // exception while opening, writing or closing marks the folder unusable.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.append("check");
                    writer.close();
                    out.close();
                } catch (Exception ex) {
                    writeCheckOk=false;
                    ex.getStackTrace();
                }
                // The check file is removed before the path is stored, so the picked folder is
                // left as it was.
                if(writeCheckOk){
                    try { //チェックファイル削除
                        new File(checkFileStr).delete();
                    } catch (Exception ex) {ex.getStackTrace();}
                    //保存先のディレクトリを保存
                    SharedPreferences.Editor edit = prefs.edit();
                    // save_dir is also the folder RecordSourceDialog writes its probe file into.
                    edit.putString("save_dir", folderPath);
                    edit.apply();
                    saveDirText.setText(folderPath);
                }else {
                    //エラー表示
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te700), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Pairs with onCreate: the receiver registered there is removed here. The keep-screen-on flag
     * that playback sets on the activity window is also cleared, in case playback was still
     * running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver=null;
        }catch (Exception ex){ex.getStackTrace();}
        try {
            // The flag lives on the activity's window, so without this it would outlast the
            // fragment.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception ex){ex.getStackTrace();}
    }

    /**
     * Lets the user pick the short_delete_num value. It is saved both by the OK button and in
     * onCancel, so a back press or an outside tap also keeps the picker's value; either path
     * updates the settings summary.
     */
    @SuppressLint("ValidFragment")
    public static class ShortDeleteDialog extends DialogFragment {
        /**
         * Range 5 to 60; the initial value is the stored setting or 10.
         */
        NumberPicker secondsPicker;
        LayoutRipple okButton;
        private SharedPreferences prefs;
        @Override
        public void onCancel(DialogInterface dialog) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("short_delete_num", secondsPicker.getValue());
            edit.apply();
            shortDeleteText.setText((String.valueOf(secondsPicker.getValue()))+getString(R.string.te49));
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Fetched here because onCreateDialog runs before onCancel can, and both use it.
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            // requestFeature has to come before setContentView, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_short_delete);
            // A transparent background lets the layout's own shape show instead of the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            secondsPicker=(NumberPicker)dialog.findViewById(R.id.numberPicker);
            secondsPicker.setMaxValue(60);
            secondsPicker.setMinValue(5);
            // The min and max are set first, so the stored value is applied within the range.
            secondsPicker.setValue(prefs.getInt("short_delete_num",10));

            // Dismissing through OK does not call onCancel, so the value is saved here as well.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("short_delete_num", secondsPicker.getValue());
                    edit.apply();
                    shortDeleteText.setText((String.valueOf(secondsPicker.getValue()))+getString(R.string.te49));
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Same pattern as ShortDeleteDialog, for nisuu_keika_delete_num: the value is saved on OK and
     * on cancel, with a range of 1 to 90 and a default of 1.
     */
    @SuppressLint("ValidFragment")
    public static class ElapsedDeleteDialog extends DialogFragment {
        NumberPicker daysPicker;
        LayoutRipple okButton;
        private SharedPreferences prefs;
        /**
         * A cancel, such as back or an outside tap, still stores the picker's value.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("nisuu_keika_delete_num", daysPicker.getValue());
            edit.apply();
            nisuuDeleteText.setText((String.valueOf(daysPicker.getValue()))+getString(R.string.te48));
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_nissuu_keika_delete);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            daysPicker=(NumberPicker)dialog.findViewById(R.id.numberPicker);
            // 90 is the largest choice. loadRecords turns it into milliseconds with long
            // arithmetic, since 90 days is 7,776,000,000 ms, beyond the int range.
            daysPicker.setMaxValue(90);
            daysPicker.setMinValue(1);
            // The default 1 matches the summary default in initSettingsTab.
            daysPicker.setValue(prefs.getInt("nisuu_keika_delete_num",1));

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("nisuu_keika_delete_num", daysPicker.getValue());
                    edit.apply();
                    nisuuDeleteText.setText((String.valueOf(daysPicker.getValue()))+getString(R.string.te48));
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Radio-style picker for save_format with five rows, for the values 1, 3, 4, 5 and 6. The
     * radios are plain images, so each branch sets all five images itself.
     */
    @SuppressLint("ValidFragment")
    public static class SaveFormatDialog extends DialogFragment {
        ImageView format1Radio,format3Radio,format4Radio,format5Radio,format6Radio;
        MaterialRippleLayout format1Ripple,format3Ripple,format4Ripple,format5Ripple,format6Ripple;
        LayoutRipple okButton;
        private SharedPreferences prefs;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_hozon_format);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            format1Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
            format3Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple3);
            format4Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple4);
            format5Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple5);
            format6Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple6);
            format1Radio=(ImageView)dialog.findViewById(R.id.radio_img1);
            format3Radio=(ImageView)dialog.findViewById(R.id.radio_img3);
            format4Radio=(ImageView)dialog.findViewById(R.id.radio_img4);
            format5Radio=(ImageView)dialog.findViewById(R.id.radio_img5);
            format6Radio=(ImageView)dialog.findViewById(R.id.radio_img6);

            // Marks the stored choice; a value outside the five marks no radio.
            if (prefs.getInt("save_format",1)==1) {format1Radio.setImageResource(R.mipmap.radio_on);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_format",1)==3) {format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_on);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_format",1)==4) {format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_on);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_format",1)==5) {format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_on);format6Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_format",1)==6) {format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_on);}


            // Each row writes its value, updates the settings summary through the static TextView,
            // and closes the dialog after 200 ms, so the new radio state is visible first.
            format1Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    format1Radio.setImageResource(R.mipmap.radio_on);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_format",1);
                    edit.apply();
                    saveFormatText.setText(getString(R.string.te40));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            format3Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_on);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_format",3);
                    edit.apply();
                    saveFormatText.setText(getString(R.string.te42));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            format4Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_on);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_format",4);
                    edit.apply();
                    saveFormatText.setText(getString(R.string.te43));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            format5Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_on);format6Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_format",5);
                    edit.apply();
                    saveFormatText.setText(getString(R.string.te44));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            format6Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    format1Radio.setImageResource(R.mipmap.radio_off);format3Radio.setImageResource(R.mipmap.radio_off);format4Radio.setImageResource(R.mipmap.radio_off);format5Radio.setImageResource(R.mipmap.radio_off);format6Radio.setImageResource(R.mipmap.radio_on);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_format",6);
                    edit.apply();
                    saveFormatText.setText(getString(R.string.te45));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            // OK only closes the dialog; the choice was already saved by the row tap.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Probes which audio sources the device can record from, hides the rows whose probe failed,
     * and saves the chosen row's number to record_source. The probes run as a chain on a worker
     * thread started when the dialog is built, and the rows accept taps meanwhile.
     */
    @SuppressLint("ValidFragment")
    public static class RecordSourceDialog extends DialogFragment {
        LayoutRipple okButton;
        /**
         * Rows 2 to 7 correspond, in order, to the voice-call, microphone, downlink, uplink,
         * communication and recognition probes in showResults, and to record_source values 2 to 7
         * in the click handlers.
         */
        ImageView source2Radio,source3Radio,source4Radio,source5Radio,source6Radio,source7Radio;
        MaterialRippleLayout source2Ripple,source3Ripple,source4Ripple,source5Ripple,source6Ripple,source7Ripple;
        private SharedPreferences prefs;
        ProgressBarCircularIndeterminate progressBar;
        TextView checkText;
        MediaRecorder recorder;
        /**
         * Each probe sets it to the same path in the save directory; showResults deletes it once
         * all probes have run.
         */
        String testFilePath=null;
        /**
         * All start true, and only a failing probe sets one to false; each new dialog object
         * starts with a fresh set.
         */
        boolean voiceCallOk=true,micOk=true,downlinkOk=true,uplinkOk=true,communicationOk=true,recognitionOk=true;

        /**
         * Each probe builds a new MediaRecorder that writes to save_dir/SourceCheck.3gp and tries
         * prepare and start. Any throw marks that source unusable. stop throws when start failed or
         * came just before, and that throw is caught; reset and release run either way, so the
         * next probe finds the microphone free.
         */
        public void testVoiceCallSource(){//通話録音レコード音源をチェック
            try {
                // The probe writes into the current save directory, so a directory that cannot be
                // written to can make every probe fail.
                testFilePath=prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(testFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                voiceCallOk=false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
            }catch (Exception ex){ex.getStackTrace();}
            try {
                recorder.reset();
                recorder.release();
            }catch (Exception ex){ex.getStackTrace();}
            // Each probe calls the next one, so a single call to testVoiceCallSource runs all six
            // in order on the calling thread.
            testMicSource();
        }
        /**
         * Second probe, for MIC; its result sets micOk and gates source3Ripple.
         */
        public void testMicSource(){//通話録音レコード音源をチェック
            try {
                testFilePath=prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(testFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                micOk=false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
            }catch (Exception ex){ex.getStackTrace();}
            try {
                recorder.reset();
                recorder.release();
            }catch (Exception ex){ex.getStackTrace();}
            testDownlinkSource();
        }
        /**
         * Third probe, for VOICE_DOWNLINK; it sets downlinkOk, which gates source4Ripple.
         */
        public void testDownlinkSource(){//通話録音レコード音源をチェック
            try {
                testFilePath=prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(testFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                downlinkOk=false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
            }catch (Exception ex){ex.getStackTrace();}
            try {
                recorder.reset();
                recorder.release();
            }catch (Exception ex){ex.getStackTrace();}
            testUplinkSource();
        }
        /**
         * Fourth probe, for VOICE_UPLINK; it sets uplinkOk, which gates source5Ripple.
         */
        public void testUplinkSource(){//通話録音レコード音源をチェック
            try {
                testFilePath=prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(testFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                uplinkOk=false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
            }catch (Exception ex){ex.getStackTrace();}
            try {
                recorder.reset();
                recorder.release();
            }catch (Exception ex){ex.getStackTrace();}
            testCommunicationSource();
        }
        /**
         * Fifth probe in the chain; at its end it starts the sixth.
         */
        public void testCommunicationSource(){//通話録音レコード音源をチェック
            try {
                testFilePath=prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(testFilePath);
                // Its result sets communicationOk and gates row 6.
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                communicationOk=false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
            }catch (Exception ex){ex.getStackTrace();}
            try {
                recorder.reset();
                recorder.release();
            }catch (Exception ex){ex.getStackTrace();}
            testRecognitionSource();
        }
        /**
         * Last probe, for VOICE_RECOGNITION; it sets recognitionOk, which gates source7Ripple. It
         * ends the chain and starts no further probe.
         */
        public void testRecognitionSource(){//通話録音レコード音源をチェック
            try {
                testFilePath=prefs.getString("save_dir", "test")+"/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(testFilePath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                recognitionOk=false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
            } catch (Exception ex) {ex.getStackTrace();}
            try {
                recorder.reset();
                recorder.release();
            } catch (Exception ex) {ex.getStackTrace();}
        }

        /**
         * Runs the probe chain off the main thread, since each probe prepares and starts a
         * MediaRecorder, then applies the results to the rows on the main thread. As an inner
         * class it reads the dialog's flags and views directly.
         */
        public class SourceCheckTask extends AsyncTask {
            private RecordSourceDialog owner;

            public SourceCheckTask(RecordSourceDialog owner) {
                this.owner = owner;
            }

            @Override
            protected void onPreExecute() {}

            @Override
            protected Object doInBackground(Object[] params) {
                // execute receives the String[] built in onCreateDialog as its varargs array, so
                // this cast holds.
                return runSourceTests((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the main thread, which is where the rows' visibility is
                // changed.
                showResults((String) result);
            }

            /**
             * The argument is not read; the empty string only fills the result type.
             */
            protected String runSourceTests(String... urls) {
                testVoiceCallSource();
                return "";
            }

            protected void showResults(String results) {
                progressBar.setVisibility(View.GONE);
                checkText.setVisibility(View.GONE);
                // Rows are hidden for failed probes below and shown for passed ones afterwards, so
                // each row ends up visible exactly when its probe succeeded, whatever the layout's
                // starting state.
                if (!voiceCallOk){
                    source2Ripple.setVisibility(View.GONE);
                }
                if (!micOk){
                    source3Ripple.setVisibility(View.GONE);
                }
                if (!downlinkOk){
                    source4Ripple.setVisibility(View.GONE);
                }
                if (!uplinkOk){
                    source5Ripple.setVisibility(View.GONE);
                }
                if (!communicationOk){
                    source6Ripple.setVisibility(View.GONE);
                }
                if (!recognitionOk){
                    source7Ripple.setVisibility(View.GONE);
                }
                if (voiceCallOk){
                    source2Ripple.setVisibility(View.VISIBLE);
                }
                if (micOk){
                    source3Ripple.setVisibility(View.VISIBLE);
                }
                if (downlinkOk){
                    source4Ripple.setVisibility(View.VISIBLE);
                }
                if (uplinkOk){
                    source5Ripple.setVisibility(View.VISIBLE);
                }
                if (communicationOk){
                    source6Ripple.setVisibility(View.VISIBLE);
                }
                if (recognitionOk){
                    source7Ripple.setVisibility(View.VISIBLE);
                }
                // All probes used the same path, so one delete removes the probe file.
                try {
                    new File(testFilePath).delete();
                } catch (Exception ex) {ex.getStackTrace();}
            }
        }

        /**
         * Builds the dialog, starts the probes, marks the stored record_source and wires one
         * handler per row. The stored value is read with default 2, so the first row is marked
         * when nothing has been saved yet.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_nyuuryoku_source);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            source2Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple2);
            source3Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple3);
            source4Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple4);
            source5Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple5);
            source6Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple6);
            source7Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple7);
            source2Radio=(ImageView)dialog.findViewById(R.id.radio_img2);
            source3Radio=(ImageView)dialog.findViewById(R.id.radio_img3);
            source4Radio=(ImageView)dialog.findViewById(R.id.radio_img4);
            source5Radio=(ImageView)dialog.findViewById(R.id.radio_img5);
            source6Radio=(ImageView)dialog.findViewById(R.id.radio_img6);
            source7Radio=(ImageView)dialog.findViewById(R.id.radio_img7);
            progressBar=(ProgressBarCircularIndeterminate)dialog.findViewById(R.id.progressBar1);
            checkText=(TextView)dialog.findViewById(R.id.check);

            //音源チェック
            SourceCheckTask sourceCheckTask = new SourceCheckTask(CallListFragment.RecordSourceDialog.this);
            String [] params ={"Test"};
            // Started before the radios and handlers are set up; the results only arrive on the
            // main thread after this method has returned.
            sourceCheckTask.execute(params);

            // Exactly one of the six radios is set for values 2 to 7; other values mark none.
            if (prefs.getInt("record_source",2)==2){source2Radio.setImageResource(R.mipmap.radio_on);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("record_source",2)==3){source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_on);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("record_source",2)==4){source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_on);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("record_source",2)==5){source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_on);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("record_source",2)==6){source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_on);source7Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("record_source",2)==7){source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_on);}

            // Each row saves its number to record_source, shows the matching summary on the
            // settings tab and closes after 200 ms. The summary strings match those
            // initSettingsTab uses for the same value.
            source2Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source2Radio.setImageResource(R.mipmap.radio_on);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("record_source",2);
                    edit.apply();
                    recordSourceText.setText(getString(R.string.te31));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            source3Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_on);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("record_source",3);
                    edit.apply();
                    recordSourceText.setText(getString(R.string.te32));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            source4Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_on);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("record_source",4);
                    edit.apply();
                    recordSourceText.setText(getString(R.string.te33));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            source5Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_on);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("record_source",5);
                    edit.apply();
                    recordSourceText.setText(getString(R.string.te36));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            source6Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_on);source7Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("record_source",6);
                    edit.apply();
                    recordSourceText.setText(getString(R.string.te37));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            source7Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source2Radio.setImageResource(R.mipmap.radio_off);source3Radio.setImageResource(R.mipmap.radio_off);source4Radio.setImageResource(R.mipmap.radio_off);source5Radio.setImageResource(R.mipmap.radio_off);source6Radio.setImageResource(R.mipmap.radio_off);source7Radio.setImageResource(R.mipmap.radio_on);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("record_source",7);
                    edit.apply();
                    recordSourceText.setText(getString(R.string.te38));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            // OK re-reads record_source and writes the summary with the same mapping as
            // initSettingsTab before closing.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a stored value the summary is left alone.
                    if (prefs.contains("record_source")){
                        if (prefs.getInt("record_source",2)==2){recordSourceText.setText(getString(R.string.te31));}
                        if (prefs.getInt("record_source",2)==3){recordSourceText.setText(getString(R.string.te32));}
                        if (prefs.getInt("record_source",2)==4){recordSourceText.setText(getString(R.string.te33));}
                        if (prefs.getInt("record_source",2)==5){recordSourceText.setText(getString(R.string.te36));}
                        if (prefs.getInt("record_source",2)==6){recordSourceText.setText(getString(R.string.te37));}
                        if (prefs.getInt("record_source",2)==7){recordSourceText.setText(getString(R.string.te38));}
                    }
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Picks the save_kensuu count from 10, 25, 50, 100 or 200, default 50; other stored values
     * mark no radio.
     */
    @SuppressLint("ValidFragment")
    public static class SaveCountDialog extends DialogFragment {
        ImageView count10Radio,count25Radio,count50Radio,count100Radio,count200Radio;
        MaterialRippleLayout count10Ripple,count25Ripple,count50Ripple,count100Ripple,count200Ripple;
        LayoutRipple okButton;
        private SharedPreferences prefs;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_save_kensuu);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            count10Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple0);
            count25Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
            count50Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple2);
            count100Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple3);
            count200Ripple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple4);
            count10Radio=(ImageView)dialog.findViewById(R.id.radio_img0);
            count25Radio=(ImageView)dialog.findViewById(R.id.radio_img1);
            count50Radio=(ImageView)dialog.findViewById(R.id.radio_img2);
            count100Radio=(ImageView)dialog.findViewById(R.id.radio_img3);
            count200Radio=(ImageView)dialog.findViewById(R.id.radio_img4);

            // Marks the radio for the stored count.
            if (prefs.getInt("save_kensuu",50)==10) {count10Radio.setImageResource(R.mipmap.radio_on);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_kensuu",50)==25) {count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_on);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_kensuu",50)==50) {count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_on);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_kensuu",50)==100) {count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_on);count200Radio.setImageResource(R.mipmap.radio_off);}
            if (prefs.getInt("save_kensuu",50)==200) {count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_on);}

            // Each row stores its count, sets the summary to that count's string resource and
            // closes after 200 ms.
            count10Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count10Radio.setImageResource(R.mipmap.radio_on);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_kensuu",10);
                    edit.apply();
                    saveCountText.setText(getString(R.string.te51_2));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            count25Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_on);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_kensuu",25);
                    edit.apply();
                    saveCountText.setText(getString(R.string.te52));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            count50Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_on);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_kensuu",50);
                    edit.apply();
                    saveCountText.setText(getString(R.string.te53));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            count100Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_on);count200Radio.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_kensuu",100);
                    edit.apply();
                    saveCountText.setText(getString(R.string.te54));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            count200Ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count10Radio.setImageResource(R.mipmap.radio_off);count25Radio.setImageResource(R.mipmap.radio_off);count50Radio.setImageResource(R.mipmap.radio_off);count100Radio.setImageResource(R.mipmap.radio_off);count200Radio.setImageResource(R.mipmap.radio_on);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("save_kensuu",200);
                    edit.apply();
                    saveCountText.setText(getString(R.string.te55));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {dismiss();}
                    }, 200);
                }
            });
            // OK only closes the dialog; the choice was already saved by the row tap.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Sub-settings of the app lock: the pattern row opens LockSettingActivity, and two switches
     * flip lock_feedback (default false) and lock_show_pattern (default true) in the "call"
     * preferences.
     */
    @SuppressLint("ValidFragment")
    public static class LockDialog extends DialogFragment {
        MaterialRippleLayout patternRipple,feedbackRipple,showPatternRipple;
        ImageView feedbackSwitch,showPatternSwitch;
        LayoutRipple okButton;
        private SharedPreferences prefs;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_lock);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            patternRipple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
            feedbackRipple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple2);
            showPatternRipple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple3);
            feedbackSwitch=(ImageView)dialog.findViewById(R.id.dousa_onoff2);
            showPatternSwitch=(ImageView)dialog.findViewById(R.id.dousa_onoff3);

            // Each key is read twice with the same default, so exactly one image is set for each
            // switch.
            if (prefs.getBoolean("lock_feedback",false)) {feedbackSwitch.setImageResource(R.mipmap.onswitch);}
            if (!prefs.getBoolean("lock_feedback",false)) {feedbackSwitch.setImageResource(R.mipmap.offswitch);}
            if (prefs.getBoolean("lock_show_pattern",true)) {showPatternSwitch.setImageResource(R.mipmap.onswitch);}
            if (!prefs.getBoolean("lock_show_pattern",true)) {showPatternSwitch.setImageResource(R.mipmap.offswitch);}

            // Opens LockSettingActivity after 200 ms so the ripple shows first; this dialog stays
            // open behind it.
            patternRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getContext().getApplicationContext(), LockSettingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    }, 200);
                }
            });
            // Flips lock_feedback and redraws its switch.
            feedbackRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("lock_feedback",false)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("lock_feedback",false);
                        edit.apply();
                        feedbackSwitch.setImageResource(R.mipmap.offswitch);
                    }else {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("lock_feedback",true);
                        edit.apply();
                        feedbackSwitch.setImageResource(R.mipmap.onswitch);
                    }
                }
            });
            // Flips lock_show_pattern, whose default is true.
            showPatternRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("lock_show_pattern",true)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("lock_show_pattern",false);
                        edit.apply();
                        showPatternSwitch.setImageResource(R.mipmap.offswitch);
                    }else {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("lock_show_pattern",true);
                        edit.apply();
                        showPatternSwitch.setImageResource(R.mipmap.onswitch);
                    }
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Cloud settings: a Wi-Fi-only upload switch stored as wifi_tyuu_nomi_upload, and a link
     * switch backed by the Dropbox OAuth2 token saved under access-token. Linking leaves the app
     * for the sign-in screen, and the token is picked up in onResume when the dialog comes back.
     */
    @SuppressLint("ValidFragment")
    public static class CloudDialog extends DialogFragment {
        MaterialRippleLayout wifiOnlyRipple,cloudLinkRipple;
        ImageView wifiOnlySwitch,cloudLinkSwitch;
        /**
         * 1 means a link was started, so the next onResume (after the auth screen) checks for a
         * token. The Wi-Fi tap and an unlink reset it to 0.
         */
        int oauthPending=0;
        private SharedPreferences prefs;

        /**
         * onResume also runs on the first show, but onCreateDialog has already set the flag to 0
         * by then, so the token check happens only after a link tap.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (oauthPending==1){
                refreshCloudLinkSwitch();
            }
        }
        /**
         * Reads the token from a finished sign-in. A token is saved and the switch shown on; no
         * token, as after a cancelled sign-in, turns the switch back off.
         */
        public void refreshCloudLinkSwitch(){
            // getOAuth2Token returns null when no sign-in result is waiting.
            String accessToken = Auth.getOAuth2Token();
            if (accessToken!=null){
                // Stored under access-token, the key that onCreateDialog and the link handler test
                // with contains.
                prefs.edit().putString("access-token", accessToken).apply();
                cloudLinkSwitch.setImageResource(R.mipmap.onswitch);
            }else {
                cloudLinkSwitch.setImageResource(R.mipmap.offswitch);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_cloud);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            wifiOnlyRipple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple10);
            cloudLinkRipple =(MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
            wifiOnlySwitch=(ImageView)dialog.findViewById(R.id.dousa_onoff10);
            cloudLinkSwitch=(ImageView)dialog.findViewById(R.id.dousa_onoff1);
            // Reset each time the dialog is built, so an earlier pending state does not carry
            // over.
            oauthPending=0;

            // Only the presence of the key is tested to draw the link switch.
            if (!prefs.contains("access-token")){cloudLinkSwitch.setImageResource(R.mipmap.offswitch);}
            if (prefs.contains("access-token")){cloudLinkSwitch.setImageResource(R.mipmap.onswitch);}
            if (prefs.getBoolean("wifi_tyuu_nomi_upload",false)){wifiOnlySwitch.setImageResource(R.mipmap.onswitch);}
            if (!prefs.getBoolean("wifi_tyuu_nomi_upload",false)){wifiOnlySwitch.setImageResource(R.mipmap.offswitch);}
            // Flips wifi_tyuu_nomi_upload. Clearing oauthPending means a later resume does not
            // re-check the token.
            wifiOnlyRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    oauthPending=0;
                    if (prefs.getBoolean("wifi_tyuu_nomi_upload",false)){
                        wifiOnlySwitch.setImageResource(R.mipmap.offswitch);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("wifi_tyuu_nomi_upload",false);
                        edit.apply();
                    }else {
                        wifiOnlySwitch.setImageResource(R.mipmap.onswitch);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("wifi_tyuu_nomi_upload",true);
                        edit.apply();
                    }
                }
            });
            cloudLinkRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the delay, so the resume that follows the sign-in screen checks
                    // for a token.
                    oauthPending=1;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // With no stored token, the switch is shown on and sign-in starts with
                            // the app key from resources. With a stored token, unlinking removes
                            // it and shows the switch off, with no check on the next resume.
                            if (!prefs.contains("access-token")){
                                cloudLinkSwitch.setImageResource(R.mipmap.onswitch);
                                Auth.startOAuth2Authentication(getActivity().getApplicationContext(), getString(R.string.APP_KEY));
                            }else {
                                cloudLinkSwitch.setImageResource(R.mipmap.offswitch);
                                oauthPending=0;
                                prefs.edit().remove("access-token").apply();
                            }
                        }
                    }, 200);
                }
            });
            return dialog;
        }
    }


    /**
     * Informational dialog shown when the external player is switched on; its close text only
     * dismisses it.
     */
    @SuppressLint("ValidFragment")
    public static class NoticeDialog extends DialogFragment {
        TextView closeText;
        private SharedPreferences prefs;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_30);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            closeText = (TextView) dialog.findViewById(R.id.dialog_button2);

            closeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }


    /**
     * Bottom-sheet player for the record in the static snapshot. It shows the record's details,
     * plays the file with MediaPlayer or hands it to another app, and runs a 50 ms timer that
     * moves the progress bar and the time label. It also offers share, dial, exclude, protect and
     * delete actions, each of which cancels the sheet afterwards. onCancel handles cleanup: it
     * stops playback, releases the player, restores a temporarily changed volume and clears
     * keep-screen-on.
     */
    @SuppressLint("ValidFragment")
    public static class PlayerDialog extends DialogFragment {
        /**
         * Root of the sheet, slid in from the bottom in onActivityCreated.
         */
        LinearLayout dialogLayout;
        RelativeLayout playerLayout;
        LinearLayout profileLayout;
        CircleImageView photo;
        TextView statusText,nameText, contactNameText, numberText, callTimeText, durationText,sizeText,totalTimeText;
        /**
         * pauseButton, reverseButton and nextButton act on player only once it exists; until then
         * their calls throw and are caught.
         */
        ImageView directionIcon, protectedIcon,playIcon,pauseButton,reverseButton,nextButton;
        MaterialRippleLayout playRipple, shareRipple, dialRipple, saveRipple, deleteRipple,protectRipple;
        /**
         * Set when the exclusion table already holds this contact's name, so the save button does
         * not add it twice.
         */
        boolean alreadySaved = false;
        /**
         * True from a play tap until the next play tap or onCancel; the same button toggles
         * between starting and stopping.
         */
        boolean playing=false;
        /**
         * Created 400 ms after a play tap; released and set to null on stop and in onCancel.
         */
        private MediaPlayer player;
        /**
         * seekStep is the recording length in 50 ms steps and the progress bar's maximum, and
         * currentStep is the position in the same units. Example: a length of 90,000 ms gives
         * seekStep 1800, and a position of 45,000 ms gives currentStep 900, halfway along the bar.
         * positionSeconds, hours, minutes and seconds hold the split-up position for the label.
         */
        int seekStep=0,currentStep=0,positionSeconds=0,hours=0,minutes=0,seconds=0;
        String positionLabel=null;
        /**
         * paused mirrors the pause button. seeking is true while the user drags the progress bar,
         * so the timer leaves the thumb alone. volumeRestored is false only between a temporary
         * volume change and its reversal.
         */
        boolean paused=false,seeking=false,volumeRestored=true;
        AudioManager audioManager;
        SeekBar progressSeekBar,volumeSeekBar;
        /**
         * Created on the main thread at play time, so the timer thread can post UI updates through
         * it.
         */
        Handler handler;
        TextView positionText;
        private SharedPreferences prefs;
        /**
         * Last music-stream volume set through the volume bar; the timer compares the actual
         * stream volume with it.
         */
        int currentVolume=0;

        /**
         * Sizes the window once the dialog exists: full screen width, content height, anchored to
         * the bottom.
         */
        @Override
        public void onActivityCreated(Bundle state) {
            super.onActivityCreated(state);
            Dialog dialog = getDialog();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);

            // The slide-in runs 10 ms later, after the window attributes have been applied; a
            // failed animation is ignored.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        YoYo.with(Techniques.SlideInUp).duration(300L).playOn(dialogLayout);
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            }, 10);
        }

        /**
         * Builds the sheet from the static snapshot and wires every button. The Dialog is also
         * stored in the static playerDialog, so onStop and the close receiver can cancel it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            playerDialog = new Dialog(getActivity());
            playerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            playerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            playerDialog.setContentView(R.layout.dialog_bottom);
            playerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialogLayout=(LinearLayout)playerDialog.findViewById(R.id.dialog_zentai);
            playerLayout=(RelativeLayout)playerDialog.findViewById(R.id.jyoubu_player);
            profileLayout=(LinearLayout)playerDialog.findViewById(R.id.jyoubu_profile);
            nameText = (TextView) playerDialog.findViewById(R.id.header_textview);
            photo = (CircleImageView) playerDialog.findViewById(R.id.image);
            contactNameText = (TextView) playerDialog.findViewById(R.id.text10);
            numberText = (TextView) playerDialog.findViewById(R.id.text11);
            callTimeText = (TextView) playerDialog.findViewById(R.id.text13);
            durationText = (TextView) playerDialog.findViewById(R.id.text14);
            sizeText = (TextView) playerDialog.findViewById(R.id.text15);
            directionIcon = (ImageView) playerDialog.findViewById(R.id.call_img);
            pauseButton = (ImageView) playerDialog.findViewById(R.id.pause);
            reverseButton = (ImageView) playerDialog.findViewById(R.id.reverse);
            nextButton = (ImageView) playerDialog.findViewById(R.id.next);
            protectedIcon = (ImageView) playerDialog.findViewById(R.id.hogo_img);
            progressSeekBar=(SeekBar)playerDialog.findViewById(R.id.seekbar);
            volumeSeekBar=(SeekBar)playerDialog.findViewById(R.id.seekbar2);
            playRipple = (MaterialRippleLayout) playerDialog.findViewById(R.id.ripple1);
            shareRipple = (MaterialRippleLayout) playerDialog.findViewById(R.id.ripple2);
            dialRipple = (MaterialRippleLayout) playerDialog.findViewById(R.id.ripple3);
            saveRipple = (MaterialRippleLayout) playerDialog.findViewById(R.id.ripple4);
            deleteRipple = (MaterialRippleLayout) playerDialog.findViewById(R.id.ripple5);
            protectRipple = (MaterialRippleLayout) playerDialog.findViewById(R.id.ripple6);
            statusText=(TextView)playerDialog.findViewById(R.id.text1);
            playIcon = (ImageView) playerDialog.findViewById(R.id.img1);
            positionText=(TextView)playerDialog.findViewById(R.id.saisei_position_text0);
            totalTimeText=(TextView)playerDialog.findViewById(R.id.saisei_position_text);

            //その他情報表示
            nameText.setText(recordTitle);
            contactNameText.setText(contactName);
            numberText.setText(phoneNumber);
            callTimeText.setText(callTime);
            // This class has its own durationText and sizeText views, so the outer class's static
            // strings are reached through the class name.
            durationText.setText(CallListFragment.durationText);
            sizeText.setText(CallListFragment.sizeText);
            // The direction icon follows outgoing, which the row tap set from the record's
            // direction.
            if (!outgoing) {directionIcon.setImageResource(R.mipmap.incoming);}
            if (outgoing) {directionIcon.setImageResource(R.mipmap.outgoing);}
            // Without a photo, the layout's default image stays.
            if (contactPhoto != null) {photo.setImageBitmap(contactPhoto);}
            // INVISIBLE keeps the icon's space in the layout.
            if (protectedFlag == 0) {protectedIcon.setVisibility(View.INVISIBLE);}
            if (protectedFlag == 1) {protectedIcon.setVisibility(View.VISIBLE);}

            // Every new sheet starts unpaused.
            paused=false;

            //一時停止・再生

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Toggles between pause and resume, with the pause2 icon shown while
                        // paused. Before the player exists the call throws, and the pulse
                        // animation is skipped along with it.
                        if (!paused){
                            paused=true;
                            player.pause();
                            pauseButton.setImageResource(R.mipmap.pause2);
                        }else {
                            paused=false;
                            player.start();
                            pauseButton.setImageResource(R.mipmap.pause);

                        }
                        YoYo.with(Techniques.Pulse).duration(200L).playOn(pauseButton);
                    }catch (Exception ex){ex.getStackTrace();}
                }
            });

            //巻き戻し
            reverseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Rewinding keeps the paused state: playback restarts only when it was not
                        // paused.
                        player.seekTo(0);
                        if (!paused){
                            player.start();
                        }
                        YoYo.with(Techniques.Pulse).duration(200L).playOn(reverseButton);
                    }catch (Exception ex){ex.getStackTrace();}
                }
            });

            //早送り

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        YoYo.with(Techniques.Pulse).duration(200L).playOn(nextButton);
                    }catch (Exception ex){ex.getStackTrace();}
                    try{
                        // Jumps to the end. seekStep × 50 is the length from getAudioDuration
                        // rounded down to a multiple of 50; for example, 123,456 gives 2469 steps
                        // and a seek to 123,450.
                        player.seekTo(seekStep*50);
                    }catch (Exception ex){ex.getStackTrace();}
                }
            });

            //シークバー(再生時間）

            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking=true;
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try{
                        // Progress is in 50 ms steps, so multiplying by 50 gives the position in
                        // milliseconds; playback resumes only when it was not paused.
                        player.seekTo(seekBar.getProgress()*50);
                        if (!paused) {
                            player.start();
                        }
                    }catch (Exception ex){ex.getStackTrace();}
                    // The timer keeps skipping updates for another 100 ms after release, so it
                    // does not draw a position from before the seek took effect.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            seeking=false;
                        }
                    }, 100);
                }
            });

            //シークバー(システム音量）
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // The bar starts at the current music-stream volume, with the stream's maximum as its
            // range.
            currentVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setMax(maxVolume);
            volumeSeekBar.setProgress(currentVolume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every change, whether from the user or from setProgress in the timer, is
                    // applied to the music stream at once; flags 0 means no system volume UI
                    // appears.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress, 0);
                    currentVolume=progress;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            //再生
            playRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With gaibu_player on, the file goes to another app through a chooser, and
                    // none of the internal playback state is touched.
                    if (prefs.getBoolean("gaibu_player",false)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file is passed as a file URI with the generic audio type.
                            intent.setDataAndType(Uri.fromFile(new File(recordPath)),"audio/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(Intent.createChooser(intent, getResources().getText(R.string.te3)));
                        } catch (Exception ex) {ex.getStackTrace();}
                    } else {
                        // The same tap starts playback when stopped and stops it when playing.
                        if (!playing) {
                            playing = true;
                            pauseButton.setImageResource(R.mipmap.pause);
                            try {
                                //レコードファイルの時間取得
                                File file = new File(recordPath);
                                // Length of the recording from RecordingService.getAudioDuration;
                                // on failure seekStep keeps its previous value.
                                seekStep = RecordingService.getAudioDuration(file);
                                // Converted to 50 ms steps, the unit shared by the progress bar,
                                // the timer and the seeks.
                                seekStep = seekStep / 50;
                            } catch (Exception ex) {ex.getStackTrace();}

                            // The total shown is the record's stored duration text, not the
                            // measured length.
                            totalTimeText.setText(" / " + CallListFragment.durationText);
                            progressSeekBar.setMax(seekStep);
                            //プレイヤーのレイアウトを表示
                            playerLayout.setVisibility(View.VISIBLE);

                            // The player panel slides in from the right while the profile panel
                            // slides out to the left; the stop path plays the reverse.
                            YoYo.with(Techniques.SlideInRight).duration(300L).playOn(playerLayout);
                            YoYo.with(Techniques.SlideOutLeft).duration(300L).playOn(profileLayout);
                            statusText.setText(getString(R.string.te8));
                            playIcon.setImageResource(R.mipmap.stop);

                            // The player is created 400 ms after the tap, once the slide
                            // animations have run.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Stopped or closed meanwhile, or a player already started by
                                    // an earlier tap: nothing to start.
                                    if (!playing || player != null) return;

                                    // With volume_auto_change on, the current level is saved to
                                    // volume_changemae_int before the chosen level is applied, so
                                    // the stop path and onCancel can put it back; volumeRestored =
                                    // false marks that a restore is due.
                                    if (prefs.getBoolean("volume_auto_change",false)) {
                                        //音量を設定から取得し一時的に変更（設定有効でなければ無視）
                                        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                                        int volumeMae= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        SharedPreferences.Editor e=prefs.edit();
                                        e.putInt("volume_changemae_int",volumeMae);
                                        e.apply();
                                        // The level chosen in VolumeDialog, default 10, is applied
                                        // without system UI.
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,prefs.getInt("volume_auto_change_int",10), 0);
                                        volumeRestored=false;
                                    }

                                    //再生
                                    try {
                                        // Plays recordPath from the start; failures are caught and
                                        // the sheet stays in its playing state until the next tap.
                                        player = new MediaPlayer();
                                        player.setDataSource(recordPath);
                                        player.prepare();
                                        player.start();
                                        // Keeps the screen on while playback runs; the flag is
                                        // cleared on stop, in onCancel and in onDestroy.
                                        try {getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        }catch (Exception ex) {ex.getStackTrace();}
                                    } catch (Exception ex) {ex.getStackTrace();}
                                }
                            }, 400);

                            //シークバーや位置テキストの位置を更新するためのループ処理を作成・起動

                            try{
                                // The bar restarts at 0 for each playback.
                                currentStep=0;
                                // Bound to the main thread, so Runnables posted from the timer
                                // thread run on the UI thread.
                                handler= new Handler();
                                positionTimer = new Timer();
                                // Runs every 50 ms on the timer thread and only posts to the
                                // handler, because views may only be changed on the main thread.
                                TimerTask task=new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    // When volume_change_recieve_tyuu is true, the
                                                    // volume bar is synced to the actual stream volume,
                                                    // and the key is set back to false 100 ms later.
                                                    if (prefs.getBoolean("volume_change_recieve_tyuu",false)) {
                                                        int volume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                        if (currentVolume!=volume){volumeSeekBar.setProgress(volume);}
                                                        new Handler().postDelayed(new Runnable() {
                                                            public void run() {
                                                                SharedPreferences.Editor e=prefs.edit();
                                                                e.putBoolean("volume_change_recieve_tyuu",false);
                                                                e.apply();
                                                            }
                                                        }, 100);
                                                    }
                                                // While the user drags, neither the bar nor the
                                                // label is updated.
                                                if (!seeking){
                                                    // Until the player exists this throws, and the outer
                                                    // catch skips the whole tick.
                                                    currentStep=player.getCurrentPosition()/50;
                                                    progressSeekBar.setProgress(currentStep);
                                                    try{
                                                        // Whole seconds of the position, formatted as
                                                        // HH:MM:SS with each part padded to two digits.
                                                        positionSeconds=player.getCurrentPosition()/1000;
                                                        if (positionSeconds<60){
                                                            // Under a minute only the seconds change: 7 s gives
                                                            // "00:00:07" and 42 s gives "00:00:42".
                                                            if (positionSeconds<10){positionLabel="00:00:0"+positionSeconds;}
                                                            if (positionSeconds>=10){positionLabel="00:00:"+positionSeconds;}
                                                        }else if (positionSeconds>=60&&positionSeconds<3600){
                                                            minutes=positionSeconds/60;
                                                            seconds=positionSeconds%60;
                                                            if (minutes<10&&seconds<10){positionLabel="00:0"+minutes+":0"+seconds;}
                                                            if (minutes<10&&seconds>=10){positionLabel="00:0"+minutes+":"+ seconds;}
                                                            if (minutes>=10&&seconds<10){positionLabel="00:"+minutes+":0"+seconds;}
                                                            if (minutes>=10&&seconds>=10){positionLabel="00:"+minutes+":"+seconds;}
                                                        }else if (positionSeconds>=3600){
                                                            // From one hour on: 3725 s gives hours 1, minutes 2
                                                            // and seconds 5, so the label is "01:02:05".
                                                            hours=positionSeconds/3600;
                                                            minutes=(positionSeconds%3600)/60;
                                                            seconds=(positionSeconds%3600)%60;
                                                            // Hours under 10 get a leading zero; from 10 hours
                                                            // on they are printed as they are, so 36061 s gives
                                                            // "10:01:01".
                                                            if (hours<10){
                                                                if (minutes<10&&seconds<10){positionLabel="0"+hours+":0"+minutes+":0"+seconds;}
                                                                if (minutes<10&&seconds>=10){positionLabel="0"+hours+":0"+minutes+":"+seconds;}
                                                                if (minutes>=10&&seconds<10){positionLabel="0"+hours+":"+minutes+":0"+seconds;}
                                                                if (minutes>=10&&seconds>=10){positionLabel="0"+hours+":"+minutes+":"+seconds;}
                                                            }else if (hours>=10){
                                                                if (minutes<10&&seconds<10){positionLabel=hours+":0"+minutes+":0"+seconds;}
                                                                if (minutes<10&&seconds>=10){positionLabel=hours+":0"+minutes+":"+seconds;}
                                                                if (minutes>=10&&seconds<10){positionLabel=hours+":"+minutes+":0"+seconds;}
                                                                if (minutes>=10&&seconds>=10){positionLabel=hours+":"+minutes+":"+seconds;}
                                                            }
                                                        }
                                                    }
                                                        catch (Exception ex){positionLabel="00:00:00";ex.getStackTrace();}
                                                    // A formatting failure sets "00:00:00" in the catch
                                                    // above, so the label is written on every tick that
                                                    // gets this far.
                                                    positionText.setText(positionLabel);
                                                }
                                                }catch (Exception ex){ex.getStackTrace();}
                                            }
                                        });
                                    }
                                };
                                // First run at once, then every 50 ms, one tick per progress step.
                                positionTimer.schedule(task, 0, 50);
                            }catch (Exception ex){ex.getStackTrace();}

                        } else {
                            // Stop path: reset the bar and texts, stop the timer and player,
                            // restore the volume and slide the profile back.
                            playing = false;
                            progressSeekBar.setProgress(0);
                            try {
                                // Lets the screen turn off again once playback stops.
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }catch (Exception ex){ex.getStackTrace();}
                            statusText.setText(getString(R.string.te3));
                            playIcon.setImageResource(R.mipmap.play);
                            try {
                                // The timer is stopped and cleared, so the next start creates a
                                // new one.
                                if (positionTimer != null) {
                                    positionTimer.cancel();
                                    positionTimer = null;
                                }
                                // stop, reset and release free the player in that order; null lets
                                // the next delayed start create a new one.
                                if (player != null) {
                                    player.stop();
                                    player.reset();
                                    player.release();
                                    player = null;
                                }
                            } catch (Exception ex) {ex.getStackTrace();}
                            // Restores the level saved at start only when it was changed and the
                            // setting is still on; the volume bar follows.
                            if (!volumeRestored&&prefs.getBoolean("volume_auto_change",false)) {
                                //録音機音量から一時変更前のレベルに戻す
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,prefs.getInt("volume_changemae_int",10), 0);
                                volumeSeekBar.setProgress(prefs.getInt("volume_changemae_int",10));
                                volumeRestored=true;
                            }
                            YoYo.with(Techniques.SlideInLeft).duration(300L).playOn(profileLayout);
                            YoYo.with(Techniques.SlideOutRight).duration(300L).playOn(playerLayout);
                        }
                    }
                }
            });

            //共有
            shareRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the recording file with text naming the record, call time, direction,
                    // contact and number. Any failure is ignored, and the sheet still closes.
                    try {
                        File audiofile = new File(recordPath);
                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                        builder.setChooserTitle(getResources().getText(R.string.te4));
                        // The direction label is te9 when outgoing is false and te10 when it is
                        // true.
                        if (!outgoing) {builder.setText(recordTitle + " " + callTime + " (" + getResources().getText(R.string.te9) + ")\n" + contactName + "\n" + phoneNumber);
                        } else {
                            builder.setText(recordTitle + " " + callTime + " (" + getResources().getText(R.string.te10) + ")\n" + contactName + "\n" + phoneNumber);
                        }
                        builder.setType("audio/*");
                        // The file is attached as a stream with the generic audio type.
                        builder.setStream(Uri.fromFile(audiofile));
                        builder.startChooser();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    try {
                        // Closing runs onCancel, which stops any playback.
                        playerDialog.cancel();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });


            //ダイアルに発信
            dialRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the dialler with the number filled in after 200 ms; ACTION_DIAL does
                    // not place the call itself.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Uri uri = Uri.parse("tel:" + phoneNumber);
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(intent);
                            // Cancelled after the dialler starts, which also stops playback
                            // through onCancel.
                            playerDialog.cancel();
                        }
                    }, 200);
                }
            });

            //除外リストへ登録
            saveRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the record's contact name and number to the ExclusionDbHelper table
                    // unless a row with the same name already exists, then closes the sheet.
                    try {
                        callLogDb = new ExclusionDbHelper(getActivity().getApplicationContext());
                        sqlDatabase = callLogDb.getReadableDatabase();
                        alreadySaved = false;
                        // Newest rows first; rows are scanned until a match is found.
                        Cursor cursor = sqlDatabase.query("mytable", new String[]{"_id", "data1", "data2", "data3"}, null, null, null, null, "_id DESC");
                        if (cursor.moveToFirst()) {
                            for (int i = 0; i < cursor.getCount(); i++) {
                                // Duplicates are judged by data1, the contact name, not by the
                                // number.
                                if (cursor.getString(cursor.getColumnIndex("data1")).equals(contactName)) {
                                    alreadySaved = true;
                                    break;
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                        if (!alreadySaved) {
                            sqlDatabase = callLogDb.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("data1", contactName);
                            values.put("data2", phoneNumber);
                            // data3 is stored as "1" for rows added here.
                            values.put("data3", "1");
                            sqlDatabase.insert("mytable", null, values);
                            sqlDatabase.close();
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te64), Toast.LENGTH_LONG).show();
                            // Bumps the count in memory instead of re-querying; onResume recounts
                            // from the table.
                            totalRecordCount = totalRecordCount + 1;
                            recordCountText.setText(String.valueOf(totalRecordCount));
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te65), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    try {
                        playerDialog.cancel();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });

            //保護
            protectRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After 200 ms, writes the flipped protection flag to the recordings table for
                    // every row whose data3 equals recordKey, then swaps the item in the list. The
                    // day-based deletion in loadRecords skips protected rows.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                // A new helper and writable handle, closed in each branch right
                                // after the update.
                                sqlDatabase = new RecordDbHelper(getActivity().getApplicationContext()).getWritableDatabase();
                                String searchString = recordKey;

                                // 0 becomes '1', and any other value becomes '0'.
                                if (protectedFlag == 0) {
                                    String protectQuery = "update mytable set data12='1' where(data3=?);";
                                    sqlDatabase.execSQL(protectQuery, new Object[]{searchString});
                                    sqlDatabase.close();
                                }else {
                                    String protectQuery = "update mytable set data12='0' where(data3=?);";
                                    sqlDatabase.execSQL(protectQuery, new Object[]{searchString});
                                    sqlDatabase.close();
                                }
                                //保護状態を反転
                                toggleProtectedRecord();

                            }catch (Exception ex){
                                ex.getStackTrace();
                            }
                            // The sheet closes even when the update failed; the next tap on the
                            // row reads the new flag from the list item.
                            playerDialog.cancel();

                        }
                    }, 200);
                }
            });

            //削除
            deleteRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // DeleteDialog reads recordKey and recordPath from the statics, which
                        // still describe this record after the sheet is cancelled.
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    try {
                        playerDialog.cancel();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
            return playerDialog;
        }

        /**
         * Runs for every cancel: back press, outside tap, and the cancel calls from the action
         * buttons, onStop and the close receiver.
         */
        @Override
        public void onCancel(DialogInterface dialog) {

            //一時的に変更した録音機の音量を戻す（自動変更が有効な場合）

            if (!volumeRestored&&prefs.getBoolean("volume_auto_change",false)) {
                // Restores the pre-playback level while a temporary change is still in effect.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,prefs.getInt("volume_changemae_int",10), 0);
                volumeRestored=true;
            }

            //プレイヤー停止

            try{
                // Timer and player are released here only while playing is true.
                if (playing) {
                    playing = false;
                    if (positionTimer != null) {
                        positionTimer.cancel();
                        positionTimer = null;
                    }
                    if (player != null) {
                        player.stop();
                        player.reset();
                        player.release();
                        player = null;
                    }
                }
            }catch (Exception ex){ex.getStackTrace();}

            //画面時自動オフ解除
            try {getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }catch (Exception ex){ex.getStackTrace();}
        }

    }

    /**
     * Confirms deletion of the selected record. Delete removes the table rows keyed by recordKey,
     * the matching list item and the file at recordPath, then closes; cancel only closes.
     */
    @SuppressLint("ValidFragment")
    public static class DeleteDialog extends DialogFragment {
        TextView cancelText, deleteText;
        private SharedPreferences prefs;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_delete);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            cancelText = (TextView) dialog.findViewById(R.id.dialog_button1);
            deleteText = (TextView) dialog.findViewById(R.id.dialog_button2);

            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Assigns the outer class's static handle, which is closed right after the
                        // delete.
                        CallListFragment.sqlDatabase = new RecordDbHelper(getActivity().getApplicationContext()).getWritableDatabase();
                        String searchString = recordKey;
                        String deleteQuery = "delete from mytable where(data3=?);";
                        CallListFragment.sqlDatabase.execSQL(deleteQuery, new Object[]{searchString});
                        sqlDatabase.close();
                        // Removes the item from the list on the recordings tab and shows the empty
                        // placeholder when none remain.
                        removeCurrentRecord();
                        try {
                            // The file is deleted last; a failure here still lets the dialog
                            // close.
                            new File(recordPath).delete();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                        // Reached only when the database part succeeded; otherwise the dialog
                        // stays open.
                        dismiss();
                    }catch (Exception ex){ex.getStackTrace();}
                }
            });
            return dialog;
        }
    }
    /**
     * Picks the level the player applies while volume_auto_change is on, saving each change at
     * once to volume_auto_change_int.
     */
    @SuppressLint("ValidFragment")
    public static class VolumeDialog extends DialogFragment {
        AudioManager audioManager;
        SeekBar volumeSeekBar;
        TextView volumeText;
        LayoutRipple okButton;
        private SharedPreferences prefs;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_saisei_volume);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            okButton = (LayoutRipple)dialog.findViewById(R.id.button1);
            okButton.setRippleSpeed(120);
            volumeSeekBar=(SeekBar)dialog.findViewById(R.id.seekbar);
            volumeText=(TextView)dialog.findViewById(R.id.volume_text);

            volumeText.setText(String.valueOf(prefs.getInt("volume_auto_change_int",10)));
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // The bar ranges from 0 to the music stream's maximum on this device.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setMax(maxVolume);
            // The listener is attached after this call, so opening the dialog saves nothing.
            volumeSeekBar.setProgress(prefs.getInt("volume_auto_change_int",10));
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeText.setText(String.valueOf(progress));
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("volume_auto_change_int",progress);
                    edit.apply();
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Adapter for the recordings list with sticky date headers. As an inner class, its row click
     * handler reaches the fragment's clickLocked and getActivity.
     */
    public class RecordListAdapter extends ArrayAdapter<RecordInfo> implements StickyListHeadersAdapter {
        /**
         * Last header id computed; each call overwrites it.
         */
        long headerId = 0;
        private SharedPreferences prefs = null;
        LayoutInflater inflater = null;
        /**
         * The context passed in, which is the application context in loadRecords.
         */
        Context con;
        /**
         * Caches the header's title view in the header row's tag.
         */
        public class HeaderViewHolder {
            TextView titleText;
            public HeaderViewHolder(View view) {titleText = (TextView) view.findViewById(R.id.header_textview);}
        }
        /**
         * Caches a record row's views in its tag, so recycled rows skip the findViewById calls.
         */
        public class RecordViewHolder {
            CircleImageView photo; TextView nameText,numberText,timeText,durationText,sizeText;
            ImageView directionIcon,protectedIcon; MaterialRippleLayout menuRipple;
            public RecordViewHolder(View view) {
                protectedIcon = (ImageView)view.findViewById(R.id.hogo_img);
                photo = (CircleImageView) view.findViewById(R.id.image);
                nameText = (TextView) view.findViewById(R.id.text10);
                numberText = (TextView) view.findViewById(R.id.text11);
                directionIcon = (ImageView) view.findViewById(R.id.call_img);
                timeText = (TextView) view.findViewById(R.id.text13);
                durationText = (TextView) view.findViewById(R.id.text14);
                sizeText=(TextView)view.findViewById(R.id.text15);
                menuRipple =(MaterialRippleLayout)view.findViewById(R.id.set);
            }
        }
        /**
         * Resource id 0 is passed because getView inflates its own layout rather than leaving that
         * to ArrayAdapter.
         */
        public RecordListAdapter(Context context, List<RecordInfo> lists) {
            super(context, 0, lists);
            con=context;
            prefs = con.getSharedPreferences("call", Context.MODE_MULTI_PROCESS);
            try {
                // The inflater comes from the context passed in.
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {e.getStackTrace();}
        }
        /**
         * Each header shows the date text of the item at the given position.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            // A recycled header already carries its holder in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sticky_header_row, null);
                holder = new HeaderViewHolder(convertView);
                convertView.setTag(holder);
            } else {holder = (HeaderViewHolder) convertView.getTag();}
            String year = getHeaderTitle(position);
            holder.titleText.setText(year);
            return convertView;
        }
        /**
         * Rows whose data8 values parse to the same number share one sticky header. Consecutive
         * rows with equal ids form one group, and the list is ordered newest first.
         */
        @Override
        public long getHeaderId(int position) {
            // data8 has to parse as an int; for example, "20" gives the header id 20.
            headerId=Integer.parseInt(getHeaderKey(position));
            return headerId;
        }
        /**
         * The header text is the record's display date, built in loadRecords according to the
         * locale.
         */
        public String getHeaderTitle(int position) {
            return getItem(position).date;
        }
        public String getHeaderKey(int position) {
            return getItem(position).headerId;
        }
        /**
         * Binds one record row. A recycled row reuses its holder, and every field and the click
         * listener are set again, so nothing from the previous record remains.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_layout2, parent, false);
                holder = new RecordViewHolder(convertView);
                convertView.setTag(holder);
            } else {holder = (RecordViewHolder) convertView.getTag();}
            final RecordInfo info = getItem(position);

            // Rows without a contact photo get the bundled picture image.
            if (info.photo!=null) {holder.photo.setImageBitmap(info.photo);}else{
                holder.photo.setImageResource(R.mipmap.picture);
            }
            holder.nameText.setText(info.name);
            holder.numberText.setText(info.number);
            // direction 0 shows the incoming image and 1 the outgoing image.
            if (info.direction==0){holder.directionIcon.setImageResource(R.mipmap.incoming);}
            if (info.direction==1){holder.directionIcon.setImageResource(R.mipmap.outgoing);}
            // INVISIBLE keeps the icon's space, so row heights do not change.
            if (info.protectedFlag==0){holder.protectedIcon.setVisibility(View.INVISIBLE);}
            if (info.protectedFlag==1){holder.protectedIcon.setVisibility(View.VISIBLE);}
            holder.timeText.setText(info.callTime);
            holder.durationText.setText(info.duration);
            holder.sizeText.setText(info.size);

            //録音レコード選択🎵
            holder.menuRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored for 500 ms after one has been accepted, so a quick double
                    // tap opens a single player.
                    if (!clickLocked) {
                        clickLocked = true;
                        try {
                            // Cleared first, so a record without a photo does not show the
                            // previous record's photo.
                            contactPhoto = null;
                        }catch (Exception ex){ex.getStackTrace();}
                        if (info.photo != null) {
                            contactPhoto = info.photo;
                        }
                        // Every static that the player and the delete dialog read is filled before
                        // the dialog is shown.
                        recordTitle = info.date;
                        recordPath = info.path;
                        recordKey = info.key;
                        contactName = info.name;
                        phoneNumber = info.number;
                        callTime = info.callTime;
                        durationText = info.duration;
                        sizeText = info.size;
                        // Copied so the player shows the right icon and the protect button writes
                        // the other value.
                        protectedFlag = info.protectedFlag;
                        // outgoing is assigned only for directions 0 and 1.
                        if (info.direction == 0) {
                            outgoing = false;
                        }
                        if (info.direction == 1) {
                            outgoing = true;
                        }
                        try {
                            // The local name hides the static playerDialog; the static is set by
                            // PlayerDialog itself in onCreateDialog.
                            PlayerDialog playerDialog = new PlayerDialog();
                            playerDialog.show(getActivity().getSupportFragmentManager(),"dialog");
                        } catch (Exception ex) {ex.getStackTrace();}

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                clickLocked = false;
                            }
                        }, 500);
                    }
                }});
            return convertView;
        }}

    /**
     * Loads the recordings for the list. onPreExecute decides on the progress views, loadRecords
     * deletes expired unprotected records and builds the items on a worker thread, and updateUi
     * attaches the adapter on the main thread. As an inner class it uses the fragment's fields and
     * getActivity directly.
     */
    public class LoadRecordsTask extends AsyncTask {

        private CallListFragment owner;

        public LoadRecordsTask(CallListFragment owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            // Counts rows on the main thread before the worker starts, using and then closing the
            // shared static handle.
            sqlDatabase = new RecordDbHelper(getActivity().getApplicationContext()).getReadableDatabase();
            recordCount = DatabaseUtils.queryNumEntries(sqlDatabase, "mytable");

            //プログレスバー表示設定
            if (recordCount!=0) {
                // The spinner and its text appear only when there is something to load.
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
            }
            sqlDatabase.close();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] passed to execute arrives as this array, so the cast holds.
            return loadRecords((String[]) params);
        }

        /**
         * Runs on the main thread after loadRecords returns.
         */
        @Override
        protected void onPostExecute(Object result) {
            updateUi((String) result);
        }

        protected String loadRecords(String... urls) {
            // A handle of its own: the UI thread reassigns and closes the shared static meanwhile.
            SQLiteDatabase sqlDatabase;
            // Deletion by age runs first, so the list built below no longer contains the deleted
            // records.
            if (prefs.getBoolean("nisuu_keika_delete",false)){
                try {
                    sqlDatabase = new RecordDbHelper(getActivity().getApplicationContext()).getWritableDatabase();
                    // All thirteen columns are fetched; this pass reads data3, data7, data11 and
                    // data12.
                    Cursor c = sqlDatabase.query("mytable", new String[]{"_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12"}, null, null, null, null, "_id DESC");
                    if (c.moveToFirst()) {
                        for (int i = 0; i < c.getCount(); i++) {
                            // data11 is the recording time in epoch milliseconds, compared with
                            // the current time.
                            long recordTime = c.getLong(c.getColumnIndex("data11"));
                            // Any non-zero data12 counts as protected.
                            boolean protectedRecord = (c.getInt(c.getColumnIndex("data12")) == 0) ? false : true;
                            long elapsed = System.currentTimeMillis() - recordTime;
                            // The threshold is in milliseconds: 3 days gives 3 × 86,400,000 =
                            // 259,200,000. The long cast keeps the product from overflowing; as an
                            // int it would pass the int maximum from 25 days on.
                            if (!protectedRecord && elapsed > ((long)prefs.getInt("nisuu_keika_delete_num",1) * 1000 * 60 * 60 * 24)) {//レコード削除
                                // Every row with the same data3 key is deleted, then the file
                                // named by data7.
                                String searchString = c.getString(c.getColumnIndex("data3"));
                                String deleteQuery = "delete from mytable where(data3=?);";
                                sqlDatabase.execSQL(deleteQuery, new Object[]{searchString});
                                String recordPath = c.getString(c.getColumnIndex("data7"));
                                try {
                                    new File(recordPath).delete();
                                } catch (Exception ex) {ex.getStackTrace();
                                }
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                    sqlDatabase.close();
                }catch (Exception ex){ex.getStackTrace();}
            }
            try {
                // The default locale's string form is compared only with ja_JP and ja; other
                // Japanese variants get the formatted date.
                String locale = Locale.getDefault().toString();
                if (locale.equals("ja_JP") || locale.equals("ja")) {
                    japaneseLocale = true;
                } else {
                    japaneseLocale = false;
                }
                // A fresh list for each load, which the new adapter wraps.
                records = new ArrayList<RecordInfo>();
                recordDb = new RecordDbHelper(getActivity().getApplicationContext());
                sqlDatabase = recordDb.getReadableDatabase();
                // Newest first, the order the list shows.
                Cursor c = sqlDatabase.query("mytable", new String[]{"_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12"}, null, null, null, null, "_id DESC");
                if (c.moveToFirst()) {
                    for (int i = 0; i < c.getCount(); i++) {
                        String date = null;
                        //録音日表示
                        if (japaneseLocale) {
                            // Japanese locales show the stored data1 text as it is.
                            date = c.getString(c.getColumnIndex("data1"));
                        }
                        if (!japaneseLocale) {
                            // Other locales format data11 as month abbreviation, two-digit day and
                            // year, using the default locale.
                            date = new SimpleDateFormat("MMM dd , yyy").format(new Date(c.getLong(c.getColumnIndex("data11"))));
                        }
                        // data3 is the record key that protect and delete use to address rows.
                        String recordkey = c.getString(c.getColumnIndex("data3"));
                        String calltime = c.getString(c.getColumnIndex("data4"));
                        String number = c.getString(c.getColumnIndex("data5"));
                        // The name starts as the number from data5 and is replaced below when a
                        // contact is found.
                        String contact = c.getString(c.getColumnIndex("data5"));
                        // data6 is 0 or 1, which the adapter draws as incoming or outgoing.
                        int direction = c.getInt(c.getColumnIndex("data6"));
                        String path = c.getString(c.getColumnIndex("data7"));
                        // data8 is the header id text, later parsed by getHeaderId.
                        String header = c.getString(c.getColumnIndex("data8"));
                        String duration = c.getString(c.getColumnIndex("data9"));
                        String size = c.getString(c.getColumnIndex("data10"));
                        // data12, 0 or 1, carried into the item for the protected icon.
                        int protectedInt = c.getInt(c.getColumnIndex("data12"));
                        Bitmap photo = null;

                        //取得した電話番号から連絡先と写真を取得
                        if (!lookupContactName(number).equals("??????????")) {
                            // On a match the name comes from lookedUpName and the photo is looked
                            // up too; otherwise photo stays null and the adapter shows the default
                            // image.
                            contact = lookedUpName;
                            photo = lookupContactPhoto(number);
                        }
                        // toggleProtectedRecord copies items using this same argument order.
                        records.add(new RecordInfo(date, recordkey, calltime, number, contact, direction, path, photo, header, duration, size, protectedInt));
                        c.moveToNext();
                    }
                }
                c.close();
                sqlDatabase.close();
                // Created here on the worker thread with the application context; updateUi
                // attaches it to the list.
                recordAdapter = new RecordListAdapter(getActivity().getApplicationContext(), records);
            } catch (Exception ex) {ex.getStackTrace();
            }
            // The empty string is only the result handed to updateUi, which ignores it.
            return "";
        }

        protected void updateUi(String results) {
            try {
                // Hides the progress views only when onPreExecute showed them.
                if (recordCount!=0) {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }catch (Exception ex){ex.getStackTrace();}
            //アダプタが空かどうか判定
            try {
                // Shows the placeholder for an empty list and hides it otherwise.
                if (recordAdapter.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }catch (Exception ex){ex.getStackTrace();}

            //リストにアダプタ割り当て
            try {
                // Attaching the new adapter replaces the one from any earlier load.
                recordList.setAdapter(recordAdapter);
            }catch (Exception ex){ex.getStackTrace();}

            //プルダウンリフレッシュセット
            try {
                // Ends the pull-to-refresh spinner once a reload started by the refresh listener
                // has finished.
                if (refreshing) {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                }
                // Set again on every load; the new listener replaces the previous one.
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            // Refresh 実行
                            recordAdapter.clear();
                        }catch (Exception ex){ex.getStackTrace();}
                        // The adapter was emptied just above, so the old items disappear while the
                        // reload runs; the flag tells updateUi to stop the spinner at its end.
                        refreshing = true;
                        // A new task each time, because an AsyncTask can be executed only once.
                        LoadRecordsTask loadRecordsTask = new LoadRecordsTask(CallListFragment.this);
                        String[] params = {"Test"};
                        loadRecordsTask.execute(params);
                    }
                });
            }catch (Exception ex){ex.getStackTrace();}
            //非対応端末用Activity表示設定の確認
            try {
                // When hitaiou is true, the Hitaiou activity is started and the host activity
                // finished.
                if (prefs.getBoolean("hitaiou",false)) {
                    Intent intent = new Intent(getActivity(), Hitaiou.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().finish();
                }
            }catch (Exception ex){ex.getStackTrace();}
        }
    }

    /**
     * Closes the player sheet and stops its timer when ACTION_CLOSE_SYSTEM_DIALOGS arrives; both
     * steps go through static fields.
     */
    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Runs PlayerDialog.onCancel, which stops playback; throws and is caught when no
                // sheet has been opened.
                playerDialog.cancel();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
            try {
                // Stopped separately, because onCancel only cancels the timer while playing is
                // true.
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }
            }catch (Exception ex){ex.getStackTrace();}
        }
    }

    /**
     * Result of the write test in onActivityResult, which resets it to true before each test.
     */
    boolean writeCheckOk =true;
    /**
     * Bound in initRecordTab, shown by LoadRecordsTask.onPreExecute when the table has rows, and
     * hidden again by updateUi.
     */
    ProgressBarCircularIndeterminate progressBar;
    TextView progressText;
}
