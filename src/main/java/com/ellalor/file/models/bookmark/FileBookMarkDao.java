/*
 * Maps FileBookMark objects to rows of FILE_BOOK_MARK and back for greenDAO. Columns follow one
 * fixed order, id, name, path, creation time, shared by the Properties ordinals, the CREATE TABLE
 * text, the 1-based statement bindings and the cursor offsets, so a change in one place needs the
 * same change in all. The key is the row id, written back into the entity after an insert.
 */
package com.ellalor.file.models.bookmark;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FILE_BOOK_MARK" (greenDAO 3.2.2).
 */
public class FileBookMarkDao extends AbstractDao<FileBookMark, Long> {

    public static final String TABLENAME = "FILE_BOOK_MARK";

    /**
     * Properties of entity FileBookMark, read by greenDAO's DaoConfig.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, and "_id" is the SQLite column name for it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PathFile = new Property(2, String.class, "pathFile", false, "PATH_FILE");
        public final static Property TimeMillisecondsCreate = new Property(3, Long.class, "timeMillisecondsCreate", false, "TIME_MILLISECONDS_CREATE");
    }

    public FileBookMarkDao(DaoConfig config) {
        super(config);
    }

    public FileBookMarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // An INTEGER PRIMARY KEY column is SQLite's row id, so inserting a row with no id bound
        // gets the next row id assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_BOOK_MARK\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"NAME\" TEXT," +
                "\"PATH_FILE\" TEXT," +
                "\"TIME_MILLISECONDS_CREATE\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_BOOK_MARK\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileBookMark entity) {
        // Bindings are cleared first because greenDAO may reuse the statement; a null field is
        // then left unbound, which stores NULL instead of the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String pathFile = entity.getPathFile();
        if (pathFile != null) {
            stmt.bindString(3, pathFile);
        }
        Long time = entity.getTimeMillisecondsCreate();
        if (time != null) {
            stmt.bindLong(4, time);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileBookMark entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Reads the key column at offset, where this entity's columns start in the cursor row.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected FileBookMark readEntity(Cursor cursor, int offset) {
        // Reads the four columns from offset to offset + 3 in the same order as the table, keeping
        // NULL as null.
        return new FileBookMark(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected void readEntity(Cursor cursor, FileBookMark entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPathFile(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimeMillisecondsCreate(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(FileBookMark entity, long rowId) {
        // Stores the row id SQLite returned, so the same object can be updated or deleted
        // afterwards by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FileBookMark entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(FileBookMark entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO update existing rows in place by key.
        return true;
    }
}
