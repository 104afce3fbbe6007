/*
 * Exercises order upkeep around MainActivity's list: pending orders that time out, orders left
 * waiting for server confirmation, clearing, the hidden debug fetch, the first-use tutorial and
 * the charger and Wi-Fi warnings. Orders come from the shared test server; background services are
 * run by the test through drive, which keeps the ServiceController so the @After hook can destroy
 * it. Timing is handled two ways: waitFor for work that reaches the main looper, and
 * waitOffTheMainLooper for the app's own threads while the main clock is held still, so row
 * countdowns cannot change the list.
 */
package com.galralor.restaurantapp;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.utils.EVENTS;
import com.galralor.restaurantapp.utils.ui.TutorialLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: missed and waiting orders, clearing, the debug order, the first-use tutorial and the warnings of the list. */
public class UpkeepTest extends AppTestBase {
    /**
     * The service last run by drive, kept so it can be destroyed after the test.
     */
    private ServiceController<?> service;

    @After
    public void stopService() {
        // Null when the test ran no service.
        if (service != null) service.destroy();
    }

    @Test
    public void aPendingOrderLeftPastItsTimeIsMissedInTheListAndOnItsOpenScreen() {
        server.setTestOrdersExpireIn(65); // the app keeps 60 s of it as its margin: about 4 s to answer
        ActivityController<MainActivity> main = logInAndOpenMain();
        // Starts the timeout checker, whose ORDER_MISSED broadcasts move orders to TIMED_OUT.
        drive(ServiceCheckOrdersTimeout.class);

        // A receiver registered after MainActivity's is handed each broadcast after it, on the main looper.
        int[] missed = {-1};
        // The one-element array lets the receiver report back to the test; -1 means no order has
        // been missed yet.
        ContextCompat.registerReceiver(context(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                missed[0] = intent.getIntExtra("order_id", -1);
            }
        }, new IntentFilter(EVENTS.ORDER_MISSED), ContextCompat.RECEIVER_NOT_EXPORTED);

        int first = orderArrives(main.get());
        assertEquals(stateText(OrderState.PENDING), rowStatus(orderRow(main.get(), 0)));
        // The row's own countdown also refreshes the list; the main clock stands still so only ORDER_MISSED can.
        // Idling without moving the clock runs what is due: once the test's receiver has the broadcast, MainActivity's had it.
        waitOffTheMainLooper(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return missed[0] == first;
        });
        // The database has the order as TIMED_OUT, not just the row on screen.
        assertEquals(OrderState.TIMED_OUT, LocalDatabaseManager.getInstance(context()).getOrderFromDb(first).getState());
        assertEquals(stateText(OrderState.TIMED_OUT), rowStatus(orderRow(main.get(), 0)));

        int second = orderArrives(main.get());
        // The second order is opened on its accept/reject screen before it runs out.
        AcceptRejectActivity order = openOrder(main, second);
        View accept = order.findViewById(R.id.button_order_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // The accept button stays until the order's time is up, then hides, and the title ends
        // with the timed-out state text.
        waitFor(() -> accept.getVisibility() == View.GONE);
        assertTrue(((TextView) order.findViewById(R.id.text_view_order_title)).getText().toString().endsWith(stateText(OrderState.TIMED_OUT)));

        // the screen the app was last on is gone: its orders still time out
        main.resume();
        int third = orderArrives(main.get());
        // Clearing the weak reference makes the app see no current screen; the third order must
        // still be reported missed.
        BaseActivity.mCurrentActivity = new WeakReference<>(null);
        waitOffTheMainLooper(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return missed[0] == third;
        });
    }

    @Test
    public void anOrderLeftWaitingForTheServerIsResolvedFromItAndTheListFollows() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        // The server already holds the order as accepted elsewhere, so the accept made here is
        // refused.
        acceptedElsewhere(id);
        AcceptActivity accept = failedAccept(main, id);
        // Backing out of AcceptActivity and resuming MainActivity shows the row still waiting for
        // confirmation.
        accept.back_OnClick(null);
        main.resume();
        assertEquals(stateText(OrderState.WAITING_FOR_SERVER_CONFIRMATION), rowStatus(orderRow(main.get(), 0)));

        // The confirmation service asks the server about waiting orders and takes its answer, here
        // ACCEPTED, into the database and the list.
        drive(ServiceConfirmWaitingOrders.class);
        waitFor(() -> stateText(OrderState.ACCEPTED).equals(rowStatus(orderRow(main.get(), 0))));
        assertEquals(OrderState.ACCEPTED, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());
    }

    @Test
    public void theAcceptScreenLeavesOnceItsWaitingOrderIsResolved() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        acceptedElsewhere(id);
        AcceptActivity accept = failedAccept(main, id);
        // The accept screen stays open while its order is still waiting.
        assertFalse(accept.isFinishing());

        drive(ServiceConfirmWaitingOrders.class);
        // Once the service resolves the order, the screen finishes on its own.
        waitFor(accept::isFinishing);
    }

    @Test
    public void clearOrdersEmptiesTheListOnlyOnceConfirmed() {
        MainActivity main = logInAndOpenMain().get();
        orderArrives(main);
        main.findViewById(R.id.button_settings_clear_orders).performClick();
        // Cancelling the confirmation dialog keeps the single order.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertEquals(1, LocalDatabaseManager.getInstance(context()).getIndexCount());

        main.findViewById(R.id.button_settings_clear_orders).performClick();
        // The confirming button carries the id button_try_again.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_try_again).performClick();
        waitFor(() -> list(main).getChildCount() == 0);
        // A fresh manager instance shows the clearing reached storage, not only the cached
        // instance.
        LocalDatabaseManager.deleteInstance();
        assertEquals(0, LocalDatabaseManager.getInstance(context()).getIndexCount());
    }

    @Test
    public void longPressOnMyOrdersThenTestWithin3sFetchesAnOrderByIdIntoTheList() {
        MainActivity main = logInAndOpenMain().get();
        ApiHandler.INSTANCE.getOrderService(context()).sendTestOrder().blockingFirst(); // made on the server, not fetched
        // The new order is read from the server's list, since the app has not fetched it.
        int id = server.orders().get(0).get("id").getAsInt();

        // A long press on My orders arms the test button, so its tap opens an id dialog instead of
        // making a new test order.
        main.findViewById(R.id.button_my_orders).performLongClick();
        main.findViewById(R.id.layout_test_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_box_forgot_password_email)).setText(String.valueOf(id));
        dialog.findViewById(R.id.button_try_again).performClick();
        waitFor(() -> orderRow(main, 0) != null);
        assertEquals(id, LocalDatabaseManager.getInstance(context()).getIndexAt(0));
        // The fetch added no order on the server; it still holds exactly one.
        assertEquals(1, server.orders().size());

        // Once the long-press flag clears, the same tap makes a new test order on the server
        // again, for a total of two.
        waitFor(() -> !main.mMyOrdersLongPressed);
        main.findViewById(R.id.layout_test_button).performClick();
        waitFor(() -> server.orders().size() == 2);
    }

    @Test
    public void firstUseTutorialWalksThroughItsTestOrderThenEnablesTest() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        TutorialLayout tutorial = main.get().findViewById(R.id.main_tutorial_layout);
        TextView text = tutorial.findViewById(R.id.text_view_tutorial);
        View next = tutorial.findViewById(R.id.tutorialButton);
        View test = main.get().findViewById(R.id.layout_test_button);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // The test button stays unclickable while the tutorial runs.
        assertFalse(test.isClickable());
        assertEquals(step(1), text.getText().toString());

        next.performClick();
        waitFor(() -> step(2).equals(text.getText().toString()));
        next.performClick();
        // The wait goes straight to step 4's text; by then the server holds one order, the
        // tutorial's test order.
        waitFor(() -> step(4).equals(text.getText().toString()));
        assertEquals(1, server.orders().size());

        int id = LocalDatabaseManager.getInstance(context()).getIndexAt(0);
        AcceptActivity accept = openAccept(main, id);
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("30");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        waitFor(accept::isFinishing);
        // Stopping, restarting and resuming replays the return to MainActivity after the accept
        // screen closes, which moves the tutorial to step 5.
        main.stop().restart().resume();
        assertEquals(step(5), text.getText().toString());

        next.performClick();
        // Ending the tutorial hides it, makes the test button clickable with white text and clears
        // the first-use flag.
        waitFor(() -> tutorial.getVisibility() == View.GONE);
        assertTrue(test.isClickable());
        assertEquals(Color.WHITE, ((TextView) main.get().findViewById(R.id.button_test)).getCurrentTextColor());
        assertFalse(LoginPreferenceUtils.Companion.instance(context()).getFirstTimeUse());
    }

    @Test
    public void chargerAndWifiSleepWarningsShowTheirPanelAndTheBannerTheNewAppPanel() {
        // With Wi-Fi set never to sleep, only the charger can raise a warning.
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        MainActivity main = logInToMain();
        View warning = main.findViewById(R.id.layout_button_notification);
        View panel = main.findViewById(R.id.layout_notification);
        TextView makeSure = main.findViewById(R.id.text_view_make_sure);
        // No warning while the battery state is unknown.
        assertEquals(View.INVISIBLE, warning.getVisibility());

        // A plugged value of 0 means unplugged: the warning appears and its panel asks to keep the
        // charger on.
        plugged(0);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(text(R.string.screen_connectivity_keep_charger_on, "screen_connectivity_keep_charger_on"), makeSure.getText().toString());
        main.findViewById(R.id.button_notification_ok).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // Default Wi-Fi sleep with the charger on swaps the charger message for the Wi-Fi one,
        // with the go-to-settings link shown.
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        warning.performClick();
        assertEquals(text(R.string.screen_connectivity_make_sure_wifi_is_enabled, "screen_connectivity_make_sure_wifi_is_enabled"), makeSure.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_view_go_to_settings).getVisibility());

        // Tapping the warning container hides the warning button and shows the panel with the
        // new-app header instead.
        main.findViewById(R.id.main_warning_message_container).performClick();
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView newApp = main.findViewById(R.id.layout_notification_new_app_header);
        assertEquals(View.VISIBLE, newApp.getVisibility());
        assertEquals(text(R.string.screen_order_list_please_install_app_message, "screen_order_list_please_install_app_message"), newApp.getText().toString());
    }

    // ---- helpers ----

    /** Another device of the restaurant accepts the order on the server. */
    private void acceptedElsewhere(int id) {
        // blockingFirst waits for the server's answer, so the order is accepted there before the
        // local accept runs.
        ApiHandler.INSTANCE.getOrderService(context()).acceptOrder(id, 20, "accepted").blockingFirst();
    }

    /** Accepts the order here; the server refuses it, so it is left waiting for the server's confirmation. */
    private AcceptActivity failedAccept(ActivityController<MainActivity> main, int id) {
        AcceptActivity accept = openAccept(main, id);
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("30");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        // The refused accept is signalled by a dialog; waiting for it showing means the order
        // state has been stored.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(OrderState.WAITING_FOR_SERVER_CONFIRMATION, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());
        return accept;
    }

    /** Waits for the app's own threads while the main looper and its clock stand still. */
    private static void waitOffTheMainLooper(BooleanSupplier condition) {
        // Polls up to 500 times at 20 ms, about ten seconds, before failing with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            // Sleeping blocks this thread without idling the main looper, so its clock and posted
            // work stay put; an interrupt is rethrown unchecked.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private void plugged(int plugged) {
        // A sticky broadcast is also returned to receivers registered later; idling delivers it to
        // the ones already registered.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycler_view_main);
    }

    private static String text(int id, String key) {
        // Reads the text through the app's ResourceMng with both the resource id and its key, as
        // the screens compare against it.
        return ResourceMng.getInstance(context()).getString(id, key);
    }

    private static String step(int n) {
        // Tutorial texts are keyed by step number; getIdentifier finds the resource id from that
        // name.
        String key = "screen_order_list_tutorial_" + n;
        return text(context().getResources().getIdentifier(key, "string", context().getPackageName()), key);
    }

    /** Runs the service MainActivity asked for, as Android would. */
    private void drive(Class<? extends Service> cls) {
        // Replaces the stored controller, so only the last service run is destroyed after the
        // test.
        service = runStartedService(cls);
    }
}
