// Stand-in for Epson ePOS2 SDK's epsonio Finder (not served): device discovery. This stand-in has no
// Epson discovery protocol, so a search finds no devices.
package com.epson.epsonio;

import android.content.Context;

public class Finder {
    private static DeviceInfo[] sFound = null;

    public static synchronized void start(Context context, int deviceType, String target) {
        sFound = new DeviceInfo[0];
    }

    public static synchronized DeviceInfo[] getDeviceInfoList(int filter) {
        return sFound;
    }

    public static synchronized void stop() {
        sFound = null;
    }
}
