/*
 * Receives an integer status code whenever a status change is reported.
 */
package com.solmetro.gt.messaging;

public interface StatusCallback {
    public void onStatusChanged(int statusCode);
}
