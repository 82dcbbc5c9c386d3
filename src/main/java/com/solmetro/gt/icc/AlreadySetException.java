package com.solmetro.gt.icc;

/**
 * Thrown when a listener that can be set only once is set again.
 */
public class AlreadySetException extends Exception {
    public AlreadySetException() {
        super("Listener already set");
    }
}
