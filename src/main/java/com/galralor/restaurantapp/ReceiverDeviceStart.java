/*
 * Reacts to a broadcast by passing the context to Utils.getAppIdAndStartSocketService, which reads
 * the app id and starts the socket service.
 */
package com.galralor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galralor.restaurantapp.utils.Utils;

public class ReceiverDeviceStart  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        Utils.getAppIdAndStartSocketService(context);
    }
}
