/*
 * Adds a list refresh call to the file-browser view contract.
 */
package com.ellalor.file.activities.main;

public interface ExtendedFileBrowserView extends FileBrowserView {

    void refreshList();

}
