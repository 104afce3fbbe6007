// Stand-in for a network thermal printer (a device that can't be had here), for tests and runs on this
// machine. It listens on 127.0.0.1 on the raw printing port 9100 and records every byte it receives;
// it answers the ESC/POS printer-name query (GS I 67) that the Epson Finder stand-in sends, and on UDP
// port 26100 the search packet of the thermal-printer SDK's TcpManager, in the reply format that
// TcpManager and the stand-in PrinterBaseInfo read (13-byte header, then MAC, IPv4, model name).
// To the served StarIO it is a Star LAN printer that is online and has paper: it answers StarIO's UDP
// query on port 22222 with its model name (at offset 36), walks the commands it receives as a Star
// printer does to count the ETB commands (from the last ESC RS E; the data of the raster line, StarLine
// and StarPRNT image commands is skipped), and on port 9101 answers each status request with an
// automatic status block that carries that count.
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class PrinterStandIn {
    public static final String HOST = "127.0.0.1";
    public static final int PRINT_PORT = 9100;
    public static final int SEARCH_PORT = 26100;
    public static final int STAR_STATUS_PORT = 9101;
    public static final int STAR_INFO_PORT = 22222;
    private static final int ESC = 0x1B;
    private static final int ETB = 0x17;
    private static final byte[] MAC = {0x00, 0x11, 0x62, 0x00, 0x00, 0x01};

    private final String model;
    private final ServerSocket print;
    private final DatagramSocket search;
    private final ServerSocket starStatus;
    private final DatagramSocket starInfo;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final AtomicInteger etbCount = new AtomicInteger();

    private PrinterStandIn(String model) throws IOException {
        this.model = model;
        print = new ServerSocket();
        print.setReuseAddress(true);
        print.bind(new InetSocketAddress(HOST, PRINT_PORT));
        search = new DatagramSocket(new InetSocketAddress(HOST, SEARCH_PORT));
        starStatus = new ServerSocket();
        starStatus.setReuseAddress(true);
        starStatus.bind(new InetSocketAddress(HOST, STAR_STATUS_PORT));
        starInfo = new DatagramSocket(new InetSocketAddress(HOST, STAR_INFO_PORT));
        daemon(this::acceptLoop);
        daemon(() -> datagramLoop(search, this::searchReply));
        daemon(this::starStatusLoop);
        daemon(() -> datagramLoop(starInfo, this::starInfoReply));
    }

    /** Starts a printer that reports the given model name. */
    public static PrinterStandIn start(String model) throws IOException {
        return new PrinterStandIn(model);
    }

    public void stop() {
        try { print.close(); } catch (IOException ignored) { }
        try { starStatus.close(); } catch (IOException ignored) { }
        search.close();
        starInfo.close();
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
            StarCommands commands = new StarCommands();
            while ((n = in.read(buffer)) > 0) {
                synchronized (this) {
                    received.write(buffer, 0, n);
                }
                commands.add(buffer, n);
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

    /** One printing connection's bytes, walked command by command as a Star printer does. */
    private final class StarCommands {
        /** What has arrived of a command that is not whole yet. */
        private byte[] rest = new byte[0];
        private boolean raster;

        void add(byte[] buffer, int n) {
            byte[] d = Arrays.copyOf(rest, rest.length + n);
            System.arraycopy(buffer, 0, d, rest.length, n);
            int next = 0, length;
            while (next < d.length && (length = length(d, next)) > 0 && next + length <= d.length) {
                if (d[next] == ETB) {
                    etbCount.incrementAndGet();
                } else if (d[next] == ESC && d[next + 1] == 0x1E && d[next + 2] == 'E') {
                    etbCount.set(0); // ESC RS E n clears the ETB counter
                }
                if (d[next] == ESC && d[next + 1] == '*' && d[next + 2] == 'r' && (d[next + 3] == 'A' || d[next + 3] == 'B')) {
                    raster = d[next + 3] == 'A'; // ESC * r A enters raster mode, ESC * r B quits it
                }
                next += length;
            }
            rest = Arrays.copyOfRange(d, next, d.length);
        }

        /** The length of the command at i, or 0 while too little of it has arrived to tell. */
        private int length(byte[] d, int i) {
            int left = d.length - i;
            if (raster && d[i] == 'b') {
                return left < 3 ? 0 : 3 + word(d, i + 1); // a raster line: b n1 n2 data
            }
            if (d[i] != ESC) {
                return 1;
            }
            if (left < 4) {
                return 0;
            }
            if (d[i + 1] == 'X') {
                return 4 + 3 * word(d, i + 2); // StarLine bit image: ESC X n1 n2, three bytes a column
            }
            if (d[i + 1] == 0x1D && d[i + 2] == 'S') {
                return left < 9 ? 0 : 9 + word(d, i + 4) * word(d, i + 6); // StarPRNT image: ESC GS S m xL xH yL yH n data
            }
            return d[i + 1] == 0x1E || d[i + 1] == '*' ? 4 : 1;
        }

        private int word(byte[] d, int i) {
            return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8;
        }
    }

    private void starStatusLoop() {
        while (!starStatus.isClosed()) {
            try (Socket s = starStatus.accept()) {
                s.getInputStream().readNBytes(51); // the status request
                int count = etbCount.get();
                // online, cover closed, paper present; the ETB counter in bits 1-3 and 5-6 of byte 7
                byte counter = (byte) ((count & 0x07) << 1 | (count & 0x18) << 2);
                s.getOutputStream().write(new byte[] {0x23, (byte) 0x80, 0, 0, 0, 0, 0, counter, 0});
            } catch (IOException e) {
                if (starStatus.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Answers each datagram that comes to the socket with what the reply makes of it, if anything. */
    private static void datagramLoop(DatagramSocket socket, Reply reply) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                byte[] answer = reply.to(request);
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private interface Reply {
        byte[] to(DatagramPacket request) throws IOException;
    }

    /** StarIO's query before it connects: the model name at offset 36. */
    private byte[] starInfoReply(DatagramPacket request) {
        byte[] reply = new byte[36 + model.length() + 1];
        System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, reply, 36, model.length());
        return reply;
    }

    private byte[] searchReply(DatagramPacket request) throws IOException {
        byte[] buffer = request.getData();
        // a search request: 'S' at 0, command 0x88 at 6
        if (request.getLength() < 13 || buffer[0] != 'S' || buffer[6] != (byte) 0x88) {
            return null;
        }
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
