package com.galralor.restaurantapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralor.restaurantapp.data.api.ApiErrorThrowable;
import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.LoginApiHandler;
import com.galralor.restaurantapp.data.api.model.BrandModel;
import com.galralor.restaurantapp.data.api.model.LoginResponse;
import com.galralor.restaurantapp.data.local.ConnectivityPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.utils.ServiceConstants;
import com.galralor.restaurantapp.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Launcher and login screen. With a login token already stored it goes straight on to
 * MainActivity; otherwise the email and password are sent to the server and the session is saved.
 */
public class LoginActivity extends BaseActivity
{
    private EditText mEmailEditText = null;
    private EditText mPasswordEditText = null;
    private ImageView mProgressImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Login screen";

        // Logout wipes the token to "", so any other value is a session that is still open.
        String loginToken = Utils.getLoginToken(this);
        if (loginToken != null && !loginToken.contentEquals(""))
        {
            // Returns before setContentView, so the field references stay null on this path.
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        LogMng.addNewLog(this, "LoginScreen Created");
        setInitialStrings();

        mEmailEditText = findViewById(R.id.edit_text_login_email);
        mPasswordEditText = findViewById(R.id.edit_text_login_password);
        mProgressImageView = findViewById(R.id.image_view_login_progress);
        // INVISIBLE rather than GONE keeps the image's space, so the layout does not shift when
        // loading starts.
        mProgressImageView.setVisibility(View.INVISIBLE);

        // The last email used (also updated by the NEW_EMAIL broadcast) is offered again.
        mEmailEditText.setText(LoginPreferenceUtils.Companion.instance(this).getEmail());
    }

    public void login_onClick(View v)
    {
        // v is null when called from the retry delegate. Only the password field's window token is
        // used.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

        // The email is trimmed. The password is sent exactly as typed.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();

        // Set before the request so the disabled button blocks a second tap while it runs.
        setLoading(true);
        // Results come back on the main thread because both handlers touch views.
        addDisposable(new LoginApiHandler().login(this, email, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        loginResponse -> loginSuccess(loginResponse, email),
                        throwable -> loginFail(throwable)
                ));
    }

    /**
     * Saves everything the other screens read about the session. The logo URL and white label are
     * keyed by the user id as a string, the key MainActivity and AboutUsActivity read them with.
     */
    private void loginSuccess(LoginResponse response, String email)
    {
        LogMng.addNewLog(this, "Login success for restaurant " + response.getRestaurantId());

        // ApiHandler reads the token each time it builds a service, so requests built after this
        // line carry it.
        Utils.setLoginToken(this, response.getToken());
        Utils.setRestaurantId(this, response.getRestaurantId());

        LoginPreferenceUtils loginPrefUtils = LoginPreferenceUtils.Companion.instance(this);
        loginPrefUtils.saveUserId(response.getUserId());
        loginPrefUtils.saveEmail(email);

        // An account without a brand has no logo and is not white label.
        BrandModel brand = response.getBrand();
        // A user id of 17 gives the key "17".
        loginPrefUtils.saveLogoUrl(response.getUserId() + "", brand != null ? brand.getLogo() : "");
        loginPrefUtils.saveIsWhiteLabel(response.getUserId() + "", brand != null && brand.getWhiteLabel());
        loginPrefUtils.saveJustLoggedIn(true);

        Utils.setLastLoginTime(this);
        // A flag left by an expired token would make MainActivity log out again at once.
        ConnectivityPreferenceUtils.Companion.instance(this).saveAutoLogout(false);

        startMainActivity();
    }

    /**
     * Refusals the server names get their own message and a single button, since sending the
     * same input again cannot help; any other failure offers to retry.
     */
    private void loginFail(Throwable error)
    {
        ApiHandler.INSTANCE.handleCommonError(error, "LoginActivity", "loginFail");
        setLoading(false);

        // Stays null for network failures and for errors without a parsed body. Those fall through
        // to the retry branch.
        String errorCode = null;
        if (error instanceof ApiErrorThrowable && ((ApiErrorThrowable) error).getErrorResponse() != null)
        {
            errorCode = ((ApiErrorThrowable) error).getErrorResponse().getErrorCode();
        }

        // The constant is on the left, so a null errorCode compares false instead of throwing.
        if (ServiceConstants.LOGIN.ERROR_INACTIVE_EMAIL.equals(errorCode))
        {
            showLoginDialog(mResMng.getString(R.string.screen_login_error_inactive_email, "screen_login_error_inactive_email"), null, null);
        }
        else if (ServiceConstants.LOGIN.ERROR_INVALID_EMAIL.equals(errorCode))
        {
            showLoginDialog(mResMng.getString(R.string.screen_login_error_invalid_email_pass, "screen_login_error_invalid_email_pass"), null, null);
        }
        else
        {
            showLoginDialog(mResMng.getString(R.string.something_went_wrong, "something_went_wrong"), null, new MyDelegate()
            {
                @Override
                public void Execute(Object... params)
                {
                    // Reads the fields again, so an edit made before retrying is the one sent.
                    login_onClick(null);
                }
            });
        }
    }

    public void forgot_password_onClick(View v)
    {
        // Showing a dialog on a finishing activity fails, because its window is going away.
        if (isFinishing()) return;

        final CustomDialogClass customDialog = new CustomDialogClass(this, true, true);
        customDialog.setTitleText(mResMng.getString(R.string.screen_login_forgot_password, "screen_login_forgot_password"));
        customDialog.setContentText(mResMng.getString(R.string.screen_login_forgot_password_content, "screen_login_forgot_password_content"));
        customDialog.setTryAgainText(mResMng.getString(R.string.screen_login_forgot_password_send, "screen_login_forgot_password_send"));
        customDialog.setCancelable(true);

        customDialog.setDelegateTryAgain(new MyDelegate()
        {
            @Override
            public void Execute(Object... params)
            {
                // Runs before the dialog is dismissed, so the input can still be read.
                resetPassword(customDialog.getInputText().trim());
            }
        });

        customDialog.show();
    }

    private void resetPassword(final String email)
    {
        setLoading(true);
        addDisposable(new LoginApiHandler().resetPassword(this, email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        body -> {
                            setLoading(false);
                            showLoginDialog(mResMng.getString(R.string.screen_login_forgot_password_sent, "screen_login_forgot_password_sent"),
                                    mResMng.getString(R.string.screen_order_list_tutorial_ok, "screen_order_list_tutorial_ok"), null);
                        },
                        throwable -> {
                            ApiHandler.INSTANCE.handleCommonError(throwable, "LoginActivity", "resetPassword");
                            setLoading(false);
                            showLoginDialog(mResMng.getString(R.string.something_went_wrong, "something_went_wrong"), null, new MyDelegate()
                            {
                                @Override
                                public void Execute(Object... params)
                                {
                                    // Retries with the same address. The user is not asked for it
                                    // again.
                                    resetPassword(email);
                                }
                            });
                        }
                ));
    }

    /**
     * A retry delegate also adds the cancel button; without one the single button just closes the
     * dialog. A null button text keeps the dialog's default try-again text.
     */
    private void showLoginDialog(String content, String buttonText, MyDelegate retryDelegate)
    {
        if (isFinishing()) return;

        CustomDialogClass customDialog = new CustomDialogClass(this, retryDelegate != null, false);
        customDialog.setContentText(content);
        if (buttonText != null)
        {
            customDialog.setTryAgainText(buttonText);
        }
        customDialog.setCancelable(true);
        customDialog.setDelegateTryAgain(retryDelegate);
        customDialog.show();
    }

    /**
     * The login button is disabled while a call runs, so one tap sends one request.
     */
    private void setLoading(boolean isLoading)
    {
        findViewById(R.id.button_login).setEnabled(!isLoading);
        if (isLoading)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
            // Keeps spinning until clearAnimation in the other branch.
            animation.setRepeatCount(Animation.INFINITE);
            mProgressImageView.setVisibility(View.VISIBLE);
            mProgressImageView.startAnimation(animation);
        }
        else
        {
            mProgressImageView.clearAnimation();
            mProgressImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here means Back from MainActivity leaves the app instead of returning to
        // login.
        finish();
        overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
    }

    private void setInitialStrings()
    {
        TextView textView = findViewById(R.id.text_view_login_title);
        textView.setText(mResMng.getString(R.string.screen_login_title, "screen_login_title"));

        EditText editText = findViewById(R.id.edit_text_login_email);
        editText.setHint(mResMng.getString(R.string.screen_login_email, "screen_login_email"));

        editText = findViewById(R.id.edit_text_login_password);
        editText.setHint(mResMng.getString(R.string.screen_login_password, "screen_login_password"));

        textView = findViewById(R.id.button_login);
        textView.setText(mResMng.getString(R.string.screen_login_button, "screen_login_button"));

        textView = findViewById(R.id.text_view_forgot_password);
        textView.setText(mResMng.getString(R.string.screen_login_forgot_password, "screen_login_forgot_password"));
    }
}
