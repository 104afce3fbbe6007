/*
 * Tells the user there is no internet and shows a Wi-Fi picture and a mobile-data picture,
 * separated by an "or" text. Opening the screen cancels the connectivity notification, and each
 * resume resizes both pictures to the screen width after a short delay. An intent with a "data"
 * extra reduces the screen to the mobile-data picture alone. Both back paths lead to MainActivity.
 */
package com.galralor.restaurantapp;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralor.restaurantapp.utils.NotificationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityWifiDataActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectivity_wifi_data);

        setInitialStrings();

        // The connectivity notification is cancelled as soon as this screen is created, not when
        // the user leaves it.
        NotificationUtils.INSTANCE.cancelConnectivityNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageView wifiImageView = (ImageView)findViewById(R.id.image_view_conn_wifi);
        ImageView dataImageView = (ImageView)findViewById(R.id.image_view_conn_data);

        // Sizing is delayed 500 ms and posted to the UI thread, because TimerTask runs on a
        // background thread and views may only be changed on the UI thread. A new Timer is made on
        // every resume and ended once its task has run.
        Timer sizingTimer = new Timer();
        sizingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sizingTimer.cancel();
                runOnUiThread(() -> {
                    ViewGroup.LayoutParams wifiParams = wifiImageView.getLayoutParams();
                    ViewGroup.LayoutParams dataParams = dataImageView.getLayoutParams();

                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // Width is the screen width less the padding dimension on both sides, and
                    // height keeps a 500:383 ratio. For example, a 1080 px screen with 40 px
                    // padding gives 1000 by 766 px, with the height rounded down by integer
                    // division.
                    int imageWidth = size.x - getResources().getDimensionPixelOffset(R.dimen.accept_reject_padding) * 2;
                    int imageHeight = imageWidth * 383 / 500;

                    wifiParams.width = imageWidth;
                    wifiParams.height = imageHeight;
                    dataParams.width = imageWidth;
                    dataParams.height = imageHeight;

                    // Both views get the same size, so the two pictures line up whichever of them
                    // are visible.
                    wifiImageView.setLayoutParams(wifiParams);
                    dataImageView.setLayoutParams(dataParams);
                    wifiImageView.requestLayout();
                    dataImageView.requestLayout();
                });
            }
        }, 500);

        // Only the presence of the extra matters, not its value. The views are hidden at once,
        // before the delayed sizing runs, and the hidden Wi-Fi view is still resized later.
        if (getIntent().hasExtra("data")) {
            TextView orText = (TextView)findViewById(R.id.text_view_conn_or);
            orText.setVisibility(View.GONE);
            wifiImageView.setVisibility(View.GONE);
        }
    }

    /**
     * System back opens MainActivity and closes this screen rather than returning to whatever was
     * below it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ConnectivityWifiDataActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same route as system back.
     */
    public void back_OnClick(View v) {
        Intent intent = new Intent(ConnectivityWifiDataActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void setInitialStrings()
    {
        TextView textView = findViewById(R.id.text_view_title);
        textView.setText(mResMng.getString(R.string.screen_connectivity_wifi_data_screen_title,"screen_connectivity_wifi_data_screen_title"));

        textView = findViewById(R.id.text_view_conn_title);
        textView.setText(mResMng.getString(R.string.screen_connectivity_wifi_data_no_internet,"screen_connectivity_wifi_data_no_internet"));

        textView = findViewById(R.id.text_view_conn_details);
        textView.setText(mResMng.getString(R.string.screen_connectivity_wifi_data_details,"screen_connectivity_wifi_data_details"));

        textView = findViewById(R.id.text_view_conn_or);
        textView.setText(mResMng.getString(R.string.screen_connectivity_wifi_data_or,"screen_connectivity_wifi_data_or"));
    }
}
