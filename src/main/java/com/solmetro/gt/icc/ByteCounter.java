package com.solmetro.gt.icc;

/**
 * A number that a call fills in for its caller.
 */
public class ByteCounter {
    private int value;

    public ByteCounter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
