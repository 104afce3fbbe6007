/*
 * Keeps an in-memory index of stored order ids that belong to the logged-in user, on top of DBFlow
 * tables for orders, items, options and per-order extra data (read and printed flags, local
 * receive time, restaurant user id). The constructor loads every order id, keeps those whose extra
 * record has the current user id or 0, and sorts them by local receive time. New orders come in
 * through addOrder or addOrdersFromJSONString, which save them, append them to the index, send a
 * broadcast and start the ringer service; screens read the index by position with getIndexAt and
 * getIndexCount. The extra-data getters return defaults when no ExtraOrderDB row exists, and the
 * setters create that row on first use.
 */
package com.galralor.restaurantapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.models.ExtraOrderDB;
import com.galralor.restaurantapp.models.ExtraOrderDB_Table;
import com.galralor.restaurantapp.models.OptionDB;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.models.OrderDB_Table;
import com.galralor.restaurantapp.models.OrderItemDB;
import com.galralor.restaurantapp.models.OrderListDB;
import com.galralor.restaurantapp.utils.TutorialStep;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocalDatabaseManager
{
    private static LocalDatabaseManager mInstance = null;
    private Context mContext = null;

    private List<OrderDB> mOrderIndexList;
    /**
     * Cached size of mOrderIndexList; it must be updated everywhere the list changes (constructor,
     * addOrder, clearOrders).
     */
    private int mOrderIndexListSize;
    /**
     * Static and overwritten on every getInstance call, while the index is filtered only once, in
     * the constructor.
     */
    private static int mUserId = -1;

    public static LocalDatabaseManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            // Holds the application context, so the singleton keeps no reference to the calling
            // Activity.
            mInstance = new LocalDatabaseManager(context.getApplicationContext());
        }
        // Refreshes the user id even for an existing instance, but the index is not rebuilt; only
        // deleteInstance followed by getInstance filters it again for a new user.
        mUserId = LoginPreferenceUtils.Companion.instance(context).getUserId();

        return mInstance;
    }

    public static void deleteInstance()
    {
        mInstance = null;
    }

    private LocalDatabaseManager(Context context)
    {
        mContext = context;

        mUserId = LoginPreferenceUtils.Companion.instance(context).getUserId();
        // Only the id column is read, so these OrderDB objects carry nothing but their id.
        List <OrderDB> orderIds = SQLite.select(OrderDB_Table.mId)
                                        .from(OrderDB.class)
                                        .queryList();

        mOrderIndexList = new ArrayList<>();
        for(OrderDB order : orderIds) {
            // One ExtraOrderDB query per stored order; orders from other users stay in the
            // database but are left out of the index.
            int ruid = getRestaurantUserId(order.getId());
            if(ruid == mUserId || ruid == 0) { // 0 when no restaurant user is stored for the order
                mOrderIndexList.add(order);
            }
        }

        // Ascending by local receive time; an order with no extra row counts as 0 and comes first.
        // Example: times 500, 0 and 300 give the order 0, 300, 500. Each comparison runs two
        // database queries.
        Collections.sort(mOrderIndexList, (arg0, arg1) -> {
            Integer idx0 = arg0.getId();
            Integer idx1 = arg1.getId();

            Long t0 = LocalDatabaseManager.this.getLocalTimeReceived(idx0);
            Long t1 = LocalDatabaseManager.this.getLocalTimeReceived(idx1);

            return t0.compareTo(t1);
        });

        mOrderIndexListSize = mOrderIndexList.size();
    }

    public synchronized void addOrder(OrderDB o)
    {
        int id = o.getId();
        // Linear scan of the index, so an order id already listed is ignored and never saved
        // twice.
        boolean isNewOrder = true;
        for (OrderDB orderDB : mOrderIndexList) {
            if (orderDB.getId() == id) {
                isNewOrder = false;
                break;
            }
        }

        if (isNewOrder)
        {
            LogMng.addNewLog(mContext, "Order saving START: " + id);

            // Each option is saved, then its item, and finally the order itself.
            for (OrderItemDB item : o.mAllItemList) {
                for (OptionDB opt : item.mOptionList) {
                    opt.save();
                }
                item.save();
            }
            o.save();

            LogMng.addNewLog(mContext, "Order saving END: " + id);

            // save last order received id
            long lastOrderId = Utils.getLastOrderId(mContext);
            // The stored last order id only grows: with 40 stored, id 42 replaces it, while id 38
            // leaves it at 40.
            if (lastOrderId < id)
            {
                Utils.setLastOrderId(mContext, id);
            }
            // Records the receive time and current user, which the constructor filter and
            // getOrdersReceivedInTheLast depend on.
            setLocalTimeReceivedAndRestaurantUserId(id, new Date().getTime(), mUserId);

            // An id-only entry, matching the id-only objects loaded by the constructor.
            OrderDB indexEntry = new OrderDB();
            indexEntry.setId(id);

            // Appended at the end, which keeps the ascending time order, since this order was just
            // received.
            mOrderIndexList.add(indexEntry);

            mOrderIndexListSize = mOrderIndexList.size();

            // notify that a new order arrived
            Intent intent = new Intent();
            // Receivers must register for exactly this action string to hear about new orders.
            intent.setAction("com.galralor.restaurantApp.NEW_ORDER_ARRIVED");

            mContext.sendBroadcast(intent);


            Intent ringtoneService = new Intent(mContext, ServiceRinger.class);
            ResumingServiceManager.getInstance().startService(mContext, ringtoneService);
        }
    }

    public synchronized void addOrdersFromJSONString(String orderListJSONStr)
    {
        Gson gson = new Gson();
        OrderListDB olDb = null;
        try {
            // A parse failure is logged and leaves olDb null, so nothing is added.
            olDb = gson.fromJson(orderListJSONStr, OrderListDB.class);
        } catch (Exception ex) {
            Log.e("ORDER PARSE", ex.getMessage());
        }

        if (olDb != null && olDb.getOrderList().size() > 0) {
            LoginPreferenceUtils loginPrefUtils = LoginPreferenceUtils.Companion.instance(mContext);
            // tutorial is in use
            if (loginPrefUtils.getFirstTimeUse()) {
                // At tutorial STEP_3 more than one order is needed to advance; at any other step a
                // single order is enough. Both paths jump to STEP_5.
                if (loginPrefUtils.getFirstTimeStep() == TutorialStep.STEP_3.getValue()) {
                    // if more than 1 order received, move to next step
                    if (olDb.getOrderList().size() > 1) {
                        loginPrefUtils.saveFirstTimeAnotherOrder(true);
                        loginPrefUtils.saveFirstTimeStep(TutorialStep.STEP_5.getValue());
                    }
                } else {
                    // if any order received, move to next step
                    if (olDb.getOrderList().size() > 0) {
                        loginPrefUtils.saveFirstTimeAnotherOrder(true);
                        loginPrefUtils.saveFirstTimeStep(TutorialStep.STEP_5.getValue());
                    }
                }
            }

            // add all new orders
            for (OrderDB o : olDb.getOrderList()) {
                // addOrder is synchronized on the same instance; Java locks are reentrant, so this
                // nested call does not block.
                addOrder(o);
            }
        }
    }

    public synchronized void updateOrder(OrderDB o)
    {
        // Writes over the existing row only; the in-memory index is not touched.
        o.update();

        LogMng.addNewLog(mContext, "Order UPDATE: " + o.getId() + " " + Utils.orderStateToReadableStr(mContext, o.getState()));
    }

    /**
     * Returns null when no order has this id, and logs that case.
     */
    public synchronized OrderDB getOrderFromDb(int id)
    {
        OrderDB retOrder = SQLite.select()
                                 .from(OrderDB.class)
                                 .where(OrderDB_Table.mId.eq(id))
                                 .querySingle();

        if (retOrder == null)
        {
            LogMng.addNewLog(mContext, "Get order fail " + id);
        }

        return retOrder;
    }

    /**
     * Example: millis = 3600000 returns orders whose local receive time is later than one hour
     * ago. Orders are kept for the current user or user 0 and come back in query order, not
     * sorted. Extra rows whose order row no longer exists are skipped.
     */
    public List<OrderDB> getOrdersReceivedInTheLast(long millis) {
        List<OrderDB> ret = new ArrayList<>();

        long untilTime = (new Date()).getTime() - millis;
        List<ExtraOrderDB> orderList =  SQLite.select(ExtraOrderDB_Table.mOrderId, ExtraOrderDB_Table.mRestaurantUserId)
                                              .from(ExtraOrderDB.class)
                                              .where(ExtraOrderDB_Table.mTimeReceived.greaterThan(untilTime))
                                              .queryList();

        for(ExtraOrderDB extraOrder : orderList) {
            if(extraOrder.getRestaurantUserId() == mUserId || extraOrder.getRestaurantUserId() == 0) {
                OrderDB order = SQLite.select()
                        .from(OrderDB.class)
                        .where(OrderDB_Table.mId.eq(extraOrder.getOrderId()))
                        .querySingle();

                if (order != null) {
                    ret.add(order);
                }
            }
        }

        return ret;
    }

    /**
     * arrayIndex must lie in 0 to getIndexCount() - 1, otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    public int getIndexAt(int arrayIndex)
    {
        OrderDB indexEntry = mOrderIndexList.get(arrayIndex);

        return indexEntry.getId();
    }

    public int getIndexCount()
    {
        return mOrderIndexListSize;
    }

    /**
     * Deletes every row in all four tables, for all users, not only the orders in the index.
     */
    public synchronized void clearOrders()
    {
        mOrderIndexList.clear();
        mOrderIndexListSize = 0;

        Delete.tables(OrderDB.class, OrderItemDB.class, OptionDB.class, ExtraOrderDB.class);
    }

    //
    // extra information
    //
    public boolean isOrderRead(int orderId)
    {
        // Defaults to false when the order has no extra row.
        boolean isRead = false;

        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();
        if(eorderDb != null)
        {
            isRead = eorderDb.getIsRead();
        }

        return isRead;
    }

    public void setOrderIsRead(int orderId, boolean isRead)
    {
        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();
        // Inserts a new extra row on first use and updates it afterwards.
        if (eorderDb == null)
        {
            eorderDb = new ExtraOrderDB(orderId);
            eorderDb.setIsRead(isRead);
            eorderDb.save();
        }
        else
        {
            eorderDb.setIsRead(isRead);
            eorderDb.update();
        }
    }

    public boolean isOrderPrinted(int orderId)
    {
        boolean isPrinted = false;

        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();

        if(eorderDb != null)
        {
            isPrinted = eorderDb.getIsPrinted();
        }

        return isPrinted;
    }

    public void setOrderIsPrinted(int orderId, boolean isPrinted)
    {
        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();

        ExtraOrderDB insertExtraOrder = null;
        if (eorderDb == null)
        {
            insertExtraOrder = new ExtraOrderDB(orderId);
            insertExtraOrder.setIsPrinted(isPrinted);
            insertExtraOrder.save();
        }
        else
        {
            eorderDb.setIsPrinted(isPrinted);
            eorderDb.update();
        }
    }

    /**
     * Returns 0 when no extra row exists, and the constructor's sort relies on that.
     */
    public long getLocalTimeReceived(int orderId)
    {
        long localTimeReceived = 0L;

        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();

        if (eorderDb != null)
        {
            localTimeReceived = eorderDb.getTimeReceived();
        }

        return localTimeReceived;
    }

    /**
     * Returns 0 when no extra row exists, which the constructor and getOrdersReceivedInTheLast
     * accept for any user.
     */
    public int getRestaurantUserId(int orderId)
    {
        int restId = 0;

        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();

        if (eorderDb != null)
        {
            restId = eorderDb.getRestaurantUserId();
        }

        return restId;
    }

    public void setLocalTimeReceivedAndRestaurantUserId(int orderId, long timeReceived, int restaurantUserId)
    {
        ExtraOrderDB eorderDb = SQLite.select()
                                      .from(ExtraOrderDB.class)
                                      .where(ExtraOrderDB_Table.mOrderId.eq(orderId))
                                      .querySingle();

        ExtraOrderDB insertExtraOrder = null;
        if (eorderDb == null)
        {
            insertExtraOrder = new ExtraOrderDB(orderId);

            insertExtraOrder.setTimeReceived(timeReceived);
            insertExtraOrder.setRestaurantUserId(restaurantUserId);

            insertExtraOrder.save();
        }
        else
        {
            // An existing row, for example one created earlier by setOrderIsRead, gets only the
            // new time and keeps its previous restaurant user id.
            eorderDb.setTimeReceived(timeReceived);
            eorderDb.update();
        }
    }
}
