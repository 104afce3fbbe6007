/*
 * Collects the static helpers the restaurant app shares: API and socket addresses, connectivity
 * and app-state notifications, time, price and order-ticket formatting, device-info JSON, and the
 * life cycle of the message-socket service. Most state is not kept here but read from and written
 * to preference singletons obtained with a Context, chiefly the login token, the app id, the time
 * until the restaurant opens and several timestamps. An empty login token means logged out and
 * stops most flows. The socket flow runs getAppIdAndStartSocketService, then
 * fetchAppInstallationId, then setSocketServiceAlarms, and doLogout tears the same pieces down in
 * reverse.
 */
package com.galralor.restaurantapp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.galralor.restaurantapp.ConnectivityActivity;
import com.galralor.restaurantapp.LocalDatabaseManager;
import com.galralor.restaurantapp.LogMng;
import com.galralor.restaurantapp.LoginActivity;
import com.galralor.restaurantapp.MainActivity;
import com.galralor.restaurantapp.OrderState;
import com.galralor.restaurantapp.R;
import com.galralor.restaurantapp.RequestMethod;
import com.galralor.restaurantapp.ResourceMng;
import com.galralor.restaurantapp.RestClient;
import com.galralor.restaurantapp.RestTask;
import com.galralor.restaurantapp.ResumingServiceManager;
import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.InstallationApiHandler;
import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.data.api.RestaurantApiHandler;
import com.galralor.restaurantapp.data.api.model.OrdersResponse;
import com.galralor.restaurantapp.data.local.AppDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.ConnectivityPreferenceUtils;
import com.galralor.restaurantapp.data.local.DeviceDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.data.local.MyAccountPreferenceUtils;
import com.galralor.restaurantapp.data.local.PollHeartbeatsPreferenceUtils;
import com.galralor.restaurantapp.models.OptionDB;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.models.OrderItemDB;
import com.galralor.restaurantapp.models.Tax;
import com.galralor.restaurantapp.models.TaxList;
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.google.gson.Gson;

import io.reactivex.Flowable;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and constants, so every method takes the Context it needs to reach
 * preferences, resources or system services.
 */
public final class Utils {

  /**
   * The testing flag in the login preferences selects the test or production base path, and
   * callers append an endpoint to it, as doLogout does with "auth_token".
   */
  public static String getApiRadix(Context ctx) {
    if (LoginPreferenceUtils.Companion.instance(ctx).isTestingVersion()) {
      return ctx.getResources().getString(R.string.base_path_api_test);
    } else {
      return ctx.getResources().getString(R.string.base_path_api);
    }
  }

  /**
   * Builds base?token=<login token>&id=<app id> from the base path for the current mode; the
   * values are appended as stored, so a logged-out device gets an empty token and whatever id
   * getAppId returns.
   */
  public static String getSocketUrl(Context ctx) {
    if (LoginPreferenceUtils.Companion.instance(ctx).isTestingVersion()) {
      return ctx.getResources().getString(R.string.base_path_wsrpc_test)+"?token=" +
              Utils.getLoginToken(ctx)+ "&id=" + Utils.getAppId(ctx);
    } else {
      return ctx.getResources().getString(R.string.base_path_wsrpc)+"?token=" +
              Utils.getLoginToken(ctx)+ "&id=" + Utils.getAppId(ctx);
    }

  }

  /**
   * Only acts when the screen is off: it first launches MainActivity without expiring the session,
   * then turns the display on and keeps the CPU awake so the user sees the app.
   */
  public static void flashScreen(Context context)
  {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (!pm.isScreenOn()) {
          startMainApp(context, false);
          // ACQUIRE_CAUSES_WAKEUP is what actually turns the display on, and ON_AFTER_RELEASE
          // keeps it lit for a while after the lock ends.
          PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FlashScreenWakupLock");
          // The timed acquire releases itself after 10 000 ms, which is why neither lock is ever
          // released explicitly.
          wakeLock.acquire(10000);
          PowerManager.WakeLock wakeLockCPU = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashScreenCPUWakeLock");
          wakeLockCPU.acquire(10000);
      }
  }

  /**
   * Brings MainActivity to the front for a logged-in user and tells listeners through a broadcast;
   * when tokenExpired is true the session is also wiped.
   */
  public static void startMainApp(Context context, boolean tokenExpired) {
      /* Start the next activity */

    if (!Utils.getLoginToken(context).contentEquals("")) {
      Intent mainIntent = new Intent();
      // The auto-logout flag is saved before the token is cleared, so whatever reads it later can
      // tell an expired session from a manual logout.
      ConnectivityPreferenceUtils.Companion.instance(context).saveAutoLogout(tokenExpired);

      if (tokenExpired) {
        Utils.setLoginToken(context, "");
      }

      // FLAG_ACTIVITY_NEW_TASK is needed because this may run from a service or receiver context,
      // which Android does not let start an activity without it.
      mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mainIntent.setClass(context, MainActivity.class);

      context.startActivity(mainIntent);

      // The LOGOUT action is broadcast on every launch made here, including when tokenExpired is
      // false.
      Intent intent = new Intent();
      intent.setAction("com.galralor.restaurantApp.LOGOUT");
      context.sendBroadcast(intent);
    }

  }

  /**
   * Both thresholds are 50 000 ms, and the socket check interval below is 60 000 ms.
   */
  public static final int OFFLINE_THRESHHOLD = 50*1000; // we consider offline if we couldn't reach hb
  public static final int WIFI_RECONNECT_THRESHHOLD = 50*1000; // after this period no success -> force wifi on
  public static final int SOCKET_INNER_TIMER_CHECK_THRESHHOLOD = 1000 * 60;


  /**
   * Returns null when there is no active network, which is why both isConnected helpers check for
   * null before reading type or state.
   */
  public static NetworkInfo getNetworkInfo(Context context){
      ConnectivityManager cm =
              (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

      return cm.getActiveNetworkInfo();
  }

  public static boolean isConnectedWifi(Context context){
      NetworkInfo info = getNetworkInfo(context);
      return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
  }

  public static boolean isConnectedMobile(Context context){
    NetworkInfo info = getNetworkInfo(context);
    return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
  }

  /**
   * Reads the mobile-data switch through a method that is not part of the public
   * ConnectivityManager API, by reflection.
   */
  public static boolean isMobileEnabled(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    boolean mobileDataEnabled = false; // Assume disabled
    try {
        // getDeclaredMethod only finds the method if it is declared on the manager's runtime class
        // itself; otherwise the lookup throws and the result stays false.
        Class cmClass = Class.forName(cm.getClass().getName());
        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
        method.setAccessible(true); // Make the method callable
        // get the setting for "mobile data"
        mobileDataEnabled = (Boolean)method.invoke(cm);
    } catch (Exception e) {
      // Some problem accessible private API
    }
    // Any failure (missing method, denied access, a null result on unboxing) is swallowed, so
    // callers get false rather than an exception.
    return mobileDataEnabled;
  }

  public static boolean isWifiEnabled(Context context) {
    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    return wifiManager.isWifiEnabled();
  }

  /**
   * The four display methods share one title and differ in message, icon and the activity the
   * notification opens; here the closed state opens ConnectivityActivity.
   */
  public static void displayClosedNotification(Context ctx) {
    NotificationUtils.INSTANCE.showGeneralNotification(
      ctx,
      ResourceMng.getInstance(ctx).getString(R.string.notification_status_title,"notification_status_title"),
            ResourceMng.getInstance(ctx).getString(R.string.notification_status_closed, "notification_status_closed"), new Intent(ctx, ConnectivityActivity.class), R.mipmap.connectivity_open_hours);
  }

  public static void displayLogoutNotification(Context ctx) {
    NotificationUtils.INSTANCE.showGeneralNotification(
            ctx,
            ResourceMng.getInstance(ctx).getString(R.string.notification_status_title,"notification_status_title"),
            ResourceMng.getInstance(ctx).getString(R.string.notification_status_logout, "notification_status_logout"), new Intent(ctx, LoginActivity.class), R.mipmap.connectivity_no);
  }

  /**
   * Broadcasts CONNECTIVITY_CHANGE with from_heartbeat=true before showing the notification; the
   * offline variant sends the same action with false, so one receiver can handle both.
   */
  public static void displayOnlineNotification(Context ctx){

    Intent intent = new Intent();
    intent.setAction("com.galralor.restaurantApp.CONNECTIVITY_CHANGE");
    intent.putExtra("from_heartbeat", true);
    ctx.sendBroadcast(intent);

    NotificationUtils.INSTANCE.showGeneralNotification(
      ctx,
      ResourceMng.getInstance(ctx).getString(R.string.notification_status_title,"notification_status_title"),
            ResourceMng.getInstance(ctx).getString(R.string.notification_status_ready, "notification_status_ready"), new Intent(ctx, ConnectivityActivity.class), R.mipmap.connectivity_yes);
  }

  public static void displayOfflineNotification(Context ctx) {
    Intent intent = new Intent();
    intent.setAction("com.galralor.restaurantApp.CONNECTIVITY_CHANGE");
    intent.putExtra("from_heartbeat", false);
    ctx.sendBroadcast(intent);

    NotificationUtils.INSTANCE.showGeneralNotification(
      ctx,
      ResourceMng.getInstance(ctx).getString(R.string.notification_status_title,"notification_status_title"),
            ResourceMng.getInstance(ctx).getString(R.string.notification_status_offline, "notification_status_offline"), new Intent(ctx, ConnectivityActivity.class), R.mipmap.connectivity_no);
  }

  /**
   * Stores the current time before showing the alert, so the 20-minute gap check in
   * refreshAppStatus counts from this moment.
   */
  public static void displayExtraConnectivityNotification(Context ctx) {
    setLastExtraConnNotificationNow(ctx);
    NotificationUtils.INSTANCE.showConnectivityExtraNotification(ctx);
  }

  /**
   * Derives one AppState from the login token, the stored time-to-open and the socket flag, shows
   * the matching status notification, asks the UI to refresh, and may raise a loud extra alert
   * after a long heartbeat gap.
   */
  public static void refreshAppStatus(Context context) {
    String loginToken = Utils.getLoginToken(context);
    long timeToOpen = ConnectivityPreferenceUtils.Companion.instance(context).getTimeToOpen();

    AppState appState;
    // A positive time-to-open means the restaurant is closed, which wins over the socket state; an
    // empty token still reports logout in either branch.
    if (timeToOpen > 0) {
      if (loginToken.contentEquals("")) {
        appState = AppState.APP_LOGOUT;
      }
      else {
        appState = AppState.APP_RESTAURANT_CLOSED;
      }
    }
    else
    {
      if (loginToken.contentEquals("")) {
        appState = AppState.APP_LOGOUT;
      } else {
        // Reads the static connection flag kept by ServiceMessageSocket; this method does not
        // check the network itself.
        if (ServiceMessageSocket.mSocketConnected)
          appState = AppState.APP_CONNECTED;
        else
          appState = AppState.APP_OFFLINE;
      }
    }

    switch (appState) {
      case APP_LOGOUT:
        displayLogoutNotification(context);
        break;
      case APP_CONNECTED:
        // Clears any extra connectivity alert before showing the online status, so a recovered
        // connection drops the warning.
        NotificationUtils.INSTANCE.cancelConnectivityNotification(context);
        displayOnlineNotification(context);
        break;
      case APP_RESTAURANT_CLOSED:
        displayClosedNotification(context);
        break;
      case APP_OFFLINE:
        displayOfflineNotification(context);
        break;
    }

    // Sent for every state, so screens showing connectivity can redraw after any change.
    Intent intent = new Intent();
    intent.setAction("com.galralor.restaurantApp.CONNECTIVITY_STATUS_UPDATE_UI");
    context.sendBroadcast(intent);

    // extra wait for connection

    if (!loginToken.contentEquals("")) {
      if (timeToOpen <= 0) {

        long now = new Date().getTime();
        long lastExtraNotificationTime = getLastExtraConnNotification(context);
        long lastSuccessHb =  getLastSuccessHeartbeat(context);

        long diffNotification = now - lastExtraNotificationTime;
        long diffHb = now - lastSuccessHb;

        // Fires when the last successful heartbeat is over 600 000 ms (10 min) old and the last
        // extra alert over 1 200 000 ms (20 min) old; a 12-minute gap with the last alert 25
        // minutes ago fires, while the same gap with the alert 15 minutes ago does not.
        if (diffHb > 1000*60*10 && diffNotification > 1000*60*20) {
          displayExtraConnectivityNotification(context);
          final AudioManager audioManager =
                  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
          // The music stream is raised to index 20 except during a call, so the alarm does not
          // change the volume in the middle of a phone conversation.
          if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
          }

          // A new SoundPool is made for each alert; load() returns at once, so playback waits for
          // the load-complete callback.
          SoundPool sndPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

          final int soundID = sndPool.load(context, R.raw.fail_sound, 1);
          final float actualVolume =  (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

          sndPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

              // The volume is rechecked at play time: during a call the sound plays at 0.2,
              // otherwise at the music-stream index read just after loading.
              if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                soundPool.play(soundID, (float)0.2, (float)0.2, 1, 0, 1.0f);
              } else {

                soundPool.play(soundID, actualVolume, actualVolume, 1, 0, 1.0f);
              }

              // The pool is released 2000 ms after play starts, so each alert does not leave its
              // SoundPool allocated.
              Timer timer = new Timer();
              timer.schedule(new TimerTask() {

                @Override
                public void run() {
                  soundPool.release();
                }
              }, 2000);

            }
          });

        }
      }
    }
  }

  /**
   * Kept as int: DAY_MILLIS is 86 400 000, well within int range, and divisions against a long
   * diff are done in long arithmetic.
   */
  public static final int SECOND_MILLIS = 1000;
  public static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
  public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
  public static final int DAY_MILLIS = 24 * HOUR_MILLIS;

  /**
   * Turns a past timestamp into a coarse localized text such as "5 minutes" or "2 hours", using
   * the unit strings from ResourceMng.
   */
  public static String getTimeAgo(Context ctx, long timestamp) {
    long time = timestamp;
    long now = new Date().getTime();

    // Timestamps in the future, zero or negative return null, so callers must handle a missing
    // text.
    if (time > now || time <= 0) {
      return null;
    }

    long diff = now - time;
    String strAgo = "";
    // Both the under-one-minute and under-two-minutes cases give "1 minute", so anything under 120
    // 000 ms reads as one minute.
    if (diff < 60 * SECOND_MILLIS) {
      strAgo = "1 "+ResourceMng.getInstance(ctx).getString(R.string.units_minute, "units_minute");
    } else if (diff < 2 * MINUTE_MILLIS) {
      strAgo = "1 "+ResourceMng.getInstance(ctx).getString(R.string.units_minute, "units_minute");
    } else if (diff < 50 * MINUTE_MILLIS) {
      // Integer division truncates: 7.9 minutes gives "7", and from 50 up to 90 minutes the text
      // is rounded to one hour.
      strAgo = String.valueOf(diff / MINUTE_MILLIS)+" "+ResourceMng.getInstance(ctx).getString(R.string.units_minutes,"units_minutes");
    } else if (diff < 90 * MINUTE_MILLIS) {
      strAgo = "1 "+ResourceMng.getInstance(ctx).getString(R.string.units_hour,"units_hour");
    } else if (diff < 24 * HOUR_MILLIS) {
      // From 90 minutes up to 24 hours, whole hours are truncated, so 2.5 hours gives "2"; 24 to
      // 48 hours gives "1 day", beyond that whole days.
      strAgo = String.valueOf(diff / HOUR_MILLIS)+" "+ResourceMng.getInstance(ctx).getString(R.string.units_hours, "units_hours");
    } else if (diff < 48 * HOUR_MILLIS) {
      strAgo = "1 "+ResourceMng.getInstance(ctx).getString(R.string.units_day, "units_day");
    } else {
      strAgo = String.valueOf(diff / DAY_MILLIS)+" "+ResourceMng.getInstance(ctx).getString(R.string.units_days, "units_days");
    }

    return strAgo;
  }

  /**
   * Formats a countdown as [Nd ][H:]M:SS; 3 725 000 ms gives "1:02:05", 65 000 ms gives "1:05",
   * and 90 061 000 ms gives "1d 1:01:01".
   */
  public static String getTimeLeft(long diffInMilliseconds) {
    // Sub-second remainders are dropped by the integer division, so 999 ms shows as "0:00".
    long diffInSeconds = diffInMilliseconds / 1000;

    long[] diff = new long[4];
    diff[0] = (diffInSeconds / (24 * 3600)); // sec to days
    diff[1] = (diffInSeconds % (24 * 3600)) / 3600; // sec to hours
    diff[2] = (diffInSeconds % 3600) / 60;        // sec to minutes
    diff[3] = (diffInSeconds % 60);

    String timeStr = "";
    if (diff[0] > 0) {
      timeStr += ""+ diff[0] + "d ";
    }

    if (diff[1] > 0) {
      timeStr += ""+ diff[1] + ":";
    }

    // Minutes are zero-padded only when an hour part was printed, so the output reads "1:05" under
    // an hour but "1:05:07" over one.
    if (diff[2] < 10) {
      if (diff[1] == 0) {
        timeStr += ""+ diff[2] + ":";
      }
      else {
        timeStr += "0"+ diff[2] + ":";
      }
    }
    else {
      timeStr += ""+ diff[2] + ":";
    }

    if (diff[3] < 10) {
      timeStr += "0"+ diff[3];
    }
    else {
      timeStr += ""+ diff[3];
    }
    return timeStr;
  }

  /**
   * Picks the detail by distance: an exact countdown under three hours, the weekday name under
   * four days, and a "MMM d" date beyond that.
   */
  public static String getTimeLeftApprox(long diffInMilliseconds) {
    String timeStr = "";

    Date dueDate;
    long timeNow = new Date().getTime();
    // 10 800 000 ms is 3 hours and 345 600 000 ms is 4 days; both products fit in int before being
    // compared with the long argument.
    if (diffInMilliseconds < 10800*1000)  { // < 3h -> minutes orders
      timeStr = getTimeLeft(diffInMilliseconds);
    } else if (diffInMilliseconds < 345600*1000) { // < 4 days -> show a day of week
      // The due date is now plus the remaining time, formatted with the device's default locale
      // and time zone.
      dueDate = new Date(timeNow + diffInMilliseconds);
      SimpleDateFormat dayDueFormat = new SimpleDateFormat("EEE");
      timeStr = dayDueFormat.format(dueDate);
    } else {
      dueDate = new Date(timeNow + diffInMilliseconds);
      SimpleDateFormat dateDueFormat = new SimpleDateFormat("MMM d");
      timeStr = dateDueFormat.format(dueDate);
    }

    return timeStr;
  }

  public static void saveClosingHoursTTO(Context context, long time) {
    ConnectivityPreferenceUtils.Companion.instance(context).saveTimeToOpen(time);
  }

  public static long getTimeToOpen(Context context) {
    return ConnectivityPreferenceUtils.Companion.instance(context).getTimeToOpen();
  }

  /**
   * Reads the cell id of the serving tower, or returns "data_disabled" whenever mobile data is not
   * connected, whatever the cell id is.
   */
  public static String getCellIdInfo(Context context) throws SecurityException
  {
    TelephonyManager tel= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The cast assumes a GSM location; another CellLocation subtype makes it throw, and a null
    // location fails on getCid, both reaching the caller like the declared SecurityException.
    GsmCellLocation cellLocation = (GsmCellLocation) tel.getCellLocation();
    String cellID = ""+ cellLocation.getCid(); //this return value corresponds to CID

    if (tel.getDataState() != TelephonyManager.DATA_CONNECTED)
      cellID = "data_disabled";

    return cellID;
  }

  /**
   * Maps the telephony data state to a short text for the device report; any other state value
   * gives "n/a".
   */
  public static String getDataState(Context context) throws Exception
  {
    TelephonyManager tel= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int state = tel.getDataState();
    switch (state) {
      case TelephonyManager.DATA_CONNECTED:
        return "connected";
      case TelephonyManager.DATA_DISCONNECTED:
        return "disconnected";
      case TelephonyManager.DATA_CONNECTING:
        return "connecting";
      case TelephonyManager.DATA_SUSPENDED:
        return "suspended";
    }

    return "n/a";
  }

  /**
   * Logs the current cell id and, when it has changed or cannot be read while heartbeats have
   * failed for over 6 minutes, stores the new value and wakes the screen.
   */
  public static void CheckCellLocationChanged(Context context)
  {
    String currentCellID = "";
    try {
      currentCellID = getCellIdInfo(context);
    }
    catch (Exception e) {
      // Any failure reading the cell id, including a missing permission, is recorded as
      // "no_access" instead of ending the check.
      currentCellID  = "no_access";
      e.printStackTrace();
    }
    String previousCellID = "";
    String hb_log = "Current CellID: "+currentCellID;
    LogMng.addNewLog(context, hb_log);

    previousCellID = PollHeartbeatsPreferenceUtils.Companion.instance(context).getCellId();
    long timeSinceLastSuccessHB = System.currentTimeMillis() - getLastSuccessHeartbeat(context);

    // 1000*60*6 is 360 000 ms; with no access and a stale heartbeat the branch runs even when the
    // stored id has not changed.
    if (!currentCellID.contentEquals(previousCellID) || (currentCellID.contains("no_access") && timeSinceLastSuccessHB > 1000*60*6)) {
      LogMng.addNewLog(context, "CellID is different OR (CellID is NOT_ACCESSIBLE & LastSuccessHB > 6 min)");
      String store_cellID = currentCellID;

      // The stored marker differs from "no_access", so while access stays denied and heartbeats
      // stay stale, each later call takes this branch again.
      if (currentCellID.contains("no_access") && timeSinceLastSuccessHB > 1000*60*6) {
        store_cellID = "no_access_but_screen_lid";
      }

      PollHeartbeatsPreferenceUtils.Companion.instance(context).saveCellId(store_cellID);
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // The wake locks are only taken when the screen is off; each timed acquire ends on its own.
      if (!pm.isScreenOn()) {
        LogMng.addNewLog(context, "Light up SCREEN");
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CellIDWakupLock");
        wakeLock.acquire(10);
        PowerManager.WakeLock wakeLockCPU = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CellIdCPULock");
        wakeLockCPU.acquire(10000);
      }
    }
  }

  /**
   * Gathers app, OS, battery, network and language details into one JSON string for the server;
   * each probe that fails falls back to a default instead of aborting the report.
   */
  public static String getDeviceInfoJsonStr(Context context) {

    String device_os = "android";
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // If the package lookup failed, app_version is sent as an empty string.
    String app_version = pInfo != null ? pInfo.versionName : ""; //  app_version

    String os_version = ""+android.os.Build.VERSION.RELEASE; //    os_version
    String device_model = android.os.Build.MANUFACTURER + " "
            + android.os.Build.PRODUCT + " " + android.os.Build.MODEL; // name of device
    // Battery level comes from the last stored percentage, truncated to int, not from a fresh
    // reading.
    int battery_level = (int)(PollHeartbeatsPreferenceUtils.Companion.instance(context).getBatteryPercent());
    boolean is_charging = false;
    // Charging is only read on Lollipop and later; older devices always report false.
    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
      is_charging = Utils.getIsPluggedIn(context);

    boolean data_enabled = isMobileEnabled(context);

    String data_state = "n/a";
    try {
       data_state = getDataState(context);
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    String cell_id = "n/a";
    String cell_id_state = PollHeartbeatsPreferenceUtils.Companion.instance(context).getCellId();
    // The stored value counts as a cell id only if it is all digits and longer than two
    // characters: "12345" gives cell_id "12345" and state "ok", while "data_disabled" or
    // "no_access" gives cell_id "n/a" with that text as the state.
    if (cell_id_state.matches("[0-9]+") && cell_id_state.length() > 2) // digits
    {
      cell_id = cell_id_state;
      cell_id_state = "ok";
    }
    else
    {
      cell_id = "n/a";
    }


    // -10 is sent when the setting cannot be found, so the server can tell a missing value from a
    // real policy.
    int wifi_sleep_policy = -10;
    ContentResolver cr = context.getContentResolver();
    // The Wi-Fi sleep policy is read from Settings.System before API 17 and from Settings.Global
    // from API 17 on.
    if(android.os.Build.VERSION.SDK_INT < 17)
    {
      try {
        wifi_sleep_policy =  Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
      }
      catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
    }
    else {
      try {
        wifi_sleep_policy =  Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY);
      }
      catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
    }

    int wifi_strength = 0;
    try {
      WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      int numberOfLevels = 10;
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      // calculateSignalLevel returns 0 to 9 for ten levels, so the percentage is a multiple of ten
      // up to 90; level 7 gives 70, and any failure leaves 0.
      int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
      wifi_strength = (int)(((double)level / numberOfLevels) * 100);
    }
    catch (Exception e) {
    }

    // Mobile signal strength is the value last stored through saveCellSignalStrength, not measured
    // here.
    int data_strength = getCellSignalStrength(context);

    String appName = "restaurant_android";

    String bugfender_device_id = null;

    try {
      bugfender_device_id = Bugfender.getDeviceIdentifier();
    }
    catch (Exception e) {
      e.printStackTrace();
    }


    String languageCode = ResourceMng.getInstance(context).getSelectedLanguageCode();
    // Without a chosen language the report says "en".
    if (languageCode.contentEquals("NO_LANGUAGE")) {
      languageCode = "en";
    }

    int id = Utils.getAppId(context);

    JSONObject deviceInfo = new JSONObject();
    String pushToken = LoginPreferenceUtils.Companion.instance(context).getPushToken();
    int restaurantID = Utils.getRestaurantId(context);

    try {
      // The id field is left out while getAppId returns -1, so a device without an id is reported
      // without one.
      if (id != -1)
        deviceInfo.put("id", id);
      deviceInfo.put("app_version", app_version);
      deviceInfo.put("os", device_os);
      deviceInfo.put("os_version", os_version);
      deviceInfo.put("name", device_model);
      deviceInfo.put("battery_level", battery_level);
      deviceInfo.put("charging", is_charging);
      deviceInfo.put("data_enabled", data_enabled);
      deviceInfo.put("data_state", data_state);
      deviceInfo.put("cell_id", cell_id);
      deviceInfo.put("cell_id_state", cell_id_state);
      deviceInfo.put("data_network_type", "not_accessible");
      deviceInfo.put("wifi_sleep_policy", wifi_sleep_policy);
      deviceInfo.put("wifi_strength", wifi_strength);
      deviceInfo.put("data_strength", data_strength);
      deviceInfo.put("app", appName);
      deviceInfo.put("language_code", languageCode);

      // The Bugfender id and push-token fields are only added when present, so the server sees
      // them missing rather than null or empty.
      if (bugfender_device_id != null) {
        deviceInfo.put("bugfender_device_id", bugfender_device_id);
      }

      if (!pushToken.isEmpty()) {
        deviceInfo.put("push_token", pushToken);
        deviceInfo.put("push_token_app", appName);
      }

      deviceInfo.put("restaurant_id", restaurantID);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    return deviceInfo.toString();
  }

  /**
   * Stores the mobile signal strength so getDeviceInfoJsonStr can report it later without a live
   * reading.
   */
  public static void saveCellSignalStrength(Context context, int strength) {
    AppDataPreferenceUtils.Companion.instance(context).saveCellSignalStrength(strength);
  }

  public static int getCellSignalStrength(Context context) {
    return AppDataPreferenceUtils.Companion.instance(context).getCellSignalStrength();
  }

  /**
   * Runs the system ping once against the address in resources and blocks until it exits; exit
   * code 0 means reachable, any other code or an I/O or interrupt error gives false.
   */
  public static boolean pingGoogle(Context ctx) {
    Runtime runtime = Runtime.getRuntime();
    try
    {
      Process  pingProcess = runtime.exec("ping -c 1 " + ctx.getResources().getString(R.string.ping_address));
      int exitValue = pingProcess.waitFor();
      System.out.println(" mExitValue "+exitValue);
      if(exitValue==0){
        return true;
      }else{
        return false;
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
      System.out.println(" Exception:"+e);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.out.println(" Exception:"+e);
    }
    return false;
  }

  /**
   * Downloads and decodes an image synchronously with OkHttp, so it blocks the calling thread; it
   * returns null when the request or decoding fails.
   */
  public static Bitmap getImageFromUrl(String url) {
    try{
      Bitmap bmp=null;
      OkHttpClient client = new OkHttpClient();

      Request request = new Request.Builder().url(url).build();

      // try-with-resources closes the response, and with it the body stream, once decoding is
      // done.
      try (Response response = client.newCall(request).execute()) {
        bmp = BitmapFactory.decodeStream(response.body().byteStream());
      }
      catch (IOException e){
        e.printStackTrace();
      }
      return bmp;
    }catch(Exception e){e.printStackTrace();}
    return null;
  }

  /**
   * Currencies matched here print without decimals, all others with two, using the default
   * locale's separators; 12.3f gives "12" for VND and "12.30" for EUR.
   */
  public static String formatPriceToStr(String currency, float price)
  {
    // contains() is used, so any currency string that includes one of these codes also prints
    // without decimals.
    if (currency.contains("BYR") || currency.contains("IRR") ||
            currency.contains("IDR") || currency.contains("LAK") ||
            currency.contains("VND")) {
      return  String.format("%.0f", price);
    }
    return String.format("%.2f", price);
  }

  /**
   * Each set method below stores System.currentTimeMillis(), and the matching get returns it;
   * refreshAppStatus and CheckCellLocationChanged subtract these from the current time.
   */
  public static void setLastExtraConnNotificationNow(Context context) {
    ConnectivityPreferenceUtils.Companion.instance(context).saveLastConnectionNotification(System.currentTimeMillis());
  }

  public static long getLastExtraConnNotification(Context context) {
    return ConnectivityPreferenceUtils.Companion.instance(context).getLastConnectionNotification();
  }

  public static void setLastSuccessHeartbeat(Context context) {
    ConnectivityPreferenceUtils.Companion.instance(context).saveLastSuccessFulConnection(System.currentTimeMillis());
  }

  public static long getLastSuccessHeartbeat(Context context) {
    return ConnectivityPreferenceUtils.Companion.instance(context).getLastSuccessFulConnection();
  }

  public static void setLastWifiReconnect(Context context) {
    ConnectivityPreferenceUtils.Companion.instance(context).saveLastWifiReconnect(System.currentTimeMillis());
  }

  public static long getLastWifiReconnect(Context context) {
    return ConnectivityPreferenceUtils.Companion.instance(context).getLastWifiReconnect();
  }

  public static void setLastAppIdRefresh(Context context) {
    ConnectivityPreferenceUtils.Companion.instance(context).saveLastAppIdRefresh(System.currentTimeMillis());
  }

  public static long getLastAppIdRefresh(Context context) {
    return ConnectivityPreferenceUtils.Companion.instance(context).getLastAppIdRefresh();
  }

  public static void setLastLoginTime(Context context) {
    ConnectivityPreferenceUtils.Companion.instance(context).saveLastLoginSuccess(System.currentTimeMillis());
  }

  public static long getLastLoginTime(Context context) {
    return ConnectivityPreferenceUtils.Companion.instance(context).getLastLoginSuccess();
  }

  public static long getLastOrderId(Context context) {
    return AppDataPreferenceUtils.Companion.instance(context).getLastOrderId();
  }

  public static void setLastOrderId(Context context, long orderId) {
    AppDataPreferenceUtils.Companion.instance(context).saveLastOrderId(orderId);
  }

  /**
   * Builds the payment line of an order: a localized name for the payment code, refined by order
   * type, provider and state, and split into two amounts when part was paid by an integration.
   */
  public static String getPaymentString(Context ctx, OrderDB order) {

    // Reservations have no payment, so an exact "reservation" type returns an empty string.
    if (order.getType().contentEquals(RESERVATION))
    {
      return "";
    }

    String paymentType = order.getPayment();
    boolean isDelivery = order.getType().contains(DELIVERY);
    OrderState orderState = order.getState();

    // An unrecognized payment code is shown as the raw code text.
    String paymentTypeStr = "" + paymentType;

    if (paymentType.contentEquals("CASH")) {
      paymentTypeStr =  ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_cash,"screen_order_view_payment_cash");
    }

    if (paymentType.contentEquals("CARD")) {
      if (isDelivery) {
        paymentTypeStr = ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_card_delivery, "screen_order_view_payment_card_delivery");
      } else {
        paymentTypeStr = ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_card_pickup, "screen_order_view_payment_card_pickup");
      }
    }

    if (paymentType.contentEquals("CARD_PHONE")) {
      paymentTypeStr = ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_card_phone,"screen_order_view_payment_card_phone");
    }

    // For online payment with a named provider other than the one checked here, the order's own
    // method name is shown; otherwise the text follows the order state.
    if (paymentType.contentEquals("ONLINE")) {
      String paymentProviderName = order.getPaymentProviderName();

      if (paymentProviderName != null && !paymentProviderName.contentEquals("SPREEDLY")) {
        paymentTypeStr = order.getPaymentMethodName();
      } else {
        if (orderState == OrderState.PENDING) {
          paymentTypeStr = ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_online_pending,"screen_order_view_payment_online_pending");
        } else if (orderState == OrderState.ACCEPTED || orderState == OrderState.PAYMENT_COMPLETE) {
          paymentTypeStr = ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_online_accepted, "screen_order_view_payment_online_accepted");
        } else {
          paymentTypeStr = ResourceMng.getInstance(ctx).getString(R.string.screen_order_view_payment_online_rejected, "screen_order_view_payment_online_rejected");
        }
      }
    }

    // When an integration paid part of the total, the text shows both parts; a total of 30.00 with
    // 10.00 EUR by integration gives "10.00 EUR <integration name>" and "20.00 EUR <payment text>"
    // on two lines.
    if (order.getIntegrationPaymentProvider() != null && order.getIntegrationPaymentAmount() > 0.0f) {

      if (order.getTotalPrice() - (double)order.getIntegrationPaymentAmount() > 0.0f) {
        // remaining amount after the integration payment
        float pendingToCharge = (float)order.getTotalPrice()-order.getIntegrationPaymentAmount();

        paymentTypeStr = ""+Utils.formatPriceToStr(order.getCurrency(), order.getIntegrationPaymentAmount()) + " " + order.getCurrency() + " " + order.getIntegrationPaymentName() +
                "\n" + Utils.formatPriceToStr(order.getCurrency(), pendingToCharge) + " " + order.getCurrency() + " " + paymentTypeStr;
      } else {
        // When the integration covered the whole total or more, only its name is shown.
        paymentTypeStr = order.getIntegrationPaymentName();
      }
    }

    return paymentTypeStr;
  }

  /**
   * Turns a fractional rate into a percent with at least two decimals: 0.075 gives 7.5, then
   * "7.50", while 0.1255 gives "12.55" unchanged.
   */
  public static String getTaxPercentString(float value) {

    // The float is converted through its String form, so BigDecimal multiplies the printed digits
    // rather than the binary value.
    BigDecimal num1 = new BigDecimal(""+value);
    BigDecimal num2 = new BigDecimal(100);
    float res = num1.multiply(num2).floatValue();
    String resString = ""+res;

    // Float.toString writes a decimal point for finite values, so the split yields a fractional
    // part to measure.
    String[] parts = resString.split("\\.");

    if (parts[1].length() < 2) {
      return String.format("%.2f", res);
    }
    return resString;
  }

  /**
   * Scans recent orders for unread PENDING ones and returns how urgent the most urgent is, based
   * on how close each is to expiring.
   */
  public static OrdersPendingState getAreOrdersPendingUnread(Context context) {
    boolean isLowPri = false; // any unread pending order
    boolean isNormalPri = false; // pending in 3 mins before expiration
    boolean isUrgent = false; // pending in 1 min before expiration

    LocalDatabaseManager dbManager = LocalDatabaseManager.getInstance(context);
    // Only orders received in the last 1 200 000 ms (20 minutes) are fetched.
    List<OrderDB> orderDBList = dbManager.getOrdersReceivedInTheLast(1000*60*20); // 20min
    long now = System.currentTimeMillis();

    for (OrderDB orderDB : orderDBList) {
      if (orderDB == null) {
        continue;
      }

      long receivedTime = dbManager.getLocalTimeReceived(orderDB.getId());

      // The scan stops at the first order whose local receive time is over 20 minutes old; entries
      // after it are not examined.
      if (receivedTime + (1000*60*20) < now) { // received over 20mins hide, old order
        break;
      }
      if (!dbManager.isOrderRead(orderDB.getId())&& orderDB.getState() == OrderState.PENDING) {

        // getExpireIn is in seconds and is converted to milliseconds with a long multiply.
        long orderExpiration = orderDB.getExpireIn() * 1000L;

        // With expireIn 300 s, an order is normal priority from 120 s to 300 s after receipt and
        // urgent from 240 s; at 150 s only low is set, and after 300 s it drops back to low while
        // still pending.
        if (receivedTime + (orderExpiration - (1000*60*3)) < now && receivedTime + orderExpiration > now) {
          if (receivedTime + (orderExpiration - (1000*60*1)) < now) { // 60secs
            isUrgent = true;
          }
          isNormalPri = true;
        }
        isLowPri = true;
      }
    }

    // The levels nest because normal always comes with low and urgent with normal, so the highest
    // flag found across all orders decides the result.
    OrdersPendingState result = OrdersPendingState.ORDERS_NOT_PENDING;

    if (isLowPri) {
      result = OrdersPendingState.ORDERS_PENDING_LOW;
      if (isNormalPri) {
        result = OrdersPendingState.ORDERS_PENDING_NORMAL;
        if (isUrgent) {
          result = OrdersPendingState.ORDERS_PENDING_URGENT;
        }
      }
    }

    return result;
  }

  /**
   * Ordered from no pending orders to most urgent.
   */
  public enum OrdersPendingState {
    ORDERS_NOT_PENDING,
    ORDERS_PENDING_LOW,
    ORDERS_PENDING_NORMAL,
    ORDERS_PENDING_URGENT
  }

  /**
   * Shifts the instant by a UTC offset in minutes, so formatting the result in GMT shows the
   * restaurant's wall-clock time.
   */
  public static Date GetTimeFormattedTZDate(Context ctx, long incomingTime, int offset) {
    return new Date(incomingTime+(offset*60*1000));
  }

  /**
   * With 12:00 UTC and an offset of 120, the shifted instant is formatted in GMT and reads like
   * "Mon 3 Jun - 02:00 PM"; day and month names follow the default locale.
   */
  public static String GetTimeFormattedTZ(Context ctx, long incomingTime, int offset) {

    Date time = GetTimeFormattedTZDate(ctx, incomingTime, offset);

    TimeZone gmtTime = TimeZone.getTimeZone("gmt");

    SimpleDateFormat sfd = new SimpleDateFormat("EEE d MMM - hh:mm a");

    sfd.setTimeZone(gmtTime);

    return sfd.format(time);

  }

  public static Boolean getIsOldVersion(Context context) {
    return AppDataPreferenceUtils.Companion.instance(context).isOldVersion();
  }

  public static void setIsOldVersion(Context context, Boolean isOldVersion) {
    AppDataPreferenceUtils.Companion.instance(context).saveIsOldVersion(isOldVersion);
  }

  /**
   * Renders a whole order as a plain-text ticket: header, type and timing, payment, totals with
   * taxes and fees, customer details, items with options and promotions, and a footer with the
   * restaurant website.
   */
  public static String getOrderAsMessage(Context context, OrderDB newOrder) {

    int timeZone = newOrder.getTimezoneOffsetMin();

    String text = "";
    String confirmedAtStr = "";
    // A missing confirmation date leaves the accepted-at value blank instead of failing.
    if (newOrder.getDateConfirmed() != null) {
      confirmedAtStr = Utils.GetTimeFormattedTZ(context, newOrder.getDateConfirmed().getTime(), timeZone);
    }

    String paymentType = "";

    paymentType = getPaymentString(context, newOrder);
    String websiteStr = Utils.getRestaurantWebsite(context);

    String desiredTimeStr = "";
    // The desired-time label is chosen by type; other types leave it blank, so their timing line
    // starts with a space.
    if (newOrder.getType().contains(DELIVERY)) {
      desiredTimeStr = ResourceMng.getInstance(context).getString(R.string.order_print_delivery_time, "order_print_delivery_time");
    }
    else if (newOrder.getType().contains(PICKUP)) {
      desiredTimeStr = ResourceMng.getInstance(context).getString(R.string.order_print_pickup_time, "order_print_pickup_time");
    }

    // The fulfill time is used without a null check, so every order passed here needs one.
    String fulfillMentStr = Utils.GetTimeFormattedTZ(context, newOrder.getFulfillTime().getTime(), timeZone);

    String testOrder="";
    // Orders from a fixed test address get a marked test banner at the top of the ticket.
    if (newOrder.getEmail().contains("john.doe@email.com")) {
      testOrder = "\n\n\n" + ResourceMng.getInstance(context).getString(R.string.order_print_is_a_test, "order_print_is_a_test") + "\n\n\n";
    }

    text += testOrder;
    text += ResourceMng.getInstance(context).getString(R.string.order_print_new_order,"order_print_new_order") + "\n\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_order_no,"order_print_order_no") + " " + newOrder.getId()+"\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_accepted_at,"order_print_accepted_at") + " " + confirmedAtStr+"\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_fulfillment_at,"order_print_fulfillment_at") + " " + fulfillMentStr+"\n\n";

    String postponedStr = "";
    // The postponed tag is added only for delivery and pickup, using the order-later label without
    // colons in upper case.
    if (newOrder.getIsPostponed() && (newOrder.getType().contains(Utils.DELIVERY) ||
            newOrder.getType().contains(Utils.PICKUP))) {
      postponedStr = " (" + ResourceMng.getInstance(context).getString(R.string.order_print_order_later,"order_print_order_later").replace(":","").toUpperCase() + ")";
    }

    // Reservations and preserves show the party size, and dine-in shows the table number.
    String orderType = "";
    if (newOrder.getType().contentEquals(RESERVATION) || newOrder.getType().contentEquals(PRESERVE)) {
      orderType = " ("+newOrder.getNbPersons() + " " + ResourceMng.getInstance(context).getString(R.string.screen_order_view_persons,"screen_order_view_persons")+")";
    } else if (newOrder.getType().contentEquals(DINE_IN)) {
      orderType = " (" + ResourceMng.getInstance(context).getString(R.string.order_view_table_number,"order_view_table_number") +
              " " + newOrder.getTableNumber() + ")";
    }

    text += ResourceMng.getInstance(context).getString(R.string.order_print_type,"order_print_type") + " " + Utils.GetOrderType(context, newOrder.getType()).toUpperCase()+postponedStr+orderType+"\n";
    // Postponed orders skip the desired-minutes line, since they carry a scheduled fulfillment
    // time instead.
    if (!newOrder.getIsPostponed()) {
      text += desiredTimeStr + " " + newOrder.getDeliveryTime() + ResourceMng.getInstance(context).getString(R.string.order_print_min, "order_print_min") + "\n";
    }
    if (!newOrder.getType().contentEquals(RESERVATION))
    {
      text += ResourceMng.getInstance(context).getString(R.string.order_print_payment_method,"order_print_payment_method") + " " + paymentType.toUpperCase() + "\n";
    }

    text += "\n";

    text += ResourceMng.getInstance(context).getString(R.string.order_print_subtotal,"order_print_subtotal")+" " + Utils.formatPriceToStr(newOrder.getCurrency(), (float)newOrder.getSubtotal()) + " " + newOrder.getCurrency()+"\n";

    // GROSS tax types add the included label to each tax line, marking the tax as part of the
    // prices.
    String inclusiveTest = "";
    if (newOrder.getTaxType() != null && newOrder.getTaxType().contains("GROSS")) {
      inclusiveTest = ResourceMng.getInstance(context).getString(R.string.order_print_included,"order_print_included");
    }

    // Lines are added in a fixed order: fees before taxes, item taxes, fee and discount tax,
    // delivery fee and its tax, service fee total and its tax, tip, then the total.
    text += getServiceFeesAsMessage("service_fee_subtotal", newOrder);
    text += getServiceFeesAsMessage("cash_discount", newOrder);

    TaxList taxList = newOrder.getTaxList();

    // Only taxes of type "item" are listed here; the fee taxes come from
    // getServiceFeesTaxAsMessage.
    for (int k = 0; k < taxList.size(); k++) {
      Tax tax = taxList.get(k);
      if (tax.type.equals("item")) {
        String taxName = ResourceMng.getInstance(context).getString(R.string.order_print_sales_tax,"order_print_sales_tax");
        text += taxName+" (" + getTaxPercentString((float) tax.rate) + "%" + inclusiveTest + "): " + Utils.formatPriceToStr(newOrder.getCurrency(), (float)tax.value) + " " + newOrder.getCurrency()+"\n";
      }
    }

    text += getServiceFeesTaxAsMessage(context,"fees_discounts_subtotal", newOrder);

    // The delivery fee and its tax appear only for delivery types, and only when greater than
    // zero.
    if (newOrder.getType().contains(DELIVERY) && newOrder.getDeliveryFee() > 0) {
      text += ResourceMng.getInstance(context).getString(R.string.order_print_delivery_fee,"order_print_delivery_fee")+" ";
      text += Utils.formatPriceToStr(newOrder.getCurrency(), (float)newOrder.getDeliveryFee()) + " " + newOrder.getCurrency()+"\n";
    }
    if (newOrder.getType().contains(DELIVERY) && newOrder.getDeliveryTaxAbs() > 0) {
      text += ResourceMng.getInstance(context).getString(R.string.order_print_delivery_fee_tax,"order_print_delivery_fee_tax")+" (";
      text += Utils.getTaxPercentString((float)newOrder.getDeliveryTaxPercent())+ "%" + inclusiveTest+ "): " + Utils.formatPriceToStr(newOrder.getCurrency(), (float)newOrder.getDeliveryTaxAbs())+" " + newOrder.getCurrency()+"\n";
    }

    text += getServiceFeesAsMessage("service_fee_total", newOrder);
    text += getServiceFeesTaxAsMessage(context,"service_fee_total", newOrder);

    if (newOrder.getTipAbs() > 0) {
      text += ResourceMng.getInstance(context).getString(R.string.order_print_tip,"order_print_tip")+" " + Utils.formatPriceToStr(newOrder.getCurrency(), (float)newOrder.getTipAbs()) + " " + newOrder.getCurrency()+"\n";
    }

    text += ResourceMng.getInstance(context).getString(R.string.order_print_total,"order_print_total")+" " + Utils.formatPriceToStr(newOrder.getCurrency(), (float)newOrder.getTotalPrice()) + " " + newOrder.getCurrency()+"\n";

    text += "\n";

    text += ResourceMng.getInstance(context).getString(R.string.order_print_client_info,"order_print_client_info")+"\n\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_name,"order_print_name")+" " + newOrder.getName()+"\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_email,"order_print_email")+" " + newOrder.getEmail()+"\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_phone,"order_print_phone")+" " + newOrder.getPhonePretty()+"\n";
    if (newOrder.getAddress() != null &&
            !newOrder.getAddress().contentEquals("")) {
      text += ResourceMng.getInstance(context).getString(R.string.order_print_address,"order_print_address")+" " + newOrder.getAddress().toUpperCase() + "\n";
    }

    if (newOrder.getInstructions() != null &&
            !newOrder.getInstructions().contentEquals("")) {
      text += "\n" + ResourceMng.getInstance(context).getString(R.string.order_print_comment,"order_print_comment")+" " + newOrder.getInstructions().toUpperCase() + "\n";
    }

    text += "\n";

    // Reservations have no items, so the whole item section is skipped for them.
    if (!newOrder.getType().contentEquals(RESERVATION)) {
      text += ResourceMng.getInstance(context).getString(R.string.order_print_items,"order_print_items")+"\n\n";
      for (int i = 0; i < newOrder.getItems().size(); i++) {

        OrderItemDB item = newOrder.getItems().get(i);

        text += item.getQuantity() + "x " + item.getName() + " " + Utils.formatPriceToStr(newOrder.getCurrency(), (float)item.getTotalItemPrice()) + " " + newOrder.getCurrency() + "\n";

        for (int j = 0; j < item.getOptions().size(); j++) {
          OptionDB option = item.getOptions().get(j);
          String quantityStr = "";
          // The option count is shown only when it is above one, so single options read without
          // "1x".
          if (option.GetQuantity() > 1) {
            quantityStr = option.GetQuantity() + "x ";
          }

          text += option.getGroupName() + ": " + quantityStr +
                  option.getName() + " ";
          if (option.getPrice() > 0.0) {
            text += Utils.formatPriceToStr(newOrder.getCurrency(), (float)option.getPrice()) + " " + newOrder.getCurrency();
          }
          text += "\n";
        }

        if (item.getInstructions() != null &&
                !item.getInstructions().contentEquals("")) {
          text += item.getInstructions().toUpperCase() + "\n";
        }

        // A dashed line follows each item so the items stay apart on the printout.
        text += "-----------------------";

        text += "\n";
      }

      // Promotion lines show the price less the discount; each promotion then lists the on-promo
      // items whose parent id equals its id, with their options and instructions.
      for (OrderItemDB item : newOrder.getPromotionsItems()) {

        text += item.getQuantity() + "x " + item.getName() + " " + Utils.formatPriceToStr(newOrder.getCurrency(), (float) (item.getTotalItemPrice() - item.getDiscount())) + "\n";

        for (OrderItemDB item2 : newOrder.getItemsOnPromo()) {
          if (item2.getParentId() == item.getId()) {
            text += item2.getName() + "\n";

            for (OptionDB option : item2.getOptions()) {
              String quantityStr = "";
              if (option.GetQuantity() > 1) {
                quantityStr = option.GetQuantity() + "x ";
              }

              text += option.getGroupName() + ": " + quantityStr +
                      option.getName() + " ";
              if (option.getPrice() > 0.0) {
                text += Utils.formatPriceToStr(newOrder.getCurrency(), (float) option.getPrice()) + " " + newOrder.getCurrency();
              }
              text += "\n";
            }

            if (item2.getInstructions() != null &&
                    !item2.getInstructions().contentEquals("")) {
              text += item2.getInstructions().toUpperCase() + "\n";
            }
          }
        }

        text += "-----------------------";

        text += "\n";

      }

      // Cart-level promotions get one line each, with no options or separator.
      for (OrderItemDB item : newOrder.getPromotionsCart()) {

        text += item.getQuantity() + "x " + item.getName() + " " + Utils.formatPriceToStr(newOrder.getCurrency(), (float) (item.getTotalItemPrice() - item.getDiscount())) + "\n";
      }

    }

    text += "\n";
    text += ResourceMng.getInstance(context).getString(R.string.order_print_end_of_order,"order_print_end_of_order");
    text += "\n\n";
    // The footer refers the customer to the restaurant's website for confirmation.
    text += ResourceMng.getInstance(context).getString(R.string.order_print_get_confirmation,"order_print_get_confirmation")+" " + websiteStr +"\n";
    text += "\n";

    return text;
  }

  /**
   * Adds one "name: price currency" line per order item of the given type; an order without such
   * items adds nothing.
   */
  private static String getServiceFeesAsMessage(String type, OrderDB order) {
    String text = "";

    if (!order.hasItemsOfType(type)) {
      return text;
    }


    List<OrderItemDB> items = order.getItemsByType(type);

    Iterator it = items.iterator();
    while (it.hasNext()) {

      OrderItemDB item = (OrderItemDB) it.next();
      String valueStr = Utils.formatPriceToStr(order.getCurrency(), (float)item.getPrice());

      text += item.getName() + ": " + valueStr + " " + order.getCurrency()+"\n";
    }

    return text;
  }

  /**
   * Finds the first tax whose type matches and, when its amount is not zero, formats it as a
   * service-fee tax line with its percentage.
   */
  private static String getServiceFeesTaxAsMessage(Context context, String type, OrderDB order) {
    String text = "";

    TaxList taxList = order.getTaxList();

    Tax currentTax = null;
    // The check at the top ends the loop once a match is found, so only the first tax of that type
    // is used.
    for (int k = 0; k < taxList.size(); k++) {
      if (currentTax != null) {
        break;
      }

      Tax tax = taxList.get(k);
      if (tax.type.equals(type)) {
        currentTax = taxList.get(k);
      }
    }

    // zero tax amounts are not shown
    if (currentTax != null && currentTax.value != 0.0f) {
      float taxValue = (float) currentTax.rate;
      float taxAbsolute = (float) currentTax.value;

      String valueStr = Utils.formatPriceToStr(order.getCurrency(), taxAbsolute) + "";
      String tax_text = "";

      String taxPercentText = "";
      String taxName = ResourceMng.getInstance(context).getString(R.string.screen_order_view_service_fee_tax,"screen_order_view_service_fee_tax");

      tax_text = Utils.getTaxPercentString(taxValue);
      taxPercentText = taxName+" (" + tax_text + "%)";
      // For a GROSS tax type the percent text ends with the included label instead of "%)".
      if (order.getTaxType().contentEquals("GROSS")) {
        taxPercentText = taxName+" (" + tax_text + ResourceMng.getInstance(context).getString(R.string.screen_order_view_included,"screen_order_view_included");
      }



      text = taxPercentText + ": " + valueStr + " " + order.getCurrency()+"\n";
    }

    return text;
  }

  /**
   * Maps an order type code to its localized label; dine-in and preserve share the dine-in label,
   * and an unknown code gives an empty string.
   */
  public static String GetOrderType(Context context, String type) {

    switch (type) {
      case Utils.DELIVERY:
        return "" + ResourceMng.getInstance(context).getString(R.string.order_type_delivery,"order_type_delivery");
      case Utils.PICKUP:
        return "" + ResourceMng.getInstance(context).getString(R.string.order_type_pickup,"order_type_pickup");
      case Utils.RESERVATION:
      {
        return "" + ResourceMng.getInstance(context).getString(R.string.order_type_table_reservation,"order_type_table_reservation");
      }
      case Utils.DINE_IN:
      case Utils.PRESERVE: {
        return "" + ResourceMng.getInstance(context).getString(R.string.order_type_dine_in,"order_type_dine_in");
      }
    }

  return "";
  }

  public static String getRestaurantWebsite(Context context) {
    return MyAccountPreferenceUtils.Companion.instance(context).getWebsite();
  }

  /**
   * Passing a null receiver returns the last sticky battery broadcast without registering
   * anything; AC, USB and wireless count as plugged in.
   */
  public static boolean getIsPluggedIn(Context ctx)

  {
    Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    return isPlugged;
  }

  /**
   * The order-waiting flag is only stored here; other code decides when to set and clear it.
   */
  public static boolean hasOrderWaitingToBeRetrieved(Context context) {
    return AppDataPreferenceUtils.Companion.instance(context).hasOrderWaiting();
  }

  public static void setOrderWaitingToBeRetrieved(Context context, Boolean val) {

    AppDataPreferenceUtils.Companion.instance(context).saveHasOrderWaiting(val);
  }

  /**
   * Order type codes as the order data stores them; getPaymentString and getOrderAsMessage compare
   * some exactly and test others with contains.
   */
  public static final String PRESERVE = "preserve";
  public static final String DELIVERY = "delivery";
  public static final String PICKUP = "pickup";
  public static final String RESERVATION = "reservation";
  public static final String DINE_IN = "dine_in";

  /**
   * Requests a debug order; the success handler does nothing with it and errors go to the shared
   * API error handler.
   */
  public static void getDebugOrder(Context context, String orderId) {

    new OrderApiHandler()
            .getDebugOrder(context, orderId)
            .subscribe(Utils::getDebugOrderSuccess, Utils::getDebugOrderError);
  }

  private static void getDebugOrderError(Throwable t)  {
    ApiHandler.INSTANCE.handleCommonError(t, "Utils", "getDebugOrderError");
  }

  private static void getDebugOrderSuccess(OrderDB orderResponse)  {
  }


  /**
   * Fetches the restaurant profile, saves name, address, phone and website to the account
   * preferences, and emits true once saved.
   */
  public static Flowable<Boolean> getPersonalDataFromServer(Context context, int restaurantDataId) {
    return new RestaurantApiHandler()
            .getRestaurant(context, restaurantDataId)
            .map(responseData -> {
              String website = "";
              // The flag is a nullable Boolean, so null counts as false and the regular website is
              // saved.
              if (responseData.getHasSow() != null && responseData.getHasSow()) {
                website = responseData.getSoWebsite();
              }
              else {
                website = responseData.getWebsite();
              }

              MyAccountPreferenceUtils.Companion.instance(context).saveName(responseData.getName());
              MyAccountPreferenceUtils.Companion.instance(context).saveAddress(responseData.getAddress());
              MyAccountPreferenceUtils.Companion.instance(context).savePhone(responseData.getPhone());
              MyAccountPreferenceUtils.Companion.instance(context).saveWebsite(website);
              return true;
            });
  }

  /**
   * Parses a UTC timestamp such as "2020-01-02T03:04:05.678Z"; a null or unparsable string yields
   * the current time instead of null.
   */
  public static Date getDateFromUTCString(String dateString) {
    Date date;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("gmt"));

    date = new Date();
    try {
      if (dateString != null) {
        date = format.parse(dateString);
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return date;
  }

  /**
   * Case-insensitive reverse of orderStateToStr; any other text throws a RuntimeException, so
   * callers must pass one of the known names.
   */
  public static OrderState orderStateFromStr(String orderStr) {

    if (orderStr.equalsIgnoreCase("default")) {
      return OrderState.DEFAULT;
    } else if (orderStr.equalsIgnoreCase("pending")) {
      return OrderState.PENDING;
    } else if (orderStr.equalsIgnoreCase("waiting_for_server_confirmation")) {
      return OrderState.WAITING_FOR_SERVER_CONFIRMATION;
    } else if (orderStr.equalsIgnoreCase("accepted")) {
      return OrderState.ACCEPTED;
    } else if (orderStr.equalsIgnoreCase("payment_complete")) {
      return OrderState.PAYMENT_COMPLETE;
    } else if (orderStr.equalsIgnoreCase("rejected")) {
      return OrderState.REJECTED;
    } else if (orderStr.equalsIgnoreCase("timed_out")) {
      return OrderState.TIMED_OUT;
    } else {
      throw new RuntimeException("unknown order state");
    }
  }

  /**
   * Produces the lower-case names orderStateFromStr accepts, so a state survives a round trip
   * through a string.
   */
  public static String orderStateToStr(OrderState orderState) {

    if (orderState == OrderState.DEFAULT) {
      return "default";
    } else if (orderState == OrderState.PENDING) {
      return "pending";
    } else if (orderState == OrderState.WAITING_FOR_SERVER_CONFIRMATION) {
      return "waiting_for_server_confirmation";
    } else if (orderState == OrderState.ACCEPTED) {
      return "accepted";
    } else if (orderState == OrderState.PAYMENT_COMPLETE) {
      return "payment_complete";
    } else if (orderState == OrderState.REJECTED) {
      return "rejected";
    } else if (orderState == OrderState.TIMED_OUT) {
      return "timed_out";
    } else {
      throw new RuntimeException("unknown order state");
    }
  }

  /**
   * ACCEPTED and PAYMENT_COMPLETE share one label, and TIMED_OUT uses the missed label.
   */
  public static String orderStateToReadableStr(Context context, OrderState orderState) {

    if (orderState == OrderState.DEFAULT) {
      return "" + ResourceMng.getInstance(context).getString(R.string.order_state_default,"order_state_default");
    } else if (orderState == OrderState.PENDING) {
      return "" + ResourceMng.getInstance(context).getString(R.string.order_state_pending,"order_state_pending");
    } else if (orderState == OrderState.WAITING_FOR_SERVER_CONFIRMATION) {
      return "" + ResourceMng.getInstance(context).getString(R.string.order_state_waiting_for_server,"order_state_waiting_for_server");
    } else if (orderState == OrderState.ACCEPTED || orderState == OrderState.PAYMENT_COMPLETE) {
      return "" + ResourceMng.getInstance(context).getString(R.string.order_state_accepted,"order_state_accepted");
    } else if (orderState == OrderState.REJECTED) {
      return "" + ResourceMng.getInstance(context).getString(R.string.order_state_rejected,"order_state_rejected");
    } else if (orderState == OrderState.TIMED_OUT) {
      return "" + ResourceMng.getInstance(context).getString(R.string.order_state_missed,"order_state_missed");
    } else {
      return "Pending";
    }
  }

  /**
   * Starts the logging SDK with the key from resources and tags the device with the restaurant id,
   * so logs can be filtered per restaurant.
   */
  public static void BugfenderInit(Context context) {
    Bugfender.init(context, context.getResources().getString(R.string.bugfender_id), false);
    Bugfender.setDeviceInteger("restaurant_id", getRestaurantId(context));
  }


  /* This method is specific so we don't make a call to api/app
   if the user isn't logged in.
   If they aren't logged in, we'll just return a stream with false
   */
  public static Flowable<Boolean> fetchAppInstallationId(Context context) {
    String token = LoginPreferenceUtils.Companion.instance(context).getLoginToken();

    if (!token.isEmpty()) {
      // On success the new id is stored under the current mode's key and the refresh time is
      // recorded before true is emitted.
      return new InstallationApiHandler()
              .getAppInstallationId(context)
              .map(response -> {
                int appId = response.getId();
                setAppId(context, appId);
                setLastAppIdRefresh(context);
                return true;
              });
    } else {
      return Flowable.just(false);
    }
  }

  /**
   * The "_test" suffix keeps the test-mode and production app ids under separate keys, so
   * switching modes does not reuse the other id.
   */
  public static int getAppId(Context context) {
    String suffix = "";

    if (LoginPreferenceUtils.Companion.instance(context).isTestingVersion())
    {
      suffix = "_test";
    }

    return LoginPreferenceUtils.Companion.instance(context).getAppId(suffix);
  }


  static public void setAppId(Context context, int id) {
    String suffix = "";

    if (LoginPreferenceUtils.Companion.instance(context).isTestingVersion())
    {
      suffix = "_test";
    }

    LoginPreferenceUtils.Companion.instance(context).saveAppId(id, suffix);
  }

  /* This method is specific, if the user isn't logged in this will return an empty string */
  public static String getLoginToken(Context context) {

    return LoginPreferenceUtils.Companion.instance(context).getLoginToken();
  }

  static public void setLoginToken(Context context, String token) {

    LoginPreferenceUtils.Companion.instance(context).saveLoginToken(token);
  }

  static public int getRestaurantId(Context context) {

    return LoginPreferenceUtils.Companion.instance(context).getRestaurantId();
  }

  static public void setRestaurantId(Context context, int restaurantId) {

    LoginPreferenceUtils.Companion.instance(context).saveRestaurantId(restaurantId);
  }

  /**
   * Schedules ServiceMessageSocket to run every minute for a logged-in device that has an app id;
   * while the restaurant is closed the first run is delayed until it opens.
   */
  public static void setSocketServiceAlarms(Context context) {
    Intent msgSocketAlarm = new Intent(context, ServiceMessageSocket.class);
    // Request code 1 and the same service intent match cancelSocketServiceAlarms, so that method
    // cancels this alarm.
    PendingIntent pendingAlarm = PendingIntent.getService(context, 1, msgSocketAlarm, 0);
    int alarmType = AlarmManager.RTC_WAKEUP;

// initiate automatic SOCKET renewal alarm, 1-minute interval.
    long timeToOpen = Utils.getTimeToOpen(context);
    // Long.MAX_VALUE is turned into -1 so it takes the open branch instead of overflowing
    // currentTime + timeToOpen.
    if (timeToOpen == Long.MAX_VALUE) {
      timeToOpen = -1;
    }

    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    // Any earlier alarm is cancelled first, so repeated calls leave only one repeating alarm.
    alarmManager.cancel(pendingAlarm);

    long currentTime = new Date().getTime();
    if (!getLoginToken(context).isEmpty()) {
      if (Utils.getAppId(context) != -1) {
        if (timeToOpen > 0) {
          // alarm enabled when the restaurant is back open
          alarmManager.setRepeating(alarmType, currentTime + timeToOpen, 1000 * 60, pendingAlarm);
        } else {
          LogMng.addNewLog(context, "SetSocketServiceAlarms -> about to start service and set 1min alarms");
          try {
            // The service is started now and the repeating alarm starts one minute later; a
            // refused start (IllegalStateException) is only logged and the alarm is still set.
            ResumingServiceManager.getInstance().startService(context, msgSocketAlarm);
          } catch (IllegalStateException ise) {
            LogMng.addNewLog(context, "SetSocketServiceAlarms -> failed to start socket service, app is probably in background");
          }
          alarmManager.setRepeating(alarmType, currentTime + 1000 * 60, 1000 * 60, pendingAlarm);
        }
      }
    }
  }

  public static void stopSocketService(Context context) {
    LogMng.addNewLog(context, "STOP SOCKET SERVICE");
    context.stopService(new Intent(context, ServiceMessageSocket.class));
  }

  /**
   * Builds the same PendingIntent as setSocketServiceAlarms so the cancel matches it.
   */
  public static void cancelSocketServiceAlarms(Context context) {
    LogMng.addNewLog(context, "CancelSocketServiceAlarms function");
    final Intent i = new Intent(context, ServiceMessageSocket.class);
    PendingIntent pi = PendingIntent.getService(context, 1, i, 0);
    final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    alarmManager.cancel(pi);
  }

  /**
   * Cancels alarms and stops the service before refreshing the app id, then re-arms the alarms
   * only after the id request reports success.
   */
  public static void getAppIdAndStartSocketService(Context context) {

    Utils.cancelSocketServiceAlarms(context);
    LogMng.addNewLog(context, "getAppIdAndStartSocketService");
    Utils.stopSocketService(context);

    Utils.fetchAppInstallationId(context).subscribe(success -> fetchAppSuccess(success, context), Utils::fetchAppError);
  }

  private static void fetchAppSuccess(boolean success, Context context) {

    Log.e("Utils", "fetchAppSuccess");

    // false means no login token, so the alarms stay off.
    if (success) {
      Utils.setSocketServiceAlarms(context);
    }
  }

  private static void fetchAppError(Throwable error) {

    ApiHandler.INSTANCE.handleCommonError(error, "Utils", "fetchAppError");
  }

  public static void setUnconfirmedOrders(Context context, ArrayList<Integer> unconfirmedOrders) {
    AppDataPreferenceUtils.Companion.instance(context).saveUnconfirmedOrders(unconfirmedOrders);
  }

  /**
   * Sends the order ids as a JSON array such as [12,15]; success is only logged.
   */
  public static void confirmLatestOrders(Context context, List<Integer> orderIds) {
    Gson gson = new Gson();
    String orderIdsJson = gson.toJson(orderIds, ArrayList.class);
    OrderApiHandler orderApiHandler = new OrderApiHandler();

    orderApiHandler
            .retrieveOrders(context, orderIdsJson)
            .subscribe(Utils::retrieveOrdersSuccess, Utils::retrieveOrdersError);
  }

  private static void retrieveOrdersSuccess(OrdersResponse response)  {

    Log.e("Utils", "retrieveOrdersSuccess");
  }

  private static void retrieveOrdersError(Throwable t)  {

    ApiHandler.INSTANCE.handleCommonError(t, "Utils", "retrieveOrdersError");
  }

  public static Set<String> getSeenOrders(Context c) {

    return DeviceDataPreferenceUtils.Companion.instance(c).getSeenOrders();
  }

  /**
   * Ids are kept as strings in a set, so adding one already seen changes nothing; a null set from
   * preferences is replaced by a new one.
   */
  public static void addSeenOrder(Context c, int orderID) {

    Set<String> seenOrders = DeviceDataPreferenceUtils.Companion.instance(c).getSeenOrders();

    if (seenOrders == null) {
      seenOrders = new HashSet<String>();
    }

    seenOrders.add(""+orderID);

    DeviceDataPreferenceUtils.Companion.instance(c).saveSeenOrders(seenOrders);
  }

  public static void ClearSeenOrders(Context c) {
    DeviceDataPreferenceUtils.Companion.instance(c).clear();
  }

  /**
   * Needs at least one character, since substring(0, 1) throws on an empty string; "pending" gives
   * "Pending".
   */
  public static String CapitalFirstLetter(String input) {
    return  input.substring(0, 1).toUpperCase() + input.substring(1);
  }

  /**
   * Stops the socket service and, unless localOnly, asks the server to delete the token and wipes
   * it locally, then refreshes the status notification, drops the database instance and resets
   * audio.
   */
  public static void doLogout(Boolean localOnly, Context context)
  {
    LogMng.addNewLog(context, "LOG OUT");
    Utils.cancelSocketServiceAlarms(context);
    Utils.stopSocketService(context);

    // PROCESS HARD LOGOUT
    String token = Utils.getLoginToken(context);

    if (!localOnly) {
      String url = Utils.getApiRadix(context) + "auth_token";
      RestClient client = new RestClient(context);
      client.SetUrl(url);
      client.AddHeader("Authorization", token);

      Object[] params = {client, RequestMethod.DELETE};
      RestTask task = new RestTask();
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      try {
        // Waits at most 12 ms for the request; the timeout is swallowed and the task keeps running
        // on the pool while the local token is cleared.
        task.get(12, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
      }

      Utils.setLoginToken(context, ""); // Wipe credentials
    }
    // After a full logout the token is empty, so this shows the logout notification; with
    // localOnly the token is kept and the state follows the usual rules.
    Utils.refreshAppStatus(context);

    LocalDatabaseManager.deleteInstance();



    // Music volume goes back to index 20 and the audio mode to normal.
    final AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            20,
            0);

    audioManager.setMode( AudioManager.MODE_NORMAL);
    // reset it
  }

  /**
   * The four states refreshAppStatus picks from, each shown with its own notification.
   */
  public enum AppState {
    APP_CONNECTED,
    APP_OFFLINE,
    APP_LOGOUT,
    APP_RESTAURANT_CLOSED
  }


}
