/*
 * Runs ClientConn against a LocalPlatform on loopback. The tests cover gating of outgoing messages
 * until registration and authentication, link drop and redial when a heartbeat goes unanswered,
 * wrap of the serial number, closing on a bad checksum, and non-overlapping media ids. Every
 * status the listener reports is queued. Each test connects first, then waits for status 2, and
 * later for 3 after the register reply, 4 after authentication is accepted, or 0 after the link
 * drops.
 */
package com.car.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientConnTest {
    /**
     * The client's threads fill this queue and awaitStatus drains it, so each status can be
     * matched only once.
     */
    private final LinkedBlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
    private LocalPlatform platform;
    private ClientConn conn;

    @Before
    public void setUp() throws Exception {
        // This must run before any message is encoded, or JtEncoder will not encode here.
        EncoderGate.open();
        platform = new LocalPlatform();
        // A listener that only records the statuses it is told.
        ClientConn.ClientListener listener = (ClientConn.ClientListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ClientConn.ClientListener.class},
                (proxy, method, args) -> {
                    // Only the second argument of onStatusChanged is kept; every other listener
                    // call returns null.
                    if (method.getName().equals("onStatusChanged")) {
                        statuses.add(args[1]);
                    }
                    return null;
                });
        conn = new ClientConn(new byte[]{0x01, 0x39, 0x12, 0x34, 0x56, 0x78}, listener);
    }

    @After
    public void tearDown() throws Exception {
        // The client is stopped before the platform's sockets close.
        conn.stop();
        platform.close();
    }

    private void connect(int heartbeat, int timeout) throws Exception {
        ClientConn.ServerConfig config = new ClientConn.ServerConfig();
        config.host = "127.0.0.1";
        config.port = platform.port();
        config.heartbeatInterval = heartbeat;
        config.heartbeatTimeout = timeout;
        // With a short retry interval, the client redials quickly after the link drops.
        config.retryInterval = 1;
        conn.connect(config);
        // This blocks for up to 5000 ms waiting for the client's dial, and only then is status 2
        // awaited.
        platform.accept(5000);
        awaitStatus(2);
    }

    /**
     * Statuses that do not match are discarded until the wanted one arrives, within 5 seconds in
     * total. A later wait for the same status therefore needs a fresh report.
     */
    private void awaitStatus(int status) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Object seen;
        // Once the deadline has passed, poll gets a non-positive timeout and returns null
        // immediately, which ends the loop.
        while ((seen = statuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (seen.equals(status)) {
                return;
            }
        }
        fail("status " + status + " not reported");
    }

    /**
     * Builds a message with an empty body, so only the id and header go out.
     */
    private static JtMessage msg(int id) {
        return new JtMessage(id, "test") {
            @Override
            public void encodeBody(PacketWriter writer) {
            }
        };
    }

    /** 0x8001 accepting the terminal's authentication 0x0102 with the given seq. */
    private void acceptAuth(int seq) throws Exception {
        // The body is the answered seq (high byte, then low), the answered id 0x0102, and result
        // 0.
        platform.send(0x8001, new byte[]{(byte) (seq >> 8), (byte) seq, 0x01, 0x02, 0});
    }

    @Test
    public void registersAuthenticatesAndGatesUntilThen() throws Exception {
        // switched to the backup platform and back: the primary is the one dialled
        conn.setUseBackup(true);
        conn.setUseBackup(false);
        connect(60, 60);
        // Before authentication these three ids are refused with -1, and nothing reaches the
        // platform.
        for (int id : new int[]{0x0002, 0x0200, 0x0900}) {
            assertEquals(-1, conn.sendMessage(msg(id)));
        }
        // These four ids are sent with 0 and arrive in the same order.
        for (int id : new int[]{0x0100, 0x0102, 0x0003, 0x1209}) {
            assertEquals(0, conn.sendMessage(msg(id)));
            assertEquals(id, platform.read().msgId);
        }
        // register reply with an auth code: status 3 and the terminal authenticates with it
        platform.send(0x8100, new byte[]{0, 1, 0, 'A', 'U', 'T', 'H', '1'});
        awaitStatus(3);
        LocalPlatform.Frame auth = platform.waitFor(0x0102, 5000);
        // The authentication body is exactly the code from the register reply.
        assertEquals("AUTH1", new String(auth.body, StandardCharsets.US_ASCII));
        // Once registered, the register message 0x0100 is refused again.
        assertEquals(-1, conn.sendMessage(msg(0x0100)));
        acceptAuth(auth.seq);
        awaitStatus(4);
        assertEquals(0, conn.sendMessage(msg(0x0200)));
        assertEquals(0x0200, platform.read().msgId);
    }

    @Test
    public void unansweredHeartbeatDropsLinkAndRetryReconnects() throws Exception {
        connect(1, 1);
        // The platform accepts seq 1 without reading the client's authentication frame.
        acceptAuth(1);
        awaitStatus(4);
        // The heartbeat arrives and is never answered, so with a 1 timeout the client must close
        // the link.
        platform.waitFor(0x0002, 5000);
        assertTrue(platform.closedWithin(5000));
        awaitStatus(0);
        // A second accept succeeds only because the client redials after status 0.
        platform.accept(5000);
        awaitStatus(2);
    }

    @Test
    public void serialNumbersWrapFrom65535To1() throws Exception {
        connect(60, 60);
        Field serial = ClientConn.class.getDeclaredField("messageSerial");
        serial.setAccessible(true);
        // The field holds the next seq to send. The expected sequence 65534, 65535, 1 shows that 0
        // is skipped at the wrap.
        serial.setInt(conn, 65534);
        int[] expected = {65534, 65535, 1};
        for (int seq : expected) {
            conn.sendMessage(msg(0x0003));
            assertEquals(seq, platform.read().seq);
        }
    }

    @Test
    public void badChecksumEndsConnection() throws Exception {
        connect(60, 60);
        // XOR with 0x55 spoils the checksum, so the client must drop the link and report status 0.
        platform.send(0x8001, new byte[]{0, 1, 0x01, 0x02, 0}, 0x55);
        assertTrue(platform.closedWithin(5000));
        awaitStatus(0);
    }

    @Test
    public void photoRequestsBackToBackGetDistinctMediaIds() throws Exception {
        connect(60, 60);
        acceptAuth(1);
        awaitStatus(4);
        // 0x8801 twice at once: channel 1, two photos each, no pause, upload at once
        byte[] shot = {1, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0};
        platform.send(0x8801, shot);
        platform.send(0x8801, shot);
        ByteBuffer first = ByteBuffer.wrap(platform.waitFor(0x0805, 5000).body);
        ByteBuffer second = ByteBuffer.wrap(platform.waitFor(0x0805, 5000).body);
        // In the 0x0805 body, after reply seq, result and count, the media ids start at offset 5.
        // The second reply's first id must therefore exceed the first reply's second id at offset
        // 9, read as an unsigned 32-bit value.
        assertTrue((second.getInt(5) & 0xffffffffL) > (first.getInt(9) & 0xffffffffL));
    }
}
