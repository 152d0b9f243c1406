/*
 * Serves TN3270 clients over loopback for tests. start opens the listening socket and an accept
 * thread, which gives each connection a Session on its own daemon thread. A Session negotiates,
 * sends a query, then answers each record or telnet command with a freshly built screen until PF3
 * sets done or the connection fails. next splits the byte stream into telnet events and keeps
 * partial record bytes in rec between calls, while await hands any event it is not waiting for to
 * dispatch, so commands arriving mid-negotiation are still counted. LU names are shared by all
 * sessions through lusInUse, claimed under its lock and released when the session ends.
 */
package tn3270host;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * A plain stand-in TN3270 host for trying and testing the app on loopback. It is not a mainframe
 * and runs no applications: it only speaks the public protocols (telnet RFC 854/855/885/1091,
 * TN3270E RFC 2355, the 3270 data stream, EBCDIC code page 037) well enough to drive a client.
 *
 * Each connection is negotiated as TN3270E (DO TN3270E answered WILL) or plain TN3270 (WONT),
 * asked for a Read Partition Query, and then sent a formatted screen. Every later screen is built
 * from what the client sent last: its AID, cursor address and modified fields, the telnet
 * commands it sent (BRK, IP, AO, NOP) and the positive TN3270E responses it returned. Typing
 * BELL, RB, RM, EAU or NVT in the Command field and pressing Enter tries the alarm, Read Buffer,
 * Read Modified, Erase All Unprotected and an NVT-DATA exchange; PF3 says goodbye and closes.
 *
 * Run: java stubs/host/tn3270host/Tn3270Host.java PORT [--lu NAME,NAME] [--tls KEYSTORE PASSWORD]
 * It binds 127.0.0.1 only; port 0 picks a free port.
 */
public class Tn3270Host implements Closeable {
    // telnet commands and options
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
    static final int EOR = 239, NOP = 241, BRK = 243, IP = 244, AO = 245;
    static final int O_BINARY = 0, O_TERMTYPE = 24, O_EOR = 25, O_TN3270E = 40;
    // TN3270E subnegotiation codes, functions, header data types and reasons (RFC 2355)
    static final int E_ASSOCIATE = 0, E_CONNECT = 1, E_DEVICE_TYPE = 2, E_FUNCTIONS = 3, E_IS = 4;
    static final int E_REASON = 5, E_REJECT = 6, E_REQUEST = 7, E_SEND = 8;
    static final int F_RESPONSES = 2, F_SYSREQ = 4;
    static final int T_3270 = 0, T_RESPONSE = 2, T_NVT = 5, T_SSCP = 7;
    static final int ALWAYS_RESPONSE = 2;
    static final int R_IN_USE = 1, R_INV_ASSOCIATE = 2, R_INV_NAME = 3, R_INV_DEVICE_TYPE = 4;
    // 3270 commands (telnet command codes), orders, attribute types and AIDs
    static final int EW = 0xF5, EWA = 0x7E, RB = 0xF2, RM = 0xF6, EAU = 0x6F, WSF = 0xF3;
    static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, IC = 0x13;
    static final int HILITE = 0x41, COLOUR = 0x42, BASIC = 0xC0;
    static final int A_PROT = 0x20, A_NUM = 0x10, A_BRIGHT = 0x08, A_HIDDEN = 0x0C;
    static final int AID_ENTER = 0x7D, AID_PF3 = 0xF3, AID_QUERY = 0x88;
    static final int WCC_RESTORE_RESET_MDT = 0x03, WCC_ALARM = 0x04;

    /** 6-bit value to the byte sent for it in WCCs, attributes and 12-bit addresses. */
    static final byte[] CODE = HexFormat.of().parseHex(
            "40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F"
            + "6061E2E3E4E5E6E7E8E96A6B6C6D6E6FF0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F");
    /** AID bytes of PF1 to PF24, in order. */
    static final byte[] PF = HexFormat.of().parseHex("F1F2F3F4F5F6F7F8F97A7B7CC1C2C3C4C5C6C7C8C94A4B4C");
    static final Charset EBCDIC = Charset.forName("IBM037");
    static final String DEVICE_TYPES = "IBM-327[89]-[2-5](-E)?|IBM-DYNAMIC";
    static final int QUERY_WAIT_MS = 15000;

    // Screen layout, 0-based rows and columns. Input fields: label at column 1, attribute at 13,
    // data from column 14 (shown 1-based as row/col, so the User field starts at 03/15).
    static final String[] LABELS = {"USER", "PASSWORD", "NUMBER", "COMMAND"};
    static final String[] PROMPTS = {"User     ==>", "Password ==>", "Number   ==>", "Command  ==>"};
    static final int[] LENGTHS = {8, 8, 6, 20};
    static final int[] ATTRIBUTES = {0, A_HIDDEN, A_NUM, 0};
    static final int FIELD_ROW = 2, DATA_COL = 14, COLOUR_ROW = 7, INFO_ROW = 9;
    static final int RECEIVED_ROW = 11, RECEIVED_ROWS = 8, COUNTER_ROW = 20;

    private final int port;
    private final List<String> luNames;
    private final File keystore;
    private final char[] keystorePassword;
    private final Set<String> lusInUse = new HashSet<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    private ServerSocket server;
    private Thread acceptor;
    /** Where main prints its log lines; null (quiet) when used from tests. */
    private PrintStream log;

    public Tn3270Host(int port, List<String> luNames, File keystore, char[] keystorePassword) {
        this.port = port;
        this.luNames = luNames == null || luNames.isEmpty()
                ? List.of("LU000001", "LU000002", "LU000003", "LU000004") : List.copyOf(luNames);
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
    }

    /** Binds 127.0.0.1, starts the accept thread and returns the bound port. */
    public synchronized int start() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = keystore == null ? new ServerSocket(port, 50, loopback)
                : tlsFactory().createServerSocket(port, 50, loopback);
        acceptor = new Thread(this::acceptLoop, "tn3270host-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Closes the server socket and every client connection. */
    @Override
    public void close() {
        closed = true;
        quietly(server);
        sessions.forEach(s -> quietly(s.sock));
    }

    static void quietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private SSLServerSocketFactory tlsFactory() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance(keystore, keystorePassword);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keystorePassword);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getServerSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + keystore + ": " + e, e);
        }
    }

    private void acceptLoop() {
        int count = 0;
        while (!server.isClosed()) {
            try {
                Session s = new Session(++count, server.accept());
                sessions.add(s);
                if (closed) {
                    quietly(s.sock);
                }
                Thread t = new Thread(s, "tn3270host-" + count);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    say(0, "accept failed: " + e);
                }
            }
        }
    }

    private void say(int id, String text) {
        if (log != null) {
            log.println("[" + id + "] " + text);
        }
    }

    static int addr(byte b1, byte b2) {
        return (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | (b2 & 0xFF) : (b1 & 0x3F) << 6 | (b2 & 0x3F);
    }

    static String aidName(int aid) {
        for (int i = 0; i < PF.length; i++) {
            if ((PF[i] & 0xFF) == aid) {
                return "PF" + (i + 1);
            }
        }
        return switch (aid) {
            case AID_ENTER -> "ENTER";
            case 0x6C -> "PA1";
            case 0x6E -> "PA2";
            case 0x6B -> "PA3";
            case 0x6D -> "CLEAR";
            case 0x60 -> "NONE";
            default -> String.format("X'%02X'", aid);
        };
    }

    static boolean shortRead(int aid) {
        return aid == 0x6C || aid == 0x6E || aid == 0x6B || aid == 0x6D;
    }

    /** EBCDIC bytes to text, nulls dropped. */
    static String ebcdic(byte[] d) {
        return new String(d, EBCDIC).replace("\0", "");
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static String hex(byte[] d) {
        int n = Math.min(d.length, 40);
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(d, 0, n) + (n < d.length ? " ..." : "");
    }

    /** One telnet event: 'C' option verb, 'S' subnegotiation, 'R' record, 'T' other command. */
    private record Ev(char kind, int code, int opt, byte[] data) {
    }

    /** One client connection, served on its own thread. */
    private final class Session implements Runnable {
        final int id;
        final Socket sock;
        InputStream in;
        OutputStream out;
        final ByteArrayOutputStream rec = new ByteArrayOutputStream();
        String lu;
        String term = "IBM-3278-2";
        String readPending, carry;
        boolean tn3270e, responses, sysreq, ext, sscp, alarm, sizeKnown, done;
        int rows = 24, cols = 80, seq, screens, brk, ip, ao, nop, rsp;
        List<String> received = new ArrayList<>();

        Session(int id, Socket sock) {
            this.id = id;
            this.sock = sock;
        }

        @Override
        public void run() {
            say(id, "connection from " + sock.getRemoteSocketAddress());
            try (sock) {
                if (sock instanceof SSLSocket ssl) {
                    ssl.startHandshake();
                }
                in = new BufferedInputStream(sock.getInputStream());
                out = sock.getOutputStream();
                negotiate();
                query();
                screen();
                while (!done) {
                    dispatch(next());
                }
            } catch (EOFException | SocketException e) {
                // client went away or the host was closed
            } catch (IOException | RuntimeException e) {
                say(id, "error: " + e);
            } finally {
                synchronized (lusInUse) {
                    lusInUse.remove(lu);
                }
                sessions.remove(this);
                say(id, "closed");
            }
        }

        // ---- telnet layer ----

        int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        /** Reads up to the next telnet event; record bytes are kept in rec across calls. */
        Ev next() throws IOException {
            while (true) {
                int b = read();
                if (b != IAC) {
                    rec.write(b);
                    continue;
                }
                int c = read();
                switch (c) {
                    case IAC -> rec.write(IAC);
                    case EOR -> {
                        byte[] r = rec.toByteArray();
                        rec.reset();
                        return new Ev('R', 0, 0, r);
                    }
                    case WILL, WONT, DO, DONT -> {
                        return new Ev('C', c, read(), null);
                    }
                    case SB -> {
                        ByteArrayOutputStream sb = new ByteArrayOutputStream();
                        for (int x = read(); ; x = read()) {
                            if (x == IAC && (x = read()) == SE) {
                                return new Ev('S', 0, 0, sb.toByteArray());
                            }
                            sb.write(x);
                        }
                    }
                    default -> {
                        return new Ev('T', c, 0, null);
                    }
                }
            }
        }

        /** Writes the parts as one piece. */
        void send(byte[]... parts) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte[] p : parts) {
                o.writeBytes(p);
            }
            out.write(o.toByteArray());
            out.flush();
        }

        /** Sends one record: TN3270E header when in TN3270E mode, 0xFF doubled, IAC EOR. */
        void frame(int type, int responseFlag, byte[] data) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int s = seq++ & 0xFFFF;
            byte[] header = tn3270e ? b(type, 0, responseFlag, s >> 8, s) : b();
            for (byte[] part : new byte[][] {header, data}) {
                for (byte x : part) {
                    o.writeBytes(x == (byte) IAC ? b(IAC, IAC) : b(x));
                }
            }
            send(o.toByteArray(), b(IAC, EOR));
        }

        /** Reads events until one matches, handling the others on the way. */
        Ev await(Predicate<Ev> wanted) throws IOException {
            while (true) {
                Ev ev = next();
                if (wanted.test(ev)) {
                    return ev;
                }
                dispatch(ev);
            }
        }

        static boolean isReply(Ev ev, int option) {
            return ev.kind == 'C' && ev.opt == option && (ev.code == WILL || ev.code == WONT);
        }

        static boolean isE(Ev ev, int what, int how) {
            return ev.kind == 'S' && ev.data.length >= 3 && ev.data[0] == O_TN3270E
                    && ev.data[1] == what && ev.data[2] == how;
        }

        // ---- negotiation ----

        void negotiate() throws IOException {
            send(b(IAC, DO, O_TN3270E));
            if (await(ev -> isReply(ev, O_TN3270E)).code == WILL) {
                negotiateE();
            } else {
                negotiatePlain();
            }
            ext = term.endsWith("-E") || term.equals("IBM-DYNAMIC");
            char model = term.length() > 9 ? term.charAt(9) : '2';
            rows = model == '3' ? 32 : model == '4' ? 43 : model == '5' ? 27 : 24;
            cols = model == '5' ? 132 : 80;
            say(id, (tn3270e ? "TN3270E" : "TN3270") + " " + term + " LU " + luText()
                    + (tn3270e ? " functions" + (responses ? " RESPONSES" : "") + (sysreq ? " SYSREQ" : "") : ""));
        }

        void negotiateE() throws IOException {
            send(b(IAC, SB, O_TN3270E, E_SEND, E_DEVICE_TYPE, IAC, SE));
            while (lu == null) {
                byte[] sb = await(ev -> isE(ev, E_DEVICE_TYPE, E_REQUEST)).data;
                int i = 3;
                while (i < sb.length && sb[i] != E_CONNECT && sb[i] != E_ASSOCIATE) {
                    i++;
                }
                term = new String(sb, 3, i - 3, StandardCharsets.US_ASCII);
                String wanted = i < sb.length && sb[i] == E_CONNECT
                        ? new String(sb, i + 1, sb.length - i - 1, StandardCharsets.US_ASCII) : null;
                // Every ASSOCIATE request is rejected with INV-ASSOCIATE, so a printer session can
                // never be tied to a terminal LU here, whereas a TN3270E server that supports
                // ASSOCIATE connects the printer to the named device.
                int reason = !term.matches(DEVICE_TYPES) ? R_INV_DEVICE_TYPE
                        : i < sb.length && sb[i] == E_ASSOCIATE ? R_INV_ASSOCIATE : claim(wanted);
                if (reason >= 0) {
                    say(id, "DEVICE-TYPE REQUEST " + term + " LU " + wanted + " rejected, reason " + reason);
                    send(b(IAC, SB, O_TN3270E, E_DEVICE_TYPE, E_REJECT, E_REASON, reason, IAC, SE));
                }
            }
            send(b(IAC, SB, O_TN3270E, E_DEVICE_TYPE, E_IS), ascii(term), b(E_CONNECT), ascii(lu), b(IAC, SE));
            byte[] f = await(ev -> isE(ev, E_FUNCTIONS, E_REQUEST)).data;
            // Only RESPONSES and SYSREQ can ever be granted; any other function the client
            // requests, such as BIND-IMAGE, is left out of the FUNCTIONS IS reply, unlike full
            // TN3270E servers, which may agree to those as well.
            for (int i = 3; i < f.length; i++) {
                responses |= f[i] == F_RESPONSES;
                sysreq |= f[i] == F_SYSREQ;
            }
            send(b(IAC, SB, O_TN3270E, E_FUNCTIONS, E_IS), responses ? b(F_RESPONSES) : b(),
                    sysreq ? b(F_SYSREQ) : b(), b(IAC, SE));
            tn3270e = true;
        }

        void negotiatePlain() throws IOException {
            send(b(IAC, DO, O_TERMTYPE));
            if (await(ev -> isReply(ev, O_TERMTYPE)).code == WILL) {
                send(b(IAC, SB, O_TERMTYPE, 1, IAC, SE));
                byte[] t = await(ev -> ev.kind == 'S' && ev.data.length >= 2
                        && ev.data[0] == O_TERMTYPE && ev.data[1] == 0).data;
                term = new String(t, 2, t.length - 2, StandardCharsets.US_ASCII).toUpperCase();
            }
            send(b(IAC, DO, O_EOR, IAC, WILL, O_EOR, IAC, DO, O_BINARY, IAC, WILL, O_BINARY));
            for (int i = 0; i < 4; i++) {
                await(ev -> ev.kind == 'C' && (ev.opt == O_EOR || ev.opt == O_BINARY));
            }
            claim(null);
        }

        void show(String... lines) {
            received = new ArrayList<>(List.of(lines));
        }

        /** Claims an LU: the one asked for, or the first free one. Returns a reject reason, or -1. */
        int claim(String wanted) {
            synchronized (lusInUse) {
                String name = luNames.stream().filter(n -> wanted == null ? !lusInUse.contains(n)
                        : n.equalsIgnoreCase(wanted)).findFirst().orElse(null);
                if (name == null || !lusInUse.add(name)) {
                    return name == null && wanted != null ? R_INV_NAME : R_IN_USE;
                }
                lu = name;
                return -1;
            }
        }

        String luText() {
            return lu == null ? "-" : lu;
        }

        /** Sends a Read Partition Query and waits a while for its reply. */
        void query() throws IOException {
            if (!ext) {
                show("NO QUERY SENT, " + term + " IS NOT AN EXTENDED TYPE");
                return;
            }
            frame(T_3270, 0, b(WSF, 0, 5, 1, 0xFF, 2));
            sock.setSoTimeout(QUERY_WAIT_MS);
            try {
                while (!sizeKnown) {
                    dispatch(next());
                }
            } catch (SocketTimeoutException e) {
                show("NO QUERY REPLY, SIZE FROM TERMINAL TYPE");
            } finally {
                sock.setSoTimeout(0);
            }
        }

        void queryReply(byte[] d) {
            List<String> codes = new ArrayList<>();
            int w = 0;
            int h = 0;
            for (int i = 1; i + 4 <= d.length; ) {
                int len = (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
                if (len < 4) {
                    break;
                }
                if ((d[i + 2] & 0xFF) == 0x81) {
                    codes.add(String.format("%02X", d[i + 3] & 0xFF));
                    if ((d[i + 3] & 0xFF) == 0x81 && len >= 10 && i + 10 <= d.length) {
                        w = (d[i + 6] & 0xFF) << 8 | (d[i + 7] & 0xFF);
                        h = (d[i + 8] & 0xFF) << 8 | (d[i + 9] & 0xFF);
                    }
                }
                i += len;
            }
            show("QUERY REPLY " + String.join(" ", codes));
            // Usable areas of 4096 cells or more are ignored because at only writes 12-bit
            // addresses, so the screen falls back to the terminal type's size, whereas a real host
            // can switch to 14-bit addressing for larger screens.
            if (w >= 80 && h >= 24 && w * h < 4096) {
                rows = h;
                cols = w;
                received.add("USABLE AREA " + w + " COLS " + h + " ROWS");
            } else {
                received.add("NO USABLE AREA, SIZE FROM TERMINAL TYPE");
            }
            sizeKnown = true;
        }

        // ---- what the client sends ----

        void dispatch(Ev ev) throws IOException {
            switch (ev.kind) {
                case 'R' -> record(ev.data);
                case 'T' -> command(ev.code);
                case 'C' -> {
                    boolean known = List.of(O_BINARY, O_TERMTYPE, O_EOR, O_TN3270E).contains(ev.opt);
                    if (!known && (ev.code == DO || ev.code == WILL)) {
                        send(b(IAC, ev.code == DO ? WONT : DONT, ev.opt));
                    }
                }
                default -> { }
            }
        }

        /** Telnet commands are counted; ATTN (BRK, IP) and SYSREQ (AO) also get an answer. */
        void command(int c) throws IOException {
            say(id, "IAC " + (c == NOP ? "NOP" : c == BRK ? "BRK" : c == IP ? "IP" : c == AO ? "AO" : "" + c));
            switch (c) {
                case NOP -> nop++;
                case BRK -> brk++;
                case IP -> ip++;
                case AO -> ao++;
                default -> {
                    return;
                }
            }
            if (c == NOP || screens == 0) {
                return;
            }
            if (c == AO && tn3270e && sysreq) {
                sscp = !sscp;
                if (sscp) {
                    frame(T_SSCP, 0, ("SSCP-LU SESSION ON " + luText() + ", TYPE A COMMAND\r\n").getBytes(EBCDIC));
                    return;
                }
                show("SSCP-LU SESSION ENDED");
            } else if (c == AO) {
                show("AO IGNORED, NO SSCP-LU SESSION");
            } else if (sscp) {
                return;
            } else {
                show(c == BRK ? "ATTN BRK" : "ATTN IP");
            }
            screen();
        }

        void record(byte[] raw) throws IOException {
            int type = T_3270;
            byte[] d = raw;
            if (tn3270e) {
                if (raw.length < 5) {
                    return;
                }
                type = raw[0];
                d = Arrays.copyOfRange(raw, 5, raw.length);
            }
            say(id, "record type " + type + ", " + d.length + " bytes: " + hex(d));
            switch (type) {
                case T_RESPONSE -> rsp += raw[2] == 0 ? 1 : 0;
                // SSCP-LU data is only echoed back with a prefix, not interpreted as a command the
                // way a real SSCP would act on it.
                case T_SSCP -> frame(T_SSCP, 0, ("SSCP RECEIVED: " + ebcdic(d).strip() + "\r\n").getBytes(EBCDIC));
                case T_NVT -> {
                    show("NVT LINE: " + new String(d, StandardCharsets.ISO_8859_1).replaceAll("[\r\n\0]+$", ""));
                    screen();
                }
                case T_3270 -> {
                    if (d.length == 0) {
                        return;
                    }
                    if ((d[0] & 0xFF) == AID_QUERY) {
                        queryReply(d);
                        if (screens > 0) {
                            screen();
                        }
                    } else if (readPending != null) {
                        readReply(d);
                    } else {
                        aid(d);
                    }
                }
                default -> { }
            }
        }

        int fieldAddr(int field) {
            return (FIELD_ROW + field) * cols + DATA_COL;
        }

        String rowCol(int a) {
            return String.format("%02d/%02d", a / cols + 1, a % cols + 1);
        }

        /** Modified fields of a Read Modified style record: address of first data byte to text. */
        Map<Integer, String> fields(byte[] d) {
            Map<Integer, String> m = new LinkedHashMap<>();
            for (int i = 3, end; i + 2 < d.length && d[i] == SBA; i = end) {
                end = i + 3;
                while (end < d.length && d[end] != SBA) {
                    end++;
                }
                m.put(addr(d[i + 1], d[i + 2]), ebcdic(Arrays.copyOfRange(d, i + 3, end)));
            }
            return m;
        }

        String describe(Map<Integer, String> fields) {
            List<String> parts = new ArrayList<>();
            fields.forEach((a, v) -> {
                int k = 0;
                while (k < LABELS.length && fieldAddr(k) != a) {
                    k++;
                }
                parts.add(k == 1 ? "PASSWORD=" + v.length() + " CHARS"
                        : (k < LABELS.length ? LABELS[k] : rowCol(a)) + "=" + v);
            });
            return parts.isEmpty() ? "NO MODIFIED FIELDS" : String.join(" ", parts);
        }

        void aid(byte[] d) throws IOException {
            int aid = d[0] & 0xFF;
            Map<Integer, String> f = Map.of();
            List<String> lines = new ArrayList<>();
            if (shortRead(aid) || d.length < 3) {
                lines.add("AID " + aidName(aid));
            } else {
                lines.add("AID " + aidName(aid) + " CURSOR " + rowCol(addr(d[1], d[2])));
                f = fields(d);
                lines.add(describe(f));
            }
            if (carry != null) {
                lines.add(carry);
                carry = null;
            }
            received = lines;
            if (aid == AID_PF3) {
                bye();
                return;
            }
            String cmd = aid == AID_ENTER ? f.getOrDefault(fieldAddr(3), "").strip().toUpperCase() : "";
            switch (cmd) {
                case "" -> { }
                case "BELL" -> {
                    alarm = true;
                    lines.add("BELL: ALARM SENT");
                }
                case "RB", "RM" -> {
                    readPending = cmd.equals("RB") ? "READ BUFFER" : "READ MODIFIED";
                    frame(T_3270, 0, b(cmd.equals("RB") ? RB : RM));
                    return;
                }
                case "EAU" -> {
                    frame(T_3270, 0, b(EAU));
                    carry = "ERASE ALL UNPROTECTED SENT";
                    return;
                }
                case "NVT" -> {
                    if (tn3270e) {
                        frame(T_NVT, 0, "NVT-DATA FROM THE HOST: TYPE A LINE AND PRESS ENTER\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                        return;
                    }
                    lines.add("NVT NEEDS TN3270E");
                }
                default -> lines.add("UNKNOWN COMMAND " + cmd + " (BELL RB RM EAU NVT)");
            }
            screen();
        }

        /** The reply to the Read Buffer or Read Modified sent for the RB or RM command. */
        void readReply(byte[] d) throws IOException {
            String user;
            if (readPending.equals("READ MODIFIED")) {
                user = fields(d).getOrDefault(fieldAddr(0), "");
            } else {
                byte[] buffer = new byte[rows * cols];
                int a = 0;
                for (int i = 3; i < d.length; ) {
                    int b = d[i] & 0xFF;
                    if (b == SF || b == SFE) {
                        i += b == SF ? 2 : 2 + 2 * (i + 1 < d.length ? d[i + 1] & 0xFF : 0);
                        a++;
                    } else if (b == SA) {
                        i += 3;
                    } else if (b == SBA && i + 2 < d.length) {
                        a = addr(d[i + 1], d[i + 2]);
                        i += 3;
                    } else {
                        if (a < buffer.length) {
                            buffer[a] = (byte) b;
                        }
                        a++;
                        i++;
                    }
                }
                user = ebcdic(Arrays.copyOfRange(buffer, fieldAddr(0), fieldAddr(0) + LENGTHS[0]));
            }
            received.add(readPending + " " + d.length + " BYTES USER=" + user);
            readPending = null;
            screen();
        }

        // ---- what the host sends ----

        /** Builds a 3270 write: SBA addresses use the 12-bit code, text goes out as IBM037. */
        final class Screen extends ByteArrayOutputStream {
            Screen b(int... v) {
                for (int x : v) {
                    write(x);
                }
                return this;
            }

            Screen at(int row, int col) {
                int a = row * cols + col;
                return b(SBA, CODE[a >> 6 & 0x3F], CODE[a & 0x3F]);
            }

            Screen sf(int attr) {
                return b(SF, CODE[attr]);
            }

            Screen sfe(int attr, int type, int value) {
                return ext ? b(SFE, 2, BASIC, CODE[attr], type, value) : sf(attr);
            }

            Screen sa(int type, int value) {
                return ext ? b(SA, type, value) : this;
            }

            Screen text(String s) {
                for (byte x : s.getBytes(EBCDIC)) {
                    write((x & 0xFF) < 0x40 || x == (byte) 0xFF ? 0x4B : x);
                }
                return this;
            }

            Screen start(int wcc) {
                return b(rows == 24 && cols == 80 ? EW : EWA, CODE[wcc]);
            }
        }

        void screen() throws IOException {
            Screen s = new Screen().start(WCC_RESTORE_RESET_MDT | (alarm ? WCC_ALARM : 0));
            alarm = false;
            s.at(0, 0).sfe(A_PROT | A_BRIGHT, COLOUR, 0xF5).text("STAND-IN TN3270 HOST")
                    .at(1, 1).text("LOOPBACK TEST HOST, NOT A MAINFRAME");
            for (int k = 0; k < LABELS.length; k++) {
                int row = FIELD_ROW + k;
                s.at(row, 0).sf(A_PROT).text(PROMPTS[k]).at(row, DATA_COL - 1);
                (k == 0 ? s.sfe(0, HILITE, 0xF4) : s.sf(ATTRIBUTES[k]))
                        .at(row, DATA_COL + LENGTHS[k]).sf(A_PROT | A_NUM);
            }
            s.text(" BELL RB RM EAU NVT");
            s.at(COLOUR_ROW, 0).sf(A_PROT).text("COLOURS ");
            String[] colours = {"BLUE", "RED", "PINK", "GREEN", "TURQUOISE", "YELLOW", "WHITE"};
            for (int i = 0; i < colours.length; i++) {
                s.sa(COLOUR, 0xF1 + i).text(colours[i] + " ");
            }
            s.sa(COLOUR, 0).sa(HILITE, 0xF2).text("REVERSE").sa(HILITE, 0).text(" ")
                    .sa(HILITE, 0xF1).text("BLINK").sa(HILITE, 0).text(" ")
                    .sa(HILITE, 0xF4).text("UNDERSCORE").sa(HILITE, 0);
            s.at(INFO_ROW, 0).sf(A_PROT).text("LU " + luText() + "  SIZE " + rows + "x" + cols + "  "
                    + (tn3270e ? "TN3270E" : "TN3270") + "  " + term);
            s.at(RECEIVED_ROW, 0).sf(A_PROT);
            int row = RECEIVED_ROW;
            for (String line : received) {
                for (int i = 0; i < line.length() && row < RECEIVED_ROW + RECEIVED_ROWS; i += cols - 1) {
                    s.at(row++, 1).text(line.substring(i, Math.min(line.length(), i + cols - 1)));
                }
            }
            s.at(COUNTER_ROW, 0).sf(A_PROT)
                    .text("BRK " + brk + " IP " + ip + " AO " + ao + " NOP " + nop + " RSP " + rsp);
            s.at(rows - 1, 0).sf(A_PROT).text("F3=Exit  F12=Cancel");
            s.at(FIELD_ROW, DATA_COL).b(IC);
            frame(T_3270, screens++ > 0 && responses ? ALWAYS_RESPONSE : 0, s.toByteArray());
        }

        /** PF3: a short goodbye screen, a moment to read what is in flight, then close. */
        void bye() throws IOException {
            Screen s = new Screen().start(WCC_RESTORE_RESET_MDT);
            s.at(0, 0).sf(A_PROT | A_BRIGHT).text("GOODBYE FROM THE STAND-IN TN3270 HOST")
                    .at(2, 1).text("PF3 RECEIVED, LU " + luText() + " SESSION ENDED, CLOSING THE CONNECTION");
            frame(T_3270, 0, s.toByteArray());
            done = true;
            sock.setSoTimeout(500);
            try {
                while (in.read() >= 0) {
                    // drain, so that closing does not reset the connection
                }
            } catch (SocketTimeoutException e) {
                // nothing more came
            }
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> lus = List.of();
        File ks = null;
        char[] password = null;
        try {
            for (int i = 1; i < args.length; i++) {
                switch (args[i]) {
                    case "--lu" -> lus = Arrays.asList(args[++i].split(","));
                    case "--tls" -> {
                        ks = new File(args[++i]);
                        password = args[++i].toCharArray();
                    }
                    default -> throw new IllegalArgumentException(args[i]);
                }
            }
            Integer.parseInt(args[0]);
        } catch (RuntimeException e) {
            System.err.println("usage: java Tn3270Host.java PORT [--lu NAME,NAME] [--tls KEYSTORE PASSWORD]");
            System.exit(2);
        }
        Tn3270Host host = new Tn3270Host(Integer.parseInt(args[0]), lus, ks, password);
        host.log = System.out;
        int bound = host.start();
        System.out.println("[0] stand-in TN3270 host on 127.0.0.1:" + bound + (ks != null ? " (TLS)" : "")
                + ", LUs " + String.join(",", host.luNames));
        host.acceptor.join();
    }
}
