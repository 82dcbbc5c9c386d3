package com.solmetro.gt.icc;

/**
 * The remote device and app of a sub-container activation.
 */
public class ActivationResult {
    public String deviceId;
    public String appId;
    public String appVersion;
    public String sender;
}
