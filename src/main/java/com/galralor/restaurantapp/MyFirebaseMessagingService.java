/*
 * Handles Firebase push messages and token refreshes. A message is processed only while a login
 * token is stored: its "meta" data is parsed into a PushNotif and dispatched by type. For OPEN,
 * order id 1337 toggles LogEntries logging, and any other id stores 0 through saveClosingHoursTTO
 * and reschedules the socket service alarms. For EMAIL_CHANGED, a non-empty email is saved. A new
 * token is always stored, and when logged in, fetchAppInstallationId is subscribed.
 */
package com.galralor.restaurantapp;

import android.util.Log;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.local.AppDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.socketHeartbeat.PushNotif;
import com.galralor.restaurantapp.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if(!Utils.getLoginToken(this).isEmpty()) {
            String meta = remoteMessage.getData().get("meta");
            LogMng.addNewLog(this, "FIREBASE MESSAGE SERVICE - NEW PUSH: " + meta);
            if (meta != null && !meta.isEmpty()) {
                Gson gson = new Gson();
                PushNotif push = gson.fromJson(meta, PushNotif.class);

                // Push types other than OPEN and EMAIL_CHANGED fall through the switch and are
                // ignored.
                switch (push.getType()) {
                    case OPEN:
                        openTypeNotificationReceived(push.getOrderId());
                        break;
                    case EMAIL_CHANGED:
                        updateMail(push.getEmail());
                        break;
                }
            }
        }
    }

    private void openTypeNotificationReceived(int orderId){
        // This id flips the LogEntries preference on each push instead of standing for an order.
        if(orderId == 1337){
            if(!AppDataPreferenceUtils.Companion.instance(this).getLogEntriesLogging()) {
                AppDataPreferenceUtils.Companion.instance(this).saveLogEntriesLogging(true);
                LogMng.addNewLog(this, "LogEntries enabled :)");
            } else {
                LogMng.addNewLog(this, "LogEntries disabled :(");
                AppDataPreferenceUtils.Companion.instance(this).saveLogEntriesLogging(false);
            }
        }  else {
            // The value is stored before setSocketServiceAlarms runs, so the rescheduling sees 0.
            Utils.saveClosingHoursTTO(this, 0);
            LogMng.addNewLog(this, "call setSocketServiceAlarms");
            Utils.setSocketServiceAlarms(this);
        }
    }

    private void updateMail(String email){
        // An empty email leaves the stored one unchanged.
        if(!email.isEmpty()){
            LoginPreferenceUtils.Companion.instance(this).saveEmail(email);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        LogMng.addNewLog(this, "FIREBASE ID SERVICE - Refreshed token: " + token);
        // Saved even when logged out, so the token is already stored for later use.
        LoginPreferenceUtils.Companion.instance(this).savePushToken(token);

        if(!LoginPreferenceUtils.Companion.instance(this).getLoginToken().isEmpty()) {
            // Only done when logged in; success is just logged, and errors go to the shared API
            // error handler.
            Utils.fetchAppInstallationId(this).subscribe(
                    aBoolean -> fetchAppSuccess(aBoolean),
                    error -> fetchAppError(error)
            );
        }
    }

    private void fetchAppSuccess(boolean val)
    {
        Log.e("MyFirebaseMessagingSv", "fetchAppSuccess");
    }

    private void fetchAppError(Throwable th)
    {
        ApiHandler.INSTANCE.handleCommonError(th, "MyFirebaseMessagingService", "fetchAppError");
    }
}
