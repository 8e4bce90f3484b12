/*
 * Builds the per-item popup menu of the file browser and turns its clicks into FileBrowserView
 * calls. show() stores the source type and selection in fields and derives selectionCount,
 * selectedIsFile and canPaste from them. showMenu() then builds the popup, sets each item's
 * visibility from those fields and hands clicks to onMenuItemSelected. The popup and a dismissed
 * flag are kept so dismiss() closes only a menu still on screen. Two static helpers set item
 * visibility on toolbar menus from a source type and a FileListAdapter.
 */
package com.ellalor.file.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.common.Logger;
import com.common.ToastHelper;
import com.ellalor.file.activities.main.FileBrowserView;
import com.ellalor.file.adapter.FileListAdapter;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.ClipboardHelper;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.v2.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FileActionMenu {
    private Context context;
    private FileBrowserView fileOperations;
    /**
     * Never null after show(): a null argument becomes "NONE_DEFINE", so the equals calls on it in
     * showMenu() cannot throw.
     */
    private String sourceType;
    /**
     * The single selected item, or a placeholder with an empty path when zero or several items are
     * selected.
     */
    private FileInfo currentFile;
    private List<FileInfo> selectedFiles;
    private boolean selectedIsFile = false;
    /**
     * True only for a folder source while the clipboard holds copied files.
     */
    private boolean canPaste = false;
    private PopupMenu popupMenu;
    /**
     * Set by the popup's dismiss listener and reset before each show, so dismiss() does not close
     * a menu twice.
     */
    private boolean dismissed = false;
    /**
     * 0, 1 or the number of selected items; most visibility rules in showMenu() branch on it.
     */
    private int selectionCount = 0;

    public FileActionMenu(Context context, FileBrowserView fileOperations) {
        this.context = context;
        this.fileOperations = fileOperations;
    }

    /**
     * Uses reflection to reach PopupMenu's private mPopup helper and force item icons to show. If
     * the field is absent or of another type, the exception is only logged and the menu still
     * opens, without icons.
     */
    @SuppressLint("RestrictedApi")
    private PopupMenu createPopupMenu(final View v) {
        Context themeContext = new ContextThemeWrapper(context, R.style.PopupMenuWhite);
        PopupMenu pm = new PopupMenu(themeContext, v);

        // Force the popup to show item icons
        try {
            Field f3 = pm.getClass().getDeclaredField("mPopup");
            f3.setAccessible(true);
            ((MenuPopupHelper) f3.get(pm)).setForceShowIcon(true);
        } catch (Exception e) {
            Logger.log(e);
        }
        return pm;
    }

    /**
     * Must run before any click is handled, since onMenuItemSelected reads the fields it sets. A
     * null list is replaced by an empty one.
     */
    public void show(final View v, String sourceType, List<FileInfo> selectedFiles) {

        if (sourceType == null)
            this.sourceType = "NONE_DEFINE";
        else
            this.sourceType = sourceType;

        if (selectedFiles == null)
            this.selectedFiles = new ArrayList<>();
        else
            this.selectedFiles = selectedFiles;

        // The placeholder keeps getPath() non-null for the isZip, isImage and isAudio checks in
        // showMenu() when there is no single selection.
        currentFile = new FileInfo();
        currentFile.setPath("");
        currentFile.isSelectItem = false;

        selectedIsFile = false;

        // selectionCount is a field, so the empty case must reset it to 0 or the previous show()
        // count would carry into this menu.
        if (selectedFiles != null && !selectedFiles.isEmpty()) {

            if (selectedFiles.size() == 1) {
                selectionCount = 1;

                currentFile = selectedFiles.get(0);
                File file = new File(currentFile.getPath());
                // isFile() is false for folders and for paths that do not exist.
                selectedIsFile = file.isFile();

            } else {
                // Marks the multi-selection case, which action_unselect_item's visibility tests.
                currentFile.isSelectItem = true;
                selectionCount = selectedFiles.size();
                int counter = 0;
                for (FileInfo info : selectedFiles)
                    if (!new File(info.getPath()).isDirectory())
                        counter++;
                // True only when no selected path is a directory; for example, three items with
                // one folder give counter 2, not 3, so the result is false.
                selectedIsFile = (counter == selectedFiles.size());
            }
        } else selectionCount = 0;

        // Tests the parameter, so a null source type gives false here.
        canPaste = "folder".equals(sourceType) && ClipboardHelper.hasCopiedFiles(context);

        showMenu(v);
    }

    private void showMenu(final View v) {
        final PopupMenu pm = createPopupMenu(v);

        pm.getMenuInflater().inflate(R.menu.menu_file, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMenuItemSelected(v, item);
                return true;
            }
        });

        // Each rule below reads the fields set by show(); sourceType is compared as a string, and
        // "recycler_bin", "favorite" and "compress" each hide some of the actions.
        pm.getMenu().findItem(R.id.action_settings).setVisible(selectionCount == 0);

        pm.getMenu().findItem(R.id.action_open).setVisible(selectionCount == 1 && !"recycler_bin".equals(sourceType));

        // Tests FileInfo's isDirectory field rather than the file system.
        pm.getMenu().findItem(R.id.action_open_with).setVisible(selectionCount == 1 && !currentFile.isDirectory && !FileUtils2.isZip(currentFile.getPath()) && !"compress".equals(sourceType) && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_open_container).setVisible(selectionCount == 1 && !currentFile.isDirectory && !"folder".equals(sourceType) && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_select_item).setVisible(selectionCount == 0 && fileOperations.isSelectionMode());

        pm.getMenu().findItem(R.id.action_unselect_item).setVisible(selectionCount != 0 && currentFile.isSelectItem);

        pm.getMenu().findItem(R.id.action_delete).setVisible(selectionCount != 0 && !"favorite".equals(sourceType));

        pm.getMenu().findItem(R.id.action_paste_here).setVisible(selectionCount == 0 && canPaste && sourceType.equals("folder"));

        pm.getMenu().findItem(R.id.action_sort_file).setVisible(selectionCount == 0 && !sourceType.equals("file_recent") && !sourceType.equals("NONE_DEFINE"));

        pm.getMenu().findItem(R.id.action_send_anywhere).setVisible(selectedIsFile && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_receive_anywhere).setVisible(selectionCount == 0 && sourceType.equals("folder") && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_copy_clipboard).setVisible(selectionCount != 0 && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_copy_file).setVisible(selectionCount != 0 && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_move_file).setVisible(selectionCount != 0 && !"recycler_bin".equals(sourceType) && !"favorite".equals(sourceType));

        pm.getMenu().findItem(R.id.action_extract_file).setVisible(selectionCount == 1 && FileUtils2.isZip(currentFile.getPath()) && ("folder".equals(sourceType) || "compress".equals(sourceType)));

        // Shown for any multi-selection in a folder, or for a single item that is not a zip; for
        // example, one a.zip in a folder hides this and shows action_extract_file instead.
        pm.getMenu().findItem(R.id.action_zip_file).setVisible(selectionCount != 0 && "folder".equals(sourceType) && (selectionCount != 1 || !FileUtils2.isZip(currentFile.getPath())));

        pm.getMenu().findItem(R.id.action_rename).setVisible(selectionCount == 1 && !"recycler_bin".equals(sourceType) && !"favorite".equals(sourceType));

        pm.getMenu().findItem(R.id.action_properties).setVisible(selectionCount == 1);

        pm.getMenu().findItem(R.id.action_share_file).setVisible(selectionCount != 0 && selectedIsFile && !"recycler_bin".equals(sourceType));

        // Offered only with nothing selected, on API 21 or later, when an external SD card exists
        // and no SD card permission is held yet.
        pm.getMenu().findItem(R.id.action_permission).setVisible(selectionCount == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !FileOperations.hasSdCardPermission(context) && FileUtils2.hasExternalSdCard(context));

        pm.getMenu().findItem(R.id.action_set_wallpaper).setVisible(selectionCount == 1 && FileUtils2.isImage(currentFile.getPath()) && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_set_ringtone).setVisible(selectionCount == 1 && FileUtils2.isAudio(currentFile.getPath()) && !"recycler_bin".equals(sourceType));

        pm.getMenu().findItem(R.id.action_book_mark_item).setVisible(selectionCount == 1 && !fileOperations.isFileSelected(currentFile) && !"recycler_bin".equals(sourceType));

        // && binds tighter than ||, so this shows for any selection in favorites, or for one item
        // that fileOperations reports as selected, which is also when action_book_mark_item is
        // hidden.
        pm.getMenu().findItem(R.id.action_un_mark_item).setVisible(selectionCount != 0 && "favorite".equals(sourceType) || selectionCount == 1 && fileOperations.isFileSelected(currentFile));

        pm.getMenu().findItem(R.id.action_restore).setVisible(selectionCount != 0 && "recycler_bin".equals(sourceType));

        pm.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                dismissed = true;
            }
        });
        // Reset before showing so that the listener's later callback is what marks this popup
        // closed.
        dismissed = false;
        popupMenu = pm;
        pm.show();

    }

    /**
     * Routes the clicked id to one FileBrowserView call, passing currentFile or selectedFiles as
     * captured by the last show(); ids not listed do nothing.
     */
    public void onMenuItemSelected(View v, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                fileOperations.clearSelection();
                break;
            case R.id.action_open:
                // Skipped when no anchor view was given.
                if (v != null)
                    fileOperations.onFileClick(v, currentFile);
                break;
            case R.id.action_open_with:
                fileOperations.copyFile(currentFile);
                break;
            case R.id.action_open_container:
                fileOperations.moveFile(currentFile);
                break;
            case R.id.action_unselect_item:
                fileOperations.selectAll();
                break;
            case R.id.action_select_item:
                fileOperations.deleteFile(currentFile);
                break;
            case R.id.action_rename:
                fileOperations.shareFile(currentFile);
                break;
            case R.id.action_permission:
                fileOperations.reload();
                break;
            case R.id.action_restore:
                fileOperations.hideFiles(selectedFiles);
                break;
            case R.id.action_properties:
                fileOperations.compressFile(currentFile);
                break;
            case R.id.action_paste_here:
                fileOperations.compressFiles(selectedFiles);
                break;
            case R.id.action_set_ringtone:
                fileOperations.openFile(currentFile);
                break;
            case R.id.action_copy_file:
                fileOperations.deleteFiles(selectedFiles);
                break;
            case R.id.action_move_file:
                fileOperations.selectFiles(selectedFiles);
                break;
            case R.id.action_set_wallpaper:
                fileOperations.showDetails(currentFile);
                break;
            case R.id.action_zip_file:
                fileOperations.openFiles(selectedFiles);
                break;
            case R.id.action_sort_file:
                fileOperations.onViewClick(v);
                break;
            case R.id.action_book_mark_item:
                fileOperations.favoriteFile(currentFile);
                break;
            case R.id.action_un_mark_item:
                fileOperations.unselectFiles(selectedFiles);
                break;
            case R.id.action_share_file:
                fileOperations.showFilesDetails(selectedFiles);
                break;
            case R.id.action_send_anywhere:
                fileOperations.favoriteFiles(selectedFiles);
                break;
            case R.id.action_receive_anywhere:
                fileOperations.onFileLongClick(v, currentFile);
                break;
            case R.id.action_copy_clipboard:
                // This item shows the clipboard message before making its list call.
                ToastHelper.show(context, context.getString(R.string.message_clipboard));
                fileOperations.moveFiles(selectedFiles);
                break;
            case R.id.action_extract_file:
                fileOperations.selectFile(currentFile);
                break;
            case R.id.action_delete:
                fileOperations.copyFiles(selectedFiles);
                break;
        }
    }

    /**
     * Does nothing before the first show() or once the popup has been dismissed.
     */
    public void dismiss() {
        if (popupMenu != null && !dismissed)
            popupMenu.dismiss();
    }

    /**
     * Delete hides in favorites, and select_all and deselect_all show one at a time based on
     * adapter.isAllSelected(); both are hidden when adapter is null.
     */
    public static void updateSelectionMenu(String sourceType, Menu menu, FileListAdapter adapter) {

        menu.findItem(R.id.delete_selected).setVisible(!"favorite".equals(sourceType));

        menu.findItem(R.id.select_all).setVisible((adapter != null && !adapter.isAllSelected()));
        menu.findItem(R.id.deselect_all).setVisible((adapter != null && adapter.isAllSelected()));
    }

    public static void updateViewMenu(Context context, String sourceType, Menu menu, FileListAdapter adapter) {
        Logger.log("");
        // Exactly one of grid and list shows, the one for the mode not in use, and neither shows
        // for "NONE_DEFINE".
        menu.findItem(R.id.menu_view_grid).setVisible(!"NONE_DEFINE".equals(sourceType) && !FileViewHelper.isGridView(context));
        menu.findItem(R.id.menu_view_list).setVisible(!"NONE_DEFINE".equals(sourceType) && FileViewHelper.isGridView(context));

        menu.findItem(R.id.menu_search).setVisible(!"recycler_bin".equals(sourceType));
        // Empty trash needs the recycler bin, an adapter not in selection mode, and at least one
        // item.
        menu.findItem(R.id.menu_empty_trash).setVisible("recycler_bin".equals(sourceType) && adapter != null && !adapter.isSelectionMode() && adapter.getItemCount() > 0);
    }
}
