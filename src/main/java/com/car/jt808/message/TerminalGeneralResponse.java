package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketWriter;

public final class TerminalGeneralResponse extends BaseMessage {

  private int replySeq;
  private int reqMsgId;
  private int result;

  /**
   * Replies with 0x0F00, echoing the sequence number and message id from the request's header,
   * with the given result.
   */
  public TerminalGeneralResponse(JtMessage msg, int result) {
    super(0x0F00);
    this.replySeq = msg.header.seq;
    this.reqMsgId = msg.header.msgId;
    this.result = result;
  }

  @Override
  public final void encodeBody(PacketWriter bw) {
    bw.writeWord(replySeq);
    bw.writeWord(reqMsgId);
    bw.writeByte(result);
  }

  @Override
  public String toString() {
    return super.toString() +
            String.format("\n   reqSeq:%d,reqMsgId=%d/%s,result=%d",
                          replySeq, reqMsgId, MsgIdNames.nameOf(reqMsgId), result);
  }
}
