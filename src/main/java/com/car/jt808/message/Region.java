/*
 * Common base for region shapes. Each subclass sets regionType and implements contains, and
 * alarmFlags combines that result with props bits to decide which alarm bits to return. Speed
 * arrives in tenths of km/h and is divided by ten before it is compared with overSpeed.
 */
package com.car.jt808.message;

public abstract class Region {
    public int regionId;
    public int regionType;
    public int props;
    public long startTime;
    public long endTime;
    public int overSpeed;
    public int overDuration;

    /**
     * Returns whether the given point lies inside the region.
     */
    abstract boolean contains(int lat, int lng);

    public final int alarmFlags(int lat, int lng, int speed_tenth_kph) {
        int alarmFlags = 0;

        if (contains(lat, lng)) {
            if ((props & 8) != 0) {
                alarmFlags = 8;
            }
            // Float division keeps the fraction: 805 becomes 80.5, which exceeds overSpeed 80 and
            // sets bit 2. Inside, with props 10, the result is 8 | 2 = 10.
            if (((props & 2) != 0) && (1.0F * speed_tenth_kph / 10 > overSpeed)) {
                alarmFlags |= 2;
            }
        } else {
            // Outside, bit 32 takes the place of bit 8; the speed check is the same on both sides.
            if ((props & 32) != 0) {
                alarmFlags = 32;
            }
            if (((props & 2) != 0) && (1.0F * speed_tenth_kph / 10 > overSpeed)) {
                alarmFlags |= 2;
            }
        }
        return alarmFlags;
    }

    @Override
    public abstract String toString();

}
