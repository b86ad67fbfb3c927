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
  public TerminalGeneralResponse(JtMessage body, int result) {
    super(0x0F00);
    this.replySeq = body.header.seq;
    this.reqMsgId = body.header.msgId;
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
