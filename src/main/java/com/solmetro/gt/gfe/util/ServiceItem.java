/*
 * Holds one offered service as an immutable, serializable pair of service id and version, which
 * ServicesRegistryEntry compares field by field when it removes or replaces items.
 */
package com.solmetro.gt.gfe.util;

import java.io.Serializable;

/**
 * A service an App offers: the service id and its version.
 */
public class ServiceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serviceId;
    private final String serviceVersion;

    public ServiceItem(String serviceId, String serviceVersion) {
        this.serviceId = serviceId;
        this.serviceVersion = serviceVersion;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }
}
