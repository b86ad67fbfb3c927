/*
 * Parses a retransmit request: a media id dword, then, if bytes remain, a count byte and that many
 * word ids. A body holding only the id leaves missed at 0 and the list empty; a count of 3 reads
 * three words.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.ArrayList;
import java.util.List;

public final class MediaRetransmitRequest extends BaseMessage {

  private int mediaId;
  private int missed;
  private List<Integer> missedIds = new ArrayList<>();

  public MediaRetransmitRequest(JtMessage msg) {
    super(msg);
    parseBody();
  }

  private void parseBody() {
    PacketReader reader = new PacketReader(body);
    mediaId = reader.readDword();
    if (reader.remaining() > 0) missed = reader.readByte();
    for (int i = missed; i > 0; i--) {
      missedIds.add(reader.readWord());
    }
  }

  @Override
  public String toString() {
    return super.toString() + "\n   mediaId:" +  mediaId + ",missed:" + missed + ", IDs:" + missedIds;
  }
}
