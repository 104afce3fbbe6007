/*
 * Drives a USB printer through the Android USB host API. connect finds the device with the fixed
 * vendor id and a product id parsed from the handle, takes the bulk endpoints of interface 0,
 * opens it and records the USB key in the shared open-port list, so a second connect fails with a
 * sharing violation. send and receive each hand one job to a worker thread and poll it every 10 ms
 * until it completes or the caller's timeout passes. Any failed transfer calls connectionLost,
 * which releases the device, clears the connection fields and sets state none, so later calls
 * report the port closed.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * USB port manager. Two worker threads start in the constructor and end once idle after close;
 * a connect after a close starts new ones. Send and receive hand them work and poll for completion.
 */
public class UsbManager extends ManagerBase {

    private static final String CLASS_NAME = "UsbManager";
    private static final String ACTION_USB_PERMISSION =
    	    "com.android.example.USB_PERMISSION";
    /**
     * Only devices with this vendor id are considered by connect.
     */
    private static final int VENDOR_ID = 0x0619;

    private android.hardware.usb.UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mInputEndpoint;
    private UsbEndpoint mOutputEndpoint;

    /**
     * Lock only for reset, so a reset does not wait behind a send that holds mOutputSync.
     */
    private final Object mResetOutputSync = new Object();
    private SendThread mSendThread;
    private ReceiveThread mReceiveThread;

    /**
     * Workers start before any connect and idle, checking for work every 1 ms.
     */
    public UsbManager() {
        startWorkerThreads();
    }

    /** Starts the send and receive threads; close ends them. */
    private void startWorkerThreads() {
        mSendThread = new SendThread();
        mSendThread.start();
        mReceiveThread = new ReceiveThread();
        mReceiveThread.start();
    }

    /**
     * The handle's string form must be a decimal product id; Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    public void connect(Object phandle, Context pcontext)
        throws PrinterException {

        mUsbManager = (android.hardware.usb.UsbManager)
            pcontext.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(
                pcontext, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // E.g. a handle of "1234" gives productId 1234, logged as 000004D2.
        int productId = Integer.parseInt(phandle.toString());
        LogCatUtil.debug(  
            CLASS_NAME, "connect",
            0,
            String.format("%08X", productId)
        );

        if (mUsbManager == null) {
            throw new PrinterException(
                PrinterException.ERROR_ACCESS_DENIED, "Failed to get handle.");
        }
        // A previous close stopped the workers, so fresh ones are needed before any transfer.
        if (mSendThread.mStop) {
            startWorkerThreads();
        }
        super.sleepBeforeConnect();
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        boolean isFound = false;
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VENDOR_ID
                && device.getProductId() == productId) {
                // The permission request is answered asynchronously; openDevice runs right away,
                // and its SecurityException is turned into access denied below.
                mUsbManager.requestPermission(device, mPermissionIntent);
                // Only interface 0 is used; if it has more than one bulk endpoint per direction,
                // the last one found is kept.
                mInterface = device.getInterface(0);
                int epCount = mInterface.getEndpointCount();
                for (int index = 0; index < epCount; index++) {
                    if (mInterface.getEndpoint(index).getType() ==
                            UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (mInterface.getEndpoint(index).getDirection()
                                == UsbConstants.USB_DIR_IN) {
                            mInputEndpoint = mInterface.getEndpoint(index);
                        } else {
                            mOutputEndpoint = mInterface.getEndpoint(index);
                        }
                    }
                }
                try{
                    // Check and add happen under one static lock, so two managers cannot both open
                    // the USB port.
                    synchronized (mPortAccessSync) {
                        for (String adr : mListOpenAddress) {
                            if (adr.equals(mDummyUsbAddress)) {
                                throw new PrinterException(
                                    PrinterException.ERROR_SHARING_VIOLATION,
                                    "Port already open.");
                            }
                        }

                        mConnection = mUsbManager.openDevice(device);

                        if (mConnection == null) {
                            throw new PrinterException(
                                PrinterException.ERROR_DEVICE_NOT_CONNECTED,
                                "Failed to connect.");
                        }
                        mListOpenAddress.add(mDummyUsbAddress);
                    }
                } catch(final SecurityException e) {
                    throw new PrinterException(
                        PrinterException.ERROR_ACCESS_DENIED, "Failed to get handle.");
                }
                // Claims the interface with force, detaching any kernel driver bound to it.
                mConnection.claimInterface(mInterface, true);
                isFound = true;
                // Stops at the first matching device.
                break;
            }
        }
        if (!isFound) {
            throw new PrinterException(
                PrinterException.ERROR_DEVICE_NOT_CONNECTED, "Failed to connect.");
        }
        super.setConnectState(STATE_CONNECTED);
        super.mLastSendSize = 0;

        LogCatUtil.debug(  
            CLASS_NAME, "connect",
            1
        );
    }

    /**
     * Only the overload taking a Context can connect; this one always refuses.
     */
    public void connect(Object objRef, boolean allModelFlag)
        throws PrinterException {
        throw new PrinterException(
            PrinterException.ERROR_ACCESS_DENIED, "Failed to get handle.");
    }

     /**
      * Also always refuses; use the Context overload.
      */
     public void connect(Object objRef)
        throws PrinterException {
        throw new PrinterException(
            PrinterException.ERROR_ACCESS_DENIED, "Failed to get handle.");
    }

    /**
     * Stop flags are set before the state check, so workers end even when close then throws; each
     * worker finishes its current job before exiting.
     */
    public void close(boolean isImmediate)
        throws PrinterException {
    	LogCatUtil.debug(  
            CLASS_NAME, "close",
             0);
         // Ends the worker threads, also after a lost connection.
         mSendThread.mStop = true;
         mReceiveThread.mStop = true;
         int connectState = getConnectState();
         if (mConnection == null || connectState == STATE_NONE) {
             throw new PrinterException(
                 PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
         }

         // Taking mOutputSync makes close wait for a send in progress to return.
         synchronized (mOutputSync) {
             closeUsbDeviceConnection(mConnection, mInterface);
         }

        super.setConnectState(STATE_NONE);
        // Read by sleepBeforeConnect to space the next connect.
        mCloseTime = new Date().getTime();

        LogCatUtil.debug(  
            CLASS_NAME, "close",
            1
        );
    }

    /**
     * Rejects null or empty data, then sends the whole array from offset 0.
     */
    public void send(int printerId, byte[] byteBuffer, int timeout)
            throws PrinterException {
        super.mLastSendSize = 0;
        if (byteBuffer == null || byteBuffer.length == 0) {
            throw new PrinterException(
                PrinterException.ERROR_DATA_SIZE_ZERO,
                "The data whose data size is 0 byte was specified."
            );
        }
        send(printerId, byteBuffer, 0, byteBuffer.length, timeout);
    }

    /**
     * Sends under mOutputSync, so only one send runs at a time. The worker writes in chunks of up
     * to 1024 bytes: 3000 bytes go as 1024, 1024 and 952 if the device takes each chunk whole. The
     * caller polls every 10 ms. Offset and size are passed to the worker as given.
     */
    public void send(int printerId, byte[] byteBuffer, int offset, int size, int timeout)
            throws PrinterException {
    	LogCatUtil.debug(  
            CLASS_NAME, "send",
            0);
        super.mLastSendSize = 0;
        if (byteBuffer == null || byteBuffer.length == 0) {
            throw new PrinterException(
                PrinterException.ERROR_DATA_SIZE_ZERO,
                "The data whose data size is 0 byte was specified."
            );
        } else if (mConnection == null || mOutputEndpoint == null) {
            throw new PrinterException(
                PrinterException.ERROR_PORT_NOT_OPENED,
                "Port closed."
            );
        } else if (timeout <= 0) {
            throw new PrinterException(
                PrinterException.ERROR_TIMEOUT, "Send timeout.");
        }

        synchronized (this.mOutputSync) {

            // The same deadline goes to the worker so each bulk transfer's own timeout shrinks as
            // time runs out.
            final long endTime = (new Date()).getTime() + timeout;
            mSendThread.setmTimeoutTime(endTime);

            mSendThread.startSend(byteBuffer, offset, size);

            try {
                while (!mSendThread.isComplete()) {
                    if (endTime <= (new Date()).getTime()) {
                        // Flags the timeout before marking the job done, so the worker does not
                        // treat the failing transfer as a lost connection.
                        mSendThread.setmTimeoutThrown(true);
                        mSendThread.setmComplete(true);
                        LogCatUtil.debug(  
                            CLASS_NAME,
                            "send",
                            2,
                            "Send timeout."
                        );
                        throw new PrinterException(
                            PrinterException.ERROR_TIMEOUT,
                            "Send timeout."
                        );
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                PrinterException exc = mSendThread.getException();
                if (exc != null) {
                    throw exc;
                }
            } finally {
                // Runs on success, timeout and error alike, so getLastSendSize reports the bytes
                // actually sent, e.g. 2048 if a timeout hit during the third chunk of 3000.
                super.mLastSendSize = mSendThread.getSendSize();
            }
        }

        LogCatUtil.debug(  
            CLASS_NAME, "send",
            1);
        return;
    }

    /**
     * One receive returns the first non-empty read, up to 1024 bytes; data is not gathered across
     * reads. Reads are serialized by mInputSync.
     */
    public byte[] receive(int printerId, int timeout)
        throws PrinterException {

        LogCatUtil.debug(  
            CLASS_NAME, "receive",
            0);

        if (mConnection == null || mInputEndpoint == null) {
            throw new PrinterException(
                PrinterException.ERROR_PORT_NOT_OPENED,
                "Port closed."
            );
        } else if (timeout <= 0) {
            throw new PrinterException(
                PrinterException.ERROR_TIMEOUT,
                "Receive timeout."
            );
        }

        byte[] buff = null;

        synchronized (mInputSync) {

            final long endTime = (new Date()).getTime() + timeout;

            mReceiveThread.startReceive();

            while (!mReceiveThread.isCompleate()) {
                if (endTime <= (new Date()).getTime()) {
                    // Marking the job done stops the worker polling for it; the caller gets a
                    // timeout rather than partial data.
                    mReceiveThread.setmComplete(true);
                    LogCatUtil.debug(  
                        CLASS_NAME, "receive",
                        2,
                        "Receive timeout."
                    );
                    throw new PrinterException(
                        PrinterException.ERROR_TIMEOUT, "Receive timeout.");
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }

            PrinterException exc = mReceiveThread.getException();
            if (exc != null) {
                // A failure reported by the send thread takes precedence
                PrinterException sendExc = mSendThread.getException();
                if (sendExc != null) {
                    throw sendExc;
                }
                throw exc;
            }
            // The array is sized to exactly the bytes read.
            buff = mReceiveThread.getReceiveData();
        }

        LogCatUtil.debug(  
            CLASS_NAME, "receive",
            1);
        return buff;
    }

    /**
     * Discards pending input with a single 10 ms read of up to 256 bytes, ignoring its result;
     * does nothing when the port is not open.
     */
    public void deleteReceiveData(int timeout)
        throws PrinterException {
        if (mConnection != null && mInputEndpoint != null) {
            synchronized (mInputSync) {
                byte[] buffer = new byte[256];
                mConnection.bulkTransfer(
                    mInputEndpoint, buffer, 256, 10);
            }
        }
    }

    public void reset(final int timeout)
        throws PrinterException {

        int result = 0;

        LogCatUtil.debug(  
            CLASS_NAME, "reset",
            0);

        if (mConnection == null || mOutputEndpoint == null) {
            throw new PrinterException(
                PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        } else if (timeout <= 0) {
            throw new PrinterException(
                PrinterException.ERROR_TIMEOUT, "Send timeout.");
        }

        // A negative result from the control transfer is taken as a lost connection: the device is
        // released before the error is thrown.
        synchronized (mResetOutputSync) {
            // Class-specific control request on the interface
            result = mConnection.controlTransfer(
                33,
                2,
                0,
                0,
                null,
                0,
                timeout
            );

            if (result < 0) {
                connectionLost();
                throw new PrinterException(
                    PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
            }
        }

        LogCatUtil.debug(  
            CLASS_NAME, "reset",
            1
        );
    }

    /**
     * Called from the worker threads as well as reset; afterwards send and receive throw port
     * closed.
     */
    private void connectionLost() {
        closeUsbDeviceConnection(mConnection, mInterface);
        super.setConnectState(STATE_NONE);
    }
     
    /**
     * Holds both this instance's lock and the shared port lock. The USB key is removed even when
     * the connection is already null, so the port can be opened again. The fields are cleared even
     * if release or close throws.
     */
    private synchronized void closeUsbDeviceConnection(
        UsbDeviceConnection connection, UsbInterface usbInterface) {
        synchronized (mPortAccessSync) {
            mListOpenAddress.remove(mDummyUsbAddress);
            if (connection != null) {
                try {
                    if (usbInterface != null) {
                        connection.releaseInterface(usbInterface);
                    }
                    connection.close();
                } catch (Exception e) {
                } finally {
                    mConnection = null;
                    mInterface = null;
                    mInputEndpoint = null;
                    mOutputEndpoint = null;
                }
            }
        }
    }

    /**
     * Runs send jobs posted by startSend; job fields change under mSendCompleteSync, and mJob
     * counts jobs so a late result cannot be credited to a newer one.
     */
    public class SendThread extends Thread {
        private static final String CLASS_NAME = "SendThread";

        private byte[] mBuffer;
        private int mOffset;
        private int mSize;
        private long mTimeoutTime;

        private PrinterException mException = null;

        /**
         * Starts complete, so the thread idles until the first job.
         */
        private boolean mComplete = true;
        private int mSendTotalSize = 0;
        private volatile int mJob = 0;
        private volatile boolean mStop = false;

        private final Object mTimeoutTimeSync = new Object();
        private boolean mTimeoutThrown = false;
        private final Object mTimeoutThrownSync = new Object();

        public SendThread() {
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Resets progress and error for a new job and raises priority; the buffer is used by
         * reference, not copied.
         */
        public void startSend(byte[] data, int offset, int size) {
            synchronized (mSendCompleteSync) {

                LogCatUtil.debug(  
                    CLASS_NAME, "startSend",
                    2,
                    "size=" + size
                );

                setPriority(Thread.NORM_PRIORITY);
                mBuffer = data;
                mOffset = offset;
                mSize = size;
                mException = null;
                mSendTotalSize = 0;
                mJob++;
                mComplete = false;
            }
        }

        /**
         * Each pass writes one chunk. The loop ends only when a stop is requested and no job is
         * pending, so a started job is not cut off by close.
         */
        public void run() {

            LogCatUtil.debug(  
                CLASS_NAME, "run",
                0
            );

            byte[] sendData = new byte[SEND_USB_BUFFER_SIZE];
            while (!mStop || !isComplete()) {
                if (!isComplete()) {
                    // Job number taken before the transfer, compared after it.
                    int job = mJob;
                    // Completion is found at the top of the next pass once the total reaches the
                    // size; a size of 0 completes without any transfer.
                    if (mSendTotalSize >= mSize) {
                        setmComplete(true);
                        continue;
                    }
                    int sendSize;
                    // E.g. size 3000 with 2048 sent leaves 952, sent as one chunk.
                    int remainSize = mSize - mSendTotalSize;
                    if (remainSize > SEND_USB_BUFFER_SIZE) {
                        sendSize = SEND_USB_BUFFER_SIZE;
                    } else {
                        sendSize = remainSize;
                    }
                    try {
                        java.lang.System.arraycopy(
                            mBuffer,
                            (mOffset + mSendTotalSize),
                            sendData,
                            0,
                            sendSize
                        );
                        LogCatUtil.debug( 
                            CLASS_NAME, "run",
                            2,
                            "bulkTransfer"
                        );

                        // Time left to the deadline plus 50 ms, e.g. 300 ms left gives 350; if the
                        // deadline has passed, 1 ms is used.
                        int timeoutRemaining =
                            (int) (this.getmTimeoutTime() - (new Date()).getTime());
                        if (timeoutRemaining < 0) {
                            timeoutRemaining = 1;
                        } else {
                            timeoutRemaining += 50;
                        }

                        int sendResult = mConnection.bulkTransfer(
                            mOutputEndpoint,
                            sendData,
                            sendSize,
                            timeoutRemaining
                        );

                        // A failure after the caller timed out is ignored, since that job is
                        // already finished; otherwise it counts as a lost connection.
                        if (sendResult < 0) {
                            if (!ismTimeoutThrown()) {
                                LogCatUtil.debug(  
                                    CLASS_NAME, "sendResult < 0",
                                    2);
                                connectionLost();
                                mException = new PrinterException(
                                    PrinterException.ERROR_PORT_NOT_OPENED,
                                    "Port closed."
                                );
                                setmComplete(true);
                            }
                        } else {
                            LogCatUtil.debug(  
                                CLASS_NAME,
                                "run",
                                2,
                                "bulkTransfer sendSize=" + sendResult
                            );
                            // The device may take fewer bytes than the chunk; the rest is sent
                            // next. A transfer that outlived its job's timeout counts for no
                            // later job.
                            synchronized (mSendCompleteSync) {
                                if (job == mJob) {
                                    mSendTotalSize += sendResult;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogCatUtil.debug(  
                            CLASS_NAME,
                            "run",
                            2,
                            "Send data failed.\n" + e.getMessage()
                        );
                        connectionLost();
                        mException = new PrinterException(
                            PrinterException.ERROR_PORT_NOT_OPENED, "Port closed."
                        );
                        setmComplete(true);
                    } finally {
                        // Clears the flag after one transfer, so the next job starts with it
                        // unset.
                        if (ismTimeoutThrown()) {
                            setmTimeoutThrown(false);
                        }
                    }
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        public boolean isComplete() {
            synchronized (mSendCompleteSync) {
                return mComplete;
            }
        }

        /**
         * Read without the lock; callers read it after the job is complete.
         */
        public PrinterException getException() {
            return mException;
        }

        public int getSendSize() {
            return mSendTotalSize;
        }

        /**
         * Drops to minimum priority whenever a job ends, since the thread then only idles.
         */
        private void setmComplete(boolean complete) {
            synchronized (mSendCompleteSync) {
                if (complete) {
                    setPriority(Thread.MIN_PRIORITY);
                }
                mComplete = complete;
                LogCatUtil.debug(  
                    CLASS_NAME,
                    "SendThread::setmComplete",
                    2,
                    "mComplete = " + mComplete
                );
            }
        }

        public long getmTimeoutTime() {
            synchronized (mTimeoutTimeSync) {
                return mTimeoutTime;
            }
        }

        public void setmTimeoutTime(long aTimeoutTime) {
            synchronized (mTimeoutTimeSync) {
                mTimeoutTime = aTimeoutTime;
            }
        }

        private void setmTimeoutThrown(boolean aTimeoutThrown) {
            synchronized (mTimeoutThrownSync) {
                mTimeoutThrown = aTimeoutThrown;
            }
        }

        public boolean ismTimeoutThrown() {
            synchronized (mTimeoutThrownSync) {
                return mTimeoutThrown;
            }
        }
    }

    /**
     * Runs one read job per startReceive, trying a 10 ms bulk read until data arrives or the
     * caller gives up.
     */
    public class ReceiveThread extends Thread {
        private static final String CLASS_NAME = "ReceiveThread";

        private boolean mComplete = true;

        private byte[] mReceiveData = null;
        private PrinterException mException = null;
        private volatile boolean mStop = false;

        public ReceiveThread() {
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Clears the previous result and error before marking a new job pending.
         */
        public void startReceive() {
            synchronized (mReceiveCompleteSync) {
                setPriority(Thread.NORM_PRIORITY);
                mException = null;
                mReceiveData = null;
                mComplete = false;
            }
        }

        public void run() {

            LogCatUtil.debug(  
                CLASS_NAME, "run",
                0
            );

            byte[] receiveData = new byte[SEND_USB_BUFFER_SIZE];
            int receiveResult = 0;
            // Same exit rule as the send thread: a pending read keeps the thread alive after a
            // stop request.
            while (!mStop || !isCompleate()) {
                if (!isCompleate()) {
                    try {
                        receiveResult = mConnection.bulkTransfer(
                            mInputEndpoint,
                            receiveData,
                            SEND_USB_BUFFER_SIZE,
                            10
                        );
                        // A zero or negative result means nothing was read yet: sleep 10 ms and
                        // retry; only an exception ends the job as a lost connection.
                        if (receiveResult > 0) {
                            mReceiveData = new byte[receiveResult];
                            System.arraycopy(receiveData, 0, mReceiveData, 0, receiveResult);
                            setmComplete(true);
                        } else {
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (Exception e) {
                        LogCatUtil.debug(  
                            CLASS_NAME,
                            "run",
                            2,
                            "Receive data failed.\n" + e.getMessage()
                        );
                        connectionLost();
                        mException = new PrinterException(
                            PrinterException.ERROR_PORT_NOT_OPENED, "Port closed."
                        );
                        setmComplete(true);
                    }
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Job state is read under mReceiveCompleteSync, the same lock startReceive and
         * setmComplete use.
         */
        public boolean isCompleate() {
            synchronized (mReceiveCompleteSync) {
                return mComplete;
            }
        }

        public byte[] getReceiveData() {
            return mReceiveData;
        }

        public PrinterException getException() {
            return mException;
        }

        private void setmComplete(boolean complete) {
            synchronized (mReceiveCompleteSync) {
                if (complete) {
                    setPriority(Thread.MIN_PRIORITY);
                }
                mComplete = complete;
                LogCatUtil.debug(  
                    CLASS_NAME,
                    "ReceiveThread::setmComplete",
                    2,
                    "mComplete = " + mComplete
                );
            }
        }
    }

    /**
     * Always true, because send returns only after its job completes or times out.
     */
    @Override
    public boolean isSendProcessComplete() {
        return true;
    }
}
