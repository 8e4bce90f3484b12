/*
 * Keeps bookmarked files in a greenDAO database named "book_mark_db". The constructor opens a
 * writable database and gets the bookmark DAO from a new session; close() releases the database.
 * Lookups such as isBookmarked and getIdByPath load every bookmark through queryAll() and compare
 * paths without regard to case. removeAll deletes by id and uses the path lookup when an item
 * carries no id.
 */
package com.ellalor.file.activities.main.favorites;

import android.content.Context;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.bookmark.DaoMaster;
import com.ellalor.file.models.bookmark.DaoSession;
import com.ellalor.file.models.bookmark.FileBookMark;
import com.ellalor.file.models.bookmark.FileBookMarkDao;
import com.ellalor.file.v2.R;
import com.common.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

public class FavoriteHelper {

    private Context context;
    private DaoSession session;
    private FileBookMarkDao bookmarkDao;
    private Database writableDb;
    private static String dbName = "book_mark_db";

    /**
     * If opening the database throws, the trace is printed and session, bookmarkDao and writableDb
     * stay null.
     */
    public FavoriteHelper(Context context) {
        this.context = context;
        try {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this.context, dbName);
            writableDb = helper.getWritableDb();
            DaoMaster daoMaster = new DaoMaster(writableDb);
            session = daoMaster.newSession();
            bookmarkDao = session.getFileBookMarkDao();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void close(){
        if(writableDb != null){
            writableDb.close();
        }
    }

    /**
     * Copies only the name and path; the id is left unset so insert assigns a new one.
     */
    private FileBookMark toBookmark(FileInfo fileInfo){
        FileBookMark fileBookMark = new FileBookMark();
        fileBookMark.setName(fileInfo.getName());
        fileBookMark.setPathFile(fileInfo.getPath());
        return fileBookMark;
    }

    /**
     * Confirms the save with a toast only if the insert succeeds; a failed insert prints its trace
     * and shows no toast.
     */
    public void add(FileInfo fileInfo){
        try {
            FileBookMark fileBookMark = toBookmark(fileInfo);
            bookmarkDao.insert(fileBookMark);
            ToastHelper.showToast(context, context.getString(R.string.msg_save_favorites));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Runs in time linear in the number of bookmarks, because it loads all of them and stops at
     * the first path that matches regardless of case.
     */
    public boolean isBookmarked(String path){
        boolean check = false;
        List<FileBookMark> fileBookMarks = queryAll().list();
        for (int i =0;i<fileBookMarks.size();i++){
            if(fileBookMarks.get(i).getPathFile().equalsIgnoreCase(path)){
                check = true;
                break;
            }
        }
        return check;
    }

    /**
     * Overwrites the row keyed by idFileMark with the item's current name and path, and resets the
     * creation time to now.
     */
    public void update(FileInfo fileInfo){
        FileBookMark fileBookMark = new FileBookMark();
        fileBookMark.setName(fileInfo.getName());
        fileBookMark.setId(fileInfo.idFileMark);
        fileBookMark.setPathFile(fileInfo.getPath());
        fileBookMark.setTimeMillisecondsCreate(System.currentTimeMillis());
        bookmarkDao.update(fileBookMark);
    }

    /**
     * Deletes all the gathered ids in one transaction. An item with no id and no matching path
     * adds -1 to the list.
     */
    public void removeAll(List<FileInfo> files){
        List<Long> ids = new ArrayList<>();
        for (FileInfo fileInfo : files){
            // Items without a known bookmark id are looked up by path
            if(fileInfo.idFileMark != -1){
                ids.add(fileInfo.idFileMark);
            }else {
                ids.add(getIdByPath(fileInfo.getPath()));
            }
        }
        bookmarkDao.deleteByKeyInTx(ids);
    }

    /**
     * Orders by ascending id, which is the order in which bookmarks were inserted.
     */
    public Query<FileBookMark> queryAll(){
        return bookmarkDao.queryBuilder().orderAsc(FileBookMarkDao.Properties.Id).build();
    }

    /**
     * Counts only bookmarks whose path still exists on disk. For example, three bookmarks with one
     * deleted file give 2.
     */
    public int countExisting(){
        List<FileBookMark> bookMarks = bookmarkDao.queryBuilder().orderAsc(FileBookMarkDao.Properties.Id).build().list();
        int count = 0;
        for (int i = 0;i < bookMarks.size();i++){
            if(new File(bookMarks.get(i).getPathFile()).exists()){
                count++;
            }
        }
        return count;
    }

    // Returns -1 when no bookmark matches the path
    public long getIdByPath(String path){
        List<FileBookMark> files = queryAll().list();
        for (int i=0;i<files.size();i++){
            if(path.equalsIgnoreCase(files.get(i).getPathFile()))
                return files.get(i).getId();
        }
        return -1;
    }
}
