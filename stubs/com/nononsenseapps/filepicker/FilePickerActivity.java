// Stand-in for the file picker library's FilePickerActivity, written from its callers: a folder
// picker. It starts at the "nononsense.intent.START_PATH" extra, lists the current folder's
// subfolders (plus ".." to go up) and answers RESULT_OK with the chosen folder as a file Uri.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends Activity
{
    /**
     * Only the start-path and create-folder extras are read. The library's picker also takes a
     * mode extra that chooses files, folders or both, whereas this one always lists and returns
     * folders only.
     */
    private static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    private static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    private static final String PARENT = "..";

    private File currentDir;
    private TextView pathText;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String startPath = getIntent().getStringExtra(EXTRA_START_PATH);
        currentDir = startPath != null ? new File(startPath) : Environment.getExternalStorageDirectory();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pathText = new TextView(this);
        root.addView(pathText);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String name = adapter.getItem(position);
                show(PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false))
        {
            Button newFolder = new Button(this);
            newFolder.setText("New folder");
            newFolder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    askNewFolder();
                }
            });
            buttons.addView(newFolder);
        }
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent result = new Intent();
                result.setData(Uri.fromFile(currentDir));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        buttons.addView(select);
        root.addView(buttons);

        setContentView(root);
        show(currentDir);
    }

    /** Makes dir the current folder and lists its subfolders. */
    private void show(File dir)
    {
        currentDir = dir;
        pathText.setText(dir.getPath());
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        if (dir.getParentFile() != null)
        {
            names.add(0, PARENT);
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private void askNewFolder()
    {
        final EditText nameEdit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("New folder")
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        File dir = new File(currentDir, nameEdit.getText().toString());
                        if (dir.mkdir())
                        {
                            show(dir);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
