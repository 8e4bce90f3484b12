/*
 * Shows a dialog for choosing a destination folder in one cloud account, then hands the choice to
 * the CloudBrowserFragment that targeted it for a copy or a move. A stack of folder entries holds
 * the path from the account root to the folder on screen. Tapping a row pushes an entry, the back
 * button pops one, and each change asks the controller passed in as presenter to list the new top
 * folder. The controller answers through the CloudCallback methods, which switch the progress bar,
 * the list and the hint text. On OK, the selected ids are checked against every folder on the
 * stack before copyItemsTo or moveItemsTo runs.
 */
package com.ellalor.file.activities.cloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellalor.file.activities.cloud.box.CloudBrowserFragment;
import com.ellalor.file.adapter.FolderAdapter;
import com.ellalor.file.controller.drive.BoxController;
import com.ellalor.file.controller.drive.DropboxController;
import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.ellalor.file.controller.drive.OneDriveCenter;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FolderPickerDialog extends AppCompatDialogFragment implements CloudCallback {

    /**
     * The bottom entry is the root that onCreate builds, and the back button never pops it, so
     * lastElement always has an entry to read.
     */
    Stack<FileCloudInfo> pathStack;
    /**
     * Chooses the root id in createRootInfo, and the same "type" argument chooses the controller
     * cast in loadFolder.
     */
    String cloudType;
    RecyclerView folderList;
    TextView pathLabel;
    ImageView backButton;
    ProgressBar loadingIndicator;
    FolderListAdapter folderAdapter;
    /**
     * Untyped because each cloud type uses a different controller class; loadFolder casts it
     * according to the type argument. It lives only in this field, not in the arguments bundle.
     */
    Object presenter;
    TextView emptyHint;

    /**
     * Title, type and selected ids go into the arguments so they survive recreation; the presenter
     * is only assigned to the field.
     */
    public static FolderPickerDialog newInstance(String title, String cloudType, ArrayList<String> listId, Object presenter){
        FolderPickerDialog dialog = new FolderPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("type", cloudType);
        args.putStringArrayList("listIds", listId);
        dialog.setArguments(args);
        dialog.setPresenter(presenter);
        return dialog;
    }

    public void setPresenter(Object presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // cloudType must be set before createRootInfo runs because that method switches on it, and
       // a missing "type" argument makes the String switch throw NullPointerException.
       pathStack = new Stack<>();
        cloudType = getArguments().getString("type");
       pathStack.add((FileCloudInfo) createRootInfo());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closing through either button is handled by AlertDialog itself; the OK handler only
        // decides whether a copy or move starts.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This check makes the CloudBrowserFragment casts in confirmSelection
                        // valid; any other target only logs, and nothing is copied or moved.
                        if (getTargetFragment() instanceof CloudBrowserFragment) {
                            Logger.log("OK! We can get data");
                            confirmSelection();
                        } else {
                            Logger.log("No No! We cant get data");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_cloud_folder_picker, null);
        pathLabel = (TextView) content.findViewById(R.id.picker_current);
        backButton = (ImageView) content.findViewById(R.id.picker_back);
        loadingIndicator = (ProgressBar) content.findViewById(R.id.picker_loading_data);
        folderList = (RecyclerView) content.findViewById(R.id.picker_list_folder);
        folderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        folderList.setItemAnimator(new DefaultItemAnimator());
        // The back button pops at most one level and reloads the folder that is now on top.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pathStack.size() > 1) {
                    pathStack.pop();
                    refreshPathLabel();
                    loadFolder(pathStack.lastElement().id);
                }
            }
        });

        emptyHint = (TextView) content.findViewById(R.id.picker_suggest_selected);
        // Sets the label to the root name, e.g. "/BOX", before the first listing arrives.
        refreshPathLabel();
        builder.setView(content);
        return builder.create();
    }

    public void confirmSelection() {
        ArrayList<String> listIds = getArguments().getStringArrayList("listIds");
        // the destination must not be one of the selected items or lie inside one
        boolean canPerformAction = true;
        // Example: with stack [root, Photos (id p1), Trips (id p2)] and listIds [p1], p1 is on the
        // path, so the action is refused and a failure toast is shown. The loop checks every
        // entry, including the root.
        for(FileCloudInfo item : pathStack){
            if(listIds.contains(item.id)){
                canPerformAction = false;
            }
        }
        if(canPerformAction){
            // Request code 1011 goes to copyItemsTo and 1012 to moveItemsTo. Any other code
            // does nothing.
            if(getTargetRequestCode() == 1011) {
                ((CloudBrowserFragment) getTargetFragment()).copyItemsTo(listIds, pathStack.lastElement().id);
            }else if(getTargetRequestCode() == 1012){
                ((CloudBrowserFragment) getTargetFragment()).moveItemsTo(listIds, pathStack.lastElement().id);
            }
        }else{
            // The failure toast uses the same request-code split, so other codes fail silently.
            if(getTargetRequestCode() == 1011) {
                ToastHelper.show(getActivity(), getActivity().getString(R.string.message_copy_failed));
            }else if(getTargetRequestCode() == 1012){
                ToastHelper.show(getActivity(), getActivity().getString(R.string.message_move_failed));
            }
        }

    }

    /**
     * Builds the bottom stack entry: its id is what the controller receives to list the top level,
     * and its name becomes the first path label segment. Google Drive and OneDrive use "root",
     * Dropbox an empty id and Box "0"; an unknown type returns an entry with neither set.
     */
    public FileInfo createRootInfo(){
        FileCloudInfo fileInfo = new FileCloudInfo();
        switch (cloudType){
            case "GOOGLE_DRIVE":
                fileInfo.setName("GOOGLE_DRIVE");
                fileInfo.id = "root";
                break;
            case "DROPBOX":
                fileInfo.setName("DROPBOX");
                fileInfo.id = "";
                break;
            case "ONE_DRIVE":
                fileInfo.setName("ONE_DRIVE");
                fileInfo.id = "root";
                break;
            case "BOX":
                fileInfo.setName("BOX");
                fileInfo.id = "0";
                break;
            default:
                break;
        }
        return fileInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the top folder is listed again each time the dialog comes back.
        // A dialog recreated by the system has no controller, so it closes instead.
        if (presenter == null) {
            dismiss();
            return;
        }
        // Reloads whatever folder is on top, so returning to the dialog keeps the user's current
        // depth.
        loadFolder(pathStack.lastElement().id);
    }

    /**
     * Each type goes to its own controller. Results come back through onLoadStarted, onFoldersLoaded or
     * onLoadFailed on this dialog. An unknown type loads nothing.
     */
    private void loadFolder(String folderId){
        // Reads the type from the arguments, which always holds the same value as cloudType.
        switch (getArguments().getString("type")){
            case "GOOGLE_DRIVE":
                ((GoogleCloudCenter) presenter).listFolders(folderId, this);
                break;
            case "DROPBOX":
                ((DropboxController) presenter).downloadFolder(folderId, this);
                break;
            case "ONE_DRIVE":
                ((OneDriveCenter) presenter).listFolders(folderId, this);
                break;
            case "BOX":
                ((BoxController) presenter).loadThumbnails(folderId, this);
                break;
            default:
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space, so the dialog doesn't resize while
     * loading.
     */
    @Override
    public void onLoadStarted(String msg) {
        loadingIndicator.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.INVISIBLE);
        emptyHint.setVisibility(View.INVISIBLE);
    }

    /**
     * The first result creates the adapter and its row listener, and later results only swap the
     * items, so a row listener is registered just once.
     */
    @Override
    public void onFoldersLoaded(String tag, List<FileInfo> result) {
        loadingIndicator.setVisibility(View.INVISIBLE);
        if (result.size() > 0) {
            folderList.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.INVISIBLE);
        }else{
            folderList.setVisibility(View.INVISIBLE);
            emptyHint.setVisibility(View.VISIBLE);
            // An empty folder is still a valid destination, so the hint invites choosing it with
            // OK.
            emptyHint.setText(R.string.message_select_this_folder);
        }
        if(folderAdapter == null) {
            folderAdapter = new FolderListAdapter(getActivity(), result, new FolderAdapter.OnFolderClickListener() {
                @Override
                public void onFolderClick(String folderPath) {

                }
            });
            folderAdapter.setItemClickListener(new FolderListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Pushes the tapped folder, updates the label, then requests its listing; the
                    // rows shown change only when onFoldersLoaded runs.
                    FileCloudInfo fileCloudInfo = folderAdapter.getItem(position);
                    pathStack.push(fileCloudInfo);
                    refreshPathLabel();
                    loadFolder(fileCloudInfo.id);
                }
            });
            folderList.setAdapter(folderAdapter);
        }else{
            // This adapter already holds a list, so setItems notifies a full redraw.
            folderAdapter.setItems(result);
        }
    }

    /**
     * Joins stack names with a leading slash each, e.g. stack [DROPBOX, Photos, Trips] gives
     * "/DROPBOX/Photos/Trips".
     */
    public void refreshPathLabel(){
        String fullPath = "";
        for (FileCloudInfo f : pathStack){
            fullPath += "/" + f.getName();
        }
        pathLabel.setText(fullPath);
    }

    /**
     * Shows the network message whatever msg says, and hides the list so stale rows aren't
     * mistaken for the failed folder.
     */
    @Override
    public void onLoadFailed(String tag, String msg) {
        loadingIndicator.setVisibility(View.INVISIBLE);
        folderList.setVisibility(View.INVISIBLE);
        emptyHint.setVisibility(View.VISIBLE);
        emptyHint.setText(R.string.txt_network_not_found);
    }

    /**
     * Clears the controller reference after this method dismisses the dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        presenter = null;
    }
}
