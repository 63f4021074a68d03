/*
 * Keeps a list of excluded entries in the SQLite table mytable, and lets the user add entries from
 * phone contacts or by typing them, and remove them. On creation two background tasks run. One
 * reads mytable into a sorted list for the excluded view. The other reads the contacts provider,
 * marks each contact whose display name matches a data1 value, and fills the contact view. Menu
 * actions switch addMode between the two lists. The add and delete dialogs and contact-row taps
 * write to mytable, then patch the adapters in place. Static fields carry the chosen value, the
 * adapters, the load flag and the polling timer between dialogs, tasks and clicks.
 */
package jp.gartenia.android.callrecorder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The inner tasks, adapters and dialogs share this activity's lists, adapters and flags; the
 * static dialog fragments reach that state only through the static members.
 */
public class Main2Activity extends AppCompatActivity {


    /**
     * Shown while addMode is false; lists the rows read from mytable.
     */
    ListView excludedListView;
    /**
     * Shown only in addMode; lists phone contacts with a check mark on those already present in
     * mytable.
     */
    ListView contactListView;
    /**
     * The progress bar and its text stand in for the contact list while a contact load is pending,
     * and onContactsLoaded hides them.
     */
    ProgressBarCircularIndeterminate progressBar;
    TextView progressText;

    /**
     * These are shared by the dialogs and clicks, and each one reassigns them before use. The load
     * tasks read through their own; ExcludedLoadTask sets dbHelper for the contact-row clicks.
     */
    static SQLiteDatabase database;
    static ExclusionDbHelper dbHelper;


    /**
     * contentResolver is set by ContactLoadTask; contacts and excludedItems are the lists the load
     * tasks build and pass to the adapters.
     */
    ContentResolver contentResolver = null;
    List<RecordInfo> contacts = null;
    List<TextPair> excludedItems = null;
    /**
     * Cleared when a contact load starts and set when its result is bound; the delete dialog waits
     * on it, and the menu uses it to choose between the spinner and the list.
     */
    static boolean contactsLoaded = false;
    /**
     * Static so the static dialog fragments, addSelectedToList and removeSelectedFromList can
     * reach them; each load task replaces its adapter whole.
     */
    private static ContactAdapter contactAdapter = null;
    private static ExcludedAdapter excludedAdapter = null;

    /**
     * True while the contact list is shown in place of the excluded list; the up arrow and back
     * key then return to the excluded list instead of finishing.
     */
    boolean addMode = false;
    /**
     * Scratch result of the per-contact scan of mytable in loadContacts.
     */
    boolean excludedInDb = false;
    /**
     * Set by a contact-row tap to the row's new state; refreshAfterToggle reads it to rebuild the
     * row and to choose between removing from and reloading the excluded list.
     */
    boolean excludeChecked = false;
    /**
     * Placeholders shown when the excluded list or the contact list is empty; static so the static
     * helpers can toggle them.
     */
    static LinearLayout emptyLayout;
    static LinearLayout contactEmptyLayout;

    /**
     * Text typed in the add dialog, kept so addSelectedToList can append it after the insert.
     */
    static String inputNumber = "";
    /**
     * The data1 value targeted by the delete dialog or a contact-row tap, compared with
     * TextPair.key and RecordInfo.name.
     */
    static String selectedNumber = "";
    /**
     * Set when an entry is deleted before contacts have loaded, so the next switch to the contact
     * list starts a fresh ContactLoadTask.
     */
    static boolean needsReload = false;

    /**
     * The delete dialog's polling timer and the main-thread handler its ticks post to; onDestroy
     * cancels the timer.
     */
    static Timer timer;
    static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        // getSupportActionBar below returns the bar backed by this toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        excludedListView = (ListView) findViewById(R.id.listView0);
        contactListView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.progressBar1);
        progressText = (TextView) findViewById(R.id.progress_checking_text);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        contactEmptyLayout = (LinearLayout) findViewById(R.id.renraku_empty_layout);

        // Both loads are started here; neither task reads the string argument it is given.
        new ExcludedLoadTask(this).execute(new String[]{"Test"});
        new ContactLoadTask(this).execute(new String[]{"Test"});


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up arrow: in addMode it returns to the excluded list, the same as onBackPressed;
        // otherwise it closes the screen.
        if (id == android.R.id.home) {
            if (addMode) {
                addMode = false;

                contactListView.setVisibility(View.GONE);
                excludedListView.setVisibility(View.VISIBLE);
                contactEmptyLayout.setVisibility(View.GONE);
                // excludedAdapter is built by ExcludedLoadTask; the empty placeholder follows its
                // contents.
                if (excludedAdapter.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }


            } else {
                finish();
            }

        }

        // Switches to the contact list. Until the first contact load finishes, the spinner stands
        // in for the list; after that, the empty placeholder follows the adapter.
        if (id == R.id.plus2) {
            addMode = true;

            contactListView.setVisibility(View.VISIBLE);
            excludedListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            if (!contactsLoaded) {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
            } else {
                if (contactAdapter.isEmpty()) {
                    contactEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    contactEmptyLayout.setVisibility(View.GONE);
                }
            }
            // A deletion made while contacts were still loading left their check marks stale, so
            // the list is reloaded once here and the flag is cleared.
            if (needsReload) {
                needsReload = false;
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                new ContactLoadTask(this).execute(new String[]{"Test"});
            }

        }


        // Opens the dialog for typing an entry by hand.
        if (id == R.id.plus) {
            DialogFragment dialog = new AddDialogFragment();
            dialog.show(getSupportFragmentManager(), "dialog");

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog for typing an entry. OK inserts it into mytable unless a row with the same data1
     * exists, then appends it to the excluded list, and the dialog closes either way.
     */
    @SuppressLint("ValidFragment")
    public static class AddDialogFragment extends DialogFragment {

        AppCompatEditText input_number;
        TextView btn_cancel, btn_ok;
        private SharedPreferences prefs_ = null;

        /**
         * Set when the scan finds a row whose data1 equals the typed text.
         */
        boolean aru = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs_ = getActivity().getSharedPreferences("call", MODE_MULTI_PROCESS);


            final Dialog dialog = new Dialog(getActivity());

            // requestFeature has to come before setContentView, so the window is set up first; the
            // transparent background leaves only the layout's own drawing visible.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_jyogai_add);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            btn_cancel = (TextView) dialog.findViewById(R.id.dialog_button1);
            btn_ok = (TextView) dialog.findViewById(R.id.dialog_button2);
            input_number = (AppCompatEditText) dialog.findViewById(R.id.edit_text);


            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Blank input does nothing and leaves the dialog open.
                        if (!input_number.getText().toString().equals("") && input_number.getText().toString() != null) {
                            inputNumber = input_number.getText().toString();

                            dbHelper = new ExclusionDbHelper(getActivity().getApplicationContext());
                            database = dbHelper.getReadableDatabase();

                            aru = false;
                            // Every row is scanned newest first, stopping at the first data1 equal
                            // to the typed text; moveToNext runs only on a miss, so the loop count
                            // and cursor position stay in step.
                            String select = "_id DESC";
                            String[] columns = new String[]{"_id", "data1", "data2", "data3"};
                            Cursor cursor = database.query("mytable", columns, null, null, null, null, select);
                            if (cursor.moveToFirst()) {
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    if (cursor.getString(cursor.getColumnIndex("data1")).equals(inputNumber)) {
                                        aru = true;
                                        break;
                                    } else {
                                        cursor.moveToNext();
                                    }
                                }
                            }
                            cursor.close();

                            if (aru == false) {
                                // A typed entry is stored as both data1 and data2, with data3
                                // fixed at "1"; typing 12345 gives data1 = data2 = 12345.
                                database = dbHelper.getWritableDatabase();

                                ContentValues values = new ContentValues();
                                values.put("data1", inputNumber);
                                values.put("data2", inputNumber);
                                values.put("data3", "1");
                                database.insert("mytable", null, values);

                                database.close();

                                // The new pair goes at the end of the adapter, not at its sorted
                                // place; sorted order returns the next time ExcludedLoadTask runs.
                                addSelectedToList();
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te64), Toast.LENGTH_LONG).show();

                            } else {
                                // A duplicate writes nothing and shows the te65 message instead of
                                // te64.
                                database.close();
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te65), Toast.LENGTH_LONG).show();
                            }
                            dismiss();

                        }

                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    return;

                }
            });


            return dialog;
        }


    }

    /**
     * Appends inputNumber as both key and value at the end of the excluded adapter, then sets the
     * empty placeholder from the new count. It is static so the add dialog can call it.
     */
    public static void addSelectedToList() {
        try {
            excludedAdapter.insert(new TextPair(inputNumber, inputNumber), excludedAdapter.getCount());
        } catch (Exception e) {
            e.getStackTrace();
        }

        excludedAdapter.notifyDataSetChanged();
        if (excludedAdapter.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops pairs whose key equals selectedNumber from the excluded list. If contacts are loaded,
     * each contact row with that name is rebuilt unchecked. Otherwise needsReload is set, so the
     * contact list is reloaded on the next switch to it.
     */
    public static void removeSelectedFromList() {

        for (int n = 0; n < excludedAdapter.getCount(); n++) {
            try {
                if (selectedNumber.equals(excludedAdapter.getItem(n).key)) {

                    excludedAdapter.remove(excludedAdapter.getItem(n));
                }


            } catch (Exception e) {
                e.getStackTrace();
            }


        }
        excludedAdapter.notifyDataSetChanged();
        if (excludedAdapter.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        if (contactsLoaded) {
            needsReload = false;
            for (int n = 0; n < contactAdapter.getCount(); n++) {
                try {
                    if (selectedNumber.equals(contactAdapter.getItem(n).name)) {

                        String name = contactAdapter.getItem(n).name;
                        String number = contactAdapter.getItem(n).path;

                        // Insert then remove replaces the row in place. With [A, B, C] and B at n
                        // = 1, inserting B' at 1 gives [A, B', B, C], and removing item 2 leaves
                        // [A, B', C], so the count stays the same.
                        contactAdapter.insert(new RecordInfo(name, number, false), n);
                        contactAdapter.remove(contactAdapter.getItem(n + 1));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
            contactAdapter.notifyDataSetChanged();

        } else {
            needsReload = true;

        }


    }

    /**
     * Reads mytable off the main thread into excludedItems, sorts them by key ignoring case, and
     * builds excludedAdapter; onPostExecute binds the adapter on the main thread.
     */
    public class ExcludedLoadTask extends AsyncTask {
        private Main2Activity activity;

        public ExcludedLoadTask(Main2Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Object doInBackground(Object[] p1) {
            return loadExcluded((String[]) p1);
        }

        protected String loadExcluded(String... arg) {
            try {

                dbHelper = new ExclusionDbHelper(getApplicationContext());
                // Its own helper and handle, closed below: the dialogs and row taps on the main
                // thread reassign and close the shared ones.
                SQLiteDatabase database = new ExclusionDbHelper(getApplicationContext()).getReadableDatabase();
                excludedItems = new ArrayList<TextPair>();


                String select = "_id DESC";
                String[] columns = new String[]{"_id", "data1", "data2", "data3"};
                Cursor cursor = database.query("mytable", columns, null, null, null, null, select);
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // data1 becomes the pair's key, shown on the first text line, and data2
                        // its value, shown on the second.
                        String name = cursor.getString(cursor.getColumnIndex("data1"));
                        String number = cursor.getString(cursor.getColumnIndex("data2"));

                        excludedItems.add(new TextPair(name, number));

                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.close();


                // Case-insensitive order by key: "bob" sorts before "Carol".
                Collections.sort(excludedItems, new ExcludedNameComparator());

                excludedAdapter = new Main2Activity.ExcludedAdapter(getApplicationContext(), excludedItems);


            } catch (Exception e) {
                e.getStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(Object result) {
            onExcludedLoaded((String) result);
        }

        /**
         * Runs on the main thread once the background read has finished; it binds the new adapter
         * and shows the empty placeholder when there are no rows.
         */
        protected void onExcludedLoaded(String aResult) {

            try {
                excludedListView.setAdapter(excludedAdapter);
                if (excludedAdapter.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.getStackTrace();
            }
        }

    }

    /**
     * Reads phone contacts off the main thread. It keeps those with a number, marks the ones
     * already in mytable, folds duplicate names, and sorts them. Then it builds contactAdapter,
     * which onPostExecute binds.
     */
    public class ContactLoadTask extends AsyncTask {
        private Main2Activity activity;

        public ContactLoadTask(Main2Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

            // Cleared before the load, so the delete dialog and the menu wait for this run's
            // result instead of using the previous adapter.
            contactsLoaded = false;


        }

        @Override
        protected Object doInBackground(Object[] p1) {
            return loadContacts((String[]) p1);
        }

        protected String loadContacts(String... arg) {
            try {

                // Its own helper and database: the dialogs and row taps on the main thread
                // reassign and close the shared ones while this loop still reads.
                ExclusionDbHelper dbHelper = new ExclusionDbHelper(getApplicationContext());
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                contacts = new ArrayList<RecordInfo>();

                String name;
                contentResolver = getContentResolver();
                // Every phone row is read; a contact with several numbers yields several rows with
                // the same display name, which the dedup step below folds.
                Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {


                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                        // contacts for which lookupContactName returns "" are skipped.
                        String number = lookupContactName(name);

                        if (!number.equals("")) {
                            excludedInDb = false;
                            String select = "_id DESC";
                            String[] columns = new String[]{"_id", "data1", "data2", "data3"};
                            // The whole of mytable is queried again for each contact, stopping at
                            // the first data1 equal to the display name; a hit makes that row
                            // start checked.
                            Cursor excludedCursor = database.query("mytable", columns, null, null, null, null, select);
                            if (excludedCursor.moveToFirst()) {
                                for (int i = 0; i < excludedCursor.getCount(); i++) {
                                    String excludedName = excludedCursor.getString(excludedCursor.getColumnIndex("data1"));
                                    if (excludedName.equals(name)) {
                                        excludedInDb = true;
                                        break;
                                    }
                                    excludedCursor.moveToNext();
                                }
                            }
                            excludedCursor.close();
                            if (!excludedInDb) {
                                contacts.add(new RecordInfo(name, number, false));
                            } else {
                                contacts.add(new RecordInfo(name, number, true));
                            }
                        }


                    }
                    while (cursor.moveToNext());
                }
                cursor.close();

                database.close();

                // コレクションフレームワークを使用する
                HashSet<String> seenNames = new HashSet<String>();

                // Keeps the first row for each display name and removes later ones in place,
                // moving n on only after a keep. For [Ann, Bob, Ann], n goes 0, 1, 2; the third
                // row is removed and the loop ends at size 2.
                for (int n = 0; n < contacts.size(); ) {
                    if (!seenNames.contains(contacts.get(n).getName())) {
                        seenNames.add(contacts.get(n).getName());
                        n++;
                    } else {
                        contacts.remove(n);
                    }
                }

                // Case-insensitive by display name, the same rule as for the excluded list.
                Collections.sort(contacts, new ContactNameComparator());


                contactAdapter = new Main2Activity.ContactAdapter(getApplicationContext(), contacts);


            } catch (Exception e) {
                e.getStackTrace();
                // Contacts that cannot be read (e.g. no permission) show as an empty list.
                contactAdapter = new Main2Activity.ContactAdapter(getApplicationContext(), new ArrayList<RecordInfo>());
            }


            return "";
        }

        @Override
        protected void onPostExecute(Object result) {
            onContactsLoaded((String) result);
        }

        /**
         * Marks the load complete, which lets a waiting delete poll go ahead. It binds the adapter
         * and hides the spinner, and touches the empty placeholder only while the contact list is
         * visible.
         */
        protected void onContactsLoaded(String aResult) {

            try {
                contactsLoaded = true;
                contactListView.setAdapter(contactAdapter);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                if (addMode) {
                    if (contactAdapter.isEmpty()) {
                        contactEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        contactEmptyLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {

                e.getStackTrace();
            }
        }

    }


    /**
     * Confirmation for removing the entry held in selectedNumber; OK waits for the contact load
     * before deleting, so the contact check marks can be updated in the same step.
     */
    @SuppressLint("ValidFragment")
    public static class DeleteDialogFragment extends DialogFragment {

        TextView btn_cancel, btn_ok;

        private SharedPreferences prefs_ = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs_ = getActivity().getSharedPreferences("call", MODE_MULTI_PROCESS);


            final Dialog dialog = new Dialog(getActivity());

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_jyogai_delete);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            btn_cancel = (TextView) dialog.findViewById(R.id.dialog_button1);
            btn_ok = (TextView) dialog.findViewById(R.id.dialog_button2);

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler is made on the main thread here. Each timer tick runs on the
                    // timer's own thread and posts its work back here, where the adapters and
                    // views may be touched.
                    handler = new Handler();
                    // A second tap replaces the poll; the first one is stopped, not left running.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    // Poll until the contact list has finished loading, then delete
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Ticks start at once and repeat every 100 ms. Ticks before
                                    // the load completes do nothing, and the first tick after it
                                    // stops the timer, so the delete runs once.
                                    if (contactsLoaded) {
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }

                                        try {

                                            dbHelper = new ExclusionDbHelper(getActivity().getApplicationContext());
                                            database = dbHelper.getWritableDatabase();

                                            // Deletes every row whose data1 equals selectedNumber,
                                            // so rows sharing that value go together.
                                            String sql = "delete from mytable where(data1=?);";
                                            database.execSQL(sql, new Object[]{selectedNumber});

                                            database.close();

                                            // Both adapters are updated in memory rather than
                                            // reloaded from mytable.
                                            removeSelectedFromList();

                                            dismiss();

                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                    }, 0, 100);


                    return;

                }
            });

            return dialog;
        }


    }

    /**
     * Orders RecordInfo items by display name ignoring case; the raw Comparator casts, so both
     * items must be RecordInfo.
     */
    class ContactNameComparator implements Comparator {            //基準クラスを継承した比較用クラス
        @Override
        public int compare(Object o1, Object o2) {
            return ((RecordInfo) o1).getName().compareToIgnoreCase(((RecordInfo) o2).getName());
        }
    }


    /**
     * Finds a phone number for a display name with a LIKE match, where % or _ in the name act as
     * wildcards. Every matching row is read and the last one wins; "" comes back when none match.
     */
    private String lookupContactName(String contactName) {

        String row = "";
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{contactName};
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);

        while (c.moveToNext()) {
            row = c.getString(0); //電話番号
        }

        c.close();

        return row;
    }


    /**
     * Binds TextPair rows to a two-line layout; tapping a row stores its key in selectedNumber and
     * opens the delete dialog.
     */
    public class ExcludedAdapter extends ArrayAdapter<TextPair> {

        private SharedPreferences prefs_ = null;
        Context context;
        LayoutInflater inflater = null;


        public ExcludedAdapter(Context context, List<TextPair> objects) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(context, 0, objects);

            this.context = context;

            prefs_ = context.getSharedPreferences("call", MODE_MULTI_PROCESS);

            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        class ExcludedViewHolder {

            MaterialRippleLayout rippleLayout;
            TextView nameText;
            TextView numberText;

        }

        /**
         * Holder for the row being bound; each getView call takes it from the recycled view's tag
         * or makes a new one.
         */
        ExcludedViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            try {
                // Recycled views carry their holder in the tag, so findViewById runs only when a
                // row is first inflated.
                if (convertView != null) {

                    holder = (ExcludedViewHolder) convertView.getTag();

                } else {

                    convertView = inflater.inflate(R.layout.custom_layout2_jyogai_0, parent, false);
                    holder = new ExcludedViewHolder();

                    holder.rippleLayout = (MaterialRippleLayout) convertView.findViewById(R.id.set);
                    holder.nameText = (TextView) convertView.findViewById(R.id.text1);
                    holder.numberText = (TextView) convertView.findViewById(R.id.text2);


                    convertView.setTag(holder);

                }


                final TextPair pair = getItem(position);

                holder.nameText.setText(pair.key);
                holder.numberText.setText(pair.value);


                // The listener is set again on every bind, so a recycled row acts on the pair it
                // now shows.
                holder.rippleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        selectedNumber = pair.key;

                        DialogFragment dialog = new DeleteDialogFragment();
                        dialog.show(getSupportFragmentManager(), "dialog");

                    }
                });

            } catch (Exception e) {

                e.getStackTrace();
            }


            return convertView;
        }

    }


    /**
     * Binds RecordInfo rows: name, number, and a check image from the flag. A tap toggles the
     * contact's entry in mytable and then patches both lists through refreshAfterToggle.
     */
    public class ContactAdapter extends ArrayAdapter<RecordInfo> {

        private SharedPreferences prefs_ = null;
        Context context;
        LayoutInflater inflater = null;

        public ContactAdapter(Context context, List<RecordInfo> objects) {
            super(context, 0, objects);
            this.context = context;

            prefs_ = context.getSharedPreferences("call", MODE_MULTI_PROCESS);
            try {

                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }

        }

        class ContactViewHolder {
            MaterialRippleLayout rippleLayout;
            TextView nameText;
            TextView numberText;

            ImageView checkImage;
        }

        ContactViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            try {
                if (convertView != null) {

                    holder = (ContactViewHolder) convertView.getTag();

                } else {

                    convertView = inflater.inflate(R.layout.custom_layout2_jyogai, parent, false);
                    holder = new ContactViewHolder();

                    holder.rippleLayout = (MaterialRippleLayout) convertView.findViewById(R.id.set);
                    holder.nameText = (TextView) convertView.findViewById(R.id.text1);
                    holder.numberText = (TextView) convertView.findViewById(R.id.text2);

                    holder.checkImage = (ImageView) convertView.findViewById(R.id.check);


                    convertView.setTag(holder);

                }
                final RecordInfo record = getItem(position);


                holder.nameText.setText(record.name);
                holder.numberText.setText(record.path);
                // flag true shows check_on and false shows check_off, so a recycled row never
                // keeps the previous image.
                if (record.flag) {
                    holder.checkImage.setImageResource((R.mipmap.check_on));
                } else if (!record.flag) {
                    holder.checkImage.setImageResource((R.mipmap.check_off));
                }


                holder.rippleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A checked row is deleted from mytable by data1. An unchecked one is
                        // inserted with the display name as data1, the number as data2 and data3
                        // set to "1".
                        selectedNumber = record.name;
                        if (record.flag) {
                            excludeChecked = false;
                            holder.checkImage.setImageResource((R.mipmap.check_off));

                            database = dbHelper.getWritableDatabase();

                            String sql = "delete from mytable where(data1=?);";
                            database.execSQL(sql, new Object[]{selectedNumber});

                            database.close();

                        } else {
                            excludeChecked = true;
                            holder.checkImage.setImageResource((R.mipmap.check_on));

                            database = dbHelper.getWritableDatabase();

                            ContentValues values = new ContentValues();
                            values.put("data1", selectedNumber);
                            values.put("data2", record.path);
                            values.put("data3", "1");
                            database.insert("mytable", null, values);

                            database.close();


                        }

                        // The database write comes first; refreshAfterToggle then patches the
                        // lists from selectedNumber and excludeChecked.
                        refreshAfterToggle();
                    }
                });

            } catch (Exception e) {

                e.getStackTrace();
            }


            return convertView;
        }

    }

    /**
     * Rebuilds each contact row whose name equals selectedNumber with the flag from
     * excludeChecked, using the same in-place insert and remove as removeSelectedFromList, and
     * then updates the excluded list.
     */
    public void refreshAfterToggle() {
        for (int n = 0; n < contactAdapter.getCount(); n++) {
            try {

                if (selectedNumber.equals(contactAdapter.getItem(n).name)) {

                    String name = contactAdapter.getItem(n).name;
                    String number = contactAdapter.getItem(n).path;

                    contactAdapter.insert(new RecordInfo(name, number, excludeChecked), n);
                    contactAdapter.remove(contactAdapter.getItem(n + 1));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
        contactAdapter.notifyDataSetChanged();

        // Unchecking only drops the matching pairs from the excluded list. Checking reloads that
        // list from mytable, so the new entry appears in sorted place with its data2 number.
        if (!excludeChecked) {
            for (int n = 0; n < excludedAdapter.getCount(); n++) {
                try {
                    if (selectedNumber.equals(excludedAdapter.getItem(n).key)) {

                        excludedAdapter.remove(excludedAdapter.getItem(n));
                    }


                } catch (Exception e) {
                    e.getStackTrace();
                }


            }
            excludedAdapter.notifyDataSetChanged();
        } else {

            new ExcludedLoadTask(this).execute(new String[]{"Test"});
        }

    }


    /**
     * Orders TextPair items by key ignoring case; both items must be TextPair for the cast.
     */
    class ExcludedNameComparator implements Comparator {            //基準クラスを継承した比較用クラス
        @Override
        public int compare(Object o1, Object o2) {
            return ((TextPair) o1).getKey().compareToIgnoreCase(((TextPair) o2).getKey());
        }
    }


    /**
     * The back key follows the same rule as the up arrow: it leaves addMode first and finishes
     * only from the excluded list.
     */
    @Override
    public void onBackPressed() {

        if (addMode) {
            addMode = false;

            contactListView.setVisibility(View.GONE);
            excludedListView.setVisibility(View.VISIBLE);
            contactEmptyLayout.setVisibility(View.GONE);
            if (excludedAdapter.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }


        } else {
            finish();
        }


    }


    /**
     * The timer is static, so a pending delete poll is cancelled and cleared here when the screen
     * goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            if (timer != null) {
                timer.cancel();
                timer = null;

            }

        } catch (Exception e) {

            e.getStackTrace();
        }

    }


    /**
     * Passing 0 for both animations turns off the closing transition for every path that calls
     * finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
