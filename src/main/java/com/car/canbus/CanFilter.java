package com.car.canbus;

public final class CanFilter {
	public CanFilter(long id, long mask) {
		super();
	}

}
