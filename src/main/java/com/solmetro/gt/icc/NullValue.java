package com.solmetro.gt.icc;

/**
 * Stands for a JSON null in maps and lists, which cannot hold Java null.
 */
public final class NullValue {
    private static final NullValue INSTANCE = new NullValue();

    private NullValue() {
    }

    public static NullValue getInstance() {
        return INSTANCE;
    }

    public static boolean isNullValue(Object object) {
        return object == INSTANCE;
    }
}
