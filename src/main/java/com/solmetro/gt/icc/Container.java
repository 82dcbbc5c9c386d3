package com.solmetro.gt.icc;

/**
 * A container's record of the sequence numbers of its connection requests, per remote device.
 */
public interface Container {
    int getSequenceNumber(String remoteDeviceId);

    void setSequenceNumber(String remoteDeviceId, int sequenceNumber);
}
