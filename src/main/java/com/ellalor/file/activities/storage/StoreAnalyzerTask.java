/*
 * Runs five file scanners and reads SD card space on a background thread. Back on the UI thread,
 * it combines their sizes with internal-storage space into a StoreObject, saves it under
 * "PREF_NAME_STORE" and passes it to the view. Scanner sizes are read only in onPostExecute, after
 * doInBackground has finished the scans. On each volume, "others" is the used space minus the five
 * scanned categories.
 */
package com.ellalor.file.activities.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.activities.main.apk.ApkFileScanner;
import com.ellalor.file.activities.main.audio.AudioScanner;
import com.ellalor.file.activities.main.documents.DocumentScanner;
import com.ellalor.file.activities.main.folders.FolderScanner;
import com.ellalor.file.activities.main.media.MediaFileScanner;
import com.ellalor.file.database.prefs.StoreObjectPrefs;
import com.ellalor.file.models.StoreObject;
import com.ellalor.file.util.FileUtils2;

public class StoreAnalyzerTask extends AsyncTask<Void, Void, Void>{
    private StorageView view;
    private Context context;
    private StoreObject storeObject;
    /**
     * Filled by loadSdcardInfo on the worker thread and read in onPostExecute; they stay 0 when no
     * card path is found.
     */
    private double totalSdcardGb;
    private double freeSdcardGb;
    private long sdcardUsedBytes;
    private MediaFileScanner mediaScanner;
    private AudioScanner audioScanner;
    private ApkFileScanner apkScanner;
    private DocumentScanner documentScanner;
    private FolderScanner folderScanner;

    public StoreAnalyzerTask(Context context, StorageView view){
        this.context = context;
        this.storeObject = new StoreObject();
        this.view = view;
        mediaScanner = new MediaFileScanner(context);
        audioScanner = new AudioScanner(context);
        folderScanner = new FolderScanner(context);
        apkScanner = new ApkFileScanner(context);
        documentScanner = new DocumentScanner(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // The scans run one after another in this order on the worker thread, and their results
        // stay in the scanner objects.
        mediaScanner.scan();
        audioScanner.scan();
        folderScanner.scanFolders();
        documentScanner.scan();
        apkScanner.scan();
        loadSdcardInfo();
        return null;
    }

    @Override
    protected void onPostExecute(Void res) {
        super.onPostExecute(res);

        // Internal space is measured at the path in the EXTERNAL_STORAGE environment variable, and
        // this runs on the UI thread.
        double totalInternalGb = FileUtils2.bytesToGb(FileUtils2.getTotalSpace(System.getenv("EXTERNAL_STORAGE")));
        double freeInternalGb = FileUtils2.bytesToGb(FileUtils2.getFreeSpace(System.getenv("EXTERNAL_STORAGE")));
        long totalInternalUseBytes = FileUtils2.getTotalSpace(System.getenv("EXTERNAL_STORAGE")) - FileUtils2.getFreeSpace(System.getenv("EXTERNAL_STORAGE"));

        if(storeObject != null && view != null){
            storeObject.totalImageInternal = mediaScanner.getInternalSize();
            storeObject.totalVideoInternal = folderScanner.getInternalSize();
            storeObject.totalAudioInternal = audioScanner.getInternalSize();
            storeObject.totalDocumentInternal = documentScanner.getOtherSize();
            storeObject.totalAppInternal = apkScanner.getInternalSize();
            storeObject.totalInternal = totalInternalGb;
            storeObject.freeInternal = freeInternalGb;
            // Example: 20,000 bytes used and categories totalling 15,000 give 5,000 for others.
            // These values are bytes, while totalInternal and freeInternal are GB.
            storeObject.totalOthersInternal = (totalInternalUseBytes - (storeObject.totalImageInternal + storeObject.totalAudioInternal + storeObject.totalVideoInternal + storeObject.totalDocumentInternal + storeObject.totalAppInternal));

            storeObject.totalImageSdcard = mediaScanner.getSdcardSize();
            storeObject.totalAudioSdcard = audioScanner.getExternalSize();
            storeObject.totalVideoSdcard = folderScanner.getExternalSize();
            storeObject.totalDocumentSdcard = documentScanner.getSpecialSize();
            storeObject.totalAppSdcard = apkScanner.getExternalSize();
            storeObject.totalOthersSdcard = (sdcardUsedBytes - (storeObject.totalImageSdcard + storeObject.totalAudioSdcard + storeObject.totalVideoSdcard + storeObject.totalDocumentSdcard + storeObject.totalAppSdcard));
            storeObject.totalSdcard = totalSdcardGb;
            storeObject.freeSdcard = freeSdcardGb;
            // Saved before the view is told, so the next load displays this result as its cached
            // first value.
            StoreObjectPrefs.saveStoreObject(context, storeObject, "PREF_NAME_STORE");
            view.onStoreLoaded(storeObject);
        }
        view.hideProgress();
    }

    private void loadSdcardInfo(){
        String sdcardPath = FileUtils2.getExternalSdCardPath(context);
        if(sdcardPath != null){
            totalSdcardGb = FileUtils2.bytesToGb(FileUtils2.getTotalSpace(sdcardPath));
            freeSdcardGb = FileUtils2.bytesToGb(FileUtils2.getFreeSpace(sdcardPath));
            // Used space is worked out from byte counts, not from the GB doubles above.
            sdcardUsedBytes = FileUtils2.getTotalSpace(sdcardPath) - FileUtils2.getFreeSpace(sdcardPath);
        }
    }
}
