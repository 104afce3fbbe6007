/*
 * Finds printers for Manufacturer.EPSON over TCP or USB through the Finder. It starts a search for
 * the chosen connectivity, waits for the timeout, reads the device list once, stops the finder and
 * converts each entry into a Printer. Any other connectivity throws before a search starts.
 */
package com.galralor.restaurantapp.printing.adapter;

import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.Finder;
import com.galralor.restaurantapp.R;
import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Manufacturer;
import com.galralor.restaurantapp.printing.Printer;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.View;

import java.util.ArrayList;

public class EpsonDiscovery {
    public static ArrayList<Printer> search(Connectivity connectivity, Integer timeout) throws Exception {
        ArrayList<Printer> epsonList = new ArrayList<Printer>();

        Integer type;
        String target;
        switch (connectivity) {
            case TCP:
                // TCP discovery broadcasts to the search address setting (the limited broadcast
                // address by default); USB discovery takes no target.
                type = 257;
                target = View.getActivityContext().getString(R.string.printer_search_address);
                break;
            case USB:
                type = 259;
                target = null;
                break;
            default:
                throw new Exception("EPSON Discovery: Connectivity type not supported: " + connectivity.toString());
        }

        // Results are read once, after the full timeout and before stop is called. Nothing found
        // after that read is returned.
        Finder.start(View.getActivityContext(), type, target);
        Async.sleepWithoutException(timeout);
        DeviceInfo deviceInfoList[] = Finder.getDeviceInfoList(-2);
        Finder.stop();

        // A null device list yields an empty result instead of an error.
        if (deviceInfoList != null) {
            for (DeviceInfo deviceInfo : deviceInfoList) {
                String address;
                String name;
                switch (connectivity) {
                    case TCP:
                        address = deviceInfo.getIpAddress();
                        name = deviceInfo.getPrinterName();
                        break;
                    case USB:
                        // For USB, the device name becomes the address and the numeric device
                        // type, turned into a string, serves as the name.
                        address = deviceInfo.getDeviceName();
                        name = deviceInfo.getDeviceType() + "";
                        break;
                    default:
                        // Not reached for the two accepted connectivities; it keeps address and
                        // name definitely assigned before use.
                        continue;
                }
                epsonList.add(new Printer(Manufacturer.EPSON, connectivity, address, name));
            }
        }
        return epsonList;
    }
}
