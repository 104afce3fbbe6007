/*
 * A started foreground service that, every two seconds on a Timer thread, marks pending orders as
 * timed out once their expiry has passed. Each tick reads recent orders from LocalDatabaseManager,
 * measures how long ago each was received locally, and compares that with the order's expiry. An
 * expired order is saved as TIMED_OUT and announced by an ORDER_MISSED broadcast carrying its id.
 * Ticks do nothing while BaseActivity reports the UI as not started or holds no current activity.
 */
package com.galralor.restaurantapp;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.utils.NotificationUtils;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceCheckOrdersTimeout extends Service {
    /**
     * One timer per service instance: created on the first start command and cancelled and nulled
     * in onDestroy.
     */
    private Timer mTimerWorker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogMng.addNewLog(this, "ServiceCheckOrdersTimeout - onCreate");
        ensureStartForeground();
    }

    private void ensureStartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogMng.addNewLog(this, "ServiceCheckOrdersTimeout - ensureStartForeground");
            Notification notification = NotificationUtils.INSTANCE.getServiceNotification(this);
            // On Android 8 and later the service is moved to the foreground on create and again on
            // every start command; ServiceConfirmWaitingOrders and ServiceRinger use the same
            // notification id 2.
            startForeground(2, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogMng.addNewLog(this, "ServiceCheckOrdersTimeout - onStartCommand");

        ensureStartForeground();

        // Every start command reaches this point, so the null check keeps a single repeating task
        // per instance.
        if (mTimerWorker == null) {
            mTimerWorker = new Timer();
            mTimerWorker.schedule(new TimerTask() {
                @Override
                public void run() { //executada a cada 2 segundos

                    if (!BaseActivity.mIsStarted)
                        return;

                    if(BaseActivity.mCurrentActivity == null)
                        return;

                    LocalDatabaseManager localDatabaseManager = LocalDatabaseManager.getInstance(ServiceCheckOrdersTimeout.this);
                    // Only orders received within the last 300000 ms, five minutes, are examined
                    // on each tick.
                    List<OrderDB> orders = localDatabaseManager.getOrdersReceivedInTheLast(300000L);

                    // May be null, in which case no grace period is granted below.
                    Activity activity = BaseActivity.mCurrentActivity.get();
                    for (OrderDB order : orders) {
                        if (order != null && order.getState() == OrderState.PENDING) {

                            long localTimeReceived = localDatabaseManager.getLocalTimeReceived(order.getId());
                            long timeDiff = (new Date()).getTime() - localTimeReceived;

                            long expireIn = order.getExpireIn() * 1000L; //it is in seconds convert to milliseconds

                            //check if order timed out
                            if (timeDiff >= expireIn) {
                                //in these activities the order gets 30 more seconds
                                if (activity != null && (activity.getClass() == AcceptActivity.class || activity.getClass() == RejectActivity.class)) {
                                    expireIn += 30 * 1000; // + 30 seconds
                                    // Example: expireIn of 60 s becomes 60000 ms; an order
                                    // received 70000 ms ago has expired, but with AcceptActivity
                                    // or RejectActivity in front the limit becomes 90000 ms, so
                                    // the order is skipped and checked again on a later tick.
                                    if (timeDiff < expireIn)
                                        continue;
                                }

                                order.setState(OrderState.TIMED_OUT);
                                localDatabaseManager.updateOrder(order);

                                //we must notify the Activities
                                Intent intent = new Intent();
                                intent.setAction("com.galralor.restaurantapp.ORDER_MISSED");
                                intent.putExtra("order_id", order.getId());
                                sendBroadcast(intent);
                            }
                        }
                    }
                }
            }, 0, 2000);
        }

        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean stopService(Intent name) {
        LogMng.addNewLog(this, "ServiceCheckOrdersTimeout - stopService");

        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        LogMng.addNewLog(this, "ServiceCheckOrdersTimeout - onDestroy");

        if(mTimerWorker != null){
            mTimerWorker.cancel();
            mTimerWorker = null;
        }

        super.onDestroy();
    }
}
