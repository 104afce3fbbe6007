/*
 * Finds printers for Manufacturer.SEIKO over TCP or USB and returns them as Printer entries. USB
 * discovery reads the attached devices from the platform USB manager and keeps those whose product
 * name contains a known model prefix. TCP discovery runs the SDK's discovery on the configured
 * broadcast address, waits past its timeout and keeps only entries that have an IP address and no
 * Bluetooth address. Any other connectivity returns an empty list rather than an error.
 */
package com.galralor.restaurantapp.printing.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.galralor.restaurantapp.R;
import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manufacturer;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;
import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.port.TcpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SeikoDiscovery {
    /**
     * Extra wait added to the discovery timeout before results are read; a timeout of 3000 makes
     * the thread sleep 3100 ms.
     */
    private static final Integer DELTA_MS = 100;

    public static ArrayList<Printer> search(Connectivity connectivity, Integer timeout) throws Exception {
        ArrayList<Printer> foundPrinters;
        switch (connectivity) {
            case TCP:
                foundPrinters = searchTcp(timeout);
                break;
            case USB:
                foundPrinters = searchUsb();
                break;
            default:
                foundPrinters = new ArrayList<>();
                break;
        }
        return foundPrinters;
    }

    private static ArrayList<Printer> searchUsb() {
        ArrayList<Printer> seikoList = new ArrayList<Printer>();
        // UsbDevice.getProductName exists only from API 21, so older devices return an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return seikoList;
        }
        Context context = View.getActivityContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Set<Map.Entry<String, UsbDevice>> deviceEntryList = deviceList.entrySet();
            Iterator<Map.Entry<String, UsbDevice>> deviceEntryListIterator = deviceEntryList.iterator();
            while (deviceEntryListIterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = deviceEntryListIterator.next();
                UsbDevice device = entry.getValue();
                // The map key, the platform's device name, is stored as the printer address.
                String deviceName = entry.getKey();
                String productName = device.getProductName();
                // Matching ignores case and looks for 'rp-' or 'dpu-' anywhere in the product
                // name. Devices without a product name are skipped.
                if (productName != null && (productName.toLowerCase().contains("rp-") || productName.toLowerCase().contains("dpu-"))) {
                    seikoList.add(new Printer(Manufacturer.SEIKO, Connectivity.USB, deviceName, productName));
                }
            }
        }
        return seikoList;
    }

    private static ArrayList<Printer> searchTcp(Integer timeout) throws Exception {
        ArrayList<Printer> seikoList = new ArrayList<Printer>();

        PrinterManager manager = new PrinterManager();
        // This assigns a static SDK field, so the address also applies to any later TCP search
        // that reads it.
        TcpManager.BROADCAST_ADDRESS = View.getActivityContext().getString(R.string.printer_search_address);

        // The listener only logs. Results are read from the manager after the sleep, not taken
        // from the event.
        manager.startDiscoveryPrinter(new PrinterListener() {
            public void finishEvent(PrinterEvent event) {
                if (event.getEventType() == 1) {
                    Log.i("PRINTING", "SEIKO Discovery: Discovery finished.");
                }
            }
        }, 1, timeout);
        Async.sleepWithoutException(timeout + DELTA_MS);

        for (PrinterInfo info : manager.getFoundPrinter()) {
            // Entries with no IP address, or with a Bluetooth address, are skipped so that only
            // network printers remain, named by their model name.
            if (info.getIpAddress().isEmpty() || !info.getBluetoothAddress().isEmpty()) {
                continue;
            }
            seikoList.add(new Printer(Manufacturer.SEIKO, Connectivity.TCP, info.getIpAddress(), info.getPrinterModelName()));
        }
        return seikoList;
    }
}
