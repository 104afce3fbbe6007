/*
 * Manages the printers saved on the server. It fetches that list when the screen is created, shows
 * it, lets the user remove entries or run a new search over network, Bluetooth or USB, and uploads
 * the chosen list back. The screen is a state machine over Printer_Step, held in mPrinterStep:
 * click handlers and background callbacks set the step and then call UpdateState, which shows and
 * hides the layout's views for that step. mPrinterList holds the saved or chosen printers and is
 * shared between the UI thread and the worker threads that fetch, search and upload. mConnectivity
 * carries the chosen gate from the gate handlers into INFO_GATE and the search, so a gate must be
 * picked before a search starts.
 */
package com.galralor.restaurantapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galralor.restaurantapp.printing.ApiClient;
import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manager;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.PrinterView;
import com.galralor.restaurantapp.printing.adapter.BluetoothDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PrinterActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions in hasBluetoothPermission and matched in
     * onRequestPermissionsResult. Any value works as long as both places use this constant.
     */
    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 123;
    /**
     * Tick counter for the brand rotation in showSearchAnimation. It is reset to 0 at each call,
     * and being static it is shared by every instance of this screen.
     */
    static int mSearchRollCount;
    /**
     * Gate chosen by network_onClick, gotoBluetoothInfo or usb_onClick. START resets it to null,
     * and INFO_GATE and the search read it.
     */
    public Connectivity mConnectivity;
    /**
     * Current step of the screen. UpdateState draws the screen for it, and each click handler
     * checks it before acting.
     */
    public Printer_Step mPrinterStep;
    /**
     * Hands every Bluetooth device reported during discovery to BluetoothDiscovery. It is
     * registered only in gotoBluetoothInfo and unregistered in onPause.
     */
    private final BroadcastReceiver mDeviceBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("PRINTING", "debug the action: " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDiscovery.addDevice(device);
            }
        }
    };
    /**
     * Keeps mHasWifi current while the screen is resumed. The flag is true only when an active
     * network exists and is Wi-Fi, so a Wi-Fi radio that is on but not connected counts as false
     * here.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            mHasWifi = ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
        }
    };
    /**
     * Saved or chosen printers. The server list replaces it in onCreate, SelectPrinterUI rebuilds
     * it from the selected rows, and removePrinterAt edits it. next_onClick, removePrinterAt and
     * goBack upload it.
     */
    private ArrayList<Printer> mPrinterList = null;
    /**
     * Printers found by the last search whose address is not already in mPrinterList.
     * UpdateDiscoveredPrintersView turns each one into a PrinterView row.
     */
    private ArrayList<Printer> mDiscoveredPrintersList = null;
    /**
     * The capability flags start as true and are recomputed in onResume, which runs before any
     * gate can be tapped.
     */
    private Boolean mHasUsb = true;
    private Boolean mHasWifi = true;
    private Boolean mHasBluetooth = true;
    private Boolean mBluetoothRegistered = false;
    /** Set on the UI thread while a removal's upload runs; the rows keep their positions until it answers. */
    private boolean mIsRemoving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenTitle = "Printer screen";
        setContentView(R.layout.activity_printer);
        SetInitialStrings();
        ((LinearLayout) findViewById(R.id.layout_main)).setVisibility(View.INVISIBLE);
        // Empty lists are created first, so anything that reads them before the fetch returns,
        // such as goBack, sees empty lists rather than null.
        mPrinterList = new ArrayList<>();
        mDiscoveredPrintersList = new ArrayList<>();
        // The fetch is a network call, so it runs on a worker thread. init must then run on the UI
        // thread because it touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server result replaces the empty list and must be in place before init draws
                // START from it.
                mPrinterList = ApiClient.getPrintersFromServer();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Listens for Wi-Fi state and connectivity changes so that mHasWifi follows the network
        // while the screen is open. onPause unregisters this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mWifiReceiver, filter);
        PackageManager pm = getPackageManager();
        // A USB printer needs the device to act as USB host. Without that feature, usb_onClick
        // shows a toast instead of moving on.
        mHasUsb = pm.hasSystemFeature("android.hardware.usb.host");
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The first value is only whether the Wi-Fi radio is on. The receiver then narrows it to
        // whether the active network is Wi-Fi.
        mHasWifi = wm != null && wm.isWifiEnabled();
        // A null default adapter means the device has no Bluetooth, and bluetooth_onClick then
        // shows a toast instead of moving on.
        mHasBluetooth = BluetoothAdapter.getDefaultAdapter() != null;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The Bluetooth receiver is registered only once the Bluetooth gate has been chosen.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that error is swallowed here.
        try {
            unregisterReceiver(mDeviceBluetoothReceiver);
        } catch (Exception e) {
        }
        // Cleared so that the first Bluetooth tap after resuming registers the receiver again.
        mBluetoothRegistered = false;
        try {
            unregisterReceiver(mWifiReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Shows the main layout and draws the START step. It is called once, on the UI thread, after
     * the server list is loaded, and it is the only place that sets the step to START.
     */
    private void init() {
        ((LinearLayout) findViewById(R.id.layout_main)).setVisibility(View.VISIBLE);
        mPrinterStep = Printer_Step.START;
        UpdateState();
    }

    /**
     * Rebuilds mPrinterList from the PrinterView rows that are selected, so the list that
     * next_onClick uploads matches the current selection. Each child of layout_printer_list is
     * cast to PrinterView, which holds because UpdateDiscoveredPrintersView adds only
     * PrinterViews. SELECT_PRINTER hides the lower separator and button bar, and this method
     * brings them back when rows exist. Example: with three rows where the first and third are
     * selected, mPrinterList ends up holding those two printers in row order.
     */
    public void SelectPrinterUI() {
        View view_separator_low = findViewById(R.id.view_separator_low);
        LinearLayout layout_low_button = (LinearLayout) findViewById(R.id.layout_low_button);
        LinearLayout layout_printer_list = (LinearLayout) findViewById(R.id.layout_printer_list);
        // The list is cleared first, so unselecting every row leaves it empty.
        mPrinterList.clear();
        Log.i("PRINTING", "discovered printers list size: " + mDiscoveredPrintersList.size());
        if (mDiscoveredPrintersList.size() > 0) {
            for (int i = 0; i < layout_printer_list.getChildCount(); i++) {
                PrinterView pv = (PrinterView) layout_printer_list.getChildAt(i);
                Log.i("PRINTING", "view list item" + i + " isSelected value: " + pv.IsSelected());
                if (pv.IsSelected())
                    mPrinterList.add(pv.GetPrinterItem());
            }
            view_separator_low.setVisibility(View.VISIBLE);
            layout_low_button.setVisibility(View.VISIBLE);
        } else {
            view_separator_low.setVisibility(View.GONE);
            layout_low_button.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up all views on each call and sets the visibility of each one for the current step.
     * Every case sets its own full set of views, so the result does not depend on the previous
     * step. It must run on the UI thread; worker threads reach it through runOnUiThread.
     */
    public void UpdateState() {
        LinearLayout layout_gates = (LinearLayout) findViewById(R.id.layout_gates);
        View view_divider = findViewById(R.id.view_divider);
        TextView text_view_message_1 = (TextView) findViewById(R.id.text_view_message_1);
        TextView text_view_message_2 = (TextView) findViewById(R.id.text_view_message_2);
        TextView text_view_message_usb_important = (TextView) findViewById(R.id.text_view_message_usb_important);

        ImageView image_view_message = (ImageView) findViewById(R.id.image_view_message);
        RelativeLayout layout_center_image_and_text = (RelativeLayout) findViewById(R.id.layout_center_image_and_text);
        TextView text_view_center = (TextView) findViewById(R.id.text_view_center);
        ImageView image_view_center = (ImageView) findViewById(R.id.image_view_center);
        ScrollView scroll_view_printer_list = (ScrollView) findViewById(R.id.scroll_view_printer_list);
        LinearLayout layout_printer_list = (LinearLayout) findViewById(R.id.layout_printer_list);
        View view_separator_low = findViewById(R.id.view_separator_low);
        LinearLayout layout_low_button = (LinearLayout) findViewById(R.id.layout_low_button);
        TextView button_next = (TextView) findViewById(R.id.button_next);
        LinearLayout layout_device_info = (LinearLayout) findViewById(R.id.layout_device_info);
        TextView text_view_device_2 = (TextView) findViewById(R.id.text_view_device_2);

        ScrollView scroll_view_message = (ScrollView) findViewById(R.id.scroll_view_message);

        LinearLayout layout_previously_selected_printers = (LinearLayout) findViewById(R.id.layout_previously_selected_printers);
        LinearLayout layout_selected_1 = (LinearLayout) findViewById(R.id.layout_selected_1);
        LinearLayout layout_selected_2 = (LinearLayout) findViewById(R.id.layout_selected_2);
        LinearLayout layout_selected_3 = (LinearLayout) findViewById(R.id.layout_selected_3);
        LinearLayout layout_selected_4 = (LinearLayout) findViewById(R.id.layout_selected_4);
        LinearLayout layout_selected_5 = (LinearLayout) findViewById(R.id.layout_selected_5);
        TextView text_view_selected_1 = (TextView) findViewById(R.id.text_view_selected_1);
        TextView text_view_selected_2 = (TextView) findViewById(R.id.text_view_selected_2);
        TextView text_view_selected_3 = (TextView) findViewById(R.id.text_view_selected_3);
        TextView text_view_selected_4 = (TextView) findViewById(R.id.text_view_selected_4);
        TextView text_view_selected_5 = (TextView) findViewById(R.id.text_view_selected_5);
        LinearLayout layout_supported_printers = (LinearLayout) findViewById(R.id.layout_supported_printers);
        // Hidden by default; only the USB branch of INFO_GATE shows it.
        text_view_message_usb_important.setVisibility(View.GONE);
        switch (mPrinterStep) {
            // START shows the saved list with a refresh-scan button when the list has printers.
            // Otherwise it shows the intro message and the supported brands with a next button.
            case START:
                layout_gates.setVisibility(View.GONE);
                view_divider.setVisibility(View.GONE);
                text_view_message_1.setVisibility(View.VISIBLE);
                scroll_view_message.setVisibility(View.VISIBLE);
                image_view_message.setVisibility(View.GONE);
                layout_center_image_and_text.setVisibility(View.GONE);
                scroll_view_printer_list.setVisibility(View.GONE);
                view_separator_low.setVisibility(View.VISIBLE);
                layout_low_button.setVisibility(View.VISIBLE);
                layout_device_info.setVisibility(View.GONE);
                button_next.setVisibility(View.VISIBLE);
                // No gate is chosen at the start. A gate handler sets one before INFO_GATE is
                // drawn.
                mConnectivity = null;
                Boolean hasPreviousPrinters = mPrinterList.size() > 0;
                if (hasPreviousPrinters) {
                    layout_previously_selected_printers.setVisibility(View.VISIBLE);
                    text_view_message_2.setVisibility(View.GONE);
                    text_view_message_1.setText(mResMng.getString(R.string.screen_printer_previously_selected, "screen_printer_previously_selected"));
                    button_next.setText(mResMng.getString(R.string.screen_printer_refresh_scan, "screen_printer_refresh_scan"));
                    layout_supported_printers.setVisibility(View.GONE);
                    // All five rows are hidden first, so rows left over from a longer list
                    // disappear when a removal redraws this step.
                    layout_selected_1.setVisibility(View.GONE);
                    layout_selected_2.setVisibility(View.GONE);
                    layout_selected_3.setVisibility(View.GONE);
                    layout_selected_4.setVisibility(View.GONE);
                    layout_selected_5.setVisibility(View.GONE);
                    // Only five row layouts exist, so printer i goes into row i+1 and printers
                    // past the fifth are not shown. Example: three printers fill rows 1 to 3, and
                    // rows 4 and 5 stay hidden from the reset above.
                    ArrayList<Printer> list = mPrinterList;
                    for (int i = 0; i < list.size(); i++) {
                        Printer printer = list.get(i);
                        String p_name = printer.getFullName();
                        if (i == 0) {
                            layout_selected_1.setVisibility(View.VISIBLE);
                            text_view_selected_1.setText(p_name);
                            TextView p_1_connection = (TextView) findViewById(R.id.text_view_connection_1);
                            TextView p_1_wifi = (TextView) findViewById(R.id.text_view_wifi_1);
                            TextView p_1_copies = (TextView) findViewById(R.id.text_view_copies_1);
                            p_1_copies.setText(mResMng.getString(R.string.screen_printer_nb_of_copies, "screen_printer_nb_of_copies") + " " + printer.numberOfCopies);
                            // The connection line appends the printer's Connectivity value as
                            // text.
                            p_1_connection.setText(mResMng.getString(R.string.screen_printer_connected_by, "screen_printer_connected_by") + " " + printer.connectivity.toString());
                            // The network name only matters for TCP printers, so that line is
                            // hidden for Bluetooth and USB printers.
                            if (printer.connectivity == Connectivity.TCP) {
                                p_1_wifi.setText(mResMng.getString(R.string.screen_printer_network_name, "screen_printer_network_name") + " " + printer.wifiName);
                                p_1_wifi.setVisibility(View.VISIBLE);
                            } else {
                                p_1_wifi.setVisibility(View.GONE);
                            }
                            p_1_copies.setVisibility(View.GONE);
                        } else if (i == 1) {
                            layout_selected_2.setVisibility(View.VISIBLE);
                            text_view_selected_2.setText(p_name);
                            TextView p_2_connection = (TextView) findViewById(R.id.text_view_connection_2);
                            TextView p_2_wifi = (TextView) findViewById(R.id.text_view_wifi_2);
                            TextView p_2_copies = (TextView) findViewById(R.id.text_view_copies_2);
                            p_2_copies.setText(mResMng.getString(R.string.screen_printer_nb_of_copies, "screen_printer_nb_of_copies") + " " + printer.numberOfCopies);
                            p_2_connection.setText(mResMng.getString(R.string.screen_printer_connected_by, "screen_printer_connected_by") + " " + printer.connectivity.toString());
                            if (printer.connectivity == Connectivity.TCP) {
                                p_2_wifi.setText(mResMng.getString(R.string.screen_printer_network_name, "screen_printer_network_name") + " " + printer.wifiName);
                                p_2_wifi.setVisibility(View.VISIBLE);
                            } else {
                                p_2_wifi.setVisibility(View.GONE);
                            }
                            p_2_copies.setVisibility(View.GONE);
                        } else if (i == 2) {
                            layout_selected_3.setVisibility(View.VISIBLE);
                            text_view_selected_3.setText(p_name);
                            TextView p_3_connection = (TextView) findViewById(R.id.text_view_connection_3);
                            TextView p_3_wifi = (TextView) findViewById(R.id.text_view_wifi_3);
                            TextView p_3_copies = (TextView) findViewById(R.id.text_view_copies_3);
                            p_3_copies.setText(mResMng.getString(R.string.screen_printer_nb_of_copies, "screen_printer_nb_of_copies") + " " + printer.numberOfCopies);
                            p_3_connection.setText(mResMng.getString(R.string.screen_printer_connected_by, "screen_printer_connected_by") + " " + printer.connectivity.toString());
                            if (printer.connectivity == Connectivity.TCP) {
                                p_3_wifi.setText(mResMng.getString(R.string.screen_printer_network_name, "screen_printer_network_name") + " " + printer.wifiName);
                                p_3_wifi.setVisibility(View.VISIBLE);
                            } else {
                                p_3_wifi.setVisibility(View.GONE);
                            }
                            p_3_copies.setVisibility(View.GONE);
                        } else if (i == 3) {
                            layout_selected_4.setVisibility(View.VISIBLE);
                            text_view_selected_4.setText(p_name);
                            TextView p_4_connection = (TextView) findViewById(R.id.text_view_connection_4);
                            TextView p_4_wifi = (TextView) findViewById(R.id.text_view_wifi_4);
                            TextView p_4_copies = (TextView) findViewById(R.id.text_view_copies_4);
                            p_4_copies.setText(mResMng.getString(R.string.screen_printer_nb_of_copies, "screen_printer_nb_of_copies") + " " + printer.numberOfCopies);
                            p_4_connection.setText(mResMng.getString(R.string.screen_printer_connected_by, "screen_printer_connected_by") + " " + printer.connectivity.toString());
                            if (printer.connectivity == Connectivity.TCP) {
                                p_4_wifi.setText(mResMng.getString(R.string.screen_printer_network_name, "screen_printer_network_name") + " " + printer.wifiName);
                                p_4_wifi.setVisibility(View.VISIBLE);
                            } else {
                                p_4_wifi.setVisibility(View.GONE);
                            }
                            p_4_copies.setVisibility(View.GONE);
                        } else if (i == 4) {
                            layout_selected_5.setVisibility(View.VISIBLE);
                            text_view_selected_5.setText(p_name);
                            TextView p_5_connection = (TextView) findViewById(R.id.text_view_connection_5);
                            TextView p_5_wifi = (TextView) findViewById(R.id.text_view_wifi_5);
                            TextView p_5_copies = (TextView) findViewById(R.id.text_view_copies_5);
                            p_5_copies.setText(mResMng.getString(R.string.screen_printer_nb_of_copies, "screen_printer_nb_of_copies") + " " + printer.numberOfCopies);
                            p_5_connection.setText(mResMng.getString(R.string.screen_printer_connected_by, "screen_printer_connected_by") + " " + printer.connectivity.toString());
                            if (printer.connectivity == Connectivity.TCP) {
                                p_5_wifi.setText(mResMng.getString(R.string.screen_printer_network_name, "screen_printer_network_name") + " " + printer.wifiName);
                                p_5_wifi.setVisibility(View.VISIBLE);
                            } else {
                                p_5_wifi.setVisibility(View.GONE);
                            }
                            p_5_copies.setVisibility(View.GONE);
                        }
                    }
                } else {
                    layout_previously_selected_printers.setVisibility(View.GONE);
                    text_view_message_2.setVisibility(View.VISIBLE);
                    button_next.setText(mResMng.getString(R.string.screen_printer_next, "screen_printer_next"));
                    layout_supported_printers.setVisibility(View.VISIBLE);
                }
                break;
            // CHOOSE_GATE shows only the gates and the centre prompt. This step is entered only
            // from START, so text_view_center still holds the prompt set by SetInitialStrings.
            case CHOOSE_GATE:
                layout_gates.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.VISIBLE);
                text_view_message_1.setVisibility(View.GONE);
                text_view_message_2.setVisibility(View.GONE);
                layout_previously_selected_printers.setVisibility(View.GONE);
                scroll_view_message.setVisibility(View.GONE);
                image_view_message.setVisibility(View.GONE);
                layout_center_image_and_text.setVisibility(View.VISIBLE);
                scroll_view_printer_list.setVisibility(View.GONE);
                view_separator_low.setVisibility(View.GONE);
                layout_low_button.setVisibility(View.GONE);
                layout_device_info.setVisibility(View.GONE);
                layout_supported_printers.setVisibility(View.GONE);
                // The prompt gets the casual font; SEARCH_PRINTER later resets the typeface to the
                // default.
                Typeface tf = Typeface.create("casual", Typeface.NORMAL);
                text_view_center.setTypeface(tf);
                break;
            // INFO_GATE empties both lists on entry, so a new search starts from nothing and the
            // saved printers loaded earlier are no longer held in memory. While the list stays
            // empty, goBack skips its upload.
            case INFO_GATE:
                mPrinterList.clear();
                mDiscoveredPrintersList.clear();
                layout_gates.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.VISIBLE);
                text_view_message_1.setVisibility(View.VISIBLE);
                text_view_message_2.setVisibility(View.VISIBLE);
                layout_previously_selected_printers.setVisibility(View.GONE);
                scroll_view_message.setVisibility(View.VISIBLE);
                image_view_message.setVisibility(View.GONE);
                layout_center_image_and_text.setVisibility(View.GONE);
                scroll_view_printer_list.setVisibility(View.GONE);
                view_separator_low.setVisibility(View.VISIBLE);
                layout_low_button.setVisibility(View.VISIBLE);
                layout_supported_printers.setVisibility(View.GONE);
                button_next.setText(mResMng.getString(R.string.screen_printer_start_search, "screen_printer_start_search"));
                // Each path into this step sets mConnectivity just before, so this switch always
                // has a gate. It must not be reached straight from START, where mConnectivity is
                // null.
                switch (mConnectivity) {
                    case USB:
                        // USB is the only gate that shows the extra important message, together
                        // with the USB image and the device row without the router item.
                        text_view_message_1.setText(mResMng.getString(R.string.screen_printer_now_connect_usb, "screen_printer_now_connect_usb"));
                        text_view_message_2.setText(mResMng.getString(R.string.screen_printer_please_restart, "screen_printer_please_restart"));
                        text_view_message_usb_important.setVisibility(View.VISIBLE);
                        text_view_message_usb_important.setText(mResMng.getString(R.string.screen_printer_usb_important_message, "screen_printer_usb_important_message"));
                        layout_device_info.setVisibility(View.VISIBLE);
                        text_view_device_2.setVisibility(View.GONE);
                        image_view_message.setVisibility(View.VISIBLE);
                        image_view_message.setImageDrawable(getResources().getDrawable(R.mipmap.printer_usb));
                        break;
                    case BLUETOOTH:
                        text_view_message_1.setText(mResMng.getString(R.string.screen_printer_to_connect_bluetooth, "screen_printer_to_connect_bluetooth"));
                        text_view_message_2.setText(mResMng.getString(R.string.screen_printer_repeat_process, "screen_printer_repeat_process"));
                        image_view_message.setVisibility(View.VISIBLE);
                        image_view_message.setImageDrawable(getResources().getDrawable(R.mipmap.printer_bluetooth));
                        layout_device_info.setVisibility(View.VISIBLE);
                        text_view_device_2.setVisibility(View.GONE);
                        break;
                    case TCP:
                        text_view_message_1.setText(mResMng.getString(R.string.screen_printer_make_sure, "screen_printer_make_sure"));
                        text_view_message_2.setText(mResMng.getString(R.string.screen_printer_for_example, "screen_printer_for_example"));
                        image_view_message.setVisibility(View.VISIBLE);
                        image_view_message.setImageDrawable(getResources().getDrawable(R.mipmap.printer_devices));
                        layout_device_info.setVisibility(View.VISIBLE);
                        // The router item appears only for TCP, where the device and the printer
                        // meet on the Wi-Fi network.
                        text_view_device_2.setVisibility(View.VISIBLE);
                        break;
                }
                break;
            // SEARCH_PRINTER shows a spinning progress image with the searching text, then runs
            // the search on a worker thread.
            case SEARCH_PRINTER:
                layout_gates.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.VISIBLE);
                text_view_message_1.setVisibility(View.GONE);
                text_view_message_2.setVisibility(View.GONE);
                layout_previously_selected_printers.setVisibility(View.GONE);
                scroll_view_message.setVisibility(View.GONE);
                image_view_message.setVisibility(View.GONE);
                layout_center_image_and_text.setVisibility(View.VISIBLE);
                scroll_view_printer_list.setVisibility(View.GONE);
                view_separator_low.setVisibility(View.GONE);
                layout_low_button.setVisibility(View.GONE);
                layout_device_info.setVisibility(View.GONE);
                layout_supported_printers.setVisibility(View.GONE);
                String searchingText = mResMng.getString(R.string.screen_printer_searching, "screen_printer_searching");
                // The resource text carries the _company_ and _network_ placeholders. The first
                // brand filled in here matches the first tick of showSearchAnimation.
                searchingText = searchingText.replace("_company_", "Epson");
                if (mConnectivity == Connectivity.TCP) {
                    WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    // Android returns the SSID wrapped in double quotes when it decodes as UTF-8,
                    // so the quotes are stripped. A network called Cafe arrives as "Cafe" and is
                    // shown as Cafe.
                    String networkName = wifiInfo.getSSID().replace("\"", "");
                    searchingText = searchingText.replace("_network_", mResMng.getString(R.string.screen_printer_network, "screen_printer_network") + " " + networkName);
                } else {
                    // Bluetooth and USB searches have no network, so the placeholder is simply
                    // removed.
                    searchingText = searchingText.replace("_network_", "");
                }
                text_view_center.setText(searchingText);
                image_view_center.setImageDrawable(getResources().getDrawable(R.mipmap.progress_circle_100));
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
                // The rotation repeats until NO_PRINTERS_FOUND clears the animation.
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                image_view_center.startAnimation(rotateAnimation);
                // Resets the casual font that CHOOSE_GATE or NO_PRINTERS_FOUND may have left on
                // the centre text.
                text_view_center.setTypeface(null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // search blocks until it returns, which is why it runs off the UI thread.
                        // A found printer is kept only if no printer in mPrinterList has an equal
                        // address string, so both addresses must be non-null for the comparison.
                        List<Printer> discoveredPrinters = Manager.getInstance().search(mConnectivity);
                        for (Printer printer : discoveredPrinters) {
                            Boolean isNewPrinter = true;
                            for (Printer savedPrinter : mPrinterList) {
                                if (printer.address.contentEquals(savedPrinter.address)) {
                                    isNewPrinter = false;
                                    break;
                                }
                            }
                            if (isNewPrinter) {
                                mDiscoveredPrintersList.add(printer);
                            }
                        }
                        // Hands the result to the UI thread, which picks SELECT_PRINTER or
                        // NO_PRINTERS_FOUND and redraws.
                        UpdateDiscoveredPrintersView();
                    }
                }).start();
                // Starts the brand rotation alongside the search. It stops itself once the step
                // leaves SEARCH_PRINTER.
                showSearchAnimation();
                break;
            // SELECT_PRINTER shows the discovered rows. The lower bar stays hidden until
            // SelectPrinterUI shows it, and the next button now reads done, so a tap there reaches
            // the upload branch of next_onClick.
            case SELECT_PRINTER:
                layout_gates.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.VISIBLE);
                text_view_message_1.setVisibility(View.GONE);
                text_view_message_2.setVisibility(View.GONE);
                layout_previously_selected_printers.setVisibility(View.GONE);
                image_view_message.setVisibility(View.GONE);
                scroll_view_message.setVisibility(View.GONE);
                layout_center_image_and_text.setVisibility(View.GONE);
                scroll_view_printer_list.setVisibility(View.VISIBLE);
                view_separator_low.setVisibility(View.GONE);
                layout_device_info.setVisibility(View.GONE);
                view_separator_low.setVisibility(View.GONE);
                layout_low_button.setVisibility(View.GONE);
                layout_supported_printers.setVisibility(View.GONE);
                button_next.setText(mResMng.getString(R.string.screen_printer_done, "screen_printer_done"));
                break;
            // NO_PRINTERS_FOUND shows a message and an arrow and unchecks all three gates, so the
            // user picks a gate again. Gate taps are accepted in this step.
            case NO_PRINTERS_FOUND:
                layout_gates.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.VISIBLE);
                text_view_message_1.setVisibility(View.GONE);
                text_view_message_2.setVisibility(View.GONE);
                layout_previously_selected_printers.setVisibility(View.GONE);
                scroll_view_message.setVisibility(View.GONE);
                image_view_message.setVisibility(View.GONE);
                layout_center_image_and_text.setVisibility(View.VISIBLE);
                scroll_view_printer_list.setVisibility(View.GONE);
                view_separator_low.setVisibility(View.GONE);
                layout_low_button.setVisibility(View.GONE);
                layout_device_info.setVisibility(View.GONE);
                layout_supported_printers.setVisibility(View.GONE);
                Typeface tf_1 = Typeface.create("casual", Typeface.NORMAL);
                text_view_center.setTypeface(tf_1);
                text_view_center.setText(mResMng.getString(R.string.screen_printer_no_printers, "screen_printer_no_printers"));
                // Stops the rotation started in SEARCH_PRINTER before the static arrow replaces
                // the spinner image.
                image_view_center.clearAnimation();
                image_view_center.setImageDrawable(getResources().getDrawable(R.mipmap.tutorial_arrow));
                ImageView image_view_network = (ImageView) findViewById(R.id.image_view_network);
                ImageView image_view_bluetooth = (ImageView) findViewById(R.id.image_view_bluetooth);
                ImageView image_view_usb = (ImageView) findViewById(R.id.image_view_usb);
                image_view_network.setBackgroundResource(R.mipmap.radio_unchecked);
                image_view_bluetooth.setBackgroundResource(R.mipmap.radio_unchecked);
                image_view_usb.setBackgroundResource(R.mipmap.radio_unchecked);
                break;
        }
    }

    /**
     * Every two seconds, starting at once, rewrites the searching text with the next brand in the
     * cycle Epson, Star, Seiko. The brand is mSearchRollCount mod 3, so ticks 0, 1, 2 and 3 give
     * Epson, Star, Seiko and Epson. The timer keeps running until a tick finds the step is no
     * longer SEARCH_PRINTER; that tick only cancels the timer.
     */
    public void showSearchAnimation() {
        final TextView text_view_center = (TextView) findViewById(R.id.text_view_center);
        mSearchRollCount = 0;
        final Timer searchRollTimer = new Timer();
        searchRollTimer.schedule(new TimerTask() {
            public void run() {
                // A TimerTask runs on the timer's own thread, so the view update is posted to the
                // UI thread.
                PrinterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Every step change in this class happens on the UI thread, so checking
                        // the step here keeps the rotation from overwriting the text of a later
                        // step.
                        if (mPrinterStep == Printer_Step.SEARCH_PRINTER) {
                            String brand = "";
                            if (mSearchRollCount % 3 == 0) {
                                brand = "Epson";
                            } else if (mSearchRollCount % 3 == 1) {
                                brand = "Star";
                            } else if (mSearchRollCount % 3 == 2) {
                                brand = "Seiko";
                            }
                            mSearchRollCount++;
                            String searchingText = mResMng.getString(R.string.screen_printer_searching, "screen_printer_searching");
                            searchingText = searchingText.replace("_company_", brand);
                            if (mConnectivity == Connectivity.TCP) {
                                WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                                String networkName = wifiInfo.getSSID().replace("\"", "");
                                searchingText = searchingText.replace("_network_", mResMng.getString(R.string.screen_printer_network, "screen_printer_network") + " " + networkName);
                            } else {
                                searchingText = searchingText.replace("_network_", "");
                            }
                            text_view_center.setText(searchingText);
                        } else {
                            searchRollTimer.cancel();
                        }
                    }
                });
            }
        }, 0, 2 * 1000);

    }

    /**
     * Continues the Bluetooth path that hasBluetoothPermission paused for the location prompt.
     * Only a single granted result moves on; a denial leaves the screen on its current step.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION_PERMISSIONS:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoBluetoothInfo();
                }
        }
    }

    /**
     * Chooses the network gate: it marks the network radio icon, sets mConnectivity to TCP and
     * draws INFO_GATE. When mHasWifi is false, only a toast appears.
     */
    public void network_onClick(View v) {
        // Gate taps are accepted only while the gates are on screen and no search is running. In
        // START and SEARCH_PRINTER they do nothing.
        if (mPrinterStep == Printer_Step.CHOOSE_GATE || mPrinterStep == Printer_Step.INFO_GATE || mPrinterStep == Printer_Step.SELECT_PRINTER || mPrinterStep == Printer_Step.NO_PRINTERS_FOUND) {
            if (mHasWifi) {
                ImageView image_view_network = (ImageView) findViewById(R.id.image_view_network);
                ImageView image_view_bluetooth = (ImageView) findViewById(R.id.image_view_bluetooth);
                ImageView image_view_usb = (ImageView) findViewById(R.id.image_view_usb);
                image_view_network.setBackgroundResource(R.mipmap.radio_checked);
                image_view_bluetooth.setBackgroundResource(R.mipmap.radio_unchecked);
                image_view_usb.setBackgroundResource(R.mipmap.radio_unchecked);
                mConnectivity = Connectivity.TCP;
                mPrinterStep = Printer_Step.INFO_GATE;
                UpdateState();
            } else {
                Toast toast = Toast.makeText(this, mResMng.getString(R.string.screen_printer_wifi_not_enabled, "screen_printer_wifi_not_enabled"), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Chooses the Bluetooth gate. When the location permission still has to be asked for, nothing
     * moves here, and onRequestPermissionsResult calls gotoBluetoothInfo once it is granted.
     */
    public void bluetooth_onClick(View v) {
        if (mPrinterStep == Printer_Step.CHOOSE_GATE || mPrinterStep == Printer_Step.INFO_GATE || mPrinterStep == Printer_Step.SELECT_PRINTER || mPrinterStep == Printer_Step.NO_PRINTERS_FOUND) {
            if (mHasBluetooth) {
                if (hasBluetoothPermission()) {
                    gotoBluetoothInfo();
                }
            } else {
                Toast toast = Toast.makeText(this, mResMng.getString(R.string.screen_printer_bluetooth_not_enabled, "screen_printer_bluetooth_not_enabled"), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Registers the discovery receiver, marks the Bluetooth radio icon, sets mConnectivity to
     * BLUETOOTH and draws INFO_GATE. Discovery itself is not started here.
     */
    public void gotoBluetoothInfo() {
        // The flag prevents a second registration when the gate is tapped again. onPause clears it
        // together with the registration.
        if (!mBluetoothRegistered) {
            mBluetoothRegistered = true;
            registerReceiver(mDeviceBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        Log.i("PRINTING", "BLUETOOTH DISCOVERY: show bluetooth info");
        ImageView image_view_network = (ImageView) findViewById(R.id.image_view_network);
        ImageView image_view_bluetooth = (ImageView) findViewById(R.id.image_view_bluetooth);
        ImageView image_view_usb = (ImageView) findViewById(R.id.image_view_usb);
        image_view_network.setBackgroundResource(R.mipmap.radio_unchecked);
        image_view_bluetooth.setBackgroundResource(R.mipmap.radio_checked);
        image_view_usb.setBackgroundResource(R.mipmap.radio_unchecked);
        mConnectivity = Connectivity.BLUETOOTH;
        mPrinterStep = Printer_Step.INFO_GATE;
        UpdateState();
    }

    /**
     * Turns the Bluetooth adapter on if it is off, then reports whether coarse location is
     * granted. From API 23 a missing grant starts the system prompt and returns false, so the
     * caller stops and the answer comes back through onRequestPermissionsResult. Below API 23 the
     * permission is granted at install, so the method returns true. The caller must already know
     * that an adapter exists, as bluetooth_onClick does through mHasBluetooth.
     */
    public boolean hasBluetoothPermission() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION_PERMISSIONS);
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * Chooses the USB gate the same way network_onClick chooses the network gate, guarded by
     * mHasUsb instead of mHasWifi.
     */
    public void usb_onClick(View v) {
        if (mPrinterStep == Printer_Step.CHOOSE_GATE || mPrinterStep == Printer_Step.INFO_GATE || mPrinterStep == Printer_Step.SELECT_PRINTER || mPrinterStep == Printer_Step.NO_PRINTERS_FOUND) {
            if (mHasUsb) {
                ImageView image_view_network = (ImageView) findViewById(R.id.image_view_network);
                ImageView image_view_bluetooth = (ImageView) findViewById(R.id.image_view_bluetooth);
                ImageView image_view_usb = (ImageView) findViewById(R.id.image_view_usb);
                image_view_network.setBackgroundResource(R.mipmap.radio_unchecked);
                image_view_bluetooth.setBackgroundResource(R.mipmap.radio_unchecked);
                image_view_usb.setBackgroundResource(R.mipmap.radio_checked);
                mConnectivity = Connectivity.USB;
                mPrinterStep = Printer_Step.INFO_GATE;
                UpdateState();
            } else {
                Toast toast = Toast.makeText(this, mResMng.getString(R.string.screen_printer_usb_not_enabled, "screen_printer_usb_not_enabled"), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Moves START to CHOOSE_GATE and INFO_GATE to SEARCH_PRINTER. In SELECT_PRINTER it uploads
     * mPrinterList and closes the screen if the upload succeeds. Taps in the other steps do
     * nothing.
     */
    public void next_onClick(View v) {
        switch (mPrinterStep) {
            case START:
                mPrinterStep = Printer_Step.CHOOSE_GATE;
                UpdateState();
                break;
            case INFO_GATE:
                mPrinterStep = Printer_Step.SEARCH_PRINTER;
                UpdateState();
                break;
            case SELECT_PRINTER:
                final TextView nextBtn = (TextView) findViewById(R.id.button_next);
                final ImageView nextSpinnerImgView = (ImageView) findViewById(R.id.image_view_next_spinner);
                // The button is hidden and a spinner shown during the upload, so the upload cannot
                // be started twice.
                nextBtn.setVisibility(View.GONE);
                nextSpinnerImgView.setVisibility(View.VISIBLE);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                nextSpinnerImgView.startAnimation(rotateAnimation);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean uploaded = ApiClient.uploadPrintersToServer(mPrinterList);
                        // Restores the button on the UI thread whatever the upload returned, so a
                        // failed upload can be tried again from the same step.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextSpinnerImgView.clearAnimation();
                                nextBtn.setVisibility(View.VISIBLE);
                                nextSpinnerImgView.setVisibility(View.GONE);
                            }
                        });
                        // On failure the screen stays on SELECT_PRINTER and sends the app's own
                        // connectivity-change broadcast with from_heartbeat set to false.
                        if (uploaded) {
                            finish();
                            overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("com.galralor.restaurantApp.CONNECTIVITY_CHANGE");
                            intent.putExtra("from_heartbeat", false);
                            sendBroadcast(intent);
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * The layout's back button and the system back key both go through goBack.
     */
    public void back_onClick(View v) {
        goBack();
    }

    /**
     * Called from the search thread. The whole body is posted to the UI thread because it builds
     * views and changes the step.
     */
    public void UpdateDiscoveredPrintersView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDiscoveredPrintersList.size() > 0) {
                    LinearLayout layout_printer_list = (LinearLayout) findViewById(R.id.layout_printer_list);
                    // Old rows are removed before new ones are added, so repeated searches do not
                    // stack rows. With no results the old rows stay, but NO_PRINTERS_FOUND hides
                    // the list.
                    layout_printer_list.removeAllViews();
                    for (Printer printer : mDiscoveredPrintersList) {
                        PrinterView view = new PrinterView(PrinterActivity.this);
                        view.SetPrinterItem(printer);
                        layout_printer_list.addView(view);
                    }
                    // The step is set before UpdateState so that the redraw shows the list or the
                    // no-printers message.
                    mPrinterStep = Printer_Step.SELECT_PRINTER;
                } else {
                    mPrinterStep = Printer_Step.NO_PRINTERS_FOUND;
                }
                UpdateState();
            }
        });
    }

    /**
     * Each remove button passes the index of its START row, from 0 for row 1 to 4 for row 5,
     * matching the order in which UpdateState fills the rows.
     */
    public void remove_printer_1_onClick(View v) {
        removePrinterAt(0);
    }

    public void remove_printer_2_onClick(View v) {
        removePrinterAt(1);
    }

    public void remove_printer_3_onClick(View v) {
        removePrinterAt(2);
    }

    public void remove_printer_4_onClick(View v) {
        removePrinterAt(3);
    }

    public void remove_printer_5_onClick(View v) {
        removePrinterAt(4);
    }

    /**
     * Removes the printer from the list at once and shows a spinner on its row while the shorter
     * list uploads. If the upload fails, the printer goes back in at the same position. The START
     * rows are then redrawn either way. One removal runs at a time: another remove tap before its
     * upload has answered is ignored.
     */
    void removePrinterAt(final int index) {
        if (mIsRemoving) {
            return;
        }
        mIsRemoving = true;
        // The printer is removed before the upload, so the server receives the list without it,
        // and later entries shift down by one. Example: [A, B, C] with index 1 becomes [A, C].
        final Printer printerItem = mPrinterList.remove(index);
        ImageView removeSpinner = null;
        LinearLayout removeLayout = null;
        // Picks the spinner and remove control of the tapped row. The handlers pass only 0 to 4,
        // so one case always matches.
        switch (index) {

            case 0:
                removeSpinner = (ImageView) findViewById(R.id.image_view_remove_spinner_1);
                removeLayout = (LinearLayout) findViewById(R.id.layout_remove_1);
                break;
            case 1:
                removeSpinner = (ImageView) findViewById(R.id.image_view_remove_spinner_2);
                removeLayout = (LinearLayout) findViewById(R.id.layout_remove_2);
                break;
            case 2:
                removeSpinner = (ImageView) findViewById(R.id.image_view_remove_spinner_3);
                removeLayout = (LinearLayout) findViewById(R.id.layout_remove_3);
                break;
            case 3:
                removeSpinner = (ImageView) findViewById(R.id.image_view_remove_spinner_4);
                removeLayout = (LinearLayout) findViewById(R.id.layout_remove_4);
                break;
            case 4:
                removeSpinner = (ImageView) findViewById(R.id.image_view_remove_spinner_5);
                removeLayout = (LinearLayout) findViewById(R.id.layout_remove_5);
                break;
        }
        final LinearLayout removeLayoutFinal = removeLayout;
        final ImageView removeSpinnerFinal = removeSpinner;

        // The remove control on that row is swapped for a spinning image until the upload answers.
        removeLayout.setVisibility(View.GONE);
        removeSpinner.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        removeSpinner.startAnimation(rotateAnimation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The upload runs on a worker thread and sends the shortened list.
                final Boolean isUploaded = ApiClient.uploadPrintersToServer(mPrinterList);
                // On failure the printer is put back at its old index, so [A, C] returns to [A, B,
                // C] and the rows look as they did before.
                if (!isUploaded) {
                    mPrinterList.add(index, printerItem);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The controls are restored and the flag cleared on the UI thread before
                        // the redraw, so the next removal can start only once this one has been
                        // redrawn.
                        removeLayoutFinal.setVisibility(View.VISIBLE);
                        removeSpinnerFinal.clearAnimation();
                        removeSpinnerFinal.setVisibility(View.GONE);
                        mIsRemoving = false;
                        UpdateState();
                    }
                });

            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Uploads the current list and then closes the screen, whatever the upload returns. An empty
     * list (not loaded yet, or cleared for a new search with nothing chosen) is not uploaded, so
     * the saved printers stay. The work runs off the UI thread so the network call does not block
     * it.
     */
    public void goBack() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mPrinterList.isEmpty()) {
                    ApiClient.uploadPrintersToServer(mPrinterList);
                }
                finish();
                overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
            }
        }).start();
    }

    /**
     * Hides the connection banner when connected. Otherwise it puts message into the banner's text
     * and shows the banner.
     */
    @Override
    public void updateConnectionStatus(boolean connected, String message) {
        AnimatingLinearLayout layout_connection_status = (AnimatingLinearLayout) findViewById(R.id.layout_connection_status);

        if (connected) {
            layout_connection_status.hide(true);
        } else {
            ((TextView) findViewById(R.id.text_view_connection)).setText(message);
            layout_connection_status.show(true);
        }
    }

    /**
     * Fills the static labels from mResMng. It runs in onCreate after setContentView because the
     * views exist only once the layout is inflated. UpdateState later replaces some of these
     * texts, such as the two message lines and the next button.
     */
    private void SetInitialStrings() {
        String text = mResMng.getString(R.string.screen_order_list_settings_item_printer, "screen_order_list_settings_item_printer");
        ((TextView) findViewById(R.id.text_view_screen_title)).setText(text);
        text = mResMng.getString(R.string.screen_printer_cable_or_wifi, "screen_printer_cable_or_wifi");
        ((TextView) findViewById(R.id.text_view_cable_or_wifi)).setText(text);
        text = mResMng.getString(R.string.screen_printer_bluetooth, "screen_printer_bluetooth");
        ((TextView) findViewById(R.id.text_view_printer_bluetooth)).setText(text);
        text = mResMng.getString(R.string.screen_printer_usb, "screen_printer_usb");
        ((TextView) findViewById(R.id.button_circle)).setText(text);
        text = mResMng.getString(R.string.screen_printer_connect_thermal_printer, "screen_printer_connect_thermal_printer");
        ((TextView) findViewById(R.id.text_view_message_1)).setText(text);
        text = mResMng.getString(R.string.screen_printer_this_way, "screen_printer_this_way");
        ((TextView) findViewById(R.id.text_view_message_2)).setText(text);
        text = mResMng.getString(R.string.screen_printer_we_support, "screen_printer_we_support");
        ((TextView) findViewById(R.id.text_view_we_support)).setText(text);
        text = mResMng.getString(R.string.screen_printer_supported_epson, "screen_printer_supported_epson");
        ((TextView) findViewById(R.id.text_view_supported_epson)).setText(text);
        text = mResMng.getString(R.string.screen_printer_supported_seiko, "screen_printer_supported_seiko");
        ((TextView) findViewById(R.id.text_view_supported_seiko)).setText(text);
        text = mResMng.getString(R.string.screen_printer_supported_star, "screen_printer_supported_star");
        ((TextView) findViewById(R.id.text_view_supported_star)).setText(text);
        text = mResMng.getString(R.string.screen_printer_supported_other, "screen_printer_supported_other");
        ((TextView) findViewById(R.id.text_view_supported_other)).setText(text);
        text = mResMng.getString(R.string.screen_printer_this_device, "screen_printer_this_device");
        ((TextView) findViewById(R.id.text_view_device_1)).setText(text);
        text = mResMng.getString(R.string.screen_printer_wifi_router, "screen_printer_wifi_router");
        ((TextView) findViewById(R.id.text_view_device_2)).setText(text);
        text = mResMng.getString(R.string.screen_printer_thermal_printer, "screen_printer_thermal_printer");
        ((TextView) findViewById(R.id.text_view_device_3)).setText(text);
        text = mResMng.getString(R.string.screen_printer_choose_connect, "screen_printer_choose_connect");
        ((TextView) findViewById(R.id.text_view_center)).setText(text);
        text = mResMng.getString(R.string.screen_printer_next, "screen_printer_next");
        ((TextView) findViewById(R.id.button_next)).setText(text);
    }

    /**
     * Steps of the screen in their usual order: START, then CHOOSE_GATE after next, INFO_GATE
     * after a gate tap, SEARCH_PRINTER after next, and SELECT_PRINTER or NO_PRINTERS_FOUND from
     * the search result. From INFO_GATE, SELECT_PRINTER and NO_PRINTERS_FOUND, a gate tap leads
     * back to INFO_GATE.
     */
    public enum Printer_Step {
        START,
        CHOOSE_GATE,
        INFO_GATE,
        SEARCH_PRINTER,
        SELECT_PRINTER,
        NO_PRINTERS_FOUND
    }
}
