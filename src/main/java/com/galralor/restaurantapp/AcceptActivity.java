/*
 * Lets the user accept one incoming order, identified by the "orderid" extra, with a delivery or
 * pickup time in minutes unless the order is postponed. onCreate and onResume read the order from
 * the local database and choose layouts and texts by whether it is postponed and by its type. The
 * confirm click checks the minutes and calls makeAcceptCall, which marks the local order as
 * waiting for server confirmation and sends the accept request. The reply reaches
 * acceptCallSuccess or acceptCallFail on the main thread, and success stores the server's values
 * locally and triggers printing. Two broadcast receivers, registered in onResume and unregistered
 * in onPause, close the screen when the order is settled elsewhere, and every exit finishes the
 * activity after first opening AcceptRejectActivity if this is the task root.
 */
package com.galralor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.printing.Manager;
import com.galralor.restaurantapp.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class AcceptActivity extends BaseActivity
{
    /**
     * Id of the order on screen, set from the intent in onCreate and compared with the "order_id"
     * extra of both broadcasts.
     */
    private int mCurrentOrderId = -1;
    /**
     * Minutes sent with the accept request; accept_confirm_onClick resets it to -1 on each click,
     * so a postponed order is sent with -1 and a typed time replaces it only after it passes the
     * checks.
     */
    private int mDeliveryTime = 0;

    private EditText mDeliveryTimeEditText = null;
    private ProgressBar mProgressBar = null;
    /**
     * Poor-connection dialog, created on the first failure and reused after that; every exit path
     * dismisses it before finish().
     */
    private CustomDialogClass mCustomDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Accept screen";
        setContentView(R.layout.activity_accept);
        LogMng.addNewLog(this.getApplicationContext(),"AcceptScreen Created");
        setInitialStrings();

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the extra is absent, so a missing id finds no order and the screen
        // closes just below.
        mCurrentOrderId = extras.getInt("orderid");
        mDeliveryTimeEditText = findViewById(R.id.edit_text_delivery_time);
        mProgressBar = findViewById(R.id.progress_circle_accept);

        OrderDB order = LocalDatabaseManager.getInstance(this).getOrderFromDb(mCurrentOrderId);
        // The order may no longer be in the local database; then there is nothing to accept and
        // the screen leaves at once.
        if (null == order)
        {
            goBack();
        }
        else
        {
            LinearLayout layoutAcceptOrderNow = findViewById(R.id.layout_accept_order_now);
            LinearLayout layoutAcceptOrderLater = findViewById(R.id.layout_accept_order_later);
            TextView textViewAcceptDeliveryLater = findViewById(R.id.text_view_accept_delivery_later);
            TextView textViewAcceptDeliveryLaterInfo = findViewById(R.id.text_view_accept_delivery_later_info);

            // A postponed order already has a fulfill time, so the minutes input layout is hidden
            // and the scheduled time is shown instead.
            if (order.getIsPostponed())
            {
                layoutAcceptOrderNow.setVisibility(View.GONE);
                layoutAcceptOrderLater.setVisibility(View.VISIBLE);

                // contains() matches substrings of the type, so the order of these checks decides
                // which text is used; a type containing neither word gets the table reservation
                // text.
                if (order.getType().contains("delivery"))
                {
                    textViewAcceptDeliveryLaterInfo.setText(mResMng.getString(R.string.screen_accept_order_later_info_delivery, "screen_accept_order_later_info_delivery"));
                }
                else if (order.getType().contains("pickup"))
                {
                    textViewAcceptDeliveryLaterInfo.setText(mResMng.getString(R.string.screen_accept_order_later_info_pickup, "screen_accept_order_later_info_pickup"));
                }
                else
                {
                    textViewAcceptDeliveryLaterInfo.setText(
                            mResMng.getString(R.string.screen_accept_requested_table_reservation, "screen_accept_requested_table_reservation"));
                }

                // The fulfill time in epoch milliseconds is formatted together with the order's
                // own offset in minutes.
                int tzOffset = order.getTimezoneOffsetMin();
                textViewAcceptDeliveryLater.setText(Utils.GetTimeFormattedTZ(this, order.getFulfillTime().getTime(), tzOffset));
            }
            else
            {
                layoutAcceptOrderNow.setVisibility(View.VISIBLE);
                layoutAcceptOrderLater.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause()
    {
        // The keyboard is hidden before the screen is left so it does not stay open over the next
        // one.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mDeliveryTimeEditText.getWindowToken(), 0);
        super.onPause();
        // Unregistering a receiver that is not registered throws, so these calls rely on onResume
        // registering both receivers on every resume.
        this.unregisterReceiver(mReceiverOrderMissed);
        this.unregisterReceiver(mReceiverWaitingOrderConfirmed);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogMng.addNewLog(this.getApplicationContext(),"AcceptScreen Resumed");

        OrderDB order = LocalDatabaseManager.getInstance(this).getOrderFromDb(mCurrentOrderId);

        // Both receivers are registered before the null check below, so even when goBack is taken,
        // onPause still finds them registered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galralor.restaurantapp.ORDER_MISSED");
        this.registerReceiver(mReceiverOrderMissed, filter);

        IntentFilter waitingConfirmationFilter = new IntentFilter();
        waitingConfirmationFilter.addAction("com.galralor.restaurantApp.ORDER_WAITING_CONFIRMED");
        this.registerReceiver(mReceiverWaitingOrderConfirmed, waitingConfirmationFilter);

        if (null == order)
        {
            goBack();
            return;
        }
        else
        {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
            // Postponed orders have no minutes to type, so the keyboard is hidden; otherwise it is
            // forced visible for the delivery time field.
            if (order.getIsPostponed())
            {
                inputMethodManager.hideSoftInputFromWindow(mDeliveryTimeEditText.getWindowToken(), 0);
            }
            else
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            TextView textViewDelivery = findViewById(R.id.text_view_accept_delivery);
            TextView textViewConfirm = findViewById(R.id.text_view_accept_confirm);
            // Same substring checks as in onCreate, but here dine_in gets its own texts, and for
            // any other type text_view_accept_delivery keeps its layout text.
            if (order.getType().contains("delivery"))
            {
                textViewDelivery.setText(mResMng.getString(R.string.screen_accept_delivery, "screen_accept_delivery"));
                textViewConfirm.setText(mResMng.getString(R.string.screen_accept_confirmation_delivery, "screen_accept_confirmation_delivery"));
            }
            else if (order.getType().contains("pickup"))
            {
                textViewDelivery.setText(mResMng.getString(R.string.screen_accept_pickup, "screen_accept_pickup"));
                textViewConfirm.setText(mResMng.getString(R.string.screen_accept_confirmation_pickup, "screen_accept_confirmation_pickup"));
            }
            else if(order.getType().contains("dine_in"))
            {
                textViewDelivery.setText(mResMng.getString(R.string.screen_accept_dine_in, "screen_accept_dine_in"));
                textViewConfirm.setText(mResMng.getString(R.string.screen_accept_confirmation_dine_in, "screen_accept_confirmation_dine_in"));
            }
            else
            {
                textViewConfirm.setText(mResMng.getString(R.string.screen_accept_confirmation, "screen_accept_confirmation"));
            }

            TextView button = findViewById(R.id.button_accept_confirm);
            // Enables the button again after a return from the background, unless the accept
            // request that makeAcceptCall sent still runs (its spinner shows).
            button.setEnabled(mProgressBar.getVisibility() != View.VISIBLE);
        }
    }

    private void makeAcceptCall()
    {
        // The local row is marked WAITING_FOR_SERVER_CONFIRMATION before the request goes out; if
        // the row is missing, the request is still sent.
        LocalDatabaseManager manager = LocalDatabaseManager.getInstance(this);
        OrderDB order = manager.getOrderFromDb(mCurrentOrderId);
        if (order != null)
        {
            order.setState(OrderState.WAITING_FOR_SERVER_CONFIRMATION);
            manager.updateOrder(order);
        }

        // The result is observed on the main thread because both callbacks change views; the
        // disposable is kept so BaseActivity.onDestroy can dispose a request that has not
        // finished.
        Disposable disposable = new OrderApiHandler().acceptOrder(this, mCurrentOrderId, mDeliveryTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        acceptedOrder -> acceptCallSuccess(acceptedOrder),
                        throwable -> acceptCallFail(throwable)
                );
        addDisposable(disposable);
    }

    private void goBack()
    {
        // When this screen is the only one in its task, finishing it would leave nothing behind,
        // so the order's AcceptRejectActivity is started first.
        if (this.isTaskRoot())
        {
            Intent orderIntent = AcceptRejectActivity.createStartIntent(this, mCurrentOrderId);
            startActivity(orderIntent);
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        // Dismissing the dialog before finish() keeps it from outliving the activity's window.
        if (mCustomDialog != null)
        {
            mCustomDialog.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    /**
     * While offline the confirm button is disabled so that no accept call is sent; back online
     * it is enabled unless an accept call still runs.
     */
    @Override
    public void updateConnectionStatus(boolean isConnected, String message)
    {
        AnimatingLinearLayout layoutConnectionStatus = this.findViewById(R.id.layout_connection_status_accept);
        TextView acceptConfirmButton = this.findViewById(R.id.button_accept_confirm);
        if (isConnected)
        {
            layoutConnectionStatus.hide(true);
            acceptConfirmButton.setEnabled(mProgressBar.getVisibility() != View.VISIBLE);
        }
        else
        {
            // The offline message comes from ConnectionReceiver through BaseActivity's delegate
            // and is the localized no-internet text.
            TextView connectionLabel = this.findViewById(R.id.text_view_connection);
            connectionLabel.setText(message);
            layoutConnectionStatus.show(true);
            acceptConfirmButton.setEnabled(false);
        }

    }

    public void accept_confirm_onClick(View v)
    {
        LinearLayout cancelLayout = findViewById(R.id.layout_cancel);

        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mDeliveryTimeEditText.getWindowToken(), 0);

        // Reset on every click so a failed check never leaves an older value to be sent.
        mDeliveryTime = -1;
        OrderDB order = LocalDatabaseManager.getInstance(this).getOrderFromDb(mCurrentOrderId);
        if (order == null)
        {
            return;
        }
        else
        {
            if (order.getIsPostponed())
            {
                // postponed orders are accepted without a delivery time
                mProgressBar.setVisibility(View.VISIBLE);
                TextView button = findViewById(R.id.button_accept_confirm);
                // The button and the cancel layout stay blocked while the request runs, so it can
                // be neither sent twice nor left halfway; acceptSuccess and acceptCallFail unblock
                // them.
                button.setEnabled(false);
                cancelLayout.setClickable(false);
                makeAcceptCall();
            }
            else
            {
                // TextUtils.isDigitsOnly is true for an empty string, so "" passes here and is
                // stopped by the isEmpty check below; "-5" or "4.5" fail and show the only-digits
                // toast.
                if (TextUtils.isDigitsOnly(mDeliveryTimeEditText.getText().toString()))
                {
                    // Fewer than four digits caps the value at 999, so parseInt cannot overflow;
                    // "1000", for example, is rejected here with the out-of-bounds toast.
                    if (!TextUtils.isEmpty(mDeliveryTimeEditText.getText().toString()) && mDeliveryTimeEditText.getText().toString().length() < 4)
                    {
                        try
                        {
                            mDeliveryTime = Integer.parseInt(mDeliveryTimeEditText.getText().toString());
                        }
                        catch (NumberFormatException ex)
                        {
                            mDeliveryTime = -1;
                        }

                        // Zero is the one value still to reject: "0" or "000" parse to 0 and get
                        // the out-of-bounds toast, while "45" passes and sends 45 minutes.
                        if (mDeliveryTime >= 1 && mDeliveryTime <= 999)
                        {
                            mProgressBar.setVisibility(View.VISIBLE);
                            TextView button = findViewById(R.id.button_accept_confirm);
                            button.setEnabled(false);
                            cancelLayout.setClickable(false);
                            makeAcceptCall();
                        }
                        else
                        {
                            Toast tst = Toast.makeText(this, mResMng.getString(R.string.screen_accept_delivery_time_out_of_bounds, "screen_accept_delivery_time_out_of_bounds"), Toast.LENGTH_SHORT);
                            // The vertical margin is a fraction of the container height, so 0.7
                            // places the toast well above its default bottom position.
                            tst.setMargin(0, (float) 0.7);
                            tst.show();
                        }
                    }
                    else
                    {
                        Toast tst = Toast.makeText(this, mResMng.getString(R.string.screen_accept_delivery_time_out_of_bounds, "screen_accept_delivery_time_out_of_bounds"), Toast.LENGTH_SHORT);
                        tst.setMargin(0, (float) 0.7);
                        tst.show();
                    }
                }
                else
                {
                    Toast tst = Toast.makeText(this, mResMng.getString(R.string.screen_accept_delivery_time_only_digits, "screen_accept_delivery_time_only_digits"), Toast.LENGTH_SHORT);
                    tst.setMargin(0, (float) 0.7);
                    tst.show();
                }
            }
        }
    }

    /**
     * Copies the server's state, delivery time, confirmation date and fulfill time onto the
     * freshly read local row rather than storing the returned object, so the row's other fields
     * stay as they were.
     */
    private void acceptSuccess(OrderDB acceptedOrder)
    {
        LinearLayout cancelLayout = findViewById(R.id.layout_cancel);
        // The cancel layout was made unclickable when the request was sent.
        cancelLayout.setClickable(true);

        // query in sqlite and update state
        LocalDatabaseManager manager = LocalDatabaseManager.getInstance(this);
        OrderDB order = manager.getOrderFromDb(mCurrentOrderId);
        if (order != null )
        {
            order.setState(acceptedOrder.getState());
            order.setDeliveryTime(acceptedOrder.getDeliveryTime());
            order.setDateConfirmed(acceptedOrder.getDateConfirmedUTCStr());
            order.setFulfillTime(acceptedOrder.getFulfillTimeUTCStr());
            LogMng.addNewLog(this.getApplicationContext(),"AcceptActivity -> About to update order " + order.getId() + " " + Utils.orderStateToReadableStr(this, order.getState()));

            manager.updateOrder(order);

            LogMng.addNewLog(com.galralor.restaurantapp.printing.util.View.getActivityContext(), "PRINTING - auto print after accepted triggered for order id " + order.getId());

            Manager.printFromService(order.getId());
        }

        // Same exit steps as goBack, run after the local update and the print trigger.
        if (this.isTaskRoot())
        {
            Intent orderIntent = AcceptRejectActivity.createStartIntent(this, mCurrentOrderId);
            startActivity(orderIntent);
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        if (mCustomDialog != null)
        {
            mCustomDialog.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    private BroadcastReceiver mReceiverOrderMissed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int orderId = intent.getIntExtra("order_id", -1);
            // Missed notices for other orders are ignored.
            if (mCurrentOrderId == orderId)
            {
                goBack();
            }
        }
    };

    private BroadcastReceiver mReceiverWaitingOrderConfirmed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int orderId = intent.getIntExtra("order_id", -1);
            // The state arrives as an ordinal; a missing extra maps to the first OrderState
            // constant, and an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
            OrderState orderState = OrderState.values()[intent.getIntExtra("order_state", 0)];

            if (orderId == mCurrentOrderId)
            {
                // Accepted, paid, rejected and timed-out all close the screen; any other state,
                // such as the waiting state set in makeAcceptCall, leaves it open.
                if (OrderState.ACCEPTED == orderState || OrderState.PAYMENT_COMPLETE == orderState)
                {
                    goBack();
                }
                else if (OrderState.REJECTED == orderState)
                {
                    goBack();
                }
                else if (OrderState.TIMED_OUT == orderState)
                {
                    goBack();
                }
            }
        }
    };

    private void acceptCallFail(Throwable error)
    {
        // error is null when the call itself succeeded but the server returned a state other than
        // accepted or paid.
        ApiHandler.INSTANCE.handleCommonError(error, "AcceptActivity", "acceptCallFail");

        LinearLayout cancelLayout = findViewById(R.id.layout_cancel);
        cancelLayout.setClickable(true);
        // Restores the controls blocked in accept_confirm_onClick; hiding the spinner also lets
        // onResume and updateConnectionStatus enable the button again.
        TextView button = findViewById(R.id.button_accept_confirm);
        button.setEnabled(true);
        mProgressBar.setVisibility(View.INVISIBLE);

        showAlertDialogPoorConnection(
                mResMng.getString(R.string.screen_accept_delivery_connection_title, "screen_accept_delivery_connection_title"),
                mResMng.getString(R.string.screen_accept_delivery_connection_message, "screen_accept_delivery_connection_message")
        );
    }

    private void acceptCallSuccess(OrderDB order)
    {
        // Only ACCEPTED or PAYMENT_COMPLETE count as success; any other returned state is handled
        // like a network failure and shows the poor-connection dialog.
        if (OrderState.ACCEPTED == order.getState() || OrderState.PAYMENT_COMPLETE == order.getState())
        {
            acceptSuccess(order);
            LogMng.addNewLog(this.getApplicationContext(), "Accept screen: Order accepted call return 200");
        }
        else
        {
            acceptCallFail(null);
        }
        // Runs after both branches: on success the activity is already finishing, and on failure
        // acceptCallFail has already enabled the button.
        TextView button = findViewById(R.id.button_accept_confirm);
        button.setEnabled(true);
    }

    //alertDialog for no connection
    private void showAlertDialogPoorConnection(String title, String bodyText)
    {
        // No dialog is shown on a finishing activity, for example when a broadcast closed the
        // screen while the request ran.
        if (!isFinishing())
        {
            // Created once and reused, so repeated failures show the same dialog again.
            if ((mCustomDialog == null))
            {
                mCustomDialog = new CustomDialogClass(this, true, false);
                mCustomDialog.setTitleText(title);
                mCustomDialog.setContentText(bodyText);
                mCustomDialog.setCancelable(true);

                mCustomDialog.setDelegateTryAgain(new MyDelegate()
                {
                    @Override
                    public void Execute(Object... objects)
                    {

                    }
                });
            }

            mCustomDialog.show();
        }
    }

    // the hardware back button is ignored on this screen
    @Override
    public void onBackPressed() {

    }

    public void back_OnClick(View v)
    {
        // run() executes the lambda on the calling thread, so the keyboard is hidden and 200 ms
        // pass before the navigation below.
        new Thread(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mDeliveryTimeEditText.getWindowToken(), 0);

            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }).run();

        // Same exit steps as goBack.
        if (this.isTaskRoot())
        {
            Intent orderIntent = AcceptRejectActivity.createStartIntent(this, mCurrentOrderId);
            startActivity(orderIntent);
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        if (mCustomDialog != null)
        {
            mCustomDialog.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    private void setInitialStrings()
    {
        TextView screenTitle = this.findViewById(R.id.text_view_screen_title);
        screenTitle.setText(mResMng.getString(R.string.screen_order_view_actionbar_accept_button, "screen_order_view_actionbar_accept_button"));

        TextView button = this.findViewById(R.id.button_accept_confirm);
        button.setText(mResMng.getString(R.string.screen_accept_accept_confirm_button, "screen_accept_accept_confirm_button"));

        EditText editText = this.findViewById(R.id.edit_text_delivery_time);
        // The hint shows 30 followed by the localized minutes unit as an example of the expected
        // input.
        editText.setHint("30 " + mResMng.getString(R.string.units_min, "units_min"));
    }
}
