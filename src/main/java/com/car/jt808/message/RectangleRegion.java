/*
 * Axis-aligned rectangle region of type 2, set by its top-left and bottom-right corners in the
 * same integer lat/lon units as the point passed to contains. The bounds are inclusive, so a point
 * exactly on an edge counts as inside.
 */
package com.car.jt808.message;

public final class RectangleRegion extends Region {
    public int leftTopLat;
    public int leftTopLon;
    public int rightBottomLat;
    public int rightBottomLon;

    public RectangleRegion() {
        this.regionType = 2;
    }

    final boolean contains(int lat, int lon) {
        // Expects leftTopLat >= rightBottomLat (north edge first) and leftTopLon <= rightBottomLon.
        // With swapped corners no point ever matches.
        if (lat > this.leftTopLat || lat < this.rightBottomLat || lon < this.leftTopLon || lon > this.rightBottomLon) {
            return false;
        }
        // For example, with corners lat 40/lon 10 and lat 30/lon 20, the point (35, 20) reaches
        // here, while (41, 15) returned false above.
        return true;
    }

    public final String toString() {
        return String.format("Rectangle region: id:%d, props:0x%x, startTime:%d, endTime:%d, overSpeed:%d, overDuration:%d, leftTopLat:%d, leftTopLon:%d, rightBottomLat:%d, rightBottomLon:%d", new Object[]{Integer.valueOf(regionId), Integer.valueOf(props), Long.valueOf(startTime), Long.valueOf(endTime), Integer.valueOf(overSpeed), Integer.valueOf(overDuration), Integer.valueOf(this.leftTopLat), Integer.valueOf(this.leftTopLon), Integer.valueOf(this.rightBottomLat), Integer.valueOf(this.rightBottomLon)});
    }
}
