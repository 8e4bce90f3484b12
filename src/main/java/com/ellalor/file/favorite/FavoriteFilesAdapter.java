/*
 * Extends the shared file list so that folders show only a checkbox and files show an add or done
 * icon taken from the app-wide favorites. toggleFavorite flips one file's favorite status and
 * rebinds that row so the icon follows.
 */
package com.ellalor.file.favorite;

import android.content.Context;
import android.view.View;

import com.common.ToastHelper;
import com.ellalor.file.activities.main.favorites.FavoriteHelper;
import com.ellalor.file.adapter.FileListAdapter;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.util.Arrays;
import java.util.List;

/**
 * File list adapter that marks and toggles favorite files
 */
public class FavoriteFilesAdapter extends FileListAdapter {

    /**
     * Read once from the application instance when the adapter is built.
     */
    FavoriteHelper favorites = BaseApplication.getInstance().getMainHelper();

    public FavoriteFilesAdapter(Context context, List<FileInfo> fileList,
                                OnItemLongClickListener longClickListener) {
        super(context, fileList, longClickListener);
    }

    @Override
    public void bindItem(FileListAdapter.FileViewHolder holder, int position) {
        super.bindItem(holder, position);

        FileInfo item = getItem(position);

        // Runs after the base binding, so these visibility settings override whatever it set.
        if (getItem(position).isDirectory) {
            holder.moreView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);

        } else {
            holder.checkBox.setVisibility(View.GONE);

            // Show more icon
            holder.moreView.setVisibility(View.VISIBLE);

            if (favorites.isBookmarked(item.getPath())) {
                holder.moreView.setImageResource(R.drawable.ic_done_black_24dp);
            } else {
                holder.moreView.setImageResource(R.drawable.ic_add_black_24dp);
            }
        }
    }

    /**
     * Removal shows a confirmation toast and adding does not. notifyItemChanged then rebinds the
     * row, and bindItem reads the new state to swap between the done and add icons.
     */
    public void toggleFavorite(int index) {
        FileInfo item = getItem(index);
        if (favorites.isBookmarked(item.getPath())) {
            favorites.removeAll(Arrays.asList(item));
            ToastHelper.show(context, context.getString(R.string.msg_remove_favorite_success));

        } else {
            favorites.add(item);
        }
        notifyItemChanged(index);
    }

}
