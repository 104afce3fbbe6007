package com.galralor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.printing.Manager;
import com.galralor.restaurantapp.utils.EVENTS;
import com.galralor.restaurantapp.utils.Utils;

/**
 * The order screen: shows one order as its ticket text and, while it is pending, leads to the
 * accept and reject screens, which read the same "orderid" extra.
 */
public class AcceptRejectActivity extends BaseActivity
{
    /**
     * -1 stands for no order. It is also the value onCreate reads when the intent carries no
     * "orderid" extra.
     */
    private int mCurrentOrderId = -1;

    /**
     * Starting the screen through here keeps the extra key the same as the one onCreate,
     * AcceptActivity and RejectActivity read.
     */
    public static Intent createStartIntent(Context context, int orderId)
    {
        Intent intent = new Intent(context, AcceptRejectActivity.class);
        intent.putExtra("orderid", orderId);
        return intent;
    }

    /**
     * A state change or a timeout of any order redraws the screen; the order is read again anyway.
     */
    private BroadcastReceiver mReceiverOrderChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showOrder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Order screen";
        setContentView(R.layout.activity_accept_reject);
        LogMng.addNewLog(this, "OrderScreen Created");
        setInitialStrings();

        mCurrentOrderId = getIntent().getIntExtra("orderid", -1);

        // Opening the order counts as reading it. A missing order is left alone; onResume leaves.
        LocalDatabaseManager manager = LocalDatabaseManager.getInstance(this);
        if (manager.getOrderFromDb(mCurrentOrderId) != null)
        {
            manager.setOrderIsRead(mCurrentOrderId, true);
            Utils.addSeenOrder(this, mCurrentOrderId);
        }
    }

    /**
     * The order is shown again on every resume, since the accept and reject screens opened from
     * here change its state.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENTS.ORDER_WAITING_CONFIRMED);
        filter.addAction(EVENTS.ORDER_MISSED);
        // Paired with the unregister in onPause. Moving only one of the two leaves a receiver
        // registered or makes unregisterReceiver throw. Not exported, so only this app's
        // broadcasts reach it.
        ContextCompat.registerReceiver(this, mReceiverOrderChanged, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Runs after registering, so a change made after this read still arrives as a broadcast
        // and redraws.
        showOrder();
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(mReceiverOrderChanged);
        super.onPause();
    }

    private void showOrder()
    {
        OrderDB order = LocalDatabaseManager.getInstance(this).getOrderFromDb(mCurrentOrderId);
        if (order == null)
        {
            goBack();
            return;
        }

        TextView titleTextView = findViewById(R.id.text_view_order_title);
        // For order 42 this reads as the localized order-number text, then " 42 - ", then the
        // readable state.
        titleTextView.setText(mResMng.getString(R.string.order_print_order_no, "order_print_order_no") + " " + order.getId()
                + " - " + Utils.orderStateToReadableStr(this, order.getState()));

        TextView detailsTextView = findViewById(R.id.text_view_order_details);
        detailsTextView.setText(Utils.getOrderAsMessage(this, order));

        // Only a pending order can still be accepted or rejected; only an accepted one is printed.
        int pendingVisibility = order.getState() == OrderState.PENDING ? View.VISIBLE : View.GONE;
        findViewById(R.id.button_order_accept).setVisibility(pendingVisibility);
        findViewById(R.id.button_order_reject).setVisibility(pendingVisibility);

        // PAYMENT_COMPLETE counts as accepted here, so a paid order can still be printed.
        boolean isAccepted = order.getState() == OrderState.ACCEPTED || order.getState() == OrderState.PAYMENT_COMPLETE;
        findViewById(R.id.button_order_print).setVisibility(isAccepted ? View.VISIBLE : View.GONE);
    }

    public void accept_onClick(View v)
    {
        Intent intent = new Intent(this, AcceptActivity.class);
        intent.putExtra("orderid", mCurrentOrderId);
        startActivity(intent);
        overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
    }

    public void reject_onClick(View v)
    {
        Intent intent = new Intent(this, RejectActivity.class);
        intent.putExtra("orderid", mCurrentOrderId);
        startActivity(intent);
        overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
    }

    /**
     * Manager shows screen_order_view_no_printers_set itself when the server has no printers.
     */
    public void print_onClick(View v)
    {
        LogMng.addNewLog(this, "PRINTING - print pressed for order id " + mCurrentOrderId);
        Manager.printFromService(mCurrentOrderId, true);
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    public void back_OnClick(View v)
    {
        goBack();
    }

    /**
     * Opened from a notification this screen is the task root, so MainActivity is started first
     * to keep the app open.
     */
    private void goBack()
    {
        // A second broadcast after the order is gone must not start MainActivity twice.
        if (isFinishing()) return;
        if (this.isTaskRoot())
        {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        finish();
        // Set right after finish() so the slide applies to this screen closing.
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    @Override
    public void updateConnectionStatus(boolean isConnected, String message)
    {
        // Called on every connectivity update. show and hide ignore repeats, so only a change of
        // state animates.
        AnimatingLinearLayout layoutConnectionStatus = findViewById(R.id.layout_connection_status_order);
        if (isConnected)
        {
            layoutConnectionStatus.hide(true);
        }
        else
        {
            // The text is set only when offline. While the banner slides out, it keeps the last
            // outage's message.
            TextView connectionLabel = findViewById(R.id.text_view_connection);
            connectionLabel.setText(message);
            layoutConnectionStatus.show(true);
        }
    }

    private void setInitialStrings()
    {
        // Runs before any order is loaded. showOrder later decides which of these buttons are
        // visible.
        TextView button = findViewById(R.id.button_order_accept);
        button.setText(mResMng.getString(R.string.screen_order_view_actionbar_accept_button, "screen_order_view_actionbar_accept_button"));

        button = findViewById(R.id.button_order_reject);
        button.setText(mResMng.getString(R.string.screen_order_view_actionbar_reject_button, "screen_order_view_actionbar_reject_button"));

        button = findViewById(R.id.button_order_print);
        button.setText(mResMng.getString(R.string.screen_order_view_actionbar_print_button, "screen_order_view_actionbar_print_button"));
    }
}
