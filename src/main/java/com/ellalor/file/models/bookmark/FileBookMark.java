/*
 * Plain entity for one bookmark row, with boxed fields so any column can hold NULL.
 */
package com.ellalor.file.models.bookmark;

/**
 * A bookmarked (favourite) file, one row of the greenDAO table FILE_BOOK_MARK.
 */
public class FileBookMark {

    /**
     * null until the row is inserted: the DAO then writes the new row id back here, and hasKey
     * tests this field.
     */
    private Long id;
    private String name;
    private String pathFile;
    /**
     * Creation time in milliseconds, stored in the TIME_MILLISECONDS_CREATE column; null is stored
     * as SQL NULL.
     */
    private Long timeMillisecondsCreate;

    public FileBookMark() {
    }

    public FileBookMark(Long id, String name, String pathFile, Long timeMillisecondsCreate) {
        this.id = id;
        this.name = name;
        this.pathFile = pathFile;
        this.timeMillisecondsCreate = timeMillisecondsCreate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    public Long getTimeMillisecondsCreate() {
        return timeMillisecondsCreate;
    }

    public void setTimeMillisecondsCreate(Long timeMillisecondsCreate) {
        this.timeMillisecondsCreate = timeMillisecondsCreate;
    }
}
