/*
 * Parses a count byte followed by that many dword region IDs, keeping the caller's region type
 * only for printing.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class RegionIdList extends BaseMessage {
    public int regionCount;
    public int regionType;
    /**
     * Starts as an empty array so toString's loop still works when the count is 0.
     */
    public int[] regionIds = new int[0];

    public RegionIdList(JtMessage msg, int regionType) {
        super(msg);
        this.regionType = regionType;
        PacketReader r = new PacketReader(this.body);
        regionCount = r.readByte();
        if (this.regionCount > 0) {
            regionIds = new int[regionCount];
        }
        for (int i=0; i<regionCount; i++) {
            regionIds[i] = r.readDword();
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString() + String.format("\n   num:%d, regionType:%d\n", this.regionCount, this.regionType));
        for (int id : regionIds) {
            sb.append("id:" + id + "\n");
        }
        return sb.toString();
    }
}
