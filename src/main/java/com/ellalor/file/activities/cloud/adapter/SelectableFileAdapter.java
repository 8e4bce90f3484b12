/*
 * Adds checkbox selection to the file list adapter. toggleSelection flips an item's flag, turns
 * selection mode on at the first selected item and off when none remain, and tells an optional
 * listener the new count. bindItem shows checkboxes only in selection mode, and picks a thumbnail
 * or a type icon for each file.
 */
package com.ellalor.file.activities.cloud.adapter;

import android.content.Context;
import android.view.View;

import com.ellalor.file.adapter.FileListAdapter;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.util.List;

public class SelectableFileAdapter extends FileListAdapter {

    /**
     * Optional; null means selection changes go unreported. Protected so CloudFileAdapter can call
     * it.
     */
    protected OnSelectionChangedListener selectionListener;

    public SelectableFileAdapter(Context context, List<FileInfo> items, OnItemLongClickListener clickListener){
        super(context, items, clickListener);
        refreshItems(false);
    }

    public void setSelectionListener(OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Only the transitions into and out of selection mode redraw every row, because every
     * checkbox's visibility changes. Any other toggle redraws just the changed row. The listener's
     * second argument is true when the item became unselected.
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
     * The more button is hidden whether or not selection mode is on.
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

        // Detaching the holder as listener first keeps setChecked on a recycled row from
        // triggering a selection change.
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

        // Only a positive modifyTime shows a date; zero hides the view.
        if (holder.dateView != null && fileInfo.modifyTime > 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(FileUtils2.formatDate(context, fileInfo.modifyTime));
        } else if (holder.dateView != null) {
            holder.dateView.setVisibility(View.GONE);

        }

        if (fileInfo.isDirectory) {
            holder.thumbnailView.setImageResource(R.drawable.ic_folder);
        } else if(fileInfo.thumbnailPath != null && !fileInfo.thumbnailPath.isEmpty() && !FileUtils2.isDocument(fileInfo.getName())){
            FileUtils2.loadImage(context, fileInfo.thumbnailPath, FileUtils2.getFileIconRes(fileInfo.getName()), holder.thumbnailView);
        }else{
            FileUtils2.loadImageRes(context, FileUtils2.getFileIconRes(fileInfo.getName()), holder.thumbnailView);
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int count, boolean selected);
    }
}
