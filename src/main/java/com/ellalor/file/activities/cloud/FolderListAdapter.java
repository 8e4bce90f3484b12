/*
 * Lists folder entries by name and modification date, and reports a row tap as the row's position
 * to a separately set item listener instead of the folder listener that the superclass takes. The
 * picker dialog reads the tapped entry back through getItem, so every entry in the list must be a
 * FileCloudInfo.
 */
package com.ellalor.file.activities.cloud;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ellalor.file.adapter.FolderAdapter;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;

import java.util.List;

public class FolderListAdapter extends FolderAdapter {

    /**
     * Optional; when it is null, row taps are ignored.
     */
    OnItemClickListener itemClickListener;

    /**
     * Casts to FolderViewHolder, so the superclass must create holders of that type for this list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderViewHolder) holder, position);
    }

    public FolderListAdapter(Context context, List<FileInfo> items, FolderAdapter.OnFolderClickListener clickListener) {
        super(context, items, clickListener);
    }

    public void setItemClickListener(OnItemClickListener clickListener){
        this.itemClickListener = clickListener;
    }

    /**
     * Skips the notification when no earlier list was held, and notifies a full redraw when an
     * earlier list is replaced.
     */
    public void setItems(List<FileInfo> items){
        boolean shouldReload = (this.items != null);
        this.items = items;
        if(shouldReload) {
            notifyDataSetChanged();
        }
    }

    /**
     * Each bind replaces the row's click listener, so a recycled row reports only its current
     * item.
     */
    @Override
    public void bindViewHolder(final FolderViewHolder holder, int position) {
        FileInfo fileInfo = items.get(position);
        holder.nameView.setText(fileInfo.getName());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                    // The position is read when the tap happens, not when the row was bound, so a
                    // row that has moved since binding reports its current index.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        // A date is shown only for a positive modifyTime; zero or negative hides the date view, so
        // recycled rows don't keep an old date.
        if (holder.dateView != null && fileInfo.modifyTime > 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(FileUtils2.formatDate(holder.dateView.getContext(), fileInfo.modifyTime));
        } else if (holder.dateView != null) {
            holder.dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Casts the stored FileInfo, so this only works for lists built from FileCloudInfo entries.
     */
    public FileCloudInfo getItem(int postion){
        return (FileCloudInfo) items.get(postion);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
