/*
 * Parses a region-setting body whose layout depends on the region type given by the caller: 1 and
 * 2 read an action byte and a count of circle or rectangle regions, 3 reads one polyline region,
 * and any other value reads one roadline region. Each region starts with a dword ID and a props
 * word whose bits gate optional fields. Parsed regions go into one list, and toString prints the
 * header values and each region.
 */
package com.car.jt808.message;

import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.ArrayList;

public final class RegionSetMsg extends BaseMessage {
    public int regionType;
    public ArrayList<Region> regions = new ArrayList<Region>();
    /**
     * Only read for types 1 and 2; for other types action and regionSum stay 0 and are printed as
     * 0.
     */
    private int action;
    private int regionSum;

    public RegionSetMsg(JtMessage msg, int regionType) {
        super(msg);
        this.regionType = regionType;
        this.parseRegions();
    }

    private void parseRegions() {
        PacketReader r = new PacketReader(this.body);
        if (this.regionType == 1 || this.regionType == 2) {
            this.action = r.readByte();
            this.regionSum = r.readByte();
            for (int i=0; i<this.regionSum; i++) {
                if (this.regionType == 1) {
                    CircleRegion region = new CircleRegion();
                    region.regionId = r.readDword();
                    region.props = r.readWord();
                    region.centerLat = r.readDword();
                    region.centerLon = r.readDword();
                    region.radius = r.readDword();
                    // Bit 0x01 of props adds start and end BCD timestamps, stored as epoch
                    // milliseconds; bit 0x02 adds a speed word and a duration byte. They are
                    // tested in this order because the fields follow each other in that order in
                    // the body.
                    if ((region.props & 0x01) != 0) {
                        region.startTime = r.readBcdTimestamp().getTime();
                        region.endTime = r.readBcdTimestamp().getTime();
                    }
                    if ((region.props & 0x02) != 0) {
                        region.overSpeed = r.readWord();
                        region.overDuration = r.readByte();
                    }
                    this.regions.add(region);
                } else if (this.regionType == 2) {
                    RectangleRegion region = new RectangleRegion();
                    region.regionId = r.readDword();
                    region.props = r.readWord();
                    region.leftTopLat = r.readDword();
                    region.leftTopLon = r.readDword();
                    region.rightBottomLat = r.readDword();
                    region.rightBottomLon = r.readDword();
                    if ((region.props & 0x01) != 0) {
                        region.startTime = r.readBcdTimestamp().getTime();
                        region.endTime = r.readBcdTimestamp().getTime();
                    }
                    if ((region.props & 0x02) != 0) {
                        region.overSpeed = r.readWord();
                        region.overDuration = r.readByte();
                    }

                    this.regions.add(region);
                }
            }
        } else if (this.regionType == 3) {
            PolylineRegion region = new PolylineRegion();
            region.regionId = r.readDword();
            region.props = r.readWord();
            if ((region.props & 0x01) != 0) {
                region.startTime = r.readBcdTimestamp().getTime();
                region.endTime = r.readBcdTimestamp().getTime();
            }
            if ((region.props & 0x02) != 0) {
                region.overSpeed = r.readWord();
                region.overDuration = r.readByte();
            }
            // Each counted point takes two dwords stored flat in body order, so 3 points read 6
            // dwords into points.
            int lineCount = r.readWord();
            region.points = new int[lineCount << 1];
            for (int i = 0; i < lineCount << 1; i ++) {
                region.points[i] = r.readDword();
            }
            this.regions.add(region);
           
        } else {
            //roadline
            RoadlineRegion region = new RoadlineRegion();
            region.regionId = r.readDword();
            region.props = r.readWord();
            if ((region.props & 0x01) != 0) {
                region.startTime = r.readBcdTimestamp().getTime();
                region.endTime = r.readBcdTimestamp().getTime();
            }
            // Unlike the other types, only bit 0x01 of the region props is checked here; speed
            // values are read per point from each point's prop byte instead.
            int pointNum = r.readWord();
            // All points are created first so the reading loop can set fields on each slot.
            region.pts = new RoadlineRegion.RoadlinePoint[pointNum];
            for (int i=0; i<pointNum; i++) {
                region.pts[i] = new RoadlineRegion.RoadlinePoint();
            }
            // Each point is four dwords and two bytes plus optional fields chosen by its own prop
            // byte; values not stored still have to be read so the next point starts at the right
            // offset.
            for (int i=0; i<pointNum; i++) {
                region.pts[i].id = r.readDword();
                r.readDword();//路段ID
                region.pts[i].lat = r.readDword();
                region.pts[i].lon = r.readDword();
                region.pts[i].width = r.readByte();
                region.pts[i].prop = r.readByte();
                if ((region.pts[i].prop & 0x01) != 0) {
                    r.readWord(); //路段行驶过长阈值，单位为秒（s）；
                    r.readWord(); //路段行驶不足阈值，单位为秒（s）
                }
                if ((region.pts[i].prop & 0x02) != 0) {
                    r.readWord();//"路段最高速度，单位为千米每小时（km/h）"
                    r.readByte();//路段超速持续时间，单位为秒（s）
                }
            }
            this.regions.add(region);

        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString() + String.format("\n   action:%d,sum:%d, regionType:%d\n",
                this.action, this.regionSum, this.regionType));
        for (Region region : this.regions) {
            sb.append("Region: \n");
            sb.append(region.toString());
        }
        return sb.toString();
    }
}
