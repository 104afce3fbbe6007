/*
 * Models an incoming JSON-RPC request read by Gson: its id, method name and params object.
 * GetMethod maps the method string onto RPCMethod so callers can switch on an enum.
 */
package com.galralor.restaurantapp.socketHeartbeat;

import com.google.gson.annotations.SerializedName;

public class RPCRequest {
    public enum RPCMethod {
        UNKNOWN,
        HEARTBEAT,
        ORDER,
        CLOSE,
        LOGOUT,
        UPDATE_PRINTER
    }

    @SerializedName("jsonrpc")
    String mJsonRpc = "2.0";

    /**
     * Has no default, so it stays null when the request carries no id.
     */
    @SerializedName("id")
    String mId;

    @SerializedName("method")
    String mMethod = "";

    @SerializedName("params")
    RPCParam mParams;

    public String GetId() {
        return mId;
    }

    public RPCMethod GetMethod() {
        RPCMethod method = RPCMethod.UNKNOWN;

        // Matching is exact and case-sensitive; any other name, including an empty one, returns
        // UNKNOWN.
        switch (mMethod) {
            case "heartbeat":
                method = RPCMethod.HEARTBEAT;
                break;
            case "order":
                method = RPCMethod.ORDER;
                break;
            case "close":
                method = RPCMethod.CLOSE;
                break;
            case "logout":
                method = RPCMethod.LOGOUT;
                break;
            case "update_printer":
                method = RPCMethod.UPDATE_PRINTER;
                break;
        }

        return method;
    }

    public RPCParam GetRPCParams() {
        return mParams;
    }
}
