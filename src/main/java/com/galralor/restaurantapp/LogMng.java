/*
 * Sends each log line, prefixed "F - " when BaseActivity.mIsStarted is set and "B - " otherwise,
 * to Bugfender tagged with the restaurant id and to Crashlytics. It also goes to LogEntries, but
 * only while that preference is on. The LogEntries logger is created lazily on the first call and
 * kept in a static field. Any exception from the logging calls is swallowed.
 */
package com.galralor.restaurantapp;

import android.content.Context;

import com.bugfender.sdk.Bugfender;
import com.galralor.restaurantapp.data.local.AppDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.logentries.logger.AndroidLogger;

import java.io.IOException;

public class LogMng
{
    private static AndroidLogger mALogger = null;

    public static void addNewLog(Context context, String message) {
        context = context.getApplicationContext();
        int restaurantId = LoginPreferenceUtils.Companion.instance(context).getRestaurantId();

        String str = (BaseActivity.mIsStarted ? "F - " : "B - ") + message;

        // If creation throws IOException the field stays null, and creation is tried again on the
        // next call.
        if (mALogger == null) {
            try {
                mALogger = AndroidLogger.createInstance(context, false, true, false, null, 0, "LOGENTRIES_TOKEN_PLACEHOLDER", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // log into bugfender and crashlytics
        try {
            Bugfender.d(Integer.toString(restaurantId), str);
            addCrashLog(str);

            // log into LogEntries only if enabled
            if (AppDataPreferenceUtils.Companion.instance(context).getLogEntriesLogging()) {
                mALogger.log("restId: " + restaurantId + ", " + str);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Adds the message to the Crashlytics log without any prefix.
     */
    public static void addCrashLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
