/*
 * Shows a searchable list of files. A static start call parks the file lists in SearchDataHolder.
 * onCreate then finds the views, wires the text watcher and buttons, reads those lists back and
 * builds the adapter. Each keystroke runs the adapter's filter, which calls back onResultsChanged
 * to toggle the no-result text, and row taps come back through onItemClick. When the caller says
 * not all data is available, a background task walks filePath recursively and swaps the adapter's
 * source list once it ends. The onCreate order matters: views must be found before listeners
 * attach, and the lists must be read before the adapter is built.
 */
package com.ellalor.file.activities.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.Logger;
import com.common.Prefs;
import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener, SearchListener {

    private Context context;

    private FrameLayout backButton;
    private EditText searchInput;
    private FrameLayout clearButton;
    private RecyclerView resultList;
    private TextView noResultView;
    private ProgressBar progressBar;
    private LinearLayout bannerLayout;
    private SearchAdapter adapter;
    /**
     * Pool that typed text is matched against; the background scan replaces it with its own
     * result.
     */
    private List<FileInfo> sourceFiles = new ArrayList<>();
    /**
     * Rows shown whenever the query is empty.
     */
    private List<FileInfo> initialFiles = new ArrayList<>();
    private String contentType;
    /**
     * Directory the background scan walks when allDataAvailable is false.
     */
    private String filePath = "";
    private boolean allDataAvailable;

    /**
     * Stores both lists in SearchDataHolder by reference, not in the intent. The activity reads
     * them back in onCreate, and they are cleared again in onDestroy once it finishes.
     */
    public static void start(Context context, String filePath, String contentType, List<FileInfo> data, List<FileInfo> initialData, boolean allFilesAvailable) {
        // Stores true under KEY_APP_IS_UNLOCKED before leaving the caller; the back button and the
        // folder and zip taps set the same flag before they navigate.
        Prefs.put(context, "KEY_APP_IS_UNLOCKED", true);
        Intent intent = new Intent(context, SearchActivity.class);
        Bundle activeFiles = new Bundle();
        intent.putExtra("file_path", filePath);
        intent.putExtra("content_type", contentType);
        intent.putExtra("all_data_available", allFilesAvailable);
        SearchDataHolder.getInstance().setData(data, initialData);
        intent.putExtras(activeFiles);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.context = this;
        lockApp();
        setupListeners();
        isSpecialActivity();
        popBackStackToRoot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.attachBanner(bannerLayout, AdHolder.dialogMediumBanner);
    }

    @SuppressLint("StaticFieldLeak")
    private void isSpecialActivity() {

        // Without extras the fields keep their defaults, and since allDataAvailable then stays
        // false the scan below still runs.
        if (getIntent() != null && getIntent().getExtras() != null) {

            Bundle argument = getIntent().getExtras();

            filePath = argument.getString("file_path");
            contentType = argument.getString("content_type");
            allDataAvailable = argument.getBoolean("all_data_available", false);

            // setData stored the caller's list objects and the getters return them as they are, so
            // these are the same lists start received.
            sourceFiles = SearchDataHolder.getInstance().getFiles();
            Logger.log("Data size : " + sourceFiles.size());

            initialFiles = SearchDataHolder.getInstance().getInitialFiles();
        }

        // Scans only when the caller's lists are incomplete; the list is hidden behind the
        // progress bar until the scan ends.
        if (!allDataAvailable) {
            new AsyncTask() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    resultList.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected List<FileInfo> doInBackground(Object[] objects) {
                    // The raw AsyncTask hands over Object[]; the cast holds because execute
                    // receives a String[] as the array itself, with filePath as its only element.
                    return listFiles((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onFilesLoaded((List<FileInfo>) o);
                }

                protected List<FileInfo> listFiles(String... params) {
                    return FileUtils2.listFilesRecursive(params[0]);
                }

                // Runs on the main thread through onPostExecute. setSourceFiles also clears the
                // adapter's stored query but does not refresh, so rows already on screen stay
                // until the next keystroke runs the filter.
                protected void onFilesLoaded(List<FileInfo> result) {
                    super.onPostExecute(result);
                    sourceFiles = result;
                    adapter.setSourceFiles(sourceFiles);
                    resultList.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }.execute(new String[]{filePath});
        }
    }

    /**
     * Only looks up the view fields; setupListeners and the adapter setup both use them, so it
     * must run first.
     */
    private void lockApp() {
        bannerLayout = findViewById(R.id.ll_banner_search);

        backButton = findViewById(R.id.fr_back_search);

        searchInput = findViewById(R.id.et_input_search);

        clearButton = findViewById(R.id.fr_close_search);

        resultList = findViewById(R.id.rv_list_search);

        progressBar = findViewById(R.id.progressbar_search);

        noResultView = findViewById(R.id.tv_no_result);
    }

    private void popBackStackToRoot() {
        // initialFiles becomes both the empty-query list and the first rows shown, and sourceFiles
        // becomes the search pool.
        adapter = new SearchAdapter(context, this)
                .setOriginalFiles(initialFiles)
                .setSourceFiles(sourceFiles);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context);
        resultList.setLayoutManager(layoutManager);
        resultList.setItemAnimator(new DefaultItemAnimator());
        resultList.setAdapter(adapter);
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // The filter works off the main thread and publishes back on it; an empty sequence
                // brings back initialFiles.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr_back_search:
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                finish();
                break;
            case R.id.fr_close_search:
                // Setting empty text fires onTextChanged, which hides this button and refilters to
                // the initial list.
                searchInput.setText("");
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // getItem yields null for an out-of-range position, such as -1 from a row that is no
        // longer bound, and the tap is then ignored.
        FileInfo fileInfo = adapter.getItem(position);
        if (fileInfo != null) {
            String path = fileInfo.getPath();
            File file = new File(path);
            // Folders open in MainActivity at that path.
            if (file.isDirectory()) {
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                intent.setAction("ACTION_OPEN_FILE");
                intent.putExtra("KEY_PATH_FILE", path);
                startActivity(intent);
                return;
            }
            // Archives are not opened here; MainActivity is sent to the folder that holds the
            // archive.
            if (FileUtils2.isZip(file.getName())) {
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                intent.setAction("ACTION_OPEN_FILE");
                intent.putExtra("KEY_PATH_FILE", file.getParent());
                startActivity(intent);
                return;
            }
            // Anything else goes to FileUtils2.openFile.
            FileUtils2.openFile(file, getActivity(), false);
        }
    }

    @Override
    public void onResultsChanged(List<FileInfo> resultsList) {
        // Called after every filter pass, including the empty-query pass, so an empty initial list
        // also shows the no-result text.
        if (resultsList.size() == 0) {
            noResultView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super. Once the screen finishes, the holder's lists are null until the next
        // start call fills them again; a recreated screen reads them back.
        if (isFinishing()) SearchDataHolder.getInstance().clear();
        super.onDestroy();
    }
}
