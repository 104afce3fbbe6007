/*
 * Drives MainActivity and the order screens through the app's real network calls to a local test
 * server. Orders come in through the drawer's Test button: over the socket service when it runs,
 * or fetched directly when it does not. They are then opened, accepted or rejected. Robolectric
 * does not run started services or activities by itself, so each test builds them from the intents
 * the app asked for. The socket and ringer controllers are kept in fields so stopServices can
 * destroy them after every test.
 */
package com.galralor.restaurantapp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: a test order arrives, rings, is listed, opened, accepted or rejected, against the stand-in server. */
public class OrdersTest extends AppTestBase {
    /**
     * Both fields stay null unless a test runs that service, which is why stopServices checks
     * them.
     */
    private ServiceController<ServiceMessageSocket> socket;
    private ServiceController<ServiceRinger> ringer;

    @After
    public void stopServices() {
        if (ringer != null) ringer.destroy();
        if (socket != null) {
            socket.destroy();
            // mSocketConnected is static. Waiting until it drops keeps a later test from seeing
            // this test's connection, such as the test that asserts the socket is down.
            waitFor(() -> !ServiceMessageSocket.mSocketConnected);
        }
    }

    @Test
    public void testOrdersArriveOverTheSocketAreConfirmedRingAndAreListedNewestOnTop() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        connectSocket();
        // Clears the requests made so far, so that startedService below only finds a ringer
        // started by an arriving order.
        shadowOf((Application) context()).clearStartedServices();

        int first = orderArrives(main.get());
        // The server holds the new order as pending until it is accepted or rejected.
        assertEquals("pending", server.orders().get(0).get("status").getAsString());
        // Waits until the server's orders call lists no entries, the sign that the app has
        // confirmed receipt of what it got over the socket.
        waitFor(() -> notRetrievedOnServer() == 0);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the order id, and its content intent carries that id in
        // order_id_extra.
        assertEquals(first, shadowOf(shadowOf(notifications).getNotification(first).contentIntent).getSavedIntent().getIntExtra("order_id_extra", -1));
        TextView time = orderRow(main.get(), 0).findViewById(R.id.text_view_time);
        assertEquals(stateText(OrderState.PENDING), rowStatus(orderRow(main.get(), 0)));
        // The time cell fills in asynchronously. It must end up as a number, a colon and two
        // digits, such as 9:41.
        waitFor(() -> time.getText().toString().matches("\\d+:\\d\\d"));

        startedService(ServiceRinger.class); // waits until the order started the ringer

        int second = orderArrives(main.get());
        LocalDatabaseManager db = LocalDatabaseManager.getInstance(context());
        // The index keeps arrival order, with the first order at 0, but the list draws the higher
        // position above. Row 1 has the smaller top, so the newest order is on top.
        assertEquals(first, db.getIndexAt(0));
        assertEquals(second, db.getIndexAt(1));
        assertTrue(orderRow(main.get(), 1).getTop() < orderRow(main.get(), 0).getTop());
    }

    @Test
    public void withTheSocketDownTestFetchesTheOrderItself() {
        // Makes the server's test orders delivery orders, so the notification text must end with
        // the delivery type's name.
        server.setTestOrdersType("delivery");
        ActivityController<MainActivity> main = logInAndOpenMain();
        // No socket service was run in this test, so the Test tap has to fetch the order through
        // the API.
        assertFalse(ServiceMessageSocket.mSocketConnected);
        int id = orderArrives(main.get());
        assertEquals(OrderState.PENDING, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());
        // the notification names the order's own type
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(id).extras.getString(android.app.Notification.EXTRA_TEXT)
                .endsWith(ResourceMng.getInstance(context()).getString(R.string.notification_order_type_delivery, "notification_order_type_delivery")));
    }

    @Test
    public void openingOrdersFromTheirNotificationOrRowMarksThemReadAndSeenAndStopsTheRinging() {
        server.setTestOrdersExpireIn(100); // 40 s left in the app: urgent, rung every 2 s
        ActivityController<MainActivity> main = logInAndOpenMain();
        connectSocket();
        shadowOf((Application) context()).clearStartedServices();
        int first = orderArrives(main.get());
        int second = orderArrives(main.get());
        // Runs the ringer the arriving orders asked for, and reaches its private SoundPool by
        // reflection.
        ringer = runStartedService(ServiceRinger.class);
        SoundPool pool = ReflectionHelpers.getField(ringer.get(), "mSoundPool");
        // Robolectric's SoundPool does not report a sound as loaded by itself. This fires the load
        // callback so the ringer can play.
        shadowOf(pool).notifyResourceLoaded(R.raw.my_sound, true);
        waitFor(() -> readWhileWritten(() -> shadowOf(pool).wasResourcePlayed(R.raw.my_sound))); // the ringer plays on its timer's thread

        // Opening only the second order leaves the first one unseen, so the ringer keeps going.
        openOrder(main, second);
        assertFalse(shadowOf(ringer.get()).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(first).contentIntent).getSavedIntent();
        // MainActivity built from the first order's notification intent forwards to
        // AcceptRejectActivity with that order's id.
        Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        Intent open = startedActivity(AcceptRejectActivity.class);
        assertEquals(first, open.getIntExtra("orderid", -1));
        AcceptRejectActivity order = Robolectric.buildActivity(AcceptRejectActivity.class, open).setup().get();
        assertTrue(((TextView) order.findViewById(R.id.text_view_order_details)).getText().toString().contains("John"));
        // Back on the list, both rows must show the seen colour. With no unseen order left, the
        // ringer then stops itself.
        main.resume();
        for (int position = 0; position < 2; position++) {
            assertEquals(context().getColor(R.color.order_item_seen), ((ColorDrawable) orderRow(main.get(), position).getBackground()).getColor());
        }
        waitFor(() -> shadowOf(ringer.get()).isStoppedBySelf());

        // After a server heartbeat, waits for a reply whose result has recent_seen_orders. It then
        // expects the last reply to list both ids, first before second, as one string.
        server.sendHeartbeat(true);
        waitFor(() -> server.socketReplies().stream().anyMatch(r -> r.has("result") && r.getAsJsonObject("result").has("recent_seen_orders")));
        JsonObject result = server.socketReplies().get(server.socketReplies().size() - 1).getAsJsonObject("result");
        assertEquals("[" + first + ", " + second + "]", result.get("recent_seen_orders").getAsString());
    }

    @Test
    public void acceptWithADeliveryTimeWaitsForTheServerThenListsTheOrderAcceptedWithItsTimer() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        AcceptActivity accept = openAccept(main, id);
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("25");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        // The state changes on the click itself, before the server has answered.
        assertEquals(OrderState.WAITING_FOR_SERVER_CONFIRMATION, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());

        // The screen finishes after the server's answer. The server then holds status accepted and
        // the 25 minutes typed.
        waitFor(accept::isFinishing);
        JsonObject onServer = server.orders().get(0);
        assertEquals("accepted", onServer.get("status").getAsString());
        assertEquals(25, onServer.get("delivery_time").getAsInt());
        main.resume();
        assertEquals(stateText(OrderState.ACCEPTED), rowStatus(orderRow(main.get(), 0)));
        TextView timer = orderRow(main.get(), 0).findViewById(R.id.text_view_accepted_timer);
        // The row's countdown starts from the 25 minutes sent, so once shown it reads 24 and some
        // seconds.
        waitFor(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().startsWith("24:"));
    }

    @Test
    public void aDeliveryTimeThatIsEmptyNotDigitsZeroOrOver999ShowsTheMessageAndSendsNothing() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        AcceptActivity accept = openAccept(main, id);
        ResourceMng texts = ResourceMng.getInstance(context());
        String outOfBounds = texts.getString(R.string.screen_accept_delivery_time_out_of_bounds, "screen_accept_delivery_time_out_of_bounds");
        String onlyDigits = texts.getString(R.string.screen_accept_delivery_time_only_digits, "screen_accept_delivery_time_only_digits");
        // Each case pairs an input with the toast it must give. An empty field, 2O with a letter
        // O, 0 and 1000 must all be refused.
        String[][] cases = {{"", outOfBounds}, {"2O", onlyDigits}, {"0", outOfBounds}, {"1000", outOfBounds}};
        for (String[] c : cases) {
            // Cleared for each case, so getTextOfLatestToast cannot return the previous case's
            // message.
            ShadowToast.reset();
            ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText(c[0]);
            accept.findViewById(R.id.button_accept_confirm).performClick();
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            // A refused value leaves the cancel area clickable, so the screen stays usable.
            assertTrue(c[0], accept.findViewById(R.id.layout_cancel).isClickable());
        }
        // Gives any stray request a second to land before checking that both the local and the
        // server state are still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(OrderState.PENDING, LocalDatabaseManager.getInstance(context()).getOrderFromDb(id).getState());
        assertEquals("pending", server.orders().get(0).get("status").getAsString());
    }

    @Test
    public void aPostponedOrderShowsItsFulfilTimeAndIsAcceptedWithMinusOne() {
        // The accepted timer below expects 1:29 or 1:30 followed by seconds, so the 90 here counts
        // minutes.
        server.setTestOrdersPostponedBy(90);
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        AcceptActivity accept = openAccept(main, id);
        OrderDB order = LocalDatabaseManager.getInstance(context()).getOrderFromDb(id);
        // The delivery-later label shows the order's fulfil time, formatted with the order's own
        // timezone offset.
        assertEquals(Utils.GetTimeFormattedTZ(context(), order.getFulfillTime().getTime(), order.getTimezoneOffsetMin()),
                ((TextView) accept.findViewById(R.id.text_view_accept_delivery_later)).getText().toString());
        accept.findViewById(R.id.button_accept_confirm).performClick();

        waitFor(accept::isFinishing);
        assertEquals("accepted", server.orders().get(0).get("status").getAsString());
        // A postponed order is accepted without typing any minutes, and the server receives
        // delivery_time -1.
        assertEquals(-1, server.orders().get(0).get("delivery_time").getAsInt());
        main.resume();
        TextView timer = orderRow(main.get(), 0).findViewById(R.id.text_view_accepted_timer);
        // Allowing 1:29 or 1:30 covers a minute boundary passing before the timer is first drawn.
        waitFor(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().matches("1:(29|30):\\d\\d"));
    }

    @Test
    public void rejectIsListedAndCallCustomerDialsTheClientOrSaysThereIsNoSim() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        AcceptRejectActivity order = openOrder(main, id);
        order.reject_onClick(null);
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class, startedActivity(RejectActivity.class)).setup().get();

        // With CALL_PHONE granted, an absent SIM must give the invalid-SIM toast. A ready SIM must
        // start ACTION_CALL to the client's number from the server's order.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CALL_PHONE);
        TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        reject.reject_call_onClick(null);
        assertEquals(ResourceMng.getInstance(context()).getString(R.string.screen_reject_invalid_sim, "screen_reject_invalid_sim"),
                ShadowToast.getTextOfLatestToast());
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        reject.reject_call_onClick(null);
        Intent call = shadowOf(reject).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550123", call.getDataString());

        // Marking the order sends the rejection to the server. The screen finishes once it is
        // answered, and the row then shows the rejected state.
        reject.findViewById(R.id.button_reject_mark).performClick();
        waitFor(reject::isFinishing);
        assertEquals("rejected", server.orders().get(0).get("status").getAsString());
        main.resume();
        assertEquals(stateText(OrderState.REJECTED), rowStatus(orderRow(main.get(), 0)));
    }

    @Test
    public void aFailedAcceptOrRejectShowsThePoorConnectionDialogAndLeavesTheOrderPending() {
        ActivityController<MainActivity> main = logInAndOpenMain();
        int id = orderArrives(main.get());
        // Stopping the server makes the accept and reject calls fail. The orders it recorded can
        // still be read below, so it can be checked that nothing changed.
        server.stop();
        String message = ResourceMng.getInstance(context()).getString(R.string.screen_accept_delivery_connection_message, "screen_accept_delivery_connection_message");

        // Both screens are built straight from an intent carrying orderid, without going through
        // the order screen.
        AcceptActivity accept = Robolectric.buildActivity(AcceptActivity.class, new Intent(context(), AcceptActivity.class).putExtra("orderid", id)).setup().get();
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("20");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(message, dialogText(ShadowDialog.getLatestDialog()));

        // Clears the accept screen's dialog, so the wait below only succeeds on the reject
        // screen's own dialog.
        ShadowDialog.reset();
        RejectActivity reject = Robolectric.buildActivity(RejectActivity.class, new Intent(context(), RejectActivity.class).putExtra("orderid", id)).setup().get();
        reject.findViewById(R.id.button_reject_mark).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(message, dialogText(ShadowDialog.getLatestDialog()));
        assertEquals("pending", server.orders().get(0).get("status").getAsString());
    }

    // ---- helpers ----

    /** Starts the socket service the app asked for, as Android would, and waits until it is connected. */
    private void connectSocket() {
        socket = runStartedService(ServiceMessageSocket.class);
        // Needs both conditions: the server sees exactly one open socket, and the app's static
        // connected flag is set.
        waitFor(() -> server.openSockets() == 1 && ServiceMessageSocket.mSocketConnected);
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text_view_content)).getText().toString();
    }

    /**
     * Calls the server's orders API on the test thread and blocks until the first response. It
     * then counts the orders listed.
     */
    private int notRetrievedOnServer() {
        return ApiHandler.INSTANCE.getOrderService(context()).getOrders().blockingFirst().body().getEntries().size();
    }
}
