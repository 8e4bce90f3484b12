/*
 * Supplies StorageActivity's data. load shows the StoreObject cached under "PREF_NAME_STORE" right
 * away and then starts a background StoreAnalyzerTask; refresh starts only the task.
 */
package com.ellalor.file.activities.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.activities.base.BasePresenter;
import com.ellalor.file.database.prefs.StoreObjectPrefs;
import com.ellalor.file.models.StoreObject;

public class StoragePresenter extends BasePresenter<StorageViewContract>{
    private Context context;
    private StorageView storageView;

    public StoragePresenter( Context context, StorageView storageView ) {
        // The base class gets null; updates go to storageView instead.
        super(null);
        this.context = context;
        this.storageView = storageView;
    }

    public void load(){
        StoreObject storeObject = StoreObjectPrefs.loadStoreObject(context, "PREF_NAME_STORE");
        storageView.showProgress();
        storageView.onStoreLoaded(storeObject);
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting on AsyncTask's
        // default serial executor.
        new StoreAnalyzerTask(context, storageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void refresh(){
        storageView.showProgress();
        new StoreAnalyzerTask(context, storageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
