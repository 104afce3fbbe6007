/*
 * Coordinates local printers: it finds them over Bluetooth or through Epson, Star and Seiko
 * discovery, prints a list of jobs, and starts PrintService for an order when the server has
 * printers. One shared instance runs search and print as synchronized methods, so these calls on
 * that instance never overlap. printFromService and getWifiName are static and use the current
 * activity from View. The has-printers flag checked here is the one ApiClient stores in
 * MyAccountPreferenceUtils.
 */
package com.galralor.restaurantapp.printing;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galralor.restaurantapp.BaseActivity;
import com.galralor.restaurantapp.R;
import com.galralor.restaurantapp.ResumingServiceManager;
import com.galralor.restaurantapp.data.local.MyAccountPreferenceUtils;
import com.galralor.restaurantapp.printing.adapter.BluetoothDiscovery;
import com.galralor.restaurantapp.printing.adapter.EpsonDiscovery;
import com.galralor.restaurantapp.printing.adapter.SeikoDiscovery;
import com.galralor.restaurantapp.printing.adapter.StarDiscovery;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Manager {
    /**
     * Discovery window passed to the Epson, Seiko and Bluetooth searches. search sleeps for this
     * plus DISCOVERY_TIME_DELTA_MS, 11 s in total, before reading the results.
     */
    private static final Integer DISCOVERY_TIME_MS = 10000;
    private static final Integer DISCOVERY_TIME_DELTA_MS = 1000;
    private static Manager mInstance = null;

    public static Manager getInstance() {
        if (mInstance == null)
            mInstance = new Manager();

        return mInstance;
    }

    /**
     * A Bluetooth search returns BluetoothDiscovery's result directly. If that throws, the error
     * is shown and execution continues into the vendor searches with BLUETOOTH as the
     * connectivity. The three vendor searches run in parallel threads, and after the fixed sleep
     * their lists are merged in the order Epson, Seiko, Star. A search that has not returned by
     * then contributes nothing, because each thread adds its results only when its search
     * completes.
     */
    public synchronized ArrayList<Printer> search(final Connectivity connectivity) {
        ArrayList<Printer> allPrinters = new ArrayList<>();

        Log.i("PRINTING", "start device search for: " + connectivity.toString());
        if (connectivity == Connectivity.BLUETOOTH) {
            try {
                return BluetoothDiscovery.search(DISCOVERY_TIME_MS);
            } catch (Exception e) {
                View.showError(e);
            }
        }
        // Synchronized lists because the discovery threads add to them while this thread reads
        // them after the sleep.
        final List<Printer> epsonPrinterList = Collections.synchronizedList(new ArrayList<Printer>());
        final List<Printer> seikoPrinterList = Collections.synchronizedList(new ArrayList<Printer>());
        final List<Printer> starPrinterList = Collections.synchronizedList(new ArrayList<Printer>());

        Thread epsonDiscovery = new Thread(new Runnable() {
            public void run() {
                try {
                    epsonPrinterList.addAll(EpsonDiscovery.search(connectivity, DISCOVERY_TIME_MS));
                } catch (Exception e) {
                    View.showError(e);
                }
            }
        });

        Thread starDiscovery = new Thread(new Runnable() {
            public void run() {
                try {
                    starPrinterList.addAll(StarDiscovery.search(connectivity));
                } catch (Exception e) {
                    View.showError(e);
                }
            }
        });

        Thread seikoDiscovery = new Thread(new Runnable() {
            public void run() {
                try {
                    seikoPrinterList.addAll(SeikoDiscovery.search(connectivity, DISCOVERY_TIME_MS));
                } catch (Exception e) {
                    View.showError(e);
                }
            }
        });

        epsonDiscovery.start();
        starDiscovery.start();
        seikoDiscovery.start();

        // The threads are not joined; this sleep is the only wait, so every search that reaches
        // this point takes at least 11 s.
        Async.sleepWithoutException(DISCOVERY_TIME_MS + DISCOVERY_TIME_DELTA_MS);

        allPrinters.addAll(epsonPrinterList);
        allPrinters.addAll(seikoPrinterList);
        allPrinters.addAll(starPrinterList);

        // Only TCP printers get the Wi-Fi name, which ApiClient.uploadPrintersToServer later sends
        // as network.
        String wifiName = getWifiName();
        for(Printer printer: allPrinters){
            if(printer.connectivity == Connectivity.TCP)
                printer.wifiName = wifiName;
        }
        return allPrinters;
    }

    /**
     * Strips double quotes, since Android reports a known SSID wrapped in them. It returns UNKNOWN
     * only when the Wi-Fi service is unavailable.
     */
    public static String getWifiName() {
        WifiManager manager = (WifiManager) View.getActivityContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(manager == null)
            return "UNKNOWN";

        WifiInfo info = manager.getConnectionInfo();
        String ssid  = info.getSSID().replace("\"", "");
        return ssid;
    }

    /**
     * Prints the jobs one by one in list order, each through its own printer. A failed job does
     * not stop later ones, because print is called before the && is applied. The result is true
     * only if every job succeeded, and true for an empty list.
     */
    synchronized public Boolean print(ArrayList<Job> jobList) {
        Boolean isPrintSuccess = true;
        Log.i("PRINTING", "jobList " + jobList.toString());
        Integer id = 0;
        for(Job job: jobList){
            Log.i("PRINTING", "job id: " + id);
            Boolean isJobSuccess = job.printer.print(job);
            isPrintSuccess = isPrintSuccess && isJobSuccess;
            id++;
        }
        Log.i("PRINTING", "done with jobList");
        return isPrintSuccess;
    }

    public static void printFromService(int orderId){
        printFromService(orderId, false);
    }

    /**
     * When the server has printers, starts PrintService through ResumingServiceManager with the
     * order id under order_id. Otherwise it shows a toast only if showNoPrintersMessage is true,
     * and does nothing else.
     */
    public static void printFromService(int orderId, boolean showNoPrintersMessage){
        BaseActivity context = View.getActivityContext();
        if(MyAccountPreferenceUtils.Companion.instance(context).hasPrintersOnServer()) {
            Intent intent = new Intent(context, PrintService.class);
            intent.putExtra("order_id", orderId);
            ResumingServiceManager.getInstance().startService(context, intent);
        } else if (showNoPrintersMessage) {
            // Removes backslashes from the localized string before it is shown.
            View.showToast(context.mResMng.getString(R.string.screen_order_view_no_printers_set, "screen_order_view_no_printers_set").replace("\\", ""));
        }
    }
}
