/*
 * On each broadcast it receives, logs the hit and then re-arms the socket service alarms, but only
 * if no opening delay remains, the socket is disconnected and the last Wi-Fi reconnect was more
 * than 50 seconds ago.
 */
package com.galralor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galralor.restaurantapp.data.local.ConnectivityPreferenceUtils;
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.galralor.restaurantapp.utils.Utils;

import java.util.Date;

public class Receiver_WIFI_DATA_Change extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogMng.addNewLog(context, "WIFI-DATA-CHANGE - HIT");

        // A getTimeToOpen() of zero or less lets the check go on; any positive value skips
        // re-arming entirely, even with the socket down.
        if(ConnectivityPreferenceUtils.Companion.instance(context).getTimeToOpen() <= 0 && !ServiceMessageSocket.mSocketConnected) {
            if ((new Date()).getTime() - Utils.getLastWifiReconnect(context) > 50000) { // only when the last reconnect was more than 50 seconds ago
                LogMng.addNewLog(context, "WIFI-DATA-CHANGE - SOCKET IS DISCONNECTED");
                Utils.setSocketServiceAlarms(context);
            }
        }
    }
}
