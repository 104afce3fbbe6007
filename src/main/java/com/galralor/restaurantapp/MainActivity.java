/*
 * Runs the main order-list screen. It shows orders from the local database in a reversed
 * RecyclerView, hosts a settings drawer whose buttons open other screens or confirmation dialogs,
 * and keeps the list in step with background services through broadcast receivers. onCreate builds
 * the views, starts the ringer, waiting-order and timeout services, and starts or re-arms the
 * socket service. onResume registers the receivers and refreshes the list, and onPause unregisters
 * them. Each order-related broadcast refreshes the adapter and records its count in
 * previousOrdersSize, which onResume compares against to decide whether to scroll. A first-use
 * tutorial is advanced from layout changes and from onStart according to how many orders are
 * stored.
 */
package com.galralor.restaurantapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.data.api.model.OrdersResponse;
import com.galralor.restaurantapp.data.local.ConnectivityPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.data.local.OrdersUnreadPreferenceUtils;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.printing.ImagesGenerator;
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.galralor.restaurantapp.utils.NotificationUtils;
import com.galralor.restaurantapp.utils.TutorialStep;
import com.galralor.restaurantapp.utils.Utils;
import com.galralor.restaurantapp.utils.ui.TutorialLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

/**
 * mScreenTitle, mResMng, mUserId and addDisposable are not declared in this class, so they are
 * inherited from BaseActivity or its ancestors.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions together with the three permissions listed in
     * requestNeededPermission.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Adapter item count seen at the last refresh. onResume scrolls only when a fresh count
     * differs from it. Every receiver that refreshes the list also updates it, so a later resume
     * does not scroll again for the same change.
     */
    private int previousOrdersSize;

    /**
     * States the notification panel can render. checkStuffToFix sets NOTHING, FIX_CHARGER or
     * FIX_WIFI_SLEEP, and only showWarning sets APP_DISCONTINUED_WARNING.
     */
    enum StuffToFix {
        NOTHING,
        FIX_WIFI_SLEEP,
        FIX_CHARGER,
        APP_DISCONTINUED_WARNING
    }

    /**
     * Read by button_notification_see_onClick to choose the panel content, so it must be set
     * before that method runs.
     */
    private StuffToFix mStuffToFixState = StuffToFix.NOTHING;

    /**
     * True for three seconds after a long press on My Orders. While it is true, the test button
     * opens the debug-order dialog instead of sending a test order. It is cleared from a Timer
     * thread.
     */
    boolean mMyOrdersLongPressed = false;



    private DrawerLayout mDrawerLayout;
    private RecyclerView recyclerView;
    /**
     * Created in onCreate and used afterwards by the receivers and by onResume. onResume checks it
     * for null; the receivers do not.
     */
    private ReceivedOrderAdapter mReceivedOrderAdapter = null;

    /**
     * Registered in onResume for the LOGOUT action and removed in onPause, so it only reacts while
     * the screen is in the foreground.
     */
    private BroadcastReceiver mReceiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doLogout(false);
        }
    };

    /**
     * Reads the new_email extra from the broadcast and stores it as the saved login email.
     */
    private BroadcastReceiver mReceiverNewEmail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            String email = b.getString("new_email");

            LoginPreferenceUtils.Companion.instance(context).saveEmail(email);
        }
    };

    /**
     * The work is posted to the UI thread because it touches the adapter and the RecyclerView.
     * After refreshing, the list scrolls to the last adapter position; with five orders that is
     * position 4.
     */
    private BroadcastReceiver mReceiverNewOrder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            runOnUiThread(() -> {
                mReceivedOrderAdapter.notifyDataSetChanged();
                previousOrdersSize = mReceivedOrderAdapter.getItemCount();
                recyclerView.scrollToPosition(previousOrdersSize - 1);
            });
        }
    };

    /**
     * Refreshes the list and records the new count without scrolling, unlike the new-order
     * receiver.
     */
    private BroadcastReceiver mReceiverOrderMissed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReceivedOrderAdapter.notifyDataSetChanged();
            previousOrdersSize = mReceivedOrderAdapter.getItemCount();
        }
    };

    /**
     * Logs out with appNeedUpdate set to true, and that flag is passed on to Utils.doLogout.
     */
    private BroadcastReceiver mReceiverAppIsOld = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doLogout(true);
        }
    };

    /**
     * Registered for battery-changed broadcasts, which are sticky. It therefore fires once right
     * after registration and then on every battery change, re-evaluating the charger and Wi-Fi
     * sleep state each time.
     */
    private BroadcastReceiver mPluggedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStuffToFix();
        }
    };

    /**
     * Does the same refresh as the missed-order receiver, here when a waiting order has been
     * confirmed.
     */
    private BroadcastReceiver mReceiverWaitingOrderConfirmed = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            mReceivedOrderAdapter.notifyDataSetChanged();
            previousOrdersSize = mReceivedOrderAdapter.getItemCount();
        }
    };

    /**
     * Does the same refresh when an order has been printed.
     */
    private BroadcastReceiver mReceiverOrderPrinted = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            mReceivedOrderAdapter.notifyDataSetChanged();
            previousOrdersSize = mReceivedOrderAdapter.getItemCount();
        }
    };

    /**
     * Does the same refresh when an order has been updated.
     */
    private BroadcastReceiver mReceiverOrderUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            mReceivedOrderAdapter.notifyDataSetChanged();
            previousOrdersSize = mReceivedOrderAdapter.getItemCount();
        }
    };

    private RelativeLayout mDrawerLeft;
    /**
     * Kept so that onDestroy can unregister the same listener instance that onCreate registered.
     */
    private PhoneListener mPhoneListener;

    /**
     * Static flag that is true between onResume and onPause. Other classes can read it without
     * holding a reference to this activity.
     */
    public static Boolean mMainActivityStarted = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mScreenTitle = "Main screen";

        LogMng.addNewLog(this, "MainScreen Created");

        setContentView(R.layout.activity_main);

        setInitialStrings();

        logFabricUser();

        // Registers for signal-strength changes. The listener is removed again in onDestroy with
        // LISTEN_NONE.
        mPhoneListener = new PhoneListener(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // The ringer, waiting-order confirmation and order-timeout services are started through
        // ResumingServiceManager every time this screen is created.
        Intent ringerIntent = new Intent(MainActivity.this, ServiceRinger.class);
        ResumingServiceManager.getInstance().startService(MainActivity.this,ringerIntent);

        Intent confirmWaitingOrdersIntent = new Intent(MainActivity.this, ServiceConfirmWaitingOrders.class);
        ResumingServiceManager.getInstance().startService(MainActivity.this,confirmWaitingOrdersIntent);

        Intent checkOrdersTimeoutIntent = new Intent(MainActivity.this, ServiceCheckOrdersTimeout.class);
        ResumingServiceManager.getInstance().startService(MainActivity.this,checkOrdersTimeoutIntent);

        // Fetches personal data for the stored restaurant id. Success is ignored here, and errors
        // go to restaurantError. The subscription is tracked through addDisposable.
        addDisposable(Utils.getPersonalDataFromServer(this, Utils.getRestaurantId(this)).subscribe(
            success -> {
            },
            error -> {
                restaurantError(error);
            }
        ));

        TextView myAccountButton = findViewById(R.id.button_my_account);
        // In a testing version My Account is drawn in red; otherwise it is drawn in white.
        if(LoginPreferenceUtils.Companion.instance(this).isTestingVersion()){
            myAccountButton.setTextColor(Color.rgb(220,80,80));
        }
        else{
            myAccountButton.setTextColor(Color.WHITE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_main);

        // The cached database manager is dropped before getInstance is called. The instance
        // obtained here is then shared by the adapter and by the layout listener below.
        LocalDatabaseManager.deleteInstance();
        LocalDatabaseManager localDatabaseMng = LocalDatabaseManager.getInstance(this);

        boolean firstTimeUse = LoginPreferenceUtils.Companion.instance(this).getFirstTimeUse();
        LinearLayout testButtonLayout;
        TextView testButtonText;
        TutorialLayout tutorialLayout = findViewById(R.id.main_tutorial_layout);
        // On first use the test button is made unclickable and grey while the tutorial runs. The
        // tutorial listener restores both once it fires.
        if(firstTimeUse) {
            testButtonLayout = (LinearLayout) findViewById(R.id.layout_test_button);
            testButtonLayout.setClickable(false);
            testButtonText = findViewById(R.id.button_test);
            testButtonText.setTextColor(Color.GRAY);
            tutorialLayout.setVisibility(View.VISIBLE);
            tutorialLayout.startTutorial();

            tutorialLayout.setTutorialListener(() -> {
                testButtonLayout.setClickable(true);
                testButtonText.setTextColor(Color.WHITE);
            });
        }

        mReceivedOrderAdapter = new ReceivedOrderAdapter(localDatabaseMng, mResMng);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // reverseLayout places adapter position 0 at the bottom with higher positions above it.
        // scrollToPosition(count - 1) therefore targets the topmost item.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);

        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(mReceivedOrderAdapter);

        // Drives the first-use tutorial from layout passes, which happen when the order list
        // changes.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Remembers that the single-order tutorial step was reached, so that a later count
            // other than 1 moves the tutorial to STEP_1.
            boolean anOrderWasAdded = false;
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Checked on every layout change. Once first use has ended, the listener does
                // nothing.
                boolean localFirstTime = LoginPreferenceUtils.Companion.instance(MainActivity.this).getFirstTimeUse();

                if(localFirstTime)
                {
                    // With exactly one stored order the tutorial moves to STEP_4. This call
                    // repeats on each layout pass for as long as the count stays at 1.
                    if(localDatabaseMng.getIndexCount() == 1){
                        tutorialLayout.nextStepTutorial(TutorialStep.STEP_4);

                        anOrderWasAdded = true;
                    }
                    else if(anOrderWasAdded) {

                        // Reached when the count is no longer 1 after having been 1, for example
                        // when the test order is cleared to 0 or a second order arrives. The
                        // tutorial goes to STEP_1, the test button is re-enabled, the unread
                        // counts for this user are cleared and the list is refreshed.
                        tutorialLayout.nextStepTutorial(TutorialStep.STEP_1);

                        LinearLayout testButtonLayout = findViewById(R.id.layout_test_button);
                        TextView testButtonText = findViewById(R.id.button_test);
                        testButtonLayout.setClickable(true);
                        testButtonText.setTextColor(Color.WHITE);

                        OrdersUnreadPreferenceUtils.Companion.instance(MainActivity.this).clear(mUserId + "");

                        mReceivedOrderAdapter.notifyDataSetChanged();
                        previousOrdersSize = mReceivedOrderAdapter.getItemCount();
                    }
                }
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLeft = (RelativeLayout) findViewById(R.id.left_drawer);

        // A transparent scrim leaves the content undimmed; the slide listener below moves the
        // content aside instead.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.content_frame);
        final LinearLayout drawerLayoutContent = (LinearLayout) findViewById(R.id.left_drawer_content);

        mDrawerLayout.addDrawerListener(
        new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Move the content and the drawer menu along with the slide offset
                final float xOffset = mDrawerLeft.getWidth() * slideOffset;
                double drawerWidth = mDrawerLeft.getWidth();
                // For a 400 px drawer at slideOffset 0.5, the content's left edge moves to 200.
                // The drawer content is shifted to (int)(400 * 0.75) * 0.5 = 150, which reaches 0
                // when the drawer is fully open and 300 when it is closed.
                final double xOffsetDrawer = (int) (drawerWidth * 0.75) * (1 - slideOffset);
                mainLayout.setLeft((int)xOffset);

                drawerLayoutContent.setLeft((int)xOffsetDrawer);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                final ScrollView scrollViewMenu = (ScrollView) findViewById(R.id.scroll_view_menu);
                final LinearLayout scrollViewContainer = (LinearLayout) findViewById(R.id.scroll_view_container);

                // When the menu content is no taller than its ScrollView nothing can scroll, so
                // the scroll bar is switched off.
                if (scrollViewContainer.getHeight() <= scrollViewMenu.getHeight()) {
                    scrollViewMenu.setVerticalScrollBarEnabled(false);
                }
            }
            @Override
            public void onDrawerClosed(View drawerView) {
            }
            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        boolean justLoggedIn = LoginPreferenceUtils.Companion.instance(this).isJustLoggedIn();
        // Right after login, a logo overlay with a spinning progress image is shown for 4000 ms.
        // The just-logged-in flag is cleared at the end of onCreate, so the overlay appears once
        // per login.
        if(justLoggedIn) {
            final RelativeLayout mLogoLayout = (RelativeLayout)findViewById(R.id.layout_logo);
            final ImageView mLogoImage = (ImageView)findViewById(R.id.image_view_logo);
            final ImageView mProgressCircle = (ImageView)findViewById(R.id.image_view_progress_circle);
            mLogoLayout.setVisibility(View.VISIBLE);

            String logoUrl = LoginPreferenceUtils.Companion.instance(this).getLogoUrl(mUserId + "");

            // The download runs on a background thread. The bitmap is set on the UI thread, and
            // only when one was returned; on failure the overlay keeps its default image.
            new Thread(() -> {
                final Bitmap bmp = Utils.getImageFromUrl(logoUrl);
                if(null != bmp) {
                    runOnUiThread(() -> mLogoImage.setImageBitmap(bmp));
                }

            }).start();

            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
            anim.setRepeatCount(Animation.INFINITE);
            mProgressCircle.startAnimation(anim);

            Timer logoTimer = new Timer();
            // TimerTask runs off the UI thread, which is why hiding the overlay goes through
            // runOnUiThread.
            logoTimer.schedule(new TimerTask(){ public void run() {
                runOnUiThread(() -> mLogoLayout.setVisibility(View.GONE));
            }}, 4000);
        }

        Utils.saveClosingHoursTTO(this,0);


        Date currentTime = new Date();
        // Fetch a new app id and restart the socket service when the last refresh is more than one
        // day old or the socket is not connected. Otherwise only the alarms that keep the service
        // running are re-armed.
        if((currentTime.getTime() - Utils.getLastAppIdRefresh(MainActivity.this)) > Utils.DAY_MILLIS || !ServiceMessageSocket.mSocketConnected) {
            Utils.getAppIdAndStartSocketService(this);
        }
        else{
            Utils.setSocketServiceAlarms(this);
        }

        // The long-press handler returns true so the press is consumed. It sets
        // mMyOrdersLongPressed, and a Timer clears the flag 3000 ms later.
        LinearLayout selectedLayout = (LinearLayout) findViewById(R.id.button_my_orders);
        selectedLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                mMyOrdersLongPressed = true;
                Timer longPressTimer = new Timer();
                longPressTimer.schedule(new TimerTask(){

                    @Override
                    public void run() {
                        mMyOrdersLongPressed = false;
                    }
                }, 3000);

                return true;
            }
        });

        // Tapping the warning banner switches the notification panel to the discontinued-app
        // content through showWarning.
        View warningContainer = findViewById(R.id.main_warning_message_container);
        warningContainer.setOnClickListener(v -> showWarning(v));
        TextView warningTitle = findViewById(R.id.main_warning_title);
        warningTitle.setText(mResMng.getString(R.string.screen_order_list_warning_message, "screen_order_list_warning_message"));
        TextView warningLearn = findViewById(R.id.main_warning_learn_more);
        warningLearn.setText(mResMng.getString(R.string.screen_order_list_learn_more, "screen_order_list_learn_more"));

        // Cleared here so that recreating this screen does not show the logo overlay again.
        LoginPreferenceUtils.Companion.instance(this).saveJustLoggedIn(false);

        // ImagesGenerator is initialised with the application context, which outlives this
        // activity.
        ImagesGenerator.init(getApplicationContext());
        // Handles an order id passed with the launching intent. onNewIntent does the same for
        // intents that arrive later.
        checkForOrderId();
    }

    /**
     * Sets the state before calling the panel method, which reads it. The notification button is
     * hidden while the warning is shown.
     */
    private void showWarning(View v){
        mStuffToFixState = StuffToFix.APP_DISCONTINUED_WARNING;
        findViewById(R.id.layout_button_notification).setVisibility(View.GONE);
        button_notification_see_onClick(v);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because checkForOrderId reads getIntent, which would
        // otherwise still return the intent that created the activity.
        setIntent(intent);
        checkForOrderId();
    }

    private void checkForOrderId(){
        Intent i = getIntent();
        // -1 is the default when no order_id_extra is present, so only a real extra opens
        // AcceptRejectActivity. NEW_TASK together with CLEAR_TASK clears the existing task, this
        // activity included.
        int orderIdFromAcceptDialog = i.getIntExtra("order_id_extra", -1);
        if(orderIdFromAcceptDialog != -1){
            Intent intent = AcceptRejectActivity.createStartIntent(this, orderIdFromAcceptDialog);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener registered in onCreate holds this screen; it is dropped with it.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Unregisters every receiver registered in onResume. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the catch logs it so the
     * pause still completes.
     */
    public void onPause(){
        super.onPause();

        mMainActivityStarted = false;

        try {
            unregisterReceiver(mReceiverLogout);
            unregisterReceiver(mReceiverNewEmail);
            unregisterReceiver(mReceiverNewOrder);
            unregisterReceiver(mReceiverAppIsOld);
            unregisterReceiver(mPluggedInReceiver);
            unregisterReceiver(mReceiverWaitingOrderConfirmed);
            unregisterReceiver(mReceiverOrderMissed);
            unregisterReceiver(mReceiverOrderPrinted);
            unregisterReceiver(mReceiverOrderUpdated);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume(){
        super.onResume();

        LogMng.addNewLog(this, "MainScreen - Resumed");

        mMainActivityStarted = true;

        if(null != mReceivedOrderAdapter) {
            // No receivers are registered while the screen is paused, so orders changed in the
            // background are picked up by this refresh.
            mReceivedOrderAdapter.notifyDataSetChanged();
            int newSize = mReceivedOrderAdapter.getItemCount();
            // If the order list changed, scroll to the newest order
            if(newSize != previousOrdersSize) {
                previousOrdersSize = newSize;
                recyclerView.scrollToPosition(previousOrdersSize - 1);
            }
        }

        // Each action string must match what its sender broadcasts, character for character,
        // because matching is case-sensitive. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // from within this app.
        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("com.galralor.restaurantApp.LOGOUT");
        ContextCompat.registerReceiver(this, mReceiverLogout, logoutFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter newEmailFilter = new IntentFilter();
        newEmailFilter.addAction("com.galralor.restaurantApp.NEW_EMAIL");
        ContextCompat.registerReceiver(this, mReceiverNewEmail, newEmailFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter newOrderFilter = new IntentFilter();
        newOrderFilter.addAction("com.galralor.restaurantApp.NEW_ORDER_ARRIVED");
        ContextCompat.registerReceiver(this, mReceiverNewOrder, newOrderFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter appIsOldFilter = new IntentFilter();
        appIsOldFilter.addAction("com.galralor.restaurantapp.APP_NEEDS_UPDATE");
        ContextCompat.registerReceiver(this, mReceiverAppIsOld, appIsOldFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Battery changes are a system broadcast, so this one is registered with plain
        // registerReceiver and without the not-exported flag.
        IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mPluggedInReceiver, batteryChangedFilter);

        IntentFilter waitingConfirmedFilter = new IntentFilter();
        waitingConfirmedFilter.addAction("com.galralor.restaurantApp.ORDER_WAITING_CONFIRMED");
        ContextCompat.registerReceiver(this, mReceiverWaitingOrderConfirmed, waitingConfirmedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter orderMissedFilter = new IntentFilter();
        orderMissedFilter.addAction("com.galralor.restaurantapp.ORDER_MISSED");
        ContextCompat.registerReceiver(this, mReceiverOrderMissed, orderMissedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter orderPrintedFilter = new IntentFilter();
        orderPrintedFilter.addAction("com.galralor.restaurantApp.ORDER_PRINTED");
        ContextCompat.registerReceiver(this, mReceiverOrderPrinted, orderPrintedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter orderUpdatedFilter = new IntentFilter();
        orderUpdatedFilter.addAction("com.galralor.restaurantapp.ORDER_UPDATED");
        ContextCompat.registerReceiver(this, mReceiverOrderUpdated, orderUpdatedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // If auto-logout is set or the login token is empty, the user is sent back to login.
        // doLogout also finishes this activity.
        boolean isAutoLogout = ConnectivityPreferenceUtils.Companion.instance(this).isAutoLogout();
        String loginToken = Utils.getLoginToken(this);
        if (isAutoLogout || loginToken.contentEquals("")) {
            doLogout(false);
        }

        // Every notification shown through NotificationUtils is cancelled each time the screen
        // resumes. The warning state is then re-evaluated.
        NotificationUtils.INSTANCE.cancelAll(this);
        checkStuffToFix();

        Utils.refreshAppStatus(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // All three permissions must be granted, and the non-short-circuit & evaluates every
        // check. Below API 23 permissions are granted at install time, so the check is treated as
        // passed.
        boolean isLittlePermOn = false;
        boolean isLargePermOn;
        if (Build.VERSION.SDK_INT >= 23){
            isLittlePermOn = (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) &
                    (checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED);

            isLargePermOn = (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED);

            isLittlePermOn = isLargePermOn & isLittlePermOn;
        } else {
            isLittlePermOn = true;
        }

        if (!isLittlePermOn) {
            // Only reached on API 23 or later, because below that level isLittlePermOn is already
            // true; requestPermissions needs API 23.
            requestNeededPermission();
        }

        boolean firstTimeUse = LoginPreferenceUtils.Companion.instance(this).getFirstTimeUse();
        int firstTimeStep = LoginPreferenceUtils.Companion.instance(this).getFirstTimeStep();

        LocalDatabaseManager localDatabaseMng = LocalDatabaseManager.getInstance(this);
        // Tutorial path. During first use, at saved step STEP_4, and with the stored order count
        // equal to STEP_1's value, the first stored order is loaded. If that order is ACCEPTED or
        // PAYMENT_COMPLETE, the tutorial checks whether to move to step 5.
        if(firstTimeUse && firstTimeStep == TutorialStep.STEP_4.getValue() && localDatabaseMng.getIndexCount() == TutorialStep.STEP_1.getValue()) {

            OrderDB order = localDatabaseMng.getOrderFromDb(localDatabaseMng.getIndexAt(0));
            // A missing order ends onStart here. The permission request above has already been
            // made by this point.
            if (order == null) return;

            if (order.getState() == OrderState.ACCEPTED
                    || order.getState() == OrderState.PAYMENT_COMPLETE) {
                TutorialLayout tutorialLayout = findViewById(R.id.main_tutorial_layout);
                tutorialLayout.checkForSettingStep5();
            }
        }
    }

    /**
     * Uses the API 23 requestPermissions call, so callers must make sure the device is at that
     * level.
     */
    public void requestNeededPermission() {

        requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },REQUEST_CODE_ASK_PERMISSIONS);
    }

    /**
     * When connected, the status bar hides with animation and the test button is enabled. When
     * disconnected, the message is shown and the test button is disabled. For example, a call 30
     * seconds after login changes nothing.
     */
    public void updateConnectionStatus(boolean isConnected, String message) {

        Date tempDate = new Date();
        long lastLoginTime = Utils.getLastLoginTime(this);

        // Connection status changes are ignored for the first minute after login.
        if(tempDate.getTime() - lastLoginTime > Utils.MINUTE_MILLIS) {

            LinearLayout testButtonLayout = (LinearLayout) findViewById(R.id.layout_test_button);
            final AnimatingLinearLayout connectionStatusLayout = (AnimatingLinearLayout) findViewById(R.id.layout_connection_status_main);

            if (isConnected) {
                connectionStatusLayout.hide(true);
                testButtonLayout.setEnabled(true);
            } else {
                final TextView txtView = (TextView) findViewById(R.id.text_view_connection);
                txtView.setText(message);
                connectionStatusLayout.show(true);
                testButtonLayout.setEnabled(false);
            }
        }
    }

    /**
     * Results are observed on the main thread so the handlers can touch views. The subscription is
     * tracked through addDisposable.
     */
    private void sendTestOrderRequest() {

        addDisposable(new OrderApiHandler().sendTestOrder(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    success -> {
                        sendTestOrderSuccess(success);
                    },
                    error -> {
                        sendTestOrderError(error);
                    }
            ));
    }

    /**
     * Passes the error, tagged with this class and method name, to the shared API error handler.
     */
    private void getOrdersError(Throwable error){
        ApiHandler.INSTANCE.handleCommonError(error, "MainActivity", "getOrdersError");
    }

    /**
     * After a test order, orders are fetched through the API only while the socket service reports
     * no connection. With a connected socket nothing more happens here.
     */
    private void sendTestOrderSuccess(ResponseBody body){

        if (!ServiceMessageSocket.mSocketConnected) {

            addDisposable(new OrderApiHandler().getOrders(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            success -> {
                                getOrdersSuccess(success);
                            },
                            error -> {
                                getOrdersError(error);
                            }
                    ));
        }
    }

    private void sendTestOrderError(Throwable error){
        ApiHandler.INSTANCE.handleCommonError(error, "MainActivity", "sendTestOrderError");
    }

    // Settings drawer
    public void button_settings_onClick(@SuppressWarnings("unused") View view) {

        mDrawerLayout.openDrawer(mDrawerLeft);
    }

    // Test
    public void button_test_onClick(@SuppressWarnings("unused") View view) {

        // Within three seconds of a long press on My Orders, this shows a dialog whose input text
        // is passed to Utils.getDebugOrder. Otherwise it sends a test order, logs the press and
        // closes the drawer.
        if (mMyOrdersLongPressed) {
            final CustomDialogClass customDialog = new CustomDialogClass(this, false, true);

            customDialog.setContentText("Get order!");
            customDialog.setCancelable(true);
            customDialog.setTryAgainText("Get");

            customDialog.setDelegateTryAgain(new MyDelegate() {

                @Override
                public void Execute(Object... params) {

                    Utils.getDebugOrder(MainActivity.this, customDialog.getInputText());
                }
            });

            customDialog.show();
        } else {
            sendTestOrderRequest();

            LogMng.addNewLog(this, "User pressed on TestOrder");

            mDrawerLayout.closeDrawer(mDrawerLeft);
        }
    }

    // My Orders
    public void button_my_orders_onClick(@SuppressWarnings("unused") View view) {
        mDrawerLayout.closeDrawer(mDrawerLeft);
    }

    // Clear Orders
    public void button_clear_orders_onClick(@SuppressWarnings("unused") View view) {

        // No dialog is created while the activity is finishing.
        if(isFinishing()) return;

        final CustomDialogClass cdc = new CustomDialogClass(this, true, false);

        cdc.setTitleText(mResMng.getString(R.string.screen_order_list_dialog_clear_title, "screen_order_list_dialog_clear_title"));
        cdc.setContentText(mResMng.getString(R.string.screen_order_list_dialog_clear_content, "screen_order_list_dialog_clear_content"));
        cdc.setCancelable(true);
        cdc.setTryAgainText(mResMng.getString(R.string.screen_order_list_tutorial_ok, "screen_order_list_tutorial_ok"));

        cdc.setDelegateTryAgain(new MyDelegate(){
            @Override
            public void Execute(Object...params) {

                // On confirm, the drawer closes, all stored orders are deleted, the unread counts
                // for this user are cleared and the list is refreshed on the UI thread.
                mDrawerLayout.closeDrawer(mDrawerLeft);

                LocalDatabaseManager localMng = LocalDatabaseManager.getInstance(MainActivity.this);
                localMng.clearOrders();

                OrdersUnreadPreferenceUtils.Companion.instance(MainActivity.this).clear(mUserId + "");

                runOnUiThread(() -> {
                    if (mReceivedOrderAdapter != null) {
                        mReceivedOrderAdapter.notifyDataSetChanged();
                    }

                });
            }
        });

        cdc.show();
    }

    // About Us
    public void button_about_onClick(@SuppressWarnings("unused") View view) {

        Intent intent = new Intent(this, AboutUsActivity.class);
        this.startActivity(intent);
    }

    // Language
    public void button_languages_onClick(@SuppressWarnings("unused") View view) {

        Intent intent = new Intent(this, LanguagesActivity.class);
        this.startActivity(intent);
    }

    public void button_feedback_onClick(@SuppressWarnings("unused") View view) {

        Intent intent = new Intent(this, FeedbackActivity.class);
        this.startActivity(intent);
    }

    public void button_printer_onClick(View view) {
        Intent intent = new Intent(this, PrinterActivity.class);
        this.startActivity(intent);
    }

    // Terms & Conditions
    public void button_terms_onClick(@SuppressWarnings("unused") View view) {

        Intent intent = new Intent(this, TermsActivity.class);
        this.startActivity(intent);
    }

    // My Account
    public void button_my_account_onClick(@SuppressWarnings("unused") View view) {

        Intent intent = new Intent(this, MyAccountActivity.class);
        this.startActivity(intent);
    }

    // Logout
    public void logout_onClick(@SuppressWarnings("unused") View view) {

        // As with clearing orders, nothing is shown while the activity is finishing. Only the
        // dialog's confirm action performs the logout.
        if(isFinishing()) return;

        final CustomDialogClass cdc = new CustomDialogClass(this, true, false);

        cdc.setTitleText(mResMng.getString(R.string.screen_order_list_settings_item_logout, "screen_order_list_settings_item_logout"));
        cdc.setContentText(mResMng.getString(R.string.screen_order_list_settings_logout_dialog_content, "screen_order_list_settings_logout_dialog_content"));
        cdc.setCancelable(true);
        cdc.setTryAgainText(mResMng.getString(R.string.screen_order_list_settings_item_logout, "screen_order_list_settings_item_logout"));

        cdc.setDelegateTryAgain(new MyDelegate(){
            @Override
            public void Execute(Object...params) {
                doLogout(false);
            }
        });

        cdc.show();
    }

    /**
     * Utils.doLogout runs first with the flag. LoginActivity then starts in a cleared task and
     * this activity finishes, so pressing back does not return here.
     */
    public void doLogout(Boolean appNeedUpdate) {
        Utils.doLogout(appNeedUpdate, this);

        Intent intent = new Intent (this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The charger check takes priority: when unplugged, the state is FIX_CHARGER even if Wi-Fi
     * sleep is also wrong. Below Lollipop the charger is treated as plugged in.
     */
    private void checkStuffToFix() {

        mStuffToFixState = StuffToFix.NOTHING;
        boolean chargerOK = true;

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            chargerOK = Utils.getIsPluggedIn(this);
        }

        // -10 remains when the setting is missing. Because it differs from
        // WIFI_SLEEP_POLICY_NEVER, a plugged-in device then gets FIX_WIFI_SLEEP.
        int sleepPolicy = -10;
        ContentResolver cv = getContentResolver();

        // Before API 17 the setting is read from Settings.System; from API 17 on it is read from
        // Settings.Global.
        if (Build.VERSION.SDK_INT < 17)
        {
            try {
                sleepPolicy = Settings.System.getInt(cv, Settings.System.WIFI_SLEEP_POLICY);
            } catch (Settings.SettingNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        else
        {
            try {
                sleepPolicy = Settings.Global.getInt(cv, Settings.Global.WIFI_SLEEP_POLICY);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        View button_notification = findViewById(R.id.layout_button_notification);

        ScrollView notificationLayout = (ScrollView) findViewById(R.id.layout_notification);
        // Every call hides the panel. Because battery broadcasts call this method, an open panel
        // closes on the next battery change, and the APP_DISCONTINUED_WARNING state is replaced.
        notificationLayout.setVisibility(View.GONE);

        if(!chargerOK) {

            mStuffToFixState = StuffToFix.FIX_CHARGER;
        }
        else if(sleepPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER) {

            mStuffToFixState = StuffToFix.FIX_WIFI_SLEEP;
        }
        else {

            mStuffToFixState = StuffToFix.NOTHING;
        }

        // Only FIX_CHARGER and FIX_WIFI_SLEEP show the button. INVISIBLE rather than GONE keeps
        // its space in the layout.
        switch(mStuffToFixState) {
            case FIX_CHARGER:
            case FIX_WIFI_SLEEP:
                button_notification.setVisibility(View.VISIBLE);
                break;

            default:
                button_notification.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Closes the panel and shows the notification button again, whatever the current state is.
     */
    public void button_notification_ok_onClick(@SuppressWarnings("unused") View view) {

        ScrollView notificationLayout = (ScrollView) findViewById(R.id.layout_notification);

        View button_notification = findViewById(R.id.layout_button_notification);
        button_notification.setVisibility(View.VISIBLE);
        notificationLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the notification panel for the current state, then shows it. The charger and Wi-Fi
     * branches show again the image and text that the APP_DISCONTINUED_WARNING branch hides.
     */
    public void button_notification_see_onClick(@SuppressWarnings("unused") View view) {

        // The header, image and instruction views belong to the charger and Wi-Fi content. The
        // version views below belong to the discontinued-app content.
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.layout_notification_header);
        LinearLayout imageLayout = (LinearLayout) findViewById(R.id.layout_notification_image);
        TextView makeSureText = (TextView) findViewById(R.id.text_view_make_sure);
        TextView goToText = (TextView) findViewById(R.id.text_view_go_to_settings);
        ImageView settingsImage = (ImageView) findViewById(R.id.image_view_settings_icon);
        TextView selectText = (TextView) findViewById(R.id.text_view_select_more);

        TextView versionTitle = findViewById(R.id.layout_notification_new_app_header);
        View versionImage = findViewById(R.id.layout_notification_new_app_image);
        View versionGoogleIcon = findViewById(R.id.layout_notification_new_app_google_image);
        TextView versionTitle2 = findViewById(R.id.layout_notification_new_app_bottom_title);
        TextView versionText2 = findViewById(R.id.layout_notification_new_app_bottom_text);

        switch (mStuffToFixState) {
            case FIX_CHARGER:
                headerLayout.setVisibility(View.INVISIBLE);
                imageLayout.setVisibility(View.VISIBLE);
                makeSureText.setVisibility(View.VISIBLE);
                // The charger case keeps only the image and the keep-charger-on text. The header
                // and the settings instructions are hidden.
                imageLayout.setBackgroundResource(R.mipmap.connectivity_charger);
                makeSureText.setText(mResMng.getString(R.string.screen_connectivity_keep_charger_on, "screen_connectivity_keep_charger_on"));
                goToText.setVisibility(View.INVISIBLE);
                settingsImage.setVisibility(View.INVISIBLE);
                selectText.setVisibility(View.INVISIBLE);

                versionTitle.setVisibility(View.GONE);
                versionImage.setVisibility(View.GONE);
                versionGoogleIcon.setVisibility(View.GONE);
                versionTitle2.setVisibility(View.GONE);
                versionText2.setVisibility(View.GONE);
                break;

            case FIX_WIFI_SLEEP:
                headerLayout.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.VISIBLE);
                makeSureText.setVisibility(View.VISIBLE);
                imageLayout.setBackgroundResource(R.mipmap.connectivity_wifi_sleep);
                makeSureText.setText(mResMng.getString(R.string.screen_connectivity_make_sure_wifi_is_enabled, "screen_connectivity_make_sure_wifi_is_enabled"));
                goToText.setVisibility(View.VISIBLE);
                settingsImage.setVisibility(View.VISIBLE);
                selectText.setVisibility(View.VISIBLE);

                versionTitle.setVisibility(View.GONE);
                versionImage.setVisibility(View.GONE);
                versionGoogleIcon.setVisibility(View.GONE);
                versionTitle2.setVisibility(View.GONE);
                versionText2.setVisibility(View.GONE);
                break;

            case APP_DISCONTINUED_WARNING:
                imageLayout.setVisibility(View.GONE);
                headerLayout.setVisibility(View.GONE);
                makeSureText.setVisibility(View.GONE);
                versionTitle.setVisibility(View.VISIBLE);
                versionTitle.setText(mResMng.getString(R.string.screen_order_list_please_install_app_message, "screen_order_list_please_install_app_message"));
                versionImage.setVisibility(View.VISIBLE);
                versionGoogleIcon.setVisibility(View.VISIBLE);
                // Opens the store listing through the market scheme. If no app handles that
                // scheme, ActivityNotFoundException is caught and the same listing is opened as a
                // web address.
                versionGoogleIcon.setOnClickListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.globalfoodsoft.restaurantapp")));
                    }catch (ActivityNotFoundException exception){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.globalfoodsoft.restaurantapp")));
                    }
                });
                versionTitle2.setVisibility(View.VISIBLE);
                versionTitle2.setText(mResMng.getString(R.string.screen_order_list_please_install_app_requirements, "screen_order_list_please_install_app_requirements"));
                versionText2.setVisibility(View.VISIBLE);
                versionText2.setText(mResMng.getString(R.string.screen_order_list_please_install_app_requirements_text, "screen_order_list_please_install_app_requirements_text"));
                break;

            // NOTHING only hides the header. Every other view keeps whatever visibility the
            // previous call left it with.
            default:
                headerLayout.setVisibility(View.INVISIBLE);
                break;
        }

        // The panel is made visible after its content is set, whatever the state is.
        ScrollView notificationLayout = (ScrollView) findViewById(R.id.layout_notification);
        notificationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each label is fetched from mResMng by resource id and key name.
     */
    private void setInitialStrings(){

        TextView yourDeliveriesTitle = (TextView) findViewById(R.id.text_view_my_orders);
        yourDeliveriesTitle.setText(mResMng.getString(R.string.screen_order_list_my_orders, "screen_order_list_my_orders"));

        TextView settingsDeliveriesHeader = (TextView) findViewById(R.id.text_view_settings_orders);
        settingsDeliveriesHeader.setText(mResMng.getString(R.string.screen_order_list_settings_header_orders, "screen_order_list_settings_header_orders"));

        TextView settingsMyDeliveries = (TextView) findViewById(R.id.button_settings_orders);
        settingsMyDeliveries.setText(mResMng.getString(R.string.screen_order_list_settings_item_my_orders, "screen_order_list_settings_item_my_orders"));

        TextView settingsTest = (TextView) findViewById(R.id.button_test);
        settingsTest.setText(mResMng.getString(R.string.screen_order_list_settings_item_test, "screen_order_list_settings_item_test"));

        TextView settingsClearDeliveries = (TextView) findViewById(R.id.button_settings_clear_orders);
        settingsClearDeliveries.setText(mResMng.getString(R.string.screen_order_list_settings_item_clear_orders, "screen_order_list_settings_item_clear_orders"));

        TextView settingsAccountHeader = (TextView) findViewById(R.id.text_view_settings_account);
        settingsAccountHeader.setText(mResMng.getString(R.string.screen_order_list_settings_header_account, "screen_order_list_settings_header_account"));

        TextView settingsMyAccount = (TextView) findViewById(R.id.button_my_account);
        settingsMyAccount.setText(mResMng.getString(R.string.screen_order_list_settings_item_my_account, "screen_order_list_settings_item_my_account"));

        TextView settingsHeader = (TextView) findViewById(R.id.text_view_settings);
        settingsHeader.setText(mResMng.getString(R.string.screen_order_list_settings_header_settings, "screen_order_list_settings_header_settings"));

        TextView settingsFeedback = (TextView) findViewById(R.id.button_feedback);
        settingsFeedback.setText(mResMng.getString(R.string.screen_order_list_settings_item_feedback, "screen_order_list_settings_item_feedback"));

        TextView settingsLanguages = (TextView) findViewById(R.id.button_languages);
        settingsLanguages.setText(mResMng.getString(R.string.screen_order_list_settings_item_languages, "screen_order_list_settings_item_languages"));

        TextView settingsPrinter = (TextView) findViewById(R.id.button_print);
        settingsPrinter.setText(mResMng.getString(R.string.screen_order_list_settings_item_printer, "screen_order_list_settings_item_printer"));

        TextView settingsTerms = (TextView) findViewById(R.id.button_terms);
        settingsTerms.setText(mResMng.getString(R.string.screen_order_list_settings_item_terms, "screen_order_list_settings_item_terms"));

        TextView settingsAbout = (TextView) findViewById(R.id.button_settings_about);
        settingsAbout.setText(mResMng.getString(R.string.screen_order_list_settings_item_about, "screen_order_list_settings_item_about"));

        TextView settingsLogout = (TextView) findViewById(R.id.button_logout);
        settingsLogout.setText(mResMng.getString(R.string.screen_order_list_settings_item_logout, "screen_order_list_settings_item_logout"));

        TextView notificationTitle = (TextView) findViewById(R.id.text_view_notification_title);
        notificationTitle.setText(mResMng.getString(R.string.screen_connectivity_android_may_stop_wify, "screen_connectivity_android_may_stop_wify"));

        TextView makeSure = (TextView) findViewById(R.id.text_view_make_sure);
        makeSure.setText(mResMng.getString(R.string.screen_connectivity_make_sure_wifi_is_enabled, "screen_connectivity_make_sure_wifi_is_enabled"));

        String goTo = mResMng.getString(R.string.screen_connectivity_go_to, "screen_connectivity_go_to");
        String settings = mResMng.getString(R.string.screen_connectivity_settings, "screen_connectivity_settings");
        String settingsWifi = mResMng.getString(R.string.screen_connectivity_setings_wifi, "screen_connectivity_setings_wifi");

        // Underline spans cover the settings part and the Wi-Fi part. With goTo of length 5 and
        // settings of length 8, the first span covers 6 to 14. The second starts at 5 + 8 + 3 + 1
        // = 17, where 3 is the " > " separator and 1 is the space after goTo.
        SpannableString goToSettings = new SpannableString(goTo + " " + settings + " > " + settingsWifi);
        goToSettings.setSpan(new UnderlineSpan(), goTo.length() +1, goTo.length() +1 + settings.length(), 0);
        goToSettings.setSpan(new UnderlineSpan(), goTo.length() + settings.length() + 3 + 1, goTo.length() + settings.length()  + 3 + 1 + settingsWifi.length(), 0);

        TextView goToSettingsText = (TextView) findViewById(R.id.text_view_go_to_settings);
        goToSettingsText.setText(goToSettings);

        TextView selectMore = (TextView) findViewById(R.id.text_view_select_more);

        String selectMoreStr = mResMng.getString(R.string.screen_connectivity_select_more, "screen_connectivity_select_more");
        // Backslashes in the fetched string are removed before it is displayed.
        selectMoreStr = selectMoreStr.replace("\\", "");

        selectMore.setText(selectMoreStr);

        TextView notificationOK = (TextView) findViewById(R.id.button_notification_ok);
        notificationOK.setText(mResMng.getString(R.string.screen_connectivity_force_ok_got_it, "screen_connectivity_force_ok_got_it"));
    }

    /**
     * Passes the personal-data error, tagged with this class and method name, to the shared API
     * error handler.
     */
    private void restaurantError(Throwable error){
        ApiHandler.INSTANCE.handleCommonError(error, "MainActivity", "restaurantError");
    }

    private void getOrdersSuccess(OrdersResponse success){

    }
}
