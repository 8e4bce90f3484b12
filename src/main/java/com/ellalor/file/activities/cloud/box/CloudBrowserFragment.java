/*
 * Base fragment for browsing one cloud storage account. It keeps a stack of opened folders, shown
 * as a horizontal breadcrumb, and subclasses supply listing, loading and file operations through
 * the abstract methods. Breadcrumb taps, the root button and back all trim the stack, then call
 * openFolder on the new top or loadRootFolder when the stack is empty. Selecting items in the file
 * adapter starts a contextual action mode whose menus pass adapter positions to the subclass for
 * delete, rename, move, copy, download and share. Create dialogs check names against the current
 * listing before creating a folder, opening the editor for a new .txt file, or uploading picked
 * files.
 */
package com.ellalor.file.activities.cloud.box;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.box.androidsdk.content.models.BoxItem;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.activities.cloud.DetailsCloudActivity;
import com.ellalor.file.activities.cloud.adapter.PathAdapter;
import com.ellalor.file.activities.cloud.adapter.SelectableFileAdapter;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.adapter.FileListAdapter;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.texteditor.TextEditorActivity;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.dropbox.core.v2.files.Metadata;
import com.common.Logger;
import com.common.Prefs;
import com.common.TextFileChecker;
import com.common.ToastHelper;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public abstract class CloudBrowserFragment extends Fragment implements CloudFileListView {
    /**
     * Set in onCreate only when the hosting context is a DetailsCloudActivity; otherwise it stays
     * null, and showCreateDialog builds its dialog on it.
     */
    public DetailsCloudActivity cloudActivity;
    /**
     * Despite its name, this list shows the breadcrumb of opened folders through pathAdapter, not
     * the folder's files.
     */
    RecyclerView folderList;
    /**
     * Holds the current folder's items and the selection; subclasses must assign it before any
     * selection, create or delete path runs, since those read it directly.
     */
    FileListAdapter fileAdapter;
    ImageView backButton, homeButton, rootButton;
    /**
     * Sentinel level meaning "above every stack entry"; goToLevel treats it as the account root.
     */
    private int rootIndex = -1;
    PathAdapter pathAdapter;
    /**
     * Opened folders from the root down; the top element is the folder currently shown. The same
     * instance is handed to PathAdapter, so every change must be followed by notifyDataSetChanged.
     */
    Stack<FileCloudInfo> pathStack;
    /**
     * Non-null only while items are selected; onDestroyActionMode resets it to null.
     */
    ActionMode actionMode;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The class name is compared as text before the cast, so a host of any other class leaves
        // cloudActivity null instead of throwing ClassCastException.
        if(getContext().getClass().toString().contains("DetailsCloudActivity"))
        cloudActivity = (DetailsCloudActivity) getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews looks up the header views by id inside whatever view super returns.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        initViews(root);
        return root;
    }

    protected void initViews(View root){
        homeButton = (ImageView)root.findViewById(R.id.button_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home leaves the whole browser by finishing the host activity.
                getActivity().finish();
            }
        });
        folderList = (RecyclerView)root.findViewById(R.id.list_folder);
        backButton = (ImageView)root.findViewById(R.id.button_back_parent);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        rootButton = (ImageView)root.findViewById(R.id.button_root);
        // The root button icon follows the provider string returned by getCloudType; an unknown
        // string leaves the layout's default image.
        switch (getCloudType()) {
            case "GOOGLE_DRIVE":
                rootButton.setImageResource(R.drawable.ic_google);
                break;
            case "BOX":
                rootButton.setImageResource(R.drawable.ic_box);
                break;
            case "DROPBOX":
                rootButton.setImageResource(R.drawable.ic_dropbox);
                break;
            case "ONE_DRIVE":
                rootButton.setImageResource(R.drawable.ic_onedrive);
                break;
        }
        rootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing rootIndex (-1) makes goToLevel clear the stack and reload the root.
                goToLevel(rootIndex);
            }
        });
        // The stack is created here, so navigation methods must not run before onCreateView.
        pathStack = new Stack<>();
        pathAdapter = new PathAdapter(pathStack, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The breadcrumb reports the tapped position, which equals the stack index of that
                // folder.
                goToLevel(i);
            }
        });
        folderList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        folderList.setAdapter(pathAdapter);
    }

    /**
     * Trims the stack so that level i becomes the top, then reloads it. Example: with four folders
     * on the stack and i = 1, two pops leave entries 0 and 1, and entry 1 is opened.
     */
    private void goToLevel(int i){
        if(i == rootIndex){
            pathStack.clear();
            pathAdapter.notifyDataSetChanged();
            loadRootFolder();
        }else {
            while(pathStack.size() > i+1){
                pathStack.pop();
            }
            pathAdapter.notifyDataSetChanged();
            openFolder(pathStack.lastElement());
        }
    }
    public boolean handleBack(){
        popFolder();
        // Always returns false, after popFolder has either moved up one level or finished the
        // activity.
        return false;
    }
    /**
     * Moves up one folder: pops the current one and reloads the new top, or the root once the
     * stack empties. With an empty stack, which is the root view, back finishes the activity
     * instead.
     */
    public void popFolder(){
        if(pathStack.size() > 0) {
            pathStack.pop();
            pathAdapter.notifyDataSetChanged();
            if(pathStack.size() > 0)
                openFolder(pathStack.lastElement());
            else
                loadRootFolder();
        }else {
            getActivity().finish();
        }
    }

    /**
     * Only records the folder and scrolls the breadcrumb to its last crumb; loading the folder's
     * contents is left to the caller.
     */
    public void pushFolder(FileCloudInfo folderObject){
        pathStack.push(folderObject);
        pathAdapter.notifyDataSetChanged();
        folderList.scrollToPosition(pathStack.size() - 1);
    }

    /**
     * Reads the GRID_VIEW preference, which defaults to grid (true). It returns list mode (false)
     * only when the fragment is detached or the stored value is false; a read that throws also
     * falls back to grid.
     */
    public boolean isGridView(){
        if(getContext() == null)
            return false;
        else
            try {
                return Prefs.getBoolean(getContext(),"GRID_VIEW", true);
            }catch (Exception e)
            {
                return true;
            }
    }

    protected void showCreateDialog() {
        new AlertDialog.Builder(cloudActivity)
                .setTitle(R.string.title_create_file_folder)
                .setItems(R.array.list_create_cloud, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The branch index follows the order of entries in
                        // R.array.list_create_cloud: folder, text file, upload from the picker.
                        switch (i) {
                            case 0:
                                showCreateFolderDialog();
                                break;
                            case 1:
                                showCreateFileDialog();
                                break;
                            case 2:
                                openFilePicker();
                                break;
                        }
                    }
                })
                .show();
    }

    abstract String getCloudType();

    /**
     * Drives the action mode from the adapter's selection count. The first selected item starts
     * it, except while refreshing. A count of zero finishes it, and any positive count updates the
     * title with singular or plural wording, such as "3 items".
     */
    protected SelectableFileAdapter.OnSelectionChangedListener selectionListener = new SelectableFileAdapter.OnSelectionChangedListener() {
        @Override
        public void onSelectionChanged(int count, boolean isRefreshing) {
            if(count == 1 && !isRefreshing && actionMode == null)
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
            else if(count == 0 && actionMode != null)
                actionMode.finish();

            if(count >= 1){
                if(count == 1)
                    actionMode.setTitle("1 " + getString(R.string.lbl_item));
                else
                    actionMode.setTitle(count + " " + getString(R.string.lbl_items));
            }
        }
    };

    /**
     * index is an adapter position, as taken from the selection.
     */
    abstract void renameItem(int index, String newName);

    /**
     * Receives adapter positions of the items to delete, read at the moment the user confirms.
     */
    abstract void deleteItems(List<Integer> selected);

    /**
     * Picks the singular or plural confirmation text from the selection size; nothing is deleted
     * unless OK is pressed.
     */
    protected void confirmDelete(){
        String msg;
        if(fileAdapter.getSelectedPositions().size() == 1){
            msg = getString(R.string.txt_confirm_delete_file);
        }
        else{
            msg = getString(R.string.txt_confirm_delete_mutil_file);
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItems(fileAdapter.getSelectedPositions());
                    }
                })
                .show();
    }
    /**
     * MenuPopupHelper is a restricted support-library class, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    protected void showMoreMenu(View anchor){
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.PopupMenuWhite);
        PopupMenu popupMenu  = new PopupMenu(wrapper,anchor);

        // Force the popup menu to show item icons
        try {
            // PopupMenu has no public switch for icons, so its private mPopup helper is read by
            // reflection. If that field is absent, the exception is logged and the menu simply
            // shows without icons.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper popup = (MenuPopupHelper) field.get(popupMenu);
            popup.setForceShowIcon(true);
        }catch (Exception e){
            Logger.logException(e);
        }
        List<FileInfo> files = fileAdapter.getSelectedItems();
        // Captured when the menu opens, so the click handler acts on the selection as it was then.
        final List<Integer> selectedIndexs = fileAdapter.getSelectedPositions();
        popupMenu.getMenuInflater().inflate(R.menu.menu_select_cloud_more_item,popupMenu.getMenu());
        MenuItem rename = popupMenu.getMenu().findItem(R.id.more_rename);
        MenuItem download = popupMenu.getMenu().findItem(R.id.more_download);
        MenuItem share = popupMenu.getMenu().findItem(R.id.more_share);
        // Rename needs exactly one item, because the dialog edits a single name.
        if(files.size() == 1){
            rename.setVisible(true);
        }else{
            rename.setVisible(false);
        }
        boolean hasDirectories = false;
        for(FileInfo file:files){
            if(file.isDirectory) {
                hasDirectories = true;
                break;
            }
        }
        // Download is offered for one or more items only when none is a directory; the loop stops
        // at the first directory found.
        if(files.size() >= 1 && !hasDirectories)
            download.setVisible(true);
        else
            download.setVisible(false);
        // Share is offered only for a single item that is a file. Move-to and copy-to keep their
        // visibility from the inflated menu.
        if(files.size() == 1 && !files.get(0).isDirectory)
            share.setVisible(true);
        else
            share.setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.more_rename:
                        showRenameDialog(selectedIndexs.get(0));
                        break;
                    case R.id.more_move_to:
                        moveItems(selectedIndexs);
                        break;
                    case R.id.more_copy_to:
                        copyItems(selectedIndexs);
                        break;
                    case R.id.more_download:
                        downloadItems(selectedIndexs);
                        break;
                    case R.id.more_share:
                        shareItem(selectedIndexs.get(0));
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    abstract void downloadItems(List<Integer> selected);

    abstract void moveItems(List<Integer> selected);

    abstract void copyItems(List<Integer> selected);

    /**
     * Callback for the selection action mode, which offers delete and an overflow menu.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_select_item, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after creation, so no update is needed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean b = true;
            switch (item.getItemId()) {
                case R.id.delete_selected:
                    confirmDelete();
                    break;
                case R.id.more_selected:
                    // The popup is anchored to the action-bar view carrying the more_selected id,
                    // looked up in the activity.
                    showMoreMenu(getActivity().findViewById(R.id.more_selected));
                    break;
                default:
                    b = false;
                    break;
            }
            return b;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, whether by the user or through finish(), clears the adapter
            // selection and nulls actionMode, so the next selection starts a fresh mode.
            fileAdapter.clearSelection();
            actionMode = null;
        }
    };

        /**
         * The input callback is empty; the name is read from the edit text only when Create is
         * pressed.
         */
        public void showCreateFolderDialog(){
            new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_create_new_folder)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(getString(R.string.lbl_input_folder_name), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(getString(R.string.cancel))
                .positiveText(getString(R.string.lbl_create))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String newName = dialog.getInputEditText().getText().toString().trim();
                        if (newName.isEmpty()) {
                            ToastHelper.show(getActivity(), getString(R.string.message_name_can_not_empty));
                        } else {
                            // Creates the folder only when the trimmed name is valid and no folder
                            // in the current listing has the same name, ignoring case. Otherwise
                            // it reports "exists" for a clash, or "create failed" for an invalid
                            // name.
                            if (FileUtils.isValidFileName(newName) && !folderExists(newName)) {
                                createFolder(newName);
                            } else {
                                if(folderExists(newName)){
                                    ToastHelper.show(getActivity(), getString(R.string.txt_folder_exist));
                                }else {
                                    ToastHelper.show(getActivity(), getString(R.string.message_create_failed) + " " + newName);
                                }
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Case-insensitive match against directories in the current listing only; files with the same
     * name do not count.
     */
    private boolean folderExists(String folderName) {
        if (fileAdapter == null || fileAdapter.getItems() == null)
            return false;
        for (FileInfo file : fileAdapter.getItems()) {
            if (file.isDirectory && file.getName().equalsIgnoreCase(folderName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as folderExists, but it only counts non-directories.
     */
    private boolean fileExists(String fileName) {
        if (fileAdapter == null || fileAdapter.getItems() == null)
            return false;
        for (FileInfo file : fileAdapter.getItems()) {
            if (!file.isDirectory && file.getName().equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }

    abstract void createFolder(String name);

    /**
     * Id of the folder being shown, used as the parent for new files.
     */
    abstract String getParentId();

    /**
     * Creates a text file by appending ".txt" to the typed name and opening the editor; nothing is
     * uploaded here.
     */
    public void showCreateFileDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_create_new_file)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(getString(R.string.lbl_input_file_name), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(getString(R.string.cancel))
                .positiveText(getString(R.string.lbl_create))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String newName = dialog.getInputEditText().getText().toString().trim();
                        if (newName.isEmpty()) {
                            ToastHelper.show(getActivity(), getString(R.string.message_name_can_not_empty));
                        } else {
                            String fileName = newName + ".txt";
                            boolean fileExists = false;
                            // This first pass compares exact case. Example: typing "notes" gives
                            // "notes.txt", and an existing "Notes.TXT" passes this loop but is
                            // caught by the case-insensitive fileExists check below.
                            for(int i = 0; i < fileAdapter.getItemCount(); i++){
                                FileInfo fileInfo = fileAdapter.getItem(i);
                                if(!fileInfo.isDirectory && fileInfo.getName().equals(fileName)){
                                    fileExists = true;
                                    break;
                                }
                            }
                            if (fileExists) {
                                ToastHelper.show(getActivity(), getString(R.string.txt_file_exist));
                            } else {
                                // Validity is checked on the name without the added extension.
                                if (FileUtils.isValidFileName(newName) && !fileExists(fileName)) {
                                    createCloudFile(getParentId(), fileName);
                                } else {
                                    if(fileExists(fileName)){
                                        ToastHelper.show(getActivity(), getString(R.string.txt_file_exist));
                                    }else {
                                        ToastHelper.show(getActivity(), getString(R.string.message_create_failed) + " " + newName);
                                    }
                                }
                            }
                        }
                    }
                })
                .show();
    }

    abstract void shareItem(int itemPosition);

    public void showRenameDialog(final int position) {
        // The dialog starts filled with the current name; empty input after trimming is rejected,
        // and all other checks are left to renameItem.
        final String name = fileAdapter.getItem(position).getName();
        new MaterialDialog.Builder(getActivity())
                .title(R.string.popup_rename)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(getString(R.string.lbl_input_file_name), name, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(getString(R.string.cancel))
                .positiveText(getString(R.string.popup_rename))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String newName = dialog.getInputEditText().getText().toString().trim();
                        if (newName.isEmpty()) {
                            ToastHelper.show(getActivity(), getString(R.string.message_name_can_not_empty));
                        } else {
                            renameItem(position, newName);
                        }
                    }
                })
                .show();
    }

    protected abstract void loadRootFolder();

    protected abstract void openFolder(FileCloudInfo item);

    /**
     * Sets the KEY_APP_IS_UNLOCKED preference before leaving for the picker. Request code 1009
     * routes the result back to onActivityResult, which passes the picked paths to uploadFiles.
     */
    public void openFilePicker(){
        Prefs.putBoolean(getContext(), "KEY_APP_IS_UNLOCKED", true);
        new LFilePicker()
                .withSupportFragment(this)
                .withButtonText(getString(R.string.button_pick))
                .withTitleColor(getResources().getString(R.color.colorPrimary))
                .withRequestCode(1009)
                .start();
    }

    abstract void uploadFiles(List<String> files);

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onPreload() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1009:
                    // Only results with RESULT_OK reach this line; the picker returns the chosen
                    // paths under the "paths" extra.
                    List<String> files = data.getStringArrayListExtra("paths");
                    uploadFiles(files);
                    break;
            }
        }
    }

    public void onPostLoad(){

    }

    /**
     * Each new listing, from any provider, ends the action mode, which also clears the selection
     * so stale positions are not reused.
     */
    @Override
    public void onDropboxFiles(String path, List<Metadata> files) {
        if(actionMode != null)
                actionMode.finish();
    }

    @Override
    public void onBoxFiles(String path, List<BoxItem> files) {
        if(actionMode != null)
            actionMode.finish();
    }

    @Override
    public void onGoogleDriveFiles(String nextPageToken, String path, List<com.google.api.services.drive.model.File> result) {
        if(actionMode != null)
            actionMode.finish();
    }

    @Override
    public void onOneDriveFiles(String nextPageToken,String path, List<FileOneDrive> result) {
        if(actionMode != null)
            actionMode.finish();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // A refresh that is starting ends the selection; a refresh that is ending leaves the
        // selection alone.
        if(refreshing && actionMode != null)
            actionMode.finish();
    }


    public void onRestoreState(Bundle savedState){

    }

    public void finishSelection(){
        if(actionMode != null)
            actionMode.finish();
    }

    /**
     * Each provider rebuilds its list in setLoading, reading the stored grid/list mode.
     */
    public void changeViewMode(boolean gridView){
        setLoading(gridView);
    }

    /**
     * Request code 1008 is not handled in onActivityResult here. The editor receives the provider,
     * parent id and file name through extras.
     */
    public final void createCloudFile(String parenPathId, String fileName) {
        Prefs.putBoolean(getContext(), "KEY_APP_IS_UNLOCKED", true);
        Intent intent = new Intent(getActivity(), TextEditorActivity.class);
        intent.setAction("ACTION_NEW_CLOUD_FILE");
        intent.putExtra("CLOUD_TYPE", getCloudType());
        intent.putExtra("CLOUD_PARENT_PATH_ID", parenPathId);
        intent.putExtra("CLOUD_FILE_NAME", fileName);
        startActivityForResult(intent, 1008);
    }

    /**
     * Checks only the configured download folder, by file name.
     */
    public boolean localFileExists(String fileName) {
        File file = new File(SettingsPrefs.getDownloadPath(getActivity()), fileName);
        return file.exists();
    }

    /**
     * Routes a downloaded file by type. A text file must pass TextFileChecker and end in ".txt" to
     * go to the editor. A zip opens MainActivity on its containing folder, and anything else goes
     * to FileUtils2.openFile.
     */
    void openLocalFile(String localPath, File file){
        String fileName = file.getName();
        if(TextFileChecker.isTextFile(fileName) && fileName.endsWith(".txt")) {
            // The editor opens the id-based cache copy, so a local copy found elsewhere (the
            // Download folder) is written there first.
            String cachePath = FileUtils2.getCloudCacheFilePath(getContext(), getCloudType(), localPath, fileName);
            // No copy is made when the file already sits at the cache path. A failed copy is only
            // logged, and the editor is opened anyway.
            if (!cachePath.equals(file.getPath())) {
                try {
                    FileOutputStream out = new FileOutputStream(cachePath);
                    try {
                        out.write(FileUtils.readFileBytes(file.getPath()));
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            editCloudFile(localPath, file.getName());
        }else if(FileUtils2.isZip(fileName)){
            Prefs.putBoolean(getContext(), "KEY_APP_IS_UNLOCKED", true);
            Intent intent1 = new Intent(getActivity(), MainActivity.class);
            intent1.setAction("ACTION_OPEN_FILE");
            intent1.putExtra("KEY_PATH_FILE", file.getParent());
            startActivity(intent1);
        }else
            FileUtils2.openFile(file, getContext(), false);
    }

    /**
     * localPath is passed as the cloud path id and the parent is the folder currently shown. The
     * editor is started without a request code, so no result comes back.
     */
    public final void editCloudFile(String localPath, String fileName) {
        Prefs.putBoolean(getContext(), "KEY_APP_IS_UNLOCKED", true);
        Intent intent = new Intent(getActivity(), TextEditorActivity.class);
        intent.setAction("ACTION_EDIT_CLOUD_FILE");
        intent.putExtra("CLOUD_TYPE", getCloudType());
        intent.putExtra("CLOUD_PATH_ID", localPath);
        intent.putExtra("CLOUD_PARENT_PATH_ID", getParentId());
        intent.putExtra("CLOUD_FILE_NAME", fileName);
        startActivity(intent);
    }

    /**
     * files holds item identifiers or paths as the subclass defines them; folderId is the
     * destination folder.
     */
    public abstract void copyItemsTo(List<String> files, String folderId);

    public abstract void moveItemsTo(List<String> files, String folderId);
}
