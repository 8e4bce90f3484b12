/*
 * Base for loaders that fetch a list of FileInfo for a path and report progress to a
 * LoaderListener. A Builder gathers settings, and applyTo copies them into a subclass instance.
 * load() then runs the subclass's loadFiles, either on the calling thread or in an AsyncTask on
 * the thread pool, moving loadState from loading to loaded and firing onLoadStart and onLoadEnd.
 * Subclasses that implement Paginated can also fetch further pages with loadMore, which hands each
 * page to the listener's appendFiles instead of replacing the stored list. A generation counter
 * drops async results made stale by a newer load().
 */
package com.ellalor.file.activities.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class FileLoader {

    public static int STATE_IDLE = 0, STATE_LOADING = 1, STATE_FAILED = 2, STATE_LOADED = 4, STATE_EMPTY = 8;

    /********************************************************************************************
     *                                      Attributes
     ********************************************************************************************/
    int loadState;
    /**
     * Holds only the result of a full load; pages fetched by loadMore never reach this list.
     */
    private List<FileInfo> files;
    private String path;
    private String type;
    private LoaderListener listener;
    protected Context context;
    protected boolean showLoading;
    protected boolean async;
    /**
     * Set only from the Builder's loadMore flag and checked together with Paginated, so paging
     * needs both the flag and the interface.
     */
    protected boolean loadMoreEnabled = false;

    /********************************************************************************************
     *                                      Attributes
     ********************************************************************************************/

    protected int pageIndex = 0;
    protected boolean loadingMore = false;
    /**
     * Each load() increments this counter. Each async task compares the value it captured against
     * the counter when it finishes, so only the most recent load's results are published.
     */
    private int loadGeneration = 0;

    /********************************************************************************************
     *                                      Getter methods
     ********************************************************************************************/

    public List<FileInfo> getFiles(String folderPath) {
        // The folderPath argument is not consulted; this returns the list last stored by setFiles
        // or taken from the builder.
        return files;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /********************************************************************************************
     *                                      Setter methods
     ********************************************************************************************/

    public void setPath(String path) {
        this.path = path;
    }

    /********************************************************************************************
     *                                      Interactions methods
     ********************************************************************************************/

    public void startLoading() {
        // In the async path this runs on the main thread through onPreExecute, before loadFiles
        // starts on a pool thread.
        this.loadState = STATE_LOADING;
        if (listener != null) listener.onLoadStart();
    }

    public void setFiles(List<FileInfo> files) {
        // Always marks the loader as loaded before notifying the listener. FileNavigator's
        // onLoadEnd reads the list back through getFiles, so the field must be assigned before the
        // callback.
        this.loadState = STATE_LOADED;
        this.files = files;
        if (listener != null) listener.onLoadEnd();
    }

    /**
     * When async is set this runs on a pool thread, so implementations must not touch views.
     * Whatever it returns, including null, is passed unchanged to setFiles.
     */
    protected abstract List<FileInfo> loadFiles();

    /**
     * Paging is reset to page 0 with no page in flight each time settings are applied, so
     * reconfiguring a loader restarts pagination.
     */
    void applyBuilder(Builder builder) {
        this.context = builder.context;
        this.type = builder.type;
        this.path = builder.path;
        this.loadState = builder.loadState;
        this.files = builder.files;
        this.listener = builder.listener;
        this.showLoading = builder.showLoading;
        this.async = builder.async;
        this.loadMoreEnabled = builder.loadMore;
        this.pageIndex = 0;
        this.loadingMore = false;
    }

    /********************************************************************************************
     *                                      Inner classes
     ********************************************************************************************/

    public static class Builder {

        private final Context context;
        private final String type;
        private String path;
        private int loadState;
        private List<FileInfo> files;
        private LoaderListener listener;
        private boolean async;
        private boolean showLoading;
        private boolean loadMore;

        /**
         * Defaults are the idle state, an empty list, synchronous loading, no loading indicator
         * and no paging. The path stays null until setPath is called.
         */
        public Builder(Context context, String fileType) {
            this.context = context;
            this.type = fileType;
            this.loadState = STATE_IDLE;
            this.files = new ArrayList<>();
            this.showLoading = false;
            this.async = false;
            this.loadMore = false;
        }

        public Builder setListener(LoaderListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAsync(boolean isAsync) {
            this.async = isAsync;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setLoadMore(boolean loadMore) {
            this.loadMore = loadMore;
            return this;
        }

        /**
         * Copies every builder field into the loader and resets its paging state; this must run
         * before load().
         */
        public void applyTo(FileLoader loader) {
            loader.applyBuilder(this);
        }
    }

    /********************************************************************************************
     *                                      Loader Methods
     ********************************************************************************************/

    @SuppressLint("StaticFieldLeak")
    public void load() {
        // Example: two quick calls give generations 1 and 2. When the first task finishes, its
        // captured 1 differs from the current 2, so its result is dropped.
        final int generation = ++loadGeneration;

        if(async) {

            new AsyncTask<Void, Void, List<FileInfo>>() {

                @Override
                protected void onPreExecute() {
                    startLoading();
                }

                @Override
                protected List<FileInfo> doInBackground(Void... params) {
                    return loadFilesInBackground(params);
                }

                @Override
                protected void onPostExecute(List<FileInfo> files) {
                    // A stale result returns here without calling setFiles, so loadState stays at
                    // loading until the newer task publishes.
                    if (generation != loadGeneration) return;
                    publishFiles(files);
                }

                protected List<FileInfo> loadFilesInBackground(Void... params) {
                    return loadFiles();
                }

                protected void publishFiles(List<FileInfo> files) {
                    FileLoader.this.setFiles(files);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            // In the synchronous branch loadFiles runs on the caller's thread, so both listener
            // callbacks fire before load returns.
            startLoading();
            setFiles(loadFiles());

        }

    }

    /********************************************************************************************
     *                                      Pagination Methods
     ********************************************************************************************/

    public boolean canLoadMore() {
        // Uses the same guards as loadMore, so a true result means the next loadMore call will
        // actually fetch a page.
        return loadMoreEnabled && !loadingMore && loadState != STATE_LOADING && this instanceof Paginated;
    }

    @SuppressLint("StaticFieldLeak")
    public void loadMore() {

        com.common.Logger.log("check LoadMoreData");


        // Each guard turns the call into a no-op: paging is disabled, a load is running, a page is
        // already being fetched, or the subclass is not Paginated.
        if(!loadMoreEnabled || loadState == STATE_LOADING || loadingMore || !(this instanceof Paginated))
            return;
        com.common.Logger.log("start LoadMoreData");

        // The page index advances before the fetch, so the first call after applyBuilder sees page
        // 1.
        pageIndex++;
        // The generation is captured without incrementing it. If load() starts in the meantime,
        // for example moving the counter from 3 to 4, the pending page is discarded.
        final int generation = loadGeneration;

        if(async) {

            new AsyncTask<Void, Void, List<FileInfo>>() {

                @Override
                protected void onPreExecute() {

                    // Setting loading here makes further loadMore and canLoadMore calls refuse
                    // until publishMore sets it back to loaded.
                    loadState = STATE_LOADING;

                }

                @Override
                protected List<FileInfo> doInBackground(Void... params) {
                    return loadNextPageInBackground(params);
                }

                @Override
                protected void onPostExecute(List<FileInfo> files) {
                    if (generation != loadGeneration) return;
                    publishMore(files);
                }

                protected List<FileInfo> loadNextPageInBackground(Void... params) {
                    return ((Paginated) FileLoader.this).loadNextPage();
                }

                protected void publishMore(List<FileInfo> files) {

                    loadState = STATE_LOADED;
                    // Pages go only to appendFiles and the files field is left as it was, so
                    // getFiles still returns the result of the last full load.
                    listener.appendFiles(files);

                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            // The synchronous path appends through the listener before marking the loader loaded
            // again.
            loadState = STATE_LOADING;
            List<FileInfo> files = ((Paginated) this).loadNextPage();
            listener.appendFiles(files);
            loadState = STATE_LOADED;

        }

    }

}
