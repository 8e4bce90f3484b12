// Stand-in for the expandable-list library's child holder (com.expandable.list.holder): a plain
// RecyclerView holder for a child row.
package com.expandable.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ExpandableChildHolder extends RecyclerView.ViewHolder {
    public ExpandableChildHolder(View itemView) {
        super(itemView);
    }
}
