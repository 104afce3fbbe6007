package com.galralor.restaurantapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galralor.restaurantapp.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server on the port the build points the app at, and logs in as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "owner@trattoria.test";
    protected static final String PASSWORD = "pasta123";
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, on the fixed port the app is built to call; stopServer
        // frees the port for the next test.
        server = StandInServer.start(18480);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** ResourceMng is a process-wide singleton holding the chosen language: each test starts from a fresh one. */
    @After
    public void forgetLanguage() {
        ReflectionHelpers.setStaticField(ResourceMng.class, "mInstance", null);
    }

    /** Idles the main looper until the condition holds (network calls run on their own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    /** waitFor with a longer bound, for what takes the app's own fixed times (searches, the socket's one-minute tick). */
    protected static void waitFor(BooleanSupplier condition, long millis) {
        // The bound runs on the wall clock, not on the looper's clock, which idleFor below moves
        // ahead by 50 ms each round.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what the app posted to the main thread and lets its delayed tasks and
            // timers come due. The short real sleep gives the app's own threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Types the credentials on LoginActivity and taps Log in; returns the activity it then starts. */
    protected Intent logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // An array holds the result because a lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // The wait also ends when the login screen finishes without starting anything; the result
        // is then null.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || login.isFinishing());
        return next[0];
    }

    /** Logs in with the seeded account and opens MainActivity as the login screen does. */
    protected MainActivity logInToMain() {
        return logInAndOpenMain().get();
    }

    /** logInToMain, keeping MainActivity's controller to pause and resume it as other screens cover it. */
    protected ActivityController<MainActivity> logInAndOpenMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, logIn(EMAIL, PASSWORD)).setup();
        // Runs what MainActivity posted during setup before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- started screens and services ----

    /** The next screen of that class the app started, past the others (such as MainActivity's permission request). */
    protected static Intent startedActivity(Class<? extends Activity> activity) {
        // Each call consumes the next started intent, so intents of other classes met on the way
        // are dropped. The result is null when none matches.
        Intent intent;
        do {
            intent = shadowOf((Application) context()).getNextStartedActivity();
        } while (intent != null && !(intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())));
        return intent;
    }

    /**
     * Looks at a list of Robolectric's that the app's own threads add to meanwhile (started services, sounds played):
     * those lists are not safe to read then, so a look that meets another thread's write is repeated.
     */
    protected static <T> T readWhileWritten(Supplier<T> look) {
        // Up to 100 tries; the hundredth ConcurrentModificationException is rethrown.
        for (int attempt = 1; ; attempt++) {
            try {
                return look.get();
            } catch (ConcurrentModificationException e) {
                if (attempt == 100) throw e;
            }
        }
    }

    /** The services the app asked to start since the list was last cleared. */
    protected static List<Intent> startedServices() {
        return readWhileWritten(() -> shadowOf((Application) context()).getAllStartedServices());
    }

    /** Waits until the app has asked to start the service (since the list was last cleared); returns its latest request. */
    protected static Intent startedService(Class<? extends Service> service) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // The whole list is scanned, so the last matching request wins.
            for (Intent intent : startedServices()) {
                if (intent.getComponent().getClassName().equals(service.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the service the app asked to start, as Android would. */
    protected static <T extends Service> ServiceController<T> runStartedService(Class<T> service) {
        // Start flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(service, startedService(service)).create().startCommand(0, 1);
    }

    // ---- the order list of MainActivity and the screens of an order ----

    /** Taps Test in the drawer and waits until the list shows one more order; returns its id. */
    protected static int orderArrives(MainActivity main) {
        // The new order is appended to the index, so its position is the count before it, and
        // getIndexAt(before) gives its id.
        int before = LocalDatabaseManager.getInstance(context()).getIndexCount();
        main.button_test_onClick(null);
        // The count alone is not enough: the new row must also be laid out before callers read it.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.recycler_view_main)).getAdapter().getItemCount() == before + 1
                && orderRow(main, before) != null);
        return LocalDatabaseManager.getInstance(context()).getIndexAt(before);
    }

    /** Taps the order's row (the newest, at the top) and opens the order screen it starts, as Android would. */
    protected static AcceptRejectActivity openOrder(ActivityController<MainActivity> main, int id) {
        // The newest order has the highest position, which the list shows at the top.
        orderRow(main.get(), LocalDatabaseManager.getInstance(context()).getIndexCount() - 1).performClick();
        Intent open = startedActivity(AcceptRejectActivity.class);
        assertEquals(id, open.getIntExtra("orderid", -1));
        // The order screen now covers MainActivity; callers resume it when they come back to the
        // list.
        main.pause();
        return Robolectric.buildActivity(AcceptRejectActivity.class, open).setup().get();
    }

    /** Opens the order and taps Accept on it; returns the delivery time screen. */
    protected static AcceptActivity openAccept(ActivityController<MainActivity> main, int id) {
        AcceptRejectActivity order = openOrder(main, id);
        order.accept_onClick(null);
        return Robolectric.buildActivity(AcceptActivity.class, startedActivity(AcceptActivity.class)).setup().get();
    }

    /** The row the order list shows at that position, once laid out (null while it is not). */
    protected static View orderRow(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view_main);
        // Lets the list lay out its rows before one is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The state an order row shows. */
    protected static String rowStatus(View row) {
        return ((TextView) row.findViewById(R.id.text_view_status)).getText().toString();
    }

    /** The text the app shows for an order state. */
    protected static String stateText(OrderState state) {
        return Utils.orderStateToReadableStr(context(), state);
    }
}
