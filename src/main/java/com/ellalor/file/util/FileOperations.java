/*
 * Names seven file operation kinds as constants of a nested enum.
 */
package com.ellalor.file.util;

public interface FileOperations {

    enum Operation {
        COPY, DELETE, RENAME, ZIP, EXTRACT,
        CREATE_FOLDER, CREATE_FILE
    }
}
