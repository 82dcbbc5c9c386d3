package com.solmetro.gt.gfe.util;

/**
 * A failure to register, read or update the Services Registry.
 */
public class ServicesRegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServicesRegistryException(String message) {
        super(message);
    }

    public ServicesRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
