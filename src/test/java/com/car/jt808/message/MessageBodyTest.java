/*
 * Checks message bodies byte for byte. Each test fills a message, encodes only its body into a
 * PacketWriter, and compares the result with an expected array built by the chained put helpers
 * into want. Tests that need the 2019 layout set the static VendorConfig.version and restore 2011
 * in finally. Other tests decode parameter and id lists, print short photo data, test region hit
 * checks, and check whether upload content files are kept or deleted.
 */
package com.car.jt808.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.car.jt808.Config;
import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBodyTest {
    /**
     * Expected bytes; JUnit makes a new instance for each test method, so this starts empty in
     * every test.
     */
    private final ByteArrayOutputStream want = new ByteArrayOutputStream();

    /**
     * Each int goes in as one byte, its low 8 bits, so 0xff appends 255. Returns this for
     * chaining.
     */
    private MessageBodyTest put(int... bytes) {
        for (int b : bytes) want.write(b);
        return this;
    }

    /**
     * Appends exactly width bytes, padding with zeros when bytes is shorter and cutting it off
     * when it is longer; "M1" at width 20 gives 'M', '1' and 18 zeros.
     */
    private MessageBodyTest put(byte[] bytes, int width) {
        for (int i = 0; i < width; i++) want.write(i < bytes.length ? bytes[i] : 0);
        return this;
    }

    private static byte[] body(com.car.jt808.JtMessage m) {
        PacketWriter w = new PacketWriter(128);
        m.encodeBody(w);
        return w.toByteArray();
    }

    @Test
    public void registerBodyUses2013Widths() {
        TerminalRegister r = new TerminalRegister();
        r.province = 44;
        r.city = 0x0300;
        r.manufacturerId = "MAKER".getBytes();
        r.model = "M1";
        r.terminalId = "T1";
        r.plateColor = 1;
        r.plateNumber = "ABC";
        // Province 44 is the word 0,44 and city 0x0300 is 3,0. The maker is padded to 5, the model
        // to 20 and the terminal id to 7, then come the plate colour and the plate's own 3 bytes.
        put(0, 44, 3, 0).put("MAKER".getBytes(), 5).put("M1".getBytes(), 20).put("T1".getBytes(), 7)
                .put(1).put("ABC".getBytes(), 3);
        assertArrayEquals(want.toByteArray(), body(r));
    }

    @Test
    public void authBodyCountsBytesAndPadsImeiIn2019() {
        // GBK stores the Chinese character in two bytes, so code is 4 bytes for a 3-character
        // string; the 2019 length byte must count bytes, not characters.
        byte[] code = "码AB".getBytes(Charset.forName("GBK"));
        TerminalAuth a = new TerminalAuth("码AB");
        a.imei = "86123456789012";
        a.softVersion = "V1";
        // Under the default version, the body is only the code bytes, with no length, IMEI or
        // software version.
        assertArrayEquals(code, body(a));
        VendorConfig.version = 2019;
        try {
            // The 2019 body is a length byte (4), the code, the IMEI padded to 15 and the version
            // padded to 20.
            put(code.length).put(code, code.length).put("86123456789012".getBytes(), 15).put("V1".getBytes(), 20);
            assertArrayEquals(want.toByteArray(), body(a));
        } finally {
            VendorConfig.version = 2011;
        }
    }

    @Test
    public void locationReportBodyWithExtras() {
        LocationReport rep = new LocationReport();
        LocationData d = rep.location;
        d.is905 = false;
        d.warnFlags = 1;
        d.status = 3;
        d.latitude = 0x01020304;
        d.longitude = 0x05060708;
        d.altitude = -5;
        d.speed = 600;
        d.direction = 90;
        d.time = Config.timestampFormat.parse("240102030405", new java.text.ParsePosition(0));
        rep.addExtra(new LocationReport.DwordExtraInfo(0x01, 1234));
        rep.addExtra(new LocationReport.ByteExtraInfo(0x30, 20));
        // An overspeed extra of type 0 encodes as id 0x11, length 1 and the type alone. Type 2
        // also carries 0x0102 as a dword, so its length is 5.
        rep.addExtra(new LocationReport.OverspeedExtraInfo(0, 7));
        rep.addExtra(new LocationReport.OverspeedExtraInfo(2, 0x0102));
        // Trace: warn flags 1 and status 3 as dwords, then latitude and longitude big-endian,
        // altitude -5 as 0xff 0xfb, speed 600 as 0x02 0x58 and direction 90 as 0 90. The time
        // 240102030405 follows as six BCD bytes. The extras are id, length, value; 1234 is 0x04d2.
        put(0, 0, 0, 1, 0, 0, 0, 3, 1, 2, 3, 4, 5, 6, 7, 8, 0xff, 0xfb, 0x02, 0x58, 0, 90)
                .put(0x24, 0x01, 0x02, 0x03, 0x04, 0x05)
                .put(0x01, 4, 0, 0, 0x04, 0xd2).put(0x30, 1, 20).put(0x11, 1, 0).put(0x11, 5, 2, 0, 0, 1, 2);
        assertArrayEquals(want.toByteArray(), body(rep));

        // a 905 location is 25 bytes, and its batch item says so
        rep = new LocationReport();
        rep.location.is905 = true;
        ArrayList<LocationReport> list = new ArrayList<>();
        list.add(rep);
        byte[] batch = body(new LocationBatchMessage(list, 1, false));
        // A 3-byte batch header, then a 2-byte length and the 25-byte location for the one item.
        assertEquals(3 + 2 + 25, batch.length);
        // Bytes 3 and 4 hold the item length, big-endian.
        assertEquals(25, ((batch[3] & 0xff) << 8) | (batch[4] & 0xff));
    }

    /**
     * Decodes body into a list, checks parameter 0x01 as the int 30 and 0x13 as the string "host",
     * then re-encodes. The caller compares the result with body.
     */
    private static byte[] roundTrip(byte[] body, boolean extended) {
        TerminalParamList list = new TerminalParamList();
        list.extendedMode = extended;
        list.decode(new PacketReader(body));
        assertEquals(30, list.getInt(0x01, -1));
        assertEquals("host", list.getString(0x13, null));
        PacketWriter w = new PacketWriter(64);
        list.encode(w);
        return w.toByteArray();
    }

    @Test
    public void paramListParsesAndEncodesIn808And905Form() {
        // 808 form: a count byte, then for each parameter a 4-byte id, a length byte and the
        // value.
        byte[] jt808 = {2, 0, 0, 0, 0x01, 4, 0, 0, 0, 30, 0, 0, 0, 0x13, 4, 'h', 'o', 's', 't'};
        assertArrayEquals(jt808, roundTrip(jt808, false));
        // The extended form has no count byte in front and uses 2-byte ids.
        byte[] jt905 = {0, 0x01, 4, 0, 0, 0, 30, 0, 0x13, 4, 'h', 'o', 's', 't'};
        assertArrayEquals(jt905, roundTrip(jt905, true));

        // a query list in 808 form: a count, then 4-byte ids
        JtMessage query = new JtMessage(0x8106, "query");
        query.body = new byte[]{2, 0, 0, 0, 0x01, 0, 0, 0, 0x13};
        assertEquals(Arrays.asList(0x01, 0x13), new ParamIdList(query, false).paramIds);
    }

    @Test
    public void aShortPhotoPacketStillPrints() {
        JtMessage m = new JtMessage(0x5001, "photo");
        // The body ends after 5 bytes and holds no image data; toString must still work and report
        // a length of 0.
        m.body = new byte[]{1, 0, 0, 0, 5};
        assertTrue(new PhotoData(m).toString().endsWith("data.length:0"));
    }

    @Test
    public void uploadContentIsKeptOrRemovedAsAsked() throws Exception {
        File f = File.createTempFile("upload", ".jpg");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        // With false the file is kept; with true it is deleted, and both calls return true.
        assertTrue(new FileUploadMessage(0).setContent(f.getPath(), false));
        assertTrue(f.exists());
        assertTrue(new FileUploadMessage(0).setContent(f.getPath(), true));
        assertFalse(f.exists());
    }

    private static RoadlineRegion.RoadlinePoint point(int lat, int lon, int width) {
        RoadlineRegion.RoadlinePoint p = new RoadlineRegion.RoadlinePoint();
        p.lat = lat;
        p.lon = lon;
        p.width = width;
        return p;
    }

    @Test
    public void regionsContainTheirInsidePoints() {
        // a rectangle's top left corner is its northern one
        RectangleRegion box = new RectangleRegion();
        box.props = 8 | 32;
        box.leftTopLat = 31_300_000;
        box.leftTopLon = 121_400_000;
        box.rightBottomLat = 31_200_000;
        box.rightBottomLon = 121_500_000;
        // 31,250,000 lies between the two latitudes and 121,450,000 between the longitudes, so
        // only the inside flag 8 is returned.
        assertEquals(8, box.alarmFlags(31_250_000, 121_450_000, 0));
        // 31,350,000 is north of leftTopLat, so the point is outside and flag 32 is returned.
        assertEquals(32, box.alarmFlags(31_350_000, 121_450_000, 0));

        // the midpoint of a road's segment is on the road
        RoadlineRegion road = new RoadlineRegion();
        road.props = 8;
        road.pts = new RoadlineRegion.RoadlinePoint[]{point(31_000_000, 121_000_000, 20), point(31_010_000, 121_010_000, 20)};
        // This point is exactly halfway between the two road points.
        assertEquals(8, road.alarmFlags(31_005_000, 121_005_000, 0));
        // about 95 m from the second segment, which is 200 m wide; the first is 10 m wide
        road.pts = new RoadlineRegion.RoadlinePoint[]{point(31_200_000, 121_400_000, 10),
                point(31_200_000, 121_500_000, 200), point(31_300_000, 121_500_000, 200)};
        // The point counts as on the road only if the second segment's width is used for it, not
        // the first's.
        assertEquals(8, road.alarmFlags(31_250_000, 121_501_000, 0));
    }
}
