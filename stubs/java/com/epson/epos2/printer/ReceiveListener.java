// Stand-in for Epson ePOS2 SDK's ReceiveListener (not served): called when a sendData job ends.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
