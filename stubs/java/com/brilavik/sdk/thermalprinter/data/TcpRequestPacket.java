// Stand-in for the thermal-printer SDK's TcpRequestPacket (not served): the search request that
// TcpManager broadcasts. The 13-byte header follows what TcpManager's reply parser reads: 'S' at 0,
// a flag at 5 (0xC1 in a reply; here the request flag 0x41, the reply flag without the reply bit),
// the command at 6 and the total length, little-endian, at 11-12. The other bytes are zero.
package com.brilavik.sdk.thermalprinter.data;

public class TcpRequestPacket {
    private static final int HEADER_SIZE = 13;

    private final byte mCommand;

    public TcpRequestPacket(byte command) {
        mCommand = command;
    }

    public byte[] getPacketData() {
        byte[] data = new byte[HEADER_SIZE];
        data[0] = 0x53;
        data[5] = 0x41;
        data[6] = mCommand;
        data[11] = (byte) (HEADER_SIZE & 0xFF);
        data[12] = (byte) (HEADER_SIZE >> 8);
        return data;
    }
}
