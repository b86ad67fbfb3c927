/*
 * Polygon region of type 3 whose vertices are stored flat in points as latitude, longitude pairs;
 * contains runs an even-odd ray test against them.
 */
package com.car.jt808.message;

public final class PolylineRegion extends Region {
    public int[] points;

    public PolylineRegion() {
        regionType = 3;
    }

    /**
     * Ray casting test; points holds lat/lon pairs of the polygon's vertices.
     */
    @Override
    final boolean contains(int lat, int lon) {
        boolean inside;
        // At least three vertices (six ints) and an even count are required. Otherwise props is
        // cleared to 0, so alarmFlags raises nothing for this region from then on.
        if (points != null && points.length >= 6 && points.length % 2 == 0) {
            int count = points.length / 2;
            int[] lons = new int[count];
            int[] lats = new int[count];
            for (int n = 0; n < count; n++) {
                lons[n] = points[(n << 1) + 1];
                lats[n] = points[n << 1];
            }
            inside = false;
            int prev = count - 1;
            for (int cur = 0; cur < count; cur++) {
                // An edge counts only if it straddles the point's latitude, which also guarantees
                // lats[prev] != lats[cur], so the division never hits zero. The product is taken
                // in long so large microdegree spans do not overflow int.
                if ((lats[cur] > lat) != (lats[prev] > lat)
                        && lon < (long) (lons[prev] - lons[cur]) * (lat - lats[cur]) / (lats[prev] - lats[cur]) + lons[cur]) {
                    inside = !inside;
                }
                prev = cur;
            }
        } else {
            props = 0;
            inside = false;
        }
        return inside;
    }

    public final String toString() {
        int i;
        String desc = String.format("Polyline region: id:%d, props:0x%x, startTime:%d, endTime:%d, overSpeed:%d, overDuration:%d, ",
                new Object[]{Integer.valueOf(regionId), Integer.valueOf(props), Long.valueOf(startTime), Long.valueOf(endTime), Integer.valueOf(overSpeed), Integer.valueOf(overDuration)});
        // Prints each vertex as [lat, lon], stepping two ints at a time.
        for (i = 0; i < points.length; i += 2) {
            desc = desc + "[lat:" + points[i] + ", lon:" + points[i + 1] + "];";
        }
        return desc;
    }

}
