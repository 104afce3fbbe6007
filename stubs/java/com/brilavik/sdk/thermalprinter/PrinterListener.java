// Stand-in for the thermal-printer SDK's PrinterListener (not served): told when a printer search ends.
package com.brilavik.sdk.thermalprinter;

import java.util.EventListener;

public interface PrinterListener extends EventListener {
    void finishEvent(PrinterEvent event);
}
