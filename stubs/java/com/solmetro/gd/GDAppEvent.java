// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd;

public class GDAppEvent {
    private final GDAppEventType eventType;

    public GDAppEvent(GDAppEventType eventType) {
        this.eventType = eventType;
    }

    public GDAppEventType getEventType() {
        return eventType;
    }
}
