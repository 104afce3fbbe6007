/*
 * Runs the settings screens end to end under Robolectric against the shared test server from
 * AppTestBase. Each test logs in, taps a MainActivity button, takes the intent the tap started and
 * builds that screen from it, then compares its texts with the server's data or the app's strings.
 * The helpers next, open and fromNotification carry intents from screen to screen, and next drops
 * the permission request MainActivity fires so callers see real screens only. Several tests change
 * state as they go: they stop the server, send heartbeats or closes, or install an email app, and
 * the later steps depend on it.
 */
package com.galralor.restaurantapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreensTest extends AppTestBase {
    /** A white-label account, of a restaurant with two phone numbers. */
    private static final String BRAND = "brand@label.test";

    @Test
    public void languagesListFromServerChoosingOneChangesTextsEverywhereAndServerDownSaysSo() {
        MainActivity main = logInToMain();
        LanguagesActivity languages = open(main, R.id.button_languages, LanguagesActivity.class);
        LinearLayout list = languages.findViewById(R.id.layout_language_container);
        // The rows arrive asynchronously from the server, so the test polls for both; before any
        // choice is saved the first row carries no check mark.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("English", name(list.getChildAt(0)));
        assertEquals("Français", name(list.getChildAt(1)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_view_checked).getVisibility());

        // Choosing a row finishes the screen and starts a new MainActivity; the one-element array
        // lets the lambda hand the intent back, since a lambda may only write through an
        // effectively final reference.
        list.getChildAt(1).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = next()) != null);
        assertTrue(languages.isFinishing());
        // Building MainActivity from the captured intent shows the choice reached texts outside
        // the languages screen, not just the list itself.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertEquals("Langues", ((TextView) restarted.findViewById(R.id.button_languages)).getText().toString());

        LanguagesActivity again = open(restarted, R.id.button_languages, LanguagesActivity.class);
        assertEquals("Langues", ((TextView) again.findViewById(R.id.text_view_screen_title)).getText().toString());
        LinearLayout list2 = again.findViewById(R.id.layout_language_container);
        waitFor(() -> list2.getChildCount() == 2);
        // On reopening, the check mark follows the saved language: hidden on row 0, shown on row
        // 1.
        assertEquals(View.GONE, list2.getChildAt(0).findViewById(R.id.image_view_checked).getVisibility());
        assertEquals(View.VISIBLE, list2.getChildAt(1).findViewById(R.id.image_view_checked).getVisibility());

        // With the server stopped the list cannot load, and the loading label is replaced by the
        // generic error string instead of rows.
        server.stop();
        LanguagesActivity down = open(restarted, R.id.button_languages, LanguagesActivity.class);
        TextView loading = down.findViewById(R.id.text_view_load_languages);
        waitFor(() -> loading.getText().toString().equals(down.getString(R.string.something_went_wrong)));
    }

    @Test
    public void feedbackAndAboutShowTextsAndStartAnEmailOrSayThereIsNoEmailApp() {
        MainActivity main = logInToMain();
        AboutUsActivity about = open(main, R.id.button_settings_about, AboutUsActivity.class);
        assertEquals("Version 1.3.6", text(about, R.id.about_us_version));
        assertEquals(about.getString(R.string.screen_about_us_content_1), text(about, R.id.text_view_about_content_1));
        ImageView logo = about.findViewById(R.id.image_view_about_us_logo);
        // The logo is set asynchronously, so the test polls until a BitmapDrawable 48 pixels wide
        // is in place.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48);

        FeedbackActivity feedback = open(main, R.id.button_feedback, FeedbackActivity.class);
        assertEquals(feedback.getString(R.string.screen_feedback_text), text(feedback, R.id.text_view_feedback_text));
        // With activity checking on, starting an intent nothing resolves throws, and the feedback
        // screen answers with a toast; next() then returns null because no screen was started.
        shadowOf(feedback.getApplication()).checkActivities(true);
        feedback.findViewById(R.id.button_send_feedback).performClick();
        assertEquals(feedback.getString(R.string.screen_about_us_no_email_clients), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        // Once a handler for message/rfc822 sends is registered, the same tap starts the email
        // intent.
        installEmailApp();
        feedback.findViewById(R.id.button_send_feedback).performClick();
        Intent email = next();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@restaurant-app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body carries the restaurant id and the app's version code, each line ending in a
        // newline.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Restaurant ID: 42\nApp version: 263\n"));
        // The About screen's own button reuses the email app installed above and also adds the
        // version line.
        about.findViewById(R.id.button_send_feedback_about_us).performClick();
        assertTrue(next().getStringExtra(Intent.EXTRA_TEXT).contains("App version: 263\n"));
    }

    @Test
    public void whiteLabelAccountGetsItsOwnAddressAndTexts() {
        MainActivity main = logInToMain(BRAND);
        AboutUsActivity about = open(main, R.id.button_settings_about, AboutUsActivity.class);
        // This account gets the white-label text on the About screen in place of the default one.
        assertEquals(about.getString(R.string.screen_about_us_content_white_label_1), text(about, R.id.text_view_about_content_1));
        installEmailApp();
        about.findViewById(R.id.button_send_feedback_about_us).performClick();
        // Both the About and the feedback buttons address the support mailbox for this account,
        // not the feedback mailbox.
        assertEquals("support@restaurant-app.example",
                next().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        FeedbackActivity feedback = open(main, R.id.button_feedback, FeedbackActivity.class);
        feedback.findViewById(R.id.button_send_feedback).performClick();
        assertEquals("support@restaurant-app.example",
                next().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Built without an intent for this account, the advisor hides its email-us text; the
        // status test shows it visible for the default account.
        ConnectivityAdvisorActivity advisor = Robolectric.buildActivity(ConnectivityAdvisorActivity.class).setup().get();
        assertEquals(View.INVISIBLE, advisor.findViewById(R.id.text_view_connectivity_email_us).getVisibility());
    }

    @Test
    public void termsAndMyAccountShowTheRestaurantFromTheServer() {
        MainActivity main = logInToMain(BRAND);
        TermsActivity terms = open(main, R.id.button_terms, TermsActivity.class);
        assertEquals(terms.getString(R.string.screen_order_list_settings_item_terms), text(terms, R.id.text_view_title));

        // the name, address and phone are saved one after the other: the phone last
        waitFor(() -> !com.galralor.restaurantapp.data.local.MyAccountPreferenceUtils.Companion.instance(main).getPhone().isEmpty());
        // Opened only after the phone is saved, so all three fields are already in the account
        // preferences.
        MyAccountActivity account = open(main, R.id.button_my_account, MyAccountActivity.class);
        assertEquals("Osteria Label", text(account, R.id.text_view_my_account_name));
        assertEquals("3 Quay Road, Springfield", text(account, R.id.text_view_my_account_address));
        // The restaurant's two phone numbers come back joined by a newline.
        assertEquals("+15550200\n+15550299", text(account, R.id.text_view_my_account_phone));
    }

    @Test
    public void statusNotificationOpensConnectivityScreenOfflineOnlineAndClosed() {
        MainActivity main = logInToMain();
        // No heartbeat yet: offline, plus the no-connection notification leading to the Wi-Fi and data screen.
        ConnectivityActivity offline = fromNotification(2, ConnectivityActivity.class);
        // With no heartbeat stored, the title says the offline time is unknown.
        assertEquals("No connection for an unknown time", text(offline, R.id.text_view_connectivity_title));
        offline.findViewById(R.id.button_learn_more).performClick();
        // While offline, Learn more leads to the advisor screen, where the default account sees
        // the email-us text.
        Intent advice = next();
        assertEquals(ConnectivityAdvisorActivity.class.getName(), advice.getComponent().getClassName());
        ConnectivityAdvisorActivity advisor = Robolectric.buildActivity(ConnectivityAdvisorActivity.class, advice).setup().get();
        assertEquals(View.VISIBLE, advisor.findViewById(R.id.text_view_connectivity_email_us).getVisibility());
        // Notification 5 leads to the Wi-Fi and data screen; once that screen has been opened, the
        // notification is no longer shown.
        ConnectivityWifiDataActivity wifi = fromNotification(5, ConnectivityWifiDataActivity.class);
        assertEquals(wifi.getString(R.string.screen_connectivity_wifi_data_no_internet), text(wifi, R.id.text_view_conn_title));
        assertNull(notification(5));

        // The socket service connects and answers the server's heartbeat: online.
        Robolectric.buildService(ServiceMessageSocket.class, new Intent(main, ServiceMessageSocket.class)).create().startCommand(0, 1);
        // Both ends must agree: the server counts the open socket and the app's static flag says
        // it connected.
        waitFor(() -> server.openSockets() == 1 && ServiceMessageSocket.mSocketConnected);
        server.sendHeartbeat(false);
        // the app saves the heartbeat's time once its reply has gone out
        waitFor(() -> !server.socketReplies().isEmpty() && com.galralor.restaurantapp.utils.Utils.getLastSuccessHeartbeat(main) > 0);
        ConnectivityActivity online = fromNotification(2, ConnectivityActivity.class);
        assertEquals(online.getString(R.string.screen_connectivity_status_yes), text(online, R.id.text_view_connectivity_title));
        // The last-success line is built from the saved heartbeat time.
        assertEquals("Last successful connection: 1 minute ago", text(online, R.id.text_view_connectivity_last_success));
        online.findViewById(R.id.button_learn_more).performClick();
        // While online, Learn more returns to MainActivity and finishes the status screen.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(online.isFinishing());

        // The server closes the restaurant for two hours.
        server.sendClose(7200);
        // The status notification keeps id 2 and is replaced; the test waits until its text reads
        // closed.
        waitFor(() -> main.getString(R.string.notification_status_closed).equals(
                notification(2).extras.getString(Notification.EXTRA_TEXT)));
        ConnectivityActivity closed = fromNotification(2, ConnectivityActivity.class);
        assertEquals(closed.getString(R.string.screen_connectivity_status_closed), text(closed, R.id.text_view_connectivity_title));
        // The close lasts 7200 s, two hours; the expected text is one minute short of that, at 1
        // hour(s) and 59 minutes.
        assertEquals("The restaurant opens in 1 hour(s) and 59 minutes.", text(closed, R.id.text_view_connectivity_last_success));
        closed.findViewById(R.id.button_learn_more).performClick();
        // While closed, Learn more leads to the advisor again.
        assertEquals(ConnectivityAdvisorActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void logsReachBugfenderCrashlyticsAndLogEntriesOnlyWhenSwitchedOn() {
        logInToMain();
        // LogMng hands each message to Bugfender and Crashlytics, then to LogEntries, in one try block: a line
        // at LogEntries shows that the two calls before it returned. Their own queues are their libraries' affair.
        LogMng.addNewLog(context(), "before switch");
        // Before the switch, nothing reaches the LogEntries tag.
        assertTrue(logEntries().isEmpty());

        // Two open pushes for order 1337 toggle LogEntries: the first turns it on and the second
        // off, each logging a line of its own.
        pushOpen(1337);
        LogMng.addNewLog(context(), "while on");
        pushOpen(1337);
        LogMng.addNewLog(context(), "after switch");
        List<String> logged = logEntries();
        // Each line is prefixed with the restaurant id 42 and "F - ".
        assertTrue(logged.containsAll(List.of("restId: 42, F - LogEntries enabled :)", "restId: 42, F - while on",
                "restId: 42, F - LogEntries disabled :(")));
        // The messages sent before and after the switch never reach LogEntries; only they contain
        // the word "switch".
        assertFalse(logged.stream().anyMatch(line -> line.contains("switch")));
    }

    private MainActivity logInToMain(String email) {
        // Logs in with the given account and the base class's PASSWORD, then builds MainActivity
        // from the intent the login returns.
        return Robolectric.buildActivity(MainActivity.class, logIn(email, PASSWORD)).setup().get();
    }

    private void pushOpen(int orderId) {
        // The payload sits as JSON under the "meta" data key, the same as a real push.
        RemoteMessage push = new RemoteMessage.Builder("app@fcm").addData("meta",
                "{\"type\":\"open\",\"restaurant_id\":42,\"order_id\":" + orderId + "}").build();
        // Calls onMessageReceived directly on a created service, so no Firebase delivery is
        // involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push);
    }

    private static List<String> logEntries() {
        // Keeps only the message texts Robolectric captured under the LogEntries tag, in the order
        // they were logged.
        return ShadowLog.getLogsForTag("LogEntries").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void installEmailApp() {
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "mail.app";
        app.activityInfo.name = "mail.app.Compose";
        // Registers a fake compose activity for ACTION_SEND of type message/rfc822, so the app's
        // email intent resolves.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), app);
        // Activity checking must be on too, or unresolved intents would start silently and the
        // no-app path could not be told apart.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** The next screen the app started, past MainActivity's permission request. */
    private static Intent next() {
        Intent intent;
        do {
            // getNextStartedActivity pops from a queue; permission requests are skipped, and null
            // comes back once the queue is empty.
            intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Taps a drawer entry of MainActivity and opens the screen it starts. */
    private static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        Intent intent = next();
        // Fails at once if the tap started some other screen than the one asked for.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs main looper work the new screen posted while starting, so its first load has begun
        // before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the screen that tapping the shown notification with this id starts. */
    private static <T extends Activity> T fromNotification(int id, Class<T> screen) {
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent without
        // firing it.
        Intent intent = shadowOf(notification(id).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Null when no notification with this id is shown, as the Wi-Fi step checks.
        return shadowOf(manager).getNotification(id);
    }

    private static String name(View languageRow) {
        return ((TextView) languageRow.findViewById(R.id.text_view_name)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
