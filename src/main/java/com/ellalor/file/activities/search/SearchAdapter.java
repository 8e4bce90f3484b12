/*
 * Backs the search result list with three lists: originalFiles for an empty query, sourceFiles
 * searched on each query, and displayedFiles, the rows actually bound. The filter keeps names that
 * contain the query as a case-insensitive substring. It swaps displayedFiles on the main thread,
 * reports the new list to the SearchListener and then refreshes all rows. Binding sets a title
 * with the query highlighted and the full path, and picks a thumbnail through a fixed order of
 * type checks. Row taps go from each view holder straight to the listener with the adapter
 * position.
 */
package com.ellalor.file.activities.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.Logger;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.ImageUtils;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    /**
     * Rows bound right now; the code shown only ever replaces this list whole, through
     * setOriginalFiles and publishResults, and never edits it.
     */
    private List<FileInfo> displayedFiles = new ArrayList<>();
    private List<FileInfo> originalFiles = new ArrayList<>();
    private List<FileInfo> sourceFiles = new ArrayList<>();
    /**
     * Query behind the current rows, used to highlight names; setSourceFiles resets it to empty.
     */
    private CharSequence currentQuery = "";
    private SearchListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSearchViewHolder((SearchViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchViewHolder(parent, viewType);
    }

    /**
     * Lists start empty, so getItemCount is 0 until setOriginalFiles runs.
     */
    public SearchAdapter(Context context, SearchListener listener) {
        this.context = context;
        this.listener = listener;
        this.displayedFiles = new ArrayList<>();
        this.sourceFiles = new ArrayList<>();
    }

    /**
     * Shares one list object as both the empty-query result and the current rows. It does not
     * notify, so it belongs before the adapter is attached, as SearchActivity calls it.
     */
    SearchAdapter setOriginalFiles(List<FileInfo> files) {
        this.originalFiles = files;
        this.displayedFiles = files;
        return this;
    }

    /**
     * Replaces the search pool only. Displayed rows stay until the next filter pass, and rows
     * bound from now on show names without a highlight.
     */
    SearchAdapter setSourceFiles(List<FileInfo> files) {
        this.sourceFiles = files;
        currentQuery = "";
        return this;
    }

    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(context).inflate(
                R.layout.item_list_search,
                parent, false
        );
        return new SearchViewHolder(listItem, listener);
    }

    public void bindSearchViewHolder(final SearchViewHolder holder, final int position) {
        populateItem(holder, position);
    }

    @SuppressLint("SetTextI18n")
    private void populateItem(SearchViewHolder holder, int position) {

        // fileName holds the full path. The audio, image and video checks run on it, while the
        // document, APK and fallback checks use the bare name.
        FileInfo fileInfo = displayedFiles.get(position);
        String fileName = fileInfo.getPath();
        Uri fileUri = FileUtils2.getFileUri(context, fileInfo.getPath());

        // A non-empty query is passed to highlightMatch with the name, e.g. query "pho" with name
        // "Photo.jpg".
        if (!currentQuery.toString().isEmpty()) {
            holder.titleView.setText(FileUtils2.highlightMatch(currentQuery.toString(), fileInfo.getName()));
        } else {
            holder.titleView.setText(fileInfo.getName());
        }
        holder.pathView.setText(fileInfo.getPath());
        // The order decides the icon: directories first, by flag or on disk, then audio, image,
        // video, document, APK, and finally an icon chosen by name.
        if (fileInfo.isDirectory || new File(fileInfo.getPath()).isDirectory()) {
            setFolderIcon(fileInfo, fileUri, holder);
        } else if (FileUtils2.isAudio(fileName)) {
            holder.thumbnail.setImageResource(R.drawable.file_mp3);
        } else if (FileUtils2.isImage(fileName)) {
            Uri uri = FileUtils2.getFileUri(context, fileName);
            FileUtils2.loadImageObject(context, uri, holder.thumbnail, R.drawable.file_jpg);
        } else if (FileUtils2.isVideo(fileName)) {
            // Without a URI the fixed video icon is set instead of loading a thumbnail.
            if (fileUri == null) {
                holder.thumbnail.setImageResource(R.drawable.file_mov);
            } else {
                FileUtils2.loadImageObject(context, fileUri, holder.thumbnail, R.drawable.file_mov);
            }
        } else if (FileUtils2.isDocument(fileInfo.getName())) {
            setFileIcon(fileName, holder.thumbnail);
        } else if (FileUtils2.isApk(fileInfo.getName())) {
            ImageUtils.loadApkIcon(context, fileInfo.getPath(), holder.thumbnail);
        } else {
            FileUtils2.loadImageRes(context, FileUtils2.getFileIconRes(fileInfo.getName()), holder.thumbnail);
        }
    }

    private void setFolderIcon(FileInfo fileInfo, Uri fileUri, SearchViewHolder holder) {
        holder.thumbnail.setImageResource(R.drawable.ic_folder);
    }

    /**
     * Compares the lower-cased path's ending in a fixed order. E.g. "Report.DOCX" ends with
     * ".docx" once lower-cased and gets the doc icon; any ending not listed gets the unknown icon.
     */
    private void setFileIcon(String filePath, ImageView imageView) {
        if (filePath.toLowerCase().endsWith(".txt")) {
            imageView.setImageResource(R.drawable.file_txt);
        } else if (filePath.toLowerCase().endsWith(".doc") || filePath.toLowerCase().endsWith(".docx")) {
            imageView.setImageResource(R.drawable.file_doc);
        } else if (filePath.toLowerCase().endsWith(".html")) {
            imageView.setImageResource(R.drawable.file_html);
        } else if (filePath.toLowerCase().endsWith(".pdf")) {
            imageView.setImageResource(R.drawable.file_pdf);
        } else if (filePath.toLowerCase().endsWith(".xls") || filePath.toLowerCase().endsWith(".xlsx")) {
            imageView.setImageResource(R.drawable.file_xls);
        } else if (filePath.toLowerCase().endsWith(".ppt") || filePath.toLowerCase().endsWith(".pptx")) {
            imageView.setImageResource(R.drawable.file_ppt);
        } else {
            imageView.setImageResource(R.drawable.file_unknown);
        }
    }

    @Override
    public int getItemCount() {
        return displayedFiles.size();
    }

    /**
     * Returns null instead of throwing for a position outside displayedFiles, such as -1 or an
     * index past a list that was just replaced.
     */
    public FileInfo getItem(int position) {
        try {
            return displayedFiles.get(position);
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public Filter getFilter() {
        return searchFilter;
    }

    private Filter searchFilter =
            new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    Logger.log("[charSequence] : " + charSequence);
                    FilterResults filterResults = new FilterResults();

                    List<FileInfo> list = new ArrayList<>();

                    if (!TextUtils.isEmpty(charSequence)) {

                        for (FileInfo fileInfo : sourceFiles) {
                            if (fileInfo.getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                list.add(fileInfo);
                            }
                        }

                        filterResults.count = list.size();
                        filterResults.values = list;
                    } else {
                        filterResults.count = originalFiles.size();
                        filterResults.values = originalFiles;
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A zero count maps to a fresh empty list, so an empty originalFiles also ends
                    // up as a new list rather than the shared one; otherwise the result list
                    // itself becomes displayedFiles.
                    if (results != null && results.count > 0) {
                        displayedFiles = (List<FileInfo>) results.values;
                    } else {
                        displayedFiles = new ArrayList<>();
                    }
                    // Stored before notifyDataSetChanged, so the rows it rebinds highlight the
                    // query that produced them.
                    currentQuery = constraint;
                    // The listener hears about the new list before the rows refresh.
                    listener.onResultsChanged(displayedFiles);
                    notifyDataSetChanged();
                }
            };

    static class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView pathView;
        ImageView thumbnail;
        TextView titleView;
        LinearLayout itemLayout;
        private SearchListener listener;

        SearchViewHolder(View itemView, SearchListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = itemView.findViewById(R.id.iv_thumbnail_search);
            titleView = itemView.findViewById(R.id.tv_title_search);
            pathView = itemView.findViewById(R.id.tv_path_search);
            itemLayout = itemView.findViewById(R.id.ll_item_search);
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while the row is being removed or rebound;
            // SearchActivity's getItem then yields null.
            listener.onItemClick(view, getAdapterPosition());
        }
    }
}
