/*
 * Marks a loader that can fetch further pages for FileLoader.loadMore.
 */
package com.ellalor.file.activities.browse;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

public interface Paginated {
    List<FileInfo> loadNextPage();
}
