/*
 * Feeds JSON commands to the app's Firebase messaging service, then checks the preferences and
 * socket-service starts that each command leaves behind. Each message goes into a freshly built
 * service, inside a RemoteMessage whose "meta" data field holds the command. State carries from
 * one push to the next only through the preference stores that the assertions read back. The
 * broadcast test covers boot and a connectivity change while the socket is not connected.
 */
package com.galralor.restaurantapp;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galralor.restaurantapp.data.local.AppDataPreferenceUtils;
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils;
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.galralor.restaurantapp.utils.Utils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: push messages as Firebase delivers them, and the receivers that bring the socket service back. */
public class PushTest extends AppTestBase {

    @Test
    public void openReopensTheRestaurantAndStartsTheSocketServiceButOrder1337TogglesLogEntries() {
        logInToMain();
        waitForSocketServiceStart();
        Utils.saveClosingHoursTTO(context(), 3600000); // closed for an hour, as the socket's close message leaves it

        push("{\"type\":\"open\",\"restaurant_id\":42,\"order_id\":1337}");
        assertTrue(AppDataPreferenceUtils.Companion.instance(context()).getLogEntriesLogging());
        // The same push is sent twice, so the flag turning on and then off shows a toggle rather
        // than a plain set. The time to open staying positive shows that neither push reopened.
        push("{\"type\":\"open\",\"restaurant_id\":42,\"order_id\":1337}");
        assertFalse(AppDataPreferenceUtils.Companion.instance(context()).getLogEntriesLogging());
        assertTrue(Utils.getTimeToOpen(context()) > 0);

        push("{\"type\":\"open\",\"restaurant_id\":42}");
        assertTrue(Utils.getTimeToOpen(context()) <= 0);
        waitForSocketServiceStart();
    }

    @Test
    public void emailChangedSavesTheNewEmailOnlyWhileLoggedIn() {
        // No one is logged in yet, so the saved email must stay empty; the command is dropped
        // rather than stored for later.
        push("{\"type\":\"email_changed\",\"new_email\":\"early@trattoria.test\"}");
        assertEquals("", LoginPreferenceUtils.Companion.instance(context()).getEmail());

        logIn(EMAIL, PASSWORD);
        push("{\"type\":\"email_changed\",\"user_id\":7,\"new_email\":\"chef@trattoria.test\"}");
        assertEquals("chef@trattoria.test", LoginPreferenceUtils.Companion.instance(context()).getEmail());
    }

    @Test
    public void aNewPushTokenIsSentWithTheAppInstallation() {
        logIn(EMAIL, PASSWORD);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
        // The new token must reach the server as the push_token of an installation, and the app
        // must then hold an app id other than -1.
        waitFor(() -> server.installations().values().stream()
                .anyMatch(i -> i.has("push_token") && i.get("push_token").getAsString().equals("push-token-1")));
        waitFor(() -> Utils.getAppId(context()) != -1);
    }

    @Test
    public void bootAndANetworkChangeWhileTheSocketIsDownStartTheSocketService() {
        logIn(EMAIL, PASSWORD);
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForSocketServiceStart();
        // Boot leads to exactly one installation on the server.
        assertEquals(1, server.installations().size());

        assertFalse(ServiceMessageSocket.mSocketConnected);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForSocketServiceStart();
    }

    /** Hands a message to the app's messaging service as Firebase does. */
    private static void push(String meta) {
        RemoteMessage message = new RemoteMessage.Builder("restaurant@fcm.googleapis.com").addData("meta", meta).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    /** Waits until the socket service was asked to start since the last call. */
    private static void waitForSocketServiceStart() {
        startedService(ServiceMessageSocket.class);
        // Clearing makes each call need a fresh start request; otherwise a start recorded earlier
        // would satisfy the next wait at once.
        shadowOf((Application) context()).clearStartedServices();
    }
}
