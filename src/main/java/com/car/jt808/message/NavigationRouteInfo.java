/*
 * Parses a navigation route: two length-prefixed names, then start and end longitude and latitude
 * dwords and a final byte. Each read advances the reader, so the order must follow the body; only
 * the names and end point are kept.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;

public final class NavigationRouteInfo extends BaseMessage {

  private String startName;
  public String endName;
  public int endLon;
  public int endLat;

  public NavigationRouteInfo(JtMessage msg) {
    super(msg);
    PacketReader pr = new PacketReader(this.body);
    startName = pr.readLengthPrefixedString();
    endName = pr.readLengthPrefixedString();
    int startLon = pr.readDword();
    int startLat = pr.readDword();
    endLon = pr.readDword();
    endLat = pr.readDword();
    int size = pr.readByte();
  }

  @Override
  public String toString() {
    return super.toString() +
            String.format("\n   startName:%s,endName:%s,endLon:%d,endLat:%d",
                          startName, endName, endLon, endLat);
  }
}
