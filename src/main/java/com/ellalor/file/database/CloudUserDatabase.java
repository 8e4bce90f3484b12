/*
 * Stores cloud account records in one SQLite table and answers lookups on them. Each method takes
 * the static lock, opens the database, runs one statement and closes it again, so no connection
 * stays open between calls. addAccount first asks hasAccount and inserts only when no row has the
 * same type and account; getAccounts reads every row back in column order.
 */
package com.ellalor.file.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellalor.file.models.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class CloudUserDatabase extends SQLiteOpenHelper {
    /**
     * Static, so all instances share it and their guarded calls run one at a time.
     */
    private static final Object lock = new Object();
    public static final String TABLE = "cloud_user";
    /**
     * Field Keys
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_ACCOUNT_TYPE = "account_type";
    public static final String FIELD_ACCOUNT_NAME = "account_name";
    public static final String FIELD_ACCOUNT_ACCOUNT = "account_account";

    public CloudUserDatabase(Context context) {
        // Version 3; raising this number runs onUpgrade.
        super(context, "cloud_user.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String SQL_USER_CREATE = " CREATE TABLE " + TABLE +
                "( " + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + FIELD_ACCOUNT_TYPE + " TEXT, " + FIELD_ACCOUNT_NAME + " TEXT, " + FIELD_ACCOUNT_ACCOUNT + " TEXT )";
        db.execSQL(SQL_USER_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        sql = "DROP TABLE IF EXISTS '" + TABLE + "'";
        db.execSQL(sql);
        onCreate(db);
    }

    public void addAccount(UserAccount user) {
        // Duplicates are judged by type and account only; a new name for an existing pair is not
        // stored.
        if (!hasAccount(user.type, user.account)) {
            synchronized (lock) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_ACCOUNT_TYPE, user.type);
                values.put(FIELD_ACCOUNT_NAME, user.name);
                values.put(FIELD_ACCOUNT_ACCOUNT, user.account);
                db.insert(TABLE, null, values);
                db.close();
            }
        }
    }


    /**
     * Returns true if any row matches both values, and false if none does or the query throws.
     */
    public boolean hasAccount(String accountType, String account) {
        synchronized (lock) {
            StringBuilder query = new StringBuilder(" SELECT * FROM ").append(TABLE).append(" WHERE ");
            query.append(FIELD_ACCOUNT_TYPE).append("=?");
            query.append(" AND ");
            query.append(FIELD_ACCOUNT_ACCOUNT).append("=?");
            query.append(";");
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query.toString(), new String[]{accountType, account});
                if (cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
    }

    /**
     * Same as hasAccount, but matches on type alone.
     */
    public boolean hasAccountType(String accountType) {
        synchronized (lock) {
            StringBuilder query = new StringBuilder(" SELECT * FROM ").append(TABLE).append(" WHERE ");
            query.append(FIELD_ACCOUNT_TYPE).append("=?");
            query.append(";");
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query.toString(), new String[]{accountType});
                if (cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
    }


    /**
     * Reads columns by position in onCreate's order: _id, type, name, account. An empty table
     * gives an empty list.
     */
    public List<UserAccount> getAccounts() {
        List<UserAccount> userList = new ArrayList<>();
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            String query = " SELECT * FROM " + TABLE;
            Cursor cursor = db.rawQuery(query, null);
            try {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        UserAccount user = new UserAccount();
                        // _id is read as text and parsed back to an int.
                        user.id = Integer.parseInt(cursor.getString(0));
                        user.type = cursor.getString(1);
                        user.name = cursor.getString(2);
                        user.account = cursor.getString(3);
                        // Adding account to list
                        userList.add(user);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
                db.close();
            }
            return userList;
        }
    }

    /**
     * Deletes by _id only; a null user is ignored, and an id with no row deletes nothing.
     */
    public void deleteAccount(UserAccount user) {
        if (user != null) {
            synchronized (lock) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete(TABLE, FIELD_ID + "= ?", new String[]{String.valueOf(user.id)});
                db.close();
            }
        }


    }
}
