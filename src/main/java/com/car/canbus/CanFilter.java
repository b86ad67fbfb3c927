/*
 * Holds one identifier and mask pair that CanBus.setFilters passes to the native filter call.
 */
package com.car.canbus;

public final class CanFilter {
	public long id;
	public long mask;

	public CanFilter(long id, long mask) {
		this.id = id;
		this.mask = mask;
	}

}
