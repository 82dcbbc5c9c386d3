// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd;

import java.util.Map;

/** Told of the runtime's state changes; an activity that implements it is told by activityInit. */
public interface GDStateListener {
    void onAuthorized();

    void onLocked();

    void onWiped();

    void onUpdateConfig(Map<String, Object> config);

    void onUpdatePolicy(Map<String, Object> policy);

    void onUpdateServices();

    void onUpdateEntitlements();
}
