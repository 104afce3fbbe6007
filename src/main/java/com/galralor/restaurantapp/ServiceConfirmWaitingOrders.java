/*
 * A foreground service that every ten seconds gathers the ids of locally stored orders still in
 * WAITING_FOR_SERVER_CONFIRMATION and requests those orders from the server through
 * OrderApiHandler. The ids are joined into a bracketed, comma-separated filter string for the
 * request. Each request's subscription is collected in a CompositeDisposable that onDestroy
 * disposes together with the Timer. A successful response is only logged, and errors go to
 * ApiHandler's common handler.
 */
package com.galralor.restaurantapp;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.data.api.model.OrdersResponse;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.utils.NotificationUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceConfirmWaitingOrders extends Service {
    private Timer mTimerWorker = null;
    /**
     * Holds the subscription of every request; once disposed in onDestroy, anything added
     * afterwards is disposed at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate() {
        super.onCreate();
        LogMng.addNewLog(this, "ServiceConfirmWaitingOrders - onCreate");

        ensureStartForeground();
    }

    private void ensureStartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogMng.addNewLog(this, "ServiceConfirmWaitingOrders - ensureStartForeground");
            Notification notification = NotificationUtils.INSTANCE.getServiceNotification(this);
            // Same notification id 2 as the other order services; repeated on every start command
            // on Android 8 and later.
            startForeground(2, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogMng.addNewLog(this, "ServiceConfirmWaitingOrders - onStartCommand");

        ensureStartForeground();

        // Prevents a second repeating task when the service receives another start command.
        if (mTimerWorker == null) {
            mTimerWorker = new Timer();
            mTimerWorker.schedule(new TimerTask() {
                @Override
                public void run() { //executada a cada 10 segundos

                    if (!BaseActivity.mIsStarted)
                        return;

                    LocalDatabaseManager localDatabaseManager = LocalDatabaseManager.getInstance(ServiceConfirmWaitingOrders.this);
                    List<String> orderIds = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    // Walks the local index by position and loads each order; the count is read
                    // again on every pass of the loop.
                    for (int i = 0; i < localDatabaseManager.getIndexCount(); i++) {
                        OrderDB orderDB = localDatabaseManager.getOrderFromDb(localDatabaseManager.getIndexAt(i));

                        if (orderDB != null && orderDB.getState() == OrderState.WAITING_FOR_SERVER_CONFIRMATION) {
                            orderIds.add(orderDB.getId() + "");
                            // A length above 1 means an id already follows the opening bracket, so
                            // a separator is needed; ids 5 and 9 produce [5,9].
                            if (sb.length() > 1)
                                sb.append(",");
                            sb.append(orderDB.getId());
                        }
                    }
                    sb.append("]");
                    // orderIds only tells whether any waiting order was found; with none, no
                    // request is sent on this tick.
                    if (orderIds.size() > 0) {
                        getFilteredOrders(sb.toString());
                    }
                }
            }, 0, 10000);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean stopService(Intent name) {
        LogMng.addNewLog(this, "ServiceConfirmWaitingOrders - stopService");

        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        LogMng.addNewLog(this, "ServiceConfirmWaitingOrders - onDestroy");

        // dispose() rather than clear(), because the service is ending and the composite is not
        // reused.
        if (!compositeDisposable.isDisposed())
            compositeDisposable.dispose();

        if (mTimerWorker != null) {
            mTimerWorker.cancel();
            mTimerWorker = null;
        }

        super.onDestroy();
    }

    private void getFilteredOrders(String filter) {
        compositeDisposable.add(new OrderApiHandler()
                .getFilteredOrders(this, filter)
                .subscribe(response -> getOrdersSuccess(response),
                        error -> getOrdersError(error)));
    }

    private void getOrdersSuccess(OrdersResponse ordersResponse) {
        // Only the response entries are logged; no local order state is changed here.
        Log.e("ServiceConfirmWaiting", "getOrdersSuccess! " + ordersResponse.getEntries());
    }

    private void getOrdersError(Throwable error) {
        ApiHandler.INSTANCE.handleCommonError(error, "ServiceConfirmWaitingOrders", "getOrdersError");
    }
}
