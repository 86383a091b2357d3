/*
 * Gives static access to the announcement DAO of the application's session, for inserting,
 * replacing, loading and deleting announcements. init must run first, with a context whose
 * application is a DaoApplication. Every other method reads the stored application, and the cast
 * fails for any other application type.
 */
package com.eltedex.rtpi.tools;

import android.content.Context;

import com.eltedex.rtpi.DaoApplication;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.AnnouncementDao;

import java.util.List;

public class DaoUtil {
    private static DaoApplication mApplication;

    public static void init(Context applicationContext) {
        mApplication = (DaoApplication) applicationContext.getApplicationContext();
    }

    public static void insertOrUpdate(Announcement announcement) {
        getAnnouncementDao().insertOrReplace(announcement);
    }

    public static List<Announcement> getAnnouncements() {
        return getAnnouncementDao().loadAll();
    }

    public static AnnouncementDao getAnnouncementDao() {
        return mApplication.getDaoSession().getAnnouncementDao();
    }

    public static void remove(Announcement item) {
        getAnnouncementDao().delete(item);
    }
}
