/*
 * Prints one order each time the service is started with an "order_id" extra. onStartCommand
 * passes the id to a short-lived thread, which queues printOrder on a shared single-thread
 * executor, so orders print one after another. printOrder fetches the order's jobs from ApiClient,
 * builds a message from the locally stored order, and generates images from it. It then hands the
 * jobs to Manager, and only on overall success marks the order printed and broadcasts
 * ORDER_PRINTED. On Android O and newer the service runs in the foreground with a notification.
 */
package com.galralor.restaurantapp.printing;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galralor.restaurantapp.LocalDatabaseManager;
import com.galralor.restaurantapp.LogMng;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.utils.NotificationUtils;
import com.galralor.restaurantapp.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintService extends Service {

    private static final String TAG_PRINTING = "PRINTING";
    /**
     * Notification id for startForeground, which requires a non-zero id.
     */
    private static final int PRINTING_SERVICE_ID = 2;

    /**
     * Static, so every instance of the service shares one worker thread and queued orders run
     * strictly in submission order.
     */
    static final ExecutorService mPrintingExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();

        LogMng.addNewLog(this, "PRINTING SERVICE - onCreate");

        ensureStartForeground();
    }

    private void ensureStartForeground() {
        // Below O the service is never moved to the foreground and shows no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogMng.addNewLog(this, "PRINTING SERVICE - ensureStartForeground");

            startForeground(PRINTING_SERVICE_ID, NotificationUtils.INSTANCE.getServiceNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogMng.addNewLog(this, "PRINTING SERVICE - onStartCommand");

        // After the system recreates a START_STICKY service the intent is null, so a restart
        // prints nothing.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // A missing "order_id" key reads as 0 from getInt.
            final int orderId = bundle.getInt("order_id");

            LogMng.addNewLog(this, "PRINTING SERVICE - onStartCommand - print order id " + orderId);

            // This thread only submits work to the executor, so onStartCommand returns without
            // waiting for printing.
            Thread startThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    printOrderInExecutor(orderId);
                }
            }, "PrinterServiceThread");
            startThread.start();
        }

        // Asks the system to recreate the service if it is killed; the restart arrives with a null
        // intent.
        return START_STICKY;
    }

    void printOrderInExecutor(final int orderId) {
        LogMng.addNewLog(PrintService.this, "PRINTING SERVICE - printOrderInExecutor order id " + orderId);

        mPrintingExecutor.submit(new Runnable() {
            @Override
            public void run() {
                printOrder(orderId);
            }
        });
    }

    private void printOrder(int orderId) {
        LogMng.addNewLog(this, "PRINTING SERVICE - printOrder order id " + orderId);

        ArrayList<Job> jobs;
        try {
            // If fetching fails, the order is dropped: it is not marked printed and no broadcast
            // is sent.
            jobs = ApiClient.getJobsForOrder(orderId);
        } catch (Exception exc) {
            Log.e(TAG_PRINTING, "getJobsForOrder exception: " + exc.getMessage());
            return;
        }

        // With no jobs there is nothing to print, so the order stays unprinted.
        if (jobs.size() == 0) {
            Log.e(TAG_PRINTING, "getJobsForOrder returned empty list for order: " + orderId);
            return;
        }

        LocalDatabaseManager localDatabase = LocalDatabaseManager.getInstance(this);

        OrderDB order = localDatabase.getOrderFromDb(orderId);
        String message = Utils.getOrderAsMessage(this, order);

        Log.i(TAG_PRINTING, ": Generating images for order " + orderId);
        // Images are generated from the message before the jobs go to Manager, so each job is
        // printed after this step.
        ImagesGenerator.generate(jobs, message);

        // One combined result for all jobs decides whether the order counts as printed.
        Boolean isPrintSuccess = Manager.getInstance().print(jobs);

        Log.i(TAG_PRINTING, "Global printing result is " + isPrintSuccess.toString() + " for order " + order.getId());
        if (isPrintSuccess == true) {

            //mark order as printed and notify listeners
            localDatabase.setOrderIsPrinted(order.getId(), true);

            // Listeners receive the printed order's id under "order_id".
            Intent intent = new Intent();
            intent.putExtra("order_id", order.getId());
            intent.setAction("com.galralor.restaurantApp.ORDER_PRINTED");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        LogMng.addNewLog(this, "PRINTING SERVICE - onDestroy");

        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        LogMng.addNewLog(this, "PRINTING SERVICE - stopService");

        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }
}
