/*
 * Process-wide startup: onCreate initializes MultiDex, the DBFlow database layer, Branch,
 * Bugfender logging and Crashlytics collection, then creates the notification channel before any
 * screen starts.
 */
package com.galralor.restaurantapp;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.galralor.restaurantapp.utils.NotificationUtils;
import com.galralor.restaurantapp.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.branch.referral.Branch;

public class BaseApplication extends MultiDexApplication
{
    public static Boolean isAlive = false;

    public BaseApplication()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        MultiDex.install(this);
        FlowManager.init(this);
        Branch.getAutoInstance(this);
        Utils.BugfenderInit(this);
        LogMng.addNewLog(this, "APP CREATED");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // On Android 8.0 and later notifications show only on a channel that already exists.
        NotificationUtils.INSTANCE.createNotificationChannel(this);
    }
}
