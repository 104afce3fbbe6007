// Stand-in for Epson ePOS2 SDK's Printer (not served). Builds the ticket as ESC/POS bytes, connects to a
// "TCP:<host>" target on port 9100 (the raw printing port) and writes the ticket there on sendData,
// reporting the result to the ReceiveListener. Bluetooth and USB targets are not supported.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Printer {
    private static final int PORT = 9100;
    private static final String TCP_PREFIX = "TCP:";
    private static final int RASTER_BAND_ROWS = 256;

    // error statuses of Epos2Exception
    private static final int ERR_PARAM = 1;
    private static final int ERR_CONNECT = 2;
    private static final int ERR_ILLEGAL = 5;
    private static final int ERR_ALREADY_OPENED = 11;
    private static final int ERR_UNSUPPORTED = 15;
    // codes passed to ReceiveListener
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_ERR_PORT = 10;

    private final ByteArrayOutputStream mCommands = new ByteArrayOutputStream();
    private ReceiveListener mListener;
    private Socket mSocket;

    /**
     * Series, language and context are ignored; ePOS2 uses the series to pick the printer model.
     */
    public Printer(int printerSeries, int lang, Context context) {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        mListener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (mSocket != null) {
            throw new Epos2Exception(ERR_ALREADY_OPENED);
        }
        if (target == null || !target.startsWith(TCP_PREFIX)) {
            throw new Epos2Exception(ERR_UNSUPPORTED);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(target.substring(TCP_PREFIX.length()), PORT), timeout);
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(socket);
            throw new Epos2Exception(ERR_CONNECT);
        }
        mSocket = socket;
    }

    public void disconnect() throws Epos2Exception {
        if (mSocket == null) {
            throw new Epos2Exception(ERR_ILLEGAL);
        }
        closeQuietly(mSocket);
        mSocket = null;
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(mSocket != null && mSocket.isConnected() && !mSocket.isClosed());
    }

    /** Writes the buffered commands, preceded by ESC @ (initialize), and reports to the listener. */
    public void sendData(int timeout) throws Epos2Exception {
        if (mSocket == null) {
            throw new Epos2Exception(ERR_ILLEGAL);
        }
        int code = CODE_SUCCESS;
        try {
            mSocket.getOutputStream().write(new byte[]{0x1B, 0x40});
            mSocket.getOutputStream().write(mCommands.toByteArray());
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            closeQuietly(mSocket);
            code = CODE_ERR_PORT;
        }
        if (mListener != null) {
            mListener.onPtrReceive(this, code, getStatus(), "");
        }
    }

    public void clearCommandBuffer() {
        mCommands.reset();
    }

    public void addTextFont(int font) throws Epos2Exception {
        write(0x1B, 0x4D, checkRange(font, 0, 4));
    }

    public void addTextAlign(int align) throws Epos2Exception {
        write(0x1B, 0x61, checkRange(align, 0, 2));
    }

    public void addLineSpace(int linespc) throws Epos2Exception {
        write(0x1B, 0x33, checkRange(linespc, 0, 255));
    }

    /** Only language 0, the printer's default character set, is supported; it needs no command. */
    public void addTextLang(int lang) throws Epos2Exception {
        if (lang != 0) {
            throw new Epos2Exception(ERR_UNSUPPORTED);
        }
    }

    public void addTextSize(int width, int height) throws Epos2Exception {
        write(0x1D, 0x21, (checkRange(width, 1, 8) - 1) << 4 | (checkRange(height, 1, 8) - 1));
    }

    /** Reverse, underline and emphasis are on for 1; color is ignored (one-color printing). */
    public void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
        write(0x1D, 0x42, reverse == 1 ? 1 : 0);
        write(0x1B, 0x2D, ul == 1 ? 1 : 0);
        write(0x1B, 0x45, em == 1 ? 1 : 0);
    }

    public void addHPosition(int x) throws Epos2Exception {
        checkRange(x, 0, 65535);
        write(0x1B, 0x24, x & 0xFF, x >> 8);
    }

    public void addText(String data) throws Epos2Exception {
        if (data == null) {
            throw new Epos2Exception(ERR_PARAM);
        }
        byte[] bytes = data.getBytes();
        mCommands.write(bytes, 0, bytes.length);
    }

    public void addFeedUnit(int unit) throws Epos2Exception {
        write(0x1B, 0x4A, checkRange(unit, 0, 255));
    }

    /** Type 0 cuts at once; any other type feeds to the cutter first. Both cut partially. */
    public void addCut(int type) throws Epos2Exception {
        if (type == 0) {
            write(0x1D, 0x56, 1);
        } else {
            write(0x1D, 0x56, 66, 0);
        }
    }

    /**
     * Adds the given area of the bitmap as a monochrome raster image (GS v 0) in bands; a pixel
     * darker than mid grey prints. Color, mode, halftone, brightness and compress are ignored.
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        if (data == null || width <= 0 || height <= 0 || x < 0 || y < 0
                || x + width > data.getWidth() || y + height > data.getHeight()) {
            throw new Epos2Exception(ERR_PARAM);
        }
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width];
        for (int band = 0; band < height; band += RASTER_BAND_ROWS) {
            int rows = Math.min(RASTER_BAND_ROWS, height - band);
            write(0x1D, 0x76, 0x30, 0, rowBytes & 0xFF, rowBytes >> 8, rows & 0xFF, rows >> 8);
            for (int row = 0; row < rows; row++) {
                data.getPixels(pixels, 0, width, x, y + band + row, width, 1);
                byte[] line = new byte[rowBytes];
                for (int col = 0; col < width; col++) {
                    int p = pixels[col];
                    int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                    if (Color.alpha(p) > 127 && luminance < 128) {
                        line[col / 8] |= (byte) (0x80 >> (col % 8));
                    }
                }
                mCommands.write(line, 0, rowBytes);
            }
        }
    }

    private int checkRange(int value, int min, int max) throws Epos2Exception {
        if (value < min || value > max) {
            throw new Epos2Exception(ERR_PARAM);
        }
        return value;
    }

    private void write(int... bytes) {
        for (int b : bytes) {
            mCommands.write(b);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
