// Stand-in for the thermal-printer SDK's PrinterManager (not served): the printer-facing API. It hands
// the transport to the SDK's own port classes (TcpManager for LAN, UsbManager for USB) and sends
// ESC/POS commands: initialize with the international character set and code page, text, raster
// images read from image files, and the cut. Bluetooth has no port class here and is refused.
package com.brilavik.sdk.thermalprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.brilavik.sdk.thermalprinter.port.ManagerBase;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.port.UsbManager;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class PrinterManager {
    /** Sockets are not kept open between jobs: each PrinterManager connects once. */
    private static final int SOCKET_KEEPING_TIME = 0;
    /** Data goes to the print socket (TcpManager sends ids 6 and 12 to the status socket). */
    private static final int PRINT_DATA = TcpManager.SOCKET_TYPE_PRINT;
    private static final int RASTER_BAND_ROWS = 256;

    private ManagerBase mPort;
    private int mSendTimeout;
    private int mReceiveTimeout;
    private int mInternationalCharacter;
    private int mCodePage;

    public void setSendTimeout(int timeout) {
        mSendTimeout = timeout;
    }

    /** Kept for replies from the printer; nothing sent here asks for one. */
    public void setReceiveTimeout(int timeout) {
        mReceiveTimeout = timeout;
    }

    public void setInternationalCharacter(int internationalCharacter) {
        mInternationalCharacter = internationalCharacter;
    }

    public void setCodePage(int codePage) {
        mCodePage = codePage;
    }

    /** LAN: address is the printer's IPv4 address. */
    public void connect(int printerModel, String address) throws PrinterException {
        checkNotConnected();
        TcpManager port = new TcpManager(SOCKET_KEEPING_TIME);
        port.connect(address);
        mPort = port;
        sendSettings();
    }

    /** Bluetooth: there is no Bluetooth port class in this SDK copy. */
    public void connect(int printerModel, String address, boolean secure) throws PrinterException {
        throw new PrinterException(PrinterException.ERROR_ACCESS_DENIED, PrinterConstants.PORT_CANNOT_USE);
    }

    /** USB: UsbManager opens the device whose product id is the model number. */
    public void connect(int printerModel, Context context) throws PrinterException {
        checkNotConnected();
        UsbManager port = new UsbManager();
        port.connect(printerModel, context);
        mPort = port;
        sendSettings();
    }

    public void disconnect() throws PrinterException {
        checkConnected();
        try {
            mPort.close(false);
        } finally {
            mPort = null;
        }
    }

    public void sendText(String text) throws PrinterException {
        if (text == null) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
                    String.format(PrinterConstants.INVALID_PARAM_NULL, "text"));
        }
        send(text.getBytes());
    }

    /** Prints the image in the file as a monochrome raster image (GS v 0); dark pixels print. */
    public void sendDataFile(String path) throws PrinterException {
        if (path == null || !new File(path).isFile()) {
            throw new PrinterException(PrinterException.ERROR_FILE_NOT_FOUND, PrinterConstants.FILE_NOT_FOUND);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, PrinterConstants.FILE_INVALID);
        }
        int width = bitmap.getWidth();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int band = 0; band < bitmap.getHeight(); band += RASTER_BAND_ROWS) {
            int rows = Math.min(RASTER_BAND_ROWS, bitmap.getHeight() - band);
            out.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                    (byte) rows, (byte) (rows >> 8)}, 0, 8);
            for (int row = 0; row < rows; row++) {
                bitmap.getPixels(pixels, 0, width, 0, band + row, width, 1);
                byte[] line = new byte[rowBytes];
                for (int col = 0; col < width; col++) {
                    int p = pixels[col];
                    int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                    if (Color.alpha(p) > 127 && luminance < 128) {
                        line[col / 8] |= (byte) (0x80 >> (col % 8));
                    }
                }
                out.write(line, 0, rowBytes);
            }
        }
        send(out.toByteArray());
    }

    /** Feeds the paper to the cutter, then cuts (GS V 66 0). */
    public void cutPaper(CuttingMethod method) throws PrinterException {
        if (method != CuttingMethod.CUT_PARTIAL) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
                    String.format(PrinterConstants.INVALID_PARAM_INVALID, "method"));
        }
        send(new byte[]{0x1D, 0x56, 66, 0});
    }

    /** LAN search, run by TcpManager; the arguments are passed on as they are. */
    public void startDiscoveryPrinter(PrinterListener listener, int retry, int timeout) throws PrinterException {
        checkNotConnected();
        mPort = new TcpManager(SOCKET_KEEPING_TIME);
        mPort.startDiscoveryPrinter(listener, retry, timeout);
    }

    public ArrayList<PrinterInfo> getFoundPrinter() {
        return mPort != null ? mPort.getFoundPrinter() : new ArrayList<PrinterInfo>();
    }

    /** ESC @ (initialize), ESC R (international character set), ESC t (code page). */
    private void sendSettings() throws PrinterException {
        send(new byte[]{0x1B, 0x40, 0x1B, 0x52, (byte) mInternationalCharacter, 0x1B, 0x74, (byte) mCodePage});
    }

    private void send(byte[] data) throws PrinterException {
        checkConnected();
        mPort.send(PRINT_DATA, data, mSendTimeout);
    }

    private void checkConnected() throws PrinterException {
        if (mPort == null || mPort.getConnectState() != ManagerBase.STATE_CONNECTED) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, PrinterConstants.PORT_CLOSE);
        }
    }

    private void checkNotConnected() throws PrinterException {
        if (mPort != null && mPort.getConnectState() != ManagerBase.STATE_NONE) {
            throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION, PrinterConstants.PORT_OPEN);
        }
    }
}
