/*
 * Shared base for the app's screens: onCreate loads the resource manager, user id and restaurant
 * id and keeps the screen on, while onResume and onPause register and unregister a
 * ConnectionReceiver whose updates reach the overridable updateConnectionStatus. Static fields
 * record whether a screen is in the foreground and which screen was last created or resumed.
 * RxJava subscriptions handed to addDisposable are cleared in onDestroy.
 */
package com.galralor.restaurantapp;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends Activity
{
    protected CompositeDisposable compositeDisposable;
    protected int mUserId = -1;
    protected int mRestaurantId = -1;
    protected String mScreenTitle = "";
    private ConnectionReceiver mConnReceiver;

    public ResourceMng mResMng = null;

    /**
     * Static and shared by all screens, so the latest onCreate, onResume or onPause of any screen
     * decides its value.
     */
    public static boolean mIsStarted = false;
    /**
     * Weak so a finished screen can still be garbage-collected while this static points to it.
     */
    public static WeakReference<BaseActivity> mCurrentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mResMng = ResourceMng.getInstance(this);
        LoginPreferenceUtils loginPrefUtils = LoginPreferenceUtils.Companion.instance(this);
        mUserId = loginPrefUtils.getUserId();
        mRestaurantId = Utils.getRestaurantId(this);

        mIsStarted = true;
        mCurrentActivity = new WeakReference<>(this);

        //keep the screen on for every activity
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume()
    {
        registerReceivers();

        super.onResume();
        mIsStarted = true;
        mCurrentActivity = new WeakReference<>(this);
    }

    @Override
    protected void onPause()
    {
        unregisterReceivers();
        super.onPause();
        mIsStarted = false;
    }

    private void registerReceivers()
    {
        // The delegate expects a Boolean then a String, the order in which ConnectionReceiver
        // passes them to Execute.
        MyDelegate connectionUpdateDelegate = new MyDelegate()
        {
            @Override
            public void Execute(Object... objects)
            {
                boolean isConnected = (Boolean) objects[0];
                String connLabel = (String) objects[1];
                updateConnectionStatus(isConnected, connLabel);
            }
        };
        // A new receiver is made on each resume; mConnReceiver holds the latest one for
        // unregisterReceivers.
        mConnReceiver = new ConnectionReceiver(connectionUpdateDelegate);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.galralor.restaurantApp.CONNECTIVITY_CHANGE");
        registerReceiver(mConnReceiver, filter);
    }

    private void unregisterReceivers()
    {
        try
        {
            // Any exception is caught and printed, for example when this receiver was never
            // registered.
            unregisterReceiver(mConnReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to connectivity changes.
     */
    protected void updateConnectionStatus(boolean isConnected, String connectionLabel)
    {
    }

    protected void logFabricUser()
    {
        FirebaseCrashlytics.getInstance().setUserId("" + mRestaurantId);
    }

    protected void addDisposable(Disposable disposable)
    {
        if (compositeDisposable == null)
        {
            // Created lazily, and created again after onDestroy has set it to null.
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (compositeDisposable != null)
        {
            // clear() disposes every pending subscription, so no callback reaches this screen
            // after it is destroyed.
            compositeDisposable.clear();
            compositeDisposable = null;
        }
    }
}
