/*
 * Params object of an incoming RPC request, filled by Gson; a missing send_data reads as false and
 * a missing opens_in as 0.
 */
package com.galralor.restaurantapp.socketHeartbeat;

import com.google.gson.annotations.SerializedName;

public class RPCParam {
    @SerializedName("send_data")
    Boolean mSendData = false;

    @SerializedName("opens_in")
    int mOpensIn = 0;

    public Boolean GetSendData() {
        return mSendData;
    }

    public int GetOpensIn() {
        return mOpensIn;
    }
}
