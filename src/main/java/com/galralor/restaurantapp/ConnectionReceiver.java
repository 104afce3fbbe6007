/*
 * Turns connectivity broadcasts into a connected flag and a message for a delegate, taking the
 * state either from a heartbeat extra or from the system's active network.
 */
package com.galralor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver
{
    private boolean mIsConnected = true;
    private MyDelegate mConnectionUpdateDelegate;

    public ConnectionReceiver(MyDelegate connectionUpdateDelegate)
    {
        this.mConnectionUpdateDelegate = connectionUpdateDelegate;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Heartbeat broadcasts carry the result in the from_heartbeat extra; all others ask
        // ConnectivityManager for the active network.
        if (intent.hasExtra("from_heartbeat"))
        {
            mIsConnected = intent.getBooleanExtra("from_heartbeat", false);
        }
        else
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            mIsConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        // The message stays empty while connected and holds the localized no-internet text
        // otherwise.
        String connectionString = "";
        if(!mIsConnected)
        {
            connectionString = ResourceMng.getInstance(context).getString(R.string.screen_connectivity_message_no_internet, "screen_connectivity_message_no_internet");
        }
        if (mConnectionUpdateDelegate != null)
        {
            mConnectionUpdateDelegate.Execute(mIsConnected, connectionString);
        }
    }
}
