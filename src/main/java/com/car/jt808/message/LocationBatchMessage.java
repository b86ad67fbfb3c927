/*
 * Builds a batch of location items in one of two forms: id 0x07F9 with type 0 and no fixed extras,
 * or id 0x0704 with type 1 and optional fixed extras. encodeBody caps the number of items to what
 * fits in one body. For each item it then writes a length word, the location, the item's own
 * extras and, when enabled, the shared fixed extras. encodedCount tells how many entries were
 * written.
 */
package com.car.jt808.message;

import android.util.Log;

import com.car.jt808.PacketWriter;
import com.car.log.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 0x0704	定位数据批量上传
 */
public final class LocationBatchMessage extends BaseMessage {
    /**
     * 0:正常位置批量汇报; 1:盲区补报;
     */
    private int batchType = 0;

    /**
     * 数据项列表
     */
    private ArrayList<LocationReport> entries;
    public int encodedCount;
    private boolean appendExtras;

    public LocationBatchMessage(ArrayList<LocationReport> entries, int count, boolean append, int n) {
        super(0x07F9);
        batchType = 0;
        this.entries = entries;
        this.appendExtras = false;
    }

    public LocationBatchMessage(ArrayList<LocationReport> entries, int count, boolean append) {
        super(0x0704);
        batchType = 1;
        this.entries = entries;
        this.appendExtras = append;
    }

    /**
     * Base item length: four dwords and three words (22 bytes) plus 6 bytes for the BCD time,
     * matching the non-905 LocationData layout; a 905 location is 3 bytes shorter, 25.
     */
    private static final int BASE_LEN = 28;

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Holds the lock on the shared FIXED_EXTRA_INFO so the list cannot change between
        // measuring its length and writing it for every item.
        synchronized (LocationReport.FIXED_EXTRA_INFO) {
            int itemLen = BASE_LEN;
            if (appendExtras) {
                for (LocationReport.StringExtraInfo info : LocationReport.FIXED_EXTRA_INFO) {
                    itemLen += info.encodedLength();
                }
            }

            final int itemCount = entries.size();

            // 根据每条数据长度和最大包长度, 计算共计算出最大支持的数量
            final int maxCount = MsgIdNames.maxBodyLen / itemLen;

            // 如果输入的数量, 大于上面的计算值, 则使用计算的最大值
            encodedCount = itemCount > maxCount ? maxCount : itemCount;

            // Example: if maxBodyLen were 1000 and itemLen 28, maxCount is 35, so a list of 50
            // entries sends 35 and encodedCount reports 35. The header is the count word followed
            // by the batch type byte.
            writer.writeWord(encodedCount)
                    .writeByte(batchType);

            for (int i = 0; i < encodedCount; ++i) {
                LocationData loc = entries.get(i).location;
                // Per-item length: itemLen, less 3 for a 905 location, plus 2 header bytes and the
                // data length for each of the entry's own extras. This word must equal the bytes
                // written below for the item.
                int itemTotalLen = loc.is905 ? itemLen - 3 : itemLen;
                if (entries.get(i).extras != null) {
                    for (LocationReport.ExtraInfo extra : entries.get(i).extras) {
                        itemTotalLen += (2 + extra.length);
                    }
                }
                writer.writeWord(itemTotalLen);
                Log.d("jt808LocationBatch", "encodeBody: LocationEntry:" + loc.toString());
                loc.encode(writer);
                if (entries.get(i).extras != null) {
                    for (LocationReport.ExtraInfo extra : entries.get(i).extras) {
                        extra.writeWithHeader(writer);
                    }
                }

                if (appendExtras) {
                    for (LocationReport.StringExtraInfo info : LocationReport.FIXED_EXTRA_INFO) {
                        info.writeWithHeader(writer);
                    }
                }
            }

            // Logs the list size, base item length, encoded count and total body size after
            // writing.
            Logger.warn("jt808LocationBatch", String.format(Locale.getDefault(),
                    "entries size:%d,each entrylen:%d,encoded:%d, bodysiz:%d",
                    itemCount, itemLen, encodedCount, writer.size()));
        }
    }

    @Override
    public final String toString() {
        return (super.toString() + "\n   type:" + batchType + ",entrys:"
                + entries.size() + ",encoded:" + encodedCount);
    }
}
