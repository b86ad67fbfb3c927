/*
 * Tests BcdCodec in three areas: hex conversion and dumping, JSON POSTs against a loopback
 * MockWebServer, and its use as a one-shot task source. An error that no one reads must reach
 * TaskSource's static error handler once the task is garbage-collected.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BcdCodecTest {

    @Test
    public void bcdAndHexConversionsKeepLeadingZeros() {
        assertEquals("0012", BcdCodec.toHexString(new byte[]{0x00, 0x12}));
        assertEquals("050102030405", BcdCodec.toHexString(new byte[]{0x05, 0x01, 0x02, 0x03, 0x04, 0x05}));
        assertArrayEquals(new byte[]{0x00, 0x12, (byte) 0xAB}, BcdCodec.hexToBytes("0012ab"));
        // An odd digit count is padded at the front, so "123" becomes 0x01 0x23.
        assertArrayEquals(new byte[]{0x01, 0x23}, BcdCodec.hexToBytes("123"));
        // a dump of 16 bytes at most, of a shorter buffer
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        BcdCodec.dumpHex(new byte[]{0x01, 0x2a}, 0, 16, new PrintStream(dump));
        // The two-byte buffer fits on one line even though 16 bytes are allowed, so exactly one
        // line separator follows.
        assertEquals("   012a" + System.lineSeparator(), dump.toString());
    }

    @Test
    public void postJsonSendsHeadersAndUtf8BodyAndReadsOnly2xxReplies() throws Exception {
        MockWebServer server = new MockWebServer();
        // Replies are served in queue order: the 201 reply must come back as its body, and the 500
        // reply must give null.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"errno\":0}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"errno\":1}"));
        server.start(InetAddress.getLoopbackAddress(), 0);
        try {
            String url = server.url("/devices").toString();
            // The list holds header name and value in sequence, so it yields the header api-key:
            // k1.
            ArrayList<String> head = new ArrayList<>(Arrays.asList("api-key", "k1"));
            assertEquals("{\"errno\":0}", BcdCodec.postJson(url, "{\"title\":\"车é\"}", head));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("k1", request.getHeader("api-key"));
            assertEquals("application/json", request.getHeader("Content-Type"));
            // Reading the body back as UTF-8 shows that postJson encoded the non-ASCII characters
            // as UTF-8 and did not alter them.
            assertEquals("{\"title\":\"车é\"}", request.getBody().readUtf8());
            assertNull(BcdCodec.postJson(url, "{}", head));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void taskCompletesOnceAndAnUnreadErrorReachesTheErrorHandler() throws Exception {
        BcdCodec<String> done = new BcdCodec<>();
        done.setResult("ok");
        try {
            // A second completion must throw IllegalStateException and leave the first result in
            // place.
            done.setException(new Exception("late"));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("ok", done.getTask().getResult());

        AtomicReference<TaskError> seen = new AtomicReference<>();
        // The handler is static, so the finally block resets it to null and the next test does not
        // inherit it.
        TaskSource.setErrorHandler((task, error) -> seen.set(error));
        try {
            Exception cause = new Exception("upload failed");
            // The source is dropped unread. The loop then forces GC and finalization up to 100
            // times, sleeping 10 ms each time, until the handler has recorded an error.
            new BcdCodec<String>().setException(cause);
            for (int i = 0; i < 100 && seen.get() == null; i++) {
                System.gc();
                System.runFinalization();
                Thread.sleep(10);
            }
            // The handler receives a TaskError whose cause is the very exception passed in.
            assertSame(cause, seen.get().getCause());
        } finally {
            TaskSource.setErrorHandler(null);
        }
    }
}
