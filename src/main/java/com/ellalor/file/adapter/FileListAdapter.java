/*
 * Backs a RecyclerView of files and folders. It binds each FileInfo in the caller's list to a row
 * or grid cell, and it tracks multi-selection through the isSelectItem flag on each entry.
 * createFileViewHolder picks a layout from fileType and gridMode and gives the holder both
 * listeners. bindItem then fills in the icon, size, and date or status from the entry and the
 * current selectionMode. Taps, long presses and checkbox changes on a holder go back through those
 * listeners. With the three-argument constructor they land in toggleSelection, which turns
 * selection mode on at the first selected item and off at the last. toggleSelection,
 * clearSelection and selectAll also push the mode to MainActivity's menu icon when the context is
 * one.
 */
package com.ellalor.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.filemanager.listener.OnItemClickListener;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.util.ImageUtils;
import com.ellalor.file.util.MediaUtils;
import com.ellalor.file.v2.R;
import com.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Holds the caller's list by reference. Selection flags are written into its entries and
     * addItems appends to it, so getItemCount and every selected-item query read it directly.
     */
    protected List<FileInfo> items;
    protected Context context;
    /**
     * Listing kind. The values checked are "image", "audio", "video", "folder", "recycler_bin" and
     * "file_recent", and they change the layout, the icon fallbacks, sorting and the size/status
     * text. null matches none of them.
     */
    protected String fileType;
    /**
     * While true, rows show checkboxes instead of the more button, and taps go to the selection
     * listener instead of the item click listener.
     */
    protected boolean selectionMode = false;

    protected boolean gridMode;
    private OnItemLongClickListener itemClickListener;
    /**
     * Receives selection gestures: long presses, checkbox changes, and taps made while in
     * selection mode. The three-argument constructor points it at toggleSelection.
     */
    private OnItemClickListener longClickListener;

    /**
     * Read by the holder's onLongClick. When false, a long press is still consumed but does
     * nothing.
     */
    protected boolean longClickEnabled = true;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FileViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent,viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops any running animation on a row view as it leaves the window, so a reused view does
        // not come back mid-animation.
        clearItemAnimation((FileViewHolder) holder);
    }

    /**
     * Holds one row's views and forwards its gestures. A view is null when the inflated layout
     * lacks that id, which is why several of them are null-checked before use.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
        public ImageView thumbnailView;
        public TextView nameView,dateView,sizeView,statusView;
        public ImageView moreView;
        public CheckBox checkBox;
        private OnItemLongClickListener clickListener;
        private OnItemClickListener longClickListener;
        private FileListAdapter adapter;

        FileViewHolder(FileListAdapter fileAdapter,View itemView) {
            super(itemView);
            adapter = fileAdapter;
            nameView = (TextView) itemView.findViewById(R.id.item_name_folder);
            dateView = (TextView) itemView.findViewById(R.id.item_create_time);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size_item_list);
            statusView = (TextView) itemView.findViewById(R.id.tv_file_status);
            thumbnailView = (ImageView) itemView.findViewById(R.id.item_thumbnail_image);
            moreView = (ImageView) itemView.findViewById(R.id.item_more_option);
            checkBox = (CheckBox) itemView.findViewById(R.id.item_toggle_select);
        }

        /**
         * Called once per holder, from createFileViewHolder. The checkbox and more button are
         * wired only if the layout contains them, and the more button shares the row's onClick.
         */
        void bindListeners(OnItemLongClickListener clickListener, OnItemClickListener longClickListener){
            this.longClickListener = longClickListener;
            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            if (checkBox != null)
            checkBox.setOnCheckedChangeListener(this);
            if (moreView == null)
                return;
            moreView.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView) {
            // In selection mode, a tap on the row or on the more button counts as a selection
            // gesture. Otherwise it goes to the item click listener.
            if (adapter.isSelectionMode() ){
                    if (longClickListener != null){
                        longClickListener.onItemClick(itemView,getAdapterPosition());
                    }
            }else {
                if (clickListener != null){
                    clickListener.onItemLongClick(itemView,getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Always returns true, so the long press is consumed and onClick does not also fire.
            // Exceptions from the listener are printed and swallowed.
            try {
                if (adapter.longClickEnabled)
                if (longClickListener != null){
                    longClickListener.onItemClick(v,getAdapterPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // bindItem detaches this listener while it sets the checked state, so only a user
            // change reaches the selection listener here.
            if (longClickListener != null){
                longClickListener.onItemClick(buttonView,getAdapterPosition());
            }
        }

    }

    public boolean isAllSelected(){
       // False for an empty list or outside selection mode. For example, 3 of 3 selected in
       // selection mode gives true; 2 of 3 gives false.
       return selectionMode && !items.isEmpty() && getSelectedCount() == items.size();
    }

    public int indexOfItem(FileInfo info){
      return   items.indexOf(info);
    }

    public void toggleSelection(int pos) {
        // A pos outside the list, such as -1 from a holder that is no longer bound, makes getItem
        // return a fresh FileInfo. The flip then changes no entry in the list.
        FileInfo fileInfo =  getItem(pos);
        fileInfo.isSelectItem = !fileInfo.isSelectItem;
        // A full refresh is needed only when the mode changes, because every row then swaps its
        // more button and checkbox. Selecting a first item (count becomes 1 and this item is now
        // set) enters the mode. Clearing the last one (count 0) leaves it. Any other toggle
        // redraws just this row.
        int selected = getSelectedCount();
        if (selected == 0 ){
            selectionMode = false;
            notifyDataSetChanged();
            if (context instanceof MainActivity) {
                ((MainActivity) context).setMenuIconState(selectionMode);
            }
        }else if (selected == 1 && fileInfo.isSelectItem){
            selectionMode = true;
            notifyDataSetChanged();
            if (context instanceof MainActivity) {
                ((MainActivity) context).setMenuIconState(selectionMode);
            }
        }else {
            notifyItemChanged(pos);
        }

    }

    public void enterSelectionMode() {
        // Shows checkboxes without selecting anything. Unlike toggleSelection, it does not update
        // MainActivity.
        this.selectionMode = true;
        notifyDataSetChanged();
    }


    public void setItems(List<FileInfo> items) {
        // isUpdate is false only on the first list, when the view has nothing stale to redraw. The
        // new list is sorted without a notify. Then either clearSelection resets flags and
        // refreshes, or a plain refresh runs.
        boolean isUpdate = this.items != null;
        this.items = items;
        refreshItems(false);
        if (selectionMode){
            clearSelection();
        }else if (isUpdate){
            notifyDataSetChanged();
        }
    }

    public void setItemsWithType(List<FileInfo> items, String fileType) {
        this.fileType = fileType;
        setItems(items);
    }

    public void addItems(List<FileInfo> items) {
        // Appends without sorting, so new entries stay at the end until the next refreshItems.
        // Requires a list to be set already.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void sortItems(String sortType, boolean isAscending, String filter, boolean isUpdate) {
        // Recent-file listings keep their given order, and every other kind is sorted through
        // FileUtils2. isUpdate only decides whether the view is refreshed afterwards.
        if (!"file_recent".equals(fileType)){
            FileUtils2.sortFiles(sortType,context, items, isAscending);
        }
        if (isUpdate)
            notifyDataSetChanged();
    }

    public void refreshItems(boolean isUpdate) {
        // Sorts with the sort type and direction read from FileViewHelper.
        sortItems(FileViewHelper.getSortType(context),FileViewHelper.isAscending(context), null,isUpdate);
    }

    public List<FileInfo> getItems() {
        return items;
    }

    public FileListAdapter setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        return this;
    }

    public FileListAdapter setLongClickEnabled(boolean longClickEnabled) {
        this.longClickEnabled = longClickEnabled;
        return this;
    }

    public void clearSelection(){
        // Clears every entry's flag and leaves selection mode with a full refresh, whether or not
        // the mode was on.
        Logger.log("");
        for (FileInfo info : items){
            info.isSelectItem = false;
        }
        selectionMode = false;
        notifyDataSetChanged();
        if (context instanceof MainActivity) {
            ((MainActivity) context).setMenuIconState(selectionMode);
        }
    }

    public void selectAll(){
        // Acts only while selection mode is already on. Outside it, nothing is selected.
        if (selectionMode){
            for (FileInfo info : items){
                info.isSelectItem = true;
            }
            selectionMode = true;
            notifyDataSetChanged();
            if (context instanceof MainActivity) {
                ((MainActivity) context).setMenuIconState(selectionMode);
            }
        }
    }
    public FileListAdapter setFileType(String fileType) {
        this.fileType = fileType;
        return this;
    }

    public FileViewHolder createFileViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        // Media kinds in grid mode get item_media_grid and other kinds get item_file_grid. List
        // mode always uses item_file_list.
        if (fileType != null && ( fileType.equals("image") || fileType.equals("audio") || fileType.equals("video"))){
            view = gridMode ? layoutInflater.inflate(R.layout.item_media_grid, viewGroup, false) : layoutInflater.inflate(R.layout.item_file_list, viewGroup, false);
        }else {
            view = gridMode ? layoutInflater.inflate(R.layout.item_file_grid, viewGroup, false) : layoutInflater.inflate(R.layout.item_file_list, viewGroup, false);
        }
        FileViewHolder fileViewHolder = new FileViewHolder(this,view);
        // Every holder gets the same two listeners from the adapter at creation.
        fileViewHolder.bindListeners(itemClickListener,longClickListener);
        return fileViewHolder;
    }

    public void bindViewHolder(FileViewHolder holder, int position) {
        bindItem(holder,position);
    }

    public void setSelectionMode(boolean visible){
        // Acts only on a real change. Turning the mode off goes through clearSelection, which
        // resets flags, refreshes and updates MainActivity before the refresh below. Turning it on
        // keeps the existing flags.
        if (selectionMode != visible){
            selectionMode = visible;
            if (!selectionMode) clearSelection();
            notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @SuppressLint("SetTextI18n")
    public void bindItem(final FileViewHolder holder, int position) {
        final FileInfo info = items.get(position);
        final String filePath = info.getPath();
        Uri uri = FileUtils2.getFileUri(context,info.getPath());
        if (selectionMode){
            holder.moreView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        }else {
            holder.moreView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }

        // Without detaching first, setChecked during rebinding would fire onCheckedChanged and
        // toggle the selection again.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(info.isSelectItem);
        holder.checkBox.setOnCheckedChangeListener(holder);
        holder.nameView.setText(info.getName());
        // The first match wins, in this order: directory (by flag or on disk), audio, image,
        // video, document, APK, then a generic icon chosen by name. A media fileType forces its
        // branch for any file that is not a directory. For example, notes.txt in an "audio"
        // listing still gets the mp3 icon.
        if (info.isDirectory || new File(info.getPath()).isDirectory()) {
            bindFolderIcon(info,uri,holder);
        } else if (FileUtils2.isAudio(filePath)||"audio".equals(fileType)) {
            holder.thumbnailView.setImageResource(R.drawable.file_mp3);
        }else if (FileUtils2.isImage(filePath)||"image".equals(fileType)) {
            FileUtils2.loadImageObject(context, FileUtils2.getFileUri(context, filePath), holder.thumbnailView, R.drawable.file_jpg);
        }else if (FileUtils2.isVideo(filePath)||"video".equals(fileType)) {
            // Without a uri, the video shows the static icon. Otherwise its image is loaded, with
            // that icon as the fallback.
            if (uri == null)
            holder.thumbnailView.setImageResource(R.drawable.file_mov);
            else
                FileUtils2.loadImageObject(context, uri, holder.thumbnailView, R.drawable.file_mov);
        } else if (FileUtils2.isDocument(info.getName())) {
            setFileIcon(filePath,holder.thumbnailView);
        }else if (FileUtils2.isApk(info.getName())) {
            ImageUtils.loadApkIcon(context,info.getPath(),holder.thumbnailView);
        }else {
            FileUtils2.loadImageRes(context,FileUtils2.getFileIconRes(info.getName()),holder.thumbnailView);
        }
        if (holder.sizeView != null){
            if (info.isDirectory){
                // Folder and recycler-bin listings count children on disk at bind time. Other
                // listings use the precomputed childFiles.
                int items ;
                if ("folder".equals(fileType) ||  "recycler_bin".equals(fileType)){
                    items = FileUtils2.countFiles(info.getPath());
                }else {
                    items = info.childFiles;
                }
                // Only counts above 1 take the plural label, so 5 gives "(5 items)" and both 0 and
                // 1 use the singular label.
                if (items > 1){
                    holder.sizeView.setText("("+items+" "+context.getString(R.string.lbl_items)+")");
                }else {
                    holder.sizeView.setText("("+items+" "+context.getString(R.string.lbl_item)+")");
                }
            }else {
                holder.sizeView.setText(FileUtils2.formatSize(info.sizeFile));
            }
        }

        if (holder.dateView != null) {
            if (info.isDirectory){
                if (holder.statusView != null)
                    holder.statusView.setVisibility(View.GONE);
                if (info.modifyTime > 0 ){
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(FileUtils2.formatDate(context,info.modifyTime));
                }else {
                    holder.dateView.setVisibility(View.GONE);
                }
            }else {
                // APKs that pass isValidApk and audio files show status text in place of the date,
                // but not in the recycler bin, where the date is shown.
                boolean isInstalledApk = FileUtils2.isApk(info.getName()) && FileUtils2.isValidApk(context,info.getPath()) && !"recycler_bin".equals(fileType);
                if (isInstalledApk){
                    if (holder.statusView != null){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(context.getString(R.string.status_app_installed));
                    }
                    holder.dateView.setVisibility(View.GONE);
                }else if (FileUtils2.isAudio(info.getPath()) && !"recycler_bin".equals(fileType)){
                    if (holder.statusView != null){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(MediaUtils.formatDuration(context,info.getPath()));
                    }
                    holder.dateView.setVisibility(View.GONE);
                }else {
                    if (info.modifyTime > 0){
                        holder.dateView.setVisibility(View.VISIBLE);
                        holder.dateView.setText(FileUtils2.formatDate(context,info.modifyTime));
                    }else {
                        holder.dateView.setVisibility(View.GONE);
                    }
                    if (holder.statusView != null)
                        holder.statusView.setVisibility(View.GONE);
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindFolderIcon(FileInfo info,Uri uri,FileViewHolder holder) {
        if (fileType == null) {
            holder.thumbnailView.setImageResource(R.drawable.ic_folder);
        } else {
            if (info.childFiles > 0 && gridMode){
                if (info.childFiles == 1){
                    holder.nameView.setText(info.getName()+ " ("+info.childFiles+" "+ context.getString(R.string.lbl_item)+")");
                }else {
                    holder.nameView.setText(info.getName()+ " ("+info.childFiles+" "+ context.getString(R.string.lbl_items)+")");
                }
            }
            // Media-kind folders always hide the more button, overriding what bindItem set even
            // outside selection mode. Only the default case follows selectionMode.
            switch (fileType) {
                case "image":
                    holder.moreView.setVisibility(View.GONE);
                    FileUtils2.loadImageObject(context, FileUtils2.getFileUri(context,info.thumbnailPath), holder.thumbnailView, R.drawable.btn_folder_image);
                    break;
                case "audio":
                    holder.moreView.setVisibility(View.GONE);
                    holder.thumbnailView.setImageResource(R.drawable.btn_folder_audio);
                    break;
                case "video":
                    holder.moreView.setVisibility(View.GONE);
                    holder.thumbnailView.setImageResource(R.drawable.btn_folder_video);
                    break;
                default:
                    holder.moreView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
                    holder.thumbnailView.setImageResource(R.drawable.ic_folder);
                    break;
            }
        }
    }


    private void setFileIcon(String filePath,ImageView thumbnail) {
        // Matches extensions against the lowercased full path, so REPORT.PDF gets the pdf icon.
        // Any other extension falls through to file_unknown.
        if (filePath.toLowerCase().endsWith(".txt")) {
            thumbnail.setImageResource(R.drawable.file_txt);
        } else if (filePath.toLowerCase().endsWith(".doc") || filePath.toLowerCase().endsWith(".docx")) {
            thumbnail.setImageResource(R.drawable.file_doc);
        } else if (filePath.toLowerCase().endsWith(".html")) {
            thumbnail.setImageResource(R.drawable.file_html);
        } else if (filePath.toLowerCase().endsWith(".pdf")) {
            thumbnail.setImageResource(R.drawable.file_pdf);
        } else if (filePath.toLowerCase().endsWith(".xls") || filePath.toLowerCase().endsWith(".xlsx")) {
            thumbnail.setImageResource(R.drawable.file_xls);
        } else if (filePath.toLowerCase().endsWith(".ppt") || filePath.toLowerCase().endsWith(".pptx")) {
            thumbnail.setImageResource(R.drawable.file_ppt);
        }else {
            thumbnail.setImageResource(R.drawable.file_unknown);
        }
    }





    public ArrayList<String> getSelectedPaths() {
        // Each selection query is a linear scan of the flags and returns results in list order.
        ArrayList<String> selected = new ArrayList<>();
        selected.clear();
        for (int i = 0; i < items.size(); i++) {
            FileInfo item = items.get(i);
            if (item.isSelectItem) {
                selected.add(item.getPath());
            }
        }
        return selected;
    }

    public List<FileInfo> getSelectedItems() {
        ArrayList<FileInfo> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            FileInfo item = items.get(i);
            if (item.isSelectItem) {
                selected.add(item);
            }
        }
        return selected;
    }

    public List<Integer> getSelectedPositions(){
        ArrayList<Integer> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelectItem) {
                // Indices into items, which match the adapter positions.
                selected.add(i);
            }
        }
        return selected;
    }


    public int getSelectedCount(){
        // Recounted on every call. toggleSelection and isAllSelected call it each time.
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelectItem) {
                count++;
            }
        }
        return count;
    }

    public FileListAdapter(Context context , List<FileInfo> items,OnItemLongClickListener itemClickListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        // By default every selection gesture toggles the item at the holder's position.
        longClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int itemPosition) {
                toggleSelection(itemPosition);
            }
        };
    }

    public FileListAdapter(Context context , List<FileInfo> items,OnItemLongClickListener itemClickListener,OnItemClickListener longClick) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        // The caller-supplied listener replaces the default toggleSelection behaviour.
        longClickListener = longClick;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so createFileViewHolder runs for each new position
        // and a holder is reused only for the same position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FileInfo getItem(int position) {
        // Returns a new empty FileInfo instead of throwing for an out-of-range position. Changes
        // to that object never reach the list.
        return position < 0 || position >= getItemCount() ? new FileInfo() : items.get(position);
    }


    public void clearItemAnimation(FileViewHolder holder) {
        holder.itemView.clearAnimation();
    }
}
