package com.car.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.car.jt808service.service.VendorConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a JT/T 808 platform on a local ServerSocket (127.0.0.1, ephemeral port) with its own
 * frame codec (0x7e framing, 0x7d escapes, XOR checksum, 2013 or 2019 header as the terminal writes
 * it). It serves one terminal connection at a time.
 */
public final class LocalPlatform implements Closeable {
    /** One received frame. */
    public static final class Frame {
        public int msgId;
        public int seq;
        public byte[] phone;
        public byte[] body;
    }

    private final ServerSocket server;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private byte[] phone = new byte[6];
    private int version = -1;
    private int seq;

    public LocalPlatform() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The device as a phone: the phone and location permissions granted, and this IMEI. */
    public static Application device(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        return app;
    }

    /**
     * A platform for CarService to reach: the device check passed (EncoderGate), the device(), the "jt808"
     * settings at 127.0.0.1, this port and telnum 013912345678, acks timing out in 1 s, hourly heartbeats.
     */
    public static LocalPlatform forService() throws Exception {
        EncoderGate.open();
        Application app = device("861234567890123");
        LocalPlatform platform = new LocalPlatform();
        app.getSharedPreferences("jt808", 0).edit().putString("host", "127.0.0.1").putInt("port", platform.port())
                .putString("telnum", "013912345678").commit();
        VendorConfig.ackTimeout = 1;
        VendorConfig.heartInterval = 3600;
        return platform;
    }

    /**
     * Serves the terminal's next connection, registers it (0x0100, answered 0x8100 with code) and
     * authenticates it (0x0102, answered 0x8001 with result); returns the 0x0100 and 0x0102 frames.
     */
    public Frame[] admit(String code, int result) throws Exception {
        serve();
        Frame register = next(0x0100);
        byte[] body = ("\0\0\0" + code).getBytes();
        body[0] = (byte) (register.seq >> 8);
        body[1] = (byte) register.seq;
        send(0x8100, body);
        Frame auth = next(0x0102);
        send(0x8001, new byte[]{(byte) (auth.seq >> 8), (byte) auth.seq, 0x01, 0x02, (byte) result});
        return new Frame[]{register, auth};
    }

    /** Waits for the terminal's next connection; the earlier one, if any, is dropped. */
    public void accept(long timeoutMs) throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.setSoTimeout((int) timeoutMs);
        socket = server.accept();
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Frames that serve() has received and next() has not taken. */
    public final BlockingQueue<Frame> received = new LinkedBlockingQueue<>();

    /** Accepts the terminal's next connection on a thread of its own and queues each frame it sends. */
    public void serve() {
        new Thread(() -> {
            try {
                accept(10000);
                for (Frame frame; (frame = read()) != null; ) {
                    received.add(frame);
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    /** Runs the main looper (its clock too) until serve() receives msgId; other frames are skipped. */
    public Frame next(int msgId) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Frame frame = received.poll(20, TimeUnit.MILLISECONDS);
            if (frame != null && frame.msgId == msgId) {
                return frame;
            }
        }
        throw new AssertionError("no message 0x" + Integer.toHexString(msgId));
    }

    /** Through next(), the body of the next 0x0801 media upload, its packages joined (one under 1023 bytes ends it). */
    public byte[] nextMedia() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] part;
        do {
            part = next(0x0801).body;
            body.write(part);
        } while (part.length == 1023);
        return body.toByteArray();
    }

    /** The next frame with this id; other frames are skipped. Throws on timeout or a closed link. */
    public Frame waitFor(int msgId, long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            Frame frame = read();
            if (frame == null) {
                throw new EOFException("link closed while waiting for " + Integer.toHexString(msgId));
            }
            if (frame.msgId == msgId) {
                return frame;
            }
        }
    }

    /** True when the terminal closes the link within timeoutMs; frames on the way are skipped. */
    public boolean closedWithin(long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                if (read() == null) {
                    return true;
                }
            }
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
        return false;
    }

    /** Reads one frame, or null when the link is closed. A bad checksum throws. */
    public Frame read() throws IOException {
        int b;
        while ((b = in.read()) != 0x7e) {
            if (b < 0) {
                return null;
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        while (true) {
            b = in.read();
            if (b < 0) {
                return null;
            }
            if (b == 0x7e) {
                if (raw.size() > 0) {
                    break;
                }
                continue;
            }
            if (b == 0x7d) {
                b = in.read() == 2 ? 0x7e : 0x7d;
            }
            raw.write(b);
        }
        byte[] data = raw.toByteArray();
        if (checksum(data, data.length - 1) != data[data.length - 1]) {
            throw new IOException("bad checksum from terminal");
        }
        Frame frame = new Frame();
        frame.msgId = word(data, 0);
        int attr = word(data, 2);
        int pos = 4;
        if ((attr & 0x4000) != 0) {
            version = data[pos++];
        }
        int phoneLen = (attr & 0x4000) != 0 ? 10 : 6;
        frame.phone = phone = Arrays.copyOfRange(data, pos, pos + phoneLen);
        pos += phoneLen;
        frame.seq = word(data, pos);
        pos += (attr & 0x2000) != 0 ? 6 : 2;
        frame.body = Arrays.copyOfRange(data, pos, data.length - 1);
        return frame;
    }

    /** Sends a platform message with the header form and phone of the last frame received; returns its seq. */
    public int send(int msgId, byte[] body) throws IOException {
        return send(msgId, body, 0);
    }

    /** As send, with the checksum XORed by checksumXor (non-zero gives a bad frame). */
    public int send(int msgId, byte[] body, int checksumXor) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int attr = body.length | (version >= 0 ? 0x4000 : 0);
        head.write(msgId >> 8);
        head.write(msgId);
        head.write(attr >> 8);
        head.write(attr);
        if (version >= 0) {
            head.write(version);
        }
        head.write(phone, 0, phone.length);
        seq++;
        head.write(seq >> 8);
        head.write(seq);
        head.write(body, 0, body.length);
        byte[] data = head.toByteArray();
        sendFramed(data, checksum(data, data.length) ^ checksumXor);
        return seq;
    }

    /** Frames data with the given checksum byte, escaped, as a terminal would receive it. */
    public void sendFramed(byte[] data, int check) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7e);
        byte[] all = Arrays.copyOf(data, data.length + 1);
        all[data.length] = (byte) check;
        for (byte x : all) {
            if (x == 0x7e || x == 0x7d) {
                frame.write(0x7d);
                frame.write(x == 0x7e ? 2 : 1);
            } else {
                frame.write(x);
            }
        }
        frame.write(0x7e);
        out.write(frame.toByteArray());
        out.flush();
    }

    public static int word(byte[] data, int pos) {
        return (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
    }

    public static byte checksum(byte[] data, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
