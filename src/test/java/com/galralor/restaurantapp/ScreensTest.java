/*
 * Walks through every reachable screen in the order a user meets it: the launcher's login screen,
 * the main screen after login, each drawer entry, a test order with its accept and reject screens,
 * and the two connectivity screens. open() builds the Activity that each started intent names,
 * drains the main looper and passes the views to shows(). shows() waits until each view is visible
 * and has text, a hint, an image or a background. Each next screen is taken from the intent that
 * the previous screen's shadow recorded, so every click must start exactly the screen the test
 * expects.
 */
package com.galralor.restaurantapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every screen opens as the app opens it, as a new user would meet it, and shows its texts, pictures and buttons. */
public class ScreensTest extends AppTestBase {
    @Test
    public void everyScreenOpensFromWhereTheAppOpensItAndShowsItsTextsAndButtons() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        open(launcher, R.id.text_view_login_title, R.id.button_login, R.id.text_view_forgot_password);

        MainActivity main = logInToMain();
        startedService(ServiceMessageSocket.class);
        // The socket service is required on its own; the other three services are then found by
        // class name among all start requests, and the list goes into the failure message.
        List<String> services = startedServices().stream().map(s -> s.getComponent().getClassName()).collect(Collectors.toList());
        assertTrue(services.toString(), services.containsAll(Arrays.asList(ServiceRinger.class.getName(),
                ServiceConfirmWaitingOrders.class.getName(), ServiceCheckOrdersTimeout.class.getName())));

        // The drawer's slide runs frame by frame as it is drawn, so it is opened at once here (StartTest opens it too).
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer), false);
        // drawerScreens and screenTexts are parallel arrays: screenTexts[i] lists the views
        // expected on the screen that drawerScreens[i] opens. Index 0, for example, is my account,
        // which expects its title and name. Entries must be added or removed in both arrays
        // together.
        int[] drawerScreens = {R.id.button_my_account, R.id.button_print, R.id.button_languages, R.id.button_feedback,
                R.id.button_terms, R.id.button_settings_about};
        // These drawer items are only checked as shown and are never clicked.
        shows(main, R.id.text_view_my_orders, R.id.button_test, R.id.button_settings_clear_orders, R.id.button_logout);
        int[][] screenTexts = {{R.id.text_view_my_account_title, R.id.text_view_my_account_name},
                {R.id.text_view_screen_title, R.id.button_next}, {R.id.text_view_screen_title},
                {R.id.text_view_about_us_title, R.id.button_send_feedback}, {R.id.text_view_title},
                {R.id.text_view_about_us_title, R.id.button_send_feedback_about_us}};
        for (int i = 0; i < drawerScreens.length; i++) {
            shows(main, drawerScreens[i]);
            main.findViewById(drawerScreens[i]).performClick();
            // The intent the click requested is taken from the main screen's shadow; open() fails
            // with "no screen started" if the click started nothing.
            open(shadowOf(main).getNextStartedActivity(), screenTexts[i]);
        }

        main.findViewById(R.id.layout_test_button).performClick();
        // The recycler lays out its first row only after the test order arrives, so the wait
        // precedes the tap on child 0.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.recycler_view_main)).getChildCount() > 0);
        ((RecyclerView) main.findViewById(R.id.recycler_view_main)).getChildAt(0).performClick();
        Activity order = open(shadowOf(main).getNextStartedActivity(),
                R.id.text_view_order_title, R.id.text_view_order_details, R.id.button_order_accept, R.id.button_order_reject);
        order.findViewById(R.id.button_order_accept).performClick();
        open(shadowOf(order).getNextStartedActivity(), R.id.text_view_screen_title, R.id.edit_text_delivery_time, R.id.button_accept_confirm);
        // Both buttons are tapped on the same order screen. The accept screen's intent must be
        // taken from the queue before the reject tap, or the next read would return the accept
        // intent again.
        order.findViewById(R.id.button_order_reject).performClick();
        open(shadowOf(order).getNextStartedActivity(), R.id.text_view_title, R.id.text_view_call, R.id.button_reject_mark);

        // The status and no-internet notifications open these with plain intents (Utils, NotificationUtils).
        Activity connectivity = open(new Intent(main, ConnectivityActivity.class),
                R.id.text_view_about_us_title, R.id.text_view_connectivity_title, R.id.image_view_connectivity, R.id.button_learn_more);
        connectivity.findViewById(R.id.button_learn_more).performClick();
        open(shadowOf(connectivity).getNextStartedActivity(), R.id.text_view_connectivity_advisor_title, R.id.text_view_wifi);
        open(new Intent(main, ConnectivityWifiDataActivity.class),
                R.id.text_view_title, R.id.text_view_conn_title, R.id.image_view_conn_wifi, R.id.image_view_conn_data);
    }

    /** Starts the screen the intent names, as Android would, and checks that it shows the given views. */
    private static Activity open(Intent intent, int... shown) throws Exception {
        assertNotNull("no screen started", intent);
        // The class is loaded from the intent's component name so that any screen can be opened.
        // asSubclass fails at once if that class is not an Activity, and setup() runs the
        // lifecycle up to resume with the intent attached.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Idling the main looper runs work posted during setup before any view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        shows(screen, shown);
        return screen;
    }

    /** Each view is shown (some screens show theirs once the server has answered): a text view with a text (an input with its hint), a picture with an image. */
    private static void shows(Activity screen, int... ids) {
        for (int id : ids) {
            View view = screen.findViewById(id);
            // Failure messages name the screen class and the view's resource entry, such as
            // "MainActivity button_logout".
            String name = screen.getClass().getSimpleName() + " " + screen.getResources().getResourceEntryName(id);
            try {
                waitFor(view::isShown);
            } catch (AssertionError e) {
                // The failure from waitFor is replaced by one that names the view; its own message
                // is dropped.
                throw new AssertionError(name + " not shown");
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // An input is a TextView too, so an empty one passes when it carries a hint.
                assertTrue(name + " has no text", text.getText().length() > 0 || text.getHint() != null);
            } else if (view instanceof ImageView) {
                assertTrue(name + " has no picture", ((ImageView) view).getDrawable() != null || view.getBackground() != null);
            }
        }
    }
}
