// Stand-in for the thermal-printer SDK's PrinterInfo (not served): a printer found by a network search.
package com.brilavik.sdk.thermalprinter;

public class PrinterInfo {
    private final String mPrinterModelName;
    private final String mMacAddress;
    private String mIpAddress;

    public PrinterInfo(String printerModelName, String macAddress, String ipAddress) {
        mPrinterModelName = printerModelName;
        mMacAddress = macAddress;
        mIpAddress = ipAddress;
    }

    public String getPrinterModelName() {
        return mPrinterModelName;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    /** Printers are only found over the network here, so there is no Bluetooth address. */
    public String getBluetoothAddress() {
        return "";
    }
}
