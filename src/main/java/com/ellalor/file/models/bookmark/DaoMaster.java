/*
 * Binds the bookmark database to greenDAO: the constructor registers the one DAO class, sessions
 * are built from that registration, and the open helper creates or rebuilds the single
 * FILE_BOOK_MARK table.
 */
package com.ellalor.file.models.bookmark;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the bookmark schema (greenDAO 3.2.2): creates the table and sessions.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Raising this makes an existing database run onUpgrade, which drops the table and so loses
     * every stored bookmark.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        FileBookMarkDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        FileBookMarkDao.dropTable(db, ifExists);
    }

    /**
     * Registration fills daoConfigMap, which DaoSession reads when it builds its DAO; a class not
     * registered here has no config in that map.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(FileBookMarkDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open; on a schema change drops and recreates them.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // IF EXISTS keeps the drop from failing when the table is absent; onCreate then makes
            // an empty table.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
