/*
 * Shows a fixed list of connectivity tips, with every text read from mResMng, and an email-us line
 * that is hidden for white-label users. The screen keeps no state beyond its layout, and leaving
 * it just closes it with a slide-to-right transition.
 */
package com.galralor.restaurantapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;

public class ConnectivityAdvisorActivity extends BaseActivity {
    String mScreenTitle = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Connectivity Adviser screen";

        setContentView(R.layout.activity_connectivity_advisor);

        SetInitialStrings();

        TextView textViewEmailUs = findViewById(R.id.text_view_connectivity_email_us);

        // isWhiteLabel takes the user id as a string, hence the conversion below. INVISIBLE rather
        // than GONE keeps the email line's space in the layout, so the other tips do not shift.
        int userId = LoginPreferenceUtils.Companion.instance(this).getUserId();

        if (LoginPreferenceUtils.Companion.instance(this).isWhiteLabel(userId + ""))
            textViewEmailUs.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the screen with the slide-to-right transition, the reverse of the slide-to-left that
     * ConnectivityActivity uses when opening it.
     */
    public void back_OnClick(View v)
    {
        finish();
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        finish();
    }

    private void SetInitialStrings()
    {
        TextView textView = findViewById(R.id.text_view_connectivity_advisor_title);
        textView.setText(mResMng.getString(R.string.screen_connectivity_advisor_screen_title,"screen_connectivity_advisor_screen_title"));

        textView = findViewById(R.id.taxt_view_make_sure);
        textView.setText(mResMng.getString(R.string.screen_connectivity_make_sure,"screen_connectivity_make_sure"));

        textView = findViewById(R.id.text_view_wifi);
        textView.setText(mResMng.getString(R.string.screen_connectivity_wifi,"screen_connectivity_wifi"));

        textView = findViewById(R.id.text_view_battery);
        textView.setText(mResMng.getString(R.string.screen_connectivity_battery,"screen_connectivity_battery"));

        textView = findViewById(R.id.text_view_net);
        textView.setText(mResMng.getString(R.string.screen_connectivity_net,"screen_connectivity_net"));

        textView = findViewById(R.id.text_view_killer);
        textView.setText(mResMng.getString(R.string.screen_connectivity_killer,"screen_connectivity_killer"));

        textView = findViewById(R.id.text_view_connectivity_email_us);
        textView.setText(mResMng.getString(R.string.screen_connectivity_email_us_at,"screen_connectivity_email_us_at"));
    }
}
