/*
 * Lets the user send feedback by email. feedback_onClick picks the support address based on
 * whether the logged-in user is white-label. It builds a body with the restaurant id, the app and
 * Android versions and device data, and hands it to any app that can send message/rfc822. The back
 * button closes the screen, and when this is the only screen in its task it first opens
 * MainActivity.
 */
package com.galralor.restaurantapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.utils.Utils;

public class FeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Feedback screen";

        setContentView(R.layout.activity_feedback);

        SetInitialStrings();
    }

    public void feedback_onClick(View v) {
        // EXTRA_EMAIL expects a string array, so the single address goes into a one-element array.
        String address[] = { "" };
        String message = "";

        int userId = LoginPreferenceUtils.Companion.instance(this).getUserId();

        if (LoginPreferenceUtils.Companion.instance(this).isWhiteLabel(userId + ""))
            address[0] = getResources().getString(R.string.feedback_white_label_email_address);
        else
            address[0] = getResources().getString(R.string.feedback_email_address);

        // Every body line, the restaurant id included, is added inside this try, so if the package
        // lookup fails the email goes out with an empty body.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            message += "Restaurant ID: " + Utils.getRestaurantId(getApplicationContext()) + "\n";
            message = message + "App version: ";
            message += String.valueOf(versionCode) + "\n";
            message += "Android version: ";
            message += Build.VERSION.RELEASE;
            message += " SDK: " + String.valueOf(Build.VERSION.SDK_INT) + "\n";
            message += "Device info: " + Build.MANUFACTURER + " ; " + Build.PRODUCT + " ; " + Build.MODEL + "\n\n";
            // The last line is a prompt for the user's own text, placed after a blank line below
            // the device details.
            message = message + mResMng.getString(R.string.screen_about_us_your_message, "screen_about_us_your_message") + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choice to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, address);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback (Restaurant app on Android)");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // With no email client installed, startActivity throws ActivityNotFoundException, and
            // a short toast reports it instead.
            Toast.makeText(FeedbackActivity.this, mResMng.getString(R.string.screen_about_us_no_email_clients, "screen_about_us_no_email_clients"), Toast.LENGTH_SHORT).show();
        }
    }

    public void back_OnClick(View v) {
        // When this screen is the task's root, finishing it alone would leave the task with no
        // screen, so MainActivity is started first.
        if (isTaskRoot())
        {
            Intent intent = new Intent(FeedbackActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }

        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    private void SetInitialStrings()
    {
        TextView textView = findViewById(R.id.text_view_about_us_title);
        textView.setText(mResMng.getString(R.string.screen_order_list_settings_item_feedback,"screen_order_list_settings_item_feedback"));

        textView = findViewById(R.id.text_view_feedback_text);
        textView.setText(mResMng.getString(R.string.screen_feedback_text,"screen_feedback_text"));

        textView = findViewById(R.id.button_send_feedback);
        textView.setText(mResMng.getString(R.string.screen_about_us_send_feedback,"screen_about_us_send_feedback"));
    }
}
