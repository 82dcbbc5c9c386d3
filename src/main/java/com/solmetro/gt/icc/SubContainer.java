package com.solmetro.gt.icc;

/**
 * A sub-container (the watch's), activated from a main container.
 */
public interface SubContainer extends Container {
    String getRemoteDeviceId();

    String getLinkKey(String remoteDeviceId);

    boolean isLocked();

    void promptUserToAcceptValidationCode(String validationCode);

    void onActivationResult(boolean success, String linkKey, int resultCode, ActivationResult result);
}
