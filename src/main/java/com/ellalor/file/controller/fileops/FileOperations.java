/*
 * Copying, moving, deleting, renaming, folder creation, text file reading and writing, zipping and
 * unzipping for a file manager on Android. Each public entry point first checks whether a path
 * lies on the removable SD card. If it does and the device runs API 21 or later, the work goes
 * through a DocumentFile tree opened from the URI stored under "TREE_URI". Otherwise it uses plain
 * java.io. An instance keeps byte counters, an optional listener, a volatile cancel flag and the
 * open copy channels, all shared by the copy methods and cancel(). Copy and move calls detach the
 * listener when they end, so it must be set again before each operation. Zipping and extracting
 * report progress through FileActionBroadcasts instead.
 */
package com.ellalor.file.controller.fileops;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.recyclebin.RecycleBinManager;
import com.ellalor.file.services.FileActionBroadcasts;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.OperationResult;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds per-operation copy state, so one instance is meant to run one copy or move at a time, with
 * cancel() called from another thread.
 */
@SuppressLint("DefaultLocale") public class FileOperations {

	/**
	 * Denominator for progress percentages. Entry points set it only when a listener is attached,
	 * because only the listener copy loops report progress.
	 */
	private long totalBytes = 0;
    /**
     * Bytes written so far across every file of the current operation. The stream copy loops add
     * each buffer's length to it.
     */
    private long copiedBytes = 0;
    /**
     * Highest percent already reported. notifyProgress calls the listener only when a new value is
     * larger, so each percent fires at most once.
     */
    private long lastProgress=0;
    /**
     * Kept in fields rather than locals so that cancel() can close them while transferTo is
     * running, which ends the copy with an exception.
     */
    private FileChannel sourceChannel;
    private FileChannel targetChannel;

    // Cho phép hủy giữa chừng
    private volatile boolean cancelled = false;

    /**
     * Sets the flag that the copy loops check between buffers and between files, then closes any
     * channels an unmonitored copy holds open. Each copy entry point clears the flag again when it
     * starts, so a cancel issued before a call does not stop it.
     */
    public void cancel() {
        cancelled = true;
        try {
            if (sourceChannel != null) {
                sourceChannel.close();
                sourceChannel = null;
            }
            if (targetChannel != null) {
                targetChannel.close();
                targetChannel = null;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Receives percent updates from the buffered copy loops; it is only driven while
     * copyFileToPath or copyFileToSdCard runs with a listener attached.
     */
    public interface ProgressListener {
        /**
         * Gọi định kỳ khi có tiến triển.
         * @param percent  phần trăm hoàn thành (0–100)
         */
        void onProgress(int percent);
    }

    // Listener được gán từ bên ngoài (có thể null)
    private ProgressListener listener;

    /**
     * Also resets the three counters, so attaching a listener starts progress from zero.
     * Operations call setListener(null) when they finish, which detaches it.
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;

        this.totalBytes = 0;
        this.copiedBytes = 0;
        this.lastProgress=0;

    }

	/**
	 * Finds the SD card root and stores its last path segment under "SDCARD_NAME", which
	 * getSdCardRelativePath later uses to map paths into the DocumentFile tree. It runs again on
	 * every isOnSdCard call, so that preference is rewritten often.
	 */
	public static String getSdCardPath(Context context) {
		String path = "";
		try {
			// A path found here only updates SDCARD_NAME; the returned value comes from the
			// external files directories below.
			path = getSecondaryStoragePath();
			// A non-zero File.length() serves as the presence test here and below.
			if (!path.isEmpty() && new File(path).length() != 0) {
				try {
					String[] sdcard = path.split("\\/");
					Prefs.putString(context, "SDCARD_NAME", sdcard[sdcard.length -1]);
				} catch (Exception e) {
					Logger.log(e);
				} 
			} 
			// The "mounted" argument is only a subdirectory name for the app's external files
			// directories; index 0 is primary storage, so the loop starts at 1 to look at
			// secondary volumes.
			File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, "mounted");
			if(externalFilesDirs.length >= 2){
				for (int i = 1; i < externalFilesDirs.length; i++) {
					if(externalFilesDirs[i] != null){
						String filesDirPath = externalFilesDirs[i].getPath();
						// The volume root is the part before "/Android/data/". For example
						// "/storage/1234-ABCD/Android/data/pkg/files/mounted" gives
						// "/storage/1234-ABCD" and SDCARD_NAME "1234-ABCD". A path without that
						// marker makes substring throw, which ends the search through the catch
						// below.
						int firstIndex = filesDirPath.indexOf("/Android/data/");
						path = filesDirPath.substring(0, firstIndex);
						
						if (new File(path).length() != 0) {
							try {
								String[] sdcard = path.split("\\/");
								Prefs.putString(context, "SDCARD_NAME", sdcard[sdcard.length -1]);
							} catch (Exception e) {
								Logger.log(e);
							}
							// The first secondary volume that passes the length test wins, and
							// later volumes are not examined.
							return filesDirPath.substring(0, firstIndex);
						}
					}
				}
			}
			
			
        } catch (Exception e) {
            Logger.log(e);
        }
		// Returned when no secondary volume qualifies or an exception occurred; isOnSdCard then
		// treats every path as internal.
		return "";
	}

    /**
     * Prefers the SECONDARY_STORAGE environment variable when it names an existing file. Otherwise
     * it probes the fixed candidate list in order and returns the first that exists, or an empty
     * string.
     */
    @SuppressLint("SdCardPath") private static String getSecondaryStoragePath() {
        String path = "";
        File file = new File(System.getenv("SECONDARY_STORAGE") == null ? "" : System.getenv("SECONDARY_STORAGE"));
        if (file.exists()) {
            path = file.getAbsolutePath();
        } else {
            String[] paths = {"/storage/sdcard1", "/storage/extsdcard", "/storage/sdcard0/external_sdcard", "/mnt/extsdcard", "/mnt/sdcard/external_sd", "/mnt/external_sd", "/mnt/media_rw/sdcard1", "/removable/microsd", "/mnt/emmc", "/storage/external_SD", "/storage/ext_sd", "/storage/removable/sdcard1", "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4", "/sdcard1", "/sdcard2", "/storage/microsd"};
            for (String str : paths) {
                try {
                    File mFile = new File(str);
                    if (mFile.exists()) {
                        path = mFile.getAbsolutePath();
                        break;
                    }
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }

        return path;
    }

    // Lấy dung lượng thư mục
    private long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += getFolderSize(file);
            }
        }
        return size;
    }

    /**
     * Case-sensitive suffix match against the extension table, with no lowercasing (unlike
     * isApkFile). The image, video, audio and compressed checks below follow the same loop.
     */
    private boolean isDocumentFile(String name) {
        boolean shouldInclude = false;
        for (int i = 0; i < ArchiveExtensions.DOCUMENT_EXTENSIONS.length; i++) {
            if (name.endsWith(ArchiveExtensions.DOCUMENT_EXTENSIONS[i])) {
                shouldInclude = true;
                break;
            }
        }
        return shouldInclude;
    }

	/**
	 * Public suffix test over IMAGE_EXTENSIONS, also used through listFilesByType for the "image"
	 * type.
	 */
	public boolean isImageFile(String name) {
        boolean shouldInclude = false;
        for (int i = 0; i < ArchiveExtensions.IMAGE_EXTENSIONS.length; i++) {
            if (name.endsWith(ArchiveExtensions.IMAGE_EXTENSIONS[i])) {
                shouldInclude = true;
                break;
            }
        }
        return shouldInclude;
    }

    /**
     * Public suffix test over VIDEO_EXTENSIONS.
     */
    public boolean isVideoFile(String name) {
        boolean shouldInclude = false;
        for (int i = 0; i < ArchiveExtensions.VIDEO_EXTENSIONS.length; i++) {
            if (name.endsWith(ArchiveExtensions.VIDEO_EXTENSIONS[i])) {
                shouldInclude = true;
                break;
            }
        }
        return shouldInclude;
    }

    /**
     * Public suffix test over AUDIO_EXTENSIONS.
     */
    public boolean isAudioFile(String name) {
        boolean shouldInclude = false;
        for (int i = 0; i < ArchiveExtensions.AUDIO_EXTENSIONS.length; i++) {
            if (name.endsWith(ArchiveExtensions.AUDIO_EXTENSIONS[i])) {
                shouldInclude = true;
                break;
            }
        }
        return shouldInclude;
    }

    /**
     * Suffix test over COMPRESS_EXTENSIONS, used for the "compress" type.
     */
    private boolean isCompressedFile(String name) {
        boolean shouldInclude = false;
        for (int i = 0; i < ArchiveExtensions.COMPRESS_EXTENSIONS.length; i++) {
            if (name.endsWith(ArchiveExtensions.COMPRESS_EXTENSIONS[i])) {
                shouldInclude = true;
                break;
            }
        }
        return shouldInclude;
    }

    /**
     * Lowercases first, so ".APK" and ".apk" both match.
     */
    private boolean isApkFile(String name) {
        return name.toLowerCase().endsWith(".apk");
    }

    /**
     * Returns the non-hidden, readable subdirectories of path, or null when the path does not
     * exist or cannot be listed; callers check for null.
     */
    private File[] listDirectories(String path) {
        File directory = new File(path);
        File[] allFiles = null;
        if (directory.exists()) {
            allFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    return file.isDirectory() && (!file.isHidden()) && file.canRead();
                }
            });
        }
        return allFiles;
    }

    /**
     * Same filter as listDirectories but for regular files. copyDirectory uses both, so hidden or
     * unreadable entries are never copied.
     */
    private File[] listRegularFiles(String path) {
        File directory = new File(path);
        File[] allFiles = null;
        if (directory.exists()) {
            allFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    return (file.isFile()) && (!file.isHidden()) && file.canRead();
                }
            });
        }

        return allFiles;
    }

    /**
     * Lists the visible, readable regular files directly inside path whose names fit the type key.
     * It does not recurse, and an unknown key yields an empty array.
     */
    private File[] listFilesByType(String path, final String type) {
        File directory = new File(path);
        File[] allFiles = null;
        if (directory.exists()) {
            allFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);

                    if (file.exists() && file.isFile() && (!file.isHidden()) && file.canRead()) {
                        // Keys are compared exactly: "document", "image", "video", "audio",
                        // "compress", "app" or "folder".
                        if (type.equals("document")) {
                            return isDocumentFile(name);
                        } else if (type.equals("image")) {
                            return isImageFile(name);
                        } else if (type.equals("video")) {
                            return isVideoFile(name);
                        } else if (type.equals("audio")) {
                            return isAudioFile(name);
                        } else if (type.equals("compress")) {
                            return isCompressedFile(name);
                        } else if (type.equals("app")) {
                            return isApkFile(name);
                        } else if (type.equals("folder")) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    return false;
                }
            });
        }

        return allFiles;
    }

    /**
     * Sums lengths of the given files; a null array gives 0, and a file whose length lookup throws
     * is skipped.
     */
    private long totalSize(File[] files) {
        long total = 0;
        if (files != null) {
            for (File file : files) {
                try {
                    total += file.length();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
        return total;
    }

    /**
     * Recursive size of a file or folder. A null or empty path gives 0, and a listing failure (a
     * missing path, for instance) stops the sum with whatever was counted before it.
     */
    public static long sizeOfPath(String path) {
        long length = 0;
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.isFile()) {
                length = file.length();
            } else {
                try {
                    // listFiles returns null for a non-directory or unreadable path; the resulting
                    // exception is swallowed by the empty catch.
                    File[] allFiles = file.listFiles();
                    for (File file2 : allFiles) {
                        if (file2.isFile()) {
                            length += file2.length();
                        } else {
                            length += sizeOfPath(file2.getPath());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return length;
    }

    /**
     * Copies the matching files directly inside from into a folder named after from under to. For
     * example from "/sdcard/DCIM", to "/sdcard/Backup", type "image" puts the images into
     * "/sdcard/Backup/DCIM". When nothing matches, no folder is created and success is still
     * returned.
     */
    public OperationResult copyFiles(Context context, String from, String to, String type) {
		if (isOnSdCard(context, to) && Build.VERSION.SDK_INT >= 21) {
            if (!hasSdCardPermission(context))
                return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
        }
        this.cancelled = false;
        // Subfolders of from are not visited unless they appear as regular files, since
        // listFilesByType filters on isFile.
        File[] files = listFilesByType(from, type);
        if (files != null && files.length > 0) {
            if(listener != null) {
                // Progress is measured over the whole batch, so copiedBytes keeps growing across
                // files instead of restarting per file.
                this.totalBytes = totalSize(files);
                this.copiedBytes=0;
                this.lastProgress=0;
            }
            // The destination folder keeps the source folder's name; only its absence triggers
            // creation, so an existing folder is merged into.
            File targetPath = new File(to, new File(from).getName());
            if (!targetPath.exists()) {
                // createFolder reports an existing folder as failure, which is why existence is
                // checked first.
                if (!createFolder(context, to, targetPath.getName()).isSuccess())
                    return new OperationResult(false, context.getString(R.string.message_copy_failed));
            }
            // Cancellation is checked only between files; a break here still falls through to the
            // success result below.
            for (File file : files) {
                if(this.cancelled) break;
                if (!copyFileToPath(context, file, targetPath.getPath()).isSuccess())
                    return new OperationResult(false, context.getString(R.string.message_copy_failed));
            }
        }

        // Detaches the listener and resets counters whether or not any file was copied.
        setListener(null);
        return new OperationResult(true, context.getString(R.string.txt_copy_success));
    }

    /**
     * Moves matching files one by one by copying then deleting. Earlier files stay moved if a
     * later one fails, since nothing is rolled back.
     */
    public OperationResult moveFiles(Context context, String from, String to, String type) {
        // Both ends need the permission because deletion touches the source side.
        if ((isOnSdCard(context, to) || isOnSdCard(context, from)) && Build.VERSION.SDK_INT >= 21) {
            if (!hasSdCardPermission(context))
                return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
        }
        this.cancelled = false;
        File[] files = listFilesByType(from, type);
        if (files != null && files.length > 0) {
            if(listener != null) {
                this.totalBytes = totalSize(files);
                this.copiedBytes=0;
                this.lastProgress=0;
            }
            File targetPath = new File(to, new File(from).getName());
            if (!targetPath.exists()) {
                // Unlike copyFiles the result is ignored; if creation fails, the next
                // copyFileToPath fails and the move stops there.
                createFolder(context, to, targetPath.getName());
            }
            for (File file : files) {
                if(this.cancelled) break;
                if (!copyFileToPath(context, file, targetPath.getPath()).isSuccess())
                    return new OperationResult(false, context.getString(R.string.message_move_failed));

                // A copy cancelled mid-file can still return success with a partial output, so
                // checking the flag again here keeps the source from being deleted.
                if (this.cancelled || !deleteFile(context, file).isSuccess())
                    return new OperationResult(false, context.getString(R.string.message_move_failed));

            }
        }

        setListener(null);
        return new OperationResult(true, context.getString(R.string.message_move_success));
    }

    /**
     * Moves a single file or folder by calling copyFile and, only if that succeeded and was not
     * cancelled, deleteFile on the source. copyFile detaches the listener in its own finally
     * block, so no progress is reported during the delete step.
     */
    public OperationResult moveFile(Context context, File inputFile, String outputDirPath) {
        try {
            this.cancelled = false;
            OperationResult copyStatus =  copyFile(context, inputFile, outputDirPath);
            OperationResult deleteStatus= null;
            // The cancel flag is read after copyFile returns; a cancelled copy leaves the source
            // in place and reports failure.
            if(copyStatus.isSuccess() && !this.cancelled) {
                deleteStatus =  deleteFile(context, inputFile);
                if(!deleteStatus.isSuccess()){
                    Logger.debug("DELETE FAILED");
                    return new OperationResult(false, context.getString(R.string.message_move_failed));
                }
            }else{
                Logger.debug("COPY FAILED");
                return new OperationResult(false, context.getString(R.string.message_move_failed));
            }
            if(copyStatus.isSuccess() && deleteStatus!=null && deleteStatus.isSuccess()){
                // The source's old path is removed from the media index once both steps have
                // succeeded.
                MediaStoreHelper.removeFromMediaStore(context, inputFile.getAbsolutePath());
                return new OperationResult(true, context.getString(R.string.message_move_success));
            }else{
                return new OperationResult(false, context.getString(R.string.message_move_failed));
            }
        }catch (Exception e){
            Logger.log(e);
            return new OperationResult(false, context.getString(R.string.message_move_failed));
        }finally {
            // Runs on every path, including the early failure returns, so the listener never
            // outlives the call.
            setListener(null);
        }
    }

    /**
     * Copies a file or a folder tree into targetPath, preparing the progress total first; the name
     * of the new item comes from sourceFile.
     */
    public OperationResult copyFile(Context context, File sourceFile, String targetPath) {
        try {
            if (context == null)
                return new OperationResult(false, "Context is NULL");

            if (isOnSdCard(context, targetPath) && Build.VERSION.SDK_INT >= 21) {
                if (!hasSdCardPermission(context))
                    return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
            }
            // Copying a folder into itself or into one of its own subfolders fails before any
            // folder is created (for example, "/sdcard/A" into "/sdcard/A/B"; "/sdcard/A2" is fine).
            if (sourceFile.toString().length() <= targetPath.length() && (targetPath + "/").startsWith(sourceFile.getAbsolutePath() + "/")) {
                return new OperationResult(false, context.getString(R.string.message_copy_failed));
            }
            if (new File(targetPath).exists()) {
            }

            // Cleared before the work starts so a cancel from an earlier operation does not stop
            // this one.
            this.cancelled = false;
            if (sourceFile.isDirectory()) {
                if(listener != null) {
                    // A folder's total covers every file under it, matching the running
                    // copiedBytes that copyDirectory's file copies add up.
                    this.totalBytes = getFolderSize(sourceFile);
                    this.copiedBytes=0;
                    this.lastProgress=0;
                }
                return copyDirectory(context, sourceFile, targetPath);
            } else {
                if(listener != null) {
                    this.totalBytes = sourceFile.length();
                    this.copiedBytes=0;
                    this.lastProgress=0;
                }
                return copyFileToPath(context, sourceFile, targetPath);
            }
        } catch (Exception e) {
            Logger.log(e);
            return new OperationResult(false, context.getString(R.string.message_copy_failed));
        }finally {
            setListener(null);
        }
    }

    /**
     * Recreates file as path/file.getName(), copying its direct files first and then recursing
     * into subfolders. An existing destination folder is reused and merged into.
     */
    private OperationResult copyDirectory(Context context, File file, String path) {
        File self = null;
        try {
            // Only this entry check turns cancellation into a failure result; the loops below just
            // break and still report success for this level.
            if(this.cancelled) return new OperationResult(false, context.getString(R.string.message_action_cancel));
            self = new File(path, file.getName());
            // Short-circuit order matters: createFolder is only called when the folder is missing,
            // since it reports an existing folder as failure.
            if (self.exists() || createFolder(context, path, file.getName()).isSuccess()) {
                // Either listing can be null if the folder cannot be read, which then copies
                // nothing at that level.
                File[] files = listRegularFiles(file.getPath());
                File[] folders = listDirectories(file.getPath());
                if (files != null) {
                    for (File file2 : files) {
                        if(this.cancelled) break;
                        if (!copyFileToPath(context, file2, self.getPath()).isSuccess())
                            return new OperationResult(false, context.getString(R.string.message_copy_failed));
                    }
                }

                // A failed subfolder makes every enclosing level return message_copy_failed as
                // well.
                if (folders != null) {
                    for (File file2 : folders) {
                        if(this.cancelled) break;
                        if (!copyDirectory(context, file2, self.getPath()).isSuccess())
                            return new OperationResult(false, context.getString(R.string.message_copy_failed));
                    }
                }
            } else {
                return new OperationResult(false, context.getString(R.string.message_copy_failed));
            }
        } catch (Exception e) {
            Logger.log(e);
            return new OperationResult(false, context.getString(R.string.message_copy_failed));
        }

        return new OperationResult(true, context.getString(R.string.txt_copy_success));
    }

    /**
     * Deletes a file or folder and removes the deleted paths from the media index. Paths on the SD
     * card go through the DocumentFile tree instead.
     */
    public OperationResult deleteFile(Context context, File file) {
        if (context == null) {
            return new OperationResult(false, "Context is NULL");
        }
        // For a path inside the recycle bin that RecycleBinManager does not accept as a bin path
        // itself, the target becomes the top-level entry under the bin's .dirs or .files folder,
        // so the whole entry is removed.
        if(FileUtils2.isRecycleBin(file.getAbsolutePath()) && !RecycleBinManager.isRecycleBinPath(file.getAbsolutePath())) {
            String dirsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.recyclebin_toh_2/.dirs/";
            String filesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.recyclebin_toh_2/.files/";

            if(file.isDirectory()){
                // replaceAll strips the bin prefix (its dots act as regex wildcards, which still
                // match the literal path). The first remaining segment names the entry:
                // ".../.files/X/y.txt" becomes "X/y.txt", then ".../.files/X".
                String[] s = file.getAbsolutePath().replaceAll(dirsDir, "").split("/");
                file = new File(dirsDir, s[0]);

            }else{
                String[] s = file.getAbsolutePath().replaceAll(filesDir, "").split("/");
                file = new File(filesDir, s[0]);
            }

        }

		// The SD card route handles files and folders alike through one DocumentFile delete.
		if (isOnSdCard(context, file.getPath()) && Build.VERSION.SDK_INT >= 21) {
            if (!hasSdCardPermission(context))
                return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
			return deleteFromSdCard(context, file);
		}
        try {
            Log.d("FileOps", "deleteFiles :: " + file.getAbsolutePath());
            // Folders go to the recursive helper, which removes children first because File.delete
            // only removes empty directories.
            if (file.isDirectory()) {
            	return deleteDirectory(context, file);
            } else {
            	// A missing regular file skips this block and ends in the failure result at the
            	// bottom.
            	if (file.exists()) {
                    if (!file.delete())
                        return new OperationResult(false, context.getString(R.string.message_delete_failed));
                    MediaStoreHelper.removeFromMediaStore(context, file.getAbsolutePath());
            		return new OperationResult(true, context.getString(R.string.txt_delete_success));
            	}
            }
		} catch (Exception e) {
            e.printStackTrace();
            Log.d("FileOps", "Exception");
            return new OperationResult(false, context.getString(R.string.message_delete_failed));
		}
        // Reached when the path is neither an existing file nor a directory.
        return new OperationResult(false, context.getString(R.string.message_delete_failed));
    }

    /**
     * Do the local delete work.
     */
    public static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                deleteRecursively(child);
            }
        }
        try {
            f.delete();
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    /**
     * Depth-first delete that stops at the first failing child and returns its result; entries
     * already deleted stay deleted. Each removed file is also dropped from the media index.
     */
    private OperationResult deleteDirectory(Context context, File deleteDir) {
		boolean isDelete = true;
		try {
			if (deleteDir.exists()) {
				File[] files = deleteDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						OperationResult sub = deleteDirectory(context, files[i]);
						if (!sub.isSuccess()) return sub;
					} else {
                        // The media entry is removed only after the file is actually gone.
                        if(files[i].delete()) MediaStoreHelper.removeFromMediaStore(context, files[i].getAbsolutePath());
                        else return new OperationResult(false, context.getString(R.string.message_delete_failed));
					}
				}
                // This test runs after the contents are deleted, so the primary Download folder
                // ends up emptied but kept, and a dedicated failure message is returned. The match
                // is exact on the path string.
                if (deleteDir.getPath().equals(Environment.getExternalStorageDirectory() + "/Download")) {
                    return new OperationResult(false, context.getString(R.string.message_delete_folder_dont_delete_this_folder));
                }
				isDelete = deleteDir.delete();
				return isDelete ? new OperationResult(true, context.getString(R.string.txt_delete_success)) :  new OperationResult(false, context.getString(R.string.message_delete_failed));
			}
		} catch (Exception e) {
            Logger.log(e);
		}

		return new OperationResult(false, context.getString(R.string.message_delete_failed));
	}

    /**
     * Finds the item by walking the granted DocumentFile tree segment by segment, then deletes it
     * and drops its media entry.
     */
    private OperationResult deleteFromSdCard(Context context, File file) {
        try {
            Logger.debug("Path: " + file.getPath());
            DocumentFile df = DocumentFile.fromTreeUri(context,
                    Uri.parse(Prefs.getString(context, "TREE_URI", "")));

            // Relative to the SD card root, e.g. "DCIM/a.jpg"; an empty result keeps df at the
            // tree root.
            String relativePath = getSdCardRelativePath(context, file.getPath());
            if (relativePath.isEmpty() == false) {
                String[] dirs = relativePath.trim().split("\\/");
                for (String dir : dirs) {
                    // Skipping empty segments tolerates doubled or leading slashes in the relative
                    // path.
                    if (dir.isEmpty()) {
                        continue;
                    }
                    df = df.findFile(dir);
                    if (df == null) {
                        return new OperationResult(false, context.getString(R.string.message_delete_file_not_exist) + file.getPath());
                    }
                }
                Logger.debug("Delete: " + dirs.length);
            }

            // DocumentFile.delete reports failure through its return value rather than an
            // exception, so a false result falls through to the failure message.
            if (df != null && df.delete()) {
                Logger.debug("need Remove file in SDCard : " + df.getUri().toString());
                removeFromMediaStore(context.getContentResolver(), file);
                return new OperationResult(true, context.getString(R.string.txt_delete_success));
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return new OperationResult(false, context.getString(R.string.message_delete_failed));
    }

	/**
	 * Removes media rows whose DATA column equals the file path, first using the canonical path.
	 * When nothing matched and the absolute path differs (for example through a symlinked mount),
	 * it retries with the absolute path.
	 */
	private static void removeFromMediaStore(ContentResolver contentResolver,File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        final Uri uri = MediaStore.Files.getContentUri("external");
        final int result = contentResolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[] {canonicalPath});
        // The retry happens only when the first delete removed zero rows.
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[] {absolutePath});
            }
        }
    }


    /**
     * Copies one file into the folder path keeping its name, choosing the DocumentFile route for
     * the SD card. On local storage it uses a monitored buffer loop when a listener exists and a
     * single channel transfer otherwise.
     */
    public OperationResult copyFileToPath(Context context, File file, String path) {
        OperationResult ret = null;
        try {
            // The destination path is built with exactly one slash so ObserverService receives the
            // same path string either way.
            if (path.endsWith("/")) ObserverService.sendUntrackPath(context, path + file.getName());
            else ObserverService.sendUntrackPath(context, path + "/" + file.getName());
            // Clears any earlier cancel; only cancel() calls made during this copy stop it.
            this.cancelled = false;
            if (isOnSdCard(context, path) && Build.VERSION.SDK_INT >= 21) {
                if (!hasSdCardPermission(context))
                    return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
                ret = copyFileToSdCard(context, file, path);
            } else {
                if (!file.exists()) {
                    return new OperationResult(false, context.getString(R.string.lbl_file_does_not_exist));
                } else {

                    File outputFile = new File(path, file.getName());
                    // Creates the file if absent. An existing file is then truncated by
                    // FileOutputStream, so local copies overwrite, while the SD card route refuses
                    // existing names.
                    outputFile.createNewFile();

                    // The buffered loop exists only to report progress; without a listener the
                    // faster channel transfer below is used.
                    if (listener != null) {
                        FileInputStream in = new FileInputStream(file);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(outputFile);

                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                // Breaking here leaves a partial destination file and the method
                                // still reaches the success result; callers that care read the
                                // cancel flag afterwards, as moveFiles does.
                                if (cancelled) break;
                                out.write(buf, 0, len);
                                this.copiedBytes += len;
                                notifyProgress();
                            }

                            out.flush();
                        } finally {
                            in.close();
                            if (out != null) out.close();
                        }
                    } else {
                        // Stored in fields so cancel() can close them during transferTo; the
                        // finally block nulls them so a later cancel() does not close stale
                        // channels.
                        this.sourceChannel = (new FileInputStream(file)).getChannel();
                        this.targetChannel = (new FileOutputStream(outputFile)).getChannel();
                        try {
                            this.sourceChannel.transferTo(0, this.sourceChannel.size(), this.targetChannel);
                        } finally {
                            if (this.sourceChannel != null) {
                                this.sourceChannel.close();
                                this.sourceChannel = null;
                            }
                            if (this.targetChannel != null) {
                                this.targetChannel.close();
                                this.targetChannel = null;
                            }
                        }
                    }

                    // Registers the new file so media apps see it; done for both copy routes on
                    // local storage.
                    MediaStoreHelper.addToMediaStore(context, outputFile.getAbsolutePath());
                    ret= new OperationResult(true, context.getString(R.string.txt_copy_success));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new OperationResult(false, context.getString(R.string.message_copy_failed));
        }
        return ret;

    }

    /**
     * Copies a local file into the SD card folder to through the DocumentFile tree, creating
     * missing folders on the way. A file of the same name already there is reported as failure
     * instead of being overwritten.
     */
    private OperationResult copyFileToSdCard(Context context, File fromFile, String to) {
        try {
            String relativePath;
            // Each segment of the relative path is looked up and created if missing, so the whole
            // folder chain exists before the name check and file creation that follow.
            DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString(context, "TREE_URI", "")));

            // Tạo thư mục con nếu cần
            relativePath = getSdCardRelativePath(context, to);
            if (relativePath.isEmpty() == false) {
                String[] dirs = relativePath.split("\\/");
                for (String dir : dirs) {
                    DocumentFile tmp = df.findFile(dir);
                    if (tmp == null) {
                        Logger.log("createDirectory: " + dir);
                        tmp = df.createDirectory(dir);
                    }
                    df = tmp;
                }
            }

            // Kiểm tra file đã tồn tại chưa
            if (df.findFile(fromFile.getName()) != null) {
                Logger.debug("File existed: " + fromFile.getName());
                return new OperationResult(false, context.getString(R.string.message_copy_file_exist_destination) + fromFile.getName());
            }

            // Tạo file đích
            DocumentFile newFile = df.createFile("*/*", fromFile.getName());
            // Cleared after the folder walk, so a cancel issued during the walk does not stop the
            // data copy.
            this.cancelled = false;

            // Same split as the local copy: a buffered loop with progress when a listener exists,
            // otherwise a channel transfer over the file descriptor the content resolver opens.
            if (listener != null) {
                // Sử dụng InputStream để hỗ trợ progress
                FileInputStream in = new FileInputStream(fromFile);
                OutputStream out = null;
                try {
                    out = context.getContentResolver().openOutputStream(newFile.getUri(), "w");

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (this.cancelled) break;
                        out.write(buffer, 0, len);
                        this.copiedBytes += len;
                        notifyProgress();
                    }

                    out.flush();
                } finally {
                    // Đóng stream
                    in.close();
                    if (out != null) out.close();
                }
            } else {
                // The ParcelFileDescriptor owns the descriptor, so it is closed in the finally
                // block after both channels.
                ParcelFileDescriptor targetPfd = context.getContentResolver().openFileDescriptor(newFile.getUri(), "w");
                FileDescriptor targetFd = targetPfd.getFileDescriptor();

                this.sourceChannel = new FileInputStream(fromFile).getChannel();
                this.targetChannel = new FileOutputStream(targetFd).getChannel();
                try {
                    this.sourceChannel.transferTo(0, this.sourceChannel.size(), this.targetChannel);
                } finally {
                    if (this.sourceChannel != null) {
                        this.sourceChannel.close();
                        this.sourceChannel = null;
                    }
                    if (this.targetChannel != null) {
                        this.targetChannel.close();
                        this.targetChannel = null;
                    }
                    targetPfd.close();
                }
            }

            // Thêm vào MediaStore
            MediaStoreHelper.addToMediaStore(context, to + "/" + fromFile.getName());
            return new OperationResult(true, context.getString(R.string.txt_copy_success));
        } catch (FileNotFoundException e) {
            return new OperationResult(false, context.getString(R.string.message_copy_failed));
        }catch (Exception e) {
            Logger.log(e);
        }
        return new OperationResult(false, context.getString(R.string.message_copy_failed));
    }

    /**
     * Creates folder name under path and fails if it already exists. The SD card branch goes
     * through createFolderOnSdCard.
     */
    public static OperationResult createFolder(Context context, String path, String name) {
                // Slashes are removed only for this check. On local storage new File(path, name)
                // keeps them, so "a/b" makes nested folders through mkdirs, while the SD card
                // branch strips them and creates "ab".
                if (!isValidName(name.replace("/", ""))) {
                    Log.d("FileOps", "validateName: false");
                    return new OperationResult(false, context.getString(R.string.message_create_failed) + name);
                } else if (isOnSdCard(context, path) && Build.VERSION.SDK_INT >= 21) {
                    if (!hasSdCardPermission(context))
                        return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
                    return createFolderOnSdCard(context, name, path);
                }
                try {
                    File targetPath = new File(path, name);
                    if (targetPath.exists()) {
                        return new OperationResult(false, context.getString(R.string.txt_folder_exist));
                    }
                    // mkdirs also creates missing parent folders of path; a false result falls
                    // through to the generic failure at the end.
                    if (targetPath.mkdirs()) {
                        return new OperationResult(true, context.getString(R.string.lbl_create_folder_success));
                    }
                } catch (Exception e) {
                    return new OperationResult(false, context.getString(R.string.message_create_folder_failed));
                }

        return new OperationResult(false, context.getString(R.string.message_create_folder_failed));
        }

    /**
     * Builds the folder chain for path/name inside the DocumentFile tree, creating each missing
     * segment. Success means the last lookup or creation returned a non-null DocumentFile.
     */
    private static OperationResult createFolderOnSdCard(Context context, String name, String path) {
        try {
            // The existence test looks at the plain file system path.
            if(existsOnSdCard(context, path + "/" + name.replaceAll("/", ""))) return new OperationResult(false, context.getString(R.string.txt_folder_exist));

            DocumentFile df = DocumentFile.fromTreeUri(context,
                    Uri.parse(Prefs.getString(context, "TREE_URI", "")));

            // Note the argument order of this method, name before path, which differs from
            // createFolder.
            String relativePath = getSdCardRelativePath(context, path + "/" + name.replaceAll("/", ""));
            if (relativePath.isEmpty() == false) {
                String[] dirs = relativePath.split("\\/");
                for (String dir : dirs) {
                    DocumentFile tmp = df.findFile(dir);
                    if (tmp == null) {
                        tmp = df.createDirectory(dir);
                    }
                    df = tmp;
                }
            }

            // A null from createDirectory in the middle of the chain throws on the next findFile
            // and ends in the catch instead of here.
            if ( df != null ) {
                    return new OperationResult(true, context.getString(R.string.lbl_create_folder_success));
            } else {
                return new OperationResult(false, context.getString(R.string.message_create_folder_failed));
            }
        } catch (Exception e) {
            Logger.log(e);
            return new OperationResult(false, context.getString(R.string.message_create_folder_failed));
        }
    }

		/**
		 * Renames the item at from to the plain name to, keeping it in the same parent folder. SD
		 * card paths go to renameOnSdCard before any name validation.
		 */
		public static OperationResult renameFile(Context context, String to, String from) {

		Logger.log("Path : "+ from);

		if(isOnSdCard(context, from) && Build.VERSION.SDK_INT >= 21){
			Logger.log("SDCard : "+ from);

			if(!hasSdCardPermission(context)) return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
			Logger.log("Has Permission");
			return renameOnSdCard(context, to, from);
		}

		File fromFile = new File(from);

        // Rejects names containing any of the characters listed in isValidName, so to cannot move
        // the item to another folder.
        if (isValidName(to) == false) {
            Logger.log("invalid name");
            return new OperationResult(false, context.getString(R.string.message_rename_failed_to) + to);
        }
        if (!fromFile.exists()) {
            Logger.log("File From not exist");
            return new OperationResult(false, context.getString(R.string.lbl_file_does_not_exist));
        }

        try {
            // The new path is from's parent plus the new name; an existing target is refused
            // rather than replaced.
            File toFile = new File(fromFile.getParent(), to);
            if (toFile.exists()) {
                Logger.log("File To exist");
                return new OperationResult(false, context.getString(R.string.txt_file_exist));
            }
            // Every file path under the old location is collected before renaming, because
            // afterwards those paths no longer exist to be listed.
            List<String> files1 = listFilePaths(fromFile.getPath());
            // After a successful rename, old file paths are removed from the media index and new
            // ones added. For a folder "/sdcard/A" holding "x.jpg" renamed to "B",
            // "/sdcard/A/x.jpg" is removed and "/sdcard/B/x.jpg" is added.
            if(fromFile.renameTo(toFile)){
                List<String> files2 = listFilePaths(toFile.getPath());

                for (String file : files1) {
                    MediaStoreHelper.removeFromMediaStore(context,file);
                }
                for (String file : files2) {
                    MediaStoreHelper.addToMediaStore(context, file);
                }

                Logger.log("rename successLoadData");
                return new OperationResult(true, context.getString(R.string.message_rename_success));
            }else{
                Logger.log("Can not rename");
                return new OperationResult(false, context.getString(R.string.message_rename_failed_to) + to);
            }

        } catch (Exception e) {
            Logger.log(e);
            return new OperationResult(false, context.getString(R.string.message_rename_failed_to) + to);
        }
    }

    /**
     * Walks the tree to the item at from and renames it through DocumentFile, then updates the
     * media index for that single path only, not for files inside a renamed folder.
     */
    private static OperationResult renameOnSdCard(Context context, String to, String from) {
        try {
            String relativePath = getSdCardRelativePath(context, from);
            String parent = new File(from).getParent();

            File toFile = new File(parent, to);

            DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString(context, "TREE_URI", "")));

            // Any missing segment aborts with the permission-denied message rather than a
            // not-found message.
            if (relativePath.isEmpty() == false) {
                String[] dirs = relativePath.split("\\/");
                for (String dir : dirs) {
                    df = df.findFile(dir);
                    if (df == null) return new OperationResult(false, context.getString(R.string.message_permission_denied));
                }
            }

            // DocumentFile.renameTo updates df in place and reports failure through its return
            // value.
            if ( df.renameTo(to) ) {
                MediaStoreHelper.removeFromMediaStore(context,from);
                MediaStoreHelper.addToMediaStore(context, toFile.getPath());

                return new OperationResult(true, context.getString(R.string.message_rename_success));
            } else {
                return new OperationResult(false, context.getString(R.string.message_rename_failed_to) + to);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return new OperationResult(false, context.getString(R.string.message_rename_failed_to) + to);
    }

    /**
     * Prefix test against the root returned by getSdCardPath, recomputed on every call. When no SD
     * card is found, or path is null and startsWith throws, the result is false.
     */
    public static boolean isOnSdCard(Context context, String path) {
        try {
            String sdCardPath = getSdCardPath(context);
            if (sdCardPath != null && sdCardPath.isEmpty() == false) {
                // A plain string prefix, so path must use the same mount form as the detected
                // root, for example "/storage/1234-ABCD/...".
                if (path.startsWith(sdCardPath)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Reports whether the URI string contains no encoded colon "%3A". String.split drops trailing
     * empty parts, so "…/tree/1234-ABCD%3A" splits into one part and gives true, while
     * "…/tree/1234-ABCD%3ADCIM" gives two parts and false. A null argument is caught and gives
     * false.
     */
    public static boolean isTreeUri(String treeUri) {
        boolean isSdCardTree = false;

        try {
            String tree[] = treeUri.split("\\%3A");
            Logger.debug("treeUri: " + treeUri);
            Logger.debug("tree: " + tree.length);
            return tree.length == 1;
        } catch (Exception e) {
            Logger.log(e);
        }
        return isSdCardTree;
    }

    /**
     * Checks only that a tree URI string has been stored, not that the grant is still valid. Below
     * API 21 it returns true for any non-null context.
     */
    public static boolean hasSdCardPermission(Context context) {

        // If context is null, return false.
        if (context == null) {
            Logger.log("Permission deny");
            return false;
        }

            String rootPath = Prefs.getString(context.getApplicationContext(), "TREE_URI", (String) null);

            Logger.log("Root Path : "+ rootPath);

            // The later DocumentFile calls use this stored URI as their tree root.
            if (Build.VERSION.SDK_INT >= 21 && (rootPath == null || rootPath.isEmpty())) {
                Logger.log("Permission deny");
                return false;
            }
            Logger.log("Has Permission");
        return true;
    }

    /**
     * Walks the tree along path's relative segments, then answers with File.exists on the plain
     * path. An exception anywhere, including findFile on a null step, gives false.
     */
    private static boolean existsOnSdCard(Context context, String path) {
        try {
            DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString(context, "TREE_URI", "")));
            String relativePath = getSdCardRelativePath(context, path);
            if (relativePath.isEmpty() == false) {
                String[] dirs = relativePath.split("\\/");
                for (String dir : dirs) {
                    df = df.findFile(dir);
                }
            }
            File outputFile = new File(path);

            return outputFile.exists();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Turns an absolute path into a path relative to the SD card root by cutting everything up to
     * and including SDCARD_NAME, then the leading slash. With the name "1234-ABCD",
     * "/storage/1234-ABCD/DCIM/a.jpg" becomes "DCIM/a.jpg", and the root itself becomes an empty
     * string.
     */
    private static String getSdCardRelativePath(Context context, String path) {
        String relativePath = "";
        try {
            // The value is normally written by getSdCardPath during the isOnSdCard check that
            // precedes every call; "extSdCard" is used only when nothing was stored.
            String sdCardName = Prefs.getString(context, "SDCARD_NAME", "extSdCard");
            int sdcardLength = sdCardName.length();
            // indexOf takes the first occurrence of the name in the path.
            int firstIndex = path.indexOf(sdCardName);
            try {
                relativePath = path.substring(firstIndex + sdcardLength).trim();
            } catch (Exception e) {
                Logger.log(e);
            }
            // Drops the separator that follows the volume name.
            if (relativePath.length() > 0) {
                relativePath = relativePath.substring(1).trim();
            }
        } catch (Exception e) {
            Logger.log(e);
            relativePath = "";
        }

        return relativePath;
    }

    /**
     * Converts the byte counters into a whole percent and calls the listener only when it rises.
     * For example, 1024 of 2048 bytes gives 50.
     */
    private void notifyProgress() {
        if (this.listener != null) {
            try {
                // A zero totalBytes makes the long division throw ArithmeticException, which the
                // catch logs, so no progress is reported in that case.
                int percent = (int)((this.copiedBytes * 100L) / this.totalBytes);
                if (percent > lastProgress) {
                    lastProgress=percent;
                 listener.onProgress(percent);
                }
            }catch (Exception e){
                Logger.log(e);
            }
        }
    }

	/**
	 * Shows the given string as a toast on the UI thread. From a background thread it posts
	 * through the Activity, and with any other context type off the main thread it does nothing.
	 */
	public static void scanMedia(final Context context, final String file) {

		if (Looper.myLooper() == Looper.getMainLooper()) {
			ToastHelper.show(context, file);
		} else if (context instanceof Activity){
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastHelper.show(context, file);
				}
			});
		} 
	}


	/**
	 * Visible means a readable, non-hidden directory whose path has no segment starting with a dot
	 * and no Android folder anywhere in it.
	 */
	public static boolean isVisibleDirectory(File dir) {
		String path = dir.getAbsolutePath();
		return dir.isDirectory() && dir.canRead() && (!dir.isHidden())
				&& (!path.contains("/.")) // Ignore hidden directories
				&& (!path.contains("/Android/")) // Ignore Android directory
				&& (!path.endsWith("/Android")); // Ignore Android directory
	}

    /**
     * Applies the same path rules as isVisibleDirectory to a regular file and also requires one of
     * the known media, document, archive or APK types from FileUtils2.
     */
    public static boolean isVisibleFile(File dir) {
        dir.getName();
        String path = dir.getAbsolutePath();

        return dir.isFile() && dir.canRead() && (!dir.isHidden())
                && (!path.contains("/.")) // Ignore hidden directories
                && (!path.contains("/Android/")) // Ignore Android directory
                && (!path.endsWith("/Android")) && ( // Ignore Android
                // directory
                (FileUtils2.isDocument(path) || FileUtils2.isImage(path) || FileUtils2.isAudio(path)
                        || FileUtils2.isVideo(path) || FileUtils2.isZip(path) || FileUtils2.isApk(path)

                ));

    }

	/**
	 * True when the folder holds a ".nomedia" marker file; lookup errors give false.
	 */
	public static boolean hasNoMediaFile(String path) {
		boolean hasNoMedia = false;
		try {
			hasNoMedia = new File(path, ".nomedia").exists();
		} catch (Exception e) {

		}

		return hasNoMedia;
	}


    /**
     * Rejects a name containing any of the listed characters, including both slash kinds and the
     * colon.
     */
    private static boolean isValidName(String newName) {
        String invalidChr = "\\:*?\"<>|/";

        for (int i = 0; i < invalidChr.length(); i++) {
            if (newName.contains(String.valueOf(invalidChr.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a whole file as text into the result's message. Both branches open it the same way,
     * with FileInputStream.
     */
    public static OperationResult readTextFile(Context context, String path)
    {
        InputStream inputStream = null;

        if (FileUtils2.isInExternalStorage(context, path) == true) {
            try {
                inputStream = new FileInputStream(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                inputStream = new FileInputStream(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A file that exists but cannot be opened is reported, not shown as empty text.
        if (inputStream == null && new File(path).exists()) {
            return new OperationResult(false, context.getString(R.string.message_cannot_read_file));
        }
        // A path that does not exist leaves inputStream null, skips the read, and returns success
        // with this empty text.
        String text = "";
        if (inputStream != null) {
            try {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder stringBuilder2 = new StringBuilder();
                char[] buffer = new char[1000];
                while (true) {
                    // InputStreamReader decodes with the platform default charset; read returns -1
                    // at end of stream, which ends the loop.
                    int n = inputStreamReader.read(buffer);
                    if (n <= 0) {
                        break;
                    }
                    stringBuilder2.append(String.copyValueOf(buffer, 0, n));
                }

                // A newline is always appended, so a file holding "abc" yields "abc\n" and an
                // empty file yields "\n".
                stringBuilder.append(stringBuilder2).append("\n");

                text = stringBuilder.toString();
            } catch (FileNotFoundException e) {
                Logger.log("File not found: " + e.toString());
                return new OperationResult(false, context.getString(R.string.lbl_file_not_found));
            } catch (IOException e) {
                Logger.log("Can not read file: " + e.toString());
                return new OperationResult(false, context.getString(R.string.message_cannot_read_file));
            }catch (Exception e){
            Logger.log("Can not read file: " + e.toString());
            return new OperationResult(false, context.getString(R.string.message_cannot_read_file));

        }catch (OutOfMemoryError outOfMemoryError){
                // Files too large to hold in memory are reported as unreadable instead of crashing
                // the caller.
                return new OperationResult(false, context.getString(R.string.message_cannot_read_file));
        } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
        }
        }
        // On success the message field carries the file text, not a status string.
        return new OperationResult(true, text);
    }

    /**
     * Writes text to a path, replacing any existing file, using getBytes with the platform default
     * charset. Unlike other entry points, the SD card route here does not depend on the API level.
     */
    public static OperationResult writeTextFile(Context context, String newPath, String newContent) {
        Logger.log("[context, path, content] : " + newPath);
        // The observer is told to untrack the path before the file is rewritten.
        ObserverService.sendUntrackPath(context, newPath);

        if( isOnSdCard(context, newPath) ){

            if(!hasSdCardPermission(context)) return new OperationResult(false, context.getString(R.string.message_permission_denied));
            DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString(context, "TREE_URI", "")));


            String relativePath = getSdCardRelativePath(context, newPath);
            // The last segment is the file name, so only the preceding segments are walked and
            // created. "Notes/a.txt" walks "Notes" and then creates "a.txt".
            if (! relativePath.isEmpty()) {
                String[] dirs = relativePath.split("\\/");

                for (int i = 0; i < dirs.length -1; i++) {

                    DocumentFile tmp = df.findFile(dirs[i]);
                    if (tmp == null) {
                        Logger.log("createDirectory: " + dirs[i]);
                        tmp = df.createDirectory(dirs[i]);
                    }
                    df = tmp;
                }
            }
            String fileName = FileUtils.getLastPathSegment(newPath);
            Logger.debug("fileName: " + fileName);

            if ( df == null) {
                return new OperationResult(false, context.getString(R.string.message_save_to_file_failed));
            } else {
                // An existing file of that name is deleted and a new one created, since the write
                // goes to a freshly created DocumentFile.
                DocumentFile tmp = df.findFile(fileName);
                if ( tmp != null && tmp.exists() ) {
                    tmp.delete();
                }
                df = df.createFile("*/*", fileName);
            }

                Logger.log("saveFile Uri : " + df.getUri());

                // A non-writable result is refused before any stream is opened.
                if(df.canWrite() == false) return new OperationResult(false, context.getString(R.string.message_save_to_file_failed));

                try {
                    OutputStream os = context.getContentResolver().openOutputStream(df.getUri(), "w");
                    try {
                        os.write(newContent.getBytes());
                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    Logger.log(e);
                    return new OperationResult(false, context.getString(R.string.message_save_to_file_failed));
                }
        } else {
            try {
                // Append mode false truncates an existing file, so the new content fully replaces
                // the old.
                FileOutputStream mFile = new FileOutputStream(new File(newPath), false);
                try {
                    mFile.write(newContent.getBytes());

                    mFile.flush();
                } finally {
                    mFile.close();
                }

            } catch (Exception e) {
                Logger.log(e);
                return new OperationResult(false, context.getString(R.string.message_save_to_file_failed));
            }
        }

        return new OperationResult(true, context.getString(R.string.message_save_file_success));
    }

  /**
   * Writes every path in files, file or folder, into a new archive at targetPath, broadcasting
   * progress per top-level item. Any I/O error propagates to the caller.
   */
  public void zipFiles(Context context , List<String> files, String targetPath) throws IOException {

    // Starting at 1 keeps the later division from dividing by zero when every input is empty.
    long totalSize = 1;
          for(String file: files){
           totalSize+=sizeOfPath(file);
          }
      long totalSizeTmp = 0;
      int length = files.size();
      FileActionBroadcasts.broadcastStart(context, 3);
      FileOutputStream fos = new FileOutputStream(targetPath);
      ZipOutputStream zos = new ZipOutputStream(fos);
      try {
          for (int i = 0; i <length; i++) {
              // Progress is broadcast before each item and counts only earlier items, so it starts
              // at 0. For inputs of 100 and 300 bytes the total is 401 and the second broadcast is
              // 100*100/401 = 24.
              long progress = (totalSizeTmp *100)/totalSize;
              FileActionBroadcasts.broadcastProgress(context,progress, files.get(i));
              totalSizeTmp+= sizeOfPath(files.get(i));
              // An empty prefix puts each top-level item at the archive root under its own name.
              addFileToZip("", files.get(i), zos);
          }

          zos.flush();
      } finally {
          zos.close();
      }
      // Sent only when zipping finishes without an exception.
      FileActionBroadcasts.broadcastFinish(context);
  }

    /**
     * Adds the children of folder filePath, passing each one the prefix dirDirectory/folderName.
     * Zipping "/sdcard/A" containing "b/c.txt" yields the entry "A/b/c.txt". Hidden files are
     * included, unlike the copy helpers.
     */
    private void addDirectoryToZip(String dirDirectory, String filePath, ZipOutputStream zos) throws IOException {
        File file = new File(filePath);
        if (file.list().length != 0) {
            String[] children = file.list();
            for (String listChild : children) {
                Log.d("FileOps", "filename :: compress :: 1 :: " + listChild);
                // Top-level folders use just their own name as the prefix, so entries never start
                // with a slash.
                if (dirDirectory.equals(""))
                    addFileToZip(file.getName(), filePath + "/" + listChild, zos);
                else
                    addFileToZip(dirDirectory + "/" + file.getName(), filePath + "/" + listChild, zos);
            }
        } else {
            Log.d("FileOps", "filename :: compress :: 2 ::  " + file.getName());
            // Only empty folders get an explicit entry, whose name ends in "/" so it reads back as
            // a directory, e.g. "A/b/"; non-empty folders exist only through their files' paths.
            ZipEntry zipEntry = new ZipEntry((dirDirectory.isEmpty() ? "" : dirDirectory + "/") + file.getName() + "/");
            zos.putNextEntry(zipEntry);
        }
    }

    /**
     * Dispatches folders to addDirectoryToZip and streams a file's bytes into a new entry named
     * prefix plus file name, using the stream's default compression.
     */
    private void addFileToZip(String path, String filePath, ZipOutputStream zos) throws IOException {
        File file = new File(filePath);
        if (file.isDirectory()) {
            addDirectoryToZip(path, filePath, zos);
        } else {
            byte[] buffer = new byte[1024];

            // The input is closed in finally even if writing the entry fails, while the zip stream
            // stays open for the caller.
            FileInputStream fis = new FileInputStream(filePath);
            try {
                // With path "" a top-level file's entry is just its name; for example, "a.txt".
                ZipEntry zipEntry = new ZipEntry(path.isEmpty() ? file.getName() : path + "/" + file.getName());
                zos.putNextEntry(zipEntry);

                int len;
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            } finally {
                fis.close();
            }
        }
    }

      /**
       * Runs on the calling thread. It chooses the SD card route by the archive's location, and on
       * local storage registers the archive with the media index after a successful zip.
       */
      public OperationResult zipFilesAsync(Context context, List<String> listPath, String targetFile) {

          // The archive path is untracked in ObserverService before it is written.
          ObserverService.sendUntrackPath(context, targetFile);

          // Whether to use the SD card route depends on the target archive's location.
          if(isOnSdCard(context, targetFile) && Build.VERSION.SDK_INT >= 21){
              if(!hasSdCardPermission(context))
                  return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));
            return zipToSdCard(context, listPath, targetFile);
          }
          try {
           zipFiles(context, listPath, targetFile);
              MediaStoreHelper.addToMediaStore(context, targetFile);
          } catch (Exception e) {
              e.printStackTrace();
              return new OperationResult(false, context.getString(R.string.message_zip_failed));
          }

          return new OperationResult(true, context.getString(R.string.message_zip_success));
    }

      /**
       * Creates the archive inside the DocumentFile tree, making missing folders for all but the
       * last segment and a file for the last. An existing file with that name is reused and opened
       * for writing.
       */
      public OperationResult zipToSdCard(Context context , List<String> files, String targetPath) {
          File zipFile = new File(targetPath);

          DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString(context, "TREE_URI", "")));
          String relativePath = getSdCardRelativePath(context, targetPath);
          // The last segment is the archive name; for "Backup/a.zip" the folder "Backup" is found
          // or created and "a.zip" is created inside it.
          if (relativePath.isEmpty() == false) {
              String[] dirs = relativePath.split("\\/");
              for (int i = 0; i < dirs.length; i++) {
                  DocumentFile tmp = df.findFile(dirs[i]);
                  if (tmp == null) tmp = i < dirs.length - 1 ? df.createDirectory(dirs[i]) : df.createFile("*/*", dirs[i]);
                  df = tmp;
              }
          }

          try {
              // Progress uses the same running-total scheme as zipFiles, starting at 1 to avoid
              // dividing by zero.
              long totalSize = 1;
              for(String file: files){
                  totalSize+=sizeOfPath(file);
              }
              long totalSizeTmp = 0;

              int length = files.size();
              FileActionBroadcasts.broadcastStart(context, 3);

              // A null df from a failed creation throws here, inside the try, and ends as the
              // zip-failed result.
              OutputStream fos = context.getContentResolver().openOutputStream(df.getUri(), "w");

              try {
                  ZipOutputStream zos = new ZipOutputStream(fos);
                  // Closing the zip stream in finally writes the archive's central directory
                  fos = zos;
                  for (int i = 0; i <length; i++) {
                      long progress = (totalSizeTmp * 100) / totalSize;
                      FileActionBroadcasts.broadcastProgress(context, progress, files.get(i));
                      totalSizeTmp += sizeOfPath(files.get(i));
                      addFileToZip("", files.get(i), zos);
                  }

                  MediaStoreHelper.addToMediaStore(context, zipFile.getAbsolutePath());
              } finally {
                  // The finish broadcast is sent whether zipping succeeded or failed.
                  FileActionBroadcasts.broadcastFinish(context);
                  fos.close();
              }
          } catch ( Exception e) {
              e.printStackTrace();
              return new OperationResult(false, context.getString(R.string.message_zip_failed));
          }

          return new OperationResult(true, context.getString(R.string.message_zip_success));
      }

    /**
     * Extracts the archive whose path is unZipTo into a new folder at targetPath. The SD card
     * route is chosen by the archive's location, not the destination's.
     */
    public OperationResult extractZip(Context context, String unZipTo, String targetPath) {
        File zipFile = new File(unZipTo);
        File dir = new File(targetPath);

        // The SD card route skips the zip-type check that the local route applies below.
        if(isOnSdCard(context, unZipTo) && Build.VERSION.SDK_INT >= 21){

            if(!hasSdCardPermission(context))
                return new OperationResult(false, context.getString(R.string.message_need_sdcard_access_permission));

            return extractZipToSdCard(context, zipFile, dir);
        }

        // An existing destination is refused, so extraction never merges into or overwrites a
        // folder.
        if (dir.exists()) {

            return new OperationResult(false, context.getString(R.string.txt_file_exist));
        } else if (!FileUtils2.isZip(unZipTo)) {
            return new OperationResult(false, context.getString(R.string.message_no_support_extract));
        }

        try {
            // Progress divides by the archive's size on disk, while the running total adds each
            // entry's uncompressed size from getSize.
            long totalSize = sizeOfPath(unZipTo);
            if (totalSize == 0) totalSize = 1;
            long totalSizeTmp = 0;

            FileActionBroadcasts.broadcastStart(context, 4);
            ZipFile file = new ZipFile(zipFile);
            try {
            Enumeration zipFileEntries = file.entries();
            // The trailing separator makes the containment test exact: with dir "/sdcard/out", an
            // entry "../x" resolves to "/sdcard/x", and a sibling "/sdcard/out2" also fails to
            // match.
            String dirPath = dir.getCanonicalPath() + File.separator;
            while (zipFileEntries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                long progress = (totalSizeTmp *100)/totalSize;
                FileActionBroadcasts.broadcastProgress(context,progress, entry.getName());
                totalSizeTmp+=entry.getSize();
                // Entry names use forward slashes, which File accepts as separators on Android, so
                // nested names become nested paths under dir.
                File destFile = new File(dir, entry.getName());
                // Skip entries whose path would leave the target folder
                if (!destFile.getCanonicalPath().startsWith(dirPath)) {
                    continue;
                }
                if (entry.isDirectory())
                {
                    destFile.mkdirs();
                }
                else
                {
                    // Entries may arrive without a preceding directory entry, so each file's
                    // parent chain is created first; this also creates dir itself.
                    destFile.getParentFile().mkdirs();
                    InputStream in = file.getInputStream(entry);
                    try {
                        copyStream(in, destFile);
                    } finally {
                        in.close();
                    }
                }


            }
            } finally {
                file.close();
            }
        } catch (IOException e) {
            Logger.log(e);
            FileActionBroadcasts.broadcastFinish(context);
            return new OperationResult(false, context.getString(R.string.message_extract_failed));
        } catch (Exception e) {
            Logger.log(e);
            FileActionBroadcasts.broadcastFinish(context);
            return new OperationResult(false, context.getString(R.string.message_extract_failed));
        }
        // Reached only after every entry is processed; the catch blocks send their own finish
        // broadcast before returning.
        FileActionBroadcasts.broadcastFinish(context);
        return new OperationResult(true, context.getString(R.string.message_extract_success));
    }

    /**
     * Extracts the archive into dir on the SD card, recreating folders through createFolder and
     * writing files through the DocumentFile tree. Unlike extractZip it sends no progress
     * broadcasts.
     */
    private OperationResult extractZipToSdCard(Context context, File unZipFile, File dir) {
        try {
            ZipFile file = new ZipFile(unZipFile);
            try {
            Enumeration zipFileEntries = file.entries();
            // Checked after the archive opens, so an unreadable archive fails before the existence
            // test is reached.
            if (dir.exists()) {
                return new OperationResult(false, context.getString(R.string.txt_file_exist));
            }

            // Same containment rule as in extractZip, with the trailing separator keeping sibling
            // folders out.
            String dirPath = dir.getCanonicalPath() + File.separator;

            while(zipFileEntries.hasMoreElements()){
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();

                File destFile = new File(dir, entry.getName());
                // Skip entries whose path would leave the target folder
                if (!destFile.getCanonicalPath().startsWith(dirPath)) {
                    continue;
                }
                if (entry.isDirectory()){
                    // The result is ignored, so a folder that already exists, which createFolder
                    // reports as failure, does not stop extraction.
                    createFolder(context, destFile.getParent(), destFile.getName());
                } else {
                    InputStream in = file.getInputStream(entry);
                    try {
                        // Its own errors come back as RuntimeException, which the outer catch
                        // turns into the extract-failed result.
                        writeStreamToSdCard(context, in, entry.getName(), destFile.getParentFile());
                    } finally {
                        in.close();
                    }

                }
            }
            } finally {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new OperationResult(false, context.getString(R.string.message_extract_failed));
        }
        return new OperationResult(true, context.getString(R.string.message_extract_success));
    }

    /**
     * Writes one archive entry into the SD card folder destParent, creating missing folders along
     * the relative path first; the file takes the entry's last name segment.
     */
    private static void writeStreamToSdCard(Context context, InputStream in, String entryName, File destParent) {
        byte[] buffer = new byte[1024];
        int count;

        try {
            // The tree is walked again from the root for every entry, so folders made by earlier
            // entries are found rather than created twice.
            DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(Prefs.getString(context, "TREE_URI", "")));
            String relativePath = getSdCardRelativePath(context, destParent.getAbsolutePath());
            if (relativePath.isEmpty() == false) {
                String[] dirs = relativePath.split("\\/");
                for (String dir : dirs) {
                    DocumentFile tmp = df.findFile(dir);
                    if (tmp == null) tmp = df.createDirectory(dir);
                    df = tmp;
                }
            }

            DocumentFile newFile = df.createFile("*/*", new File(entryName).getName());
            OutputStream os = context.getContentResolver().openOutputStream(newFile.getUri(), "w");

            try {
                while ((count = in.read(buffer)) >= 0) {
                    os.write(buffer, 0, count);
                }
            } finally {
                os.close();
            }
        } catch (Exception e) {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
    }

    /**
     * Writes the rest of in to destFile, truncating any existing file. The caller owns in and
     * closes it.
     */
    private static void copyStream(InputStream in, File destFile) throws IOException {

        OutputStream out = new FileOutputStream(destFile);
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }

    }

    /**
     * Returns the paths of every regular file under path, or path itself when it is a file;
     * folders are not included and the order is unspecified. It expects an existing path, which
     * renameFile checks first.
     */
    private static List<String> listFilePaths(String path) {
        Stack<File> fileStack = new Stack<File>();
        List<String> pathList = new ArrayList<String>();
        File root = new File(path);

        if (root.isFile()) pathList.add(path);
        else fileStack.push(root);

        // Iterative depth-first walk with an explicit stack, which avoids recursion depth limits
        // on deep trees.
        while (!fileStack.isEmpty()){
            for (File child : fileStack.pop().listFiles()){
                if (child.isDirectory()) fileStack.push(child);
                else if (child.isFile()) pathList.add(child.getPath());
            }
        }

        return pathList;
    }

    /**
     * Fills a FileInfo with the absolute path, the name, a date string formatted with the date
     * pattern FileUtils2 reads from context, the raw modification time and the directory flag.
     */
    public static FileInfo buildFileInfo(File file, Context context){
        FileInfo fileInfo = new FileInfo(file.getAbsolutePath(), file.getName(), FileUtils2.formatFileDate(file.getPath(), FileUtils2.getDatePattern(context)));
        fileInfo.modifyTime = file.lastModified();
        if(file.isDirectory()){
            fileInfo.isDirectory = true;
        }else {
            fileInfo.isDirectory = false;
        }
        return fileInfo;
    }


}
