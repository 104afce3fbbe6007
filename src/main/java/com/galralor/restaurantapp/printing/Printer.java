/*
 * Represents one printer and runs a single print job on it synchronously. print starts a worker
 * thread that calls the Epson, Star or Seiko adapter matching the manufacturer. The calling thread
 * then polls isPrinting every 100 ms for up to 300 checks, about 30 seconds. isPrinting,
 * printException and printingJob are shared with the worker and updated under the Printer's lock.
 * Job status is sent to the server through ApiClient.updateHistory, except for test jobs and Seiko
 * printers. Failures are shown in a dialog and logged.
 */
package com.galralor.restaurantapp.printing;

import android.util.Log;

import com.galralor.restaurantapp.printing.adapter.EpsonPrint;
import com.galralor.restaurantapp.printing.adapter.SeikoPrint;
import com.galralor.restaurantapp.printing.adapter.StarPrint;
import com.galralor.restaurantapp.printing.model.PrinterJobDB;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.LogHelper;
import com.galralor.restaurantapp.printing.util.View;

import java.util.ArrayList;
import java.util.HashMap;

public class Printer {
    /**
     * History id given to test prints; updateStatus sends nothing to the server for it.
     */
    public static final int TEST_ORDER_HISTORY_ID = -1;

    private static final String TAG_PRINTING = "PRINTING";

    public Connectivity connectivity;
    public String address;
    public String name;
    public Manufacturer manufacturer;
    /**
     * Volatile because the worker writes it and the polling thread reads it after the loop.
     */
    public volatile Exception printException;
    /**
     * Null unless the six-argument constructor was used.
     */
    public Integer numberOfCopies;
    public String wifiName;

    /**
     * Volatile so the polling loop in print sees the worker clearing it.
     */
    public volatile boolean isPrinting = false;
    /** The job whose worker may still set isPrinting and printException. */
    private Job printingJob;

    public Printer(Manufacturer manufacturer, Connectivity connectivity, String target, String name) {
        this.manufacturer = manufacturer;
        this.connectivity = connectivity;
        this.address = target;
        this.name = name;
    }

    public Printer(Manufacturer manufacturer, Connectivity connectivity, String address, String name,
                   int numberOfCopies, String wifiName) {
        this.manufacturer = manufacturer;
        this.connectivity = connectivity;
        this.address = address;
        this.name = name;
        this.numberOfCopies = numberOfCopies;
        this.wifiName = wifiName;
    }

    /**
     * Manufacturer comes from the raw server name, which still holds the brand word;
     * numberOfCopies stays null, and wifiName stays null when the network is null or empty.
     */
    public Printer(PrinterJobDB printerJob) {
        manufacturer = Manufacturer.getFromNameString(printerJob.name);
        connectivity = Connectivity.getFromString(printerJob.connectedBy);

        address = printerJob.address;

        name = normalizeNameFromServer(printerJob.name);
        if (printerJob.network != null && printerJob.network.length() > 0) {
            wifiName = printerJob.network;
        }
    }

    //EPSON TM18 -> TM18
    private String normalizeNameFromServer(String sName) {
        // Brand words are removed wherever they occur, and only in upper case, so "Star TSP" is
        // returned unchanged.
        sName = sName.replace("EPSON", "").replace("STAR", "").replace("SEIKO", "");
        return sName.trim();
    }

    public boolean print(final Job job) {
        Log.i(TAG_PRINTING, "Print job in progress: " + job.historyId);

        // INPROGRESS is reported before the worker starts.
        updateStatus(job, "INPROGRESS");

        final Printer printer = this;
        // Taking ownership under the lock means a still-running worker from an earlier job sees
        // that its job is no longer current.
        synchronized (printer) {
            isPrinting = true;
            printException = null;
            printingJob = job;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // UNKNOWN matches no case, so the worker ends without an exception and print
                    // returns true.
                    switch (printer.manufacturer) {
                        case EPSON:
                            new EpsonPrint(job).print();
                            break;
                        case STAR:
                            new StarPrint(job).print();
                            break;
                        case SEIKO:
                            new SeikoPrint().print(job);
                            break;
                    }
                } catch (Exception exc) {
                    Log.e(TAG_PRINTING, "Print job error for job with id " + job.historyId + ": " + exc.getMessage());
                    exc.printStackTrace();

                    synchronized (printer) {
                        // Only the worker whose job is still current may record its error.
                        if (printingJob == job) {
                            printException = exc;
                        }
                    }
                }

                synchronized (printer) {
                    if (printingJob == job) {
                        isPrinting = false;
                    }
                }
            }
        }).start();

        // 300 checks of 100 ms each give roughly a 30-second limit.
        int printingChecks = 300;

        while (isPrinting && (printingChecks > 0)) {
            Async.sleepWithoutException(100);

            printingChecks--;

            Log.i(TAG_PRINTING, "Waiting for printing; job history id: " + job.historyId + " printingChecks: " + printingChecks);
        }

        //timeout
        if (isPrinting) {
            // The worker thread keeps running after a timeout; once a later job has started it
            // leaves isPrinting and printException alone.
            isPrinting = false;
            // A timeout is reported as a PrintException carrying the "err_timeout" message.
            printException = new PrintException(PrintException.addMessage(null, "err_timeout"));
        }

        if (printException != null) {
            HashMap<String, Object> errorDetails = getErrorDetails(job, printException);

            View.showErrorDialog(getFullName(), errorDetails);
            LogHelper.e(job, errorDetails);

            updateStatus(job, "ERROR", errorDetails);

            // An error is shown in a dialog, logged and reported as ERROR before print returns
            // false.
            return false;
        } else {
            Log.i(TAG_PRINTING, "Print job success: " + job.historyId);

            updateStatus(job, "SUCCESS");

            return true;
        }
    }

    /**
     * ssidName is always present; "message" is added only for a PrintException with a non-null
     * messageList, so other exceptions contribute no message text.
     */
    private HashMap<String, Object> getErrorDetails(Job job, Exception exc) {
        HashMap<String, Object> errorDetails = new HashMap<>();

        errorDetails.put("ssidName", Manager.getWifiName());

        //inconsistency - sometimes we receive Exception, others PrintException
        ArrayList<String> messageList = null;
        if (exc instanceof PrintException) {
            messageList = ((PrintException) exc).messageList;
        }
        if (messageList != null) {
            errorDetails.put("message", messageList);
        }

        return errorDetails;
    }

    private void updateStatus(Job job, String status) {
        // Passes an empty map, so INPROGRESS and SUCCESS send only the status.
        updateStatus(job, status, new HashMap<String, Object>());
    }

    private void updateStatus(Job job, String status, HashMap<String, Object> errorDetails) {
        // Uses the job's own printer, not this object, to decide on skipping Seiko.
        if ((job.historyId != TEST_ORDER_HISTORY_ID) && (job.printer.manufacturer != Manufacturer.SEIKO)) {
            HashMap<String, Object> dataForServer = new HashMap<>();
            dataForServer.put("status", status);

            // error_details is sent only when there is at least one detail entry.
            if (errorDetails.size() > 0) {
                dataForServer.put("error_details", errorDetails);
            }

            Log.e(TAG_PRINTING, "DEBUG UPDATE HISTORY: " + job.historyId + " " + dataForServer.toString());

            ApiClient.updateHistory(job.historyId, dataForServer);
        }
    }

    /**
     * For example, EPSON with name "TM18" gives "EPSON TM18".
     */
    public String getFullName() {
        return manufacturer.toString() + " " + name;
    }
}
