/*
 * Child row for a recent file that shows a type-dependent thumbnail, the name, the size and one
 * detail line. bind fills the views from a FileInfo and wires both the row and its popup button to
 * the same listener. loadThumbnail picks the icon by checking file kinds in a fixed order and, for
 * images and videos, loads a preview from the file's Uri. setDocumentIcon narrows document files
 * down by extension.
 */
package com.ellalor.file.adapter.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellalor.file.filemanager.listener.OnFileInfoClickListener;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.ImageUtils;
import com.ellalor.file.util.MediaUtils;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;
import com.expandable.list.holder.ExpandableChildHolder;

public class RecentFileViewHolder extends ExpandableChildHolder {

    /**
     * Used for string lookups, Uri building and image loading.
     */
    private Context context;
    private ImageView thumbnail, popupButton;
    private TextView titleView, dateView, statusView, sizeView;
    private LinearLayout layout;

    private OnFileInfoClickListener listener;


    public RecentFileViewHolder(View itemView, OnFileInfoClickListener listener, Context context) {
        super(itemView);

        this.listener = listener;
        this.context = context;

        this.layout = (LinearLayout) itemView.findViewById(R.id.ll_child_recent);
        this.thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail_list);
        this.titleView = (TextView) itemView.findViewById(R.id.tv_title_List);
        this.dateView = (TextView) itemView.findViewById(R.id.tv_date_create_list);
        this.popupButton = (ImageView) itemView.findViewById(R.id.iv_popup_list_recent);

        this.sizeView = (TextView) itemView.findViewById(R.id.tv_file_sise);
        this.statusView = (TextView) itemView.findViewById(R.id.tv_file_status);


    }

    /**
     * Holders are reused for other items, so every branch sets both the date and the status
     * visibility rather than relying on the previous bind.
     */
    @SuppressLint("SetTextI18n")
    public void bind(final FileInfo item) {

        loadThumbnail(item.getPath(), thumbnail);

        // set data
        titleView.setText(item.getName());

        sizeView.setText(FileUtils2.formatSize(item.sizeFile));

        // The name decides whether the file looks like an APK, and the path must then also pass
        // the validity check; a file failing either check falls through to the audio and date
        // cases.
        if (FileUtils2.isApk(item.getName()) && FileUtils2.isValidApk(context, item.getPath())) {

            this.dateView.setVisibility(View.GONE);
            this.statusView.setVisibility(View.VISIBLE);
            this.statusView.setText(context.getString(R.string.status_app_installed));


        } else if (FileUtils2.isAudio(item.getPath())) {

            this.dateView.setVisibility(View.GONE);
            this.statusView.setVisibility(View.VISIBLE);

            statusView.setText(MediaUtils.formatDuration(context, item.getPath()));

        } else {
            // Default case: show the modification time and hide the status line.
            this.dateView.setVisibility(View.VISIBLE);
            this.dateView.setText(FileUtils2.formatDate(context, item.modifyTime));

            this.statusView.setVisibility(View.GONE);
        }


        // Setup Item Click
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row and the popup button send the same item, so the listener tells them
                // apart by the View it receives.
                listener.onFileInfoClick(v, item);
            }
        });

        // Setup Menu Click
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFileInfoClick(v, item);
            }
        });

    }


    private void loadThumbnail(String path, ImageView imageView) {

        Uri fileUri = FileUtils2.getFileUri(context, path);
        // Reset on each load because a recycled view may still hold CENTER_CROP from a previous
        // preview.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Audio is tested first, so a path that also counts as another kind gets the audio icon.
        if (FileUtils2.isAudio(path)) {
            imageView.setImageResource(R.drawable.file_mp3);

        } else if (FileUtils2.isImage(path)) {

            // A null Uri falls back to the static picture icon; otherwise the view switches to a
            // cropped fill and the loader is given file_jpg as well.
            if (fileUri == null) {
                imageView.setImageResource(R.drawable.file_jpg);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FileUtils2.loadImageUri(context, fileUri, imageView, R.drawable.file_jpg);
            }

        } else if (FileUtils2.isVideo(path)) {

            if (fileUri == null) {
                imageView.setImageResource(R.drawable.file_mov);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FileUtils2.loadImageUri(context, fileUri, imageView, R.drawable.file_mov);
            }


        } else if (FileUtils2.isApk(path)) {

            // APK icons come from the ImageUtils helper and keep the scale type set above.
            ImageUtils.loadApkIcon(context, path, imageView);

        } else if (FileUtils2.isZip(path)) {
            imageView.setImageResource(R.drawable.file_zip);

        } else if (FileUtils2.isDocument(path)) {

            setDocumentIcon(path, imageView);

        } else {

            imageView.setImageResource(R.drawable.file_unknown);

        }
    }


    private void setDocumentIcon(String path, ImageView imageView) {
        // Each test lowercases the path, so for example REPORT.PDF still gets the PDF icon, while
        // unlisted extensions get the unknown icon.
        if (path.toLowerCase().endsWith(".txt")) {
            imageView.setImageResource(R.drawable.file_txt);

        } else if (path.toLowerCase().endsWith(".doc") || path.toLowerCase().endsWith(".docx")) {
            imageView.setImageResource(R.drawable.file_doc);

        } else if (path.toLowerCase().endsWith(".html")) {
            imageView.setImageResource(R.drawable.file_html);

        } else if (path.toLowerCase().endsWith(".pdf")) {
            imageView.setImageResource(R.drawable.file_pdf);

        } else if (path.toLowerCase().endsWith(".xls") || path.toLowerCase().endsWith(".xlsx")) {
            imageView.setImageResource(R.drawable.file_xls);

        } else if (path.toLowerCase().endsWith(".ppt") || path.toLowerCase().endsWith(".pptx")) {
            imageView.setImageResource(R.drawable.file_ppt);

        } else {
            imageView.setImageResource(R.drawable.file_unknown);
        }
    }

}
