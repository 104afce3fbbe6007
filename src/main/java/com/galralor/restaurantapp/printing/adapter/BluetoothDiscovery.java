/*
 * Collects nearby Bluetooth printers during a timed radio scan. search resets a shared static
 * list, starts discovery, blocks for the given timeout, cancels discovery and returns a copy of
 * the list. addDevice appends to that same list under the same class lock, so it can run alongside
 * search. A device is kept only if it has a name that maps to a known Manufacturer and an address
 * not already listed, and a leading brand word is stripped from its stored name.
 */
package com.galralor.restaurantapp.printing.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manufacturer;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;

import java.util.ArrayList;

public class BluetoothDiscovery {

    /**
     * Shared between search and addDevice and guarded by the class monitor. Each search replaces
     * it with a new empty list, so results from an earlier scan are dropped.
     */
    private static ArrayList<Printer> printerList;

    public static ArrayList<Printer> search(Integer bluetoothScanningTimeout) {
        synchronized (BluetoothDiscovery.class) {
            BluetoothDiscovery.printerList = new ArrayList<>();
        }

        Log.i("PRINTING", "BLUETOOTH DISCOVERY: start");
        View.getActivityContext();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Cancelling first stops any scan already running, so the new scan starts from a stopped
        // state.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();

        Log.i("PRINTING", "BLUETOOTH DISCOVERY: before sleep");
        // The calling thread blocks for the whole timeout. Any device passed to addDevice during
        // this wait is collected.
        Async.sleepWithoutException(bluetoothScanningTimeout);

        // Stops the radio scan once the wait ends. Devices that addDevice receives after this
        // point land in the static list, not in the copy returned.
        bluetoothAdapter.cancelDiscovery();
        synchronized (BluetoothDiscovery.class) {
            Log.i("PRINTING", "BLUETOOTH DISCOVERY: after cleanup, list size is: " + BluetoothDiscovery.printerList.size());
            // A copy is returned so that later addDevice calls or the next search cannot change
            // the caller's list.
            return new ArrayList<>(BluetoothDiscovery.printerList);
        }
    }

    public synchronized static void addDevice(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();
        // Nameless devices are skipped because the manufacturer is detected from the name.
        if (name == null) {
            return;
        }
        // Linear scan for an entry with the same address, so a device reported twice is added
        // once.
        for (Printer p : BluetoothDiscovery.printerList) {
            if (p.address.equals(bluetoothDevice.getAddress())) {
                return;
            }
        }

        Log.i("PRINTING", "BLUETOOTH DEVICE: possible printer at " + bluetoothDevice.getAddress() + " with name: " + name);

        Manufacturer manufacturer = Manufacturer.getFromModelNameString(name);
        if (manufacturer == Manufacturer.UNKNOWN) {
            return;
        }
        // The prefix check ignores case but cuts from the original name. For example, 'Star
        // TSP100' loses its five-character 'STAR ' prefix and becomes 'TSP100'.
        String uppercaseName = name.toUpperCase();
        if (uppercaseName.startsWith("STAR ")) {
            name = name.substring(5);
        } else if (uppercaseName.startsWith("EPSON ")) {
            name = name.substring(6);
        } else if (uppercaseName.startsWith("SEIKO ")) {
            name = name.substring(6);
        }
        Printer printer = new Printer(manufacturer, Connectivity.BLUETOOTH,  bluetoothDevice.getAddress(), name);
        BluetoothDiscovery.printerList.add(printer);
    }
}
