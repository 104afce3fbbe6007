// Stand-in for the thermal-printer SDK's LogCatUtil (not served): debug trace of the port classes,
// written to the Android log. Kind 0 marks entering a method, 1 leaving it, 2 a message.
package com.brilavik.sdk.thermalprinter.util;

import android.util.Log;

public class LogCatUtil {
    private static final String TAG = "ThermalPrinter";

    public static void debug(String className, String method, int kind) {
        debug(className, method, kind, null);
    }

    public static void debug(String className, String method, int kind, String message) {
        String mark = kind == 0 ? " start" : (kind == 1 ? " end" : "");
        Log.d(TAG, className + "." + method + mark + (message != null ? ": " + message : ""));
    }
}
