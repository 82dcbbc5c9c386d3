/*
 * Contract for being told when a peer connects and when it disconnects.
 */
package com.solmetro.gt.wearsupport;

public interface ConnectionListener {


    public void onConnected();


    public void onDisconnected();
}
