/*
 * Callback receiving the long-pressed view and its position in the list.
 */
package com.ellalor.file.filemanager.listener;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(View view, int position);
}
