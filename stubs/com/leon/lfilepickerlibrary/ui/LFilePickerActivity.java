// Stand-in for the LFilePicker library's picker screen (com.leon.lfilepickerlibrary.ui.LFilePickerActivity):
// lists a folder of external storage (folders first), a tap on a folder opens it and back goes up,
// a tap on a file ticks it, and the button returns the ticked files' absolute paths in the "paths"
// extra with RESULT_OK.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LFilePickerActivity extends Activity {
    private File folder;
    private File[] entries = new File[0];
    private TextView pathView;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        try {
            // The title colour only tints the path line; a missing or malformed value keeps the
            // default colour.
            pathView.setTextColor(Color.parseColor(getIntent().getStringExtra("titleColor")));
        } catch (Exception ignored) {
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Button pickButton = new Button(this);
        String text = getIntent().getStringExtra("buttonText");
        pickButton.setText(text == null ? "OK" : text);
        root.addView(pathView);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(pickButton);
        setContentView(root);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (entries[position].isDirectory()) showFolder(entries[position]);
            }
        });
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < entries.length; i++) {
                    // Ticked folders are dropped, so only files come back, and an empty list still
                    // returns RESULT_OK.
                    if (listView.isItemChecked(i) && entries[i].isFile()) paths.add(entries[i].getAbsolutePath());
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
                finish();
            }
        });
        // Always opens at the external storage root; the library's start path, file filters and
        // selection limit are not read here.
        showFolder(Environment.getExternalStorageDirectory());
    }

    private void showFolder(File dir) {
        folder = dir;
        File[] list = dir.listFiles();
        entries = list == null ? new File[0] : list;
        Arrays.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].isDirectory() ? entries[i].getName() + "/" : entries[i].getName();
        }
        pathView.setText(dir.getAbsolutePath());
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public void onBackPressed() {
        if (!folder.equals(Environment.getExternalStorageDirectory()) && folder.getParentFile() != null) {
            showFolder(folder.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
