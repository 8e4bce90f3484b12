/*
 * Supplies the document category to the browse screens. createRootItem builds the entry that
 * stands for the category, and the constructor configures the inherited loader through its Builder
 * under the "document" type with async loading. loadFiles queries the media index for nine
 * document MIME types outside the recycle bin, newest first. It turns each row whose file still
 * exists on disk into a FileInfo.
 */
package com.ellalor.file.activities.main.documents.picker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentFileLoader extends FileLoader {

    /**
     * The root is a virtual entry whose path is the fixed marker "root", not a real folder; its
     * type "document" matches the type given to the Builder below.
     */
    public static FileInfo createRootItem() {
        FileInfo rootItem = new FileInfo();
        rootItem.setPath("root");
        rootItem.setName(BaseApplication.getAppContext().getString(R.string.txt_documents));
        rootItem.setType("document");
        return rootItem;
    }

    /**
     * Builder.applyTo wires the listener, the context and the async flag into this instance, so
     * the inherited fields, such as context, are set before loadFiles runs.
     */
    public DocumentFileLoader(Context context, LoaderListener listener) {
        new Builder(context, "document")
                .setListener(listener)
                .setAsync(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {
        List<FileInfo> files = new ArrayList<>();
        try{
            Uri uri = MediaStore.Files.getContentUri("external");
            // The nine placeholders must match the nine entries in mimes; the helper's clause is
            // joined with AND so that recycle-bin entries are dropped by the query itself.
            String selection = "mime_type IN (?,?,?,?,?,?,?,?,?) AND " + MediaStoreHelper.getExcludeRecycleBinSelection(context);
            String[] mimes = {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx")

            };
            // Sorting by DATE_MODIFIED descending puts the most recently changed documents first.
            Cursor cursor = context.getContentResolver().query(uri, null, selection, mimes, MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC");
            if(null == cursor) return files;
            try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String fname = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File file = new File(fname);
                // The index can still list files that have been deleted, so only paths present on
                // disk are returned.
                if (file.exists()) {
                    FileInfo fileInfo = new FileInfo(fname, file.getName());
                    fileInfo.isDirectory = false;
                    fileInfo.sizeFile = file.length();
                    fileInfo.modifyTime = file.lastModified();
                    files.add(fileInfo);
                }
                cursor.moveToNext();
            }

            } finally {
                cursor.close();
            }
        }catch (Exception ex){
        }
        // After an exception, the rows gathered before it are still returned, and an empty list if
        // none were.
        return files;
    }

}
