// Stand-in for the expandable-list library's group holder (com.expandable.list.holder): a plain
// RecyclerView holder for a group header row.
package com.expandable.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ExpandableGroupHolder extends RecyclerView.ViewHolder {
    public ExpandableGroupHolder(View itemView) {
        super(itemView);
    }
}
