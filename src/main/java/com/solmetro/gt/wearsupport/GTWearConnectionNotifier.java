package com.solmetro.gt.wearsupport;

import com.google.android.gms.wearable.Node;

/**
 * Holds a single instance registered with {@link GTWearInterDeviceControl}
 * to deliver connect notifications to a {@link ConnectionListener}.
 * Note: Only one Listener at a time is supported for connect/disconnect notifications.
 */
public final class GTWearConnectionNotifier {

    /**
     * Created lazily on the first getInstance call and kept afterwards; nothing resets it.
     */
    private static GTWearConnectionNotifier instance;

    private ConnectionListener listener;
    
    public static GTWearConnectionNotifier getInstance() {
        if ( instance == null ) {
            instance = new GTWearConnectionNotifier();
        }
        
        return instance;
    }

    private GTWearConnectionNotifier() {
        final GTWearInterDeviceControl interDevice = GTWearInterDeviceControl.getInstance();

        // Registration happens only here. If the control has no instance yet, the cached notifier
        // stays unregistered.
        if ( interDevice != null ) {
            interDevice.registerClientWearableListenerService(this);
        }
    }

    /**
     * @param lsnr the {@link ConnectionListener} object that is currently listening
     *             for connection changes/updates.
     */
    public final void setListener(ConnectionListener lsnr) {
        // Replaces any previous listener; passing null stops notifications.
        this.listener = lsnr;
    }

    /**
     * Notify the hooked {@link ConnectionListener} object that a node has been connected
     * to this node's device.
     *
     * @param peer {@link Node} object of the peer node connected to this node's device.
     */
    public final void notifyPeerConnected(final Node peer) {
        // Only signals that a change happened; the peer is not passed on. Nothing happens when no
        // listener is set.
        if ( listener != null ) {
            ConnectionListener current = listener;
            peer.getId();
            current.onConnected();
        }
    }

    /**
     * Notify the hooked {@link ConnectionListener} object that a node has been disconnected
     * from this node's device.
     *
     * @param peer {@link Node} object of the peer node disconnected from this node's device.
     */
    public final void notifyPeerDisconnected(final Node peer) {
        if ( listener != null ) {
            ConnectionListener current = listener;
            peer.getId();
            current.onDisconnected();
        }
    }
}
