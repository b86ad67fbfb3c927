/*
 * A circular region of type 1 whose membership test measures the distance from a point to the
 * stored center.
 */
package com.car.jt808.message;

import android.location.Location;

import java.util.Locale;

public final class CircleRegion extends Region {
	public int centerLat, centerLon, radius;

	public CircleRegion() {
		this.regionType = 1;
	}

	@Override
	final boolean contains(final int lat, final int lon) {
		float[] results = new float[1];
		// Coordinates are integer millionths of a degree, so 31230000 becomes 31.23; Android
		// writes the distance in meters into results[0].
		Location.distanceBetween(lat / 1e6, lon / 1e6, centerLat / 1e6, centerLon / 1e6, results);
		// A point exactly on the radius counts as inside.
		return results[0] <= radius;
	}

	@Override
	public final String toString() {
		return String.format(Locale.getDefault(), "Circle region: id:%d, props:0x%x, startTime:%d, endTime:%d, "
				+ "overSpeed:%d, overDuration:%d, centerLat:%d, centerLon:%d, radius:%d, type=%d", regionId, props,
				startTime, endTime, overSpeed, overDuration, centerLat, centerLon, radius, regionType);
	}
}
