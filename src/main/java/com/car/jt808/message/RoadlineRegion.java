package com.car.jt808.message;

import android.location.Location;

/**
 * Route corridor built from consecutive point pairs. With fewer than two points nothing is inside.
 */
public final class RoadlineRegion extends Region {
    RoadlinePoint[] pts;

    public RoadlineRegion() {
        this.regionType = 4;
    }

    /**
     * Distance in meters between two points given as start lon, start lat, end lon, end lat, the
     * order every caller uses; Location.distanceBetween takes latitude first.
     */
    private static double distance(double d, double d2, double d3, double d4) {
        float[] results = new float[1];
        Location.distanceBetween(d2, d, d4, d3, results);
        return (double) results[0];
    }

    @Override
    final boolean contains(int lat, int lon) {
        if (pts.length < 2) {
            return false;
        }
        double[] dArr = new double[(pts.length - 1)];
        for (int i = 0; i < pts.length - 1; i++) {
            // Coordinates are stored in millionths of a degree, so 31230416 becomes 31.230416.
            double d = ((double) lat) / 1000000.0d;
            double d2 = ((double) lon) / 1000000.0d;
            double d3 = ((double) pts[i].lat) / 1000000.0d;
            double d4 = ((double) pts[i].lon) / 1000000.0d;
            double d5 = ((double) pts[i + 1].lat) / 1000000.0d;
            double d6 = ((double) pts[i + 1].lon) / 1000000.0d;
            double dist;
            // Segments where d4 equals d6, or d3 equals d5, are handled apart so the slope below
            // never divides by zero.
            if (d4 == d6) {
                if (Math.min(d3, d5) < d && Math.max(d3, d5) > d) {
                    dist = Math.abs(distance(d4, d, d2, d));
                } else {
                    dist = Math.min(distance(d2, d, d4, d3), distance(d2, d, d6, d5));
                }
            } else if (d3 == d5) {
                if (Math.min(d4, d6) < d2 && Math.max(d4, d6) > d2) {
                    dist = distance(d2, d3, d2, d);
                } else {
                    dist = Math.min(distance(d2, d, d4, d3), distance(d2, d, d6, d5));
                }
            } else {
                // foot of the perpendicular from the point onto the segment's line
                double d7 = (d6 - d4) / (d5 - d3);
                // The projected point is used only when it is in coordinate range and on the
                // segment. The two partial lengths must sum to the full length within 0.001 m;
                // otherwise the nearer endpoint distance is taken.
                double pow = (Math.pow(d7, 2.0d) * d3 + (d2 - d4) * d7 + d) / (Math.pow(d7, 2.0d) + 1.0d);
                double d8 = d7 * (pow - d3) + d4;
                if (!(pow < -90.0d) && !(pow > 90.0d) && !(d8 < -180.0d) && !(d8 > 180.0d)
                        && distance(d8, pow, d4, d3) + distance(d8, pow, d6, d5) - distance(d4, d3, d6, d5) < 0.001d) {
                    dist = distance(d8, pow, d2, d);
                } else {
                    dist = Math.min(distance(d2, d, d4, d3), distance(d2, d, d6, d5));
                }
            }
            dArr[i] = dist;
        }
        double[] unsorted = dArr.clone();
        for (int i = 0; i < dArr.length - 1; i++) {
            for (int j = 0; j < dArr.length - i - 1; j++) {
                if (dArr[j] > dArr[j + 1]) {
                    double tmp = dArr[j + 1];
                    dArr[j + 1] = dArr[j];
                    dArr[j] = tmp;
                }
            }
        }
        double min = dArr[0];
        for (int m = 0; m < dArr.length; m++) {
            if (min == unsorted[m]) {
                // A distance equal to the width still counts as inside.
                return !(min > this.pts[m].width);
            }
        }
        return false;
    }

    public final String toString() {
        String format = String.format("Roadline region: id:%d, props:0x%x, startTime:%d, endTime:%d, ", new Object[]{Integer.valueOf(regionId), Integer.valueOf(props), Long.valueOf(startTime), Long.valueOf(endTime)});
        for (int i = 0; i < pts.length; i++) {
            format = format + "[" + pts[i].toString() + "]";
        }
        return format;
    }

    /**
     * One route vertex. Its width is compared against distances in meters.
     */
    public static final class RoadlinePoint {
        public int id;
        public int lat;
        public int lon;
        public int prop;
        public int width;

        public final String toString() {
            return "id=" + this.id + ", lat=" + this.lat + ", lon=" + this.lon + ", prop=" + this.prop + "，width=" + this.width;
        }
    }
}
