/*
 * Application subclass that at process start stores the application context in a static field,
 * initialises DaoUtil, opens the writable "rtpi-db" SQLite database through DaoMaster's helper
 * into a shared DaoSession, then initiates Storage.
 */
package com.eltedex.rtpi;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eltedex.rtpi.model.DaoMaster;
import com.eltedex.rtpi.model.DaoSession;
import com.eltedex.rtpi.tools.DaoUtil;
import com.eltedex.rtpi.tools.Storage;

public class DaoApplication extends Application {

    public DaoSession daoSession;

    private static Context sContext;

    public static Context getAppContext() {
        return DaoApplication.sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so code run by the later setup steps can already call getAppContext.
        sContext = getApplicationContext();
        DaoUtil.init(this);
        setupDatabase();
        Storage.initiate();
    }

    private void setupDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
                "rtpi-db", null);
        // Opens or creates the database on the calling thread at startup; the session then serves
        // all callers of getDaoSession.
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
