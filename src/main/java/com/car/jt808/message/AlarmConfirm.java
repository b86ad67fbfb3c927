/*
 * Parses an alarm confirmation body: a word sequence id, then a dword alarm type, which toString
 * prints in hex.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class AlarmConfirm extends BaseMessage {

  public int type;
  public  int seqId;

  public AlarmConfirm(JtMessage msg) {
    super(msg);
    PacketReader pr = new PacketReader(this.body);
    seqId = pr.readWord();
    type  = pr.readDword();
  }
  @Override
  public String toString() {
    return super.toString()+ String.format("\n  seqId:%d, type:%#x",this.seqId,this.type);
  }
}
