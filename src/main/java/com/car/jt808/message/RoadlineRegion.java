/*
 * Route region of type 4, a polyline of RoadlinePoint vertices in microdegrees, each with a width.
 * contains measures the point's distance in metres to every segment through
 * Location.distanceBetween and finds the nearest segment. The point is inside when that distance
 * does not exceed the width stored on the segment's first vertex.
 */
package com.car.jt808.message;

import android.location.Location;

public final class RoadlineRegion extends Region {
    RoadlinePoint[] pts;

    public RoadlineRegion() {
        this.regionType = 4;
    }

    /**
     * Distance in meters between two points given as start lon, start lat, end lon, end lat, the
     * order every caller uses; Location.distanceBetween takes latitude first.
     */
    private static double distance(double fromLon, double fromLat, double toLon, double toLat) {
        float[] results = new float[1];
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, results);
        return (double) results[0];
    }

    @Override
    final boolean contains(int lat, int lon) {
        // Fewer than two vertices means no segment exists; pts itself must be non-null.
        if (pts.length < 2) {
            return false;
        }
        double[] distances = new double[(pts.length - 1)];
        for (int i = 0; i < pts.length - 1; i++) {
            // Coordinates are stored as integer millionths of a degree, so 31230000 becomes 31.23.
            double pointLat = ((double) lat) / 1000000.0d;
            double pointLon = ((double) lon) / 1000000.0d;
            double startLat = ((double) pts[i].lat) / 1000000.0d;
            double startLon = ((double) pts[i].lon) / 1000000.0d;
            double endLat = ((double) pts[i + 1].lat) / 1000000.0d;
            double endLon = ((double) pts[i + 1].lon) / 1000000.0d;
            double dist;
            // Segments where startLon equals endLon, or startLat equals endLat, are handled apart so
            // the slope below never divides by zero.
            if (startLon == endLon) {
                // North-south segment: if the point lies strictly between its latitudes, the
                // distance is taken along the point's latitude to the segment's longitude;
                // otherwise it is the distance to the nearer endpoint.
                if (Math.min(startLat, endLat) < pointLat && Math.max(startLat, endLat) > pointLat) {
                    dist = Math.abs(distance(startLon, pointLat, pointLon, pointLat));
                } else {
                    dist = Math.min(distance(pointLon, pointLat, startLon, startLat), distance(pointLon, pointLat, endLon, endLat));
                }
            } else if (startLat == endLat) {
                // East-west segment: if the point lies strictly between its longitudes, the
                // distance is taken along the point's longitude to the segment's latitude;
                // otherwise it is the distance to the nearer endpoint.
                if (Math.min(startLon, endLon) < pointLon && Math.max(startLon, endLon) > pointLon) {
                    dist = distance(pointLon, startLat, pointLon, pointLat);
                } else {
                    dist = Math.min(distance(pointLon, pointLat, startLon, startLat), distance(pointLon, pointLat, endLon, endLat));
                }
            } else {
                // foot of the perpendicular from the point onto the segment's line
                double slope = (endLon - startLon) / (endLat - startLat);
                // Intersects the segment's line, lon = startLon + slope·(lat − startLat), with the
                // perpendicular through the point. Degrees are treated as plane coordinates, and
                // solving the two lines gives this latitude.
                double footLat = (Math.pow(slope, 2.0d) * startLat + (pointLon - startLon) * slope + pointLat) / (Math.pow(slope, 2.0d) + 1.0d);
                double footLon = slope * (footLat - startLat) + startLon;
                // The foot is used only if it is a valid coordinate and lies on the segment. That
                // is checked by the two partial distances summing to the full length within 0.001
                // m; otherwise the nearer endpoint is used.
                if (!(footLat < -90.0d) && !(footLat > 90.0d) && !(footLon < -180.0d) && !(footLon > 180.0d)
                        && distance(footLon, footLat, startLon, startLat) + distance(footLon, footLat, endLon, endLat) - distance(startLon, startLat, endLon, endLat) < 0.001d) {
                    dist = distance(footLon, footLat, pointLon, pointLat);
                } else {
                    dist = Math.min(distance(pointLon, pointLat, startLon, startLat), distance(pointLon, pointLat, endLon, endLat));
                }
            }
            distances[i] = dist;
        }
        // The unsorted copy maps the smallest distance back to its segment index after the bubble
        // sort. On ties the first matching segment is chosen.
        double[] unsorted = distances.clone();
        for (int i = 0; i < distances.length - 1; i++) {
            for (int j = 0; j < distances.length - i - 1; j++) {
                if (distances[j] > distances[j + 1]) {
                    double tmp = distances[j + 1];
                    distances[j + 1] = distances[j];
                    distances[j] = tmp;
                }
            }
        }
        double min = distances[0];
        for (int m = 0; m < distances.length; m++) {
            if (min == unsorted[m]) {
                // Compares against the width of the segment's first vertex, taken as is: a
                // distance of 12.5 against width 15 returns true.
                return !(min > this.pts[m].width);
            }
        }
        return false;
    }

    public final String toString() {
        // Only id, props and the times are formatted, followed by every point in order.
        String format = String.format("Roadline region: id:%d, props:0x%x, startTime:%d, endTime:%d, ", new Object[]{Integer.valueOf(regionId), Integer.valueOf(props), Long.valueOf(startTime), Long.valueOf(endTime)});
        for (int i = 0; i < pts.length; i++) {
            format = format + "[" + pts[i].toString() + "]";
        }
        return format;
    }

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
