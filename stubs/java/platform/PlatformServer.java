/*
 * Plays the platform end of JT/T 808 for manual runs, one thread per accepted link plus a console
 * thread. Auth codes live only in this process's memory, so a terminal that authenticates after
 * this server restarts is refused until it registers again.
 */
package platform;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for a JT/T 808 platform server (the machines the terminal talks to are not here).
 * A plain Java program with its own small frame codec; it does not use the app's encoder.
 * <p>
 * Usage: {@code java -cp target/classes platform.PlatformServer <port>}
 * <p>
 * Listens on 127.0.0.1:port and reads 0x7e frames (escaping 0x7d 0x01/0x02, XOR checksum,
 * 2013 header or 2019 header with version byte and 10-byte phone, multi-package bodies joined),
 * printing each message as {@code <- #link id=0x.... seq=n body=hex}. It answers
 * 0x0100 with 0x8100 and an auth code it makes per terminal, 0x0102 with 0x8001 result 0 when that
 * code matches (result 1 when not), 0x1212 with 0x9212 (result 0, or 1 with the missing ranges), and
 * every other terminal message except the terminal's own answer 0x0001 with 0x8001 result 0.
 * A link may also carry the alarm-attachment upload (0x1210, 0x1211, "01cd" data packets, 0x1212).
 * Each standard-input line {@code <msgId hex> <body hex>} is sent as a platform command to the
 * terminal that last registered or authenticated (before any did: the first to send a message).
 */
public final class PlatformServer {
    private static final Charset GBK = Charset.forName("GBK");
    private static final int MAX_BODY = 1023;
    private static final SecureRandom random = new SecureRandom();
    /** auth code given to each terminal, by phone number (hex of its BCD) */
    private static final Map<String, String> authCodes = new HashMap<>();
    private static volatile Link terminal;
    private static int linkCount;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        System.out.println("platform listening on 127.0.0.1:" + server.getLocalPort());
        Thread console = new Thread(PlatformServer::readCommands, "console");
        console.setDaemon(true);
        console.start();
        while (true) {
            Link link = new Link(server.accept(), ++linkCount);
            System.out.println("link #" + link.number + " connected from " + link.socket.getRemoteSocketAddress());
            new Thread(link, "link-" + link.number).start();
        }
    }

    private static void readCommands() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) {
                    continue;
                }
                Link target = terminal;
                if (target == null) {
                    System.out.println("no terminal is connected yet");
                    continue;
                }
                try {
                    int msgId = Integer.parseInt(parts[0].replaceFirst("^0[xX]", ""), 16);
                    byte[] body = parts.length > 1 ? fromHex(parts[1].replaceAll("\\s", "")) : new byte[0];
                    target.send(msgId, body);
                } catch (IllegalArgumentException e) {
                    System.out.println("expected: <msgId hex> <body hex>  (" + e.getMessage() + ")");
                }
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        }
    }

    /** One accepted connection: a terminal's main link or an alarm-attachment link. */
    static final class Link implements Runnable {
        final Socket socket;
        final int number;
        private final OutputStream out;
        private int seq;
        /** header form copied from the terminal: 2019 version byte (-1 for 2013) and phone bytes */
        private int version = -1;
        private byte[] phone = new byte[6];
        /** multi-package bodies being joined, by message id */
        private final Map<Integer, ByteArrayOutputStream> parts = new HashMap<>();
        private final byte[] skipBuffer = new byte[8192];
        /** attachment files on this link: the byte ranges received, by file name */
        private final Map<String, List<long[]>> files = new HashMap<>();

        Link(Socket socket, int number) throws IOException {
            this.socket = socket;
            this.number = number;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                int b;
                while ((b = in.read()) != -1) {
                    if (b == 0x7e) {
                        byte[] frame = readFrame(in);
                        if (frame != null) {
                            onFrame(frame);
                        }
                    } else if (b == '0') {
                        readDataPacket(in);
                    } else {
                        System.out.printf("link #%d: skipped byte %02x%n", number, b);
                    }
                }
            } catch (IOException e) {
                System.out.println("link #" + number + ": " + e);
            }
            if (terminal == this) {
                terminal = null;
            }
            System.out.println("link #" + number + " closed");
        }

        /** Reads up to the closing 0x7e and undoes the escaping; null when the checksum is wrong. */
        private byte[] readFrame(InputStream in) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != 0x7e || frame.size() == 0) {
                if (b == -1) {
                    throw new EOFException("end of stream inside a frame");
                }
                if (b == 0x7e) {
                    continue; // an opening flag right after a closing one
                }
                if (b == 0x7d) {
                    int next = in.read();
                    b = next == 0x01 ? 0x7d : next == 0x02 ? 0x7e : -2;
                    if (b == -2) {
                        System.out.printf("link #%d: bad escape 7d %02x%n", number, next);
                        continue;
                    }
                }
                frame.write(b);
            }
            byte[] data = frame.toByteArray();
            int check = 0;
            for (int i = 0; i < data.length - 1; i++) {
                check ^= data[i];
            }
            if ((check & 0xff) != (data[data.length - 1] & 0xff)) {
                System.out.printf("link #%d: bad checksum %02x != %02x in %s%n", number, check & 0xff,
                        data[data.length - 1] & 0xff, toHex(data, 0, data.length));
                return null;
            }
            return data;
        }

        private void onFrame(byte[] data) throws IOException {
            int attr = data.length > 4 ? word(data, 2) : 0;
            int headerLength = 4 + ((attr & 0x4000) != 0 ? 11 : 6) + 2 + ((attr & 0x2000) != 0 ? 4 : 0);
            if (data.length - 1 < headerLength) {
                System.out.println("link #" + number + ": frame too short: " + toHex(data, 0, data.length));
                return;
            }
            int msgId = word(data, 0);
            int pos = 4;
            int frameVersion = -1;
            int phoneLength = 6;
            if ((attr & 0x4000) != 0) {
                frameVersion = data[pos++] & 0xff;
                phoneLength = 10;
            }
            byte[] framePhone = new byte[phoneLength];
            System.arraycopy(data, pos, framePhone, 0, phoneLength);
            pos += phoneLength;
            int frameSeq = word(data, pos);
            pos += 2;
            int total = 1;
            int packageNo = 1;
            if ((attr & 0x2000) != 0) {
                total = word(data, pos);
                packageNo = word(data, pos + 2);
                pos += 4;
            }
            int bodyLength = data.length - 1 - pos;
            if ((attr & 0x3ff) != bodyLength) {
                System.out.printf("link #%d: body length %d, header says %d%n", number, bodyLength, attr & 0x3ff);
            }
            synchronized (this) {
                version = frameVersion;
                phone = framePhone;
            }
            byte[] body = new byte[bodyLength];
            System.arraycopy(data, pos, body, 0, bodyLength);
            if (total > 1) {
                System.out.printf("<- #%d id=0x%04X seq=%d package %d/%d body=%s%n", number, msgId, frameSeq,
                        packageNo, total, toHex(body, 0, body.length));
                if (packageNo == 1) {
                    parts.put(msgId, new ByteArrayOutputStream());
                }
                ByteArrayOutputStream joined = parts.get(msgId);
                if (joined == null) {
                    // A package whose first package never came is dropped with no reply; no 0x8003
                    // request to resend missing packages is sent, though JT/T 808-2013 defines
                    // one.
                    System.out.println("link #" + number + ": package without its first package");
                    return;
                }
                joined.write(body);
                if (packageNo < total) {
                    answer(msgId, frameSeq, 0);
                    return;
                }
                parts.remove(msgId);
                body = joined.toByteArray();
            }
            System.out.printf("<- #%d id=0x%04X seq=%d%s body=%s%n", number, msgId, frameSeq,
                    frameVersion >= 0 ? " (2019 header, version " + frameVersion + ")" : "",
                    toHex(body, 0, body.length));
            try {
                onMessage(msgId, frameSeq, toHex(framePhone, 0, phoneLength), body);
            } catch (IndexOutOfBoundsException e) {
                System.out.println("link #" + number + ": body too short for 0x" + Integer.toHexString(msgId));
                answer(msgId, frameSeq, 2);
            }
        }

        private void onMessage(int msgId, int frameSeq, String phoneHex, byte[] body) throws IOException {
            switch (msgId) {
                case 0x0001:
                    break; // the terminal's answer to a command is not answered
                case 0x0100: {
                    String code = String.format("%08X", random.nextInt());
                    synchronized (authCodes) {
                        authCodes.put(phoneHex, code);
                    }
                    terminal = this;
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(frameSeq >> 8);
                    reply.write(frameSeq);
                    // Result 0 for any phone number: the register refusals JT/T 808 defines
                    // (vehicle or terminal already registered or unknown) are never sent by this
                    // server.
                    reply.write(0);
                    reply.write(code.getBytes(GBK));
                    System.out.println("   register: terminal " + phoneHex + " gets auth code " + code);
                    send(0x8100, reply.toByteArray());
                    break;
                }
                case 0x0102: {
                    String code;
                    synchronized (authCodes) {
                        code = authCodes.get(phoneHex);
                    }
                    // 2013 body: the code alone; 2019 body: its length byte, the code, IMEI, version
                    String whole = new String(body, GBK);
                    int n = body.length > 0 ? body[0] & 0xff : 0;
                    String prefixed = n < body.length ? new String(body, 1, n, GBK) : "";
                    boolean ok = code != null && (code.equals(whole) || code.equals(prefixed));
                    terminal = this;
                    System.out.println("   auth: terminal " + phoneHex + (ok ? " accepted" : " refused, its code is "
                            + (code == null ? "unknown (not registered here)" : code)));
                    answer(msgId, frameSeq, ok ? 0 : 1);
                    break;
                }
                case 0x1211:
                case 0x1212: {
                    int n = body[0] & 0xff;
                    String name = new String(body, 1, n, GBK);
                    int type = body[1 + n] & 0xff;
                    long length = dword(body, 2 + n);
                    if (msgId == 0x1211) {
                        synchronized (files) {
                            files.put(name, new ArrayList<long[]>());
                        }
                        System.out.println("   attachment " + name + " type " + type + ", " + length + " bytes announced");
                        answer(msgId, frameSeq, 0);
                    } else {
                        finishAttachment(frameSeq, name, type, length);
                    }
                    break;
                }
                default:
                    if (terminal == null && msgId != 0x1210) {
                        terminal = this; // none has registered or authenticated here yet
                    }
                    // Result 0 for every id not handled above, even ones this server does not
                    // understand; the 0x8001 result 3, not supported, which the standard defines,
                    // is never sent here.
                    answer(msgId, frameSeq, 0);
            }
        }

        /** A data packet "01cd": 50-byte file name, offset and length dwords, then the data. */
        private void readDataPacket(InputStream in) throws IOException {
            byte[] head = readFully(in, 61);
            if (head[0] != '1' || head[1] != 'c' || head[2] != 'd') {
                System.out.println("link #" + number + ": unknown data after '0': " + toHex(head, 0, 3));
                return;
            }
            int end = 3;
            while (end < 53 && head[end] != 0) {
                end++;
            }
            String name = new String(head, 3, end - 3, GBK);
            long offset = dword(head, 53);
            long length = dword(head, 57);
            for (long left = length; left > 0; ) {
                int n = in.read(skipBuffer, 0, (int) Math.min(left, skipBuffer.length));
                if (n < 0) {
                    throw new EOFException("end of stream inside a data packet");
                }
                left -= n;
            }
            System.out.println("<- #" + number + " data " + name + " offset=" + offset + " length=" + length);
            synchronized (files) {
                List<long[]> ranges = files.get(name);
                if (ranges == null) {
                    ranges = new ArrayList<>();
                    files.put(name, ranges);
                }
                ranges.add(new long[]{offset, offset + length});
            }
        }

        private void finishAttachment(int frameSeq, String name, int type, long length) throws IOException {
            List<long[]> missing = new ArrayList<>();
            synchronized (files) {
                List<long[]> ranges = files.get(name);
                if (ranges == null) {
                    ranges = new ArrayList<>();
                }
                ranges.sort((a, b) -> Long.compare(a[0], b[0]));
                long covered = 0;
                for (long[] range : ranges) {
                    if (range[0] > covered) {
                        missing.add(new long[]{covered, range[0] - covered});
                    }
                    covered = Math.max(covered, range[1]);
                }
                if (covered < length) {
                    missing.add(new long[]{covered, length - covered});
                }
                if (missing.isEmpty()) {
                    files.remove(name); // else the resent ranges add to those received
                }
            }
            System.out.println("   attachment " + name + " complete: " + (missing.isEmpty() ? "all "
                    + length + " bytes" : missing.size() + " range(s) missing"));
            byte[] nameBytes = name.getBytes(GBK);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(nameBytes.length);
            reply.write(nameBytes);
            reply.write(type);
            reply.write(missing.isEmpty() ? 0 : 1);
            reply.write(missing.size());
            for (long[] range : missing) {
                writeDword(reply, range[0]);
                writeDword(reply, range[1]);
            }
            send(0x9212, reply.toByteArray());
        }

        /** 0x8001: the answered message's seq and id, and the result. */
        private void answer(int msgId, int frameSeq, int result) throws IOException {
            send(0x8001, new byte[]{(byte) (frameSeq >> 8), (byte) frameSeq, (byte) (msgId >> 8),
                    (byte) msgId, (byte) result});
        }

        /** Sends a platform message in the header form the terminal uses, in packages of 1023 bytes. */
        synchronized void send(int msgId, byte[] body) throws IOException {
            int total = Math.max(1, (body.length + MAX_BODY - 1) / MAX_BODY);
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            for (int no = 1; no <= total; no++) {
                int offset = (no - 1) * MAX_BODY;
                int length = Math.min(MAX_BODY, body.length - offset);
                seq = (seq + 1) & 0xffff;
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int attr = length | (total > 1 ? 0x2000 : 0) | (version >= 0 ? 0x4000 : 0);
                frame.write(msgId >> 8);
                frame.write(msgId);
                frame.write(attr >> 8);
                frame.write(attr);
                if (version >= 0) {
                    frame.write(version);
                }
                frame.write(phone);
                frame.write(seq >> 8);
                frame.write(seq);
                if (total > 1) {
                    frame.write(new byte[]{(byte) (total >> 8), (byte) total, (byte) (no >> 8), (byte) no});
                }
                frame.write(body, offset, length);
                byte[] data = frame.toByteArray();
                int check = 0;
                for (byte b : data) {
                    check ^= b;
                }
                wire.write(0x7e);
                for (int i = 0; i <= data.length; i++) {
                    int b = i < data.length ? data[i] & 0xff : check & 0xff;
                    if (b == 0x7e || b == 0x7d) {
                        wire.write(0x7d);
                        wire.write(b == 0x7e ? 0x02 : 0x01);
                    } else {
                        wire.write(b);
                    }
                }
                wire.write(0x7e);
                System.out.printf("-> #%d id=0x%04X seq=%d%s body=%s%n", number, msgId, seq,
                        total > 1 ? " package " + no + "/" + total : "", toHex(body, offset, length));
            }
            out.write(wire.toByteArray());
            out.flush();
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int n = in.read(data, done, length - done);
            if (n < 0) {
                throw new EOFException("end of stream inside a data packet");
            }
            done += n;
        }
        return data;
    }

    private static int word(byte[] data, int pos) {
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    private static long dword(byte[] data, int pos) {
        return (long) word(data, pos) << 16 | word(data, pos + 2);
    }

    private static void writeDword(ByteArrayOutputStream out, long value) {
        out.write((int) (value >> 24));
        out.write((int) (value >> 16));
        out.write((int) (value >> 8));
        out.write((int) value);
    }

    private static String toHex(byte[] data, int offset, int length) {
        StringBuilder text = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            text.append(String.format("%02x", data[i] & 0xff));
        }
        return text.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
