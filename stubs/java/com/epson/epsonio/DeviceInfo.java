// Stand-in for Epson ePOS2 SDK's epsonio DeviceInfo (not served): one device found by Finder.
package com.epson.epsonio;

public class DeviceInfo {
    private final int mDeviceType;
    private final String mPrinterName;
    private final String mDeviceName;
    private final String mIpAddress;

    public DeviceInfo(int deviceType, String printerName, String deviceName, String ipAddress) {
        mDeviceType = deviceType;
        mPrinterName = printerName;
        mDeviceName = deviceName;
        mIpAddress = ipAddress;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getPrinterName() {
        return mPrinterName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }
}
