// Stand-in for Epson ePOS2 SDK's Epos2Exception (not served): an error carrying the SDK error status code.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    private final int mErrorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        mErrorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return mErrorStatus;
    }
}
