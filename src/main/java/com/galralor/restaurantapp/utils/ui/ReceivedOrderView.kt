/*
 * A list row for one received order shows its type icon, read or unread colours, status text and
 * icons, and a countdown. setState is the main entry point. It stores the state, reads the order
 * and its local receipt time from LocalDatabaseManager by orderId, picks icons for that state and
 * calls setTimeRemaining. setTimeRemaining replaces any running MyCountDownTimer with a new one:
 * its tick delegate writes the time left into counterTextView, and its finish delegate broadcasts
 * an order update. setOrderId and setIsReadAndType should come before setState, since setState
 * reads orderId and type. Detaching cancels the countdown, and the next attach calls setState
 * again to rebuild it from stored times.
 */
package com.galralor.restaurantapp.utils.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galralor.restaurantapp.BaseActivity
import com.galralor.restaurantapp.LocalDatabaseManager
import com.galralor.restaurantapp.MainActivity
import com.galralor.restaurantapp.MyCountDownTimer
import com.galralor.restaurantapp.MyDelegate
import com.galralor.restaurantapp.OrderState
import com.galralor.restaurantapp.R
import com.galralor.restaurantapp.ResourceMng
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils
import com.galralor.restaurantapp.utils.Utils

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * from code or inflated from XML.
 */
class ReceivedOrderView @JvmOverloads constructor(context: Context, attrSet: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) : ConstraintLayout(context, attrSet, defStyleAttr) {
    /**
     * Stays -1 until setOrderId is called, and setState uses it for every database lookup.
     */
    private var orderId = 0
    private var orderState: OrderState
    /**
     * The TextView the tick delegate writes into, assigned only when a countdown starts; it is the
     * pending timer or the accepted timer depending on state.
     */
    internal var counterTextView: TextView? = null
    /**
     * Set through setIsReadAndType and read by setState to choose the accepted or read order icon.
     */
    var type : String? = null
        private set
    /**
     * At most one countdown belongs to this view, because setTimeRemaining cancels the old one
     * before starting another.
     */
    private var timer: MyCountDownTimer? = null
    /** Set when a detach stopped a running countdown, which the next attach starts again. */
    private var countdownStopped = false
    private var tickDelegate: MyDelegate? = null
    private var finishedDelegate: MyDelegate? = null
    /**
     * These lookups resolve on first use, which comes after init has inflated the layout into this
     * view.
     */
    private val textViewState: TextView by lazy { findViewById<TextView>(R.id.text_view_status) }
    private val textViewTime: TextView by lazy { findViewById<TextView>(R.id.text_view_time) }
    private val imageViewTime: ImageView by lazy { findViewById<ImageView>(R.id.image_view_time) }
    private val imageViewStatus: ImageView by lazy { findViewById<ImageView>(R.id.image_view_status) }
    private val imageViewStatusPrinted: ImageView by lazy {
        findViewById<ImageView>(R.id.image_view_order_state_printed)
    }
    private val imageViewOrder: ImageView by lazy { findViewById<ImageView>(R.id.image_view_order) }
    private val textViewAcceptedTimer: TextView by lazy { findViewById<TextView>(R.id.text_view_accepted_timer) }
    private val textViewAddress: TextView by lazy { findViewById<TextView>(R.id.text_view_address) }

    init {
        // Inflating with this as the root adds order_layout's children to this view, so
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.order_layout, this)
        orderId = -1
        orderState = OrderState.PENDING
        type = "delivery"
    }

    /**
     * Runs when a countdown reaches zero, and does nothing unless MainActivity reports that it has
     * started. For a pending order on first-time use, all stored orders are cleared, and then an
     * ORDER_UPDATED broadcast is sent. If the context is not a MainActivity, the safe casts skip
     * both the UI-thread post and the broadcast.
     */
    private fun counterFinished() {
        if (!MainActivity.mMainActivityStarted) {
            return
        }
        if (orderState == OrderState.PENDING) {
            val localDatabaseManager = LocalDatabaseManager.getInstance(context)
            if (LoginPreferenceUtils.instance(context).firstTimeUse) {
                localDatabaseManager.clearOrders()
            }
        }
        (context as? MainActivity)?.runOnUiThread {
            val intent = Intent()
            intent.action = "com.galralor.restaurantapp.ORDER_UPDATED"
            (context as? MainActivity)?.sendBroadcast(intent)
        }
    }

    fun setAddressText(address: String?) {
        textViewAddress.text = address
    }

    /**
     * Chooses the timer view by state: PENDING always shows text_view_time, while ACCEPTED and
     * PAYMENT_COMPLETE show text_view_accepted_timer only when milli is positive. Any other state
     * leaves timerTextView null. For example, milli 90000 starts a 90-second countdown that ticks
     * every 1000 ms.
     */
    fun setTimeRemaining(milli: Long) {
        var timerTextView: TextView? = null
        if (orderState == OrderState.PENDING) {
            timerTextView = findViewById<TextView>(R.id.text_view_time)
            timerTextView.visibility = View.VISIBLE
        } else if (orderState == OrderState.ACCEPTED || orderState == OrderState.PAYMENT_COMPLETE) {
            timerTextView = findViewById<TextView>(R.id.text_view_accepted_timer)
            if (milli > 0L) {
                timerTextView.visibility = View.VISIBLE
            } else {
                timerTextView.visibility = View.INVISIBLE
            }
        }
        // Cancelling first keeps two timers from writing into the same row, for example after
        // setState runs again on a rebound row.
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        // A zero or negative value starts no timer, so setTimeRemaining(0L) works as a stop.
        if (milli > 0L) {
            counterTextView = timerTextView
            tickDelegate = object : MyDelegate() {
                override fun Execute(vararg args: Any) {
                    val millis = args[0] as Long
                    // Ticks are posted to the current BaseActivity's UI thread, and a tick is
                    // dropped when no current activity is held.
                    if (BaseActivity.mCurrentActivity.get() == null) {
                        return
                    }
                    (BaseActivity.mCurrentActivity.get() as BaseActivity).runOnUiThread {
                        if (counterTextView != null) counterTextView!!.text =
                                Utils.getTimeLeft(millis)
                    }
                }
            }

            // The finish delegate hands over to counterFinished, which decides whether to clear
            // orders and then broadcasts.
            finishedDelegate = object : MyDelegate() {
                override fun Execute(vararg args: Any) {
                    counterFinished()
                }
            }
            timer = MyCountDownTimer(milli, 1000L, tickDelegate, finishedDelegate)
            timer!!.start()
        }

    }

    fun setOrderId(id: Int) {
        orderId = id
    }

    /**
     * Stores the type and sets the type icon, then applies seen or unseen background and text
     * colours and the matching order icon. A type outside the listed strings leaves both icons as
     * they were.
     */
    fun setIsReadAndType(isRead: Boolean, type: String) {
        this.type = type
        val imageViewType = findViewById<ImageView>(R.id.image_order_address)
        when (type) {
            "reservation", "preserve" -> imageViewType.setBackgroundResource(R.mipmap.persons)
            "pickup" -> imageViewType.setBackgroundResource(R.mipmap.accept_reject_contact_icon)
            "delivery" -> imageViewType.setBackgroundResource(R.mipmap.location_icon)
            "dine_in" -> imageViewType.setBackgroundResource(R.mipmap.persons)
        }
        if (isRead) {
            this.setBackgroundResource(R.color.order_item_seen)

            textViewAddress.setTextColor(resources.getColor(R.color.order_view_address_text_seen))
            textViewState.setTextColor(resources.getColor(R.color.order_view_status_text_seen))
            when (type) {
                "delivery" -> imageViewOrder.setBackgroundResource(R.mipmap.delivery_read)
                "pickup" -> imageViewOrder.setBackgroundResource(R.mipmap.pickup_read)
                "dine_in", "preserve" -> imageViewOrder.setBackgroundResource(R.mipmap.dine_read)
                "reservation" -> imageViewOrder.setBackgroundResource(R.mipmap.table_read)
            }
        } else {
            this.setBackgroundResource(R.color.order_item_not_seen)
            textViewAddress.setTextColor(resources.getColor(R.color.order_view_address_text_unseen))
            textViewState.setTextColor(resources.getColor(R.color.order_view_status_text_unseen))
            when (type) {
                "delivery" -> imageViewOrder.setBackgroundResource(R.mipmap.delivery_unread)
                "pickup" -> imageViewOrder.setBackgroundResource(R.mipmap.pickup_unread)
                "dine_in", "preserve" -> imageViewOrder.setBackgroundResource(R.mipmap.dine_unread)
                "reservation" -> imageViewOrder.setBackgroundResource(R.mipmap.table_unread)
            }
        }

    }

    fun setState(orderState: OrderState) {
        this.orderState = orderState
        // A bind draws the countdown anew, so the next attach need not.
        countdownStopped = false
        textViewAcceptedTimer.visibility = View.INVISIBLE
        // Status text is set here for every state, and the printed branch below may replace it.
        textViewState.text = Utils.orderStateToReadableStr(context, orderState)
        when (orderState) {
            OrderState.PENDING -> {
                this.textViewTime.visibility = View.VISIBLE
                this.imageViewTime.visibility = View.VISIBLE
                this.imageViewStatus.setBackgroundResource(R.mipmap.pending_icon)
                this.imageViewStatus.visibility = View.VISIBLE
                this.imageViewStatusPrinted.visibility = View.GONE
                // Elapsed time since the order was stored locally; expireIn is in seconds. For
                // example, with expireIn 300 and receipt 120000 ms ago, the countdown is 300000 -
                // 120000 = 180000 ms. Once elapsed reaches expiry, the timer is stopped instead.
                val bestTimeEstimateMilli = System.currentTimeMillis() - LocalDatabaseManager.getInstance(context).getLocalTimeReceived(orderId)
                val order = LocalDatabaseManager.getInstance(context).getOrderFromDb(orderId)
                if (order != null) {
                    val expiresInMilli = (order.expireIn * 1000).toLong()
                    if (bestTimeEstimateMilli < expiresInMilli) {
                        this.setTimeRemaining(expiresInMilli - bestTimeEstimateMilli)
                    } else {
                        this.setTimeRemaining(0L)
                    }
                }
            }

            OrderState.WAITING_FOR_SERVER_CONFIRMATION -> {
                this.textViewTime.visibility = View.GONE
                this.imageViewTime.visibility = View.GONE
                this.imageViewStatus.setBackgroundResource(R.mipmap.pending_icon)
                this.imageViewStatus.visibility = View.VISIBLE
                this.imageViewStatusPrinted.visibility = View.GONE
                // Waiting for the server shows no timer, so any running countdown is stopped.
                this.setTimeRemaining(0L)
            }

            OrderState.ACCEPTED, OrderState.PAYMENT_COMPLETE -> {
                this.textViewTime.visibility = View.INVISIBLE
                this.imageViewTime.visibility = View.INVISIBLE
                this.imageViewStatus.setBackgroundResource(R.mipmap.accepted_icon)
                val order = LocalDatabaseManager.getInstance(context).getOrderFromDb(orderId)
                if (order != null) {
                    // A printed order swaps the accepted icon for the printed one and overrides
                    // the status text set above.
                    if (LocalDatabaseManager.getInstance(context).isOrderPrinted(order.id)) {
                        this.imageViewStatus.visibility = View.GONE
                        this.imageViewStatusPrinted.visibility = View.VISIBLE
                        textViewState.text = ResourceMng.getInstance(context).getString(R.string.order_state_accepted_printed,
                                "order_state_accepted_printed")
                    } else {
                        this.imageViewStatus.visibility = View.VISIBLE
                        this.imageViewStatusPrinted.visibility = View.GONE
                    }

                    val now = System.currentTimeMillis()
                    val remainingTimeMillis: Long
                    var hasTimeRemaining: Boolean
                    // A postponed order counts down to fulfillTime. Other orders count down
                    // deliveryTime minutes from dateConfirmed. For example, deliveryTime 30 gives
                    // 1800000 ms, and confirmation 600000 ms ago leaves 1200000 ms.
                    if (order.isPostponed) {
                        // Postponed orders are expected to carry a fulfillTime, and a
                        // non-postponed order needs a dateConfirmed, because both use a non-null
                        // assertion.
                        remainingTimeMillis = order.fulfillTime!!.time - now
                        hasTimeRemaining = remainingTimeMillis > 0
                    } else {
                        val confirmedTimeMillis = order.dateConfirmed!!.time
                        val deliveryTimeMillis = order.deliveryTime.toLong() * 60 * 1000
                        val elapsedMillis = now - confirmedTimeMillis
                        // Elapsed time must be at least 1 ms and below the delivery window; a
                        // confirmation time at or after now counts as having no time remaining.
                        hasTimeRemaining = elapsedMillis in 1L until deliveryTimeMillis
                        remainingTimeMillis = if (hasTimeRemaining) deliveryTimeMillis - elapsedMillis else 0L
                    }
                    if (hasTimeRemaining) {
                        if (type != null) {
                            when (type) {
                                "delivery" -> imageViewOrder.setBackgroundResource(R.mipmap.delivery_accepted)
                                "pickup" -> imageViewOrder.setBackgroundResource(R.mipmap.pickup_accepted)
                                "dine_in", "preserve" -> imageViewOrder.setBackgroundResource(R.mipmap.dine_accepted)
                                "reservation" -> imageViewOrder.setBackgroundResource(R.mipmap.table_accepted)
                            }
                        }
                        // Postponed orders more than three hours away show an approximate time instead of a countdown
                        if (order.isPostponed && remainingTimeMillis > 60 * 60 * 3 * 1000) {
                            // Stopping the countdown also makes the accepted timer invisible,
                            // since milli is 0 here. Visibility is therefore restored after that
                            // call, before the approximate text is shown. Three hours is 10800000
                            // ms.
                            this.setTimeRemaining(0L)
                            textViewAcceptedTimer.visibility = View.VISIBLE
                            textViewAcceptedTimer.text = Utils.getTimeLeftApprox(remainingTimeMillis)
                        } else {
                            this.setTimeRemaining(remainingTimeMillis)
                        }
                    } else {
                        // Once the time is up, the order icon goes back to its read look and the
                        // countdown is stopped.
                        if (type != null) {
                            when (type) {
                                "delivery" -> imageViewOrder.setBackgroundResource(R.mipmap.delivery_read)
                                "pickup" -> imageViewOrder.setBackgroundResource(R.mipmap.pickup_read)
                                "dine_in", "preserve" -> imageViewOrder.setBackgroundResource(R.mipmap.dine_read)
                                "reservation" -> imageViewOrder.setBackgroundResource(R.mipmap.table_read)
                            }
                        }
                        this.setTimeRemaining(0L)
                    }
                }
            }

            // Rejected and timed-out orders differ only in their status icon, and both hide the
            // timer and stop any countdown.
            OrderState.REJECTED -> {
                this.textViewTime.visibility = View.INVISIBLE
                this.imageViewTime.visibility = View.INVISIBLE
                this.imageViewStatus.setBackgroundResource(R.mipmap.rejected_icon)
                this.imageViewStatus.visibility = View.VISIBLE
                this.imageViewStatusPrinted.visibility = View.GONE
                this.setTimeRemaining(0L)
            }

            OrderState.TIMED_OUT -> {
                this.textViewTime.visibility = View.INVISIBLE
                this.imageViewTime.visibility = View.INVISIBLE
                this.imageViewStatus.setBackgroundResource(R.mipmap.missed_icon)
                this.imageViewStatus.visibility = View.VISIBLE
                this.imageViewStatusPrinted.visibility = View.GONE
                this.setTimeRemaining(0L)
            }

            else -> {
            }
        }
    }

    /**
     * Returns the last state passed to setState, or PENDING if setState has not been called.
     */
    fun getState() = orderState

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view that comes back without a new bind shows its countdown again from the stored times.
        if (countdownStopped) {
            countdownStopped = false
            // Rerunning setState recomputes the remaining time from the stored receipt,
            // confirmation or fulfil times, so the time away from the window is accounted for.
            setState(orderState)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The countdown ends with the view, so it keeps no screen alive and fires for no dead row.
        if (timer != null) {
            timer!!.cancel()
            timer = null
            // The flag is set only when a timer was actually running, so rows without a countdown
            // skip the rebuild on the next attach.
            countdownStopped = true
        }
    }

}
