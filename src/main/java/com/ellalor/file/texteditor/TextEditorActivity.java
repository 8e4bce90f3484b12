/*
 * Edits a text file that is either local or a cached copy of a cloud file, and saves it back.
 * onCreate picks the file path and cloud fields from the intent action, creates the helper for the
 * cloud type, loads the text and then watches for edits through hasChanges. The menu opens
 * read-only for edit actions and editable for new files. save writes the editor text to filePath
 * and, for cloud actions, hands that file to a helper task chosen by action and cloudType. After
 * the first successful cloud create the activity switches to edit mode under the returned id. Any
 * failed save sets hasChanges again, so leaving asks once more, and the optional Runnable passed
 * to save runs only after a successful save.
 */
package com.ellalor.file.texteditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;
import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.models.CloudActionMessageObject;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.OperationResult;
import com.ellalor.file.v2.R;

import java.io.File;

public class TextEditorActivity extends BaseActivity {
    View rootView;
    EditText editor;

    /**
     * Local file, or the cloud cache copy, that the text is read from and written to; cloud saves
     * upload this file.
     */
    String filePath;
    /**
     * Holds one of four action strings; a successful first cloud create changes
     * ACTION_NEW_CLOUD_FILE to ACTION_EDIT_CLOUD_FILE so later saves update instead of creating.
     */
    String action;
    MenuItem editMenuItem;
    MenuItem saveMenuItem;

    /**
     * Only the helper matching cloudType is created, by isSpecialActivity; the other three stay
     * null.
     */
    DriveHelper googleDriveHelper;
    DropboxHelper dropboxHelper;
    OneDriveHelper oneDriveHelper;
    BoxHelper boxHelper;

    /**
     * The cloud fields stay empty for local actions; cloudPathId is the cloud file's id and is
     * filled after a create.
     */
    String cloudType = "";
    String cloudFileName = "";
    String cloudPathId = "";
    String cloudParentPathId = "";

    /**
     * Set by the first keystroke or by Edit, cleared when save writes, and set again when a write
     * or upload fails.
     */
    boolean hasChanges = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_editor);

        rootView = findViewById(R.id.root_view);
        editor = (EditText) findViewById(R.id.text_editor_content);

        Intent data = getIntent();
        action = data.getAction();
        // An intent without an action is treated as editing a local file.
        if (action == null) {
            action = "ACTION_EDIT_LOCAL_FILE";
        }

        // An action matching no case leaves filePath null, so the loading and change tracking
        // below are skipped.
        switch (action) {
            case "ACTION_NEW_LOCAL_FILE":
            case "ACTION_EDIT_LOCAL_FILE":
                filePath = getIntent().getStringExtra("PATH_TEXT");
                break;
            case "ACTION_NEW_CLOUD_FILE":
                cloudType = data.getStringExtra("CLOUD_TYPE");
                cloudFileName = data.getStringExtra("CLOUD_FILE_NAME");
                cloudParentPathId = data.getStringExtra("CLOUD_PARENT_PATH_ID");
                // A new cloud file lives in the cloud type's cache directory under its name, for
                // example notes.txt becomes the cache directory plus /notes.txt.
                filePath = FileUtils2.getCloudCacheDir(this, cloudType) + "/" + cloudFileName;

                isSpecialActivity();
                break;
            case "ACTION_EDIT_CLOUD_FILE":
                cloudType = data.getStringExtra("CLOUD_TYPE");
                cloudPathId = data.getStringExtra("CLOUD_PATH_ID");
                // The folder the edited file is in: a Dropbox update uploads to it by path.
                cloudParentPathId = data.getStringExtra("CLOUD_PARENT_PATH_ID");
                cloudFileName = data.getStringExtra("CLOUD_FILE_NAME");
                // An existing cloud file's cache path is built from the type, its id and its name;
                // onNewCloudFileSaved builds the same path after a create.
                filePath = FileUtils2.getCloudCacheFilePath(this, cloudType, cloudPathId, cloudFileName);

                isSpecialActivity();
                break;
        }

        String title = FileUtils.getLastPathSegment(filePath);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setTitle(title);
        ab.setDisplayHomeAsUpEnabled(true);

        if (filePath != null) {
            ObserverService.sendUntrackPath(this, filePath);

            OperationResult result = FileOperations.readTextFile(this, filePath);
            if (result.isSuccess()) {
                // On success the result message carries the file's contents; otherwise it is the
                // error text shown in the toast.
                editor.setText(result.getMessage());
            } else {
                Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // The listener is attached after setText, so loading the file does not count as a
            // change.
            editor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!hasChanges)
                        hasChanges = true;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Creates only the helper for cloudType; an unrecognised type creates none.
     */
    public void isSpecialActivity() {

        switch (cloudType) {
            case "GOOGLE_DRIVE":
                googleDriveHelper = new DriveHelper(TextEditorActivity.this);
                break;

            case "DROPBOX":
                dropboxHelper = new DropboxHelper(TextEditorActivity.this);
                break;

            case "ONE_DRIVE":
                oneDriveHelper = new OneDriveHelper(TextEditorActivity.this);
                break;

            case "BOX":
                boxHelper = new BoxHelper(TextEditorActivity.this);
                break;
        }

    }

    @Override
    public void onBackPressed() {

        Logger.log("onBackPressed");

        Prefs.putValue(this, "KEY_APP_IS_UNLOCKED", true);
        // Unsaved edits open the save dialog with finishOnDismiss true, so both answers leave the
        // screen once handled.
        if (hasChanges) {
            //Ask to save changes
            showSaveDialog(true);
        } else
            super.onBackPressed();

    }

    /**
     * The negative button discards edits, and finishes only when finishOnDismiss is true. The
     * positive button saves, and finish runs from the save callback. For a local file that happens
     * right after a successful write. For a cloud file it happens only after a
     * successful upload.
     */
    private void showSaveDialog(final boolean finishOnDismiss) {
        Logger.log("showAlertSaveFileInExit");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_text_editor_save)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnDismiss) {
                            FileUtils2.toggleKeyboard(TextEditorActivity.this, false);
                            finish();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextEditorActivity.this.save(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_editor, menu);

        editMenuItem = menu.findItem(R.id.text_editor_edit);
        saveMenuItem = menu.findItem(R.id.text_editor_save);

        // Edit actions, and any other action, open read-only with Edit visible; popBackStackToRoot
        // removes focusability. New-file actions open editable with Save visible, and lockApp
        // focuses the editor and shows the keyboard.
        switch (action) {
            case "ACTION_EDIT_LOCAL_FILE":
            case "ACTION_EDIT_CLOUD_FILE":
            default:
                Logger.log(action);
                editMenuItem.setVisible(true);
                saveMenuItem.setVisible(false);

                popBackStackToRoot();

                break;

            case "ACTION_NEW_LOCAL_FILE":
            case "ACTION_NEW_CLOUD_FILE":
                Logger.log(action);
                editMenuItem.setVisible(false);
                saveMenuItem.setVisible(true);

                //lockApp
                lockApp();
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // The up arrow follows the same rule as back: ask to save when there are changes,
                // otherwise close at once.
                if (hasChanges) {
                    showSaveDialog(true);
                } else {
                    Prefs.putValue(this, "KEY_APP_IS_UNLOCKED", true);
                    FileUtils2.toggleKeyboard(this, false);
                    finish();
                }
                break;

            case R.id.text_editor_edit:
                // Pressing Edit marks the text as changed before any typing, so Save writes it and
                // leaving asks to save.
                hasChanges = true;

                //lockApp
                lockApp();

                editMenuItem.setVisible(false);
                saveMenuItem.setVisible(true);

                break;

            case R.id.text_editor_save:
                // Passing no callback keeps the activity open after saving.
                save(null);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the editor focusable, touch-focusable and long-clickable, then opens the keyboard;
     * popBackStackToRoot reverses the first three.
     */
    private void lockApp() {
        Logger.log("enableEditor");
        editor.setFocusableInTouchMode(true);
        editor.setLongClickable(true);
        editor.setFocusable(true);
        editor.requestFocus();

        // Show the keyboard
        FileUtils2.toggleKeyboard(this, true);
    }

    private void popBackStackToRoot() {
        Logger.log("disableEditor");
        editor.setFocusable(false);
        editor.setFocusableInTouchMode(false);
        editor.setLongClickable(false);
    }

    /**
     * Does nothing when hasChanges is false: nothing is written and the callback does not run, so
     * the dialog's OK then leaves the activity open.
     */
    private void save(Runnable onCloudFileSavedCallback) {

        Logger.log("save");

        if (hasChanges) {

            ObserverService.sendUntrackPath(this, filePath);

            // Hide keyboard
            FileUtils2.toggleKeyboard(this, false);

            // The text is trimmed before writing, so for example "  hi\n" is saved as "hi".
            String text = editor.getText().toString().trim();
            OperationResult result = FileOperations.writeTextFile(this, filePath, text);
            // Cleared before any upload starts; each failure path below sets it back.
            hasChanges = false;

            if (action.equals("ACTION_NEW_LOCAL_FILE") || action.equals("ACTION_EDIT_LOCAL_FILE")) {
                ToastHelper.show(TextEditorActivity.this, result.getMessage());

                // For local files the callback runs only when the write succeeded.
                if (onCloudFileSavedCallback != null && result.isSuccess())
                    onCloudFileSavedCallback.run();

                if (result.isSuccess()) {
                    setResult(Activity.RESULT_OK);
                    MediaStoreHelper.addToMediaStore(this, filePath);
                } else {
                    // A failed local write keeps the edits marked, so leaving asks to save again.
                    hasChanges = true;
                }
            } else
                saveCloudFile(onCloudFileSavedCallback);
        }
    }

    /**
     * New files are created in the folder cloudParentPathId; edited files are updated by id,
     * except Dropbox, which uploads to the parent path again. An unmatched action or type starts
     * nothing.
     */
    private void saveCloudFile(Runnable onCloudFileSavedCallback) {

        if (action.equals("ACTION_NEW_CLOUD_FILE")) {

            switch (cloudType) {
                case "GOOGLE_DRIVE":
                    uploadNewToGoogleDrive(onCloudFileSavedCallback);
                    break;

                case "DROPBOX":
                    uploadNewToDropbox(onCloudFileSavedCallback);
                    break;

                case "ONE_DRIVE":
                    uploadNewToOneDrive(onCloudFileSavedCallback);
                    break;

                case "BOX":
                    uploadNewToBox(onCloudFileSavedCallback);
                    break;
            }

        } else if (action.equals("ACTION_EDIT_CLOUD_FILE")) {

            switch (cloudType) {
                case "GOOGLE_DRIVE":
                    updateGoogleDriveFile(onCloudFileSavedCallback);
                    break;

                case "DROPBOX":
                    updateDropboxFile(onCloudFileSavedCallback);
                    break;

                case "ONE_DRIVE":
                    updateOneDriveFile(onCloudFileSavedCallback);
                    break;

                case "BOX":
                    updateBoxFile(onCloudFileSavedCallback);
                    break;
            }

        }
    }

    private void uploadNewToGoogleDrive(final Runnable onCloudFileSavedCallback) {
        // The anonymous subclass overrides showResult and calls super to keep the task's own
        // display, then records success or restores hasChanges; onPostExecute is overridden to
        // call that override.
        new DriveHelper.DriveCreateTask(this, googleDriveHelper.drive) {
            @Override
            protected void onPostExecute(CloudActionMessageObject result) {
                showResult(result);
            }

            @Override
            protected void showResult(CloudActionMessageObject result) {
                super.showResult(result);

                if (result.isSuccess())
                    onNewCloudFileSaved(result, onCloudFileSavedCallback);
                else
                    hasChanges = true;
            }
        }.execute(cloudFileName, cloudParentPathId, filePath);
    }

    private void updateGoogleDriveFile(final Runnable onCloudFileSavedCallback) {
        // Update passes cloudPathId, the file's id, where a create passes the parent id.
        new DriveHelper.DriveUpdateTask(this, googleDriveHelper.drive) {
            @Override
            protected void onPostExecute(CloudActionMessageObject result) {
                showResult(result);
            }

            @Override
            protected void showResult(CloudActionMessageObject result) {
                super.showResult(result);
                // onCloudFileUpdated decides success itself, so this override needs no isSuccess
                // check.
                onCloudFileUpdated(result, onCloudFileSavedCallback);
            }
        }.execute(cloudFileName, cloudPathId, filePath);
    }

    private void uploadNewToDropbox(final Runnable onCloudFileSavedCallback) {
        new DropboxHelper.DropboxUploadTask(TextEditorActivity.this, dropboxHelper.client) {

            @Override
            protected void onPostExecute(CloudActionMessageObject resultObject) {
                showResult(resultObject);
            }

            @Override
            protected void showResult(CloudActionMessageObject resultObject) {
                super.showResult(resultObject);
                if (resultObject.isSuccess())
                    onNewCloudFileSaved(resultObject, onCloudFileSavedCallback);
                else
                    hasChanges = true;
            }
        }.execute(cloudFileName, cloudParentPathId, filePath);
    }

    /**
     * Uses the same DropboxUploadTask and parameters as uploadNewToDropbox: name, parent path and
     * local path, so the upload overwrites the file at that path.
     */
    private void updateDropboxFile(final Runnable onCloudFileSavedCallback) {
        new DropboxHelper.DropboxUploadTask(TextEditorActivity.this, dropboxHelper.client) {

            @Override
            protected void onPostExecute(CloudActionMessageObject resultObject) {
                showResult(resultObject);
            }

            @Override
            protected void showResult(CloudActionMessageObject resultObject) {
                super.showResult(resultObject);

                onCloudFileUpdated(resultObject, onCloudFileSavedCallback);
            }
        }.execute(cloudFileName, cloudParentPathId, filePath);
    }

    private void uploadNewToOneDrive(final Runnable onCloudFileSavedCallback) {
        OneDriveHelper.OneDriveCreator oneDriveCreator = new OneDriveHelper.OneDriveCreator(TextEditorActivity.this, oneDriveHelper.client,
                cloudFileName, cloudParentPathId, filePath);
        // Both listener methods go to the same handler, which branches on isSuccess.
        oneDriveCreator.setListener(new OneDriveHelper.OneDriveListener() {
            @Override
            public void onSuccess(CloudActionMessageObject resultObject) {
                onNewCloudFileSaved(resultObject, onCloudFileSavedCallback);
            }

            @Override
            public void onFailure(CloudActionMessageObject resultObject) {
                onNewCloudFileSaved(resultObject, onCloudFileSavedCallback);
            }
        });
        oneDriveCreator.start();
    }

    private void updateOneDriveFile(final Runnable onCloudFileSavedCallback) {
        OneDriveHelper.OneDriveUpdater oneDriveUpdater = new OneDriveHelper.OneDriveUpdater(TextEditorActivity.this, oneDriveHelper.client,
                cloudFileName, cloudPathId, filePath);
        oneDriveUpdater.setListener(new OneDriveHelper.OneDriveListener() {
            @Override
            public void onSuccess(CloudActionMessageObject resultObject) {
                onCloudFileUpdated(resultObject, onCloudFileSavedCallback);
            }

            @Override
            public void onFailure(CloudActionMessageObject resultObject) {
                onCloudFileUpdated(resultObject, onCloudFileSavedCallback);
            }
        });
        oneDriveUpdater.start();
    }

    private void uploadNewToBox(final Runnable onCloudFileSavedCallback) {
        // Same override pattern as the Drive tasks: super.onCreateResult dismisses the dialog and
        // toasts, then the outcome is recorded.
        new BoxHelper.BoxCreateTask(TextEditorActivity.this, boxHelper.apiFile) {
            @Override
            protected void onPostExecute(CloudActionMessageObject resultObject) {
                onCreateResult(resultObject);
            }

            @Override
            protected void onCreateResult(CloudActionMessageObject resultObject) {
                super.onCreateResult(resultObject);

                if (resultObject.isSuccess())
                    onNewCloudFileSaved(resultObject, onCloudFileSavedCallback);
                else
                    hasChanges = true;
            }
        }.execute(cloudFileName, cloudParentPathId, filePath);
    }

    private void updateBoxFile(final Runnable onCloudFileSavedCallback) {
        new BoxHelper.BoxUpdateTask(TextEditorActivity.this, boxHelper.apiFile) {
            @Override
            protected void onPostExecute(CloudActionMessageObject resultObject) {
                onSaveResult(resultObject);
            }

            @Override
            protected void onSaveResult(CloudActionMessageObject resultObject) {
                super.onSaveResult(resultObject);
                onCloudFileUpdated(resultObject, onCloudFileSavedCallback);
            }
        }.execute(cloudFileName, cloudPathId, filePath);
    }

    /**
     * On success the activity keeps the id returned for the new file, switches to
     * ACTION_EDIT_CLOUD_FILE and renames the cache file to the id-based path, so the next save
     * updates that file instead of creating another.
     */
    private void onNewCloudFileSaved(CloudActionMessageObject resultObject, Runnable onCloudFileSavedCallback) {

        if (!resultObject.isSuccess()) {
            hasChanges = true;
        } else {
            Logger.log("File ID: " + resultObject.getId());
            setResult(Activity.RESULT_OK);

            cloudPathId = resultObject.getId();

            action = "ACTION_EDIT_CLOUD_FILE";

            String newFilePath = FileUtils2.getCloudCacheFilePath(this, cloudType, cloudPathId, cloudFileName);
            // Renames the cache file to the path getCloudCacheFilePath builds, the same one
            // onCreate builds for ACTION_EDIT_CLOUD_FILE, and filePath then follows it.
            moveFile(new File(filePath), newFilePath);
            filePath = newFilePath;

            if (onCloudFileSavedCallback != null)
                onCloudFileSavedCallback.run();
        }
    }

    /**
     * Success sets RESULT_OK and runs the callback; failure only re-marks the edits.
     */
    private void onCloudFileUpdated(CloudActionMessageObject result, Runnable onCloudFileSavedCallback) {

        if (!result.isSuccess()) {
            hasChanges = true;
        } else {
            setResult(Activity.RESULT_OK);

            if (onCloudFileSavedCallback != null)
                onCloudFileSavedCallback.run();
        }
    }

    private boolean moveFile(File src, String dest) {
        File destFile = new File(dest);

        Logger.log("Must move\nfrom:" + src.getPath() + "\nto:" + destFile.getPath());
        // File.renameTo reports failure by returning false instead of throwing.
        boolean result = src.renameTo(destFile);
        Logger.log("Result : " + result);

        return result;
    }
}
