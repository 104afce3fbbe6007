/*
 * Printer connection types, with conversion to and from server labels, where TCP is called LAN.
 */
package com.galralor.restaurantapp.printing;

public enum Connectivity {
    TCP,
    USB,
    BLUETOOTH,
    UNKNOWN;

    /**
     * Substring checks in order: any text containing LAN gives TCP; text with no known label gives
     * UNKNOWN.
     */
    public static Connectivity getFromString(String connectivity) {
        if(connectivity.contains("LAN"))
            return TCP;
        else if(connectivity.contains("BLUETOOTH"))
            return BLUETOOTH;
        else if(connectivity.contains("USB"))
            return USB;
        return UNKNOWN;
    }

    public String toServerString() {
        if (this == TCP)
            return "LAN";
        return this.toString();
    }
}
