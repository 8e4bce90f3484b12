/*
 * Recycler row holder that forwards clicks on its whole view to an optional listener, along with
 * the clicked position.
 */
package com.ellalor.file.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ItemClickListener listener;

    public ItemViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION if the row left the adapter before
        // the click.
        if (listener != null) listener.onItemClick(v, getAdapterPosition());
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
