package com.solmetro.gd.cordova.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

/**
 * Base of the plugins: reports failures to the JavaScript callback, and holds the exceptions the
 * plugins throw for an unknown action or a bad argument.
 */
public class GDBasePlugin extends CordovaPlugin {

    /** Sends the failure's message to the error callback; always true, since the action was handled. */
    protected boolean handleException(Throwable throwable, CallbackContext callbackContext) {
        String message = throwable.getMessage();
        callbackContext.error(message != null ? message : throwable.toString());
        return true;
    }

    public static class InvalidMethodNamePassedException extends RuntimeException {
        public InvalidMethodNamePassedException() {
            super("Invalid method name passed");
        }
    }

    public static class InvalidArgumentPassedException extends RuntimeException {
        public InvalidArgumentPassedException() {
            super("Invalid argument passed");
        }
    }

    public static class InvalidMethodNameError extends Error {
        public InvalidMethodNameError() {
            super("Invalid method name");
        }
    }
}
