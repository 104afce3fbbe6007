/*
 * Exercises printer setup in PrinterActivity, and order printing through PrintService. The
 * printers are a printer simulated on a local port, Robolectric's Bluetooth and USB shadows, and a
 * USB connection shadow that accepts only part of each write. Setup tests choose a gate (network,
 * Bluetooth or USB), search, select and test-print, then check what the server saved. Printing
 * tests first save a printer on the server and accept an order, then run PrintService from the
 * intent the app asked to start. Results are read from the bytes the printer received and from the
 * server's print history.
 */
package com.galralor.restaurantapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.widget.EditText;

import com.galralor.restaurantapp.data.api.OrderApiHandler;
import com.galralor.restaurantapp.printing.ApiClient;
import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manufacturer;
import com.galralor.restaurantapp.printing.PrintService;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.PrinterView;
import com.galralor.restaurantapp.utils.Utils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import stub.printer.PrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrintingTest extends AppTestBase {
    /**
     * The key under which this test reads the printers the server saved for the logged-in account.
     */
    private static final int RESTAURANT = 42;
    /** The bound of waitFor for the searches, which take the app's fixed discovery time (10 s and more), and for printing. */
    private static final long LONG_WAIT_MILLIS = 30000;

    @Test
    public void networkSetupFindsEachMakerTestPrintsSavesListsAndRemoves() throws Exception {
        // A simulated network printer of model TM-T20. Below, it is found twice at the same
        // address.
        PrinterStandIn printer = PrinterStandIn.start("TM-T20");
        try {
            MainActivity main = logInToMain();
            // With Wi-Fi off, choosing the network gate only gives the toast. The pause and resume
            // that follow let the screen see Wi-Fi on again before the second try.
            context().getSystemService(WifiManager.class).setWifiEnabled(false);
            ActivityController<PrinterActivity> setup = openPrinterScreen(main);
            PrinterActivity screen = setup.get();
            screen.findViewById(R.id.button_next).performClick();
            // Next moves on to the gate choice, and the click goes to the gate's area rather than
            // to the icon.
            gate(screen, R.id.image_view_network).performClick();
            assertEquals(screen.mResMng.getString(R.string.screen_printer_wifi_not_enabled, "screen_printer_wifi_not_enabled"),
                    ShadowToast.getTextOfLatestToast());

            context().getSystemService(WifiManager.class).setWifiEnabled(true);
            setup.pause().resume();
            gate(screen, R.id.image_view_network).performClick();
            screen.findViewById(R.id.button_next).performClick();
            waitFor(() -> screen.mPrinterStep == PrinterActivity.Printer_Step.SELECT_PRINTER, LONG_WAIT_MILLIS);
            LinearLayout rows = screen.findViewById(R.id.layout_printer_list);
            assertEquals(2, rows.getChildCount());
            for (int i = 0; i < 2; i++) {
                PrinterView row = (PrinterView) rows.getChildAt(i);
                assertEquals("127.0.0.1", row.GetPrinterItem().address);
                // A row is selected before its test print.
                row.findViewById(R.id.text_view_select).performClick();
                row.findViewById(R.id.layout_test_print).performClick();
                // Each test print adds one ticket, so after row i the received text holds i + 1
                // copies of the order word. The wait also needs the row's test-print label to show
                // again, meaning the print finished.
                int printed = i + 1;
                waitFor(() -> count(printer.received(), context().getString(R.string.order)) == printed
                        && row.findViewById(R.id.text_view_test_print).getVisibility() == View.VISIBLE);
            }
            assertEquals("EPSON TM-T20", ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_printer_name)).getText().toString());
            assertEquals("SEIKO TM-T20", ((TextView) rows.getChildAt(1).findViewById(R.id.text_view_printer_name)).getText().toString());

            // a printer that stops answering: the SDK's own exception still gives the dialog, and the row is usable again
            printer.stop();
            rows.getChildAt(1).findViewById(R.id.layout_test_print).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && rows.getChildAt(1).findViewById(R.id.text_view_test_print).getVisibility() == View.VISIBLE);

            // Next saves the two selected printers on the server and closes the screen. A network
            // printer is saved with connected_by LAN.
            screen.findViewById(R.id.button_next).performClick();
            waitFor(screen::isFinishing);
            assertEquals(2, server.savedPrinters(RESTAURANT).size());
            assertEquals("LAN", server.savedPrinters(RESTAURANT).get(0).getAsJsonObject().get("connected_by").getAsString());

            PrinterActivity again = openPrinterScreen(main).get();
            // Reopening shows the saved printers in the two slots, in the order they were
            // selected.
            assertEquals("EPSON TM-T20", ((TextView) again.findViewById(R.id.text_view_selected_1)).getText().toString());
            assertEquals("SEIKO TM-T20", ((TextView) again.findViewById(R.id.text_view_selected_2)).getText().toString());
            // Removing the first printer uploads the shorter list. Once that upload is answered,
            // Seiko moves up to slot 1.
            again.findViewById(R.id.layout_remove_1).performClick();
            again.findViewById(R.id.layout_remove_2).performClick(); // before the first removal has answered: ignored
            // the rows are redrawn once the upload has answered
            waitFor(() -> server.savedPrinters(RESTAURANT).size() == 1
                    && "SEIKO TM-T20".equals(((TextView) again.findViewById(R.id.text_view_selected_1)).getText().toString()));

            // leaving once a gate is chosen, with no new printer picked, keeps the saved one
            PrinterActivity leaving = openPrinterScreen(main).get();
            leaving.findViewById(R.id.button_next).performClick();
            gate(leaving, R.id.image_view_network).performClick();
            // Going back after choosing a gate must finish the screen without uploading a change.
            leaving.onBackPressed();
            waitFor(leaving::isFinishing);
            assertEquals(1, server.savedPrinters(RESTAURANT).size());
        } finally {
            // Stops the printer even when an earlier assertion fails, so it does not outlive the
            // test.
            printer.stop();
        }
    }

    @Test
    public void bluetoothAndUsbAreRefusedWithoutTheirRadioAndFindTheirPrinters() {
        MainActivity main = logInToMain();
        // With Bluetooth unsupported and the USB host feature off, both gates refuse with their
        // own toasts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(context().getPackageManager()).setSystemFeature("android.hardware.usb.host", false);
        ActivityController<PrinterActivity> setup = openPrinterScreen(main);
        PrinterActivity screen = setup.get();
        screen.findViewById(R.id.button_next).performClick();
        gate(screen, R.id.image_view_bluetooth).performClick();
        assertEquals(screen.mResMng.getString(R.string.screen_printer_bluetooth_not_enabled, ""), ShadowToast.getTextOfLatestToast());
        gate(screen, R.id.image_view_usb).performClick();
        assertEquals(screen.mResMng.getString(R.string.screen_printer_usb_not_enabled, ""), ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(context().getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        // With both radios back, coarse location granted, and a pause and resume so the screen
        // checks again, the Bluetooth search can start discovery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        setup.pause().resume();
        gate(screen, R.id.image_view_bluetooth).performClick();
        screen.findViewById(R.id.button_next).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor(adapter::isDiscovering);
        // Robolectric's discovery finds nothing by itself. The test names a device and broadcasts
        // ACTION_FOUND to the screen, as the system would.
        BluetoothDevice star = adapter.getRemoteDevice("00:11:62:00:00:02");
        shadowOf(star).setName("Star TSP143");
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, star));
        waitFor(() -> screen.mPrinterStep == PrinterActivity.Printer_Step.SELECT_PRINTER, LONG_WAIT_MILLIS);
        // The row shows the name in capitals, e.g. Star TSP143 as STAR TSP143, with the Bluetooth
        // address.
        assertFound(screen, "STAR TSP143", "00:11:62:00:00:02");

        // A device with no configurations is enough for the USB search to list it by maker and
        // product name.
        UsbDevice seiko = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0619, 0x0123, 0, 0, 0, "Seiko", "RP-E10", "1.0",
                new UsbConfiguration[0], "S1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) { return "S1"; }
                });
        // The second argument grants access to the device, so the USB search can list it.
        shadowOf(context().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(seiko, true);
        gate(screen, R.id.image_view_usb).performClick();
        screen.findViewById(R.id.button_next).performClick();
        waitFor(() -> screen.mPrinterStep == PrinterActivity.Printer_Step.SELECT_PRINTER, LONG_WAIT_MILLIS);
        // A USB printer's address is its device path.
        assertFound(screen, "SEIKO RP-E10", "/dev/bus/usb/001/002");
    }

    private static void assertFound(PrinterActivity screen, String name, String address) {
        LinearLayout rows = screen.findViewById(R.id.layout_printer_list);
        // Exactly one row must be listed, with that name and that address.
        assertEquals(1, rows.getChildCount());
        assertEquals(name, ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_printer_name)).getText().toString());
        assertEquals(address, ((PrinterView) rows.getChildAt(0)).GetPrinterItem().address);
    }

    @Test
    public void acceptedOrderPrintsAndAPrinterThatDoesNotAnswerGivesTheErrorDialog() throws Exception {
        PrinterStandIn printer = PrinterStandIn.start("TM-T20");
        try {
            MainActivity main = logInToMain();
            int orderId = newOrder();
            ActivityController<AcceptRejectActivity> order = Robolectric.buildActivity(AcceptRejectActivity.class,
                    AcceptRejectActivity.createStartIntent(context(), orderId)).setup();
            AcceptRejectActivity orderScreen = order.get();
            // With no printer saved yet, printing only shows the no-printers toast. The
            // backslashes are removed because the resource text carries them and the toast does
            // not.
            orderScreen.findViewById(R.id.button_order_print).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(orderScreen.mResMng.getString(R.string.screen_order_view_no_printers_set, "").replace("\\", ""),
                    ShadowToast.getTextOfLatestToast());

            // Saved through the same upload the setup screen uses. The order screen is paused
            // while the accept screen is on top, and resumed below before printing again from it.
            savePrinter(new Printer(Manufacturer.EPSON, Connectivity.TCP, PrinterStandIn.HOST, "TM-T20"));
            order.pause();
            String ticket = acceptAndPrint(main, orderId);
            // the order is marked printed once the ticket is sent; the printer reads it on its own thread
            waitFor(() -> printer.received().contains(ticket));
            assertEquals("SUCCESS", lastHistory().get("status").getAsString());

            printer.stop();
            order.resume();
            printAgainFails(orderScreen, orderId, LONG_WAIT_MILLIS);
        } finally {
            printer.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // for a raster-only model StarPrint draws the ticket's text into a bitmap
    public void starPrinterGetsTextOrRasterByItsModelAndOneThatDoesNotAnswerGivesTheErrorDialog() throws Exception {
        // The TSP654 gets the ticket as text. The TSP143IIILAN saved later gets it as raster
        // graphics.
        PrinterStandIn printer = PrinterStandIn.start("TSP654");
        try {
            MainActivity main = logInToMain();
            int orderId = newOrder();
            // a Star LAN printer is saved under its StarIO port name, as StarDiscovery finds it
            savePrinter(new Printer(Manufacturer.STAR, Connectivity.TCP, "TCP:" + PrinterStandIn.HOST, "TSP654"));
            String ticket = acceptAndPrint(main, orderId);
            assertEquals("SUCCESS", lastHistory().get("status").getAsString());
            assertTrue(printer.received().contains(ticket));

            // The next print is expected to go to this model. before marks where its bytes start
            // in what the printer has received.
            savePrinter(new Printer(Manufacturer.STAR, Connectivity.TCP, "TCP:" + PrinterStandIn.HOST, "TSP143IIILAN"));
            int before = printer.received().length();
            AcceptRejectActivity orderScreen = Robolectric.buildActivity(AcceptRejectActivity.class,
                    AcceptRejectActivity.createStartIntent(context(), orderId)).setup().get();
            orderScreen.findViewById(R.id.button_order_print).performClick();
            runPrintService(orderId);
            // The second print makes the second entry in the print history.
            waitFor(() -> server.printHistory().size() == 2);
            assertEquals("SUCCESS", lastHistory().get("status").getAsString());
            String raster = printer.received().substring(before);
            // raster lines (b n1 n2 data) between entering and quitting raster mode, and no text
            assertTrue(raster.matches("(?s).*\u001b\\*rA.*b.*\u001b\\*rB.*"));
            // A raster ticket carries none of the ticket's text.
            assertFalse(raster.contains(ticket));

            printer.stop();
            // StarPrint's five tries to open the port outlast the 30 s that Printer waits
            printAgainFails(orderScreen, orderId, 2 * LONG_WAIT_MILLIS);
        } finally {
            printer.stop();
        }
    }

    /**
     * Only for this test, Robolectric's USB connection is replaced by ShadowBusyUsbPrinter.
     */
    @Test
    @Config(shadows = PrintingTest.ShadowBusyUsbPrinter.class)
    public void aUsbSeikoPrinterThatTakesPartOfEachChunkGetsTheWholeTicketAndThePortsThreadsEnd() {
        MainActivity main = logInToMain();
        int orderId = newOrder();
        // A printer-class interface with a bulk OUT endpoint at 0x01 and an IN endpoint at 0x81
        // (bit 7 set marks IN in USB), each with 512-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // the port class opens the maker's device whose product id is the model's number (291 for RP-E)
        UsbDevice seiko = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0619, 291, 0, 0, 0, "Seiko", "RP-E10", "1.0",
                new UsbConfiguration[]{configuration}, "S2", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) { return "S2"; }
                });
        // Added with access granted, and saved as a USB Seiko printer addressed by its device
        // path.
        shadowOf(context().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(seiko, true);
        savePrinter(new Printer(Manufacturer.SEIKO, Connectivity.USB, seiko.getDeviceName(), "RP-E10"));

        String ticket = acceptAndPrint(main, orderId);
        // Each write takes at most 100 bytes, so the whole ticket arriving shows that the port
        // resent the rest of every chunk.
        assertTrue(ShadowBusyUsbPrinter.received().contains(ticket));
        // The port's send and receive threads must end after printing. The wait scans every live
        // thread for those two classes.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                && (t instanceof com.brilavik.sdk.thermalprinter.port.UsbManager.SendThread
                || t instanceof com.brilavik.sdk.thermalprinter.port.UsbManager.ReceiveThread)));
    }

    /** A USB printer under load: each bulk write takes at most 100 bytes of the chunk; reads find nothing. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowBusyUsbPrinter extends ShadowUsbDeviceConnection {
        /**
         * Shared by every connection. The port's send thread writes it while the test reads it,
         * hence the lock on both sides.
         */
        private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Reads report 0 bytes, so the receive side never gets data.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return 0;
            }
            // Takes up to 100 bytes. A 512-byte chunk gives 100, leaving 412 for the caller to
            // send again. Only the first length bytes of buffer are looked at.
            int taken = Math.min(length, 100);
            synchronized (RECEIVED) {
                RECEIVED.write(buffer, 0, taken);
            }
            return taken;
        }

        static String received() {
            synchronized (RECEIVED) {
                // Decodes everything written so far as UTF-8, for contains checks against the
                // ticket text.
                return new String(RECEIVED.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
    }

    private static void savePrinter(Printer printer) {
        // Uploads a one-printer list as the setup screen would, and fails the test if the upload
        // reports failure.
        assertTrue(ApiClient.uploadPrintersToServer(new ArrayList<>(Collections.singletonList(printer)), context()));
    }

    /** Accepts the order in 30 minutes, which prints it; waits until the main list shows it printed. Returns the ticket. */
    private static String acceptAndPrint(MainActivity main, int orderId) {
        // Built straight from an intent carrying orderid, as the order screen's Accept would start
        // it.
        AcceptActivity accept = Robolectric.buildActivity(AcceptActivity.class,
                new Intent(context(), AcceptActivity.class).putExtra("orderid", orderId)).setup().get();
        ((EditText) accept.findViewById(R.id.edit_text_delivery_time)).setText("30");
        accept.findViewById(R.id.button_accept_confirm).performClick();
        // Confirming the accept asks for PrintService, which runPrintService then runs.
        runPrintService(orderId);
        waitFor(() -> LocalDatabaseManager.getInstance(context()).isOrderPrinted(orderId), LONG_WAIT_MILLIS);
        String printedState = main.mResMng.getString(R.string.order_state_accepted_printed, "order_state_accepted_printed");
        // Searches the whole main window for the printed-state text, so it passes wherever the
        // list shows it.
        waitFor(() -> hasText(main.getWindow().getDecorView(), printedState));
        // The ticket text the printer should have received, built from the stored order.
        return Utils.getOrderAsMessage(context(), LocalDatabaseManager.getInstance(context()).getOrderFromDb(orderId));
    }

    /** Prints the order again from its screen to a printer that is gone: the error dialog, and ERROR in the history. */
    private void printAgainFails(AcceptRejectActivity orderScreen, int orderId, long millis) {
        orderScreen.findViewById(R.id.button_order_print).performClick();
        runPrintService(orderId);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, millis);
        assertEquals("ERROR", lastHistory().get("status").getAsString());
    }

    /** Makes a test order on the server and fetches it into the app as the orders call does. */
    private static int newOrder() {
        new OrderApiHandler().sendTestOrder(context()).blockingFirst();
        // The first order the server lists is taken as the one just made.
        return new OrderApiHandler().getOrders(context()).blockingFirst().getEntries().get(0).getId();
    }

    /** Runs the PrintService that printing started, as Android would, for the given order. */
    private static void runPrintService(int orderId) {
        // The request must carry this order's id under order_id. startCommand then runs it with
        // flags 0 and start id 1.
        Intent started = startedService(PrintService.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the next print asks anew
        assertEquals(orderId, started.getIntExtra("order_id", -1));
        Robolectric.buildService(PrintService.class, started).create().startCommand(0, 1);
    }

    private JsonObject lastHistory() {
        // Waits past entries whose status is neither SUCCESS nor ERROR, so the status returned is
        // final.
        waitFor(() -> !server.printHistory().isEmpty()
                && Arrays.asList("SUCCESS", "ERROR").contains(last(server.printHistory()).get("status").getAsString()), LONG_WAIT_MILLIS);
        return last(server.printHistory());
    }

    private static JsonObject last(Map<Integer, JsonObject> history) {
        // The last value in the map's iteration order.
        return new ArrayList<>(history.values()).get(history.size() - 1);
    }

    /** Opens the printer screen from the drawer and waits until the saved printers are loaded. */
    private ActivityController<PrinterActivity> openPrinterScreen(MainActivity main) {
        // Taps the drawer's printer button and builds the screen it started. The START step means
        // the saved printers have loaded.
        main.findViewById(R.id.button_print).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<PrinterActivity> controller = Robolectric.buildActivity(PrinterActivity.class, next).setup();
        waitFor(() -> controller.get().mPrinterStep == PrinterActivity.Printer_Step.START);
        return controller;
    }

    private static View gate(PrinterActivity screen, int radioId) {
        // Returns the icon's parent, which the tests click to choose that gate.
        return (View) screen.findViewById(radioId).getParent();
    }

    private static boolean hasText(View view, String text) {
        // Depth-first over the view tree. contentEquals compares the shown CharSequence by its
        // characters only.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(String text, String part) {
        // Splits with limit -1 so trailing empty parts stay. "aXbX" split on X gives a, b and an
        // empty part, so 3 - 1 = 2 matches. quote makes part a literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
