/*
 * Gives one session its own DownInfoDao. The master's config is cloned so this session's identity
 * scope stays apart from other sessions', and the DAO is registered under DownInfo so the
 * session's entity-level calls reach it.
 */
package com.greendao.gen;

import com.quamevio.dair.dao.DownInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding the DAOs, in the form greenDAO 3.2.2's generator gives (the build runs no
 * generator).
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig downInfoDaoConfig;

    private final DownInfoDao downInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // This throws NullPointerException if DaoMaster did not register DownInfoDao.
        downInfoDaoConfig = daoConfigMap.get(DownInfoDao.class).clone();
        downInfoDaoConfig.initIdentityScope(type);

        downInfoDao = new DownInfoDao(downInfoDaoConfig, this);

        registerDao(DownInfo.class, downInfoDao);
    }

    public DownInfoDao getDownInfoDao() {
        return downInfoDao;
    }

}
