/*
 * Lists cloud files with selection checkboxes, using the same selection logic as
 * SelectableFileAdapter. Image files instead get their thumbnail through Picasso from the entry's
 * dropboxThumbnailUri, so any entry whose name has an image extension must be a FileCloudInfo.
 */
package com.ellalor.file.activities.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.ellalor.file.controller.dropbox.PicassoHolder;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class CloudFileAdapter extends SelectableFileAdapter {

    /**
     * The shared instance from PicassoHolder, taken once per adapter.
     */
    Picasso imageLoader = PicassoHolder.getPicasso();

    public CloudFileAdapter(Context context, List<FileInfo> items, OnItemLongClickListener clickListener){
        super(context, items, clickListener);
    }

    /**
     * Example: selecting a first item gives a count of 1, which turns on selection mode and
     * redraws every row to show checkboxes. A second selection gives 2 and redraws only that row.
     * Clearing one again gives 1, but the item is now unselected, so only that row redraws and the
     * mode stays on. Clearing the last gives 0, which turns the mode off and hides all checkboxes.
     * The listener's second argument is true when this toggle cleared the item.
     */
    @Override
    public void toggleSelection(int position) {
        FileInfo info = getItem(position);
        info.isSelectItem = !info.isSelectItem;
        int countSelect = getSelectedCount();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(countSelect, !info.isSelectItem);
        }
        if (countSelect == 0) {
            selectionMode = false;
            notifyDataSetChanged();
        }else if(countSelect == 1 && info.isSelectItem){
            selectionMode = true;
            notifyDataSetChanged();
        }else {
            notifyItemChanged(position);
        }
    }

    /**
     * The more button is hidden in both modes; only the checkbox depends on selectionMode.
     */
    @Override
    public void bindItem(FileViewHolder holder, int position) {
        FileInfo fileInfo = items.get(position);
        if (selectionMode) {
            holder.moreView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.moreView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        }

        // The listener is removed before the checked state is restored, so binding a recycled row
        // doesn't report a change back through the holder.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(fileInfo.isSelectItem);
        holder.checkBox.setOnCheckedChangeListener(holder);
        holder.nameView.setText(fileInfo.getName());

        if (holder.sizeView != null) {
            holder.sizeView.setVisibility(View.GONE);
        }

        if (holder.sizeView != null) {
            holder.sizeView.setVisibility(View.GONE);
        }

        // A date appears only for a positive modifyTime; otherwise the view is hidden.
        if (holder.dateView != null && fileInfo.modifyTime > 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(FileUtils2.formatDate(context, fileInfo.modifyTime));
        } else if (holder.dateView != null) {
            holder.dateView.setVisibility(View.GONE);

        }

        // Folders always use the folder icon, whatever their name.
        if (fileInfo.isDirectory) {
            holder.thumbnailView.setImageResource(R.drawable.ic_folder);
        } else {
            // images get the cloud thumbnail, other files a type icon
            String extension = fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".")+1);
            // The extension is the text after the last dot, e.g. "photo.JPG" gives "jpg" and an
            // image MIME type, so Picasso loads it. A name without a dot passes the whole name,
            // which usually has no MIME type, so the type icon is used.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            if(mimeType != null && mimeType.startsWith("image/")){
                // A missing or failed thumbnail shows file_unknown.
                imageLoader.load(((FileCloudInfo)fileInfo).dropboxThumbnailUri).placeholder(R.drawable.file_unknown).error(R.drawable.file_unknown).into(holder.thumbnailView);
            }else{
                FileUtils2.loadImageRes(context, FileUtils2.getFileIconRes(fileInfo.getName()), holder.thumbnailView);
            }
        }
    }

}
