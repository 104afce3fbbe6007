/*
 * Abstract base for printer port managers: subclasses implement connect, close, send, receive and
 * reset, and share the state and helpers kept here. Connection state is read and written only
 * under mStateSync, and getConnectState first calls the checkConnectState hook so a subclass can
 * refresh it. The static close time and list of open port keys are shared by every manager
 * instance, and the list is guarded by mPortAccessSync. sleepBeforeConnect uses the close time,
 * which subclasses set on close, to keep reconnects at least 40 ms after the last close. Discovery
 * methods refuse with access denied unless a subclass overrides them.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.content.Context;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ManagerBase {

    static final public int STATE_NONE = 0;
    static final public int STATE_LISTEN = 1;
    static final public int STATE_CONNECTING = 2;
    static final public int STATE_CONNECTED = 3;

    /**
     * Static, so it is shared by every manager; it starts at class load, so even a first connect
     * can wait up to 40 ms.
     */
    protected static volatile long mCloseTime = new Date().getTime();
    /**
     * Keys of ports open in any instance; a key left here makes later opens of the same port fail,
     * so add and remove only under mPortAccessSync.
     */
    protected static List<String> mListOpenAddress = new ArrayList<String>();
    protected final static Object mPortAccessSync = new Object();

    protected final Object mInputSync = new Object();
    protected final Object mOutputSync = new Object();
    protected final Object mStateSync = new Object();
    protected final Object mSendCompleteSync = new Object();
    protected final Object mReceiveCompleteSync = new Object();

    // Placeholder keys recorded in mListOpenAddress while the port is open
    protected static final String mDummyBluetoothAddress =
        String.valueOf(0);
    protected static final String mDummyUsbAddress =
        String.valueOf(1);

    /**
     * Largest number of bytes written to the device in one transfer, per transport.
     */
    protected static final int SEND_BT_BUFFER_SIZE = 1320;
    protected static final int SEND_TCP_BUFFER_SIZE = 1460;
    protected static final int SEND_USB_BUFFER_SIZE = 1024;

    protected final Object mDiscoveryPrinterSync = new Object();
    protected PrinterListener mListener;
    protected boolean mIsDiscoveryPrinter;
    protected ArrayList <PrinterInfo> mPrinterList;
    /**
     * Bytes delivered by the latest send; subclasses reset it to 0 before each send attempt.
     */
    protected int mLastSendSize;

    protected boolean mIsResetting = false;
    protected final Object mIsResettingSync = new Object();

	public abstract void connect(Object objRef, Context context)throws PrinterException;
	public abstract void connect(Object obj, boolean allModelFlag) throws  PrinterException;
    public abstract void connect(Object obj) throws PrinterException;
    public abstract void close(boolean isImmediate) throws PrinterException;
    public abstract void send(int printerId, byte[] byteBuffer, int offset, int size, int timeout)
            throws PrinterException;
    public abstract void send(int printerId, byte[] byteBuffer, int timeout)
            throws PrinterException;
    public abstract byte[] receive(int printerId, int timeout)
            throws PrinterException;
    public abstract void deleteReceiveData(int timeout)
        throws PrinterException;
    public abstract void reset(int timeout)
            throws PrinterException;

    /**
     * Default for ports without discovery: always refuses; discovery-capable subclasses override
     * both overloads.
     */
    public void startDiscoveryPrinter(PrinterListener listener, int timeout, int option)
        throws PrinterException {
    	throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, "The port which cannot be used was specified.");
    }
	public void startDiscoveryPrinter(PrinterListener listener, Context context)
    	throws PrinterException {
    	throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, "The port which cannot be used was specified.");
    }
    public void cancelDiscoveryPrinter(){}
    public void closeConnection() throws PrinterException {}
    /**
     * Returns the held list itself when set, otherwise a new empty list, so callers never get
     * null.
     */
    public ArrayList <PrinterInfo> getFoundPrinter() {
        if (mPrinterList != null) {
            return mPrinterList;
        } else {
            return new ArrayList<PrinterInfo>();
        }
    }

    /**
     * Hook run before each state read; the base version does nothing.
     */
    protected void checkConnectState() {
    }

    /**
     * Returns one of the STATE_ constants as last set through setConnectState.
     */
    public int getConnectState() {
        int state = STATE_NONE;

        checkConnectState();
        synchronized (mStateSync) {
            state = this.mNetworkState;
        }
        return state;
    }

    protected void setConnectState(int state) {
        synchronized( mStateSync ) {
            LogCatUtil.debug(  
                CLASS_NAME,
                "setConnectState",
                2,
                mNetworkState + " -> " + state
            );
            this.mNetworkState = state;
        }
    }

    public int getLastSendSize() {
        return mLastSendSize;
    }

    /**
     * Sleeps only for what is left of 40 ms since mCloseTime; e.g. closed 15 ms ago gives a 25 ms
     * sleep, closed 40 ms or more ago gives none. An interrupt ends the sleep early and is
     * swallowed.
     */
    protected void sleepBeforeConnect() {

        final long sleepTime = 40;

        long timeSinceClose = new Date().getTime() - mCloseTime;
        long actualTimeToSleep = sleepTime - timeSinceClose;
        if (timeSinceClose < sleepTime) {
            try {
                Thread.sleep(actualTimeToSleep);
            } catch (InterruptedException e) {
            }
            LogCatUtil.debug(  
                CLASS_NAME,
                "sleepBeforeConnect",
                2,
                "sleepTime=" + actualTimeToSleep
            );
        }
    }

    /**
     * Default hooks around a print job: preprocessor reports false and postprocessor does nothing.
     */
    public boolean preprocessor(int printerId) throws PrinterException {
        return false;
    }

    public void postprocessor(int printerId) throws PrinterException {
    }

    public abstract boolean isSendProcessComplete()
        throws PrinterException;

    public boolean isResetting() {
        synchronized (this.mIsResettingSync) {
            return this.mIsResetting;
        }
    }

    /**
     * Sets the flag under its lock and always returns true.
     */
    public boolean setmIsResetting(boolean state) {
        synchronized (this.mIsResettingSync) {
            this.mIsResetting = state;
            return true;
        }
    }

    private static final String CLASS_NAME = "ManagerBase";
    /**
     * Starts as 0, which equals STATE_NONE; changed only through setConnectState.
     */
    private int mNetworkState;
}
