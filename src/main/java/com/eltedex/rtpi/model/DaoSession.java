/*
 * Holds the DAOs for one session: it copies AnnouncementDao's configuration from the map DaoMaster
 * built, attaches an identity scope of the requested type, and registers the DAO for the
 * Announcement entity.
 */
package com.eltedex.rtpi.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final AnnouncementDao announcementDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

            // Cloned so each session gets its own identity scope and does not share one with other
            // sessions.
            DaoConfig daoConfig = daoConfigMap.get(AnnouncementDao.class).clone();
            daoConfig.initIdentityScope(type);
            announcementDao = new AnnouncementDao(daoConfig, this);

        registerDao(Announcement.class, announcementDao);
    }

    public AnnouncementDao getAnnouncementDao() {
        return announcementDao;
    }

}
