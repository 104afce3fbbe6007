/*
 * Shows an about screen whose text comes from mResMng lookups that pass each resource id with its
 * key name. onCreate fills the labels, appends the installed version name, and swaps in alternate
 * wording for the first three paragraphs when the stored user is white label. onResume fetches a
 * per-user logo on a worker thread and posts it to the UI thread. The back and feedback handlers
 * either leave the screen or hand an email with app, OS and device details to a mail app.
 */
package com.galralor.restaurantapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galralor.restaurantapp.utils.Utils;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenTitle = "AboutUs screen";
        setContentView(R.layout.activity_about_us);
        // Must follow setContentView, since it finds views in the inflated layout; the white-label
        // branch below then overwrites paragraphs 1 to 3 that it set.
        SetInitialStrings();

        TextView version = (TextView) findViewById(R.id.about_us_version);

        // If the package lookup fails, pinfo stays null and versionName stays empty, so the label
        // shows only the title and a trailing space.
        PackageInfo pinfo = null;
        try {
            pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String buildVersion = "";
        String versionName = "";
        if (pinfo != null) {
            versionName = pinfo.versionName;
        }
        buildVersion += versionName;

        version.setText(mResMng.getString(R.string.screen_about_us_version, "screen_about_us_version") + " " + buildVersion);

        TextView aboutContent1 = (TextView)findViewById(R.id.text_view_about_content_1);
        TextView aboutContent2 = (TextView)findViewById(R.id.text_view_about_content_2);
        TextView aboutContent3 = (TextView)findViewById(R.id.text_view_about_content_3);

        int uID = com.galralor.restaurantapp.data.local.LoginPreferenceUtils.Companion.instance(this).getUserId();
        // The user id is passed as a string, so id 42 is checked as "42"; only paragraphs 1 to 3
        // differ, and 4 and 5 keep their default text.
        if (com.galralor.restaurantapp.data.local.LoginPreferenceUtils.Companion.instance(this).isWhiteLabel(uID+"") ){
            aboutContent1.setText(mResMng.getString(R.string.screen_about_us_content_white_label_1,"screen_about_us_content_white_label_1"));
            aboutContent2.setText(mResMng.getString(R.string.screen_about_us_content_white_label_2,"screen_about_us_content_white_label_2"));
            aboutContent3.setText(mResMng.getString(R.string.screen_about_us_content_white_label_3,"screen_about_us_content_white_label_3"));
        }
    }

    @Override
    protected void onResume() {

        final ImageView logoImageView = (ImageView) findViewById(R.id.image_view_about_us_logo);

        // The logo key uses mUserId from the base class, while onCreate reads the id from login
        // preferences.
        final String logoUrl = com.galralor.restaurantapp.data.local.LoginPreferenceUtils.Companion.instance(this).getLogoUrl("" + mUserId);
        try {
            // The download runs off the main thread, and setImageBitmap must run on the UI thread,
            // hence runOnUiThread. A null bitmap leaves the layout's own image in place.
            new Thread(new Runnable() {
                public void run() {
                    final Bitmap bmp = Utils.getImageFromUrl(logoUrl);
                    AboutUsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (bmp != null) {
                                logoImageView.setImageBitmap(bmp);
                            }
                        }
                    });
                }
            }).start();
        }
        catch (Exception e) {
        }

        // The base onResume runs only after the download thread has started, and the image may
        // arrive after the screen is shown.
        super.onResume();
    }

    public void  back_OnClick(View view){

        // When this is the only activity in its task, finishing would leave nothing behind, so
        // MainActivity is started first with a right-slide transition.
        if (isTaskRoot()) {
            Intent intent = new Intent(AboutUsActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        finish();
    }

    public void abouUsTitle_onClick(View view){

    }

    public void sendFeedback_onClick(View view){
        int uID = com.galralor.restaurantapp.data.local.LoginPreferenceUtils.Companion.instance(this).getUserId();

        // The recipient address comes from resources and is picked by the same white-label check
        // used in onCreate.
        String fb_email = (com.galralor.restaurantapp.data.local.LoginPreferenceUtils.Companion.instance(this).isWhiteLabel(uID+"") ? getResources().getString(R.string.feedback_white_label_email_address) : getResources().getString(R.string.feedback_email_address));


        String body = "";

        // The body is filled only if package info is found; otherwise it stays empty and the email
        // is still sent. A versionCode of 12 yields the line "App version: 12".
        try {
            int v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            body += "";
            body += "App version: ";
            body += String.valueOf(v) + "\n";
            body += "Android version: ";
            body += android.os.Build.VERSION.RELEASE;
            body += " SDK: " + String.valueOf(android.os.Build.VERSION.SDK_INT) + "\n";
            body += "Device info: " + android.os.Build.MANUFACTURER + " ; " + android.os.Build.PRODUCT + " ; " + android.os.Build.MODEL + "\n\n";
            body += mResMng.getString(R.string.screen_about_us_your_message, "screen_about_us_your_message") + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The message/rfc822 type limits the handlers offered to apps that accept email messages.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
         /* Fill it with Data */
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {fb_email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback (Restaurant app on Android)");
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

         /* Send it off; without a mail client show a toast */
        try {
            // ActivityNotFoundException means no installed app handles the intent, which becomes a
            // short toast instead of a crash.
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, mResMng.getString(R.string.screen_about_us_no_email_clients,"screen_about_us_no_email_clients"), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Sets the title, five content paragraphs and the feedback button label, each by resource id
     * with its key name as the second argument.
     */
    private void SetInitialStrings() {
        TextView tv;
        tv = (TextView) findViewById(R.id.text_view_about_us_title);
        tv.setText(mResMng.getString(R.string.screen_order_list_settings_item_about, "screen_order_list_settings_item_about"));

        tv = (TextView) findViewById(R.id.text_view_about_content_1);
        tv.setText(mResMng.getString(R.string.screen_about_us_content_1, "screen_about_us_content_1"));

        tv = (TextView) findViewById(R.id.text_view_about_content_2);
        tv.setText(mResMng.getString(R.string.screen_about_us_content_2, "screen_about_us_content_2"));

        tv = (TextView) findViewById(R.id.text_view_about_content_3);
        tv.setText(mResMng.getString(R.string.screen_about_us_content_3, "screen_about_us_content_3"));

        tv = (TextView) findViewById(R.id.text_view_about_content_4);
        tv.setText(mResMng.getString(R.string.screen_about_us_content_4, "screen_about_us_content_4"));

        tv = (TextView) findViewById(R.id.text_view_about_content_5);
        tv.setText(mResMng.getString(R.string.screen_about_us_content_5, "screen_about_us_content_5"));

        tv = (TextView) findViewById(R.id.button_send_feedback_about_us);
        tv.setText(mResMng.getString(R.string.screen_about_us_send_feedback, "screen_about_us_send_feedback"));
    }
}
