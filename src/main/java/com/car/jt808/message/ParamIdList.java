/*
 * Parses parameter IDs from an incoming body in one of two layouts: compact mode reads words until
 * fewer than two bytes remain, otherwise a count byte is followed by that many dwords; errors are
 * printed and keep the IDs read so far.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ParamIdList extends BaseMessage {
    public List<Integer> paramIds = new ArrayList<Integer>();
    private int count;

    public boolean isCompact = false;

    public ParamIdList(JtMessage msg) {
        super(msg);
        this.parseIds();
    }

    public ParamIdList(JtMessage msg, boolean isCompact) {
        super(msg);
        this.isCompact = isCompact;
        this.parseIds();
    }

    private void parseIds() {
        try {
            PacketReader reader = new PacketReader(this.body);
            if (this.isCompact) {
                // Stops when at most one byte is left, so a trailing odd byte is ignored rather
                // than read as half a word.
                while (reader.remaining() > 1) {
                    this.paramIds.add(reader.readWord());
                }
            } else {
                this.count = reader.readByte();
                for (int i = 0; i < this.count; i++) {
                    this.paramIds.add(reader.readDword());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        // In compact mode count is never set, so this prints num:0 even when IDs were read.
        builder.append(",num:").append(this.count).append(";");
        for (int id : this.paramIds) {
            builder.append(String.format(Locale.getDefault(), "%#x ", id));
        }
        return builder.toString();
    }
}
