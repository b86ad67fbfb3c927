package com.car.client;

import com.car.jt808.JtEncoder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: the test's own reflective call that sets JtEncoder's device flag (the static boolean
 * that the presence of the vendor's player binary sets), so that messages can be encoded here.
 */
public final class EncoderGate {
    private EncoderGate() {
    }

    public static void open() throws ReflectiveOperationException {
        for (Field field : JtEncoder.class.getDeclaredFields()) {
            if (field.getType() == boolean.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.setBoolean(null, true);
                return;
            }
        }
        throw new NoSuchFieldException("JtEncoder device flag");
    }
}
