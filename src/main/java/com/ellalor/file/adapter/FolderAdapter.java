/*
 * Lists folders as rows showing a name and a formatted date, and reports a folder's path to an
 * OnFolderClickListener when its row container is tapped. The entry at position 0 stays in the
 * list, but its container is hidden.
 */
package com.ellalor.file.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {
    protected List<FileInfo> items;
    private Context context;
    private OnFolderClickListener listener;

    public interface OnFolderClickListener {
        void onFolderClick(String path);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent,viewType);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView,dateView;
        public ViewGroup container;

        /**
         * The container holds the click handler that bindViewHolder attaches.
         */
        public FolderViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name_folder);
            dateView = (TextView) itemView.findViewById(R.id.tv_date_create_folder);
            container = (ViewGroup) itemView.findViewById(R.id.view_group_item_folder);
        }
    }

    public FolderAdapter(Context context, List<FileInfo> items, OnFolderClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }


    public FolderViewHolder createFolderViewHolder(ViewGroup viewGroup, int i) {
        // Inflates from the adapter's context rather than the parent's.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_folder, viewGroup, false);
        return  new FolderViewHolder(view);
    }

    public void bindViewHolder(FolderViewHolder holder, int position) {
        final FileInfo info = items.get(position);
        // Hiding the container at position 0 also keeps that row from receiving the click set on
        // the container.
        boolean isPrevious = position == 0 ;
        if (isPrevious){
            holder.container.setVisibility(View.GONE);
        }else{
            holder.container.setVisibility(View.VISIBLE);
        }
        holder.nameView.setText(info.getName());
        holder.dateView.setText(FileUtils2.formatFileDate(info.getPath(),FileUtils2.getDatePattern(context)));
        // A new listener is set on every bind, so a recycled row always reports the path of the
        // entry it now shows. The listener must be non-null.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFolderClick(info.getPath());
            }
        });

    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
