/*
 * Screen for rejecting one order. onCreate loads the order named by the "orderid" extra from the
 * local database and shows its phone number, or leaves at once if no such order is stored. The
 * reject button marks the local copy WAITING_FOR_SERVER_CONFIRMATION and sends the reject through
 * OrderApiHandler. On the main thread, the result either stores REJECTED and leaves, or restores
 * the controls and shows a poor-connection dialog. While the screen is resumed, two broadcast
 * receivers close it when the same order is missed or reaches a final state; every exit path first
 * reopens AcceptRejectActivity when this screen is the task root.
 */
package com.galralor.restaurantapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class RejectActivity extends BaseActivity {

    /**
     * Local copy of the order, loaded once in onCreate; rejectSuccess changes its state and saves
     * it.
     */
    private OrderDB mOrder;
    /**
     * Order id taken from the intent; the receivers compare incoming ids against it, using -1 as
     * their fallback when the extra is missing.
     */
    private int mCurrentOrderId = -1;
    private String mPhoneNumber;

    /**
     * Its visibility doubles as the "reject request running" flag that onResume and
     * updateConnectionStatus read; it stays null when no order was found.
     */
    private ProgressBar mProgressBar = null;
    /**
     * Created lazily by showAlertDialogPoorConnection and reused; goBack, rejectSuccess and
     * back_OnClick dismiss it before finishing.
     */
    private CustomDialogClass mCustomDialog = null;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's CALL_PHONE
     * request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mScreenTitle = "Reject screen";

        setContentView(R.layout.activity_reject);

        LogMng.addNewLog(RejectActivity.this, "RejectScreen Created");

        setInitialStrings();

        Intent myIntent = getIntent();

        // The starting intent must carry extras holding an "orderid" int; if only the key is
        // missing, getInt yields 0.
        mCurrentOrderId = myIntent.getExtras().getInt("orderid");

        mOrder = LocalDatabaseManager.getInstance(RejectActivity.this).getOrderFromDb(mCurrentOrderId);

        // With no stored order there is nothing to show or reject, so the screen leaves at once.
        if (mOrder == null) {
            goBack();
        } else {
            TextView callText = (TextView)findViewById(R.id.text_view_call);
            // The raw number is kept for the tel: URI, while only the pretty form is displayed.
            mPhoneNumber = mOrder.getPhone();
            callText.setText(mOrder.getPhonePretty());
            mProgressBar = (ProgressBar) findViewById(R.id.progress_circle_reject);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        LogMng.addNewLog(RejectActivity.this, "RejectScreen Resumed");

        // Leaves the screen when the current order is missed
        IntentFilter intentFilterStartActivity = new IntentFilter();
        intentFilterStartActivity.addAction("com.galralor.restaurantapp.ORDER_MISSED");
        // Each registerReceiver here is paired with an unregisterReceiver in onPause, so both
        // receivers act only between onResume and onPause.
        registerReceiver(mReceiverOrderMissed, intentFilterStartActivity);

        // Leaves the screen when the server confirms a new state for the current order
        IntentFilter intentFilterOrderWaitingConfirmed = new IntentFilter();
        // Action strings match exactly, including case, so senders must use this spelling with the
        // capital A.
        intentFilterOrderWaitingConfirmed.addAction("com.galralor.restaurantApp.ORDER_WAITING_CONFIRMED");
        registerReceiver(mReceiverWaitingOrderConfirmed, intentFilterOrderWaitingConfirmed);

        // Stays disabled while a reject request runs (its spinner shows).
        TextView rejectButton = (TextView)findViewById(R.id.button_reject_mark);
        // Example: returning to the screen mid-request finds the spinner VISIBLE, so the button
        // stays disabled; a null bar (no order found) counts as idle.
        rejectButton.setEnabled(mProgressBar == null || mProgressBar.getVisibility() != View.VISIBLE);
    }

    @Override
    protected void onPause (){

        // Unregistering must match the registrations in onResume; unregistering a receiver that
        // was never registered throws.
        unregisterReceiver(mReceiverOrderMissed);
        unregisterReceiver(mReceiverWaitingOrderConfirmed);

        super.onPause();
    }

    /**
     * The empty body swallows the system back key, so the screen is left only through
     * back_OnClick, a reject result or the receivers.
     */
    @Override
    public void onBackPressed(){

    }

    private BroadcastReceiver mReceiverOrderMissed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts for any other order are ignored.
            int missedOrderId =  intent.getIntExtra("order_id", -1);

            if (mCurrentOrderId == missedOrderId){
                goBack();
            }
        }
    };

    private BroadcastReceiver mReceiverWaitingOrderConfirmed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // leave the screen once the current order reaches an accepted, rejected or timed out state
            int incomingOrderId = intent.getIntExtra("order_id", -1);
            // The state arrives as an OrderState ordinal; a missing extra maps to ordinal 0, and
            // the value must be a valid index into values().
            OrderState incomingOrderState = OrderState.values()[intent.getIntExtra("order_state", 0)];


            // All three final-state branches call goBack; other states, such as
            // WAITING_FOR_SERVER_CONFIRMATION, keep the screen open.
            if (incomingOrderId == mCurrentOrderId) {
                if (incomingOrderState == OrderState.ACCEPTED || incomingOrderState == OrderState.PAYMENT_COMPLETE) {
                    goBack();
                } else if (incomingOrderState == OrderState.REJECTED) {
                    goBack();
                } else if (incomingOrderState == OrderState.TIMED_OUT) {
                    goBack();
                }
            }
        }
    };

    /**
     * Shared exit: when this activity is alone in its task, opens AcceptRejectActivity for the
     * same order so finishing still leaves a screen behind, then dismisses the dialog and finishes
     * with the slide-right animation.
     */
    private void goBack() {

        if (this.isTaskRoot()) {
            RejectActivity.this.startActivity(AcceptRejectActivity.createStartIntent(this, mCurrentOrderId));
            // overridePendingTransition applies to the transition just started, so it follows
            // startActivity here and follows finish again below.
            RejectActivity.this.overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }

        if (mCustomDialog != null) {
            mCustomDialog.dismiss();
        }

        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    @Override
    public void updateConnectionStatus(boolean pConnectionActive, String connectionMessage){

        // With no connection the reject button is disabled and the status bar shows the message;
        // it is enabled again once the connection is back, unless a reject request still runs.
        AnimatingLinearLayout connectionStatusLayout = (AnimatingLinearLayout)findViewById(R.id.layout_connection_status_reject);

        TextView rejectButton = (TextView)findViewById(R.id.button_reject_mark);


        if (pConnectionActive) {

            connectionStatusLayout.hide(true);
            // Same idle check as onResume: a reject request that is still running keeps the button
            // disabled even after the connection returns.
            rejectButton.setEnabled(mProgressBar == null || mProgressBar.getVisibility() != View.VISIBLE);
        } else
        {
            TextView connectionText = (TextView)findViewById(R.id.text_view_connection);
            connectionText.setText(connectionMessage);
            connectionStatusLayout.show(true);
            rejectButton.setEnabled(false);
        }

    }

    /**
     * Calls the customer; on API 23 and above CALL_PHONE is a runtime permission, so without it
     * the call waits for onRequestPermissionsResult.
     */
    public void reject_call_onClick(View v){

        if (Build.VERSION.SDK_INT >= 23){
            int hasCallPhonePermission = this.checkSelfPermission(Manifest.permission.CALL_PHONE);

            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED){
                requestCallPermission();
            }
            else {
                callNow();
            }
        } else {
            callNow();
        } // If API is less than 23 then assume permission
    }

    /**
     * The user's answer comes back through onRequestPermissionsResult carrying
     * REQUEST_CODE_ASK_PERMISSIONS.
     */
    @TargetApi(23)
    public void requestCallPermission(){
        requestPermissions( new String[] {Manifest.permission.CALL_PHONE} ,
                REQUEST_CODE_ASK_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check Permissions Granted or not
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS){
            // A denied or cancelled request, which gives empty results, places no call; the user
            // can tap call again.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                // Permission Granted
                callNow();
            }
        }
    }

    private void callNow(){
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // ACTION_CALL dials immediately, so it is started only when the SIM is ready; otherwise
        // the screen_reject_invalid_sim text is shown as a short toast.
        if(manager.getSimState()==TelephonyManager.SIM_STATE_READY){

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mPhoneNumber));
            startActivity(callIntent);
        } else {
            Toast toast = Toast.makeText(this, mResMng.getString(R.string.screen_reject_invalid_sim, "screen_reject_invalid_sim"), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Locks the cancel area and the reject button and shows the spinner before sending;
     * rejectCallSuccess or rejectFail then restores the controls.
     */
    public void reject_mark_onClick(View v){

        LinearLayout cancelLayout = (LinearLayout)findViewById(R.id.layout_cancel);
        cancelLayout.setClickable(false);

        mProgressBar.setVisibility(View.VISIBLE);
        TextView rejectButton = (TextView)findViewById(R.id.button_reject_mark);
        rejectButton.setEnabled(false);

        this.makeRejectCall();
    }

    /**
     * Runs only after the server returns the order as REJECTED; it saves that state locally and
     * then leaves the same way goBack does.
     */
    private void rejectSuccess() {
        LinearLayout cancelLayout = (LinearLayout)findViewById(R.id.layout_cancel);
        cancelLayout.setClickable(true);

        LocalDatabaseManager dm = LocalDatabaseManager.getInstance(RejectActivity.this);
        // This save replaces the WAITING_FOR_SERVER_CONFIRMATION state that makeRejectCall wrote
        // with REJECTED.
        mOrder.setState(OrderState.REJECTED);

        LogMng.addNewLog(RejectActivity.this, "RejectActivity -> About to update order " + mOrder.getId() + " " + Utils.orderStateToReadableStr(this, mOrder.getState()));
        dm.updateOrder(mOrder);

        if (this.isTaskRoot()) {
            RejectActivity.this.startActivity(AcceptRejectActivity.createStartIntent(this, mCurrentOrderId));
            RejectActivity.this.overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }

        if (mCustomDialog != null) {
            mCustomDialog.dismiss();
        }

        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    /**
     * A successful HTTP call is not enough on its own: the returned order must be REJECTED,
     * otherwise the result goes to rejectFail with a null throwable.
     */
    private void rejectCallSuccess(OrderDB orderDB){
        TextView rejectButton = (TextView)findViewById(R.id.button_reject_mark);
        rejectButton.setEnabled(true);

        if (orderDB.getState() == OrderState.REJECTED){
            rejectSuccess();
        }
        else {
            rejectFail(null);
            LogMng.addNewLog(RejectActivity.this, "Reject screen: Order rejected call return 200 but state is not rejected");
        }
    }

    /**
     * The throwable may be null when reached from rejectCallSuccess. Restores the controls, hides
     * the spinner and shows the retry dialog, while the local order keeps the waiting state set in
     * makeRejectCall.
     */
    void rejectFail(Throwable throwable) {
        ApiHandler.INSTANCE.handleCommonError(throwable, "RejectActivity", "rejectFail");

        LinearLayout cancelLayout = (LinearLayout)findViewById(R.id.layout_cancel);
        cancelLayout.setClickable(true);

        TextView rejectButton = (TextView)findViewById(R.id.button_reject_mark);
        rejectButton.setEnabled(true);

        mProgressBar.setVisibility(View.INVISIBLE);

        showAlertDialogPoorConnection(mResMng.getString(R.string.screen_accept_delivery_connection_title, "screen_accept_delivery_connection_title"), mResMng.getString(R.string.screen_accept_delivery_connection_message, "screen_accept_delivery_connection_message"));
    }

    private void showAlertDialogPoorConnection(String title, String message) {

        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            // The dialog is built only once, so later failures reshow it with the title and
            // message from the first call.
            if (mCustomDialog == null) {
                mCustomDialog = new CustomDialogClass(RejectActivity.this, true, false);
                mCustomDialog.setTitleText(title);
                mCustomDialog.setContentText(message);
                mCustomDialog.setCancelable(true);
                mCustomDialog.setDelegateTryAgain(new MyDelegate() {
                    @Override
                    public void Execute(Object... param) {
                    }
                });
            }

            mCustomDialog.show();
        }

    }

    /**
     * Performs the same steps as goBack: reopen AcceptRejectActivity if this is the task root,
     * dismiss the dialog, then finish with the animation.
     */
    public void back_OnClick(View v) {

        if (this.isTaskRoot()) {
            RejectActivity.this.startActivity(AcceptRejectActivity.createStartIntent(this, mCurrentOrderId));
            RejectActivity.this.overridePendingTransition(R.anim.screen_next_to_right,  R.anim.screen_current_to_right);
        }

        if (mCustomDialog != null) {
            mCustomDialog.dismiss();
        }

        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    /**
     * Each label comes from ResourceMng, which prefers the downloaded language text for the given
     * key and falls back to the bundled resource.
     */
    private void setInitialStrings() {

        TextView titleText = (TextView)findViewById(R.id.text_view_title);
        titleText.setText(mResMng.getString(R.string.screen_order_view_actionbar_reject_button, "screen_order_view_actionbar_reject_button"));

        TextView callCustomerText = (TextView)findViewById(R.id.text_view_call_customer);
        callCustomerText.setText(mResMng.getString(R.string.screen_reject_call_customer,"screen_reject_call_customer"));

        TextView markOrderText = (TextView)findViewById(R.id.text_view_mark_order);
        markOrderText.setText(mResMng.getString(R.string.screen_reject_mark_order, "screen_reject_mark_order"));

        TextView rejectButton = (TextView)findViewById(R.id.button_reject_mark);
        rejectButton.setText(mResMng.getString(R.string.screen_reject_button_reject_order, "screen_reject_button_reject_order"));

        TextView noteText = (TextView)findViewById(R.id.text_view_note);
        noteText.setText(mResMng.getString(R.string.screen_reject_note, "screen_reject_note"));

        TextView noteBodyText = (TextView)findViewById(R.id.text_view_note_body);
        noteBodyText.setText(mResMng.getString(R.string.screen_reject_note_body, "screen_reject_note_body"));

    }

    /**
     * Marks the stored order as waiting before the request starts; results are observed on the
     * main thread because both handlers change views, and addDisposable takes the subscription.
     */
    private void makeRejectCall() {

        LocalDatabaseManager dataManager = LocalDatabaseManager.getInstance(RejectActivity.this);
        OrderDB order = dataManager.getOrderFromDb(mCurrentOrderId);

        // If the order is no longer in the database, the state update is skipped but the reject is
        // still sent.
        if (order != null) {
            order.setState(OrderState.WAITING_FOR_SERVER_CONFIRMATION);
            dataManager.updateOrder(order);
        }

        OrderApiHandler orderHandler = new OrderApiHandler();
        Disposable disposable = orderHandler.rejectOrder(this, mCurrentOrderId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::rejectCallSuccess, this::rejectFail);
        addDisposable(disposable);
    }


}
