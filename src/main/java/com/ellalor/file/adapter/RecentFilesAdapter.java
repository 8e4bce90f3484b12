/*
 * Shows recent files in collapsible groups by flattening them into one rows list. The list mixes
 * group headers (view type 0), FileInfo entries (2) and a "more" row (4) that pages in the group's
 * next files. Expanding a group puts a more row after its header, then up to ten files before it.
 * Each tap on more loads ten more, and the more row is removed once the rest fit. Collapsing
 * removes every row between a header and the next header. The first group starts expanded.
 */
package com.ellalor.file.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellalor.file.adapter.holder.GroupHeaderViewHolder;
import com.ellalor.file.adapter.holder.ItemViewHolder;
import com.ellalor.file.adapter.holder.RecentFileViewHolder;
import com.ellalor.file.filemanager.listener.OnFileInfoClickListener;
import com.ellalor.file.models.GroupRecentFiles;
import com.ellalor.file.models.ItemMoreRecent;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;
import com.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecentFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupHeaderViewHolder.GroupClickListener, ItemViewHolder.ItemClickListener{


    private List<GroupRecentFiles> groups;
    /**
     * Order invariant: each header is followed by its shown files and then, if files remain, a
     * single more row.
     */
    private List<Object> rows;
    private Context context;
    private OnFileInfoClickListener listener;

   public RecentFilesAdapter(Context ctx, List<GroupRecentFiles> groups,OnFileInfoClickListener listener) {
       this.context = ctx;
        this.groups = groups;
        this.listener = listener;
        buildRows();
   }

    private void buildRows() {
       // The first group is expanded without a notify, since this runs from the constructor.
       rows = new ArrayList<>();
       if (groups != null && !groups.isEmpty()){
           rows.addAll(groups);
           expandGroup(0,0,false);
       }
    }


   @Override
    public void onItemClick(View v, int itemPosition) {
       try {
           ItemMoreRecent more  = (ItemMoreRecent) rows.get(itemPosition);
          // Walks back to the header of this more row's group. Every more row sits below its
          // header, so the walk stops before index 0.
          int position = itemPosition;
           // Walk back to the header row of the group this "more" row belongs to
           do {
               position--;
           } while (!(rows.get(position) instanceof GroupRecentFiles));
           loadItems(more.groupIndex,position,itemPosition,true);
       }catch (Exception e){
           Logger.log(e);
       }
    }

    @Override
    public void onGroupClick(View v, int groupPosition) {
      try {
          GroupRecentFiles recentFiles = (GroupRecentFiles) rows.get(groupPosition);
          // Finds the header's index in groups, which expandGroup needs to read that group's
          // files.
          int pos = groups.indexOf(recentFiles);
          if (recentFiles.isExpanding){
              collapseGroup(groupPosition);
          }else {
              expandGroup(pos,groupPosition,true);
          }
      }catch (Exception e){
          Logger.log(e);
      }
    }

    private void expandGroup(int groupIndex,int groupPosition,boolean isUpdate){
       // The more row is inserted first, so loadItems can place files just before it and the
       // offset comes out as 0.
       rows.add(groupPosition + 1,createMoreItem(groupIndex));
       GroupRecentFiles group = groups.get(groupIndex);
       group.isExpanding = true;
       loadItems(groupIndex,groupPosition,groupPosition + 1,isUpdate);
    }

    private void collapseGroup(int groupPosition){
        // Removes the group's files and its more row. A later expand starts again from the first
        // ten files.
        GroupRecentFiles group = (GroupRecentFiles) rows.get(groupPosition);
        group.isExpanding = false;
        int pos = groupPosition + 1;
        if (pos < rows.size()){
            while (pos < rows.size() && !(rows.get(pos) instanceof  GroupRecentFiles)){
                rows.remove(pos);
            }
            notifyDataSetChanged();
        }
    }

    private void loadItems(int groupIndex, final int groupPosition, int TO, boolean isUpdateAdapter){
       GroupRecentFiles groupRecentFiles = groups.get(groupIndex);
       if (groupRecentFiles != null && groupRecentFiles.items != null ){
           // Number of files already shown between the header and the "more" row
           int offset = TO - 1 - groupPosition;
           int count = 10;
           int lastIndex = offset + count;
           if ( lastIndex < groupRecentFiles.items.size() ){
               rows.addAll(TO,groupRecentFiles.items.subList(offset,lastIndex));
           }else {
               // Everything left fits, so the "more" row is dropped
               rows.remove(TO);
               rows.addAll(TO,groupRecentFiles.items.subList(offset,groupRecentFiles.items.size()));
           }
           if (isUpdateAdapter){
               notifyDataSetChanged();
           }
       }
    }

    private ItemMoreRecent createMoreItem(int groupIndex){
       ItemMoreRecent item;
       item = new ItemMoreRecent();
       item.title = context.getString(R.string.txt_more);
       item.groupIndex = groupIndex;
        return item;
    }



   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       RecyclerView.ViewHolder holder = null;
       // Only 0, 2 and 4 come from getItemViewType, and any other type yields null.
       switch (viewType) {
           case 0:
               holder = new GroupHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_recent, parent, false),context,this);
               break;
           case 4:
               holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_recent, parent, false),this);
               break;
           case 2:
               holder = new RecentFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_recent, parent, false),listener,context);
               break;
       }
       return holder;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       switch (holder.getItemViewType()) {
           case 0:
               try {
                   GroupHeaderViewHolder headerHolder = (GroupHeaderViewHolder) holder;
                 if (rows != null)
                  headerHolder.bindGroup((GroupRecentFiles) rows.get(position));
               }catch (Exception e){
                   e.printStackTrace();
               }
               break;
           case 2:
               FileInfo item = (FileInfo) rows.get(position);
               RecentFileViewHolder itemHolder = (RecentFileViewHolder) holder;
               itemHolder.bind(item);
               break;
       }
   }



   @Override
   public int getItemViewType(int position) {
       // Headers are type 0, files type 2, and anything else, meaning the more row, is type 4.
       Object item = rows.get(position);
       int viewType ;
       if (item instanceof GroupRecentFiles){
           viewType =  0;
       }else if (item instanceof FileInfo){
           viewType = 2;
       }else{
           viewType = 4;
       }
       return viewType;
   }

   @Override
   public int getItemCount() {
       return rows.size();
   }
}
