// Stand-in for Epson ePOS2 SDK's PrinterStatusInfo (not served): the printer status. The stand-in's
// plain TCP link only tells whether the printer is connected; every other field reads UNKNOWN.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    /** Value of a field this stand-in cannot read from the printer. */
    public static final int UNKNOWN = -2;

    private final int mConnection;

    PrinterStatusInfo(boolean connected) {
        mConnection = connected ? 1 : 0;
    }

    public int getConnection() {
        return mConnection;
    }

    /** A printer that accepts the connection is taken as online. */
    public int getOnline() {
        return mConnection;
    }

    public int getCoverOpen() {
        return UNKNOWN;
    }

    public int getPaper() {
        return UNKNOWN;
    }

    public int getPaperFeed() {
        return UNKNOWN;
    }

    public int getPanelSwitch() {
        return UNKNOWN;
    }

    public int getErrorStatus() {
        return UNKNOWN;
    }

    public int getAutoRecoverError() {
        return UNKNOWN;
    }

    public int getBatteryLevel() {
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return "PrinterStatusInfo{connection=" + mConnection + ", online=" + getOnline() + "}";
    }
}
