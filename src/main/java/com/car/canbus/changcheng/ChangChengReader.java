/*
 * Decodes vehicle readings from raw CAN frame payloads for several vehicle variants, which the
 * static model string selects. Callers fill canFrames with payloads keyed by decimal frame ID, set
 * model, and then call the static getters; 273, for example, is the 0x111 frame named in the
 * labels. Each getter pulls a bit field through CanUtil.extractBits, logs it under the
 * CanBus.ChangCheng tag and scales it into an int or double. Most getters pass a raw -1 straight
 * back. All getters overwrite the shared label, value and scaledValue fields on every call, and
 * getCrashDetect also writes the public gearIndex.
 */
package com.car.canbus.changcheng;

import android.util.Log;

import com.car.canbus.CanUtil;

import java.util.HashMap;

public final class ChangChengReader {
    public ChangChengReader() {
    }

    /**
     * Picks the frame IDs, bit offsets and scaling in most getters. It is matched by substring
     * against join lists or exactly by switch, and a null here throws NullPointerException in
     * either check.
     */
    public static String model = "";
    /**
     * Only getCrashDetect writes this, and only when it recognises a code. Unrecognised codes
     * leave the previous value in place, starting from -1.
     */
    public static int gearIndex = -1;


    public enum PowerMode {
        OFF,
        ON,
        ACC,
        Crank,
        unknown
    }

    /**
     * Maps the 2-bit power mode field. Raw 1 is ACC and 2 is ON, not the reverse, and any value
     * outside 0..3 gives unknown.
     */
    private static PowerMode toPowerMode(int i) {
        switch (i) {
            case 0:
                return PowerMode.OFF;
            case 2:
                return PowerMode.ON;
            case 1:
                return PowerMode.ACC;
            case 3:
                return PowerMode.Crank;
        }
        return PowerMode.unknown;
    }

    /**
     * Reads the 2-bit neutral flag from frame 0x111 (key 273). The three listed manual variants
     * read it at bit offset 62 and every other model at offset 22. Only raw 1 counts as neutral.
     */
    private static boolean isNeutral() {
        if (join("18款H6S国五6MT","18款M6国五6MT","19款M6国五6MT").contains(model)) {
            label = "空挡状态0x111(57:56)";
            value = CanUtil.extractBits(ChangChengReader.canFrames.get(273), 62, 2);
            Log.d("CanBus.ChangCheng", "getNeutralSts: " + label + " " + value);
            return value == 1;
        } else {
            label = "空挡状态0x111(17:16)";
            value = CanUtil.extractBits(ChangChengReader.canFrames.get(273), 22, 2);
            Log.d("CanBus.ChangCheng", "getNeutralSts: " + label + " " + value);
            return value == 1;
        }
    }

    // Joins model names into one comma-separated string used for membership checks.
    private static String join(String... strArr) {
        // Every name gets a trailing ", ", so join("A","B") gives "A, B, ". Callers test the
        // result with contains, so model matches when it is any substring of this text.
        final StringBuilder sb = new StringBuilder();
        for (String str : strArr) {
            sb.append(str).append(", ");
        }
        return sb.toString();
    }

    /**
     * Reads power mode from 0x295 (key 661), engine state from 0x271 (key 625) and a 4-bit gear
     * field from 0x221 (key 545). Example: power ON, engine raw 2 (running) and gear 4 gives 1.
     * The same inputs with gear 0 give 3. Power raw 0 gives 2 whatever the other fields hold.
     */
    public static int getGearState() {
        label = "系统电源模式0x295";
        value = CanUtil.extractBits(ChangChengReader.canFrames.get(661), 4, 2);
        Log.d("CanBus.ChangCheng", label + " " + value + " " + toPowerMode(value));
        PowerMode powerMode = toPowerMode(value);
        // get car state
        label = "发动机状态0x271(60:59)";
        value = CanUtil.extractBits(ChangChengReader.canFrames.get(625), 59, 2);
        int carState = CarState.UNKNOWN;
        switch (value) {
            case 0:
                Log.d("CanBus.ChangCheng", "getCarState: 0 Stopped");
                carState = CarState.STOPPED;
                break;
            case 1:
                Log.d("CanBus.ChangCheng", "getCarState: 1 Cranking");
                carState = CarState.CRANKING;
                break;
            case 2:
                Log.d("CanBus.ChangCheng", "getCarState: 2 Running");
                carState = CarState.RUNNING;
                break;
            case 3:
                Log.d("CanBus.ChangCheng", "getCarState: 3 Stalling");
                carState = CarState.STALLING;
                break;
            default:
                Log.d("CanBus.ChangCheng", "getCarState: " + value + " unknown");
                break;
        }
        label = "挡位0x221(55:52)";
        value = CanUtil.extractBits(ChangChengReader.canFrames.get(545), 48, 4);
        Log.d("CanBus.ChangCheng", " " + label + "新排布" + value);
        int gear = value;
        // This runs before the power check returns, so every call also logs the neutral flag and
        // overwrites label and value.
        boolean isNeutral = isNeutral();
        // determine final gear: 1 when in gear or cranking, 3 when in neutral while running, 2 otherwise
        if (powerMode != PowerMode.ON && powerMode != PowerMode.ACC && powerMode != PowerMode.Crank) {
            return 2;
        } else if (carState == CarState.RUNNING) {
            if (gear > 0 && gear <= 8) {
                return 1;
            } else if (gear == 0) {
                return 3;
            } else if (isNeutral) {
                return 3;
            } else if (gear == -1) {
                return 1;
            }
            // Running with a gear above 8 or below -1 and no neutral flag also ends here with 1.
            return 1;
        } else if (carState == CarState.CRANKING) {
            return 1;
        }
        return 2;
    }

    /**
     * Engine state codes. getGearState only acts on RUNNING and CRANKING, so STOPPED, STALLING and
     * UNKNOWN all lead to 2.
     */
    public static final class CarState {
        protected CarState() {
        }

        public static final int STOPPED = 1;
        public static final int CRANKING = 2;
        public static final int RUNNING = 3;
        public static final int STALLING = 4;
        public static final int UNKNOWN = 5;
    }

    /**
     * Scratch fields that hold the latest reading; each getter overwrites them before logging and
     * returning.
     */
    private static String label;
    private static int value;
    private static double scaledValue;
    /**
     * Latest payload per frame ID. Getters pass whatever get returns to extractBits, including
     * null for an ID that was never stored.
     */
    public static HashMap<Integer, byte[]> canFrames = new HashMap<>();

    /**
     * Speed is a 13-bit field of frame 0x265 (key 613), at offset 35, 3 or 11 depending on the
     * variant, in units of 0.05625 kph. The result is in tenths of a kph. Example: raw 1000 gives
     * 56.25 kph and returns 562 after truncation.
     */
    public static int getCarSpeed() {
        if (join("18款H6S国五6MT", "18款M6国五6MT","19款M6国五6MT").contains(model)) {
            label = "行驶记录功能获取的速度0x265(36:40) ";
            scaledValue = CanUtil.extractBits(canFrames.get(613), 35, 13) * 0.05625;
            Log.d("CanBus.ChangCheng", "getCarSpeed: " + label + (scaledValue) + " kph");
        } else if ("18款H6S国五7DCT".equals(model)) {
            label = "行驶记录功能获取的速度0x265(4:8) ";
            scaledValue = CanUtil.extractBits(canFrames.get(613), 3, 13) * 0.05625;
            Log.d("CanBus.ChangCheng", "getCarSpeed: " + label + (scaledValue) + " kph");
        } else {
            label = "行驶记录功能获取的速度0x265(12:16) ";
            scaledValue = CanUtil.extractBits(canFrames.get(613), 11, 13) * 0.05625;
            Log.d("CanBus.ChangCheng", "getCarSpeed: " + label + (scaledValue) + " kph");
        }
        // This path has no -1 check: raw -1 becomes -0.05625 kph and returns 0.
        return (int) (10 * scaledValue);
    }

    /**
     * Mileage comes from a 24-bit field of 0x345 for the listed variants and a 20-bit field of
     * 0x27F otherwise, scaled by 10. Example: raw 12345 returns 123450.
     */
    public static int getTotalMileage() {
        if (join("18款H6S国五6MT","18款H6S国五7DCT", "18款M6国五6MT","19款M6国五6MT").contains(model)) {
            label = "里程0x345(15:24)";
            value = CanUtil.extractBits(canFrames.get(837), 8, 24);
            Log.d("CanBus.ChangCheng", "getTotalMileage: " + label + value);
            if (value == -1) {
                return value;
            }
            value *= 10;
        } else {
            label = "里程0x27F(11:24)";
            value = CanUtil.extractBits(canFrames.get(639), 12, 20);
            Log.d("CanBus.ChangCheng", "getTotalMileage: " + label + value);
            if (value == -1) {
                return value;
            }
            // On the 20-bit path, raw values above 999999 return -1 instead of being scaled.
            if (value <= 999999) {
                value *= 10;
            } else {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Fuel is one byte, from 0x345 for the listed variants and 0x27F otherwise, returned times 10.
     * Example: raw 50 returns 500. Out-of-range raws return 0xFFFF (65535).
     */
    public static int getFuelLevel() {
        if (join("18款H6S国五6MT","18款H6S国五7DCT", "18款M6国五6MT","19款M6国五6MT").contains(model)) {
            label = "剩余油量0x345(39:32) ";
            value = CanUtil.extractBits(canFrames.get(837), 32, 8);
            Log.d("CanBus.ChangCheng", label + value);
            if (value == -1) {
                return value;
            }
            // The first group accepts 0..100, while the other branch accepts 0..200.
            if (value >= 0 && value <= 100) {
                value *= 10;
            } else {
                value = 0xFFFF;
            }
        } else {
            label = "剩余油量0x27F(39:32) ";
            value = CanUtil.extractBits(canFrames.get(639), 32, 8);
            Log.d("CanBus.ChangCheng", label + value);
            if (value == -1) {
                return value;
            }
            if (value >= 0 && value <= 200) {
                value *= 10;
            } else {
                value = 0xFFFF;
            }
        }
        return value;
    }

    /**
     * Only the two H6S variants read the 2-bit warning field at offset 42. Every other model
     * returns -1, and raw 2 or 3 is also turned into -1.
     */
    public static int getFuelWarning() {
        if (join("18款H6S国五6MT","18款H6S国五7DCT").contains(model)) {
            label = "剩余油量警告0x345(45:44) ";
            value = CanUtil.extractBits(canFrames.get(837), 42, 2);
            Log.d("CanBus.ChangCheng", label + (value));
        }else {
            value = -1;
        }
        if (value == 0 || value == 1 || value == -1) {
            return value;
        }
        return -1;
    }


    public static int getFuelRate() {
        label = "油耗0x271(7:8) ";
        value = CanUtil.extractBits(canFrames.get(625), 32, 8);
        // Doubles the raw byte and leaves -1 unchanged. Example: raw 100 gives 200.
        if (value != -1) value <<= 1;
        Log.d("CanBus.ChangCheng", label + (value) + "uL");
        return value;
    }

    /**
     * Reads the crash byte from 0x089 for the listed variants and from 0x351 otherwise, then
     * decodes it per model. Raw 0 returns 0, a recognised code returns 1 and records gearIndex,
     * and anything else returns -1. A model missing from the switch always returns -1.
     */
    public static int getCrashDetect() {
        if (join("18款H6S国五6MT","18款H6S国五7DCT", "18款M6国五6MT","19款M6国五6MT").contains(model)) {
            label = "碰撞检测输出0x089(7:0)";
            value = CanUtil.extractBits(canFrames.get(137), 0, 8);
            Log.d("CanBus.ChangCheng", label + value);
        }else {
            label = "碰撞检测输出0x351(23:16)";
            value = CanUtil.extractBits(canFrames.get(849), 16, 8);
            Log.d("CanBus.ChangCheng", label + value);
        }

        // Example: model "18款H6国六" with raw 10 sets gearIndex to 4 and returns 1.
        switch (model) {
            case "18款H6国六":
            case "19款M6国六":
                if (value == 2) {
                    gearIndex = 1;
                    return 1;
                } else if (value == 3) {
                    gearIndex = 2;
                    return 1;
                } else if (value == 8) {
                    gearIndex = 3;
                    return 1;
                } else if (value == 10) {
                    gearIndex = 4;
                    return 1;
                } else if (value == 11) {
                    gearIndex = 5;
                    return 1;
                } else if (value == 12) {
                    gearIndex = 6;
                    return 1;
                } else if (value == 0) {
                    return 0;
                } else {
                    return -1;
                }
            case "18款M6国五6MT":
            case "19款M6国五6MT":
                if (value == 0) {
                    return 0;
                } else if (value == 1) {
                    gearIndex = 1;
                    return 1;
                } else if (value == 8 || value == 16) {
                    gearIndex = 0;
                    return 1;
                } else {

                    return -1;
                }
            case "18款M6国五7DCT":
            case "19款M6国五7DCT":
                if (value == 0) {
                    return 0;
                } else if (value == 2) {
                    gearIndex = 1;
                    return 1;
                } else if (value == 8) {
                    gearIndex = 3;
                    return 1;
                } else if (value == 10) {
                    gearIndex = 4;
                    return 1;
                } else {

                    return -1;
                }
            case "18款H6S国五6MT":
            case "18款H6S国五7DCT":
                if (value == 0) {
                    return 0;
                } else if (value == 1) {
                    gearIndex = 0;
                    return 1;
                } else {

                    return -1;
                }
        }
        return -1;
    }

    public static int getEngineCoolantTemp() {
        label = "发动机冷却液温度0x371(31:24)";
        value = CanUtil.extractBits(canFrames.get(881), 24, 8);
        Log.d("CanBus.ChangCheng", label + value + " ℃");
        if (value == -1) {
            return value;
        }
        // The product is truncated before the offsets are applied. Example: raw 160 gives (int)
        // 120.0 - 48 + 40 = 112.
        return (int) (value * 0.75) - 48 + 40;
    }

    public static int getEngineRpm() {
        label = "发动机转速0x111(47:48) ";
        value = CanUtil.extractBits(canFrames.get(273), 40, 16);
        Log.d("CanBus.ChangCheng", label + (value) + " rpm");
        if (value == -1) {
            return value;
        }
        // The result is offset by 20000. Example: raw 16000 gives 2000 + 20000 = 22000.
        return (int) (value * 0.125) + 20000;
    }

    /**
     * Reads four raw bytes of frame 0x095 (key 149) at offsets 0, 8, 32 and 40 and returns them
     * unscaled. The 1.3725 kPa factor only shapes the log; raw 180 logs as 247.05. There is no -1
     * check here.
     */
    public static int[] getTirePressures() {
        int[] tirePressures = new int[4];
        label = "胎压0x095(7:8,39:40) ";
        StringBuilder sb = new StringBuilder();
        final byte[] bytes = ChangChengReader.canFrames.get(149);
        tirePressures[0] = CanUtil.extractBits(bytes, 0, 8);
        sb.append(tirePressures[0] * 1.3725).append(" ");
        tirePressures[1] = CanUtil.extractBits(bytes, 8, 8);
        sb.append(tirePressures[1] * 1.3725).append(" ");
        tirePressures[2] = CanUtil.extractBits(bytes, 32, 8);
        sb.append(tirePressures[2] * 1.3725).append(" ");
        tirePressures[3] = CanUtil.extractBits(bytes, 40, 8);
        sb.append(tirePressures[3] * 1.3725).append("kPa");
        Log.d("CanBus.ChangCheng", label + sb);
        return tirePressures;
    }

    public static int getSteeringAngle() {
        // Both branches offset the angle by 7780 and return 32767 for invalid raws.
        int angle = 0;
        if (join("18款H6S国五6MT","18款M6国五6MT", "19款M6国五6MT").contains(model)) {
            label = "方向盘转角0x125(7:8);";
            value = CanUtil.extractBits(canFrames.get(293), 0, 16);
            // The cast reads the 16-bit field as signed. Example: raw 65436 becomes -100 and
            // returns 7680.
            angle = (short) value;
            Log.d("CanBus.ChangCheng", label + value + " deg short=" + angle + " deg");
            // The check tests the unsigned raw, so 32767 here means the field itself held 0x7FFF.
            if (value == 32767 || value == -1) {
                return 32767;
            }
            return angle + 7780;
        }else {
            label = "方向盘转角0x0A1(15:17);";
            // This is an unsigned 15-bit field. Raw values above 7799 return 32767, and raw 100
            // returns 7880.
            value = CanUtil.extractBits(canFrames.get(161), 8, 15);
            Log.d("CanBus.ChangCheng", label + value + " deg");
            if (value > 7799 || value == -1) {
                return 32767;
            }
            return value + 7780;
        }
    }



    /**
     * Returns volts times 10 as a double, using each variant's own frame, width and scaling.
     * Unlisted models return -1. The range checks test the raw value, not the volts.
     */
    public static double getBatteryVoltage() {
        double voltage;
        switch (model) {
            case "18款M6国五6MT":
            case "18款H6S国五6MT":
            case "19款M6国五6MT":
                label = "电池电压0x123(47:40); ";
                value = CanUtil.extractBits(canFrames.get(291), 40, 8);
                // Example: raw 160 gives 160 * 0.0625 + 3 = 13.0 V and returns 130.0.
                scaledValue = value * 0.0625 + 3.0;
                Log.d("CanBus.ChangCheng", " " + label + scaledValue + "V");
                if (value > 240 || value == -1) {
                    return -1;
                }
                voltage = 10 * scaledValue;
                break;
            case "18款H6S国五7DCT":
                label = "电池电压0x311(30:24); ";
                value = CanUtil.extractBits(canFrames.get(785), 25, 7);
                // The field is 7 bits, so the raw value never exceeds 127 here. Example: raw 52
                // gives 13.0 V and returns 130.0.
                scaledValue = value * 0.25;
                Log.d("CanBus.ChangCheng", " " + label + scaledValue + "V");
                if (value > 240 || value == -1) {
                    return -1;
                }
                voltage = 10 * scaledValue;
                break;
            case "18款M6国五7DCT":
            case "19款M6国五7DCT":
                label = "电池电压0x319(30:24); ";
                value = CanUtil.extractBits(canFrames.get(793), 25, 7);
                scaledValue = value * 0.25;
                Log.d("CanBus.ChangCheng", " " + label + scaledValue + "V");
                if (value > 240 || value == -1) {
                    return -1;
                }
                voltage = 10 * scaledValue;
                break;
            case "18款H6国六":
            case "19款M6国六":
                label = "电池电压0x2BD(7:10); ";
                value = CanUtil.extractBits(canFrames.get(701), 0, 14);
                // Example: raw 10240 gives about 13.0004 V and returns about 130.004. The 15360
                // limit on the next check is about 18.0 V.
                scaledValue = value * 0.0009766 + 3.0;
                Log.d("CanBus.ChangCheng", " " + label + scaledValue + "V");
                if (value > 15360 || value == -1) {
                    return -1;
                }
                voltage = 10 * scaledValue;
                break;
            default:
                voltage = -1;
                break;
        }
        return voltage;
    }
}
