/*
 * Watches one directory and turns its file events into intents for ObserverService. A created
 * entry, or one closed after writing, becomes add_path with the entry's full path. Deletion of the
 * watched directory itself becomes remove_path with the directory path, and moves are only logged.
 */
package com.ellalor.file.observer;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import com.common.Logger;

public class PathObserver extends FileObserver {

    String path;
    Context context;

    public PathObserver(Context context, String path) {
        super(path);
        this.path = path;
        this.context = context;
    }

    @Override
    public void onEvent(int event, String file) {
        Intent service = new Intent(context.getApplicationContext(), ObserverService.class);
        // Masking with ALL_EVENTS drops flag bits such as IN_ISDIR, so creating a subdirectory
        // still matches CREATE.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.CLOSE_WRITE:
                Logger.debug("Observe Event : " + event + "\nPath : " + file);
                service.setAction("com.ellalor.file.add_path");
                // Example: path /sdcard/Download with file a.pdf gives /sdcard/Download/a.pdf.
                service.putExtra("path", path + "/" + file);
                context.startService(service);
                break;
            case FileObserver.MOVED_FROM:
                Logger.debug("Observe Event : " + event + "\nPath : " + file);
                break;
            case FileObserver.MOVED_TO:
                Logger.debug("Observe Event : " + event + "\nPath : " + file);
                break;
            case FileObserver.CREATE:
                Logger.debug("Observe Event : " + event + "\nPath : " + file);
                service.setAction("com.ellalor.file.add_path");
                service.putExtra("path", path + "/" + file);
                context.startService(service);
                break;
            case FileObserver.DELETE_SELF:
                Logger.debug("Observe Event : " + event + "\nPath : " + file);
                service.setAction("com.ellalor.file.remove_path");
                // Sends the directory's own path, which is the key ObserverService stored this
                // observer under.
                service.putExtra("path", path);
                context.startService(service);
                break;
            default:
                break;
        }

    }
}
