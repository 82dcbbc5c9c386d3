// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd;

/** An app of the settings catalogue that provides a service. */
public class GDAppDetail {
    private final String address;

    public GDAppDetail(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
