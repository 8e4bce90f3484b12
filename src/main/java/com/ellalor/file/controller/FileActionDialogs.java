/*
 * Builds the Material dialogs for file actions (copy or move, delete, recycle bin, zip, extract,
 * rename, new file or folder, properties) and turns a confirmed choice into work. Each show method
 * first stores the selection, paths and the chosen Operation in shared instance fields. The
 * positive button then calls runPendingAction, which dispatches on that Operation to start
 * methods. Most of those pack a FileCopyMove, FileDelete, FileZip or FileExtract into an Intent
 * for ActionWithFileService. When a path is on the SD card and no SD permission is held,
 * mainCallbacks.reload() is called instead of the action, and since all dialogs share one set of
 * fields, a newer show call overwrites an older one's state.
 */
package com.ellalor.file.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.activities.main.Reloadable;
import com.ellalor.file.adapter.FolderAdapter;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileCopyMove;
import com.ellalor.file.models.actionfile.FileDelete;
import com.ellalor.file.models.actionfile.FileExtract;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.actionfile.FileZip;
import com.ellalor.file.recyclebin.RecycleBinManager;
import com.ellalor.file.services.ActionWithFileService;
import com.ellalor.file.texteditor.TextEditorActivity;
import com.ellalor.file.util.FileOperations.Operation;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.OperationResult;
import com.ellalor.file.v2.R;

import image.bitmap.loader.BitmapLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileActionDialogs implements FolderAdapter.OnFolderClickListener {

	/**
	 * Callback used in place of an action whenever a path is on the SD card and no SD permission
	 * is held.
	 */
	private final Reloadable mainCallbacks;
	/**
	 * Context of the most recent copy/move or zip dialog; loadFolder and the add-folder button
	 * read it after that show method returns.
	 */
	private Context context;
	/**
	 * These view fields belong to the most recent copy/move dialog and are replaced each time
	 * showCopyMoveDialog inflates a new layout.
	 */
	private View copyInfoView;
	/**
	 * Folder shown in the copy/move browser and the copy or move target; startCopyMove and
	 * resetState also overwrite it.
	 */
	private String currentPath = "";
	private String deletePath = "";
	private String renamePath = "";
	private String zipSourcePath = "";
	private String extractSourcePath = "";
	private String zipTargetPath = "";
	private String fileType;
	private MaterialDialog copyDialog;
	private MaterialDialog deleteDialog;
	private MaterialDialog zipDialog;
	private MaterialDialog extractDialog;
	private MaterialDialog extractChooserDialog;
	private MaterialDialog renameDialog;
	private MaterialDialog createDialog;
	private View backButton;
	private View internalTarget;
	private View sdcardTarget;
	private TextView titleText;
	private TextView pathText;
	private ImageView addFolderButton;
	private RecyclerView folderList;
	/**
	 * The adapter keeps a reference to folderEntries, so loadFolder refills that same list and
	 * then calls notifyDataSetChanged.
	 */
	private FolderAdapter fileAdapter;
	private View targetGroup;
	private String createFolderParent = "";
	private String createFileParent = "";
	/**
	 * selectedFiles is cleared and refilled by most show methods and is handed as-is to
	 * FileCopyMove, FileZip, FileDelete and the recycle bin manager.
	 */
	private List<String> selectedNames = new ArrayList<>();
	private List<FileInfo> selectedFiles = new ArrayList<>();
	/**
	 * Operation chosen by the last show method; runPendingAction does nothing while it is null.
	 */
	private Operation pendingAction = null;
	public String zipName = "";
	public String renameName = "";
	public String extractName = "";
	public String folderName = "";
	public String newFileName = "";
	/**
	 * Picks startMove over startCopy when pendingAction is COPY.
	 */
	public boolean moveMode = false;
	/**
	 * True while the copy/move browser is open, so a new folder is created at once and the browser
	 * refreshed instead of going through runPendingAction.
	 */
	private boolean copyMode = false;
	/**
	 * Backing list for the FolderAdapter; it is cleared and refilled in place so the adapter sees
	 * the new entries.
	 */
	private List<FileInfo> folderEntries = new ArrayList<>();
	// true when files are deleted permanently instead of being moved to the recycle bin
	private boolean recycleBinEnabled = false;
	/**
	 * Messages swapped by the "permanently delete" checkbox; filled for one or several files in
	 * showRecycleDeleteDialog.
	 */
	private String deleteMessage = "";
	private String recycleMoveMessage = "";
	/**
	 * Both properties dialogs are built once and cached, so later calls reuse the first Activity's
	 * dialog and only refresh its text views.
	 */
	private Dialog filePropertiesDialog;
	private Dialog recycleBinPropertiesDialog;

	/**
	 * Dialog state is built lazily by the show methods; only the reload callback is fixed here.
	 */
	public FileActionDialogs(Reloadable reloadCallbacks) {
		mainCallbacks = reloadCallbacks;
	}

	/**
	 * Fills the cached recycle-bin properties dialog with the entry's name, the pathOrigin it was
	 * deleted from, its size and its deleteTime.
	 */
	public void showRecycleBinProperties(FileInfo currentFile, Activity context) {
		if (recycleBinPropertiesDialog == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(
					R.layout.dialog_propeties_recycle_bin, null);
			MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
			builder.title(R.string.lbl_file_properties)
					.customView(dialogLayout, true).positiveText(R.string.ok);
			recycleBinPropertiesDialog = builder.build();
		}
		// findViewById on the dialog reaches views inside the custom layout passed to customView.
		TextView tvName = (TextView) recycleBinPropertiesDialog.findViewById(R.id.tv_name_recycle_properties);
		TextView tvOriginPath = (TextView) recycleBinPropertiesDialog.findViewById(R.id.tv_original_path_properties);

		TextView tvFileSize = (TextView) recycleBinPropertiesDialog.findViewById(R.id.tv_filesize_recycle_properties);
		TextView tvDatePattern = (TextView) recycleBinPropertiesDialog.findViewById(R.id.tv_date_delete_properties);
		tvName.setText(currentFile.getName());
		tvOriginPath.setText(currentFile.pathOrigin);
		// The size is taken from the file's current path, meaning its copy inside the recycle bin.
		tvFileSize.setText(FileUtils2.formatSize(FileOperations.sizeOfPath(currentFile.getPath())));
		tvDatePattern.setText(FileUtils2.formatDate(context, currentFile.deleteTime));

		recycleBinPropertiesDialog.show();
	}

	/**
	 * Shows name, path, type, size and modification date in the cached properties dialog; for a
	 * directory, type selects how the size is computed.
	 */
	public void showFileProperties(FileInfo currentFile, String type, Activity context) {
		File fileProperties = new File(currentFile.getPath());
		if (filePropertiesDialog == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(
					R.layout.dialog_propeties_file, null);
			MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
			builder.title(R.string.lbl_file_properties)
					.customView(dialogLayout, true).positiveText(R.string.ok);
			filePropertiesDialog = builder.build();
		}

		TextView tvName = (TextView) filePropertiesDialog.findViewById(R.id.tv_name_properties);
		TextView tvLocation = (TextView) filePropertiesDialog.findViewById(R.id.tv_location_properties);
		TextView tvType = (TextView) filePropertiesDialog.findViewById(R.id.tv_type_properties);

		TextView tvFileSize = (TextView) filePropertiesDialog.findViewById(R.id.tv_filesize_properties);
		TextView tvDatePattern = (TextView) filePropertiesDialog.findViewById(R.id.tv_date_properties);
		tvName.setText(currentFile.getName());
		tvLocation.setText(currentFile.getPath());
		tvType.setText(FileUtils2.getFileTypeName(currentFile, context));
		// type.equals runs only for directories, so a null type is read only on that branch.
		if (fileProperties.isDirectory()) {
			// "folder" gives the full folder size; any other type value asks
			// FileUtils2.getSizeByType for that type inside the directory.
			if (type.equals("folder")) {
				tvFileSize.setText(FileUtils2.formatSize(FileUtils2.getFolderSize(fileProperties)));
			} else {
				tvFileSize.setText(FileUtils2.formatSize(FileUtils2.getSizeByType(context, fileProperties.getPath(), type)));
			}

		} else {
			tvFileSize.setText(FileUtils2.formatFileSize(currentFile.getPath()));
		}

		// The date is formatted with the pattern FileUtils2.getDatePattern returns for this
		// context.
		tvDatePattern.setText(FileUtils2.formatFileDate(currentFile.getPath(), FileUtils2.getDatePattern(context)));
		filePropertiesDialog.show();
	}

	/**
	 * Opens the folder browser used to pick a copy or move target. It first shows a chooser
	 * between internal storage and the SD card, then lists subfolders as the user taps through
	 * them.
	 */
	public void showCopyMoveDialog(final Context context,
			final List<FileInfo> selectedFiles, boolean moveMode, String fileType) {
		// A second call while the dialog is still showing is ignored, so the first call's
		// selection stays in effect.
		if (copyDialog != null && copyDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		pendingAction = null;
		this.context = context;
		// Copy and move both use COPY; moveMode decides in runPendingAction whether startMove or
		// startCopy runs.
		pendingAction = Operation.COPY;
		// The caller's list is copied into the shared list, so later changes to it do not affect
		// this dialog.
		this.selectedFiles.clear();
		this.selectedFiles.addAll(selectedFiles);
		this.moveMode = moveMode;
		this.fileType = fileType;
		copyMode = true;
		View dialogContent = LayoutInflater.from(context).inflate(
				R.layout.dialog_copy_file, null);
		backButton = dialogContent.findViewById(R.id.iv_back_copy);
		titleText = (TextView) dialogContent.findViewById(R.id.tv_title_dialog);
		addFolderButton = (ImageView) dialogContent
				.findViewById(R.id.iv_add_folder);
		sdcardTarget = dialogContent.findViewById(R.id.ll_target_sdcard);
		internalTarget = dialogContent.findViewById(R.id.ll_target_internal);
		targetGroup = dialogContent.findViewById(R.id.view_group_target);
		copyInfoView = dialogContent
				.findViewById(R.id.fr_target_copy_information);
		folderList = (RecyclerView) dialogContent
				.findViewById(R.id.rv_folder_list);
		pathText = (TextView) dialogContent
				.findViewById(R.id.tv_target_copy);
		// Starts on the storage chooser with the list hidden; the positive button stays disabled
		// until loadFolder runs.
		updateTargetVisibility(context);
		fileAdapter = new FolderAdapter(context, folderEntries, this);
		folderList.setLayoutManager(new LinearLayoutManager(context));
		folderList.setItemAnimator(new DefaultItemAnimator());
		folderList.setAdapter(fileAdapter);
		internalTarget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Picking internal storage roots the browser at the external storage directory,
				// for example /storage/emulated/0.
				currentPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				loadFolder(currentPath);
			}
		});
		sdcardTarget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentPath = FileOperations.getSdCardPath(context);
				loadFolder(currentPath);
			}
		});
		addFolderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Creating a folder here makes showCreateFolderDialog see the open copy dialog and
				// set copyMode, so the new folder appears in this list.
				showCreateFolderDialog(FileActionDialogs.this.context,
						currentPath);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes up one level only while browsing below a storage root; at a root, or while
				// the chooser is shown, it falls back to the storage chooser.
				if (targetGroup.getVisibility() != View.VISIBLE
						&& !currentPath.equals(Environment
						.getExternalStorageDirectory().getAbsolutePath())
						&& !currentPath.equals(FileOperations
								.getSdCardPath(context))) {
					File file = new File(currentPath);
					// If the folder being browsed has been removed, its parent is not loaded and
					// the whole dialog is closed.
					if (!file.exists() && copyDialog != null
							&& copyDialog.isShowing()) {
						copyDialog.dismiss();
						return;
					}
					// From /storage/emulated/0/Music this loads /storage/emulated/0.
					currentPath = file.getParent();
					loadFolder(currentPath);
				} else {
					updateTargetVisibility(context);
				}
			}
		});
		if (moveMode) {
			titleText.setText(context.getString(R.string.lbl_move_to));
		} else {
			titleText.setText(context.getString(R.string.lbl_copy_to));
		}
		MaterialDialog.Builder mCopyBuilder = new MaterialDialog.Builder(context);
		mCopyBuilder.customView(dialogContent, true)
				.negativeText(context.getString(R.string.cancel))
				.positiveText(moveMode ? context.getString(R.string.lbl_move)
						: context.getString(R.string.lbl_copy))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						// The target is currentPath as it was when the button was pressed.
						runPendingAction(context);
					}
				});
		copyDialog = mCopyBuilder.build();
		// Disabled until a folder is opened, since no target exists while the storage chooser is
		// shown.
		copyDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
		copyDialog.show();
	}

	/**
	 * FolderAdapter calls this when a folder row is tapped; it becomes both the shown folder and
	 * the copy target.
	 */
	@Override
	public void onFolderClick(String path) {
		currentPath = path;
		loadFolder(path);
	}

	/**
	 * Lists the subfolders of folderPath in the browser and shows a short form of the path. It
	 * also enables the positive button, because any loaded folder is a valid target.
	 */
	private void loadFolder(String folderPath) {
		if (copyDialog != null) {
			copyDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
		}
		folderEntries.clear();
		// The list is refreshed before the null checks, so the adapter data changes even when the
		// views are not set up.
		folderEntries.addAll(FileUtils2.listDirectories(context, folderPath));
		if (fileAdapter != null) {
			fileAdapter.notifyDataSetChanged();
		}
		if (folderList == null || targetGroup == null || copyInfoView == null
				|| pathText == null) {
			return;
		}
		// A null path, for example the parent of a root folder, leaves the list refreshed but the
		// views unchanged.
		if (folderPath == null) {
			return;
		}
		targetGroup.setVisibility(View.GONE);
		addFolderButton.setVisibility(View.VISIBLE);
		folderList.setVisibility(View.VISIBLE);

		copyInfoView.setVisibility(View.VISIBLE);
		if (context != null) {
			// The storage root is shown as a short label: /storage/emulated/0/Music becomes
			// storage/Music, and the SD card root becomes sdcard.
			if (FileOperations.isOnSdCard(context, folderPath)) {
				pathText.setText(folderPath.replace(
						FileOperations.getSdCardPath(context), "sdcard"));
			} else {
				if (Environment.getExternalStorageDirectory() == null
						|| Environment.getExternalStorageDirectory()
								.getAbsolutePath() == null) {
					return;
				}
				pathText.setText(folderPath.replace(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(), "storage"));
			}
		} else {
			pathText.setText(folderPath);
		}
		pathText.requestFocus();
		// Scrolls back to the top so a newly opened folder starts at its first entry.
		folderList.scrollTo(0, 0);
	}

	/**
	 * Switches the browser back to the storage chooser and disables the positive button until a
	 * folder is picked again.
	 */
	private void updateTargetVisibility(Context context) {
		if (context == null) {
			return;
		}
		if (backButton == null) {
			return;
		}
		if (targetGroup == null) {
			return;
		}
		if (folderList == null) {
			return;
		}
		if (sdcardTarget == null) {
			return;
		}
		if (copyDialog != null) {
			copyDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
		}
		copyInfoView.setVisibility(View.GONE);
		addFolderButton.setVisibility(View.GONE);
		targetGroup.setVisibility(View.VISIBLE);
		folderList.setVisibility(View.GONE);
		// The SD card choice is shown only when FileUtils2 reports an external SD card.
		if (FileUtils2.hasExternalSdCard(context)) {
			sdcardTarget.setVisibility(View.VISIBLE);
		} else {
			sdcardTarget.setVisibility(View.GONE);
		}
	}

	/**
	 * Plain delete confirmation that always deletes permanently; the wording differs for one or
	 * several files.
	 */
	public void showDeleteDialog(final Context context, List<FileInfo> selectedFiles) {
		if (deleteDialog != null && deleteDialog.isShowing()) {
			return;
		}
		pendingAction = null;
		pendingAction = Operation.DELETE;
		this.selectedFiles.clear();
		this.selectedFiles.addAll(selectedFiles);
		String confirmMessage;
		if (selectedFiles.size() > 1) {
			confirmMessage = context
					.getString(R.string.txt_confirm_delete_mutil_file);
		} else {
			confirmMessage = context
					.getString(R.string.txt_confirm_delete_file);
		}
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);
		mDeleteBuilder.content(confirmMessage)
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.ok))
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction action) {
						// Any selected file on the SD card without SD permission makes it reload
						// instead of deleting.
						if (hasProtectedFiles(context, FileActionDialogs.this.selectedFiles)
								&& !FileOperations.hasSdCardPermission(context)) {
							mainCallbacks.reload();
						} else {
							// Setting recycleBinEnabled to true makes runPendingAction call
							// startDelete rather than move the files to the recycle bin.
							recycleBinEnabled = true;
							runPendingAction(context);
						}
					}
				});
		deleteDialog = mDeleteBuilder.build();
		deleteDialog.show();
	}

	/**
	 * Delete confirmation with a "permanently delete" checkbox whose last state is kept in the
	 * RECYCLE_BIN preference. When type is "recycler_bin", the files are already in the bin, so
	 * the checkbox is left out and deletion is always permanent.
	 */
	public void showRecycleDeleteDialog(final Context context,
			final List<FileInfo> selectedFiles, final String type) {
		if (deleteDialog != null && deleteDialog.isShowing()) {
			return;
		}
		// The preference seeds the checkbox, so the user's last choice is offered again; its
		// default is false, which means moving to the bin.
		recycleBinEnabled = Prefs.getBoolean(context, "RECYCLE_BIN", false);
		final RecycleBinManager manager = new RecycleBinManager(context);
		this.selectedFiles.clear();
		this.selectedFiles.addAll(selectedFiles);
		pendingAction = null;
		pendingAction = Operation.DELETE;
		fileType = type;
		if (selectedFiles.size() > 1) {
			deleteMessage = context.getString(R.string.txt_confirm_delete_mutil_file);
			recycleMoveMessage = context.getString(R.string.txt_confirm_move_recycle_bin);
		} else {
			deleteMessage = context.getString(R.string.txt_confirm_delete_file);
			recycleMoveMessage = context.getString(R.string.txt_confirm_move_at_file_recycle_bin);
		}
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);

		mDeleteBuilder.
				negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.ok))
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction action) {
						// This checks the caller's list, which holds the same entries copied into
						// selectedFiles above.
						if (hasProtectedFiles(context, selectedFiles)
								&& !FileOperations.hasSdCardPermission(context)) {
							mainCallbacks.reload();
						} else {
							// The checkbox state is saved only outside the recycle bin view, where
							// the checkbox is actually shown.
							if (!type.equalsIgnoreCase("recycler_bin")) {
								Prefs.putBoolean(context, "RECYCLE_BIN", recycleBinEnabled);
							}
							// true leads to a permanent delete through the service; false moves
							// the files to the recycle bin directly, without runPendingAction.
							if (recycleBinEnabled) {
								runPendingAction(context);
								// After a permanent delete from MainActivity, its menu icon state
								// is set to false.
								if (context instanceof MainActivity) {
									((MainActivity) context).setMenuIconState(false);
								}
							} else {
								manager.moveToRecycleBin(FileActionDialogs.this.selectedFiles);
							}
						}
					}
				});
		// In the recycle bin view, permanent delete is forced before the button can be pressed,
		// and the message covers one or n items.
		if (type.equalsIgnoreCase("recycler_bin")) {
			recycleBinEnabled = true;
			mDeleteBuilder.content(selectedFiles.size() == 1 ? context.getString(R.string.message_delete_1_recyclebin) : context.getString(R.string.message_delete_n_recyclebin));
		} else {
			mDeleteBuilder.checkBoxPrompt(context.getString(R.string.lbl_permanently_delete), recycleBinEnabled, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					recycleBinEnabled = isChecked;
					// deleteDialog is assigned after build below; the listener runs only when the
					// box is toggled, which is after the dialog has been shown.
					deleteDialog.setContent(recycleBinEnabled ? deleteMessage : recycleMoveMessage);
				}
			});
			mDeleteBuilder.content(recycleBinEnabled ? deleteMessage : recycleMoveMessage);
		}

		deleteDialog = mDeleteBuilder.build();
		deleteDialog.show();
	}

	/**
	 * Confirms emptying the recycle bin by permanently deleting every entry passed in. Unlike the
	 * other show methods, it has no check for a dialog already showing and does not keep the
	 * dialog in a field.
	 */
	public void showEmptyRecycleBinDialog(final Context context, List<FileInfo> selectedFiles) {
		// This stores a copy of the caller's list, so later clear() and addAll() calls in other
		// show methods leave the caller's list alone.
		this.selectedFiles = new ArrayList<>(selectedFiles);
		pendingAction = Operation.DELETE;
		// Forces the startDelete branch of runPendingAction, so nothing is moved back into the
		// recycle bin.
		recycleBinEnabled = true;
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);
		mDeleteBuilder
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.ok))
				.content(R.string.message_empty_recycle_bin)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						runPendingAction(context);
					}
				});
		mDeleteBuilder.show();
	}

	/**
	 * Asks for an archive name and zips the selection into zipPath. The name field is prefilled
	 * with inputFileName without its extension.
	 */
	public void showZipDialog(final Context context, List<FileInfo> selectedList,
			final String inputFileName, final String zipPath) {
		if (zipDialog != null && zipDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		this.context = context;
		pendingAction = null;
		zipSourcePath = "";
		selectedFiles.clear();
		selectedFiles.addAll(selectedList);
		// zipPath is the folder in which the archive is created and is also passed to the service
		// as the source folder.
		zipSourcePath = zipPath;
		pendingAction = Operation.ZIP;
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);
		mDeleteBuilder
				.content(R.string.lbl_input_zip)
				.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
				.input(context.getString(R.string.lbl_new_file_zip),
						FileUtils.getFileNameWithoutExtension(inputFileName),
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog,
									CharSequence input) {
							}
						})
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.lbl_compress))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						// The typed name is trimmed and ".zip" is appended later, so the user
						// enters only the base name.
						zipName = dialog.getInputEditText().getText().toString().trim();
						if (zipName.isEmpty()) {
							ToastHelper.show(context, context.getString(R.string.message_name_can_not_empty));
							return;
						}
						// Names that fail FileUtils.isValidFileName, or contain a slash, are
						// rejected with a toast naming the input.
						if (!FileUtils.isValidFileName(zipName)
								|| zipName.contains("/")) {
							ToastHelper.show(
									context,
									context.getString(R.string.message_zip_failed)
											+ " " + zipName);
							return;
						}
						// For zipPath /storage/emulated/0/Docs and name report, this gives
						// /storage/emulated/0/Docs/report.zip.
						zipTargetPath = zipSourcePath + "/" + zipName + ".zip";
						if (hasProtectedFiles(context, selectedFiles) && !FileOperations.hasSdCardPermission(context)) {
							mainCallbacks.reload();
						} else {
							// An existing archive is never overwritten; the user gets a "file
							// exists" toast instead.
							if (new File(zipTargetPath).exists()) {
								ToastHelper
										.show(context,
												context.getString(R.string.txt_file_exist));
							} else {
								runPendingAction(context);
							}
						}
					}
				});
		zipDialog = mDeleteBuilder.build();
		// On show, the prefilled name is selected so typing replaces it; an empty name selects
		// nothing.
		zipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				String nameWithoutExtension = FileUtils
						.getFileNameWithoutExtension(inputFileName);
				int l = nameWithoutExtension.length();
				if (l <= 0) {
					return;
				}
				zipDialog.getInputEditText().setSelection(0, l);
			}
		});
		zipDialog.show();
	}

	/**
	 * Asks for a new name for path and renames it through runPendingAction, which may first
	 * confirm a change of extension.
	 */
	public void showRenameDialog(final Context context, final String path) {
		if (renameDialog != null && renameDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		pendingAction = null;
		pendingAction = Operation.RENAME;
		// resetState stores path in renamePath and clears the fields of other actions, including
		// fileType.
		resetState(path, pendingAction);
		final File file = new File(path);
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);
		mDeleteBuilder
				.content(R.string.lbl_input_new_name)
				.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
				.input(context.getString(R.string.lbl_new_file_name),
						file.getName(), new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog,
									CharSequence input) {
							}
						})
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.lbl_change))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						renameName = dialog.getInputEditText().getText().toString()
								.trim();

						if (renameName.isEmpty()) {
							ToastHelper.show(context, context.getString(R.string.message_name_can_not_empty));
							return;
						}
						// Keeping the same name does nothing.
						if (renameName.equals(file.getName())) {
							return;
						}
						// Files off the SD card, or any file once SD permission is held, are
						// renamed; otherwise the callback reloads.
						if (!FileOperations.isOnSdCard(context, path)
								|| FileOperations.hasSdCardPermission(context)) {
							runPendingAction(context);
						} else {
							mainCallbacks.reload();
						}

					}
				});
		renameDialog = mDeleteBuilder.build();
		renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// For files, only the part before the last dot is selected: for photo.jpg, dot is
				// 5 and "photo" is selected. A name such as .nomedia has dot 0, so nothing is
				// selected.
				if (file.isFile()) {
					int dot = file.getName().lastIndexOf(".");
					if (dot > 0) {
						renameDialog.getInputEditText().setSelection(0, dot);
					}
				}
			}
		});
		renameDialog.show();
	}

	/**
	 * Asks for a name and opens the text editor on a new .txt file in parent. The name is only
	 * checked against existing files, and the file is not created here.
	 */
	public void showCreateFileDialog(final Context context,
			final String parent) {
		if (createDialog != null && createDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		pendingAction = null;
		pendingAction = Operation.CREATE_FILE;
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);
		mDeleteBuilder
				.content(R.string.lbl_create_new_file)
				.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
				.input(context.getString(R.string.lbl_input_file_name), "",
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog,
									CharSequence input) {
							}
						})
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.lbl_create))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						String folderNameInput = dialog.getInputEditText()
								.getText().toString().trim();
						if (folderNameInput.isEmpty()) {
							ToastHelper.show(context, context.getString(R.string.message_name_can_not_empty));
							return;
						}
						// State is reset only once a non-empty name is confirmed; this stores
						// parent in createFileParent for runPendingAction.
						resetState(parent,
								Operation.CREATE_FILE);
						// ".txt" is always appended, so notes becomes notes.txt, and notes.txt
						// becomes notes.txt.txt.
						newFileName = folderNameInput + ".txt";
						if (new File(parent, newFileName).exists()) {
							ToastHelper
									.show(context,
											context.getString(R.string.txt_file_exist));
						} else {
							if (!FileOperations.isOnSdCard(context, parent) || FileOperations.hasSdCardPermission(context)) {
								runPendingAction(context);
							} else {
								mainCallbacks.reload();
							}

						}
					}
				});
		createDialog = mDeleteBuilder.build();
		createDialog.show();
	}

	/**
	 * Confirmation step that hands the same archive path to showExtractDialog.
	 */
	public void showExtractChooser(final Context context, final String path) {
		if (extractChooserDialog != null && extractChooserDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);

		extractChooserDialog = mDeleteBuilder
				.content(context.getString(R.string.btn_extract_file))
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.btn_extract_file))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						showExtractDialog(context, path);
					}
				}).build();
		extractChooserDialog.show();
	}

	/**
	 * Asks for the name of the folder to extract the archive into. The folder is created next to
	 * the archive, and the field is prefilled with the archive name without its extension.
	 */
	public void showExtractDialog(final Context context, final String path) {
		if (extractDialog != null && extractDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		pendingAction = null;
		pendingAction = Operation.EXTRACT;
		final File file = new File(path);
		// Stores path in extractSourcePath, which startExtract reads.
		resetState(path, pendingAction);
		MaterialDialog.Builder mDeleteBuilder = new MaterialDialog.Builder(context);
		mDeleteBuilder
				.content(R.string.input_file_extract)
				.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
				.input(context.getString(R.string.lbl_new_file_extract),
						FileUtils.getFileNameWithoutExtension(file.getName()),
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog,
									CharSequence input) {
							}
						})
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.btn_extract_file))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						extractName = dialog.getInputEditText().getText().toString()
								.trim();
						if (extractName.isEmpty()) {
							ToastHelper.show(context, context.getString(R.string.message_name_can_not_empty));
						} else {
							// A name equal to the archive's own file name, such as a.zip for
							// a.zip, is ignored without a message.
							if (!extractName.equals(file.getName())) {
								if (!FileOperations.isOnSdCard(context, path)
										|| FileOperations.hasSdCardPermission(context)) {
									runPendingAction(context);
								} else {
									mainCallbacks.reload();
								}
							}

						}
					}
				});
		extractDialog = mDeleteBuilder.build();
		extractDialog.show();
	}


	/**
	 * Asks for a folder name in parent. While the copy/move browser is open, the folder is created
	 * at once and the browser list refreshed.
	 */
	public void showCreateFolderDialog(final Context context,
			final String parent) {
		if (createDialog != null && createDialog.isShowing()) {
			return;
		}
		if (context == null) {
			return;
		}
		pendingAction = null;
		// copyMode follows whether the copy dialog is showing at this moment, so pendingAction
		// remains COPY and the pending copy or move still runs afterwards.
		copyMode = copyDialog != null && copyDialog.isShowing();
		if (copyMode) {
			pendingAction = Operation.COPY;
		} else {
			pendingAction = Operation.CREATE_FOLDER;
		}
		MaterialDialog.Builder mCreateBuilder = new MaterialDialog.Builder(context);
		mCreateBuilder
				.content(R.string.lbl_create_new_folder)
				.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
				.input(context.getString(R.string.lbl_input_folder_name), "",
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog,
									CharSequence input) {
							}
						})
				.negativeText(context.getString(R.string.cancel))
				.positiveText(context.getString(R.string.lbl_create))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						folderName = dialog.getInputEditText().getText()
								.toString().trim();
						if (folderName.isEmpty()) {
							ToastHelper.show(context, context.getString(R.string.message_name_can_not_empty));
							return;
						}
						if (!FileOperations.isOnSdCard(context, parent)
								|| FileOperations.hasSdCardPermission(context)) {
							if (copyMode) {
								// Uses the copy dialog's stored context, which is the one
								// loadFolder also relies on.
								createFolder(FileActionDialogs.this.context,
										parent, folderName);
							} else {
								resetState(parent,
										Operation.CREATE_FOLDER);
								runPendingAction(context);
							}
						} else {
							// The parent is kept in createFolderParent even though the folder is
							// not created on this path.
							createFolderParent = parent;
							mainCallbacks.reload();
						}

					}
				});

		createDialog = mCreateBuilder.build();
		createDialog.show();
	}

	/**
	 * Creates the folder, passes the result message to scanMedia, and on success broadcasts a
	 * refresh and reloads parent in the copy browser.
	 */
	public void createFolder(Context context, String parent, String name) {
		OperationResult result = FileOperations.createFolder(context, parent,
				name);
		FileOperations.scanMedia(context, result.getMessage());
		if (result.isSuccess()) {
			context.sendBroadcast(new Intent(
					"REFRESH_DATA_FRAGMENT"));
			loadFolder(parent);
		}
	}

	/**
	 * Runs the action chosen by the last show method, using the fields that method filled.
	 * pendingAction holds one value, so at most one of the branches below runs.
	 */
	public void runPendingAction(final Context context) {
		if (pendingAction == null) {
			return;
		}
		if (pendingAction.equals(Operation.COPY)) {
			if (moveMode) {
				startMove(context);
			} else {
				startCopy(context);
			}
		}
		// Here recycleBinEnabled true means a permanent delete through the service; false moves
		// selectedFiles to the recycle bin.
		if (pendingAction.equals(Operation.DELETE)) {
			if (recycleBinEnabled) {
				startDelete(context);
			} else {
				RecycleBinManager manager = new RecycleBinManager(context);
				manager.moveToRecycleBin(selectedFiles);
			}
		}
		if (pendingAction.equals(Operation.CREATE_FOLDER)) {
			// createFolderParent comes from resetState in showCreateFolderDialog and folderName
			// from its input field.
			OperationResult result = FileOperations.createFolder(context,
					createFolderParent, folderName);
			FileOperations.scanMedia(context, result.getMessage());
			if (result.isSuccess()) {
				context.sendBroadcast(new Intent(
						"REFRESH_DATA_FRAGMENT"));
			}
		}
		if (pendingAction.equals(Operation.CREATE_FILE)) {
			// Sets KEY_APP_IS_UNLOCKED to true in Prefs before the editor is opened.
			Prefs.putBoolean(context, "KEY_APP_IS_UNLOCKED", true);
			Intent intent = new Intent(context, TextEditorActivity.class);
			intent.setAction("ACTION_NEW_LOCAL_FILE");
			String createFileParentPath = createFileParent;
			String newFilePath;
			if (createFileParentPath.endsWith("/")) {
				newFilePath = createFileParentPath + newFileName;
			} else
				newFilePath = createFileParentPath + "/" + newFileName;
			intent.putExtra("PATH_TEXT", newFilePath);
			// From an Activity the editor is started for a result with request code 1008; any
			// other context uses a plain startActivity.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1008);
			} else {
				context.startActivity(intent);
			}
			// Cleared after use because resetState never clears createFileParent.
			createFileParent = "";
		}
		if (pendingAction.equals(Operation.ZIP)) {
			startZip(context);
		}
		if (pendingAction.equals(Operation.EXTRACT)) {
			startExtract(context);
		}
		if (pendingAction.equals(Operation.RENAME)) {
			Logger.log("action Rename");
			Logger.log("mPathRename: " + renamePath);
			Logger.log("newName: " + renameName);
			String oldExtension = FileUtils.getExtension(renamePath);
			String newExtension = FileUtils.getExtension(renameName);
			// A file whose extension changes, for example a.txt to a.md, needs a second
			// confirmation; directories and an oldExtension of null skip it.
			if (oldExtension != null && !oldExtension.equalsIgnoreCase(newExtension) && !new File(renamePath).isDirectory()) {
				new AlertDialog.Builder(context).setMessage(R.string.message_change_extension).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								applyRename(context);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling clears renamePath, so the rename cannot run later with the
						// stale path.
						renamePath = "";
					}
				}).show();
			} else
				applyRename(context);
		}
	}

	/**
	 * Renames renamePath to renameName in the same folder. On success it stamps the new file's
	 * modification time and keeps its bookmark, then broadcasts a refresh 500 ms later.
	 */
	private void applyRename(final Context context) {
		// The parent folder, not the new full path; the new path is built as parent plus "/" plus
		// renameName.
		final String newPath = new File(renamePath).getParent();
		OperationResult result = FileOperations.renameFile(context,
				renameName, renamePath);
		FileOperations.scanMedia(context, result.getMessage());
		if (result.isSuccess()) {
			try {
				new File(newPath + "/" + renameName).lastModified();
				// The renamed file gets the current time as its last-modified time.
				Date lastModDate = new Date(System.currentTimeMillis());
				new File(newPath + "/" + renameName).setLastModified(lastModDate.getTime());
				FileInfo fileInfo1 = FileOperations.buildFileInfo(new File(newPath + "/" + renameName), context);
				// keep the bookmark of the old path on the renamed file
				if (BaseApplication.getInstance().getMainHelper().isBookmarked(renamePath)) {
					long idFavorite = BaseApplication.getInstance().getMainHelper().getIdByPath(renamePath);
					fileInfo1.idFileMark = idFavorite;
					BaseApplication.getInstance().getMainHelper().update(fileInfo1);
				}
			} catch (Exception e) {
				// Errors while updating the time or the bookmark are logged and do not undo the
				// rename.
				Logger.logException(e);
			}
			// The Handler posts to the looper of the calling thread, and the refresh broadcast is
			// sent after a 500 ms delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(
							new Intent("REFRESH_DATA_FRAGMENT"));

				}
			}, 500);
		}
		// Cleared whether the rename succeeded or not.
		renamePath = "";
	}

	/**
	 * Sends the archive to the service to extract it into a sibling folder. For
	 * /storage/emulated/0/Download/a.zip and name a, the target is /storage/emulated/0/Download/a.
	 */
	private void startExtract(Context context) {
		if (FileOperations
				.isOnSdCard(context, extractSourcePath)
				&& !FileOperations
						.hasSdCardPermission(context)) {
			mainCallbacks.reload();
		} else {
			FileExtract fileExtract = new FileExtract();
			fileExtract.pathExtractSource = extractSourcePath;
			fileExtract.pathExtractTarget = new File(extractSourcePath).getParentFile().getAbsolutePath() + "/" + extractName;
			Intent extractFileIntent = new Intent(context,
					ActionWithFileService.class);
			extractFileIntent.putExtra(
					"FILE_EXTRACT", fileExtract);
			context.startService(extractFileIntent);
		}
	}

	/**
	 * Passes the selection, the archive path made in showZipDialog and the source folder to the
	 * service; the SD check covers the selected files only.
	 */
	public void startZip(Context context) {
		if (hasProtectedFiles(context, selectedFiles)
				&& !FileOperations.hasSdCardPermission(context)) {
			mainCallbacks.reload();
		} else {
			FileZip fileZip = new FileZip();
			fileZip.fileType = fileType;
			fileZip.pathZip = zipTargetPath;
			// The shared selectedFiles list itself is placed in FileZip.
			fileZip.listFiles = selectedFiles;
			fileZip.pathSource = zipSourcePath;
			Intent zipFileIntent = new Intent(context,
					ActionWithFileService.class);
			zipFileIntent.putExtra("FILE_ZIP",
					fileZip);
			context.startService(zipFileIntent);
		}
	}

	/**
	 * Copies fileInfoList into pathTarget without the browser dialog; it always copies and never
	 * moves, and it leaves currentPath set to pathTarget.
	 */
	public void startCopyMove(Context context, List<FileInfo> fileInfoList, String pathTarget, String fileType) {
		if (FileOperations
				.isOnSdCard(context, pathTarget)
				&& !FileOperations
						.hasSdCardPermission(context)) {
			mainCallbacks.reload();
		} else {
			FileCopyMove fileCopyMove = new FileCopyMove();
			fileCopyMove.fileType = fileType;
			fileCopyMove.to = pathTarget;
			fileCopyMove.isMoveFiles = false;
			currentPath = pathTarget;
			// Entries that contain the target are dropped from the caller's list itself, and the
			// source folder is the parent of the first remaining entry, or "" if none remain.
			fileCopyMove.listFiles = removeTargetFromList(fileInfoList, pathTarget);
			fileCopyMove.from = fileCopyMove.listFiles.isEmpty() ? "" : new File(fileCopyMove.listFiles.get(0).getPath()).getParent();
			Intent copyFileIntent = new Intent(context,
					ActionWithFileService.class);
			copyFileIntent.putExtra("FILE_COPY",
					fileCopyMove);
			context.startService(copyFileIntent);
		}
	}

	// drops every entry whose path contains the target, so a folder is not copied into itself
	private List<FileInfo> removeTargetFromList(List<FileInfo> fileInfoList, String pathTarget) {
		// Walking from the end lets remove(i) run without skipping the entry that shifts into
		// index i.
		for (int i = fileInfoList.size() - 1; i >= 0; i--) {
			// The trailing slashes compare whole path segments: a target of /a/b/c removes /a/b
			// and /a/b/c but not /a/bc.
			if ((pathTarget + "/").startsWith(fileInfoList.get(i).getPath() + "/")) {
				fileInfoList.remove(i);
			}
		}
		return fileInfoList;
	}

	/**
	 * Copies selectedFiles into currentPath; the SD check covers the target folder only, and the
	 * copy starts only when no selected name exists there already.
	 */
	public void startCopy(Context context) {
		if (FileOperations
				.isOnSdCard(context, currentPath)
				&& !FileOperations
						.hasSdCardPermission(context)) {
			mainCallbacks.reload();
		} else {
			if (checkNoConflicts(context)) {
				FileCopyMove fileCopyMove = buildCopyMove();
				fileCopyMove.isMoveFiles = false;
				Intent copyFileIntent = new Intent(context,
						ActionWithFileService.class);
				copyFileIntent.putExtra("FILE_COPY",
						fileCopyMove);
				context.startService(copyFileIntent);
			}
		}
	}

	/**
	 * Returns true if any file in the list is on the SD card, and false for an empty list.
	 */
	public boolean hasProtectedFiles(Context context, List<FileInfo> selectedFiles) {
		boolean hasProtectedFile = false;
		for (int i = 0; i < selectedFiles.size(); i++) {
			if (FileOperations
					.isOnSdCard(context, selectedFiles.get(i)
							.getPath())) {
				hasProtectedFile = true;
			}
		}
		return hasProtectedFile;
	}

	/**
	 * Moves selectedFiles into currentPath. Without SD permission it runs only when neither the
	 * target nor any source is on the SD card, since a move also removes the sources.
	 */
	public void startMove(Context context) {
		if ((!FileOperations
				.isOnSdCard(context, currentPath) && !hasProtectedFiles(context, selectedFiles))
				|| FileOperations.hasSdCardPermission(context)) {
			if (checkNoConflicts(context)) {
				FileCopyMove fileCopyMove = buildCopyMove();
				fileCopyMove.isMoveFiles = true;
				Intent copyFileIntent = new Intent(
						context, ActionWithFileService.class);
				copyFileIntent.putExtra(
						"FILE_COPY", fileCopyMove);
				context.startService(copyFileIntent);
			}
		} else {
			mainCallbacks.reload();
		}
	}

	/**
	 * Shared by startCopy and startMove. It targets currentPath and takes the parent of the first
	 * selected file as the source folder, or "" for an empty selection.
	 */
	private FileCopyMove buildCopyMove() {
		FileCopyMove fileCopyMove = new FileCopyMove();
		fileCopyMove.to = currentPath;
		fileCopyMove.fileType = fileType;
		fileCopyMove.listFiles = selectedFiles;
		fileCopyMove.from = selectedFiles.isEmpty() ? "" : new File(selectedFiles.get(0).getPath()).getParent();
		return fileCopyMove;
	}

	/**
	 * Stops at the first selected name that already exists in currentPath.
	 */
	private boolean hasNameConflicts() {
		boolean hasNameConflict = false;
		for (int i = 0; i < selectedFiles.size(); i++) {
			if (new File(currentPath, selectedFiles.get(i).getName()).exists()) {
				hasNameConflict = true;
				break;
			}
		}
		return hasNameConflict;
	}

	/**
	 * Returns true only when no name conflicts, so callers start the copy or move on true; on a
	 * conflict it shows a toast and returns false.
	 */
	private boolean checkNoConflicts(Context context) {
		boolean hasConflict = false;
		if (hasNameConflicts()) {
			ToastHelper.show(context,
					context.getString(R.string.txt_file_exist));
			hasConflict = false;
		} else {
			hasConflict = true;
		}
		return hasConflict;
	}

	/**
	 * Deletes selectedFiles through the service. The SD check uses only the parent of the first
	 * selected file, and an empty selection leaves deletePath as "".
	 */
	public void startDelete(Context context) {
		deletePath = selectedFiles.isEmpty() ? "" : new File(selectedFiles.get(0).getPath()).getParent();
		if (FileOperations
				.isOnSdCard(context, deletePath)
				&& !FileOperations
						.hasSdCardPermission(context)) {
			mainCallbacks.reload();
		} else {
			FileDelete fileDelete = new FileDelete();
			fileDelete.fileType = fileType;
			fileDelete.listFileInfo = selectedFiles;
			fileDelete.path = deletePath;
			Intent deleteFileIntent = new Intent(context,
					ActionWithFileService.class);
			deleteFileIntent.putExtra("FILE_DELETE",
					fileDelete);
			context.startService(deleteFileIntent);
		}
	}

	/**
	 * Clears the per-action path fields and fileType, then stores path in the field of the given
	 * action. createFileParent, zipSourcePath and selectedFiles are not cleared here.
	 */
	public void resetState(String path, Operation action) {
		createFolderParent = "";
		currentPath = "";
		deletePath = "";
		renamePath = "";
		extractSourcePath = "";
		fileType = null;
		if (action == null) {
			return;
		}
		if (action == Operation.CREATE_FOLDER) {
			createFolderParent = path;
		}
		if (action == Operation.CREATE_FILE) {
			createFileParent = path;
		}
		if (action == Operation.RENAME) {
			renamePath = path;
		}
		if (action == Operation.DELETE) {
			deletePath = path;
		}
		// COPY and ZIP store no path here, because their paths come from currentPath and
		// zipSourcePath.
		if (action == Operation.COPY) {
		}
		if (action == Operation.ZIP) {
		}
		if (action == Operation.EXTRACT) {
			extractSourcePath = path;
		}
	}

	/**
	 * Loads the image, center-crops it to the screen size and sets it as the wallpaper. An
	 * IOException is printed and leaves the wallpaper unchanged.
	 */
	public void setAsWallpaper(final Activity context, final FileInfo fileInfo) {
		File file = new File(fileInfo.getPath());
		WallpaperManager mWallpaperManager = WallpaperManager.getInstance(context);
		if (file != null) {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels;
				int width = metrics.widthPixels;
				// centerCropBitmap receives height before width, which is the reverse of the
				// suggestDesiredDimensions call below.
				Bitmap resize = FileUtils2.centerCropBitmap(new BitmapLoader(context).loadBitmap(file), height, width);
				// One offset step on each axis, with desired dimensions equal to the screen size
				// in pixels.
				mWallpaperManager.setWallpaperOffsetSteps(1, 1);
				int desiredMinimumWidth = width;
				int desiredMinimumHeight = height;
				mWallpaperManager.suggestDesiredDimensions(desiredMinimumWidth, desiredMinimumHeight);
				mWallpaperManager.setBitmap(resize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only passes path to MediaStoreHelper.setAsRingtone; nothing else is done with the file here.
	 */
	public void openFile(final Context context, String path) {
		MediaStoreHelper.setAsRingtone(context, path);
	}
}
