/*
 * Keeps FileObserver watches on every visible directory under external storage and an optional
 * secondary SD card, and posts a notification for each visible, non-empty file created or finished
 * writing there. All requests arrive as start-service intents, which onStartCommand dispatches by
 * action. PathObserver sends add_path and remove_path intents back into this service, and the
 * static helpers send start, untrack and clear-untrack requests. The observers map, the observing
 * flag and the untracked-path list are the shared state. Add and remove requests only act after
 * startObserving has succeeded, and that needs storage permission.
 */
package com.ellalor.file.observer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.ImageUtils;
import com.ellalor.file.util.PermissionHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class ObserverService extends Service {

    /**
     * True from a successful startObserving until the next stopObserving; while false, add and
     * remove requests only attempt startObserving.
     */
    private boolean observing = false;
    /**
     * Keyed by absolute directory path; created lazily by startObserving and emptied, not nulled,
     * by stopObserving.
     */
    private HashMap<String, FileObserver> observers;
    // Paths whose new files should not be notified
    private List<String> untrackedPaths = new ArrayList<>();


    // Paths containing a hidden (dot) segment will not be observed

    String excludedPathFragment = "/.";

    public ObserverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null: the service is driven only through startService intents and offers no
        // binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // The system passes a null intent when it restarts a sticky service, and the app's screens
        // start it without an action; both are treated as a request to start observing.
        if (intent == null || intent.getAction() == null) {
            action = "com.ellalor.file.start_observe";
        } else {
            action = intent.getAction();
        }
        Logger.debug(action);
        // Any other action is ignored, and the service still returns START_STICKY.
        if ("com.ellalor.file.start_observe".equals(action)) {
            startObserving();
        } else if ("com.ellalor.file.stop_observe".equals(action)) {
            stopObserving();
        } else if ("com.ellalor.file.add_path".equals(action)) {
            // The intent cannot be null in this branch, because a null intent was mapped to the
            // start action above.
            addObservedPath(intent.getStringExtra("path"));
        } else if ("com.ellalor.file.remove_path".equals(action)) {
            removeObservedPath(intent.getStringExtra("path"));
        } else if ("com.ellalor.file.untrack_path".equals(action)) {
            addUntrackedPath(intent.getStringExtra("path"));
        } else if ("com.ellalor.file.remove_untrack_path".equals(action)) {
            if (untrackedPaths != null) {
                untrackedPaths.clear();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, which is what
        // produces the null intent handled above.
        return START_STICKY;
    }


    /**
     * Handles a DELETE_SELF report from a watched directory. When observation is off, the path is
     * dropped and a full startObserving is attempted instead.
     */
    private void removeObservedPath(String path) {
        Logger.debug("ACTION_REMOVE_PATH:" + path);
        if (!observing) {
            startObserving();
        } else {
            // A null path, or one with no watcher, is a no-op.
            if (path != null && observers != null) {
                if (observers.containsKey(path)) {
                    Logger.debug("removeObserve : " + path);
                    FileObserver observer = observers.get(path);
                    observer.stopWatching();
                    observers.remove(path);
                }
            }
        }
    }

    /**
     * Handles a CREATE or CLOSE_WRITE report. When observation is off, the path is dropped and a
     * full startObserving is attempted instead.
     */
    private void addObservedPath(String path) {
        Logger.debug("ACTION_ADD_PATH:" + path);
        if (!observing) {
            startObserving();
        } else {
            if (path != null) {
                File file = new File(path);
                // Example: creating /sdcard/Photos/Trip adds a watcher keyed by that path, so
                // files later written inside it are reported too. Its subdirectories are not
                // walked here; each one gets a watcher when its own CREATE arrives.
                if (file.isDirectory()) {
                    Logger.debug("addObserve : " + path);
                    PathObserver observer = new PathObserver(this, path);
                    observers.put(path, observer);
                    observer.startWatching();
                } else {
                    // Path is not a directory, should be a file
                    if (!isUntrackedPath(path) && FileOperations.isVisibleFile(file)) {
                        notifyNewFile(path);
                    }
                }
            }
        }
    }

    /**
     * Duplicates are skipped, so each path is held once; matching is exact string equality, and
     * the list lives only in memory.
     */
    private void addUntrackedPath(String path) {
        Logger.debug("ACTION_UNTRACK_PATH:" + path);
        if (!untrackedPaths.contains(path)) {
            untrackedPaths.add(path);
        }
    }

    private boolean isUntrackedPath(String path) {
        return untrackedPaths.contains(path);
    }


    /**
     * Builds the watcher map with an iterative depth-first walk from the storage roots, then
     * starts every watcher once the walk is done. Without storage permission it returns before
     * setting observing, so a later request retries.
     */
    private void startObserving() {
        if (observing) return;
        // Check permission
        PermissionHelper permissionHelper = PermissionHelper.getInstance();
        if (!permissionHelper.hasStoragePermission(this)) {
            return;
        }
        Logger.debug("startObserve");
        observing = true;
        // Reused across stop and start, since stopObserving clears the map but keeps the instance.
        if (observers == null) {
            observers = new HashMap<String, FileObserver>();
        }
        //Check storage
        String secStoragePath = FileUtils2.getExternalSdCardPath(this);
        String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        Stack<String> stack = new Stack<String>();
        stack.push(internalStoragePath);
        // The secondary card is walked only when a path for it is found.
        if (secStoragePath != null) {
            stack.push(secStoragePath);
        }
        // Directories skipped because hasNoMediaFile flagged them; they are never pushed, so their
        // whole subtree stays unwatched.
        List<String> hiddenPaths = new ArrayList<>();
        do {
            String pop = stack.pop();
            PathObserver observer = new PathObserver(this, pop);
            // Each popped directory, each root included, gets a watcher before its children are
            // listed.
            observers.put(pop, observer);

            File file = new File(pop);
            try {
                // listFiles returns null for an unreadable or non-directory path, which leaves
                // that directory with a watcher but no children pushed.
                if (file.listFiles() != null) {
                    for (File item : file.listFiles()) {
                        String childPath = item.getAbsolutePath();

                        // Example: /storage/emulated/0/.thumbnails contains "/." and is skipped
                        // along with everything beneath it.
                        if (childPath.contains(excludedPathFragment)) {
                            continue;
                        }

                        if (!item.isDirectory() || !FileOperations.isVisibleDirectory(item)) continue;
                        if (hiddenPaths.contains(childPath)) {
                            continue;
                        }
                        if (FileUtils2.hasNoMediaFile(item)) {
                            hiddenPaths.add(childPath);
                            continue;
                        }
                        stack.push(childPath);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } while (!stack.isEmpty());
        // Watchers start only after the map is complete.
        Collection<FileObserver> list = observers.values();
        for (FileObserver observer : list) {
            observer.startWatching();
        }
    }

    public void notifyNewFile(String path) {
        showNewFileNotification(this, path);
    }

    /**
     * Posts nothing when the notify_new_file preference (default true) is off. Otherwise it posts
     * only for a regular, visible, non-empty file whose parent is not flagged by hasNoMediaFile.
     */
    public static void showNewFileNotification(Context context, final String path) {
        boolean notifyNewFile = Prefs.get(context, "notify_new_file", true);
        if (!notifyNewFile) return;
        File newFile = new File(path);
        if (!newFile.isFile() || !FileOperations.isVisibleFile(newFile) || FileOperations.hasNoMediaFile(newFile.getParent()) || newFile.length() <= 0) {
            return;
        }
        Logger.debug("DevTag new File : " + path);

        // The path hash serves as both the notification id and the PendingIntent request code, so
        // a repeat for the same path replaces the earlier notification and its intent.
        int id = path.hashCode();
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction("ACTION_NOTIFICATION");
        activityIntent.putExtra("KEY_PATH_FILE", path);
        // NEW_TASK is required because the context may be a service rather than an activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, so
        // KEY_PATH_FILE always carries this path.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(newFile.getName());
        builder.setContentText(FileUtils2.formatFileSize(path) + " - " + newFile.getPath());
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        if (FileUtils2.isImage(path)) {
            try {
                // The image is decoded sampled toward a 1024 by 512 box. If decoding fails, only
                // the large picture is lost; the notification is still posted.
                int MAX_SIZE = 1024;
                int width = MAX_SIZE;
                int height = MAX_SIZE / 2;
                Bitmap bm = ImageUtils.decodeSampledBitmap(newFile, width, height);
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bm));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case nothing is posted.
        if (notificationManager != null) {
            try {
                notificationManager.notify(id, notification);
            } catch (Exception e) {
                Logger.error(e);
            }

        }
    }


    /**
     * Stops every watcher and empties the map, but keeps the untracked paths. Clearing observing
     * lets the next start action rebuild the tree.
     */
    private void stopObserving() {
        Logger.debug("stopObserve");
        observing = false;
        if (observers != null) {
            Collection<FileObserver> list = observers.values();
            for (FileObserver observer : list) {
                observer.stopWatching();
            }
            observers.clear();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopObserving();
    }

    public static void startObserveService(Context context) {

        // On API 26 and later this does nothing; background apps there are restricted from
        // starting services with startService.
        if (Build.VERSION.SDK_INT < 26) {
            Intent service = new Intent(context, ObserverService.class);
            service.setAction("com.ellalor.file.start_observe");
            context.startService(service);
        }
    }

    /**
     * A later add_path for exactly this path posts no notification. The path is recorded even
     * while observation is off.
     */
    public static void sendUntrackPath(Context context, String path) {
        Logger.debug(" DevTag untrackPath : " + path);
        Intent service = new Intent(context, ObserverService.class);
        service.setAction("com.ellalor.file.untrack_path");
        service.putExtra("path", path);
        context.startService(service);
    }

    public static void sendClearUntrackedPaths(Context context) {
        Logger.debug(" DevTag removeUntrackPaths : ");
        Intent service = new Intent(context, ObserverService.class);
        service.setAction("com.ellalor.file.remove_untrack_path");
        context.startService(service);
    }

}
