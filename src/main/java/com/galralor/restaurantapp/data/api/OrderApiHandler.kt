/*
 * Wraps the order service calls from ApiHandler in Flowables, passing every response through
 * ApiResponseErrorConverter before it reaches the subscriber. The fetching methods attach doOnNext
 * side effects, so local storage, tutorial progress, notifications and broadcasts happen only when
 * a caller subscribes and a result is emitted. getOrders stores incoming orders, alerts the user
 * and records their ids as unconfirmed. retrieveOrders clears that record once its stream
 * completes. getFilteredOrders updates orders that the local database holds as awaiting server
 * confirmation, and announces each update by broadcast.
 */
package com.galralor.restaurantapp.data.api

import android.content.Context
import android.content.Intent
import android.os.PowerManager

import com.galralor.restaurantapp.LocalDatabaseManager
import com.galralor.restaurantapp.OrderState
import com.galralor.restaurantapp.R
import com.galralor.restaurantapp.ResourceMng
import com.galralor.restaurantapp.data.api.model.OrdersResponse
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils
import com.galralor.restaurantapp.models.OrderDB
import com.galralor.restaurantapp.utils.NotificationUtils
import com.galralor.restaurantapp.utils.TutorialStep
import com.galralor.restaurantapp.utils.Utils

import io.reactivex.Flowable

import okhttp3.ResponseBody

class OrderApiHandler {
    /**
     * The delivery time is sent along with the acceptance. The emitted OrderDB is not written to
     * the local database here, so callers that need it stored must store it themselves.
     */
    fun acceptOrder(context: Context, id: Int, deliveryTime: Int): Flowable<OrderDB> {
        return ApiHandler.getOrderService(context)
                .acceptOrder(id, deliveryTime)
                .flatMap(ApiResponseErrorConverter<OrderDB>())
    }

    /**
     * As with acceptOrder, the returned order is only emitted and is not persisted locally.
     */
    fun rejectOrder(context: Context, id: Int): Flowable<OrderDB> {
        return ApiHandler.getOrderService(context)
                .rejectOrder(id)
                .flatMap(ApiResponseErrorConverter<OrderDB>())
    }

    /**
     * Emits the raw ResponseBody. Nothing is stored or notified locally.
     */
    fun sendTestOrder(context: Context): Flowable<ResponseBody> {
        return ApiHandler.getOrderService(context)
                .sendTestOrder()
                .flatMap(ApiResponseErrorConverter<ResponseBody>())
    }

    /**
     * Here the id is a String, unlike the Int ids used elsewhere. The fetched order is added to
     * the local database before downstream subscribers see it.
     */
    fun getDebugOrder(context: Context, id: String): Flowable<OrderDB> {
        return ApiHandler.getOrderService(context)
                .debugOrder(id)
                .flatMap(ApiResponseErrorConverter<OrderDB>())
                .doOnNext { order -> LocalDatabaseManager.getInstance(context).addOrder(order) }
    }

    fun getOrders(context: Context): Flowable<OrdersResponse> {
        return ApiHandler.getOrderService(context)
                .getOrders()
                .flatMap(ApiResponseErrorConverter<OrdersResponse>())
                .doOnNext { requestResult ->
                    Utils.setOrderWaitingToBeRetrieved(context, false)
                    // This runs before the null check on entries. A response with null or empty
                    // entries still flashes the screen when it is off, but no notification is
                    // shown because the type stays empty.
                    setNotification(requestResult, context)
                    val orders = requestResult.entries
                    if (orders != null) {
                        val db = LocalDatabaseManager.getInstance(context)
                        val pref = LoginPreferenceUtils.instance(context)
                        // At STEP_3, at least two orders (size > 1) are needed to move to STEP_5.
                        // At any other step a single order is enough, including steps past STEP_5,
                        // which are set back to STEP_5. Nothing changes once firstTimeUse is
                        // false.
                        if (pref.firstTimeUse) {
                            if (pref.firstTimeStep == TutorialStep.STEP_3.value) {
                                if (orders.size > 1) {
                                    pref.saveFirstTimeAnotherOrder(true)
                                    pref.saveFirstTimeStep(TutorialStep.STEP_5.value)
                                }
                            } else {
                                if (orders.isNotEmpty()) {
                                    // Save that another order has arrived and update the tutorial step
                                    pref.saveFirstTimeAnotherOrder(true)
                                    pref.saveFirstTimeStep(TutorialStep.STEP_5.value)
                                }
                            }
                        }
                        // Each entry is stored and its id collected. The whole list is then passed
                        // to Utils, first to mark the orders unconfirmed and then to confirm the
                        // latest ones.
                        val newOrdersId = ArrayList<Int>()
                        for (order in orders) {
                            db.addOrder(order)
                            newOrdersId.add(order.id)
                        }
                        //mark the new orders as needing confirmation
                        Utils.setUnconfirmedOrders(context, newOrdersId)
                        Utils.confirmLatestOrders(context, newOrdersId)
                    }
                }
    }


    fun getFilteredOrders(context: Context, filterIds: String): Flowable<OrdersResponse> {
        return ApiHandler.getOrderService(context)
                .getFilteredOrders(filterIds)
                .flatMap(ApiResponseErrorConverter<OrdersResponse>())
                .doOnNext { requestResult ->
                    val db = LocalDatabaseManager.getInstance(context)
                    val orders = requestResult.entries
                    if (orders != null) {
                        for (order in orders) {
                            // Only orders that are already held locally in
                            // WAITING_FOR_SERVER_CONFIRMATION are updated. Orders missing from the
                            // database, or in any other state, are skipped without a broadcast.
                            val orderExistingInDb = db.getOrderFromDb(order.id)
                            if (orderExistingInDb != null && orderExistingInDb.state == OrderState.WAITING_FOR_SERVER_CONFIRMATION) {
                                db.updateOrder(order)
                                val intent = Intent()
                                intent.action = "com.galralor.restaurantApp.ORDER_WAITING_CONFIRMED"
                                intent.putExtra("order_id", order.id)
                                // The state travels as its enum ordinal, so receivers depend on
                                // the declaration order of OrderState. Reordering its constants
                                // changes what broadcasts mean.
                                intent.putExtra("order_state", order.state.ordinal)
                                context.sendBroadcast(intent)
                            }
                        }
                    }
                }
    }

    /**
     * The unconfirmed-order record is cleared only on completion. If the stream ends in an error,
     * the record is left in place.
     */
    fun retrieveOrders(context: Context, ids: String): Flowable<OrdersResponse> {
        return ApiHandler.getOrderService(context)
                .retrieveOrders(ids)
                .flatMap(ApiResponseErrorConverter())
                .doOnComplete { Utils.setUnconfirmedOrders(context, null) }

    }


    /**
     * Picks the entry with the highest id. For example, ids 12, 15 and 9 give id 15 and that
     * order's type. With no entries, id stays -1 and type stays empty.
     */
    private fun setNotification(requestResult: OrdersResponse, context: Context) {
        var type = ""
        var id = -1
        val orders = requestResult.entries
        if (orders != null) {
            for (order in orders) {
                val incomingOrderType = order.type
                val incomingOrderId = order.id
                if (incomingOrderId > id) {
                    id = incomingOrderId
                    type = incomingOrderType
                }
            }
        }
        val powermanager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powermanager.isScreenOn) {
            //the screen is off, flash the screen to alert the user we have a new order
            Utils.flashScreen(context)
        }

        val mng = ResourceMng.getInstance(context)
        // Types are matched by substring in this order, so a type containing both "pickup" and
        // "delivery" is reported as pickup. A type that matches none of the four shows no
        // notification. Each message is the new-order text, a space, and the type label.
        if (type.contains("pickup")) {
            val restaurant = mng.getString(R.string.notification_restaurant, "notification_restaurant")
            NotificationUtils.showOrderNotification(context, id, restaurant,
                    mng.getString(R.string.notification_new_order, "notification_new_order") + " "
                            + mng.getString(R.string.notification_order_type_pickup, "notification_order_type_pickup"))
        } else if (type.contains("delivery")) {
            val restaurant = mng.getString(R.string.notification_restaurant, "notification_restaurant")
            NotificationUtils.showOrderNotification(context, id, restaurant,
                    mng.getString(R.string.notification_new_order, "notification_new_order") + " "
                            + mng.getString(R.string.notification_order_type_delivery, "notification_order_type_delivery"))
        } else if (type.contains("reservation")) {
            val restaurant = mng.getString(R.string.notification_restaurant, "notification_restaurant")
            NotificationUtils.showOrderNotification(context, id, restaurant,
                    mng.getString(R.string.notification_new_order, "notification_new_order") + " "
                            + mng.getString(R.string.order_type_table_reservation, "order_type_table_reservation"))
        } else if (type.contains("preserve")) {
            val restaurant = mng.getString(R.string.notification_restaurant, "notification_restaurant")
            NotificationUtils.showOrderNotification(context, id, restaurant,
                    mng.getString(R.string.notification_new_order, "notification_new_order") + " "
                            + mng.getString(R.string.order_type_dine_in_preorder, "order_type_dine_in_preorder"))
        }
    }

}
