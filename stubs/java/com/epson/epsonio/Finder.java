// Stand-in for Epson ePOS2 SDK's epsonio Finder (not served): device discovery. This stand-in has no
// Epson discovery protocol: for a network search it asks the printer at the target address on the raw
// printing port 9100 for its name (ESC/POS GS I 67, answered as "_" name NUL) and lists it when it
// answers. A broadcast target or a USB search finds no devices.
package com.epson.epsonio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class Finder {
    private static final int DEV_TYPE_TCP = 257;
    private static final int PORT = 9100;
    private static final int TIMEOUT_MS = 2000;
    private static DeviceInfo[] sFound = null;

    /**
     * Blocks until the search ends; Epson's Finder searches in the background while the caller
     * polls the list.
     */
    public static synchronized void start(Context context, int deviceType, String target) {
        ArrayList<DeviceInfo> found = new ArrayList<>();
        if (deviceType == DEV_TYPE_TCP && target != null) {
            String name = askName(target);
            if (name != null) {
                found.add(new DeviceInfo(deviceType, name, "", target));
            }
        }
        sFound = found.toArray(new DeviceInfo[0]);
    }

    public static synchronized DeviceInfo[] getDeviceInfoList(int filter) {
        return sFound;
    }

    public static synchronized void stop() {
        sFound = null;
    }

    private static String askName(String target) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(target, PORT), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write(new byte[]{0x1D, 0x49, 0x43});
            InputStream in = socket.getInputStream();
            if (in.read() != '_') {
                return null;
            }
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            for (int b = in.read(); b > 0; b = in.read()) {
                name.write(b);
            }
            return name.toString("US-ASCII");
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
