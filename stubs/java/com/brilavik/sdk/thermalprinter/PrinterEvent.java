// Stand-in for the thermal-printer SDK's PrinterEvent (not served): the end of a printer search;
// the type is 1 when it finished and 2 when it was cancelled (see TcpManager.BroadcastSendThread).
package com.brilavik.sdk.thermalprinter;

import java.util.EventObject;

public class PrinterEvent extends EventObject {
    private final int mEventType;

    public PrinterEvent(Object source, int eventType) {
        super(source);
        mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
