/*
 * Shows a list of path entries by name, coloring the last entry with the primary color and the
 * rest grey. A tap goes to a DialogInterface.OnClickListener with a null dialog and the tapped
 * position as which.
 */
package com.ellalor.file.activities.cloud.adapter;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.util.List;

public class PathAdapter extends RecyclerView.Adapter {

    /**
     * A raw list is accepted, so the caller must fill it with FileInfo entries; the element cast
     * happens in bindPathViewHolder.
     */
    private List<FileInfo> items;
    DialogInterface.OnClickListener clickListener;

    /**
     * Stores the caller's list, so later changes to it show only after a notify.
     */
    public PathAdapter(List items, DialogInterface.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * Always notifies a full redraw, because the highlighted last entry may have changed.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPathViewHolder(parent, viewType);
    }

    /**
     * Inflates against the parent without attaching, so the layout params come from the
     * RecyclerView.
     */
    public PathViewHolder createPathViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_current_path, parent, false);
        return new PathViewHolder(convertView, clickListener
        );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPathViewHolder((PathViewHolder) holder, position);
    }

    /**
     * Rebinding sets the color on every row, so a recycled row loses the old highlight.
     */
    public void bindPathViewHolder(PathViewHolder holder, int position) {
        FileInfo fileInfo = items.get(position);
        holder.titleView.setText(fileInfo.getName());
        // Example: with three entries, index 2 gets colorPrimary, and indexes 0 and 1 get
        // black_gray.
        if (position == items.size() - 1) {
            holder.titleView.setTextColor(holder.titleView.getContext().getResources().getColor(R.color.colorPrimary));
        } else {
            holder.titleView.setTextColor(holder.titleView.getContext().getResources().getColor(R.color.black_gray));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so the holder keeps no reference to the adapter, only the listener passed in.
     */
    static class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleView;
        private DialogInterface.OnClickListener clickListener;

        public PathViewHolder(View convertView, DialogInterface.OnClickListener clickListener) {
            super(convertView);
            // The item layout must use the support library's title id for this lookup to find the
            // text view.
            titleView = (TextView) convertView.findViewById(android.support.v4.R.id.title);
            this.clickListener = clickListener;
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(clickListener != null){
                // Reports the current adapter position, which is RecyclerView.NO_POSITION (-1)
                // while the row is being removed.
                clickListener.onClick(null, getAdapterPosition());
            }
        }
    }
}
