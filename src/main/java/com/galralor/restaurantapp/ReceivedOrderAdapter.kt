/*
 * Binds locally stored received orders to RecyclerView rows. Each position is mapped through
 * LocalDatabaseManager's index to an order id, and the loaded order fills a ReceivedOrderView.
 * Binding also checks pending orders against their expiry window and saves them as timed out once
 * it has passed. A tap on a row opens AcceptRejectActivity for that order.
 */
package com.galralor.restaurantapp

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galralor.restaurantapp.models.OrderDB
import com.galralor.restaurantapp.utils.Utils
import com.galralor.restaurantapp.utils.ui.ReceivedOrderView

class ReceivedOrderAdapter(private val mLocalDatabaseManager: LocalDatabaseManager, private val mResMng: ResourceMng) : RecyclerView.Adapter<ReceivedOrderAdapter.OrderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder
    {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false) as ReceivedOrderView
        return OrderViewHolder(v)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int)
    {
        // The position is turned into an order id through the same index whose size getItemCount
        // reports; if the order cannot be loaded, the row is left as it was.
        val orderId: Int = mLocalDatabaseManager.getIndexAt(position)
        val order: OrderDB? = mLocalDatabaseManager.getOrderFromDb(orderId)
        if (null != order)
            holder.setOrder(order)
    }

    override fun getItemCount(): Int = mLocalDatabaseManager.getIndexCount()

    inner class OrderViewHolder(val view: ReceivedOrderView) : RecyclerView.ViewHolder(view)
    {
        fun setOrder(order: OrderDB)
        {
            view.setOrderId(order.id)
            // The type is matched by substring in this order, and the first match picks the row's
            // second line of text; a type matching none of them leaves that text unchanged.
            if (order.type.contains("pickup"))
                view.setAddressText(order.name)
            else if (order.type.contains("delivery"))
                view.setAddressText(order.address)
            else if (order.type.contains("reservation"))
                view.setAddressText(order.nbPersons.toString() + " " + mResMng.getString(R.string.screen_order_view_persons, "screen_order_view_persons"))
            else if (order.type.contains("preserve"))
                view.setAddressText(mResMng.getString(R.string.order_view_dine_in_for, "order_view_dine_in_for") + " " + order.nbPersons + " " + mResMng.getString(R.string.screen_order_view_persons, "screen_order_view_persons"))
            else if (order.type.contains("dine_in"))
                view.setAddressText(mResMng.getString(R.string.screen_order_table_number, "screen_order_table_number") + " " + order.tableNumber + " ")

            view.setIsReadAndType(mLocalDatabaseManager.isOrderRead(order.id), order.type)
            if (order.state == OrderState.PENDING)
            {
                val timeFromReceived: Long = System.currentTimeMillis() - mLocalDatabaseManager.getLocalTimeReceived(order.id)
                // expireIn is in seconds. For example, with expireIn 300 and an order received
                // 310000 ms ago, 310000 >= 300000, so the remaining time shown is -10000 and the
                // order is stored as TIMED_OUT before the view is updated.
                if (timeFromReceived >= order.expireIn * 1000L)
                {
                    this.view.setTimeRemaining(order.expireIn * 1000L - timeFromReceived)
                    order.state = OrderState.TIMED_OUT
                    LogMng.addNewLog(this.view.context, "OrderAdapter -> About to update order " + order.id + " " + Utils.orderStateToReadableStr(this.view.context, order.state))
                    mLocalDatabaseManager.updateOrder(order)
                    view.setState(OrderState.TIMED_OUT)
                }
            }
            view.setState(order.state)

            // The listener is replaced on every bind, so a recycled row always opens the order it
            // currently shows.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View)
                {
                    val intent: Intent = AcceptRejectActivity.createStartIntent(view.context, order.id)
                    view.context.startActivity(intent)
                }
            })
        }
    }
}
