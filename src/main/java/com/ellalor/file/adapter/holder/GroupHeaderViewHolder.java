/*
 * Header row for a group of recent files that shows the group title with an item count and reports
 * clicks on the whole row.
 */
package com.ellalor.file.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ellalor.file.models.GroupRecentFiles;
import com.ellalor.file.v2.R;
import com.expandable.list.holder.ExpandableGroupHolder;

public class GroupHeaderViewHolder extends ExpandableGroupHolder implements View.OnClickListener {

    TextView dayView, totalView;
    private GroupClickListener listener;
    private Context context;

    public GroupHeaderViewHolder(View itemView, Context context) {
        super(itemView);

        dayView = (TextView) itemView.findViewById(R.id.tv_day_group);
        totalView = (TextView) itemView.findViewById(R.id.tv_total_file_group);
        this.context = context;

        itemView.setOnClickListener(this);
    }

    /**
     * Only this constructor sets a listener; with the other one, clicks are ignored.
     */
    public GroupHeaderViewHolder(View itemView, Context context, GroupClickListener listener) {
        this(itemView, context);
        this.listener = listener;
    }


    /**
     * A null group leaves the views unchanged. Counts above 1 take the plural label and 0 or 1
     * take the singular, each placed after the number inside parentheses.
     */
    public void bindGroup(GroupRecentFiles group) {
        if (group != null) {
            dayView.setText(group.title);

            int size = group.items.size();
            if (size > 1) {
                totalView.setText("(" + size + " " + context.getString(R.string.lbl_items) + ")");
            } else {
                totalView.setText("(" + size + " " + context.getString(R.string.lbl_item) + ")");
            }
        }
    }

    public interface GroupClickListener {
        void onGroupClick(View view, int groupPos);
    }


    @Override
    public void onClick(View v) {
        // Passes the holder's position as the group position.
        if (listener != null) listener.onGroupClick(v, getAdapterPosition());
    }
}
