/*
 * Drives the media and upload commands from a LocalPlatform through CarService: photos on command,
 * stored pictures and recordings listed and uploaded, an FTP upload, face downloads over HTTP and
 * alarm attachments over a separate socket. setUp writes one recording into the DVR folder and
 * clears the static index before the service starts, so the index built at start includes that
 * recording. It then admits the terminal with auth code C7. Each test sends a platform command,
 * reads the answer with next or, for uploaded media, nextMedia, and checks bytes at fixed offsets
 * of the body.
 */
package com.car.jt808service.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.car.client.LocalFtp;
import com.car.client.LocalPlatform;
import com.car.jt808service.VideoFileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media and upload jobs (J10-J15): commands from a local platform, through CarService and JT808. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Start and end times, six bytes each, spanning 2024-01-01 from midnight to the next midnight;
     * the recording and the picture made at 12:00 fall inside.
     */
    private static final byte[] RANGE_2024 = {0x24, 0x01, 0x01, 0, 0, 0, 0x24, 0x01, 0x02, 0, 0, 0};
    private LocalPlatform platform;
    private Application app;
    /**
     * Recording content; every upload of the recording is compared with it byte for byte.
     */
    private final byte[] video = "recorded clip".getBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A recording of channel 1 in the recordings folder, indexed at the start (message 23).
        File recordings = new File(Environment.getExternalStorageDirectory(), "DVR");
        recordings.mkdirs();
        // The name carries the start time 12:00:00, and the last-modified time set below supplies
        // the end, 12:05:00; 0x1205 must report both.
        File recording = new File(recordings, "A20240101120000.ts");
        Files.write(recording.toPath(), video);
        recording.setLastModified(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240101120500").getTime());
        VideoFileList.allFileNames = null; // the index is static: built anew for this start
        platform = LocalPlatform.forService();
        // An hour's interval keeps periodic reports rare while a test waits for its frames.
        VendorConfig.gpsInterval = 3600;
        Robolectric.buildService(CarService.class).create();
        // Registration and authentication finish before any test sends a command.
        platform.admit("C7", 0);
    }

    @After
    public void tearDown() throws Exception {
        platform.close();
    }

    /**
     * Joins the arrays in the given order; command bodies are built field by field with it.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** A string with its length byte first. */
    private static byte[] str(String text) {
        // The prefix is the char count, which equals the byte count only for single-byte text, as
        // every string passed here is.
        return concat(new byte[]{(byte) text.length()}, text.getBytes());
    }

    @Test
    public void photosOnCommandAndStoredPicturesAreUploaded() throws Exception {
        // 0x8801: channel 1, two photos, no pause, upload at once.
        platform.send(0x8801, new byte[]{1, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0});
        // In 0x0805 the answered seq and result come first, then a two-byte id count at offset 3
        // and four-byte media ids from offset 5.
        ByteBuffer ids = ByteBuffer.wrap(platform.next(0x0805).body);
        assertEquals(2, ids.getShort(3));
        // Masked so the id reads as unsigned; the second id must be the first plus one.
        long first = ids.getInt(5) & 0xffffffffL;
        assertEquals(first + 1, ids.getInt(9) & 0xffffffffL);
        for (int i = 0; i < 2; i++) {
            // Each photo comes as its own 0x0801 upload, in id order.
            byte[] media = platform.nextMedia();
            assertEquals(first + i, ByteBuffer.wrap(media).getInt() & 0xffffffffL);
            // In the 0x0801 body, byte 7 is the channel, 1 as commanded.
            assertEquals(1, media[7]);
            // the photo itself follows the 28-byte location: a JPEG
            assertEquals((byte) 0xFF, media[36]);
            assertEquals((byte) 0xD8, media[37]);
        }

        // A picture of 2024-01-01 12:00 beside the photos taken: listed (0x0802) and uploaded (0x0801).
        File picture = new File(app.getFilesDir(), "dvr/photo/A20240101120000_0001.jpg");
        byte[] data = "stored picture".getBytes();
        Files.write(picture.toPath(), data);
        // The 0x8802 body is media type 0, channel 1 and event 0, followed by the range.
        platform.send(0x8802, concat(new byte[]{0, 1, 0}, RANGE_2024));
        byte[] list = platform.next(0x0802).body;
        // Exactly one match is expected, counted at offset 2; its media id at offset 4 must
        // reappear in the upload.
        assertEquals(1, ByteBuffer.wrap(list).getShort(2));
        long id = ByteBuffer.wrap(list).getInt(4) & 0xffffffffL;
        // Same query as 0x8803, with a trailing delete flag of 0.
        platform.send(0x8803, concat(new byte[]{0, 1, 0}, RANGE_2024, new byte[]{0}));
        byte[] media = platform.nextMedia();
        assertEquals(id, ByteBuffer.wrap(media).getInt() & 0xffffffffL);
        // Everything after the 36 bytes of header and location is the file, unchanged.
        assertArrayEquals(data, Arrays.copyOfRange(media, 36, media.length));
    }

    @Test
    public void aRecordingIsListedAndUploadedAsMediaAndByFtp() throws Exception {
        // 0x9205: channel 1 on 2024-01-01, any alarm, type, stream and storage.
        platform.send(0x9205, concat(new byte[]{1}, RANGE_2024, new byte[11]));
        // 0x1205 holds the answered seq in two bytes and a four-byte item count, then items whose
        // first byte, at offset 6, is the channel.
        ByteBuffer list = ByteBuffer.wrap(platform.next(0x1205).body);
        assertEquals(1, list.getInt(2));
        assertEquals(1, list.get(6));
        // Reading eight bytes from offset 5 and keeping the low 48 bits picks out bytes 7 to 12,
        // the start time; the same step from offset 11 gives the end at bytes 13 to 18.
        assertEquals(0x240101120000L, list.getLong(5) & 0xffffffffffffL);
        assertEquals(0x240101120500L, list.getLong(11) & 0xffffffffffffL);

        // 0x8803 for the videos of channel 1 on that day: the recording as a 0x0801 of media type 2.
        platform.send(0x8803, concat(new byte[]{2, 1, 0}, RANGE_2024, new byte[]{0}));
        byte[] media = platform.nextMedia();
        // Byte 4 is the media type, 2 for video.
        assertEquals(2, media[4]);
        assertArrayEquals(video, Arrays.copyOfRange(media, 36, media.length));

        // A fresh directory serves as the FTP root, so up/clip.ts is checked under it.
        File home = Files.createTempDirectory("ftp").toFile();
        try (LocalFtp server = new LocalFtp(home)) {
            int port = server.port;
            // 0x9206: server, port, user, password, remote path, channel 1, the range, flags, type/stream/storage/condition.
            platform.send(0x9206, concat(str("127.0.0.1"), new byte[]{(byte) (port >> 8), (byte) port}, str("car"), str("pw"),
                    str("up/clip.ts"), new byte[]{1}, RANGE_2024, new byte[12]));
            // A general answer comes first; bytes 2 and 3 hold the id it answers.
            ByteBuffer accepted = ByteBuffer.wrap(platform.next(0x0001).body);
            assertEquals(0x9206, accepted.getShort(2) & 0xffff);
            // 0x0001 and 0x1206 both open with the command's seq, so they must agree; result 0 at
            // byte 2 means success.
            ByteBuffer answer = ByteBuffer.wrap(platform.next(0x1206).body);
            assertEquals(accepted.getShort(0), answer.getShort(0));
            assertEquals(0, answer.get(2));
            // The upload counts as done only when the file under the FTP root equals the
            // recording.
            assertArrayEquals(video, Files.readAllBytes(new File(home, "up/clip.ts").toPath()));
        }
    }

    @Test
    public void facesAreDownloadedAndAlarmAttachmentsSentOverASecondLink() throws Exception {
        // A local HTTP server serves the face images, one queued response per request.
        MockWebServer web = new MockWebServer();
        byte[] face = "face image".getBytes();
        web.enqueue(new MockResponse().setBody(new Buffer().write(face)));
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        // 0x8E11: type 1, one face "F1" with its image URL.
        platform.send(0x8E11, concat(new byte[]{1, 1}, str("F1"), str("Li"), new byte[]{0},
                str(web.url("/f1.jpg").toString()), new byte[]{0}));
        // In 0x0E11, the result is at byte 2 and the face id starts at byte 6.
        byte[] answer = platform.next(0x0E11).body;
        assertEquals(0, answer[2]);
        assertEquals("F1", new String(answer, 6, 2));
        // The image is saved in the files directory under the face id plus .jpg.
        assertArrayEquals(face, Files.readAllBytes(new File(app.getFilesDir(), "F1.jpg").toPath()));
        // an error page is no face, nor is a body cut short: both answered as failed
        web.enqueue(new MockResponse().setResponseCode(404).setBody("no such face"));
        platform.send(0x8E11, concat(new byte[]{1, 1}, str("F2"), str("Li"), new byte[]{0},
                str(web.url("/f2.jpg").toString()), new byte[]{0}));
        assertEquals(1, platform.next(0x0E11).body[2]);
        // A failed download must leave no file behind.
        assertFalse(new File(app.getFilesDir(), "F2.jpg").exists());
        // The server drops the connection partway through the body, so the download ends short.
        web.enqueue(new MockResponse().setBody("partial face").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        platform.send(0x8E11, concat(new byte[]{1, 1}, str("F3"), str("Li"), new byte[]{0},
                str(web.url("/f3.jpg").toString()), new byte[]{0}));
        assertEquals(1, platform.next(0x0E11).body[2]);
        web.shutdown();

        // A local listener with a backlog of one, on a free port, receives the attachment link.
        try (ServerSocket link = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // 0x9208: the attachment server, terminal id, time, sequence, count, mode, serial, reserved.
            byte[] serial = Arrays.copyOf("ALARM1".getBytes(), 32);
            platform.send(0x9208, concat(str("127.0.0.1"), new byte[]{(byte) (link.getLocalPort() >> 8), (byte) link.getLocalPort(), 0, 0},
                    "T000001".getBytes(), new byte[]{0x24, 1, 1, 0x12, 0, 0, 0, 1, 0}, serial, new byte[16]));
            // Twenty-second timeouts on accept and read make the test fail instead of hanging if
            // the terminal never connects or stops sending.
            link.setSoTimeout(20000);
            try (Socket socket = link.accept()) {
                socket.setSoTimeout(20000);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                // Reads until the terminal closes the link, collecting every frame sent over it.
                for (int b; (b = in.read()) >= 0; ) {
                    received.write(b);
                }
                byte[] all = received.toByteArray();
                // ISO-8859-1 maps each byte to one char, so indexes in text equal offsets in all.
                String text = new String(all, "ISO-8859-1");
                // The first frame opens with the 0x7e flag and message id 0x1210.
                assertTrue(text.startsWith("\u007e\u0012\u0010"));
                // 0x1211, then the data packet: "01cd", name (50), offset, length and the rear photo (a JPEG), then 0x1212
                int pos = text.indexOf("01cd");
                // A 0x1211 frame must precede the data packet.
                assertTrue(text.lastIndexOf("\u007e\u0012\u0011", pos) > 0);
                ByteBuffer data = ByteBuffer.wrap(all, pos + 54, 8);
                // Offset 0: the data begins at the start of the file.
                assertEquals(0, data.getInt());
                int length = data.getInt();
                assertTrue(length > 100);
                assertEquals((byte) 0xFF, all[pos + 62]);
                assertEquals((byte) 0xD8, all[pos + 63]);
                // The closing 0x1212 frame must come after the data ends at pos+62+length.
                assertTrue(text.indexOf("\u007e\u0012\u0012", pos + 62 + length) > 0);
            }
        }
    }
}
