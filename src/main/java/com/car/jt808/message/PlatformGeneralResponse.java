/*
 * Parses the platform's general reply: the answered sequence number and message id as words, then
 * a result byte. toString names the id through MsgIdNames.nameOf.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class PlatformGeneralResponse extends BaseMessage {

  private int reqSeq;
  public int resultMsgId;
  public int result;

  public PlatformGeneralResponse(JtMessage msg) {
    super(msg);
    PacketReader pr = new PacketReader(this.body);
    reqSeq = pr.readWord();
    resultMsgId = pr.readWord();
    result = pr.readByte();
  }

  @Override
  public String toString() {
    return super.toString() +
            String.format("\n   reqSeq:%d,reqMsgId=0x%x/%s,result=%d",
                          reqSeq, resultMsgId, MsgIdNames.nameOf(resultMsgId), result);
  }
}
