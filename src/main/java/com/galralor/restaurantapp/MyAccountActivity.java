/*
 * Shows the restaurant account details stored in MyAccountPreferenceUtils. onCreate sets the
 * labels through mResMng once, while onStart reads the values again each time the screen becomes
 * visible, so changes saved meanwhile show up on return. The email and URL rows stay hidden. The
 * back button opens MainActivity first when this screen is the task root.
 */
package com.galralor.restaurantapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralor.restaurantapp.data.local.MyAccountPreferenceUtils;

public class MyAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScreenTitle = "MyAccount screen";

        setContentView(R.layout.activity_my_account);

        SetInitialStrings();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These views are looked up and filled on every onStart, not once in onCreate.
        TextView restaurantNameTextView = (TextView) this.findViewById(R.id.text_view_my_account_name);
        LinearLayout restaurantNameLayout = (LinearLayout) this.findViewById(R.id.layout_my_account_name);

        TextView restaurantAddressTextView = (TextView) this.findViewById(R.id.text_view_my_account_address);
        LinearLayout restaurantAddressLayout = (LinearLayout) this.findViewById(R.id.layout_my_account_address);

        TextView restaurantEmailTextView = (TextView) this.findViewById(R.id.text_view_my_account_email);
        LinearLayout restaurantEmailLayout = (LinearLayout) this.findViewById(R.id.layout_my_account_email);

        TextView restaurantUrlTextView = (TextView) this.findViewById(R.id.text_view_my_account_url);
        LinearLayout restaurantUrlLayout = (LinearLayout) this.findViewById(R.id.layout_my_account_url);

        TextView restaurantPhoneTextView = (TextView) this.findViewById(R.id.text_view_my_account_phone);
        LinearLayout restaurantPhoneLayout = (LinearLayout) this.findViewById(R.id.layout_my_account_phone);


        // set account details
        MyAccountPreferenceUtils myAccountPrefs = MyAccountPreferenceUtils.Companion.instance(this);

        restaurantNameLayout.setVisibility(View.VISIBLE);
        restaurantNameTextView.setText(myAccountPrefs.getName());

        restaurantAddressLayout.setVisibility(View.VISIBLE);
        restaurantAddressTextView.setText(myAccountPrefs.getAddress());

        // email currently hidden
        restaurantEmailLayout.setVisibility(View.GONE);

        // The URL row is hidden like the email row, so the labels set for both in
        // SetInitialStrings are never seen.
        restaurantUrlLayout.setVisibility(View.GONE);

        restaurantPhoneLayout.setVisibility(View.VISIBLE);
        // Removes spaces and turns each '|' into a line break. Example: "+34 600 111|+34 900 222"
        // shows as "+34600111" and "+34900222" on two lines.
        restaurantPhoneTextView.setText(myAccountPrefs.getPhone().replace(" ", "").replace('|', '\n'));

    }

    public void back_OnClick(View view)
    {
        // When nothing sits below this screen in the task, MainActivity is started first so that
        // leaving does not close the app.
        if (isTaskRoot())
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
        }
        finish();

        // The slide-to-right transition runs as this screen finishes.
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }

    /**
     * Called once from onCreate, before onStart fills in the values.
     */
    private void SetInitialStrings() {

        TextView myAccountTitle = (TextView)findViewById(R.id.text_view_my_account_title);
        myAccountTitle.setText(mResMng.getString(R.string.screen_order_list_settings_item_my_account,
                "screen_order_list_settings_item_my_account"));

        TextView nameLabel = (TextView)findViewById(R.id.text_view_account_name);
        nameLabel.setText(mResMng.getString(R.string.screen_my_account_name,
                "screen_my_account_name"));


        TextView addressLabel = (TextView)findViewById(R.id.text_view_account_address);
        addressLabel.setText(mResMng.getString(R.string.screen_my_account_address,
                "screen_my_account_address"));

        TextView phoneLabel = (TextView)findViewById(R.id.text_view_account_phone);
        phoneLabel.setText(mResMng.getString(R.string.screen_my_account_phone,
                "screen_my_account_phone"));

        TextView emailLabel = (TextView)findViewById(R.id.text_view_account_email);
        emailLabel.setText(mResMng.getString(R.string.screen_my_account_email,
                "screen_my_account_email"));

        TextView urlLabel = (TextView)findViewById(R.id.text_view_account_url);
        urlLabel.setText(mResMng.getString(R.string.screen_my_account_url,
                "screen_my_account_url"));

        TextView howToModifyLabel = (TextView)findViewById(R.id.text_view_how_to_modify);

        howToModifyLabel.setText(mResMng.getString(R.string.screen_my_account_how_to_modify,
                "screen_my_account_how_to_modify"));
    }

}
