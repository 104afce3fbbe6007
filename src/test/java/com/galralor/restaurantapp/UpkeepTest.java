package com.galralor.restaurantapp;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.utils.EVENTS;
import com.galralor.restaurantapp.utils.Utils;
import com.galralor.restaurantapp.utils.ui.TutorialLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: missed and waiting orders, clearing, the debug order, the first-use tutorial and the warnings of the list. */
public class UpkeepTest extends AppTestBase {
    private ServiceController<?> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void aPendingOrderLeftPastItsTimeIsMissedInTheListAndOnItsOpenScreen() {
        server.setTestOrdersExpireIn(65); // the app keeps 60 s of it as its margin: about 4 s to answer
        ActivityController<MainActivity> main = openMain();
        drive(ServiceCheckOrdersTimeout.class);

        int first = orderArrives(main.get());
        assertEquals(state(OrderState.PENDING), status(row(main.get(), 0)));
        // The row's own countdown also refreshes the list; the main clock stands still so only ORDER_MISSED can.
        waitOffTheMainLooper(() -> shadowOf((Application) context()).getBroadcastIntents().stream()
                .anyMatch(i -> EVENTS.ORDER_MISSED.equals(i.getAction()) && i.getIntExtra("order_id", -1) == first));
        assertEquals(OrderState.TIMED_OUT, LocalDatabaseManager.getInstance(context()).getOrderFromDb(first).getState());
        assertEquals(state(OrderState.TIMED_OUT), status(row(main.get(), 0)));

        int second = orderArrives(main.get());
        AcceptRejectActivity order = openOrder(main, second);
        View accept = order.findViewById(R.id.button_order_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        waitFor(() -> accept.getVisibility() == View.GONE);
        assertTrue(((TextView) order.findViewById(R.id.text_view_order_title)).getText().toString().endsWith(state(OrderState.TIMED_OUT)));
    }

    @Test
    public void anOrderLeftWaitingForTheServerIsResolvedFromItAndTheListFollows() {
        ActivityController<MainActivity> main = openMain();
        int id = orderArrives(main.get());
        acceptedElsewhere(id);
        AcceptActivity accept = failedAccept(main, id);
        accept.back_OnClick(null);
        main.resume();
        assertEquals(state(OrderState.WAITING_FOR_SERVER_CONFIRMATION), status(row(main.get(), 0)));

        drive(ServiceConfirmWaitingOrders.class);
        waitFor(() -> state(OrderState.ACCEPTED).equals(status(row(main.get(), 0))));
        assertEquals(OrderState.ACCEPTED, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());
    }

    @Test
    public void theAcceptScreenLeavesOnceItsWaitingOrderIsResolved() {
        ActivityController<MainActivity> main = openMain();
        int id = orderArrives(main.get());
        acceptedElsewhere(id);
        AcceptActivity accept = failedAccept(main, id);
        assertFalse(accept.isFinishing());

        drive(ServiceConfirmWaitingOrders.class);
        waitFor(accept::isFinishing);
    }

    @Test
    public void clearOrdersEmptiesTheListOnlyOnceConfirmed() {
        MainActivity main = openMain().get();
        orderArrives(main);
        main.findViewById(R.id.button_settings_clear_orders).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertEquals(1, LocalDatabaseManager.getInstance(context()).getIndexCount());

        main.findViewById(R.id.button_settings_clear_orders).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_try_again).performClick();
        waitFor(() -> list(main).getChildCount() == 0);
        LocalDatabaseManager.deleteInstance();
        assertEquals(0, LocalDatabaseManager.getInstance(context()).getIndexCount());
    }

    @Test
    public void longPressOnMyOrdersThenTestWithin3sFetchesAnOrderByIdIntoTheList() {
        MainActivity main = openMain().get();
        ApiHandler.INSTANCE.getOrderService(context()).sendTestOrder().blockingFirst(); // made on the server, not fetched
        int id = server.orders().get(0).get("id").getAsInt();

        main.findViewById(R.id.button_my_orders).performLongClick();
        main.findViewById(R.id.layout_test_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_box_forgot_password_email)).setText(String.valueOf(id));
        dialog.findViewById(R.id.button_try_again).performClick();
        waitFor(() -> row(main, 0) != null);
        assertEquals(id, LocalDatabaseManager.getInstance(context()).getIndexAt(0));
        assertEquals(1, server.orders().size());

        waitFor(() -> !main.mMyOrdersLongPressed);
        main.findViewById(R.id.layout_test_button).performClick();
        waitFor(() -> server.orders().size() == 2);
    }

    @Test
    public void firstUseTutorialWalksThroughItsTestOrderThenEnablesTest() {
        ActivityController<MainActivity> main = openMain();
        TutorialLayout tutorial = main.get().findViewById(R.id.main_tutorial_layout);
        TextView text = tutorial.findViewById(R.id.text_view_tutorial);
        View next = tutorial.findViewById(R.id.tutorialButton);
        View test = main.get().findViewById(R.id.layout_test_button);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertFalse(test.isClickable());
        assertEquals(step(1), text.getText().toString());

        next.performClick();
        waitFor(() -> step(2).equals(text.getText().toString()));
        next.performClick();
        waitFor(() -> step(4).equals(text.getText().toString()));
        assertEquals(1, server.orders().size());

        int id = LocalDatabaseManager.getInstance(context()).getIndexAt(0);
        AcceptActivity accept = openAccept(main, id);
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("30");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        waitFor(accept::isFinishing);
        main.stop().restart().resume();
        assertEquals(step(5), text.getText().toString());

        next.performClick();
        waitFor(() -> tutorial.getVisibility() == View.GONE);
        assertTrue(test.isClickable());
        assertEquals(Color.WHITE, ((TextView) main.get().findViewById(R.id.button_test)).getCurrentTextColor());
        assertFalse(LoginPreferenceUtils.Companion.instance(context()).getFirstTimeUse());
    }

    @Test
    public void chargerAndWifiSleepWarningsShowTheirPanelAndTheBannerTheNewAppPanel() {
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        MainActivity main = logInToMain();
        View warning = main.findViewById(R.id.layout_button_notification);
        View panel = main.findViewById(R.id.layout_notification);
        TextView makeSure = main.findViewById(R.id.text_view_make_sure);
        assertEquals(View.INVISIBLE, warning.getVisibility());

        plugged(0);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(text(R.string.screen_connectivity_keep_charger_on, "screen_connectivity_keep_charger_on"), makeSure.getText().toString());
        main.findViewById(R.id.button_notification_ok).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        Settings.Global.putInt(context().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        warning.performClick();
        assertEquals(text(R.string.screen_connectivity_make_sure_wifi_is_enabled, "screen_connectivity_make_sure_wifi_is_enabled"), makeSure.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_view_go_to_settings).getVisibility());

        main.findViewById(R.id.main_warning_message_container).performClick();
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView newApp = main.findViewById(R.id.layout_notification_new_app_header);
        assertEquals(View.VISIBLE, newApp.getVisibility());
        assertEquals(text(R.string.screen_order_list_please_install_app_message, "screen_order_list_please_install_app_message"), newApp.getText().toString());
    }

    // ---- helpers ----

    private ActivityController<MainActivity> openMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, logIn(EMAIL, PASSWORD)).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps Test in the drawer and waits until the list shows one more order; returns its id. */
    private int orderArrives(MainActivity main) {
        int before = LocalDatabaseManager.getInstance(context()).getIndexCount();
        main.button_test_onClick(null);
        waitFor(() -> row(main, before) != null);
        return LocalDatabaseManager.getInstance(context()).getIndexAt(before);
    }

    private AcceptRejectActivity openOrder(ActivityController<MainActivity> main, int id) {
        row(main.get(), LocalDatabaseManager.getInstance(context()).getIndexCount() - 1).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(id, open.getIntExtra("orderid", -1));
        main.pause();
        return Robolectric.buildActivity(AcceptRejectActivity.class, open).setup().get();
    }

    private AcceptActivity openAccept(ActivityController<MainActivity> main, int id) {
        AcceptRejectActivity order = openOrder(main, id);
        order.accept_onClick(null);
        return Robolectric.buildActivity(AcceptActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
    }

    /** Another device of the restaurant accepts the order on the server. */
    private void acceptedElsewhere(int id) {
        ApiHandler.INSTANCE.getOrderService(context()).acceptOrder(id, 20, "accepted").blockingFirst();
    }

    /** Accepts the order here; the server refuses it, so it is left waiting for the server's confirmation. */
    private AcceptActivity failedAccept(ActivityController<MainActivity> main, int id) {
        AcceptActivity accept = openAccept(main, id);
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("30");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(OrderState.WAITING_FOR_SERVER_CONFIRMATION, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());
        return accept;
    }

    /** Waits for the app's own threads while the main looper and its clock stand still. */
    private static void waitOffTheMainLooper(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private void plugged(int plugged) {
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycler_view_main);
    }

    private static View row(MainActivity main, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list(main).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.text_view_status)).getText().toString();
    }

    private static String state(OrderState state) {
        return Utils.orderStateToReadableStr(context(), state);
    }

    private static String text(int id, String key) {
        return ResourceMng.getInstance(context()).getString(id, key);
    }

    private static String step(int n) {
        String key = "screen_order_list_tutorial_" + n;
        return text(context().getResources().getIdentifier(key, "string", context().getPackageName()), key);
    }

    /** Runs the service MainActivity asked for, as Android would. */
    private void drive(Class<? extends Service> cls) {
        waitFor(() -> started(cls) != null);
        service = Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1);
    }

    private static Intent started(Class<?> service) {
        for (Intent intent : shadowOf((Application) context()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }
}
