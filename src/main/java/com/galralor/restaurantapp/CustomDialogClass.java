/*
 * A two-button dialog with a title, body text and an optional email input box. Callers construct
 * it, set the texts and the two delegates, then show it. onCreate, which runs when the dialog is
 * first shown, copies the stored texts into the views and hides the cancel button, its separator
 * and the input box according to the constructor flags. Each button runs its delegate, if one is
 * set, and then dismisses the dialog.
 */
package com.galralor.restaurantapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class CustomDialogClass extends Dialog implements View.OnClickListener {

    public Activity mActivity;
    private TextView mTryAgain, mCancel;
    private String mTitle, mContent, mTryAgainText;
    /**
     * Optional callbacks; a null delegate means the button only dismisses the dialog.
     */
    private MyDelegate mDelegateTryAgain, mDelegateCancel;
    private Boolean mHasCancel, mHasInputText;

    public CustomDialogClass(Activity activity, boolean hasCancel, boolean hasInputText) {
        super(activity);
        mActivity = activity;
        mDelegateTryAgain = null;
        mDelegateCancel = null;
        mHasCancel = hasCancel;
        mHasInputText = hasInputText;

        // Default try-again label, used unless setTryAgainText replaces it before the dialog is
        // created.
        mTryAgainText = ResourceMng.getInstance(mActivity.getApplicationContext()).getString(R.string.dialog_try_again, "dialog_try_again");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so the title is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_dialog);

        // This sets the final cancel label, but the try-again label it sets is replaced further
        // down by mTryAgainText.
        SetInitialStrings();

        mTryAgain = (TextView) findViewById(R.id.button_try_again);
        mCancel = (TextView) findViewById(R.id.button_cancel);
        View separatorView = findViewById(R.id.separator_view_buttons);

        mTryAgain.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        TextView textTitle = (TextView)findViewById(R.id.text_view_title);
        TextView textContent = (TextView)findViewById(R.id.text_view_content);
        EditText editText = findViewById(R.id.edit_box_forgot_password_email);

        // The text fields are read only here, so a title, content or try-again text set after the
        // dialog has been created does not reach the screen.
        textContent.setText(mContent);
        textTitle.setText(mTitle);
        mTryAgain.setText(mTryAgainText);

        // Without a cancel button the separator is hidden as well, so no divider is left beside
        // the single button.
        if (mHasCancel)
        {
            mCancel.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }
        else {
            mCancel.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        if (mHasInputText)
        {
            editText.setVisibility(View.VISIBLE);
        }
        else {
            editText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_try_again)
        {
            // The delegate runs before dismiss, so it can still call getInputText while the dialog
            // is open.
            if (mDelegateTryAgain != null)
                mDelegateTryAgain.Execute();
            dismiss();
        }
        else if (v.getId() == R.id.button_cancel)
        {
            if (mDelegateCancel != null)
                mDelegateCancel.Execute();
            dismiss();
        }
    }

    public void setTitleText(String title) {
        mTitle = title;
    }

    public void setContentText(String content) {
        mContent = content;
    }

    public void setTryAgainText(String tryAgainText) {
        mTryAgainText = tryAgainText;
    }

    /**
     * Looks up the input box from the layout set in onCreate on every call, so it only works once
     * the dialog has been created.
     */
    public String getInputText()
    {
        EditText editText = findViewById(R.id.edit_box_forgot_password_email);
        return editText.getText().toString();
    }

    public void setDelegateTryAgain(MyDelegate delegate)
    {
        mDelegateTryAgain = delegate;
    }

    public void setDelegateCancel(MyDelegate delegate)
    {
        mDelegateCancel = delegate;
    }

    private void SetInitialStrings()
    {
        ResourceMng resMng = ResourceMng.getInstance(mActivity);

        TextView textView = findViewById(R.id.button_try_again);
        textView.setText(resMng.getString(R.string.screen_login_dialog_try_again,"screen_login_dialog_try_again"));

        textView = findViewById(R.id.button_cancel);
        textView.setText(resMng.getString(R.string.screen_login_dialog_cancel,"screen_login_dialog_cancel"));
    }
}
