// Stand-in for the secure-container runtime's API (the runtime is not part of this project).
package com.solmetro.gd;

/** An app of the settings catalogue that provides a service. */
public class GDServiceProvider {
    private final String identifier;
    private final String name;
    private final String address;
    private final String version;

    public GDServiceProvider(String identifier, String name, String address, String version) {
        this.identifier = identifier;
        this.name = name;
        this.address = address;
        this.version = version;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getVersion() {
        return version;
    }
}
