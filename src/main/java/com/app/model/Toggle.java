/*
 * Holds an enabled flag that starts true and is only read back.
 */
package com.app.model;

public class Toggle {
    private boolean enabled = true;

    public final boolean getEnabled() {
        return enabled;
    }
}
