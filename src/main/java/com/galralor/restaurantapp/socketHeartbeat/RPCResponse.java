/*
 * Builds the JSON-RPC reply for a request id. Its result carries device data from RPCResult only
 * when send data is requested, and is otherwise an empty object.
 */
package com.galralor.restaurantapp.socketHeartbeat;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class RPCResponse {
    @SerializedName("jsonrpc")
    String mJsonRpc = "2.0";

    @SerializedName("id")
    String mId;

    @SerializedName("result")
    JsonObject mRPCResult = new JsonObject();

    private RPCResponse(String aId, JsonObject aRPCResult) {
        mId = aId;

        // Keeping the empty default makes result serialize as {} instead of being dropped, since
        // Gson skips null fields by default.
        if (aRPCResult != null) {
            mRPCResult = aRPCResult;
        }
    }

    public static RPCResponse createRPCResponse(Context aContext, Boolean aSendData, String aId) {
        JsonObject rpcResult = null;

        if (aSendData) {
            rpcResult = RPCResult.createRPCResult(aContext);
        }

        return new RPCResponse(aId, rpcResult);
    }
}
