/*
 * Lists printers for Manufacturer.STAR on one connectivity. After a fixed one-second pause, it
 * asks StarIO for ports with the matching prefix and wraps each port's name and model into a
 * Printer.
 */
package com.galralor.restaurantapp.printing.adapter;

import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manufacturer;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import java.util.ArrayList;

public class StarDiscovery {
    public static ArrayList<Printer> search(Connectivity connectivity) throws Exception {
        ArrayList<Printer> starList = new ArrayList<Printer>();
        // Blocks the calling thread for 1000 ms before every search.
        Async.sleepWithoutException(1000);
        // The port prefix comes from the enum name, for example "TCP:" or "USB:"; StarIO names
        // Bluetooth "BT:".
        String portName = connectivity == Connectivity.BLUETOOTH ? "BT:" : connectivity.toString() + ":";
        ArrayList<PortInfo> portList = StarIOPort.searchPrinter(portName, View.getActivityContext());
        for (PortInfo portInfo : portList) {
            // The full port name returned by StarIO is stored as the printer address.
            starList.add(new Printer(Manufacturer.STAR, connectivity, portInfo.getPortName(), portInfo.getModelName()));
        }
        return starList;
    }
}
