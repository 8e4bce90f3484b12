/*
 * Actions a host provides for the path bar and navigation, such as opening a breadcrumb, going
 * back, refreshing or going home.
 */
package com.ellalor.file.activities.browse;

import com.ellalor.file.models.actionfile.FileInfo;

public interface PathListener {
     void onPathChanged();
     FileContentFragmentFactory openPathItem(FileInfo pathItem);
     boolean onBackPressed();
     void refresh();
     void goHome();
}
