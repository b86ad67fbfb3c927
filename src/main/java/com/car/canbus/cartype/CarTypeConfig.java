package com.car.canbus.cartype;

/**
 * The car type whose CAN signals the terminal decodes. JT808 sets it from the persist.cartype
 * property (handler message 15).
 */
public final class CarTypeConfig {
    public static final int UNKNOWN = 0;
    /** Great Wall models, decoded by ChangChengReader. */
    public static final int CHANGCHENG = 1;

    public static int carType = UNKNOWN;

    private CarTypeConfig() {
    }
}
