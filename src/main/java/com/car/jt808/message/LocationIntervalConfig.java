/*
 * Parses a location interval request. In 905 mode with version 2019 or later a type byte comes
 * first, and the rest is read only when it is 0. duration is read only for a positive interval and
 * stays 0 otherwise.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import com.car.jt808service.service.VendorConfig;

public final class LocationIntervalConfig extends BaseMessage {

  public int type;
  public int interval;
  public long duration;

  public LocationIntervalConfig(JtMessage msg) {
    super(msg);
    PacketReader pr = new PacketReader(this.body);

    if(VendorConfig.is905 && VendorConfig.version905 >= 2019){
      type = pr.readByte();
      if(type == 0){
        interval = pr.readWord();
        if (interval > 0){
          duration = pr.readUnsignedDword();
        }
      }
    } else {
      interval = pr.readWord();
      if (interval > 0) {
        duration = pr.readUnsignedDword();
      }
    }
  }

  @Override
  public String toString() {
    return super.toString() + String.format("\n   type:%d,interval:%d,duration=%d", type, interval, duration);
  }
}
