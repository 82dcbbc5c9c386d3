package com.solmetro.gt.icc;

/**
 * What the controller answers for the requests it passes on.
 */
public interface ActivationParams {
    boolean hasAccess(String address);

    void setPendingTag(String tag);

    /** Handed along with a service request or response by its sender. */
    interface AuthCallback {
    }
}
