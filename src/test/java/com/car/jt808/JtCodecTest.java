/*
 * Encodes a message with JtEncoder and decodes the bytes back with JtDecoder, checking that
 * package splitting, delimiter escaping and the checksum survive the round trip. encoder() opens
 * EncoderGate before it builds a JtEncoder. message() builds an anonymous JtMessage whose body is
 * the given bytes, with sequence 7 and the fixed phone, so the decoded header can be compared
 * field by field.
 */
package com.car.jt808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.car.client.EncoderGate;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JtCodecTest {
    private static final byte[] PHONE = {0x01, 0x39, 0x12, 0x34, 0x56, 0x78};

    private static JtEncoder encoder() throws Exception {
        EncoderGate.open();
        return new JtEncoder();
    }

    private static JtMessage message(final byte[] payload) {
        JtMessage m = new JtMessage(0x0900, "test") {
            @Override
            public void encodeBody(PacketWriter writer) {
                writer.writeBytes(payload, 0, payload.length);
            }
        };
        m.header.seq = 7;
        m.header.phoneBcd = PHONE;
        return m;
    }

    @Test
    public void escapedMultiPackageMessageIsReassembled() throws Exception {
        byte[] body = new byte[25];
        // Indices 0, 3, 6… hold 0x7e and 1, 4, 7… hold 0x7d, so both bytes that need escaping
        // appear often; for example body[0]=0x7e, body[1]=0x7d, body[2]=2.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 3 == 0 ? 0x7e : i % 3 == 1 ? 0x7d : i);
        int saved = Config.maxPacketBodyLen;
        // With at most 10 body bytes per package, 25 bytes split as 10+10+5, which gives three
        // packages. Config is static, so the old limit is restored in finally.
        Config.maxPacketBodyLen = 10;
        try {
            byte[] wire = encoder().encode(message(body));
            int delimiters = 0;
            for (byte b : wire) if (b == 0x7e) delimiters++;
            assertEquals(6, delimiters); // three frames, every 0x7e inside escaped

            JtMessage got = new JtDecoder().decode(new ByteArrayInputStream(wire));
            assertEquals(0x0900, got.header.msgId);
            assertEquals(7, got.header.seq);
            assertEquals(3, got.header.totalPackages);
            assertArrayEquals(PHONE, got.header.phoneBcd);
            assertArrayEquals(body, got.body);
        } finally {
            Config.maxPacketBodyLen = saved;
        }
    }

    @Test
    public void frameWithBadChecksumIsRefused() throws Exception {
        byte[] wire = encoder().encode(message(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, new JtDecoder().decode(new ByteArrayInputStream(wire)).body);
        // The stored checksum no longer matches the changed byte, so decode returns null.
        wire[5] ^= 0x01; // first phone byte
        assertNull(new JtDecoder().decode(new ByteArrayInputStream(wire)));
        // a region that does not start at 0 is checked from its offset
        assertEquals(0x01 ^ 0x02, Config.checksum(new byte[]{0x7e, 0x01, 0x02, 0x55}, 1, 2));
    }
}
