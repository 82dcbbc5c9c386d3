package com.solmetro.gd.widget;

/**
 * The edit actions of the managed text widgets, each of which can be turned off.
 */
public enum EditAction {
    SELECT_ALL,
    CUT,
    COPY,
    PASTE
}
