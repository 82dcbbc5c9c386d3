package com.solmetro.gt.icc;

/**
 * The main container (the phone's) that sub-containers are activated from.
 */
public interface MainContainer extends Container {
    boolean isSubContainerAllowed();

    String getSubContainerPolicy();

    String getLinkKey(String remoteDeviceId);

    boolean isLocked();

    void promptUserToAcceptValidationCode(String validationCode);

    void onActivationResult(boolean success, String linkKey, int resultCode, ActivationResult result);
}
