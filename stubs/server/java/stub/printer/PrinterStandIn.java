// Stand-in for a network thermal printer (a device that can't be had here), for tests and runs on this
// machine. It listens on 127.0.0.1 on the raw printing port 9100 and records every byte it receives;
// it answers the ESC/POS printer-name query (GS I 67) that the Epson Finder stand-in sends, and on UDP
// port 26100 the search packet of the thermal-printer SDK's TcpManager, in the reply format that
// TcpManager and the stand-in PrinterBaseInfo read (13-byte header, then MAC, IPv4, model name).
package stub.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class PrinterStandIn {
    public static final String HOST = "127.0.0.1";
    public static final int PRINT_PORT = 9100;
    public static final int SEARCH_PORT = 26100;
    private static final byte[] MAC = {0x00, 0x11, 0x62, 0x00, 0x00, 0x01};

    private final String model;
    private final ServerSocket print;
    private final DatagramSocket search;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private PrinterStandIn(String model) throws IOException {
        this.model = model;
        print = new ServerSocket();
        print.setReuseAddress(true);
        print.bind(new InetSocketAddress(HOST, PRINT_PORT));
        search = new DatagramSocket(new InetSocketAddress(HOST, SEARCH_PORT));
        daemon(this::acceptLoop);
        daemon(this::searchLoop);
    }

    /** Starts a printer that reports the given model name. */
    public static PrinterStandIn start(String model) throws IOException {
        return new PrinterStandIn(model);
    }

    public void stop() {
        try { print.close(); } catch (IOException ignored) { }
        search.close();
    }

    /** Everything received on the printing port so far, as ISO-8859-1 text. */
    public synchronized String received() {
        return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void acceptLoop() {
        while (!print.isClosed()) {
            try {
                Socket socket = print.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            int last = -1, beforeLast = -1, n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (this) {
                    received.write(buffer, 0, n);
                }
                for (int i = 0; i < n; i++) {
                    int b = buffer[i] & 0xFF;
                    if (beforeLast == 0x1D && last == 0x49 && b == 0x43) {
                        // GS I 67: the printer name, as "_" name NUL
                        s.getOutputStream().write(("_" + model + "\0").getBytes(StandardCharsets.US_ASCII));
                        s.getOutputStream().flush();
                    }
                    beforeLast = last;
                    last = b;
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void searchLoop() {
        byte[] buffer = new byte[256];
        while (!search.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                search.receive(request);
                // a search request: 'S' at 0, command 0x88 at 6
                if (request.getLength() >= 13 && buffer[0] == 'S' && buffer[6] == (byte) 0x88) {
                    byte[] reply = searchReply();
                    search.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private byte[] searchReply() throws IOException {
        byte[] name = model.getBytes(StandardCharsets.US_ASCII);
        int length = 13 + MAC.length + 4 + name.length + 1;
        byte[] reply = new byte[length];
        reply[0] = 'S';
        reply[5] = (byte) 0xC1;
        reply[6] = (byte) 0x88;
        reply[11] = (byte) (length & 0xFF);
        reply[12] = (byte) (length >> 8);
        System.arraycopy(MAC, 0, reply, 13, MAC.length);
        System.arraycopy(InetAddress.getByName(HOST).getAddress(), 0, reply, 19, 4);
        System.arraycopy(name, 0, reply, 23, name.length);
        return reply;
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
