package com.eltedex.rtpi.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.tools.Storage;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;

import java.io.IOException;

/**
 * GCM registration. The id is stored under Storage.GCM_ID together with the app version it was
 * made for; a new app version registers again.
 */
public class GcmHelper {
    private static Logger mLogger = LoggerManager.getLogger(GcmHelper.class);

    /**
     * Must be called on the main thread; postRegister runs there, with true once an id is stored
     * and false when registration failed.
     */
    public static void tryRegisterInBackground(Activity activity, final Storage storage,
                                               final PostRegisterRunnable postRegister) {
        final int appVersion = getAppVersion(activity);
        if (storage.getString(Storage.GCM_ID).length() > 0 && storage.getInt(Storage.APP_VERSION) == appVersion) {
            postRegister.run(true);
            return;
        }

        final Context context = activity.getApplicationContext();
        final String senderId = activity.getString(R.string.gcm_sender_project_id);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(senderId);
                } catch (IOException e) {
                    mLogger.e("GCM registration failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId == null) {
                    postRegister.run(false);
                    return;
                }
                mLogger.d("GCM registration id: " + registrationId);
                storage.putString(Storage.GCM_ID, registrationId);
                storage.putInt(Storage.APP_VERSION, appVersion);
                postRegister.run(true);
            }
        }.execute();
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException(e);
        }
    }
}
