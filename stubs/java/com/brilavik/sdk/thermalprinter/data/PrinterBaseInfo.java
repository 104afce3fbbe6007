// Stand-in for the thermal-printer SDK's PrinterBaseInfo (not served): reads a search reply body.
// TcpManager fixes only the reply header; the body layout read here is this stand-in's own:
// bytes 0-5 MAC address, 6-9 IPv4 address, then the model name in ASCII up to the first zero byte.
package com.brilavik.sdk.thermalprinter.data;

import java.nio.charset.StandardCharsets;

public class PrinterBaseInfo {
    private static final int MAC_OFFSET = 0;
    private static final int IP_OFFSET = 6;
    private static final int NAME_OFFSET = 10;

    private final String mMacAddress;
    private final String mIpAddress;
    private final String mModelName;

    public PrinterBaseInfo(byte[] data) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            mac.append(i > 0 ? ":" : "").append(String.format("%02X", data[MAC_OFFSET + i] & 0xFF));
        }
        mMacAddress = mac.toString();
        mIpAddress = (data[IP_OFFSET] & 0xFF) + "." + (data[IP_OFFSET + 1] & 0xFF) + "."
                + (data[IP_OFFSET + 2] & 0xFF) + "." + (data[IP_OFFSET + 3] & 0xFF);
        int end = NAME_OFFSET;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        mModelName = new String(data, NAME_OFFSET, end - NAME_OFFSET, StandardCharsets.US_ASCII);
    }

    public String getModelName() {
        return mModelName;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }
}
