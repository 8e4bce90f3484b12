/*
 * Deletes one cloud cache directory off the UI thread and then shows a success toast. The first
 * execute() argument picks the directory through FileUtils2.getCloudCacheDir; deletion runs in
 * doInBackground, and the toast runs afterwards in onPostExecute on the main thread.
 */
package com.ellalor.file.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.common.ToastHelper;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.io.File;

public class ClearCacheTask extends AsyncTask<String, Void, Void> {

    private Context context;

    public ClearCacheTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        return deleteCache(params);
    }

    protected Void deleteCache(String... params) {
        // Only the first argument is read; calling execute() with no arguments throws here.
        String type = params[0];
        String fileString = FileUtils2.getCloudCacheDir(context, type);
        File file = new File(fileString);
        // A missing directory is skipped, yet the toast is still shown.
        if (file.exists()) {
            FileOperations.deleteRecursively(file);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        showClearedToast(aVoid);
    }

    protected void showClearedToast(Void aVoid) {
        super.onPostExecute(aVoid);
        ToastHelper.show(context, context.getString(R.string.clear_cache_cloud_success));
    }
}
