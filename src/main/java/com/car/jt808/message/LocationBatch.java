/*
 * Encodes a batch of location entries as a 0x0203 body, trimmed so every entry fits within
 * MsgIdNames.maxBodyLen. Each entry is taken as a 28-byte location body, optionally followed by
 * all of LocationReport's shared fixed extras. encodeBody sets entryCount, so toString reports 0
 * encoded until it has run.
 */
package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import com.car.log.Logger;
import java.util.ArrayList;

public final class LocationBatch extends BaseMessage {

  private ArrayList<LocationReport> entries;
  private int type = 0;
  public int entryCount;

  /**
   * The list is kept by reference and read at encode time, so entries added later are counted.
   */
  public LocationBatch(ArrayList<LocationReport> entrys, int batchType, boolean moreExtandInfo) {
    super(0x0203);
    type = 0;
    this.entries = entrys;
    this.withExtras = moreExtandInfo;
  }

  private  boolean withExtras;

  @Override
  public final void encodeBody(PacketWriter bw) {
    // The lock covers both the length sum and the writes, so the fixed extras cannot change
    // between sizing and encoding.
    synchronized (LocationReport.FIXED_EXTRA_INFO) {
      // 28 is taken as the size of one encoded location body.
      int entryLen = 28;

      if (withExtras) {
        for (LocationReport.StringExtraInfo entry : LocationReport.FIXED_EXTRA_INFO) {
          entryLen += entry.encodedLength();
        }
      }

      int size = entries.size();
      // Entries past maxBodyLen / entryLen are not sent. For example, if maxBodyLen were 1000, only
      // 35 entries would fit at 28 bytes. entryCount records how many were encoded.
      int maxCount = MsgIdNames.maxBodyLen / entryLen;
      entryCount = (size >  maxCount) ? maxCount : size;

      for (int i = 0; i < entryCount; i++) {
        LocationData loc = entries.get(i).location;
        if (entries.get(i).extras != null) {
          for (LocationReport.ExtraInfo entry : entries.get(i).extras) {
          }
        }

        loc.encode(bw);

        if (withExtras) {
          for (LocationReport.StringExtraInfo entry : LocationReport.FIXED_EXTRA_INFO) {
            entry.writeWithHeader(bw);
          }
        }
      }
      Logger.warn("jt808LocationBatch",
              String.format(
                      "entries size:%d,each entrylen:%d,encoded:%d, bodysiz:%d",
                      size, entryLen, entryCount, bw.size()));
    }
  }

  @Override
  public String toString() {
    return super.toString() +
            "\n   type:" + type +
            ",entrys:" + entries.size() +
            ",encoded:" + entryCount;
  }
}
