/*
 * Shows the terms screen: sets the screen title and layout, fills the title text through mResMng,
 * and closes with a slide-right transition when back is pressed.
 */
package com.galralor.restaurantapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mScreenTitle = "Terms screen";
		setContentView(R.layout.activity_terms);

		//Set strings
		SetInitialStrings();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void back_OnClick(View v) {
		// When this is the only activity in its task, MainActivity is started first so going back
		// does not leave the app with no screen.
		if(isTaskRoot()){
			startActivity(new Intent(TermsActivity.this, MainActivity.class));
			overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
		}
		finish();

		overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
	}

	private void SetInitialStrings() {
		TextView textViewTitle = findViewById(R.id.text_view_title);
		textViewTitle.setText(mResMng.getString(R.string.screen_order_list_settings_item_terms, "screen_order_list_settings_item_terms"));
	}
}
