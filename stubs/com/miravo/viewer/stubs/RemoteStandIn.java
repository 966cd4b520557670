/*
 * Runs two TLS listeners, each accepting on a daemon thread and handing each connection to its own
 * thread, which reads one GET request and answers it. The register listener is bound first and the
 * VPN listener second, so start must run before any register reply, which reports the port of the
 * second listener. A register call stores the decoded password under a new viewer id, and the VPN
 * connect looks it up by its v query. The newest VPN connection becomes the socket that every
 * outgoing packet uses, including the host-side calls. Sends are synchronized on the instance, so
 * a frame split over several packets is never interleaved with another packet. The server key
 * comes from the trust store named in the javax.net.ssl system properties.
 */
package com.miravo.viewer.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the viewer's gateway and the remote computer, which can't be had here. One small
 * server on this machine:
 * - the register service (TLS on 127.0.0.1:443, reached as vpn1.viewerco.example): GET
 *   /rdp/viewer/register2 answers the remote guid it serves with the VPN address, or error=;
 * - the VPN server (TLS on 127.0.0.1, the port it hands out): GET /rdp/viewer/connect, then the
 *   session protocol as the remote computer plays it. It checks the password that the register call
 *   carried, sends caps, activate, the display, codec1 frames of its monitors' images and a cursor,
 *   and keeps a line for each thing the viewer sends (lines()).
 * The host's own side: sendDisplayState, moveCursor, endSession, dropConnection, sendToolsCaps.
 */
public class RemoteStandIn {
    public static final int USER_ID = 7;
    private static final int MAX_PACKET = 16384;

    private final String mGuid;
    private final String mName;
    private final String mPassword;
    private final List<BufferedImage> mScreens = new ArrayList<>();
    /** Plays a Mac host (system caps bit 0); read at each logon. */
    public volatile boolean mMacHost;
    /** Frames go out with opcode 4 (codec2) instead of codec1. */
    public volatile boolean mCodec2;
    /** The display state sent before the first frame. */
    public volatile int mFirstState = 1;

    private final List<String> mLines = new CopyOnWriteArrayList<>();
    private final Map<Long, String> mViewers = new ConcurrentHashMap<>();
    private final List<ServerSocket> mListeners = new CopyOnWriteArrayList<>();
    private volatile Socket mSession;
    private volatile int mActive;
    private long mNextViewer = 100;

    public RemoteStandIn(String guid, String name, String password, File... screens) throws IOException {
        mGuid = guid;
        mName = name;
        mPassword = password;
        for (File file : screens) mScreens.add(ImageIO.read(file));
    }

    public List<String> lines() { return mLines; }

    private int vpnPort() { return mListeners.get(1).getLocalPort(); }

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            keys.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            listen(context, 443, true);
            listen(context, 0, false);
        }
    }

    public void stop() throws IOException {
        for (ServerSocket listener : mListeners) listener.close();
        dropConnection();
    }

    private void listen(SSLContext context, int port, boolean register) throws IOException {
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        server.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256"});
        mListeners.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, register), "StandInConnection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StandInListener");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean register) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String uri = readRequest(in);
            if (register) {
                reply(s.getOutputStream(), register(uri));
            } else {
                String password = mViewers.get(Long.parseLong(query(uri, "v")));
                if (password == null) {
                    reply(s.getOutputStream(), "error=Unknown viewer");
                    return;
                }
                reply(s.getOutputStream(), "");
                mSession = s;
                session(in, password);
            }
        } catch (Exception e) {
            // the viewer or the test closed the connection
        }
    }

    private static String readRequest(DataInputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("end of request");
            head.write(b);
        }
        // The request line is method, target and version, one space apart, as a web server reads it.
        String[] line = head.toString(StandardCharsets.UTF_8).split("\r\n")[0].split(" ", -1);
        if (line.length != 3 || !line[0].equals("GET") || !line[2].equals("HTTP/1.1")) throw new IOException("bad request line");
        return line[1];
    }

    private static String query(String uri, String name) {
        for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static void reply(OutputStream out, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** args: guid, base64 password, version, 0, device guid, , , device name, , system, account. */
    private String register(String uri) {
        if (!uri.startsWith("/rdp/viewer/register2?args=")) return "error=Unknown request";
        String[] args = uri.substring(uri.indexOf('=') + 1).split(",", -1);
        for (int i = 0; i < args.length; i++) args[i] = URLDecoder.decode(args[i], StandardCharsets.UTF_8);
        if (args.length < 11 || !args[0].equals(mGuid)) return "error=The remote computer is not registered";
        String password = new String(Base64.getDecoder().decode(args[1]), StandardCharsets.UTF_8);
        long viewer;
        synchronized (this) { viewer = mNextViewer++; }
        mViewers.put(viewer, password);
        mLines.add("register " + args[0] + " device " + args[4]);
        return "serverid=42,vpnip=127.0.0.1,vpnport=" + vpnPort() + ",viewerid=" + viewer
                + ",accountid=9,servername=" + mName + ",maxconns=5,invite=0";
    }

    //
    // session protocol, all numbers little-endian
    //
    private void session(DataInputStream in, String password) throws IOException {
        while (true) {
            byte[] head = new byte[8];
            in.readFully(head);
            int length = u16(head, 2);
            byte[] p = new byte[length];
            System.arraycopy(head, 0, p, 0, 8);
            in.readFully(p, 8, length - 8);
            switch (p[0]) {
                case 1: logon(p, password); break;
                case 2: mLines.add("caps"); sendActivate(); break;
                case 3: mLines.add("activate"); sendDisplayState(mFirstState); sendFrame(); sendCursor(); break;
                case 4: data(p); break;
                case 5:
                    mLines.add("deactivate");
                    endSession();
                    return;
                case 6: mLines.add("keep-alive"); break;
            }
        }
    }

    private void logon(byte[] p, String password) throws IOException {
        int nameLength = p[35] & 0xff;
        mLines.add("logon " + new String(p, 37, nameLength, StandardCharsets.UTF_8));
        // An empty password comes from an assist link: the remote user allows it.
        if (!password.isEmpty() && !password.equals(mPassword)) {
            // denied, code 1: the password is incorrect; the viewer has no user id yet
            send(packet(1, 18, 65535, new byte[] {3, 1}));
            return;
        }
        byte[] body = new byte[10];
        put32(body, 2, USER_ID);
        put32(body, 6, 0x0100007f);
        send(packet(1, 18, USER_ID, body));
        byte[] caps = new byte[48];
        caps[0] = 3;
        put16(caps, 2, 22);
        put32(caps, 8, 1);                         // zlib
        put32(caps, 16, 1);                        // input flags, bit 0: Ctrl+Alt+Del
        put16(caps, 24, 12);
        caps[30] = 5;
        put16(caps, 36, 12);
        put32(caps, 38, mMacHost ? 1 : 0);         // system flags, bit 0: a Mac host
        caps[42] = 10;
        send(packet(2, 56, USER_ID, caps));
    }

    private void sendActivate() throws IOException {
        byte[] body = new byte[8];
        put32(body, 2, System.currentTimeMillis());
        send(packet(3, 16, USER_ID, body));
    }

    private void data(byte[] p) throws IOException {
        int type = p[8] & 0xff;
        byte[] d = new byte[p.length - 10];
        System.arraycopy(p, 10, d, 0, d.length);
        if ((p[9] & 1) != 0) d = inflate(d, 3);
        if (type == 4 && d[0] == 1) {
            mLines.add("key " + (d[1] == 2 ? "up " : "down ") + u16(d, 2));
        } else if (type == 4 && d[0] == 2) {
            String[] names = {"", "mouse move", "left down", "left up", "right down", "right up",
                              "middle down", "middle up", "wheel"};
            int kind = d[1] & 0xff;
            if (kind == 8) mLines.add("wheel " + (short) u16(d, 2));
            else if (kind < 8) mLines.add(names[kind] + " " + u16(d, 2) + "," + u16(d, 4));
        } else if (type == 4 && d[0] == 3) {
            mLines.add("sync");
        } else if (type == 1 && d[0] == 3) {
            long handle = u16(d, 3) | ((long) u16(d, 5) << 16);
            mLines.add("switch monitor " + handle);
            int index = handle == 0 ? 0 : (int) handle - 0x100 + 1;
            if (index >= 0 && index < mScreens.size()) {
                mActive = index;
                sendDisplayState(1);
                sendFrame();
            }
        } else if (type == 10) {
            mLines.add("ctrl+alt+del");
        }
    }

    //
    // the host's own side
    //
    public void endSession() throws IOException {
        send(packet(5, 10, USER_ID, u16le(USER_ID)));
    }

    public void dropConnection() throws IOException {
        Socket session = mSession;
        if (session != null) session.close();
    }

    public void sendToolsCaps(boolean ctrlAltDel) throws IOException {
        byte[] d = new byte[5];
        d[1] = (byte) (ctrlAltDel ? 1 : 0);
        sendData(8, 0, d);
    }

    /** The display packet with the monitors; state 1 show, 2 pause, 3 hide, 4 saver, 5 timeout, 6 ended. */
    public void sendDisplayState(int state) throws IOException {
        int secondaries = mScreens.size() - 1;
        byte[] d = new byte[11 + 13 * secondaries];
        d[0] = 1;
        d[1] = (byte) mScreens.size();
        d[2] = (byte) state;
        d[9] = (byte) secondaries;
        d[10] = (byte) mActive;
        int left = mScreens.get(0).getWidth();
        for (int i = 1; i <= secondaries; i++) {
            int ofs = 11 + 13 * (i - 1);
            BufferedImage screen = mScreens.get(i);
            put32(d, ofs, 0x100 + i - 1);
            put16(d, ofs + 5, left);
            put16(d, ofs + 9, left + screen.getWidth());
            put16(d, ofs + 11, screen.getHeight());
            left += screen.getWidth();
        }
        sendData(1, 0, d);
    }

    /** A full frame of the active monitor: opcode, rectangle, then runs of a count and B, G, R. */
    private void sendFrame() throws IOException {
        BufferedImage image = mScreens.get(mActive);
        int width = image.getWidth(), height = image.getHeight();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(mCodec2 ? 4 : 2);
        frame.write(u16le(0), 0, 2);
        frame.write(u16le(0), 0, 2);
        frame.write(u16le(width), 0, 2);
        frame.write(u16le(height), 0, 2);
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < pixels.length; ) {
            int run = 1;
            while (i + run < pixels.length && run < 0xffff && pixels[i + run] == pixels[i]) run++;
            frame.write(u16le(run), 0, 2);
            frame.write(pixels[i] & 0xff);
            frame.write((pixels[i] >> 8) & 0xff);
            frame.write((pixels[i] >> 16) & 0xff);
            i += run;
        }
        sendScreenCodec(frame.toByteArray());
    }

    /**
     * A screen codec packet: data type 1, flags zlib and codec; at 10 a 24-bit length L, a uint,
     * the 24-bit uncompressed length and the data, 17 + L bytes in all. What the first packet
     * can't hold follows in further packets, each with its own header.
     */
    private void sendScreenCodec(byte[] data) throws IOException {
        byte[] packed = deflate(data);
        int total = 20 + packed.length;
        byte[] whole = new byte[total];
        whole[8] = 1;
        whole[9] = 3;
        put24(whole, 10, 3 + packed.length);
        put24(whole, 17, data.length);
        System.arraycopy(packed, 0, whole, 20, packed.length);
        int first = Math.min(total, MAX_PACKET);
        header(whole, 4, first, USER_ID);
        synchronized (this) {
            write(whole, 0, first);
            for (int ofs = first; ofs < total; ) {
                int size = Math.min(total - ofs, MAX_PACKET - 8);
                byte[] next = new byte[8 + size];
                header(next, 4, next.length, USER_ID);
                System.arraycopy(whole, ofs, next, 8, size);
                write(next, 0, next.length);
                ofs += size;
            }
        }
    }

    /** A 16 x 16 monochrome arrow, cached at index 0, then its position. */
    private void sendCursor() throws IOException {
        byte[] masks = new byte[64];
        for (int y = 0; y < 16; y++) {
            int shape = y < 12 ? (0xffff << (15 - y)) & 0xffff : 0;       // a triangle
            int edge = y < 12 ? 0x8000 | (0x8000 >> y) : 0;
            put16be(masks, y * 2, ~shape & 0xffff);                     // AND: 0 inside
            put16be(masks, 32 + y * 2, shape & ~edge & 0xffff);         // XOR: white fill, black edge
        }
        byte[] d = new byte[11 + masks.length];
        d[0] = 1;
        d[1] = 1;                                   // flags: cache it
        d[4] = 1;                                   // monochrome
        d[5] = 16;
        d[6] = 16;
        put16(d, 9, masks.length);
        System.arraycopy(masks, 0, d, 11, masks.length);
        sendData(3, 0, d);
        BufferedImage image = mScreens.get(mActive);
        moveCursor(image.getWidth() / 2, image.getHeight() / 2);
    }

    public void moveCursor(int x, int y) throws IOException {
        byte[] position = new byte[6];
        position[0] = 2;
        put16(position, 2, x);
        put16(position, 4, y);
        sendData(3, 0, position);
    }

    private void sendData(int type, int flags, byte[] d) throws IOException {
        byte[] body = new byte[2 + d.length];
        body[0] = (byte) type;
        body[1] = (byte) flags;
        System.arraycopy(d, 0, body, 2, d.length);
        send(packet(4, 10 + d.length, USER_ID, body));
    }

    private static byte[] packet(int type, int length, int dest, byte[] body) {
        byte[] p = new byte[length];
        header(p, type, length, dest);
        System.arraycopy(body, 0, p, 8, Math.min(body.length, length - 8));
        return p;
    }

    private static void header(byte[] p, int type, int length, int dest) {
        p[0] = (byte) type;
        p[1] = 64;
        put16(p, 2, length);
        put16(p, 4, 1);
        put16(p, 6, dest);
    }

    private synchronized void send(byte[] p) throws IOException {
        write(p, 0, p.length);
    }

    private void write(byte[] p, int ofs, int length) throws IOException {
        Socket session = mSession;
        if (session == null) throw new IOException("no session");
        session.getOutputStream().write(p, ofs, length);
        session.getOutputStream().flush();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] d, int skip) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(d, skip, d.length - skip);
        byte[] out = new byte[(d[0] & 0xff) | (d[1] & 0xff) << 8 | (d[2] & 0xff) << 16];
        try {
            inflater.inflate(out);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out;
    }

    private static int u16(byte[] b, int ofs) { return (b[ofs] & 0xff) | (b[ofs + 1] & 0xff) << 8; }
    private static byte[] u16le(int n) { return new byte[] {(byte) n, (byte) (n >> 8)}; }
    private static void put16(byte[] b, int ofs, int n) { b[ofs] = (byte) n; b[ofs + 1] = (byte) (n >> 8); }
    private static void put16be(byte[] b, int ofs, int n) { b[ofs] = (byte) (n >> 8); b[ofs + 1] = (byte) n; }
    private static void put24(byte[] b, int ofs, int n) { put16(b, ofs, n); b[ofs + 2] = (byte) (n >> 16); }
    private static void put32(byte[] b, int ofs, long n) { put16(b, ofs, (int) n); put16(b, ofs + 2, (int) (n >> 16)); }
}
