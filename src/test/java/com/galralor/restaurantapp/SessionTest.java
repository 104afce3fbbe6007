/*
 * Runs the session from login to logout against the server object: saved login data, the socket
 * connection and heartbeat replies, refused logins, password reset, and each path that ends in
 * logout. The test starts socket services itself from the intent the app requested, records them
 * in services and destroys them after each test, so the static connected flag is false again
 * before the next test. online() chains the app-id wait, the service start and the wait for the
 * ready notification. assertLoggedOut checks the login screen, the cleared token, the status text
 * and the socket stop request together.
 */
package com.galralor.restaurantapp;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralor.restaurantapp.data.local.AppDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.data.local.MyAccountPreferenceUtils;
import com.galralor.restaurantapp.printing.ApiClient;
import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manufacturer;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.galralor.restaurantapp.utils.NotificationUtils;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, stay connected, log out and reset the password against the stand-in server. */
public class SessionTest extends AppTestBase {
    /**
     * Controllers for every socket service this test built; a test that destroys one itself must
     * remove it first so it is not destroyed twice.
     */
    private final List<ServiceController<ServiceMessageSocket>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<ServiceMessageSocket> service : services) {
            service.destroy();
        }
        // mSocketConnected is static, so it must fall back to false here; otherwise a later test
        // waiting on it could pass on a leftover connection.
        waitFor(() -> !ServiceMessageSocket.mSocketConnected);
    }

    @Test
    public void logInSavesTheSessionAndTheSocketServiceGoesOnline() {
        MainActivity main = logInToMain();
        LoginPreferenceUtils prefs = LoginPreferenceUtils.Companion.instance(main);
        assertEquals(42, Utils.getRestaurantId(main));
        assertEquals(7, prefs.getUserId());
        assertEquals(EMAIL, prefs.getEmail());
        // The logo is expected at the server address with "/api/" replaced by "/logo.png", stored
        // under the user id as a string.
        assertEquals(server.url().replace("/api/", "/logo.png"), prefs.getLogoUrl("7"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_logo).getVisibility());
        ImageView logo = main.findViewById(R.id.image_view_logo);
        // The logo loads asynchronously, so the wait polls until a bitmap is set and its pixel at
        // (24, 8) equals the expected value.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(24, 8) == 0xFFC0392B);

        online(main);
        // The server holds exactly one installation, keyed by the app id the app saved.
        assertEquals(server.installations().keySet(), java.util.Set.of(Utils.getAppId(main)));
        server.sendHeartbeat(false);
        waitFor(() -> !server.socketReplies().isEmpty());
        // A heartbeat sent with false is answered with an empty result object; the one sent with
        // true must carry battery level and app version.
        assertEquals(0, lastReply().size());
        server.sendHeartbeat(true);
        waitFor(() -> lastReply().has("battery_level"));
        assertEquals(80, lastReply().get("battery_level").getAsInt());
        assertEquals("1.3.6", lastReply().get("app_version").getAsString());

        // the name, address and phone are saved one after the other: the phone last
        waitFor(() -> !MyAccountPreferenceUtils.Companion.instance(main).getPhone().isEmpty());
        main.findViewById(R.id.button_my_account).performClick();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Trattoria Loopback", text(account, R.id.text_view_my_account_name));
        assertEquals("1 Harbour Street, Springfield", text(account, R.id.text_view_my_account_address));
        // Only the start of the phone number is compared.
        assertTrue(text(account, R.id.text_view_my_account_phone).startsWith("+15550100"));
    }

    @Test
    public void refusedLoginsShowTheirMessage() {
        String wrong = context().getString(R.string.screen_login_error_invalid_email_pass);
        // A wrong password and an empty one both get the same invalid message; an email that the
        // server treats as inactive gets the separate inactive message.
        assertEquals(wrong, refusal(EMAIL, "pasta124"));
        assertEquals(wrong, refusal(EMAIL, ""));
        assertEquals(context().getString(R.string.screen_login_error_inactive_email), refusal("former@trattoria.test", PASSWORD));
    }

    @Test
    public void forgotPasswordReachesTheServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_view_forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_box_forgot_password_email)).setText(" " + EMAIL + " ");
        dialog.findViewById(R.id.button_try_again).performClick();
        waitFor(() -> EMAIL.equals(server.lastPasswordResetEmail()));
        waitFor(() -> login.getString(R.string.screen_login_forgot_password_sent).equals(text(ShadowDialog.getLatestDialog(), R.id.text_view_content)));
    }

    @Test
    public void logOutFromTheDrawerEndsTheTokenAndStopsTheSocket() {
        MainActivity main = logInToMain();
        online(main);
        String token = Utils.getLoginToken(main);
        main.findViewById(R.id.button_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_try_again).performClick();
        assertLoggedOut(main);
        // The token is read before the tap because logout clears it; the server must then list it
        // as ended and hold no open sockets.
        waitFor(() -> server.endedTokens().contains(token) && server.openSockets() == 0);
    }

    @Test
    public void theServersLogoutMessageLogsOut() {
        MainActivity main = logInToMain();
        online(main);
        server.sendLogout();
        assertLoggedOut(main);
    }

    @Test
    public void aTokenTheServerRefusesLogsOut() throws Exception {
        MainActivity main = logInToMain();
        waitFor(() -> Utils.getAppId(main) != -1);
        server.stop();  // a fresh server knows no token
        // A server started again on the same port knows no session, so the saved token is refused
        // once the socket service starts.
        server = StandInServer.start(URI.create(server.url()).getPort());
        startSocketService();
        assertLoggedOut(main);
    }

    @Test
    public void theSocketConnectsAgainOnALaterTickAfterTheServerRestarts() throws Exception {
        MainActivity main = logInToMain();
        online(main);
        server.restart();
        waitFor(() -> !ServiceMessageSocket.mSocketConnected);
        // The service's own timer ticks once a minute; the alarm only restarts a service that is gone.
        // The service sets its connected flag before it redraws the status notification.
        waitFor(() -> server.openSockets() == 1 && ServiceMessageSocket.mSocketConnected
                && main.getString(R.string.notification_status_ready).equals(statusText()), 75000);
    }

    @Test
    public void aSocketStartedBeforeTheAppIdIsKnownConnectsOnALaterTickAndSeesALostConnection() {
        MainActivity main = logInToMain();
        waitFor(() -> Utils.getAppId(main) != -1);
        // With the app id reset to -1, the started service has to fetch it, and the delayed answer
        // makes its first connect attempt fail.
        Utils.setAppId(main, -1);
        server.setInstallationDelay(3000); // the service's fetch of it answers after its first try to connect
        startSocketService();
        // The 75000 timeout outlasts the one-minute tick, so the connect on a later tick falls
        // inside the wait.
        waitFor(() -> server.openSockets() == 1 && ServiceMessageSocket.mSocketConnected, 75000);
        // The server closes the connection from its side, and the service must notice and clear
        // its flag.
        server.dropSockets();
        waitFor(() -> !ServiceMessageSocket.mSocketConnected);
    }

    @Test
    public void anOutdatedAppIsLoggedOutWhenThePrinterScreenReadsItsPrinters() {
        MainActivity main = logInToMain();
        online(main);
        // A minimum version above the app's makes the printer screen's read log out and mark the
        // app as an old version.
        server.setMinAppVersion("99.0");
        main.findViewById(R.id.button_print).performClick();
        Robolectric.buildActivity(PrinterActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertLoggedOut(main);
        assertTrue(AppDataPreferenceUtils.Companion.instance(main).isOldVersion());
    }

    @Test
    public void theUpdatePrinterMessageReReadsThePrintersWithNoScreenShowing() {
        MainActivity main = logInToMain();
        online(main);
        assertTrue(ApiClient.uploadPrintersToServer(new ArrayList<>(Collections.singletonList(
                new Printer(Manufacturer.EPSON, Connectivity.TCP, "127.0.0.1", "TM-T20"))), main));
        // One printer is uploaded and then the local flag is cleared, so only the re-read
        // triggered by the update-printer message can set it again.
        MyAccountPreferenceUtils.Companion.instance(main).saveHasPrintersOnServer(false);
        BaseActivity.mCurrentActivity = null; // as in a process that the boot receiver or an alarm started
        server.sendUpdatePrinter();
        waitFor(() -> MyAccountPreferenceUtils.Companion.instance(main).hasPrintersOnServer());
    }

    @Test
    public void theCloseMessageShowsTheOpeningTimeAndStopsTheSocketUntilThen() {
        MainActivity main = logInToMain();
        ServiceController<ServiceMessageSocket> socket = online(main);
        server.sendClose(1800);
        // A close of 1800 seconds makes the service stop itself.
        waitFor(() -> shadowOf(socket.get()).isStoppedBySelf());
        assertEquals(main.getString(R.string.notification_status_closed), statusText());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The next alarm must fall 1800 s ahead, within 10 s to allow for time spent since the
        // message.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 1800 * 1000) < 10000);

        Intent tap = shadowOf(statusNotification().contentIntent).getSavedIntent();
        ConnectivityActivity status = Robolectric.buildActivity(ConnectivityActivity.class, tap).setup().get();
        // 29 minutes rather than 30 is expected: by the time the screen reads it, just under 1800
        // s remain, and the remaining time is shown in whole minutes rounded down.
        assertEquals(main.getString(R.string.screen_connectivity_details_closed).replace("{{opens_in}}", "29 " + main.getString(R.string.units_minutes)),
                text(status, R.id.text_view_connectivity_last_success));
        // The controller is removed so that stopServices does not destroy it a second time.
        services.remove(socket);
        socket.destroy();  // as Android does once the service stopped itself
        waitFor(() -> server.openSockets() == 0);
    }

    // ---- helpers ----

    /** Fetches the installation, starts the socket service as Android would and waits until the app says it is online. */
    private ServiceController<ServiceMessageSocket> online(MainActivity main) {
        waitFor(() -> Utils.getAppId(main) != -1);
        ServiceController<ServiceMessageSocket> service = startSocketService();
        // Both one open socket on the server and the ready status text are required before the
        // service counts as online.
        waitFor(() -> server.openSockets() == 1 && main.getString(R.string.notification_status_ready).equals(statusText()));
        return service;
    }

    /** Starts the socket service the app asked for, as Android would (stops asked for before it are dropped). */
    private ServiceController<ServiceMessageSocket> startSocketService() {
        Intent intent = startedService(ServiceMessageSocket.class);
        // The empty loop drains stop requests recorded before this start, so assertLoggedOut sees
        // only the stops that come later.
        while (shadowOf((Application) context()).getNextStoppedService() != null) { }
        // startCommand passes flags 0 and start id 1, as Android would on a first start.
        ServiceController<ServiceMessageSocket> service = Robolectric.buildService(ServiceMessageSocket.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** The login screen shows again, the token is gone and the socket service was stopped. */
    private void assertLoggedOut(MainActivity main) {
        // The main screen must finish first; the intent it started must then name LoginActivity,
        // which is built to check that it stays open.
        waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertEquals("", Utils.getLoginToken(main));
        assertEquals(main.getString(R.string.notification_status_logout), statusText());
        boolean stopped = false;
        // Every stop request is read; only one for the socket service sets stopped, and stops of
        // other services are ignored.
        for (Intent i; (i = shadowOf((Application) context()).getNextStoppedService()) != null; ) {
            stopped |= i.getComponent().getClassName().equals(ServiceMessageSocket.class.getName());
        }
        assertTrue(stopped);
    }

    /** Types the credentials, taps Log in and returns the message the screen shows. */
    private String refusal(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // Each call builds its own login screen, so the wait accepts only a CustomDialogClass
        // owned by this one and never reads a dialog left by an earlier call.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogClass && ((CustomDialogClass) ShadowDialog.getLatestDialog()).mActivity == login);
        return text(ShadowDialog.getLatestDialog(), R.id.text_view_content);
    }

    private JsonObject lastReply() {
        List<JsonObject> replies = server.socketReplies();
        // Callers wait for a reply first, since an empty list would throw here.
        return replies.get(replies.size() - 1).getAsJsonObject("result");
    }

    private static String text(Object screen, int id) {
        // Accepts a Dialog or an Activity; any other object makes the cast throw.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static Notification statusNotification() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationUtils.GENERAL_ID);
    }

    /** The text of the app's status notification. */
    private static String statusText() {
        Notification n = statusNotification();
        // Returns null when no status notification is posted; a notification without text yields
        // the string "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
