/*
 * Sets up the greenDAO database layer. It registers AnnouncementDao, creates or drops that DAO's
 * table, and hands out DaoSession objects built from the shared DAO configuration map. Its open
 * helpers pass SCHEMA_VERSION to SQLiteOpenHelper, which calls onCreate for a new database and
 * onUpgrade when the stored version is lower.
 */
package com.eltedex.rtpi.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this number sends existing databases through onUpgrade the next time they are
     * opened.
     */
    public static final int SCHEMA_VERSION = 3;
    private static Logger mLogger = LoggerManager.getLogger(DaoMaster.class);

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AnnouncementDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        AnnouncementDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because it leaves onUpgrade to subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            mLogger.i("Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all stored rows: the table is dropped and created again empty.
            mLogger.i("Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registering puts AnnouncementDao's configuration into daoConfigMap, where DaoSession
        // looks it up.
        registerDaoClass(AnnouncementDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Without an argument, the session caches entities in a session-wide identity scope.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
