/*
 * Prints one Job on an Epson-SDK printer and turns failures into a PrintException built from the
 * printer's status. print creates the SDK printer for the model found in the job printer's name
 * and buffers either bitmap or text commands, followed by a feed and a cut. It then connects to a
 * prefixed address, checks that the printer is online, sends the data and polls until
 * onPtrReceive, registered as the receive listener, sets the shared volatile result fields.
 * cleanupPrinter runs on every exit path to disconnect, clear the buffer and detach the listener.
 * printingComplete is never reset, so an instance serves a single print call.
 */
package com.galralor.restaurantapp.printing.adapter;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Job;
import com.galralor.restaurantapp.printing.PrintException;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.LogHelper;
import com.galralor.restaurantapp.printing.util.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EpsonPrint implements ReceiveListener {

    private static final int SEND_TIMEOUT_MS = 15000;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Polling budget: iterationCount runs from 0 to 150 inclusive, so at most 151 sleeps of 100
     * ms, about 15.1 s.
     */
    private static final int WAIT_CALLBACK_TIMEOUT_MS = 100;
    private static final int WAIT_CALLBACK_MAX_ITERATIONS = 150;

    private Printer mPrinter;
    private Job mJob;

    /**
     * Written by onPtrReceive and read by the polling loop in print, possibly on different
     * threads. volatile makes each write visible to the loop.
     */
    private volatile Boolean printingComplete = false;
    /**
     * Starts at the non-zero value 1. If no callback arrives before the wait ends, print treats
     * the job as failed, and getCallbackCodeText maps 1 to ERR_TIMEOUT.
     */
    private volatile int resultCode = 1;


    /**
     * Selects how mapException turns its code into one extra error key: ERROR uses the exception
     * table, CALLBACK the callback table, and IGNORE adds none.
     */
    public enum CodeType {
        IGNORE,
        CALLBACK,
        ERROR
    }

    public EpsonPrint(Job job) {
        this.mJob = job;
    }

    public void print() throws Exception {
        try {
            // Commands are buffered before connecting, so a command error fails before any
            // connection is made.
            mPrinter = new Printer(getPrinterModelId(), 0, View.getActivityContext());
            mPrinter.setReceiveEventListener(this);
            Log.i("PRINTING", "EPSON create ");
            addCommands();
            Log.i("PRINTING", "EPSON add commands");
            LogHelper.i(mJob, "BEFORE CONNECT");

            try {
                mPrinter.connect(getFullAddress(), CONNECT_TIMEOUT_MS);
                Log.i("PRINTING", "EPSON connect");
            } catch (Exception e) {
                // When a USB connect fails, the attached USB devices are logged before the
                // original exception is rethrown and mapped by the catches below.
                if (mJob.printer.connectivity == Connectivity.USB) {
                    rescanUsb();
                }
                throw e;
            }
            // Fails early with mapped status errors if the printer reports no connection or is
            // offline, before any data is sent.
            checkIsPrintable();
            Log.i("PRINTING", "EPSON check is printable");
            LogHelper.i(mJob, "AFTER CONNECT - BEFORE SEND");
            mPrinter.sendData(SEND_TIMEOUT_MS);
            Log.i("PRINTING", "EPSON sendData");
            int iterationCount = 0;
            // Polls until the callback flags completion or the budget runs out. A timeout leaves
            // resultCode at its initial 1.
            while (!printingComplete && iterationCount <= WAIT_CALLBACK_MAX_ITERATIONS) {
                Async.sleepWithoutException(WAIT_CALLBACK_TIMEOUT_MS);
                iterationCount++;
                Log.i("PRINTING", "EPSON wait sleep iteration " + iterationCount);
            }
            Log.i("PRINTING", "EPSON finished wait for event handler " +
                    "with printingComplete value: " + printingComplete.toString() + " and resultCode: " + resultCode);
            LogHelper.i(mJob, "AFTER SEND");
            // 0 is the only code treated as success.
            if (resultCode != 0) {
                Log.i("PRINTING", "EPSON callback code is not returned or not successful");
                throw mapException(resultCode, CodeType.CALLBACK);
            }
        } catch (Epos2Exception e) {
            // SDK exceptions carry their own error status, which is looked up in the exception
            // table.
            throw mapException(e.getErrorStatus(), CodeType.ERROR);
        } catch (PrintException e) {
            // Already mapped errors, such as those from checkIsPrintable or the callback check,
            // pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a PrintException built from the printer status alone.
            throw mapException(0, CodeType.IGNORE);
        } finally {
            // Runs on success and failure alike. Any exception above has already been built from
            // the status of the still-connected printer.
            cleanupPrinter();
        }
    }

    /**
     * Builds error keys from the current printer status, then appends the key for code, if one
     * exists. With no printer or no status, the list stays empty. Example: cover open plus
     * callback code 7 yields err_cover_open and ERR_EMPTY.
     */
    private Exception mapException(int code, CodeType codeType) {
        Log.i("PRINTING", "EPSON running mapException");
        ArrayList<String> errors = new ArrayList<>();

        PrinterStatusInfo status = null;
        if (mPrinter != null) {
            status = mPrinter.getStatus();
        }

        if (status == null) {
            Log.i("PRINTING", "EPSON running mapException - exit because status is null");
            return new PrintException(errors);
        }

        if (status.getConnection() == 0) {
            errors.add("err_no_response");
        }
        if (status.getCoverOpen() == 1) {
            errors.add("err_cover_open");
        }
        if (status.getPaper() == 2) {
            errors.add("err_paper_empty");
        }
        if ((status.getPaperFeed() == 1) || (status.getPanelSwitch() == 1)) {
            errors.add("err_paper_feed");
        }
        if ((status.getErrorStatus() == 1) || (status.getErrorStatus() == 2)) {
            errors.add("err_autocutter");
        }
        if (status.getErrorStatus() == 3) {
            errors.add("err_unrecover");
        }
        if (status.getErrorStatus() == 4) {
            // For error status 4, the auto-recover value picks the specific cause. Values 0 to 2
            // also add the general err_overheat key.
            if (status.getAutoRecoverError() == 0) {
                errors.add("err_overheat_head");
                errors.add("err_overheat");
            }
            if (status.getAutoRecoverError() == 1) {
                errors.add("err_overheat_motor");
                errors.add("err_overheat");
            }
            if (status.getAutoRecoverError() == 2) {
                errors.add("err_overheat_battery");
                errors.add("err_overheat");
            }
            if (status.getAutoRecoverError() == 3) {
                errors.add("err_wrong_paper");
            }
        }
        if (status.getBatteryLevel() == 0) {
            errors.add("err_battery_real_end");
        }

        String specificCode = null;
        switch (codeType) {
            case ERROR:
                specificCode = getExceptionCodeText(code);
                break;
            case CALLBACK:
                specificCode = getCallbackCodeText(code);
                break;
            case IGNORE:
                break;
        }
        if (specificCode != null) {
            errors.add(specificCode);
        }

        // err_offline is added only when no other key explains the failure, so it never hides a
        // more specific cause.
        if (status.getOnline() == 0 && errors.isEmpty()) {
            errors.add("err_offline");
        }

        return new PrintException(errors);
    }

    private void cleanupPrinter() {
        if (mPrinter == null) {
            return;
        }
        // Disconnect errors are logged and swallowed, so the buffer and listener are still cleared
        // and the exception already thrown from print is not replaced.
        try {
            mPrinter.disconnect();
            Log.i("PRINTING", "EPSON disconnect");
        } catch (Exception ex) {
            Log.e("PRINTING", "EPSON disconnect error: " + ex.getMessage());
        }

        mPrinter.clearCommandBuffer();
        Log.i("PRINTING", "EPSON clear command buffer");
        mPrinter.setReceiveEventListener(null);
        Log.i("PRINTING", "EPSON clear event listener");
    }

    @Override
    public void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId) {
        Log.i("PRINTING", "EPSON status update: " + status.toString());
        // Code 13 is ignored and keeps the wait in print running. Any other code ends the wait.
        if (code == 13) {
            return;
        }

        // The code is set first, so print() never sees the job complete with the old code.
        resultCode = code;
        printingComplete = true;
    }

    /**
     * Only logs what the USB manager reports: the device list size, the first device entry and the
     * accessory count. It changes no state.
     */
    private void rescanUsb() {
        Log.i("PRINTING", "EPSON_USB: Rescan USB start");
        Context context = View.getActivityContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.e("PRINTING", "EPSON_USB: USB manager is null.");
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null) {
            Log.i("PRINTING", "EPSON_USB: Device list size: " + deviceList.entrySet().size());
            Set<Map.Entry<String, UsbDevice>> deviceEntryList = deviceList.entrySet();
            Iterator<Map.Entry<String, UsbDevice>> deviceEntryListIterator = deviceEntryList.iterator();
            if (deviceEntryListIterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = deviceEntryListIterator.next();
                Log.d("PRINTING", "EPSON_USB: Device: " + entry.getKey() + " = " + entry.getValue());
            }
        }
        final UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        if (accessoryList != null) {
            Log.i("PRINTING", "EPSON_USB: USB accessory list length: " + accessoryList.length);
        }
    }

    /**
     * Maps the uppercased printer name to a model id by substring, and the first match wins.
     * Unmatched names get 8, the same as T70. Longer keys are tested before their shorter
     * prefixes, so a name containing P60II gets 4 rather than 3, and T90KP gets 14 rather than 13.
     */
    private int getPrinterModelId() {
        String modelName = mJob.printer.name.toUpperCase();
        int modelId = 8;
        if (modelName.contains("M10")) {
            modelId = 0;
        } else if (modelName.contains("M30")) {
            modelId = 1;

        } else if (modelName.contains("P20")) {
            modelId = 2;
        } else if (modelName.contains("P60II")) {
            modelId = 4;
        } else if (modelName.contains("P60")) {
            modelId = 3;
        } else if (modelName.contains("P80")) {
            modelId = 5;

        } else if (modelName.contains("T20")) {
            modelId = 6;
        } else if (modelName.contains("T60")) {
            modelId = 7;
        } else if (modelName.contains("T70")) {
            modelId = 8;
        } else if (modelName.contains("T81")) {
            modelId = 9;
        } else if (modelName.contains("T82")) {
            modelId = 10;
        } else if (modelName.contains("T83")) {
            modelId = 11;
        } else if (modelName.contains("T88")) {
            modelId = 12;
        } else if (modelName.contains("T90KP")) {
            modelId = 14;
        } else if (modelName.contains("T90")) {
            modelId = 13;

        } else if (modelName.contains("U220")) {
            modelId = 15;
        } else if (modelName.contains("U330")) {
            modelId = 16;

        } else if (modelName.contains("L90")) {
            modelId = 17;
        } else if (modelName.contains("H6000")) {
            modelId = 18;
        }
        return modelId;
    }

    /**
     * Prefixes the stored address with the connection type; for example, a BLUETOOTH printer with
     * address X becomes 'BT:X'. Other connectivity values throw a PrintException keyed
     * err_bad_connection_type.
     */
    private String getFullAddress() throws PrintException {
        String prefix;
        switch (mJob.printer.connectivity) {
            case TCP:
                prefix = "TCP";
                break;
            case BLUETOOTH:
                prefix = "BT";
                break;
            case USB:
                prefix = "USB";
                break;
            default:
                throw new PrintException(PrintException.addMessage(null, "err_bad_connection_type"));
        }
        return prefix + ":" + mJob.printer.address;
    }

    private void checkIsPrintable() throws Exception {
        PrinterStatusInfo status = mPrinter.getStatus();
        // A null status counts as not printable, the same as no connection or offline.
        if (status == null || status.getConnection() == 0 || status.getOnline() == 0) {
            throw mapException(0, CodeType.IGNORE);
        }
    }

    private void addCommands() throws Epos2Exception {
        // A receipt bitmap takes precedence over its text. Either way, the buffer ends with a feed
        // and a cut.
        if (mJob.receipt.bitmap != null) {
            addBitmapCommands();
        } else {
            addTextCommands();
        }
        mPrinter.addFeedUnit(30);
        mPrinter.addCut(1);
    }

    private void addBitmapCommands() throws Epos2Exception {
        mPrinter.addTextAlign(1);
        mPrinter.addImage(mJob.receipt.bitmap, 0, 0, mJob.receipt.bitmap.getWidth(), mJob.receipt.bitmap.getHeight(),
                1, 0, 0, -2.0,
                0);
    }

    private void addTextCommands() throws Epos2Exception {
        mPrinter.addTextFont(0);
        mPrinter.addTextAlign(0);
        mPrinter.addLineSpace(30);
        mPrinter.addTextLang(0);
        mPrinter.addTextSize(1, 1);
        mPrinter.addTextStyle(0, 0, 0, 1);
        mPrinter.addHPosition(0);
        mPrinter.addText(mJob.receipt.text);
    }

    /**
     * Maps an exception error status to its key. Unlisted codes, including 0, return null, so
     * mapException adds no key.
     */
    private String getExceptionCodeText(int errorStatus) {
        String currentError = null;
        switch (errorStatus) {
            case 1:
                currentError = "ERR_PARAM";
                break;
            case 2:
                currentError = "ERR_CONNECT";
                break;
            case 3:
                currentError = "ERR_TIMEOUT";
                break;
            case 4:
                currentError = "ERR_MEMORY";
                break;
            case 5:
                currentError = "ERR_ILLEGAL";
                break;
            case 6:
                currentError = "ERR_PROCESSING";
                break;
            case 7:
                currentError = "ERR_NOT_FOUND";
                break;
            case 8:
                currentError = "ERR_IN_USE";
                break;
            case 9:
                currentError = "ERR_TYPE_INVALID";
                break;
            case 10:
                currentError = "ERR_DISCONNECT";
                break;
            case 11:
                currentError = "ERR_ALREADY_OPENED";
                break;
            case 12:
                currentError = "ERR_ALREADY_USED";
                break;
            case 13:
                currentError = "ERR_BOX_COUNT_OVER";
                break;
            case 14:
                currentError = "ERR_BOX_CLIENT_OVER";
                break;
            case 15:
                currentError = "ERR_UNSUPPORTED";
                break;
            case 255:
                currentError = "ERR_FAILURE";
                break;
        }
        return currentError;
    }

    /**
     * Callback table. Unlisted codes such as 0, 11 and 13 return null.
     */
    private String getCallbackCodeText(int errorStatus) {
        String currentError = null;
        switch (errorStatus) {
            case 1:
                currentError = "ERR_TIMEOUT";
                break;
            case 2:
                currentError = "ERR_NOT_FOUND";
                break;
            case 3:
                currentError = "ERR_AUTORECOVER";
                break;
            case 4:
                currentError = "ERR_COVER_OPEN";
                break;
            case 5:
                currentError = "ERR_CUTTER";
                break;
            case 6:
                currentError = "ERR_MECHANICAL";
                break;
            case 7:
                currentError = "ERR_EMPTY";
                break;
            case 8:
                currentError = "ERR_UNRECOVERABLE";
                break;
            case 9:
                currentError = "ERR_SYSTEM";
                break;
            case 10:
                currentError = "ERR_PORT";
                break;
            case 12:
                currentError = "ERR_JOB_NOT_FOUND";
                break;
            case 14:
                currentError = "ERR_SPOOLER";
                break;
            case 15:
                currentError = "ERR_BATTERY_LOW";
                break;
            case 16:
                currentError = "ERR_TOO_MANY_REQUESTS";
                break;
            case 17:
                currentError = "ERR_REQUEST_ENTITY_TOO_LARGE";
                break;
            case 255:
                currentError = "ERR_FAILURE";
                break;
        }
        return currentError;
    }
}
