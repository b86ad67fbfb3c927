/*
 * Holds one mutable int count behind a final getter and setter.
 */
package com.app.model;

public class Counter {
    private int count;

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
