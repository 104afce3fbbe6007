/*
 * Shows whether the device is reaching the server and whether the restaurant is open, then sends
 * the user back to MainActivity or on to ConnectivityAdvisorActivity. UpdateUI derives a connected
 * flag from the last successful heartbeat time. It then reads the time-to-open preference and
 * fills one image, three texts and a button for one of three states: closed, connected or
 * disconnected. onResume redraws the screen and registers two broadcast receivers, and onPause
 * unregisters them, so broadcasts only reach the screen while it is in the foreground. The flag
 * that UpdateUI stores is later read by the back and button handlers.
 */
package com.galralor.restaurantapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralor.restaurantapp.data.local.ConnectivityPreferenceUtils;
import com.galralor.restaurantapp.utils.Utils;

import java.util.Date;

public class ConnectivityActivity extends BaseActivity {
    /**
     * Redraws the screen whenever a connectivity-status broadcast arrives, so the state changes
     * without the user leaving the screen.
     */
    private BroadcastReceiver mReceiverUpdateUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateUI();
        }
    };
    private BroadcastReceiver mReceiverNewOrder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When a new order arrives and mIsStarted is false, the screen opens MainActivity and
            // closes itself; otherwise the broadcast is ignored.
            if (!mIsStarted)
            {
                Intent mainIntent = new Intent(ConnectivityActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        }
    };
    /**
     * Written only by UpdateUI and false until the first redraw in onResume; the back and button
     * handlers read it to choose where to go.
     */
    Boolean mIsConnected = false;
    String mScreenTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Connectivity screen";
        setContentView(R.layout.activity_connectivity);

        // Fills fixed texts and a provisional status text; UpdateUI replaces the status parts as
        // soon as onResume runs.
        SetInitialStrings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws when a receiver is not registered, and the catch lets onPause
        // complete in that case.
        try
        {
            unregisterReceiver(mReceiverUpdateUI);
            unregisterReceiver(mReceiverNewOrder);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redrawing before registering keeps the screen current even if no broadcast arrives while
        // it is visible.
        UpdateUI();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galralor.restaurantApp.CONNECTIVITY_STATUS_UPDATE_UI");
        registerReceiver(mReceiverUpdateUI, filter);

        // Each receiver gets its own filter, so a status update never triggers the new-order
        // handling, and a new order never triggers a redraw.
        filter = new IntentFilter();
        filter.addAction("com.galralor.restaurantApp.NEW_ORDER_ARRIVED");
        registerReceiver(mReceiverNewOrder, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // While disconnected, back opens MainActivity explicitly and closes this screen instead of
        // returning to whatever was below it; when connected, normal back navigation applies.
        if (!mIsConnected) {
            Intent intent = new Intent(ConnectivityActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The on-screen back button goes to MainActivity whatever the connection state.
     */
    public void back_OnClick(View v) {
        Intent intent = new Intent(ConnectivityActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The same button means "my orders" when connected and open, and "learn more" otherwise,
     * matching the text UpdateUI sets.
     */
    public void learn_more_onClick(View v)
    {
        if (mIsConnected && ConnectivityPreferenceUtils.Companion.instance(this).getTimeToOpen() <= 0)
        {
            Intent intent = new Intent(ConnectivityActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
        }
        else {
            Intent intent = new Intent(ConnectivityActivity.this, ConnectivityAdvisorActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
        }
    }

    /**
     * Sets mIsConnected and rebuilds the whole status area. The closed state, chosen when time to
     * open is above zero, takes precedence over connectivity, so a closed restaurant shows its
     * opening time even when the heartbeat is fresh. Views are looked up on every call, which lets
     * this run both from onResume and from the receiver.
     */
    public void UpdateUI()
    {
        Long now = new Date().getTime();
        Long lastSuccessHeartbeat = Utils.getLastSuccessHeartbeat(this);

        // Connected means a heartbeat within the last 50,000 ms (OFFLINE_THRESHHOLD), e.g. 49 s
        // ago is connected, 51 s ago is not.
        if (now - lastSuccessHeartbeat < Utils.OFFLINE_THRESHHOLD) {
            mIsConnected = true;
        }
        else
        {
            mIsConnected = false;
        }

        String heartbeatSuccessTimeAgo = Utils.getTimeAgo(this, lastSuccessHeartbeat);
        // getTimeAgo gives null before the first heartbeat; the placeholders below need a text.
        if (heartbeatSuccessTimeAgo == null) heartbeatSuccessTimeAgo = mResMng.getString(R.string.units_data_unavailable, "units_data_unavailable");

        ImageView imageView = (ImageView) findViewById(R.id.image_view_connectivity);
        TextView title = (TextView) findViewById(R.id.text_view_connectivity_title);
        TextView lastSuccess = (TextView) findViewById(R.id.text_view_connectivity_last_success);
        TextView note = (TextView) findViewById(R.id.text_view_connectivity_note);
        TextView buttonLearnMore = (TextView) findViewById(R.id.button_learn_more);
        View lowBorderView = findViewById(R.id.connectivity_low_border);
        LinearLayout actionBarLowLayout = (LinearLayout) findViewById(R.id.connectivity_action_bar_low_layout);
        LinearLayout connectivityActionBackButton = (LinearLayout)findViewById(R.id.layout_connectivity_action_back);

        // Time to open is in milliseconds; zero or less means the restaurant is open now.
        long timeToOpen = ConnectivityPreferenceUtils.Companion.instance(this).getTimeToOpen();

        if (timeToOpen > 0)
        {
            String contextClosed = "";
            String openingIn = "";

            contextClosed = mResMng.getString(R.string.screen_connectivity_details_closed, "screen_connectivity_details_closed");

            // Under 120 s the text is fixed at "1 minute"; for example, 90,000 ms and 119 s both
            // give 1 minute, so the minutes branch never shows fewer than 2.
            if (timeToOpen / 1000 < 120)
            {
                openingIn = "1 " + mResMng.getString(R.string.units_minute, "units_minute");
            }
            else if (timeToOpen / 1000 < 3600)
            {
                // Minutes are rounded down: 1,500,000 ms is 1500 s, shown as 25 minutes, and 3599
                // s shows 59 minutes.
                openingIn = timeToOpen / 1000 / 60 + " " + mResMng.getString(R.string.units_minutes, "units_minutes");
            }
            else
            {
                // Long.MAX_VALUE is treated as an unknown opening time and shows the
                // data-unavailable text instead of a huge hour count.
                if (timeToOpen < Long.MAX_VALUE)
                {
                    long seconds = timeToOpen / 1000;
                    // Whole hours plus the remaining minutes, both rounded down: 5,400,000 ms is
                    // 5400 s, which gives 1 hour and 30 minutes.
                    openingIn = seconds / 3600 + " " + mResMng.getString(R.string.units_hour_s, "units_hour_s") + " " + mResMng.getString(R.string.units_and, "units_and") + " " + (seconds % 3600) / 60 + " " + mResMng.getString(R.string.units_minutes, "units_minutes");
                }
                else {
                    openingIn = mResMng.getString(R.string.units_data_unavailable, "units_data_unavailable");
                }
            }

            // The closed-details string carries an {{opens_in}} placeholder, which receives the
            // formatted time.
            contextClosed = contextClosed.replace("{{opens_in}}", "" + openingIn);

            imageView.setBackgroundResource(R.mipmap.connectivity_open_hours);
            title.setText(mResMng.getString(R.string.screen_connectivity_status_closed, "screen_connectivity_status_closed"));
            lastSuccess.setText(contextClosed);
            note.setText(mResMng.getString(R.string.screen_connectivity_note_closed, "screen_connectivity_note_closed"));
            buttonLearnMore.setText(mResMng.getString(R.string.screen_connectivity_learn_more, "screen_connectivity_learn_more"));

            // The closed state hides the lower action bar and shows the back button, leaving back
            // and the learn-more button as the ways out.
            lowBorderView.setVisibility(View.GONE);
            actionBarLowLayout.setVisibility(View.GONE);
            connectivityActionBackButton.setVisibility(View.VISIBLE);
        }
        else
        {
            lowBorderView.setVisibility(View.VISIBLE);
            actionBarLowLayout.setVisibility(View.VISIBLE);

            // In the open state the lower bar is shown in both branches; only the texts, the image
            // and the back button differ.
            if (mIsConnected) {
                String detailsConnected = mResMng.getString(R.string.screen_connectivity_details_yes, "screen_connectivity_details_yes");
                // Fills the connected details with how long ago the last heartbeat succeeded, then
                // appends the time-ago unit word after it.
                detailsConnected = detailsConnected.replace("{{last_success_conn}}", heartbeatSuccessTimeAgo);

                imageView.setBackgroundResource(R.mipmap.connectivity_yes);
                title.setText(mResMng.getString(R.string.screen_connectivity_status_yes, "screen_connectivity_status_yes"));
                lastSuccess.setText(detailsConnected + " " + mResMng.getString(R.string.units_time_ago, "units_time_ago"));

                note.setText(mResMng.getString(R.string.screen_connectivity_note_yes, "screen_connectivity_note_yes"));
                buttonLearnMore.setText(mResMng.getString(R.string.screen_connectivity_my_orders, "screen_connectivity_my_orders"));

                // Hidden when connected, so the button, which reads "my orders" in this state, is
                // the way on.
                connectivityActionBackButton.setVisibility(View.GONE);
            } else {
                String titleText = mResMng.getString(R.string.screen_connectivity_status_no, "screen_connectivity_status_no");
                // The disconnected title embeds how long ago the last success was, which is how
                // long the connection has been missing.
                titleText = titleText.replace("{{no_connection_time}}", heartbeatSuccessTimeAgo);

                imageView.setBackgroundResource(R.mipmap.connectivity_no);
                title.setText(titleText);
                lastSuccess.setText(mResMng.getString(R.string.screen_connectivity_details_no, "screen_connectivity_details_no"));
                note.setText(mResMng.getString(R.string.screen_connectivity_note_no, "screen_connectivity_note_no"));
                buttonLearnMore.setText(mResMng.getString(R.string.screen_connectivity_learn_more, "screen_connectivity_learn_more"));

                connectivityActionBackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the screen title and provisional texts; UpdateUI overwrites the status fields on every
     * resume, so these only show before that first redraw.
     */
    private void SetInitialStrings()
    {
        TextView textView = findViewById(R.id.text_view_about_us_title);
        textView.setText(mResMng.getString(R.string.screen_connectivity_screen_title,"screen_connectivity_screen_title"));

        textView = findViewById(R.id.text_view_connectivity_title);
        textView.setText(mResMng.getString(R.string.screen_connectivity_status_yes,"screen_connectivity_status_yes"));

        textView = findViewById(R.id.text_view_connectivity_last_success);
        textView.setText(mResMng.getString(R.string.screen_connectivity_note_yes,"screen_connectivity_note_yes"));

        textView = findViewById(R.id.button_learn_more);
        textView.setText(mResMng.getString(R.string.screen_connectivity_learn_more,"screen_connectivity_learn_more"));
    }
}
