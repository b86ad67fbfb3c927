/*
 * Parses an inbound body into a channel number and, when more bytes follow it, an endpoint string
 * and three keys. Two words and two bytes between the endpoint and the keys are read and dropped
 * so the keys line up.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class ChannelInfo extends BaseMessage {
    public int channel;


    public String ep;

    public String key;
    public String ephemeralKey;
    public String backupKey;


    public ChannelInfo(JtMessage pkt) {
        super(pkt);

        PacketReader r = new PacketReader(body);
        channel = r.readByte();
        // A body holding only the channel byte leaves ep and the keys null, and toString then
        // picks its short form.
        if (r.remaining() != 0) {
            ep = r.readLengthPrefixedString();

            // 以下字段读取后不使用
            r.readWord();
            r.readWord();

            r.readByte();
            r.readByte();

            key = r.readLengthPrefixedString();
            ephemeralKey = r.readLengthPrefixedString();
            backupKey = r.readLengthPrefixedString();
        }
    }


    @Override
    public final String toString() {
        if (ep == null)
            return super.toString() + String.format("\n   channel:%d", channel);

        return super.toString() +
                String.format("\n   channel:%d,ep:%s,key:%s",
                        channel, ep, key);
    }
}
