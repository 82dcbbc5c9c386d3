package com.solmetro.gt.icc;

/**
 * Thrown when an inter-container request or response cannot be sent.
 */
public class ServicesException extends Exception {
    public enum ErrorCode {
        SERVICES_INVALID_PARAMS,
        SERVICES_APP_NOT_FOUND
    }

    public ServicesException(ErrorCode errorCode) {
        super(errorCode.name());
    }
}
