/*
 * Callbacks a FileLoader fires around a full load and after each extra page.
 */
package com.ellalor.file.activities.browse;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

public interface LoaderListener {

    void onLoadStart();
    void onLoadEnd();
    void appendFiles(List<FileInfo> files);

}
