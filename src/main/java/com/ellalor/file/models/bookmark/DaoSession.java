/*
 * Session that owns one FileBookMarkDao, built from the config the DaoMaster registered.
 */
package com.ellalor.file.models.bookmark;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding the bookmark DAO (greenDAO 3.2.2).
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig fileBookMarkDaoConfig;
    private final FileBookMarkDao fileBookMarkDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The shared config is cloned so this session's identity scope, the cache of loaded
        // entities, is its own and not shared with other sessions.
        fileBookMarkDaoConfig = daoConfigMap.get(FileBookMarkDao.class).clone();
        fileBookMarkDaoConfig.initIdentityScope(type);
        fileBookMarkDao = new FileBookMarkDao(fileBookMarkDaoConfig, this);
        // Registering by entity class lets the session's generic entity calls find this DAO.
        registerDao(FileBookMark.class, fileBookMarkDao);
    }

    public FileBookMarkDao getFileBookMarkDao() {
        return fileBookMarkDao;
    }
}
