/*
 * Scans the device media index for document files and totals their sizes in two groups. scan()
 * queries the external files collection for seven document MIME types, newest first. Each row that
 * is not hidden and can be read becomes a FileInfo in the internal list, and its length is added
 * to either the special or the other total. The getters report the totals from the last scan, so
 * scan() must run first.
 */
package com.ellalor.file.activities.main.documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentScanner {

    /**
     * Filled by scan() and cleared at the start of each scan; no getter returns it.
     */
    private List<FileInfo> files = new ArrayList<>();
    private long otherSize = 0;
    private long specialSize = 0;
    private Context context;

    public DocumentScanner(Context context) {
        this.context = context;
    }

    /**
     * Resets the list and both totals before querying, so repeated calls give fresh values rather
     * than adding to the old ones. Any exception ends the scan silently, leaving whatever was
     * counted up to that point.
     */
    public void scan() {
        try {
            files.clear();
            otherSize = 0;
            specialSize = 0;

            Uri uri = MediaStore.Files.getContentUri("external");
            String[] mimes = {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx")
            };
            // The seven placeholders match the seven entries in mimes one for one.
            Cursor cursor = context.getContentResolver().query(uri, null, "mime_type IN (?,?,?,?,?,?,?)", mimes, MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC");
            // With no cursor, the totals stay at the zero set above.
            if(null == cursor) return;
            try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String fname = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                // Example: two readable files of 100 and 200 bytes, where only the first is in
                // external storage, give specialSize 100 and otherSize 200.
                boolean  isSpecial = FileUtils2.isInExternalStorage(context,fname);
                File file= new File(fname);
                if(!file.isHidden() && file.canRead()) {
                    FileInfo fileInfo = new FileInfo(fname, file.getName());
                    fileInfo.isDirectory = false;
                    fileInfo.sizeFile = file.length();
                    files.add(fileInfo);
                    if (isSpecial){
                        specialSize += file.length();
                    }else {
                        otherSize += file.length();
                    }
                }
                cursor.moveToNext();
            }

            } finally {
            cursor.close();
            }
        }catch (Exception ex){
        }
    }
    public long getSpecialSize() {
        return specialSize;
    }
    public long getOtherSize() {
        return otherSize;
    }
}
